/*
 * Works like the Q limit, but its values are Q squared. The starting range, mouse-set values and
 * getValue are all squared. The pixel-bound methods take square roots of minVal and maxVal to get
 * back to Q before finding the index box, which is padded by segOffset and clamped by
 * forceIJInRange.
 */
import java.awt.geom.Point2D;

class QSQLimit extends SqLimit {

    public QSQLimit(dataFrame cdf, SqPanel parent) {
        setStartingQRange(cdf);
        // Squaring the starting bounds puts the range in Q² units, with a step of one hundredth of
        // the squared maximum. For example, Q from 0.1 to 3 becomes 0.01 to 9 with a step of 0.09.
        double qSqHigh = qMaxStart * qMaxStart;
        setup(cdf, parent, QSquareString, QSquareNameString,
                qMinStart * qMinStart, qSqHigh, qSqHigh / 100.0d, 1.4 * qSqHigh,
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
        double qvalue = currentDataFrame.getConversionCalculator().
                ijToQChi(selectedPoint).getX();
        // The pointed Q is squared so it matches the units of minVal and maxVal. Endpoints 0 and 1
        // set the minimum, and any other index sets the maximum.
        double qsquare = qvalue * qvalue;
        if ((endSelectedIndex == 0) || (endSelectedIndex == 1)) {
            setMinVal(qsquare);
        } else {
            setMaxVal(qsquare);
        }
        checkVals();
    }

    @Override
    public double getValue(Point2D p) {
        double val = sqdata.getQ(p);
        return (val) * (val);
    }

    @Override
    public int getMaximumIValue() {
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                // Square roots turn the Q² limits back into Q for the pixel lookup, so 0.25 to 4
                // gives Q from 0.5 to 2. The Chi bounds of the paired limit pass through
                // unchanged.
                return forceIJInRange(segOffset
                        + getMaxFromArray(getIValuesFromQChi(
                                Math.sqrt(minVal), Math.sqrt(maxVal),
                                altLimit.getMinVal(), altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(segOffset
                + getMaxFromArray(getIValuesFromQChi(
                                Math.sqrt(minVal), Math.sqrt(maxVal))));
    }

    @Override
    public int getMinimumIValue() {
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                return forceIJInRange(-segOffset + getMinFromArray(
                        getIValuesFromQChi(Math.sqrt(minVal),
                                Math.sqrt(maxVal), altLimit.getMinVal(),
                                altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(-segOffset
                + getMinFromArray(getIValuesFromQChi(
                                Math.sqrt(minVal), Math.sqrt(maxVal))));
    }

    @Override
    public int getMaximumJValue() {
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                return forceIJInRange(segOffset + getMaxFromArray(
                        getJValuesFromQChi(Math.sqrt(minVal), Math.sqrt(maxVal),
                                altLimit.getMinVal(), altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(segOffset + getMaxFromArray(
                getJValuesFromQChi(Math.sqrt(minVal), Math.sqrt(maxVal))));
    }

    @Override
    public int getMinimumJValue() {
        if (altLimit != null) {
            if (altLimit.getName() == "Chi") {
                return forceIJInRange(-segOffset + getMinFromArray(
                        getJValuesFromQChi(Math.sqrt(minVal), Math.sqrt(maxVal),
                                altLimit.getMinVal(), altLimit.getMaxVal())));
            }
        }
        return forceIJInRange(-segOffset + getMinFromArray(
                getJValuesFromQChi(Math.sqrt(minVal), Math.sqrt(maxVal))));
    }
}
