/**
 * Lays out a page with an image, a summary and a plot, all switched on: the image width fraction
 * is 0.48, and the summary starts 52% of the available width past rightMostX and is 40% wide.
 */
class SummaryPage extends PageType {

	@Override
	public String getPageDescription() {
		return " Summary";
	}

	@Override
	public String getNameForCombo() {
		return "Print Summary Page";
	}

	@Override
	protected double widthFractionForImage() {
		return 0.48;
	}
	
	@Override
	public boolean shouldIDrawImage() {
		return true;
	}

	@Override
	public boolean shouldIDrawSummary() {
		return true;
	}

	@Override
	public void setXForSummary() {
		drawPosX = (float) (rightMostX + 0.52*totalAvailableWidth);
	}

	@Override
	public double getWidthForSummary() {
		return (0.4*totalAvailableWidth);
	}


	@Override
	public void moveDownForPlot(double minimumStartingY) {
		setXToRightMargin();
		// Raises the current Y to minimumStartingY if it is lower, then adds 36.
		if (getCurrentY() < minimumStartingY) advanceXY(0.,minimumStartingY-getCurrentY());
		advanceXY(0.,36.);
	}

	@Override
	public boolean shouldIDrawPlot() {
		return true;
	}
}
