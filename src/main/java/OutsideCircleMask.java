import java.awt.Point;
import java.awt.geom.Point2D;

//----------------------------------------------------------------------------------------------------------------------
/** OutsideCircleMask implements GenericCircleMask for a mask excluding the region outside a circle */

class OutsideCircleMask extends GenericCircleMask {

//------------------------------------------------------------------------------------------------------------------
/**	getMaskName returns the identifier String for this class. */

public String getMaskName(){ return "OUTSIDECIRCLEMASK";}

//------------------------------------------------------------------------------------------------------------------
/** does not limit the number of endpoints for this class of mask.*/

public boolean endPointNumberingChanged(){ return false;}
//------------------------------------------------------------------------------------------------------------------
/**	getRotatedMask returns a rotated copy of the mask. */

public SqMask getRotatedMask()
{
	// get a new one
	SqMask newMask = getOutsideCircleMask();
	
	Point2D[] newPoints = new Point2D[2];
	// Rotates the center by 90 degrees: (x, y) becomes (y, maxPixel-1-x). For example, with
	// maxPixel 100, (10, 20) becomes (20, 89). The radius is unchanged.
	newPoints[0] = new Point2D.Double(centerPoint.getY(), maxPixel - centerPoint.getX() - 1);
	// The second point holds (radius, radius), the same form that getCopy passes.
	newPoints[1] = new Point2D.Double(radius, radius);
	
	newMask.setMask(newPoints, isRemovable, maxPixel);
	return newMask;
}
//------------------------------------------------------------------------------------------------------------------
/**	getFlippedMask returns a horizontally or vertically flipped copy of an SqMask */

public SqMask getFlippedMask(boolean isHorizontal)
{
	// get a new one
	SqMask newMask = getOutsideCircleMask();
	
	Point2D[] newPoints = new Point2D[2];
	if(isHorizontal)
		newPoints[0] = new Point2D.Double( maxPixel - centerPoint.getX() - 1, centerPoint.getY());
	else
		newPoints[0] = new Point2D.Double( centerPoint.getX(), maxPixel - centerPoint.getY() - 1);
	newPoints[1] = new Point2D.Double(radius, radius);
	
	newMask.setMask(newPoints, isRemovable, maxPixel);
	return newMask;
}
//------------------------------------------------------------------------------------------------------------------
/** isAllowed returns true if the point is allowed, false if it is excluded by the mask */
	
public boolean isAllowed(Point p)
{
	// Points farther than the radius are excluded. A point exactly on the circle is allowed.
	if(getRadiusSquared(p) > radiusSquared) return false;
	return true;
}

//------------------------------------------------------------------------------------------------------------------
/** setMask stores the central point of the circle mask, and computes and stores the radius */

public void setMask(Point2D[] points, boolean removable, int maxpixel)
{
	// The direction label is set before the common setMask code runs.
	directionString = "Outside ";
	super.setMask(points, removable, maxpixel);
}

//------------------------------------------------------------------------------------------------------------------
/**	getCopy generates and returns a deep copy of this mask area (but doesn't copy into it!) */

public SqMask getCopy()
{
	OutsideCircleMask mask = new OutsideCircleMask();
	// The copy is built from the stored center and radius and carries over isRemovable and
	// maxPixel.
	mask.setMask(centerPoint,new Point2D.Double(radius, radius), isRemovable,maxPixel);

	return mask;
}

}
