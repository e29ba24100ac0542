/*
 * Plots a circular data symbol. initializeShape fixes the radius once, then positionShape
 * recentres the same ellipse for each point before getShape returns it.
 */
import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/************************   GeneralCircle    *****************************/
/**
 *   A generic circular graph data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++
class GeneralCircle extends PlottingPoint
{
	protected Ellipse2D dataPointCircle;
	protected double diameter;
	protected double radius;
//=====================

public void initializeShape(double r)
{
	radius = r;
	dataPointCircle = new Ellipse2D.Double();
	diameter = 2.0 * radius;
}
//=========================

public void positionShape(double x, double y)
{
	// The bounding box starts one radius left of and above (x, y).
	dataPointCircle.setFrame(x - radius, y - radius, diameter, diameter);
}

protected Shape getShape()
{
	return dataPointCircle;
}

} // end class GeneralCircle()
