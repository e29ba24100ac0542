/**
  SqFitCalibrator walks the user through the fit calibration wizards.
*/
public class SqFitCalibrator {
	
	private SqWizard firstWizard;

	
	/**
	  Sets up the calibration and starts the first wizard.
	  @param cdf source of the image data file
	  @param parent calibration panel
	*/
	public SqFitCalibrator(
			dataFrame cdf,
			SqCalib parent
		) {
		
		CalibrationLogic cl = new CalibrationLogic();

		// Ring numbering restarts at 0 for every new calibration.
		parent.setNextRingNumber(0);
		// Held-fixed choices are made again in each calibration; the WAXS steps do not ask for them.
		parent.setHeldFixed(null);
		// set image panel to no recalculation 
		//  until calibration is complete
		cdf.getImagePanel().setRecalcEnabled(false);

		cdf.getAppearancePanel().temporarySetDisplayDisabled();

		// The SAXS list must be chosen before the first wizard is requested. A null previous
		// wizard marks the start.
		cl.useSaxsList();
		firstWizard = cl.getNextWizard(cdf,null,parent);

	}

	/** to be called from sqframe
	*/
	public void checkFlags() {
		if (firstWizard!=null) {
			firstWizard.checkFlags();
		}
	}
	
	/**
	    to be called from sqframe. lets the wizard know that something
	    	has been read in, and has been reset.
	*/
	public void sqReset() {
		if (firstWizard!=null) {
			firstWizard.sqReset();
		}
	}
	
	/** to be called by sqframe to focus on this frame and not quit */
	public void reGainFocus() {
		if (firstWizard!=null) {
			firstWizard.reGainFocus();
		}
	}
	
	
	/** to be called by sqframe to have the calibration cancelled and restored */
	public void notifyCancelled() {
		if (firstWizard!=null) {
			firstWizard.notifyCancelled();
		}
		// After a cancel the wizard is dropped, so later checkFlags, sqReset and reGainFocus calls
		// do nothing.
		firstWizard = null;
	}

}
