/**
 * 
 * Subclass arcsine.
 * 
 */

class InterpRadianAsin extends SqInterp {
	public InterpRadianAsin(int nc, double[] values, double low, double high, int n) {
		super(nc, values, low, high, n);
	}
	// // strictly speaking, this shouldn't be able to call
	// // "calculateFunction" on its own.
	public double calculateFunction(double val) {
		// Returns radians. Inputs outside [-1, 1] give NaN.
		return Math.asin(val);
	}
}
