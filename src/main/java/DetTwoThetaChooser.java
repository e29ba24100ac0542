//=================================================================================================
/**
 * A window for setting detector two-theta angle
 */
class DetTwoThetaChooser extends SqFitCalibWizard {

	private static final long serialVersionUID = 99L;

	/** for getting TwoTheta value */
	private SqNumField twoThetaField;
	/** need to remove links to this on clean up*/
	private SqLabel twoThetaLabel;
	/** the popup*/
	private SqPopup twoThetaPopup;

	//=============================================================================================
	public DetTwoThetaChooser()
	{ }

	//=============================================================================================
	/**
	 * create window contents
	 */
	protected void addWizardContent()
	{
		int yPosition = 0;
		String blankString = "                                                 ";
		// The post-increment puts the next label and the blank string on row 1 and the field on
		// row 2.
		twoThetaLabel = newLabel(" Enter the approximate angle in degrees by which the detector is",
				1, yPosition++, 2);
		// The popup hangs off the label as a mouse listener; localCleanup detaches it.
		twoThetaPopup = new SqPopup(twoThetaLabel, "Detector 2Theta", "cm_asktwotheta.html"); 
		newLabel("  rotated away from beamzero", 1, yPosition, 1);
		// The wide blank string keeps column 2 of this row occupied.
		newLabel(blankString, 2, yPosition++, 1);

		twoThetaField =
			addField(currentDataFrame.getSqData().getDetectorTwoTheta(), "Detector 2Theta", 1, yPosition);
	}

	//=============================================================================================
	/**
	 * Return this window's title
	 */
	protected String getWizardTitle()
	{
		return new String(calibrationString + "Set Detector 2Theta");
	}

	// local notifies not used 
	public void localNotifyCancelled()
	{ }

	//=============================================================================================

	/**
	 * nothing to do on the back button
	 */
	public void localBackButtonAction()
	{ }

	//=============================================================================================
	/**
	 * Reset from another dataframe
	 */
	public void localSqReset()
	{
		// After cleanup twoThetaField has been set to null, so the reset must be skipped.
		if (cleandone) { return; } // shouldn't happen
		twoThetaField.resetValue(currentDataFrame.getSqData().getDetectorTwoTheta());
	}

	//============================================================================================
	/**
	 * no actions handled here
	 */
	protected void executeActionOrFocus(Object o)
	{ }
	/**
	 * start the next wizard and set data values
	 */
	protected void localStartNextWizard()
	{
		SqData sqdata = currentDataFrame.getSqData();
		// The field value is stored before the parent is notified, so the next wizard sees the new
		// angle.
		sqdata.setDetectorTwoTheta(twoThetaField.getDoubVal(sqdata.getDetectorTwoTheta()));
		// Ring numbering restarts at 0 for the following wizard.
		sqParent.setNextRingNumber(0);
		notifyParent();
		advanceToNextWizard();
	}

	//=============================================================================================
	/**
	 * nothing to do when finished
	 */
	public void localExecuteFinishedAction()
	{ }

	//=============================================================================================
	/**
	 * all localNotifies done
	 */
	public void localNotifyReturned()
	{ }

	//=============================================================================================
	/**
	 * nothing to refocus
	 */
	public void localReGainFocus()
	{ }

	/* (non-Javadoc)
	 * @see SqFitCalibWizard#checkLocalFlags()
	 */
	protected void checkLocalFlags()
	{  /*there aren't any*/ }
	/** clean up */
	protected void localCleanup()
	{ 
		// The label may not exist if cleanup runs before addWizardContent.
		if (twoThetaLabel!=null){
			twoThetaLabel.removeMouseListener(twoThetaPopup);
		}
		twoThetaField = null;
		twoThetaLabel = null;
		twoThetaPopup = null;
	} 
}
