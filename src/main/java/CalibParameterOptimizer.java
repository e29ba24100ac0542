/**
 * Base of the SAXS and WAXS calibration optimizers. A subclass sets up a RingFit over the points
 * found on the Bragg rings and runs the least-squares fit (SqFit) round by round, letting one
 * more detector parameter vary each round through setVaried. It runs on a worker thread started
 * by OptimizeParametersWizard, which polls checkIsCalculationDone and may raise the cancel flag.
 */
public abstract class CalibParameterOptimizer {

	protected dataFrame currentDataFrame;
	protected SqCalib sqParent;
	protected SqTextArea resultArea;
	protected SqProgress calibProgress;
	/** Set from the event thread, read by the worker between ring segments. */
	protected volatile boolean cancelButtonFlag = false;
	protected volatile boolean isCalculationDone = false;
	/** Index of the parameter setVaried last let vary, -1 when it turned all of them off. */
	protected int lastParmAdded = -1;
	/** The varied flags that setVaried(fm, -1) turned off, given back by the next setVaried. */
	private boolean[] suspendedVaried;

	public CalibParameterOptimizer(dataFrame cdf, SqCalib parent, SqTextArea ra, SqProgress cp) {
		currentDataFrame = cdf;
		sqParent = parent;
		resultArea = ra;
		calibProgress = cp;
	}

	/** Runs the whole optimisation, writing the results to SqData and to the result area. */
	public abstract void executeOptimizeParameters();

	/**
	 * Lets parameter index vary in the fit, on top of those already varied. An index below 0
	 * turns every parameter off for an estimation round; the set varied before it comes back with
	 * the next parameter added. Must not be called on the event thread (see setParmVaried).
	 */
	protected void setVaried(RingFit fm, int index) {
		int n = fm.getNmax();
		if (index < 0) {
			suspendedVaried = new boolean[n];
			for (int i = 0; i < n; i++) {
				suspendedVaried[i] = fm.getParmVaried(i);
				if (suspendedVaried[i]) fm.setParmVaried(i, false);
			}
		} else {
			if (suspendedVaried != null) {
				for (int i = 0; i < n && i < suspendedVaried.length; i++) {
					if (suspendedVaried[i]) fm.setParmVaried(i, true);
				}
				suspendedVaried = null;
			}
			fm.setParmVaried(index, true);
		}
		lastParmAdded = index;
	}

	public boolean checkIsCalculationDone() {
		return isCalculationDone;
	}

	/** Asks the running optimisation to stop at the next ring segment. */
	public void setCancelButtonFlag() {
		cancelButtonFlag = true;
	}

	private boolean cleandone = false;

	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		cancelButtonFlag = true;
		currentDataFrame = null;
		sqParent = null;
		resultArea = null;
		calibProgress = null;
	}
}
