/*
 * Defines a radial selection limit measured in Q. The constructor sets the starting Q range, and
 * setLimitFromMouse turns a dragged selection endpoint into a new minimum or maximum Q. The four
 * pixel-bound methods turn the current Q range into an index box. When the paired limit is Chi,
 * that box is narrowed to its Chi range; it is then padded by segOffset and clamped by
 * forceIJInRange.
 */
import java.awt.geom.Point2D;

class QLimit extends SqLimit {

    public QLimit(dataFrame cdf, SqPanel parent) {
        setStartingQRange(cdf);
        setup(cdf, parent, QString, QNameString,
                qMinStart, qMaxStart, qDeltaStart, 1.4 * qMaxStart,
                "Min", defaultMaxString, defaultDeltaString,
                defaultSetMinString, defaultSetMaxString,
                defaultSetIncrString);
        isRadial = true;
    }

    @Override
    public void setLimitFromMouse(SelectionShape shape) {
        Point2D selectedPoint = shape.getSelectedEndPoint();
        if (checkProblemPoint(selectedPoint)) {
            return;
        }
        int endSelectedIndex = shape.getSelectedIndex();
        // The Q of the pointed pixel is the x component of ijToQChi's result. Endpoints 0 and 1
        // move the minimum, any other index moves the maximum, and checkVals then runs.
        double qvalue = currentDataFrame.getConversionCalculator().
                ijToQChi(selectedPoint).getX();
        if ((endSelectedIndex == 0) || (endSelectedIndex == 1)) {
            setMinVal(qvalue);
        } else {
            setMaxVal(qvalue);
        }
        checkVals();
    }

    @Override
    public double getValue(Point2D p) {
        return sqdata.getQ(p);
    }

    @Override
    public int getMaximumIValue() {
        // When the paired limit is Chi, the box covers only the sector between its Chi bounds;
        // otherwise the full Q ring is used. segOffset widens the box outward: it is added to
        // maxima and subtracted from minima.
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                return forceIJInRange(segOffset
                        + getMaxFromArray(getIValuesFromQChi(
                                minVal, maxVal, altLimit.getMinVal(), altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(segOffset
                + getMaxFromArray(getIValuesFromQChi(minVal, maxVal)));
    }

    @Override
    public int getMinimumIValue() {
        if (altLimit != null) {

            if (altLimit.getName() == "Chi") {
                return forceIJInRange(-segOffset + getMinFromArray(
                        getIValuesFromQChi(minVal, maxVal, altLimit.getMinVal(),
                                altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(-segOffset
                + getMinFromArray(getIValuesFromQChi(minVal, maxVal)));
    }

    @Override
    public int getMaximumJValue() {
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                return forceIJInRange(segOffset + getMaxFromArray(
                        getJValuesFromQChi(minVal, maxVal, altLimit.getMinVal(),
                                altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(segOffset + getMaxFromArray(
                getJValuesFromQChi(minVal, maxVal)));
    }

    @Override
    public int getMinimumJValue() {
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                return forceIJInRange(-segOffset + getMinFromArray(
                        getJValuesFromQChi(minVal, maxVal, altLimit.getMinVal(),
                                altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(-segOffset + getMinFromArray(
                getJValuesFromQChi(minVal, maxVal)));
    }
}
