import java.awt.Point;

/**
 * Decides whether a pixel lies inside the plot region spanned by two limits. Each limit's value at
 * the pixel is compared with the plot range that the region selector gave the limit
 * (SqLimit.setPlotRange), bounds included.
 */
abstract class PointChecker {

	protected SqLimit firstLimit;

	protected SqLimit secondLimit;

	/**
	 * The two limits' values at the last pixel checked. secondLimitValue is only current when
	 * the first limit was passed.
	 */
	protected double firstLimitValue;

	protected double secondLimitValue;

	public PointChecker(SqLimit lima, SqLimit limb) {
		firstLimit = lima;
		secondLimit = limb;
	}

	/**
	 * True when the pixel (or, for subclasses that sample it, part of it) is inside both ranges.
	 */
	public abstract boolean checkInRange(Point p);

	/**
	 * Fraction of the last pixel checked that lies inside both ranges.
	 */
	public abstract double getFraction();

	protected boolean outsideFirstRange(double value) {
		return outside(firstLimit, value);
	}

	protected boolean outsideSecondRange(double value) {
		return outside(secondLimit, value);
	}

	private boolean outside(SqLimit limit, double value) {
		return value < limit.getPlotMinVal() || value > limit.getPlotMaxVal();
	}

	/**
	 * The 2-theta of a pixel that has just passed checkInRange. A 2-theta limit already holds it;
	 * otherwise it is worked out for the pixel.
	 */
	public double getMostRecentTwoTheta(Point p) {
		if (firstLimit.isTTheta())
			return firstLimitValue;
		if (secondLimit.isTTheta())
			return secondLimitValue;
		return firstLimit.getTThetaValue(p);
	}
}
