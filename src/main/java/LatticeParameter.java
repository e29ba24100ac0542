/**
 * A lattice length (a, b or c), in the units of 2 pi / Q. The AutoIndexer steps it geometrically,
 * indexMinValue * indexRatio^n for n from nStart below nStop, so each step changes the calculated
 * Q of every line by the same ratio.
 */
class LatticeParameter extends LatticeVariable {

	public int nStop = 1;
	public double indexMinValue = 1.0;
	public double indexRatio = 1.0;

	public LatticeParameter(LatticeCalculator lc, String name, double value, double upper, double lower,
			boolean isUsed, boolean isVariable) {
		super(lc, name, value, upper, lower, isUsed, isVariable, 4);
	}

	/**
	 * The search runs from the length whose first line lies at 1.5 times the highest peak up to
	 * the length that puts the lowest peak at index 4, in steps of the precision. A length that
	 * puts the lowest peak at index 1 then lies at the fraction
	 * (log 1.5 + log(maxQ/minQ)) / (log 6 + log(maxQ/minQ)) of the range.
	 */
	public void setIndexRangesFromMaxQMinQ(double precision, double maxQ, double minQ) {
		indexMinValue = 2.0 * Math.PI / (1.5 * maxQ);
		double indexMaxValue = 4.0 * 2.0 * Math.PI / minQ;
		indexRatio = 1.0 + precision;
		nTotal = (int) Math.ceil(Math.log(indexMaxValue / indexMinValue) / Math.log(indexRatio)) + 1;
	}

	/**
	 * The refinement searches from best/(1 + precision) to best*(1 + precision).
	 */
	public void setIndexRangesFromBest(double precision) {
		indexMinValue = bestValue / (1.0 + precision);
		indexRatio = Math.pow(1.0 + precision, 2.0 / REFINESTEPS);
		nTotal = REFINESTEPS + 1;
	}

	protected void setStopIndex(int n) {
		nStop = n;
	}
}
