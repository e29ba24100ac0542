/*
 * Holds a circular mask region as a center and radius, kept in step with three numeric edit fields
 * and with four compass points at plus and minus radius along each axis. setMask must run first:
 * it creates the center, the compass points, the fields and the labelled components. Dragging goes
 * through updatePoint, which writes the fields. Typed edits go through notifyChanged, which reads
 * the fields back and rebuilds the compass points. addToPath draws the circle and a cross through
 * the center in image coordinates.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**************************   GenericCircleMask  *************************/
/**
 *   Abstract base for circular masks defined by a center and a radius.
 */
abstract class GenericCircleMask extends SqMask
{
	// Seven displayComponents
	private static final int NDISPLAYCOMPONENTS =	7;

	/**
	 * Edit fields for center x, center y and radius, shown as components 1, 3 and 5.
	 */
	private SqNumField xField;
	private SqNumField yField;
	private SqNumField radiusField;

	protected static final String INSIDESTRING = 	"Inside ";
	protected static final String OUTSIDESTRING =	"Outside ";
	protected String directionString;

	// Angle step in degrees used when drawing the circle
	protected static final double DELTACHI =	5.001;

	protected Point2D centerPoint;
	/**
	 * The entries are created in setMask. Index 0 is center plus radius in y, then plus x, minus y
	 * and minus x.
	 */
	protected Point2D[] compassPoint =	new Point2D.Double[4];
	/**
	 * Kept equal to radius squared, so getRadiusSquared results can be compared without a square
	 * root.
	 */
	protected double radiusSquared;
	protected double radius;
//=====================

/**
 *	This class keeps no reference to the data
 */
public void setData(SqData sqdata) {}
//=====================

public void cleanup()
{
	// cleanup runs once. Listeners are removed before the fields are nulled, since removeListeners
	// dereferences them.
	if (alreadyCleaned)  return;
	alreadyCleaned =	true;
	removeListeners();

	xField =		null;
	yField =		null;
	radiusField =	null;

	centerPoint =	null;
	compassPoint =	null;
}
//=====================

public void fixLimits(SqData sqd)
{
	maxPixel = sqd.getSize();
}
//=========================

/**
 *	Returns the center x, center y and radius as a double[]
 */
public double[] getValues()
{
	double[] values =	new double[3];
	values[0] =	centerPoint.getX();
	values[1] =	centerPoint.getY();
	values[2] =	radius;

	return values;
} // end getValues
//=========================

/**
 *	Sets the center and radius from a double[] and updates the edit fields
 */
public boolean setValues(double[] values)
{
	if (values == null)	return false;
	// Fewer than three values leave the mask unchanged and return false.
	if (values.length < 3)	return false;

	centerPoint.setLocation(values[0], values[1]);
	radius = 	values[2];

	resetFieldsFromPoints();

	return true;
} // end setValues()
//=========================

public void addToPath(GeneralPath path, SqConversionCalculator cc)
{
	double chi =	0.0;

	// Steps of 5.001 degrees give 73 points. The last is at about 360.07, just past the start,
	// which closes the outline.
	while (chi < 361.0)
		{
		double radChi =	Math.toRadians(chi);

		double x =	radius * Math.cos(radChi);
		double y =	radius * Math.sin(radChi);

		Point2D pt = cc.datToImConvert(new Point2D.Double(
											centerPoint.getX() + x,
											centerPoint.getY() + y) );
		// Only the first point, at chi 0, starts the subpath.
		if (chi < DELTACHI)	path.moveTo((float)pt.getX(), (float)pt.getY() );
		else path.lineTo((float)pt.getX(), (float)pt.getY() );

		chi += DELTACHI;
		}

	// Intercept lines
	Point2D pa = cc.datToImConvert(new Point2D.Double(
                                            centerPoint.getX(),
											centerPoint.getY() + radius) );
	// Cross lines through the center, vertical then horizontal, each one diameter long.
	path.moveTo((float)pa.getX(), (float)pa.getY() );
	Point2D pb = cc.datToImConvert(new Point2D.Double(
                                            centerPoint.getX(),
											centerPoint.getY() - radius) );
	path.lineTo((float)pb.getX(), (float)pb.getY() );

	Point2D pc = cc.datToImConvert(new Point2D.Double(
                                            centerPoint.getX() + radius,
											centerPoint.getY() ) );
	path.moveTo((float)pc.getX(), (float)pc.getY() );
	Point2D pd = cc.datToImConvert(new Point2D.Double(
										centerPoint.getX() - radius,
										centerPoint.getY() ) );
	path.lineTo((float)pd.getX(), (float)pd.getY() );
} // end addToPath
//=========================

/**
 *	Moves the center (index 0) or sets the radius from one of the
 *		compass points (index 1 - 4)
 */
public void updatePoint(int findex, SqConversionCalculator cc,
											Point2D mousePoint)
{
	Point2D datapoint =	cc.imToDatConvert(mousePoint);

	// Handle index 0 moves the center. Indexes 1 to 4 set the radius from the drag offset along
	// one axis, matching compassPoint 0 to 3.
	if (findex == 0)
		centerPoint = new Point2D.Double(
							datapoint.getX(), datapoint.getY() );
	else
		{
		switch (findex)
			{
			case 1:
				// The offset is truncated to an int; for example, center y 50 dragged to 62.7
				// gives radius 12. A drag past the center gives a negative value, which
				// resetFieldsFromPoints flips.
				radius = (int)(datapoint.getY() - centerPoint.getY());
				break;
			case 2:
				radius = (int)(datapoint.getX() - centerPoint.getX());
				break;
			case 3:
				radius = (int)(centerPoint.getY() - datapoint.getY());
				break;
			case 4:
				radius = (int)(centerPoint.getX() - datapoint.getX());
				break;
			// Any other index leaves everything unchanged and skips the field update.
			default:	return;
			}
		}

	resetFieldsFromPoints();
}
//====================

/*********************************/
// Updates the edit fields from the current center and radius
private void resetFieldsFromPoints()
{
	// The compass points are not touched here; they are rebuilt only when the fields are read
	// back.
	if (radius < 0)  radius =	-radius;
	radiusSquared =	radius * radius;

	xField.resetValue( centerPoint.getX() );
	yField.resetValue( centerPoint.getY() );
	radiusField.resetValue( radius );
}  // end resetFieldsFromPoints
//=========================

/**
 *	Returns the center (n == 0) or compass point n - 1, after
 *		reading the edit fields
 */
public Point2D getDataEndPoints(int n)
{
	// The fields are read first so that typed values take effect. The result is a fresh copy, not
	// the stored point.
	resetValuesFromFields();
	Point2D dataEndPoint;
	if (n == 0)	dataEndPoint = new Point2D.Double(
							centerPoint.getX(), centerPoint.getY() );
	else		dataEndPoint = new Point2D.Double(
							compassPoint[n - 1].getX(),
							compassPoint[n - 1].getY() );

	return dataEndPoint;
} // end getDataEndPoints
//=========================

protected double getRadiusSquared(Point p)
{
	double deltaX =	p.getX() - centerPoint.getX();
	double deltaY =	p.getY() - centerPoint.getY();

	return (deltaX * deltaX + deltaY * deltaY);
}
//=========================

/*********************************/
public void setMask(Point2D[] p, boolean ir, int maxpixel)
{
	nEndPoints =	5;
	// Returns early, leaving the mask unset, when testPoints rejects p. Otherwise p[0] becomes the
	// center, p[1] seeds all four compass points, and the x value of p[1] becomes the radius.
	if (!testPoints(p, 2) )  return;

	centerPoint =		new Point2D.Double(p[0].getX(), p[0].getY() );
	for (int i = 0; i < 4; i++)
		compassPoint[i] =	new Point2D.Double(p[1].getX(), p[1].getY() );

	radius = p[1].getX();
	radiusSquared = radius * radius;

	displayComponents =	new Component[NDISPLAYCOMPONENTS];
	displayComponents[0] = new SqLabel(directionString +
						" circle with center (x,y) = ", "Sets value");

	xField = 			new SqNumField(centerPoint.getX(), 3,
						"Type the value in here", "9999999");
	displayComponents[1] =	xField;

	displayComponents[2] =	new SqLabel(",");

	yField = 			new SqNumField(centerPoint.getY(), 3,
						"Type the value in here", "9999999");
	displayComponents[3] = yField;

	displayComponents[4] = new SqLabel(" and radius = ");

	radiusField = 		new SqNumField(radius, 3,
						"Type the value in here", "9999999");
	displayComponents[5] =  radiusField;

	displayComponents[6] =	new SqLabel(" ");
	// The slot of the trailing blank label is recorded as deleteBoxIndex.
	deleteBoxIndex = 6;

	setCommonValues(ir, maxpixel);
}
//=========================

/**
 *	Adds this mask as listener to its edit fields.
 */
protected void addListeners()
{
	xField.addActionListener(this);
	xField.addFocusListener(this);

	yField.addActionListener(this);
	yField.addFocusListener(this);

	radiusField.addActionListener(this);
	radiusField.addFocusListener(this);
}
//=========================

/**
 *	Removes this mask as listener from its edit fields.
 */
protected void removeListeners()
{
	xField.removeActionListener(this);
	xField.removeFocusListener(this);

	yField.removeActionListener(this);
	yField.removeFocusListener(this);

	radiusField.removeActionListener(this);
	radiusField.removeFocusListener(this);
}

/************************************************************/

/**
 *	Reads the edit fields and notifies the mask editor of the change
 */
public void notifyChanged()
{
	resetValuesFromFields();
	// Any exception from the mask editor is discarded.
	try  { if (sqMaskEditor != null)  sqMaskEditor.textChanged(); }
	catch (Exception excp) {}
}
//=========================

/**********************************/
private void resetValuesFromFields()
{
	centerPoint.setLocation(
		xField.getDoubVal(0.), yField.getDoubVal(0.) );

	radius = radiusField.getDoubVal(0.);
	// A negative typed radius is flipped and written back to its field.
	if (radius < 0)  radius =	-radius;
	radiusField.resetValue( radius );
	radiusSquared =	radius * radius;

	compassPoint[0].setLocation(centerPoint.getX(),
								centerPoint.getY() + radius);
	compassPoint[1].setLocation(centerPoint.getX() + radius,
								centerPoint.getY() );
	compassPoint[2].setLocation(centerPoint.getX(),
								centerPoint.getY() - radius);
	compassPoint[3].setLocation(centerPoint.getX() - radius,
								centerPoint.getY() );
}  // end resetValuesFromFields

} // end class GenericCircleMask
