import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Boundary mask that excludes every pixel whose y is at or below extremum. limitExtremum is the
 * padding edge it was made at (GenericMinimum), so the boundary never moves out past it.
 */
class MinYMask extends GenericMinimum {

	public String getMaskName() { return "MINYMASK"; }

	public void setMask(Point2D[] p, boolean ir, int maxpixel) {
		if (!testPoints(p, 1)) return;
		variableName = YSTRING;
		setMinimum(p[0], (p.length > 1) ? p[1] : null, 1);
		setCommonValues(ir, maxpixel);
	}

	public boolean isAllowed(Point p) {
		return p.y > extremum;
	}

	GenericMaxMin makeNewGenericMask() { return new MinYMask(); }

	/**
	 * A quarter turn takes (x, y) to (y, maxPixel - x - 1), so y <= e becomes x <= e.
	 */
	public SqMask getRotatedMask() {
		return same(getMinXMask());
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		if (isHorizontal) return getCopy();
		return mirrored(getMaxYMask());
	}

	public boolean endPointNumberingChanged() { return false; }

	public void cleanup() {
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
