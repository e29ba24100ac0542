/**
 * Page layout that prints the plot alone, with no image or summary and a zero image fraction; the
 * plot starts at the right-margin x, no higher than the requested y.
 */
class PlotPage extends PageType {
	
	// PAGE TO PRINT ONLY THE PLOT
	public String getPageDescription() { return " Plot"; }
	
	public String getNameForCombo() { return "Print Plot Only"; }

	protected double widthFractionForImage() { return 0.0; }
	public boolean shouldIDrawImage () { return false; }
	public boolean shouldIDrawSummary () { return false; }
	public double getWidthForSummary () { return 0.0; }
	public boolean shouldIDrawPlot () { return true; }
	public void setXForSummary () { return; }
	
	public void moveDownForPlot(double minimumStartingY) {
		setXToRightMargin();
		if (getCurrentY() < minimumStartingY)
			advanceXY(0.0, minimumStartingY-getCurrentY());
	}
	
}
