/**
 * 
 * Subclass S = sin(arctan(a)/2).
 * 
 */


class InterpSinAtanOTwo extends SqInterp{
	public InterpSinAtanOTwo(int nc, double[] values, double low, double high, int n) {
		super(nc, values, low, high, n);
	}
	// // strictly speaking, this shouldn't be able to call
	// // "calculateFunction" on its own.
	public double calculateFunction(double val) {
		// Half the angle whose tangent is val; e.g. val 1 gives sin(pi/8), about 0.383.
		return Math.sin(Math.atan(val)/2.0);
	}
}
