/**
 * Page layout that prints only the image at full width, with no summary or plot: summary width is
 * zero, and moveDownForPlot moves x to the right margin and drops y to at least the given minimum.
 */
class ImagePage extends PageType
{
  @Override
  public String getPageDescription()
  {
    return " Image";
  }
  @Override
  public String getNameForCombo()
  {
    return "Print Image Only";
  }
  @Override
  protected double widthFractionForImage()
  {
    return 1.;
  }
  @Override
  public boolean shouldIDrawImage()
  {
    return true;
  }
  @Override
  public boolean shouldIDrawSummary()
  {
    return false;
  }
  @Override
	public double getWidthForSummary()
  {
    return 0.;
  }
  @Override
	public boolean shouldIDrawPlot()
  {
    return false;
  }
  @Override
	public void setXForSummary()
  {
    // do nothing
  }
  @Override
	public void moveDownForPlot( double minimumStartingY)
    {
      setXToRightMargin();
			double y = getCurrentY();
			if ( y < minimumStartingY)
				advanceXY( 0., minimumStartingY-y);
    }
  
}
