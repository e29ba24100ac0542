/**
 * Wizard step that shows the wavelength from the dataFrame's SqData in an editable field. A
 * verification popup is attached to the field and to the shared wavelength panel. Actions and
 * focus events from the field pass through executeActionOrFocus, which stores only positive values
 * and then notifies the parent. Before advancing to the next step, the q range is capped.
 * localCleanup detaches the listeners and drops the components, and once cleandone is set, reset
 * and edits return early.
 */
class LambdaChooser extends SqFitCalibWizard {
	private static final long serialVersionUID = 91L;

	private SqNumField lambdaField;
	private GriddedPanel waveLengthPanel;
	private SqLabel lambdaLabel;
	private SqPopup lambdaVerifyPopup;

	public LambdaChooser() {
	}

	protected void addWizardContent() {
		SqData sqdata = currentDataFrame.getSqData();
		int yPosition = 0;
		lambdaLabel = newLabel(" This wizard allows you to calibrate the detector range and center using a", 1, yPosition++, 5);
		newLabel(" Bragg ring of known d-spacing.", 1, yPosition++, 5);
		newLabel(" First You Must Enter or Verify Wavelength", 1, yPosition++, 5);
		newLabel("     Lambda = ", "Wavelength, in Angstroms", 1, yPosition, 1);
		lambdaField = addField(sqdata.getLambda(), "Wavelength", 2, yPosition);
		lambdaField.addActionListener(this);
		lambdaField.addFocusListener(this);
		newLabel("      ", 3, yPosition++, 3);
		lambdaVerifyPopup =
				new SqPopup(lambdaLabel, "Verify Wavelength", "cm_verifylambda.html");
		lambdaField.addMouseListener(lambdaVerifyPopup);
		// The panel is shared from SqStartup, so the popup listener added to it is removed again
		// in localCleanup.
		waveLengthPanel = SqStartup.getWavelengthPanel();
		waveLengthPanel.addMouseListener(lambdaVerifyPopup);
		contentPanel.addComponentAtPositionAndWidth(waveLengthPanel, 1, yPosition++, 5);
	}

	protected String getWizardTitle() {
		return new String(calibrationString + "Enter " + "Wavelength");
	}

	public void localNotifyCancelled() {
		sqParent.removeCircles();
	}

	public void localBackButtonAction() {
		// dummy for now
	}

	public void localSqReset() {
		if (cleandone) {
			return;
		}
		lambdaField.resetValue(currentDataFrame.getSqData().getLambda());
	}

	protected void localStartNextWizard() {
		SqData sqdata = currentDataFrame.getSqData();
		// Check for q-values above Tki/3
		double oldQRange = sqdata.getQRange();
		double maxQrange = sqdata.getTki() / 3.0;
		if (oldQRange > maxQrange) {
			sqdata.setQRange(maxQrange);
		}
		advanceToNextWizard();
	}

	public void localExecuteFinishedAction() {
		// nothing needed here
	}

	public void localNotifyReturned() {
		// nothing needed here
	}

	public void localReGainFocus() {
		// nothing needed here
	}

	protected void checkLocalFlags() {
		// nothing needed here
	}

	protected void executeActionOrFocus(Object s) {
		if (cleandone) {
			return;
		}
		SqData sqdata = currentDataFrame.getSqData();
		if (s == lambdaField) {
			double oldLambda = sqdata.getLambda();
			double lambdaVal = lambdaField.getDoubVal(oldLambda);
			// A zero or negative value is rejected by putting the stored wavelength back into the
			// field.
			if (lambdaVal <= 0) {
				lambdaField.resetValue(oldLambda);
			} else {
				sqdata.setLambda(lambdaVal);
			}
		}
		// The parent is notified for every event, including rejected input and events from other
		// sources.
		notifyParent();
	}

	protected void localCleanup() {
		lambdaLabel.removeMouseListener(lambdaVerifyPopup);
		lambdaField.removeMouseListener(lambdaVerifyPopup);
		lambdaField.removeActionListener(this);
		lambdaField.removeFocusListener(this);
		waveLengthPanel.removeMouseListener(lambdaVerifyPopup);
		lambdaField = null;
		lambdaVerifyPopup = null;
		lambdaLabel = null;
		waveLengthPanel = null;
	}
}
