import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Boundary mask that excludes every pixel whose x is at or below extremum. limitExtremum is the
 * padding edge, so the boundary can be moved inward but never out past it.
 */
class MinXMask extends GenericMaxMin {

	public String getMaskName() { return "MINXMASK"; }

	public void setMask(Point2D[] p, boolean ir, int maxpixel) {
		if (!testPoints(p, 1)) return;
		variableName = XSTRING;
		maxMinString = LESTRING;
		setLimit(p[0], (p.length > 1) ? p[1] : null, 0);
		setCommonValues(ir, maxpixel);
	}

	void testExtremum() {
		if (extremum < limitExtremum) extremum = limitExtremum;
	}

	public boolean isAllowed(Point p) {
		return p.x > extremum;
	}

	/**
	 * The padding edge follows the data: xpad - 1, as the editor's boundary masks start.
	 */
	public void fixLimits(SqData sqd) {
		maxPixel = sqd.getSize();
		limitExtremum = sqd.getXPad() - 1.0;
		testExtremum();
		valField.resetValue(extremum);
	}

	GenericMaxMin makeNewGenericMask() { return new MinXMask(); }

	/**
	 * A quarter turn takes (x, y) to (y, maxPixel - x - 1), so x <= e becomes y >= maxPixel - e - 1.
	 */
	public SqMask getRotatedMask() {
		return mirrored(getMaxYMask());
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		if (!isHorizontal) return getCopy();
		return mirrored(getMaxXMask());
	}

	/**
	 * Gives newMask this boundary mirrored about the image: a value v becomes maxPixel - v - 1.
	 */
	private SqMask mirrored(SqMask newMask) {
		newMask.setMask(new Point2D.Double(maxPixel - extremum - 1.0, maxPixel - extremum - 1.0),
				new Point2D.Double(maxPixel - limitExtremum - 1.0, maxPixel - limitExtremum - 1.0),
				isRemovable, maxPixel);
		return newMask;
	}

	public boolean endPointNumberingChanged() { return false; }

	public void cleanup() {
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
