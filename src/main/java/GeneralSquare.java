/*
 * Plots a square data symbol. initializeShape sizes it once from r, and positionShape recentres
 * the same rectangle at each point.
 */
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/************************   GeneralSquare    *****************************/
/**
 *   A generic square graph data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GeneralSquare extends PlottingPoint
{
	protected Rectangle2D dataPointSquare;
	protected double edgelength;
	protected double cornerpos;
//=====================

public void initializeShape(double r)
{
	// Half the edge, so the corners lie about r from the center; for example, r 7.07 gives
	// cornerpos 5 and an edge of 10.
	cornerpos =		r/1.41400;  // approximately r / sqrt(2)
	dataPointSquare = new Rectangle2D.Double();
	edgelength =	2.0 * cornerpos;
}
//=========================

public void positionShape(double x, double y)
{
	dataPointSquare.setFrame(
			x - cornerpos, y - cornerpos,
			edgelength, edgelength );
}

protected Shape getShape()
{
	return dataPointSquare;
}

} // end class GeneralSquare()
