/**
 * 
 * sin(theta) (theta in degrees) using SqInterp.
 * 
 */

class InterpDegreeSin extends SqInterp {
	private static final double RADIAN = Math.PI/180.0;
	public InterpDegreeSin(int nc, double[] values, double low, double high, int n) {
		super(nc, values, low, high, n);
	}
	// // strictly speaking, this shouldn't be able to call
	// // "calculateFunction" on its own.
	public double calculateFunction(double val) {
		// Input is in degrees and is converted to radians first, so 90 gives 1.
		return Math.sin(val*RADIAN);
	}
}
