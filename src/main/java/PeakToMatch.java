//a peak position with a relative tolerance; records the squared distance of the last q found in range.
class PeakToMatch {
	
	private double qValue;
	/**
	 * Stays at this large sentinel until some q falls in range.
	 */
	private double differenceSquared = 1.0e+31;
	private double qMin;
	private double qMax;
	
	/**
	 * The window is multiplicative. q=2 with precision 0.1 gives [2/1.1 ≈ 1.818, 2.2].
	 */
	public PeakToMatch (double q, double precision) {
		qValue = q;
		double precisionRatio = 1.0+precision;
		qMin = q/precisionRatio;
		qMax = q*precisionRatio;
		return;
	}
	
	public boolean checkInRange (double q) {
		if ((q>=qMin) && (q<=qMax)) {
			double d = q - qValue;
			differenceSquared = d*d;
			return true;
		}
		else return false;
	}
	
	public double getDifferenceSquared() { return differenceSquared; }
}
