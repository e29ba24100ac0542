import java.awt.geom.Point2D;

/**
 * The line plot's x limit: min and max are the x pixels of the line's start and end. Its value at
 * a point is the fraction of the way along the line (0 at the start, 1 at the end), and its delta
 * is the bin width in that fraction.
 */
class XPLimit extends SqLimit {

	public XPLimit(dataFrame cdf, SqPanel parent) {
		int size = cdf.getSqData().getSize();
		setup(cdf, parent, LinexString, xPixName, size / 4.0, 3.0 * size / 4.0, 0.01, size,
				"Start X", "End X", defaultDeltaString,
				"Set x pixel of line start", "Set x pixel of line end", "Set increment in fraction of line");
	}

	/**
	 * End point 0 of the line shape moves the start, end point 1 the end.
	 */
	public void setLimitFromMouse(SelectionShape shape) {
		Point2D selectedPoint = shape.getSelectedEndPoint();
		if (checkProblemPoint(selectedPoint)) return;
		double x = currentDataFrame.getConversionCalculator().imToDatConvert(selectedPoint).getX();
		if (shape.getSelectedIndex() == 0) setMinVal(x);
		else setMaxVal(x);
	}

	/**
	 * A line may run either way, so start and end are not swapped; only the delta is corrected.
	 */
	public boolean checkVals() {
		return checkLineDelta(this);
	}

	static boolean checkLineDelta(SqLimit lim) {
		if (lim.deltaVal > 0) return false;
		lim.deltaVal = (lim.deltaVal < 0) ? -lim.deltaVal : lim.getEstimatedTotalRange() / 100.0;
		return true;
	}

	public double getValue(Point2D p) {
		return getXVal(p);
	}

	/**
	 * SqPlot hands over the image size here; a line not yet placed then starts across the middle
	 * half of the image.
	 */
	public void setEstimatedTotalRange(double estrange) {
		super.setEstimatedTotalRange(estrange);
		if ((minField != null) && (minVal == 0) && (maxVal == 0) && (estrange > 1))
			setVals(estrange / 4.0, 3.0 * estrange / 4.0);
	}
}
