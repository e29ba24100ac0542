/**
 * A lattice angle (alpha, beta or gamma) in degrees. The AutoIndexer steps it down from
 * indexMaxValue by indexDelta, for n from nStart below nEnd.
 */
class LatticeAngle extends LatticeVariable {

	public int nEnd = 1;
	public double indexMaxValue = 90.0;
	public double indexDelta = 1.0;

	public LatticeAngle(LatticeCalculator lc, String name, double value, double upper, double lower,
			boolean isUsed, boolean isVariable) {
		super(lc, name, value, upper, lower, isUsed, isVariable, 2);
	}

	public double getSin() {
		return Math.sin(Math.toRadians(value));
	}

	public double getCos() {
		return Math.cos(Math.toRadians(value));
	}

	/**
	 * The search covers the slider range, from the upper limit down, in steps of the precision
	 * taken in radians (a relative change of Q of about the precision).
	 */
	public void setIndexRanges(double precision) {
		indexMaxValue = upperLimit;
		indexDelta = Math.toDegrees(precision);
		nTotal = (int) Math.floor((upperLimit - lowerLimit) / indexDelta) + 1;
	}

	/**
	 * The refinement searches one step of the first search on either side of the best value.
	 */
	public void setIndexRangesFromBest(double precision) {
		double halfWidth = Math.toDegrees(precision);
		indexMaxValue = bestValue + halfWidth;
		indexDelta = 2.0 * halfWidth / REFINESTEPS;
		nTotal = REFINESTEPS + 1;
	}

	protected void setStopIndex(int n) {
		nEnd = n;
	}
}
