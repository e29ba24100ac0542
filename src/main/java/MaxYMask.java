import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Boundary mask that excludes every pixel whose y is at or above extremum. limitExtremum is the
 * data size (GenericMaximum), so the boundary never moves out past the image.
 */
class MaxYMask extends GenericMaximum {

	public String getMaskName() { return "MAXYMASK"; }

	public void setMask(Point2D[] p, boolean ir, int maxpixel) {
		if (!testPoints(p, 1)) return;
		variableName = YSTRING;
		setMaximum(p[0], (p.length > 1) ? p[1] : null, 1);
		setCommonValues(ir, maxpixel);
	}

	public boolean isAllowed(Point p) {
		return p.y < extremum;
	}

	GenericMaxMin makeNewGenericMask() { return new MaxYMask(); }

	/**
	 * A quarter turn takes (x, y) to (y, maxPixel - x - 1), so y >= e becomes x >= e.
	 */
	public SqMask getRotatedMask() {
		return same(getMaxXMask());
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		if (isHorizontal) return getCopy();
		return mirrored(getMinYMask());
	}

	public void cleanup() {
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
