import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Boundary mask that excludes every pixel whose x is at or below extremum. limitExtremum is the
 * padding edge it was made at (GenericMinimum), so the boundary never moves out past it.
 */
class MinXMask extends GenericMinimum {

	public String getMaskName() { return "MINXMASK"; }

	public void setMask(Point2D[] p, boolean ir, int maxpixel) {
		if (!testPoints(p, 1)) return;
		variableName = XSTRING;
		setMinimum(p[0], (p.length > 1) ? p[1] : null, 0);
		setCommonValues(ir, maxpixel);
	}

	public boolean isAllowed(Point p) {
		return p.x > extremum;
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

	public boolean endPointNumberingChanged() { return false; }

	public void cleanup() {
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
