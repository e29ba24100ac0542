/**
 * Wizard step where the user sets a starting beam center, either by dragging the marker on the
 * image or by typing into the x and y fields that an SqBeamCenter supplies and this step places in
 * its panel; the center is activated and reset at build time, turned off on back, next, finish and
 * cleanup, and turned on again when the user returns.
 */
class SetCenterWizard extends SqFitCalibWizard {
	private static final long serialVersionUID = 98;

	private SqBeamCenter sqcenter;
	private SqPopup beamCenterPopup;
	private SqLabel stepThreeLabel;

	public SetCenterWizard() {
	}

	@Override
	protected void addWizardContent() {
		int yPosition = 0;
		stepThreeLabel = newLabel(
				" Set initial estimate for beam center position", 1, yPosition++,
				4);
		beamCenterPopup = new SqPopup(stepThreeLabel, "Set Beam Center",
				"cm_setcenforcalib.html");

		newLabel(
				" (Drag, don't click,  the blue dot in image or type in boxes.)",
				1, yPosition++, 4);
		// the xCenField and YCenField in sqcenter must be added explicitly
		// in the next section
		sqcenter = new SqBeamCenter(currentDataFrame, this);
		sqcenter.setVerbose(false);
		SqLabel xCenLabel = sqcenter.getXCenLabel();
		xCenLabel.setFont(currentFont);
		// Rows 0 and 1 hold the instructions, so yPosition is 2 here: labels go on row 2 and their
		// fields on row 3, with x in column 2 and y in column 3.
		contentPanel.addComponentAtPositionAndWidth(xCenLabel, 2, yPosition, 1);
		PropBox xCenField = sqcenter.getXCenField();
		contentPanel.addComponentAtPosition(xCenField, 2, yPosition + 1);
		SqLabel yCenLabel = sqcenter.getYCenLabel();
		yCenLabel.setFont(currentFont);
		contentPanel.addComponentAtPosition(yCenLabel, 3, yPosition);
		PropBox yCenField = sqcenter.getYCenField();
		contentPanel.addComponentAtPosition(yCenField, 3, yPosition + 1);
		currentDataFrame.getImagePanel().stopZoomScroll();
		sqcenter.setActive(true);
		sqcenter.sqReset();
	}

	@Override
	protected String getWizardTitle() {
		return new String(calibrationString + "Set Center");
	}

	@Override
	public void localNotifyCancelled() {
	}

	@Override
	public void localBackButtonAction() {
		if (sqcenter.isActive())
			sqcenter.setActive(false);
	}

	@Override
	public void localSqReset() {
		if (sqcenter != null && sqcenter.isActive())
			sqcenter.sqReset();
	}

	@Override
	protected void localStartNextWizard() {
		if (sqcenter != null)
			sqcenter.setActive(false);
		// The following step begins counting rings from 0.
		sqParent.setNextRingNumber(0);
		advanceToNextWizard();
	}

	@Override
	public void localExecuteFinishedAction() {
		if (sqcenter != null)
			sqcenter.setActive(false);
	}

	@Override
	public void localNotifyReturned() {
		sqcenter.setActive(true);
	}

	@Override
	public void localReGainFocus() {
		// An active center is switched off and then on, so its activation steps run again when
		// focus comes back; an inactive one is left off.
		if (sqcenter != null && sqcenter.isActive()) {
			sqcenter.setActive(false);
			sqcenter.setActive(true);
		}
	}

	@Override
	protected void executeActionOrFocus(Object s) {
	}

	@Override
	protected void checkLocalFlags() {
		if (sqcenter != null)
			sqcenter.checkFlags();
	}

	@Override
	protected void localCleanup() {
		stepThreeLabel.removeMouseListener(beamCenterPopup);
		stepThreeLabel = null;
		beamCenterPopup = null;
		// Deactivation comes before sqcenter.cleanup, and the reference is dropped last, so
		// localSqReset and checkLocalFlags skip it afterwards.
		if (sqcenter.isActive())
			sqcenter.setActive(false);
		sqcenter.cleanup();
		sqcenter = null;
	}
}
