/*
 * Excludes from the data every pixel whose coordinates fall inside a box between two corner
 * points, edges included. setMask must run first: it copies the corners and builds the ten display
 * components, four of them number fields showing the corner coordinates. Corners and fields are
 * kept in step both ways: setValues and updatePoint write the corners and then the fields, while
 * notifyChanged reads the fields, rounds them and writes them back. Rotated, flipped and copied
 * masks are new masks built from transformed corners with the same removability and maxPixel.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Masks out the pixels inside a box given by two opposite corners. The corners may be given in
 * any order; pixels on the edges are masked too.
 */
class BoxMask extends SqMask {

	/**
	 * Labels and fields laid out by setMask; the last slot, 9, is also the delete box index.
	 */
	private static final int NDISPLAYCOMPONENTS = 10;
	/**
	 * Empty until setMask fills both slots; every other method reads the corners from here.
	 */
	private Point2D[] corner = new Point2D.Double[2];
	private SqNumField firstXField, firstYField, secondXField, secondYField;

	public String getMaskName() { return "BOXMASK"; }

	public void setData(SqData sqdata) { }

	public void fixLimits(SqData sqd) {
		// The data size becomes maxPixel, the bound that rotation and flipping reflect against.
		maxPixel = sqd.getSize();
	}

	/**
	 * The two corners keep their indexes through every edit, so this is always false.
	 */
	public boolean endPointNumberingChanged() { return false; }

	/**
	 * Layout is x1, y1, x2, y2, the order setValues reads.
	 */
	public double[] getValues() {
		return new double[] { corner[0].getX(), corner[0].getY(), corner[1].getX(), corner[1].getY() };
	}

	/**
	 * No values or fewer than four leave the mask unchanged and return false; extra values are
	 * ignored. Unlike typed or dragged corners, these are not rounded.
	 */
	public boolean setValues(double[] values) {
		if (values == null) return false;
		if (values.length < 4) return false;
		corner[0].setLocation(values[0], values[1]);
		corner[1].setLocation(values[2], values[3]);
		resetFieldsFromCorners();
		return true;
	}

	/**
	 * Bounds come from min and max, so corner order does not matter. Example: corners (10, 20) and
	 * (4, 30) give x 4 to 10 and y 20 to 30; (4, 25) lies on an edge and is masked, while (11, 25)
	 * is allowed.
	 */
	public boolean isAllowed(Point p) {
		double lowX = Math.min(corner[0].getX(), corner[1].getX());
		double highX = Math.max(corner[0].getX(), corner[1].getX());
		double lowY = Math.min(corner[0].getY(), corner[1].getY());
		double highY = Math.max(corner[0].getY(), corner[1].getY());
		if ((p.x >= lowX) && (p.x <= highX) && (p.y >= lowY) && (p.y <= highY)) return false;
		return true;
	}

	/**
	 * Rotation maps (x, y) to (y, maxPixel - x - 1) for both corners.
	 */
	public SqMask getRotatedMask() {
		// Example with maxPixel 100: corner (10, 20) becomes (20, 89).
		SqMask newMask = getBoxMask();
		newMask.setMask(new Point2D.Double(corner[0].getY(), maxPixel - corner[0].getX() - 1),
				new Point2D.Double(corner[1].getY(), maxPixel - corner[1].getX() - 1), isRemovable, maxPixel);
		return newMask;
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		SqMask newMask = getBoxMask();
		Point2D[] p = new Point2D[2];
		for (int i = 0; i < 2; i++) {
			// Horizontal flips mirror x, vertical ones y; with maxPixel 100, x = 0 becomes 99.
			if (isHorizontal)
				p[i] = new Point2D.Double(maxPixel - corner[i].getX() - 1, corner[i].getY());
			else
				p[i] = new Point2D.Double(corner[i].getX(), maxPixel - corner[i].getY() - 1);
		}
		newMask.setMask(p, isRemovable, maxPixel);
		return newMask;
	}

