import java.awt.geom.Point2D;

/**
 * The line plot's y limit: min and max are the y pixels of the line's start and end, and the
 * delta is the width in pixels of the band averaged across the line. Its value at a point is the
 * squared distance from the line, which SqPlotRegionSelector compares with (delta/2)^2.
 */
class YPLimit extends SqLimit {

	public YPLimit(dataFrame cdf, SqPanel parent) {
		int size = cdf.getSqData().getSize();
		setup(cdf, parent, LineyString, yPixName, size / 4.0, 3.0 * size / 4.0, 4.0, size,
				"Start Y", "End Y", "Width",
				"Set y pixel of line start", "Set y pixel of line end", "Set width of band across line");
	}

	public void setLimitFromMouse(SelectionShape shape) {
		Point2D selectedPoint = shape.getSelectedEndPoint();
		if (checkProblemPoint(selectedPoint)) return;
		double y = currentDataFrame.getConversionCalculator().imToDatConvert(selectedPoint).getY();
		if (shape.getSelectedIndex() == 0) setMinVal(y);
		else setMaxVal(y);
	}

	public boolean checkVals() {
		return XPLimit.checkLineDelta(this);
	}

	public double getValue(Point2D p) {
		double distance = getYVal(p);
		return distance * distance;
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
