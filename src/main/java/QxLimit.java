/*
 * Keeps a minimum and maximum on the Qx coordinate. The mouse can set either bound from a
 * selection shape's chosen end point, and the limit reports i and j pixel bounds. When the partner
 * limit is named Qy, those bounds are the clamped extremes that getIValuesFromQxQy or
 * getJValuesFromQxQy return over both ranges. Otherwise they span 0 to sqdata.getSize(). The
 * constructor sets the starting Q range before setup, which is passed values taken from it.
 */
import java.awt.geom.Point2D;

class QxLimit extends SqLimit {
    
    public QxLimit(dataFrame cdf, SqPanel parent) {
        setStartingQXYRange(cdf);
	setup(
            cdf,parent,
            SqLimit.QxString,"Qx",-qLongStart,qLongStart,qLongStart/10.0,1.4*qMaxStart,
            "Min",defaultMaxString,defaultDeltaString,
            defaultSetMinString,defaultSetMaxString,defaultSetIncrString);
    }
    
    @Override
    public void setLimitFromMouse(SelectionShape shape) {
        Point2D selectedPoint = shape.getSelectedEndPoint();
        // A point flagged by checkProblemPoint leaves both bounds unchanged.
        if (checkProblemPoint(selectedPoint)) return;
        int endSelectedIndex = shape.getSelectedIndex();
        double qxvalue = currentDataFrame.getConversionCalculator().ijToQxQy(selectedPoint).getX();
        // For RectangleSelectionShape, indices 0 and 1 are the corners on the low Qx edge, so they
        // move the minimum, while 2 and 3 move the maximum.
        if ((endSelectedIndex == 0) || (endSelectedIndex == 1)) {
            setMinVal(qxvalue);
        } else {
            setMaxVal(qxvalue);
        }
	checkVals();
    }
    
    @Override
    public double getValue(Point2D p) {
        return sqdata.getQx(p);
    }

    @Override
    public int getMaximumIValue() {
	// This limit's Qx range goes first and the partner's Qy range second. The largest value,
	// forced into range, is the bound.
	if ((altLimit != null) && (altLimit.getName()=="Qy")) {
	    return forceIJInRange(
                getMaxFromArray(
                    getIValuesFromQxQy(
                        minVal,maxVal,altLimit.getMinVal(),altLimit.getMaxVal())));
	}
	return sqdata.getSize();
    }
    
    @Override
    public int getMinimumIValue() {
	if ((altLimit != null) && (altLimit.getName()=="Qy")) {
	    return forceIJInRange(
                getMinFromArray(
                    getIValuesFromQxQy(
                        minVal,maxVal,altLimit.getMinVal(),altLimit.getMaxVal())));
	}
	return 0;
    }
    
    @Override
    public int getMaximumJValue() {
	if ((altLimit != null) && (altLimit.getName()=="Qy")) {
	    return forceIJInRange(
                getMaxFromArray(
                    getJValuesFromQxQy(
                        minVal,maxVal,altLimit.getMinVal(),altLimit.getMaxVal())));
	}
	return sqdata.getSize();
    }
    
    @Override
    public int getMinimumJValue() {
	if ((altLimit != null) && (altLimit.getName()=="Qy")) {
	    return forceIJInRange(
                getMinFromArray(
                    getJValuesFromQxQy(
                        minVal,maxVal,altLimit.getMinVal(),altLimit.getMaxVal())));
	}
	return 0;
    }
            
}
