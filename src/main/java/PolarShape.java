import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;

/**
 * Base of the grid overlay's curves. A subclass builds paths[0] (and paths[1] when it draws a
 * second color) in image coordinates in calculatePath; getPathIterator hands paths[0] to the grid
 * path. An optional chi draw range limits where the curve is drawn.
 */
abstract class PolarShape {
	private static final double THREESIXTY = 360.0;
	/**
	 * Successive points closer than this on the image (pixels) are not added.
	 */
	private static final double MINIMUMSTEP = 0.5;

	protected GeneralPath[] paths = new GeneralPath[2];
	protected Point2D nextPos = new Point2D.Double();
	protected Point2D lastPos = new Point2D.Double();
	/**
	 * x is the low and y the high chi (degrees) of the draw range.
	 */
	protected Point2D drawRange = new Point2D.Double();
	protected boolean isRangeSet = false;

	public PolarShape() {
		paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 100);
		paths[1] = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 100);
	}

	public abstract void calculatePath(SqImage im);

	public PathIterator getPathIterator(SqImage im) {
		calculatePath(im);
		return paths[0].getPathIterator(null);
	}

	public void setDrawRange(double lowChi, double highChi) {
		drawRange.setLocation(lowChi, highChi);
		isRangeSet = true;
	}

	/**
	 * Whether chi lies in the draw range, going round from its low end; always true with no range
	 * set. With a range of 350 to 370, chi 5 and 365 are in and 20 is out.
	 */
	public boolean testInRange(double chi) {
		if (!isRangeSet) return true;
		double span = drawRange.getY() - drawRange.getX();
		if (span >= THREESIXTY) return true;
		double d = (chi - drawRange.getX()) % THREESIXTY;
		if (d < 0.0) d += THREESIXTY;
		return d <= span;
	}

	/**
	 * Whether nextPos is far enough from lastPos to be worth a new path point.
	 */
	protected boolean isDifferent() {
		return nextPos.distanceSq(lastPos) >= MINIMUMSTEP * MINIMUMSTEP;
	}
}
