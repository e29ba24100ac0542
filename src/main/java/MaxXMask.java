import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Boundary mask that excludes every pixel whose x is at or above extremum. limitExtremum is the
 * data size (GenericMaximum), so the boundary never moves out past the image.
 */
class MaxXMask extends GenericMaximum {

	public String getMaskName() { return "MAXXMASK"; }

	public void setMask(Point2D[] p, boolean ir, int maxpixel) {
		if (!testPoints(p, 1)) return;
		variableName = XSTRING;
		setMaximum(p[0], (p.length > 1) ? p[1] : null, 0);
		setCommonValues(ir, maxpixel);
	}

	public boolean isAllowed(Point p) {
		return p.x < extremum;
	}

	GenericMaxMin makeNewGenericMask() { return new MaxXMask(); }

	/**
	 * A quarter turn takes (x, y) to (y, maxPixel - x - 1), so x >= e becomes y <= maxPixel - e - 1.
	 */
	public SqMask getRotatedMask() {
		return mirrored(getMinYMask());
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		if (!isHorizontal) return getCopy();
		return mirrored(getMinXMask());
	}

	public void cleanup() {
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