	void setMask(Point2D[] p, boolean ir, int maxpixel) {
		// Points failing testPoints leave the mask as it was.
		if (!testPoints(p, 2)) return;
		nEndPoints = 2;
		// New points are made, so later changes to the caller's points do not move the corners.
		corner[0] = new Point2D.Double(p[0].getX(), p[0].getY());
		corner[1] = new Point2D.Double(p[1].getX(), p[1].getY());
		displayComponents = new Component[NDISPLAYCOMPONENTS];
		displayComponents[0] = new SqLabel("Exclude Points Inside Box With Corners (x,y) = ", SETSVALUESTRING);
		firstXField = new SqNumField(corner[0].getX(), 0, TYPEVALUESTRING, SEVENNINESTRING);
		displayComponents[1] = firstXField;
		displayComponents[2] = new SqLabel(COMMASTRING);
		firstYField = new SqNumField(corner[0].getY(), 0, TYPEVALUESTRING, SEVENNINESTRING);
		displayComponents[3] = firstYField;
		displayComponents[4] = new SqLabel(" and (x,y) = ");
		secondXField = new SqNumField(corner[1].getX(), 0, TYPEVALUESTRING, SEVENNINESTRING);
		displayComponents[5] = secondXField;
		displayComponents[6] = new SqLabel(COMMASTRING);
		secondYField = new SqNumField(corner[1].getY(), 0, TYPEVALUESTRING, SEVENNINESTRING);
		displayComponents[7] = secondYField;
		displayComponents[8] = new SqLabel(BLANKSTRING);
		displayComponents[9] = new SqLabel(BLANKSTRING);
		// Points at the last blank label, index 9.
		deleteBoxIndex = NDISPLAYCOMPONENTS - 1;
		setCommonValues(ir, maxpixel);
	}

	SqMask getCopy() {
		BoxMask mask = new BoxMask();
		mask.setMask(corner[0], corner[1], isRemovable, maxPixel);
		return mask;
	}

	Point2D getDataEndPoints(int i) {
		// Returns a new point, so callers cannot move the corner through it.
		return new Point2D.Double(corner[i].getX(), corner[i].getY());
	}

	/**
	 * Traces the outline through (x1, y1), (x2, y1), (x2, y2), (x1, y2) and back to the start,
	 * each corner converted from data to image coordinates.
	 */
	void addToPath(GeneralPath path, SqConversionCalculator cc) {
		Point2D a = cc.datToImConvert(new Point2D.Double(corner[0].getX(), corner[0].getY()));
		path.moveTo((float) a.getX(), (float) a.getY());
		Point2D b = cc.datToImConvert(new Point2D.Double(corner[1].getX(), corner[0].getY()));
		path.lineTo((float) b.getX(), (float) b.getY());
		b = cc.datToImConvert(new Point2D.Double(corner[1].getX(), corner[1].getY()));
		path.lineTo((float) b.getX(), (float) b.getY());
		b = cc.datToImConvert(new Point2D.Double(corner[0].getX(), corner[1].getY()));
		path.lineTo((float) b.getX(), (float) b.getY());
		path.lineTo((float) a.getX(), (float) a.getY());
	}

	/**
	 * Corners are kept on whole pixels, as typed values are.
	 */
	void updatePoint(int i, SqConversionCalculator cc, Point2D pushPoint) {
		Point2D dataPoint = cc.imToDatConvert(pushPoint);
		// Example: a drag landing at data point (12.6, 40.2) sets the corner to (13, 40).
		corner[i].setLocation(Math.round(dataPoint.getX()), Math.round(dataPoint.getY()));
		resetFieldsFromCorners();
	}

	private void resetFieldsFromCorners() {
		firstXField.resetValue(corner[0].getX());
		firstYField.resetValue(corner[0].getY());
		secondXField.resetValue(corner[1].getX());
		secondYField.resetValue(corner[1].getY());
	}

	void notifyChanged() {
		// Fields are rounded into the corners and then rewritten, so a typed 3.7 shows as 4.
		corner[0].setLocation(Math.round(firstXField.getDoubVal(0)), Math.round(firstYField.getDoubVal(0)));
		corner[1].setLocation(Math.round(secondXField.getDoubVal(0)), Math.round(secondYField.getDoubVal(0)));
		resetFieldsFromCorners();
		try {
			// The editor may be absent, so it is told only when set.
			if (sqMaskEditor != null) sqMaskEditor.textChanged();
		} catch (Exception e) {}
	}

	protected void addListeners() {
		// setMask must have made the fields first; removeListeners takes the same pair of
		// listeners off the same four fields.
		SqNumField[] f = { firstXField, firstYField, secondXField, secondYField };
		for (int i = 0; i < f.length; i++) {
			f[i].addActionListener(this);
			f[i].addFocusListener(this);
		}
	}

	protected void removeListeners() {
		SqNumField[] f = { firstXField, firstYField, secondXField, secondYField };
		for (int i = 0; i < f.length; i++) {
			f[i].removeActionListener(this);
			f[i].removeFocusListener(this);
		}
	}

	public void cleanup() {
		// Only the first call removes the listeners.
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
