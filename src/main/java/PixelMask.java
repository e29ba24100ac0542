/*
 * Masks out one data pixel, held in valPoint with integer coordinates, and shows it as two
 * editable number fields. setMask must run first, because it creates the point and fields that the
 * value, rotate, flip and field-sync methods read. Edits flow both ways: mouse drags and setValues
 * move the point and rewrite the fields, while notifyChanged reads the fields back into the point.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

class PixelMask extends SqMask {
	
	private static final int NDISPLAYCOMPONENTS = 5;
	private SqNumField xField,yField;
	private Point2D valPoint;
	
	public String getMaskName() { return "PIXELMASK"; }
	
	public void setData(SqData sqdata) { return; }

	public void cleanup () {
		
		if (alreadyCleaned) return;
		
		alreadyCleaned = true;

		// Listeners are removed before the fields are nulled, since removeListeners dereferences
		// them.
		removeListeners();
		xField = null;
		yField = null;
		valPoint = null;
		
		return;
	}
		
	public double [] getValues () {
		double [] values = new double[2];
		values[0] = valPoint.getX();
		values[1] = valPoint.getY();
		return values;
	}
	
	public SqMask getRotatedMask() {
		SqMask newMask = getPixelMask();
		Point2D [] shapePoints = new Point2D.Double[1];
		// Rotation maps (x, y) to (y, maxPixel-x-1), the same turn the pixel-array mask uses;
		// maxPixel 100 takes (10, 20) to (20, 89).
		shapePoints[0] = new Point2D.Double(valPoint.getY(), maxPixel - valPoint.getX() - 1);
		newMask.setMask(shapePoints, isRemovable, maxPixel);		
		return newMask;
	}
	
	public SqMask getFlippedMask(boolean isHorizontal) {
		SqMask newMask = getPixelMask();
		Point2D [] shapePoints = new Point2D.Double[1];
		// Horizontal mirrors x and vertical mirrors y about maxPixel, so maxPixel 100 takes 10 to
		// 89.
		if (isHorizontal)
			shapePoints[0] = new Point2D.Double(maxPixel - valPoint.getX() - 1, valPoint.getY());
		else
			shapePoints[0] = new Point2D.Double(valPoint.getX(), maxPixel - valPoint.getY() - 1);
		newMask.setMask(shapePoints, isRemovable, maxPixel);		
		return newMask;
	}
	
	public boolean setValues (double [] values) {
		// Fewer than two values are refused and leave the point unchanged.
		if (values == null) return false;
		if (values.length < 2) return false;
		valPoint.setLocation(values[0], values[1]);
		resetValuesFromPoint();
		return true;
	}
	
	public void addToPath (GeneralPath path, SqConversionCalculator cc) {
		// Draws an X of two diagonals in data space, each reaching maxPixel/20 from the pixel (50
		// for 1000), then converts them to image coordinates.
		double deltaval = maxPixel/20.0;
		Point2D imageA = cc.datToImConvert(new Point2D.Double(valPoint.getX()-deltaval, valPoint.getY()-deltaval));
		path.moveTo((float)imageA.getX(), (float)imageA.getY());
		Point2D imageB = cc.datToImConvert(new Point2D.Double(valPoint.getX()+deltaval, valPoint.getY()+deltaval));
		path.lineTo((float)imageB.getX(), (float)imageB.getY());
		Point2D imageC = cc.datToImConvert(new Point2D.Double(valPoint.getX()+deltaval, valPoint.getY()-deltaval));
		path.moveTo((float)imageC.getX(), (float)imageC.getY());
		Point2D imageD = cc.datToImConvert(new Point2D.Double(valPoint.getX()-deltaval, valPoint.getY()+deltaval));
		path.lineTo((float)imageD.getX(), (float)imageD.getY());
		return;
	}
	
	public void updatePoint(int index, SqConversionCalculator cc, Point2D mousePoint) {
		Point2D dataPoint = cc.imToDatConvert(mousePoint);
		// Coordinates are rounded here, since isAllowed only matches exact integer pixel coordinates.
		valPoint = new Point2D.Double(Math.round(dataPoint.getX()), Math.round(dataPoint.getY()));
		resetValuesFromPoint();
		return;
	}

	public void fixLimits (SqData sqd) {
		// maxPixel sets the rotate and flip axis and the size of the drawn cross.
		maxPixel = sqd.getSize();
		return;
	}
		
	public boolean endPointNumberingChanged () { return false; }
	
	private void resetValuesFromPoint () {
		xField.resetValue(valPoint.getX());
		yField.resetValue(valPoint.getY());
		return;
	}
	
	public Point2D getDataEndPoints (int n) {
		Point2D dataEndPoint = new Point2D.Double(valPoint.getX(), valPoint.getY());
		return dataEndPoint;
	}
		
	public boolean isAllowed (Point p) {
		// Only the one exact pixel is refused; every other point is allowed.
		if ((p.x == valPoint.getX()) && (p.y == valPoint.getY())) return false;
		else return true;
	}
	
	public void setMask (Point2D[] p, boolean ir, int maxpixel) {
		// If the point test fails, the mask is left as it was.
		if (!testPoints(p, 1)) return;
		nEndPoints=1;
		// A new point is made, so later edits do not move the caller's point.
		valPoint = new Point2D.Double(p[0].getX(),p[0].getY());
		displayComponents = new Component[NDISPLAYCOMPONENTS];
		displayComponents[0] = new SqLabel("Pixel at (x,y) = ", "Sets value");
		xField = new SqNumField(valPoint.getX(),0, "Type the value in here", "9999999");
		displayComponents[1] = xField;
		displayComponents[2] = new SqLabel(",");
		yField = new SqNumField(valPoint.getY(),0, "Type the value in here", "9999999");
		displayComponents[3] = yField;
		displayComponents[4] = new SqLabel(" ");
		deleteBoxIndex = NDISPLAYCOMPONENTS-1;
		setCommonValues (ir, maxpixel);
		return;
	}
	
	protected void addListeners() {
		xField.addActionListener(this);
		xField.addFocusListener(this);
		yField.addActionListener(this);
		yField.addFocusListener(this);
	}
	
	protected void removeListeners() {
		xField.removeActionListener(this);
		xField.removeFocusListener(this);
		yField.removeActionListener(this);
		yField.removeFocusListener(this);
	}
	
	public SqMask getCopy () {
		PixelMask mask = new PixelMask();
		mask.setMask(valPoint, valPoint, isRemovable, maxPixel);
		return mask;
	}

	public void notifyChanged() {
		// Field values are rounded into the point and then written back, so a typed 3.6 shows as
		// 4; editor errors are swallowed.
		resetValuesFromFields();
		resetValuesFromPoint();
		try {
			if (sqMaskEditor!=null) sqMaskEditor.textChanged();
		} catch (Exception e) {}
		return;
	}
	
	private void resetValuesFromFields () {
		valPoint.setLocation(Math.round(xField.getDoubVal(0)), Math.round(yField.getDoubVal(0)));
		return;
	}
	
}
