/**
 * Class for holding and calculating linearly interpolated functions.
 */
abstract class SqInterp {

	// constants to pass to calculate routine
	protected double[] constantValues;

	// inputs and outputs of startup and calculate routines
	// supplied by the object that subclasses SqInterp

	protected double lowNominalRange = 0.0; // lowest input value for interp
											// both this and
	protected double highNominalRange = 0.0; // highest must be set to define
											// interpArray
	protected double deltaNominalRange = 0.0;

	// range that will be used in practice estimations can be outside this
	protected double lowTrueRange = 0.0;
	protected double highTrueRange = 0.0;
	protected double deltaTrueRange = 0.0;

	protected double increment = 0.0;

	protected int nArray = 0; // no of array members in interpArray
	protected int nmoArray = 0; // (n minus one)--max legal index of array
	protected int nConstant = 0;

	protected double[] interpArray; // holds an array of m+1 equally spaced
									// estimates from n=0 to n=m

	double fromBottom;
	double alpha;
	int loweri;

	/**
	 * Constructor sets the constants and range and calculates a fresh interp
	 * array.
	 */
	public SqInterp(int nc, double[] values, double low, double high, int n) {
		// Constants and range must be set before newArray, which evaluates calculateFunction
		// across the range.
		newConstants(nc, values);
		newRange(low, high);
		nArray = n;
		newArray();

	} // SqInterp

	abstract double calculateFunction(double inputValue);

	/**
	 * Sets and saves array of model constants, doesn't create a new interp
	 * array.
	 */
	public void newConstants(int nc, double[] values) {

		// values must hold at least nc entries; they are copied, not kept.
		nConstant = nc;
		constantValues = new double[nConstant];
		for (int i = 0; i < nConstant; i++)
			constantValues[i] = values[i];

	} // newConstants

	/**
	 * Sets up range for new interps--doesn't create a new array, but sets up
	 * parameters so that a new array can be created.
	 */
	public void newRange(double low, double high) {

		lowNominalRange = low;
		highNominalRange = high;
		deltaNominalRange = high - low;

		// deltaNominalRange is taken before the swap and keeps its sign. newRange(5, 1) gives a
		// nominal range of 1 to 5, deltaNominalRange -4 and deltaTrueRange 4.
		if (low > high) {
			double scratch = lowNominalRange;
			lowNominalRange = highNominalRange;
			highNominalRange = scratch;
		} // if high low reversed

		lowTrueRange = lowNominalRange;
		highTrueRange = highNominalRange;
		deltaTrueRange = highTrueRange - lowTrueRange;

	} // newRange

	/**
	 * Creates a new array from the latest range and constants It should be
	 * called only when the calculateFunction method won't throw an exception
	 */
	public void newArray() {

		if (nArray < 2)
			nArray = 2; // prevents array size of one, for which divide by zero
						// occurs
		nmoArray = nArray - 1;

		// if range is zero as measured by low==high, set to 1 to prevent div by
		// zero
		if (deltaTrueRange <= 0)
			deltaTrueRange = 1;

		// A range of 0 to 10 with nArray 11 gives increment 1.
		increment = deltaTrueRange / nmoArray;

		interpArray = new double[nArray];

		for (int i = 0; i < nArray; i++)
			interpArray[i] = calculateFunction(lowTrueRange + i * increment);

	} // newArray

	/**
	 * Estimate the value of the model at the inputValue
	 */
	public double estimateFunction(double inputValue) {

		fromBottom = (inputValue - lowTrueRange) / increment;
		loweri = (int) fromBottom;
		// Inputs at or above the last interval start, or below the range, are calculated exactly.
		// A fromBottom between -1 and 0 truncates to 0 and is extrapolated with a negative alpha.
		if (loweri < 0 || loweri >= nmoArray)
			return calculateFunction(inputValue); // check that it's in range
													// else recalculate

		alpha = fromBottom - loweri;
		// With low 0 and increment 1, input 3.25 gives loweri 3, alpha 0.25 and 0.75 * a[3] + 0.25
		// * a[4].
		return (1. - alpha) * interpArray[loweri] + alpha * interpArray[loweri + 1];
	} // estimateFunction

} // SqInterp
