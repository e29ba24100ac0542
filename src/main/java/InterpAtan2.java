/**
 * 
 * Atan2(y, x) - calculating 4-Quadrant arctangent using SqInterp for atan part.
 * <p>
 * <i>Usage:</i>
 * 
 * <pre>
 * <code>
 * if (x &gt; 0) 
 *    arctan = estimateFunction(y/x);
 * </code> 
 * </pre>
 * 
 */


class InterpAtan2 extends SqInterp {
	//calculate a four-quadrant arctangent using SqInterp
	private static final double MPT = Math.PI/2.0;
	public InterpAtan2(int nc, double[] values, double low, double high, int n) {
		super(nc, values, low, high, n);
	}

	// // strictly speaking, this shouldn't be able to call
	// // "calculateFunction" on its own.
	public double calcTwoArgs(double yval, double xval) {
		if (xval == 0.0) {
			if (yval > 0.0) {
				return MPT;
			} else {
				return -MPT;
			}
		} else if (xval > 0.0) {
			return estimateFunction(yval/xval);
		} else {
			if (yval > 0.0) {
				return (Math.PI+estimateFunction(yval/xval));
			} else {
				return (estimateFunction(yval/xval)-Math.PI);
			}
		}
	}
	public double calculateFunction(double val) {
		return Math.atan(val);
	}
}
