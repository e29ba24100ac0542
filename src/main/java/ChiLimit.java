/*
 * Reads and sets a chi angle range, in degrees, for an S(q) limit control. A mouse-picked end
 * point of a selection shape is converted to (q, chi), and its chi becomes the new minimum or
 * maximum. The range is then folded so that max lies within 360 of min. getValue maps a point's
 * chi into the window that starts at the range's branch.
 */
import java.awt.geom.Point2D;

class ChiLimit extends SqLimit {
	public ChiLimit(dataFrame cdf, SqPanel parent) {
		setup(cdf, parent, ChiString, "Chi", 10.0, 170.0, 2.5, 360.0, "Min",
				defaultMaxString, defaultDeltaString, defaultSetMinString,
				defaultSetMaxString, defaultSetIncrString);
	} // end ChiLimit(cdf)

	public void setLimitFromMouse(SelectionShape shape) {
		Point2D selectedPoint = shape.getSelectedEndPoint();
		if (checkProblemPoint(selectedPoint)) {
			return;
		}
		int endSelectedIndex = shape.getSelectedIndex();

		Point2D thexy = currentDataFrame.getConversionCalculator()
				.ijToQChi(selectedPoint);

		double chivalue = thexy.getY();
		if (endSelectedIndex == 0 || endSelectedIndex == 2) {
			setMinVal(chivalue);
		} else {
			setMaxVal(chivalue);
		}
		doBranchCuts();
		setMaxVal(maxVal);
		checkVals();
	} // end setLimitfromMouse(sh)

	/**
	 * Shifts maxVal by whole turns so that minVal <= maxVal <= minVal+360; for example min 300 and
	 * max 20 become min 300 and max 380.
	 */
	private void doBranchCuts() {
		while (maxVal < minVal) {
			maxVal += 360.0;
		}
		while ((maxVal - minVal) > 360.0) {
			maxVal -= 360.0;
		}
	} // end doBranchCuts

	public double getValue(Point2D temppt) {
		/* returns the Chi value of the given point */

		double chi;
		// The branch ends up as min(max(0, maxVal), minVal), and chi is wrapped into [branch,
		// branch+360]; with range 10 to 170, a chi of -30 returns 330.
		double currentBranch = 0.0;
		if (currentBranch < maxVal) {
			currentBranch = maxVal;
		}
		if (currentBranch > minVal) {
			currentBranch = minVal;
		}

		chi = Math.toDegrees(sqdata.getChi(temppt));
		while ((chi - currentBranch) > 360.0) {
			chi -= 360.0;
		}
		while ((chi - currentBranch) < 0.0) {
			chi += 360.0;
		}

		return chi;
	} // end getValue()
} // end class ChiLimit extends SqLimit
