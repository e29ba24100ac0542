/*
 * Keeps a minimum and maximum on the Qy coordinate and mirrors QxLimit. The mouse sets a bound
 * from the selected end point's Qy value. With a partner limit named Qx, the i and j bounds are
 * the clamped extremes over both ranges. Otherwise they cover 0 to sqdata.getSize(). The starting
 * Q range is set before setup, just as in QxLimit.
 */
import java.awt.geom.Point2D;

class QyLimit extends SqLimit {
    
    public QyLimit(dataFrame cdf, SqPanel parent) {
        setStartingQXYRange(cdf);
	setup(
            cdf,parent,
            SqLimit.QyString,"Qy",-qLongStart,qLongStart,qLongStart/10.0,1.4*qMaxStart,
            "Min",defaultMaxString,defaultDeltaString,
            defaultSetMinString,defaultSetMaxString,defaultSetIncrString);
    }
    
    @Override
    public void setLimitFromMouse(SelectionShape shape) {
        Point2D selectedPoint = shape.getSelectedEndPoint();
        // A point flagged by checkProblemPoint leaves both bounds unchanged.
        if (checkProblemPoint(selectedPoint)) return;
        int endSelectedIndex = shape.getSelectedIndex();
        double qyvalue = currentDataFrame.getConversionCalculator().ijToQxQy(selectedPoint).getY();
        // Indices 0 and 2 of RectangleSelectionShape are the corners on the low Qy edge, so they
        // set the minimum, while 1 and 3 set the maximum.
        if ((endSelectedIndex == 0) || (endSelectedIndex == 2)) {
            setMinVal(qyvalue);
        } else {
            setMaxVal(qyvalue);
        }
        checkVals();
    }
    
    @Override
    public double getValue(Point2D p) {
        return sqdata.getQy(p);
    }
    
    @Override
    public int getMaximumIValue() {
	// The argument order is swapped relative to QxLimit: the partner's Qx range goes first and
	// this limit's own range second, keeping the Qx-then-Qy parameter order.
	if ((altLimit != null) && (altLimit.getName()=="Qx")) {
	    return forceIJInRange(
                getMaxFromArray(
                    getIValuesFromQxQy(
                        altLimit.getMinVal(),altLimit.getMaxVal(),minVal,maxVal)));
	}
	return sqdata.getSize();
    }
    
    @Override
    public int getMinimumIValue() {
	if ((altLimit != null) && (altLimit.getName()=="Qx")) {
	    return forceIJInRange(
                getMinFromArray(
                    getIValuesFromQxQy(
                        altLimit.getMinVal(),altLimit.getMaxVal(),minVal,maxVal)));
	}
	return 0;
    }    
    
    @Override
    public int getMaximumJValue() {
	if ((altLimit != null) && (altLimit.getName()=="Qx")) {
	    return forceIJInRange(
                getMaxFromArray(
                    getJValuesFromQxQy(
                        altLimit.getMinVal(),altLimit.getMaxVal(),minVal,maxVal)));
	}
	return sqdata.getSize();
    }
    
    @Override
    public int getMinimumJValue() {
	if ((altLimit != null) && (altLimit.getName()=="Qx")) {
	    return forceIJInRange(
                getMinFromArray(
                    getJValuesFromQxQy(
                        altLimit.getMinVal(),altLimit.getMaxVal(),minVal,maxVal)));
	}
	return 0;
    }
}
