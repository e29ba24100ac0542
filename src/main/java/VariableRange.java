//////////////////////////////////////////////////////////////////////////////
public class VariableRange {
	public double maxVal;
	public double minVal;
	public double deltaVal;
	////////////////////////////////////////////////////////////////////////////////////////
	public VariableRange(double min, double max, double delta) {
		setVals(min, max, delta);
	}
	public void setVals(double min, double max, double delta) {
		minVal = min;
		maxVal = max;
		deltaVal = delta;
	}
	/**
	 * This two-argument form leaves deltaVal unchanged.
	 */
	public void setVals(double min, double max) {
		minVal = min;
		maxVal = max;
	}
	/**
	 * When linlog is true, minVal is read as a base-10 exponent; for example, 2 returns 100.
	 */
	public double getLinearMin(boolean linlog) {
		if(linlog) {
			return Math.pow(10.0, minVal);
		} else {
			return minVal;
		}
	}
	/**
	 * Same rule as getLinearMin: for example, maxVal 3 with linlog true returns 1000.
	 */
	public double getLinearMax(boolean linlog) {
		if(linlog) {
			return Math.pow(10.0, maxVal);
		} else {
			return maxVal;
		}
	}
	/**
	 * Widens the range just enough to include val; a value already inside changes nothing.
	 */
	public void extendMaxMin(double val) {
		if(val < minVal) { minVal = val; }
		if(val > maxVal) { maxVal = val; }
	}
	public void extendMaxMin(double val, double err) {
		// The sign of err is ignored. For example, val 5 with err -2 widens the range to cover 3
		// through 7.
		err = Math.abs(err);
		if(val-err < minVal) { minVal = val-err; }
		if(val+err > maxVal) { maxVal = val+err; }
	}
}
