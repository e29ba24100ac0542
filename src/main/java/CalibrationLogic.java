/**
 * The order of the fit calibration wizard steps, kept in one place. Each step asks for the next
 * one through getNextWizard; the SAXS or the WAXS sequence is used, as chosen by useSaxsList and
 * useWaxsList (ModeChooser switches between them). Both sequences begin with the same steps, so a
 * step is found in whichever list is in use.
 */
public class CalibrationLogic {

	/**
	 * Small-angle sequence: mode, wavelength, detector size, ring count, calibration file,
	 * d-spacings, beam centre, one control point per ring, one bracketing step per ring (repeated
	 * by IdentifyRingWizard itself), parameters held fixed, optimisation, then the closing
	 * questions. The last step is the terminal one (Finish).
	 */
	private static final Class<?>[] SAXSLIST = {
		ModeChooser.class,
		LambdaChooser.class,
		SetPixelSizeWizard.class,
		SetNringWizard.class,
		AskCalibrationFileWizard.class,
		SetDspacingWizard.class,
		SetCenterWizard.class,
		SaxsRingPositionEstimator.class,
		IdentifyRingWizard.class,
		SaxsHeldFixed.class,
		OptimizeParametersWizard.class,
		AskRetainWizard.class,
		AskSaveParametersWizard.class,
		AskSaveFileWizard.class
	};

	/**
	 * Wide-angle sequence: the detector two-theta and the direction it is rotated in replace the
	 * beam centre; the approximate scale is set from the smallest- and largest-angle rings before
	 * the rings are bracketed.
	 */
	private static final Class<?>[] WAXSLIST = {
		ModeChooser.class,
		LambdaChooser.class,
		SetPixelSizeWizard.class,
		DetTwoThetaChooser.class,
		WaxsAzimuthDirection.class,
		SetNringWizard.class,
		AskCalibrationFileWizard.class,
		SetDspacingWizard.class,
		SetWaxsScaleWizard.class,
		IdentifyRingWizard.class,
		OptimizeParametersWizard.class,
		AskRetainWizard.class,
		AskSaveParametersWizard.class,
		AskSaveFileWizard.class
	};

	private Class<?>[] wizardList = SAXSLIST;

	public void useSaxsList() {
		wizardList = SAXSLIST;
	}

	public void useWaxsList() {
		wizardList = WAXSLIST;
	}

	/**
	 * Creates and shows the step that follows previousWizard in the list in use; a null
	 * previousWizard gives the first step. Returns null after the last step.
	 */
	public SqFitCalibWizard getNextWizard(dataFrame cdf, SqFitCalibWizard previousWizard,
			SqCalib calibPanel) {
		int next = 0;
		if (previousWizard != null) {
			next = indexOf(previousWizard.getClass()) + 1;
			if (next <= 0 || next >= wizardList.length) {
				return null;
			}
		}
		SqFitCalibWizard wizard;
		try {
			wizard = (SqFitCalibWizard) wizardList[next].getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return null;
		}
		// initialize builds and shows the step's window.
		wizard.initialize(cdf, previousWizard, next == wizardList.length - 1, calibPanel, this);
		return wizard;
	}

	private int indexOf(Class<?> c) {
		for (int i = 0; i < wizardList.length; i++) {
			if (wizardList[i] == c) {
				return i;
			}
		}
		return -1;
	}
}
