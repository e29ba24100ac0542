/*
 * Restricts a selection to a range of the scattering angle 2Theta in degrees, converting to and
 * from q through the frame's SqData. The constructor derives a starting min, max and increment
 * from the q range, and mouse selections set the min or max from the chosen pixel. The four I/J
 * bound methods map the 2Theta range back to q to find the pixel box it covers. When a Chi limit
 * is paired as altLimit, its chi range narrows that box further.
 */
import java.awt.geom.Point2D;

class TTHLimit extends SqLimit {
	public TTHLimit(dataFrame cdf, SqPanel parent) {
		setStartingQRange(cdf);
		SqData sqdata = cdf.getSqData();
		// setStartingQRange must run first because qMaxStart is read here. The estimated range
		// reaches 40% past the top angle, so 150 gives 210, which is clamped to 180. The increment
		// is one hundredth of the top angle, so 150 gives 1.5.
		double tthmax = tthInRange(sqdata.qToTtheta(qMaxStart));
		double tthEstimatedRange = tthInRange(1.4 * tthmax);
		setup(cdf,parent,TthString,"2Theta",sqdata.qToTtheta(qMinStart),sqdata.qToTtheta(qMaxStart),tthmax/100.0,tthEstimatedRange,"Min",defaultMaxString,defaultDeltaString,defaultSetMinString,defaultSetMaxString,defaultSetIncrString);
		isRadial = true;
		isTT = true;	
	}

	public void setLimitFromMouse(SelectionShape shape) {
		Point2D selectedPoint = shape.getSelectedEndPoint();
		// A point flagged by checkProblemPoint leaves both limits unchanged.
		if (checkProblemPoint(selectedPoint)) return;
		int endSelectedIndex = shape.getSelectedIndex();
		Point2D qChiFound = currentDataFrame.getConversionCalculator().ijToQChi(selectedPoint);
		double tthval =tthInRange(currentDataFrame.getSqData().qToTtheta(qChiFound.getX()));
		// End-point indices 0 and 1 move the minimum and any other index moves the maximum;
		// checkVals then re-checks the pair.
		if (endSelectedIndex == 0 || endSelectedIndex == 1) {
			setMinVal(tthval);
		}
		else {
			setMaxVal(tthval);
		}
		checkVals();
	}

	/**
	 * Out-of-range angles are clamped rather than rejected, so -3 becomes 0 and 200 becomes 180.
	 */
	private double tthInRange(double startTth) {
		if (startTth >= 0.0 && startTth <= 180.0) {
			return startTth;
		}
		else if (startTth < 0) {
			return 0.0;
		}
		else {
			return 180.0;
		}
	}

	public double getValue(Point2D p) {
		return sqdata.getTtheta(p);
	}

	public int getMaximumIValue() {
		// The chi bounds from altLimit are passed only when its name compares equal to "Chi" here;
		// otherwise only the 2Theta range, converted to q, decides the pixels.
		if (altLimit != null && (altLimit.getName() == "Chi")) {
			return forceIJInRange(getMaxFromArray(
					getIValuesFromQChi(sqdata.tThetaToQ(minVal), sqdata.tThetaToQ(maxVal), altLimit.getMinVal(), altLimit.getMaxVal()))
					+ segOffset);
		}
		// The maximum side adds segOffset and the minimum side subtracts it, widening the box
		// before forceIJInRange pulls it back into the image.
		return forceIJInRange(getMaxFromArray(getIValuesFromQChi(sqdata.tThetaToQ(minVal),
				sqdata.tThetaToQ(maxVal))) + segOffset);

	}

	public int getMinimumIValue() {
		if (altLimit != null && (altLimit.getName() == "Chi")) {
			return forceIJInRange(getMinFromArray(getIValuesFromQChi(sqdata.tThetaToQ(minVal), sqdata.tThetaToQ(maxVal), altLimit.getMinVal(), altLimit.getMaxVal()))
					- segOffset);
		}
		return forceIJInRange(getMinFromArray(getIValuesFromQChi(sqdata.tThetaToQ(minVal),
				sqdata.tThetaToQ(maxVal))) - segOffset);

	}

	public int getMaximumJValue() {
		if (altLimit != null && (altLimit.getName() == "Chi")) {
			return forceIJInRange(getMaxFromArray(getJValuesFromQChi(sqdata.tThetaToQ(minVal), sqdata.tThetaToQ(maxVal), altLimit.getMinVal(), altLimit.getMaxVal())) + segOffset);
		}
		return forceIJInRange(getMaxFromArray(getJValuesFromQChi(sqdata.tThetaToQ(minVal), sqdata.tThetaToQ(maxVal))) + segOffset);
	}

	public int getMinimumJValue() {
		if (altLimit != null && (altLimit.getName() == "Chi")) {
			return forceIJInRange(getMinFromArray(getJValuesFromQChi(sqdata.tThetaToQ(minVal), sqdata.tThetaToQ(maxVal), altLimit.getMinVal(), altLimit.getMaxVal())) - segOffset);
		}
		return forceIJInRange(getMinFromArray(getJValuesFromQChi(sqdata.tThetaToQ(minVal), sqdata.tThetaToQ(maxVal))) - segOffset);
	}
}
