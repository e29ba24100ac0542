import java.awt.Shape;
import java.awt.geom.GeneralPath;

/************************   GeneralPolygon    *****************************/
/**
 *   A generic regular polygon graph data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

abstract class GeneralPolygon extends PlottingPoint
{
	protected GeneralPath polygon;
	protected double radius;
	protected double startAngle; 	// First vertex to generate polygon
	protected double[] xCorner;
	protected double[] yCorner;
	protected int nPoint;  			// number of vertices
//=====================

// Each subclass must implement this method
protected abstract void setUpValues();
//=========================

public void initializeShape(double r)
{
	radius = r;
	polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 10);
	// nPoint must be set here before the corner arrays are sized. It must be at least 1, since
	// positionShape reads corner 0.
	setUpValues(); // should set values of nPoint and startAngle

	xCorner = new double[nPoint];
	yCorner = new double[nPoint];

	// Evenly spaced vertices; for example, nPoint 4 gives 90-degree steps.
	double deltaAngle = 2. * Math.PI / nPoint;
	double angle;
	for (int i = 0; i < nPoint; i++)
		{
		angle = startAngle + i * deltaAngle;

		// Corners are kept relative to the center, so positionShape only adds the offsets.
		xCorner[i] = radius * Math.cos(angle);
		yCorner[i] = radius * Math.sin(angle);
		}
}  // end initializeShape
//=========================

public void positionShape(double x, double y)
{
	polygon.reset();
	polygon.moveTo((float)(x + xCorner[0]), (float)(y + yCorner[0]));

	for (int i = 1; i < nPoint; i++)
		polygon.lineTo((float)(x + xCorner[i]), (float)(y + yCorner[i]));

	// Closes the outline back at the first vertex.
	polygon.lineTo((float)(x + xCorner[0]), (float)(y + yCorner[0]));
}

protected Shape getShape()
{
	return polygon;
}

} // end class GeneralPolygon
