/*
 * Abstract wizard step that shows one numeric field and one hold-fixed checkbox per refinable
 * parameter. Subclasses supply the count, names, tooltips, default checkbox states, popups, and
 * the transfer of values between the fields and the parent. This class builds the grid and, on
 * next, uploads the values and sends the checkbox states to the parent as the held-fixed array.
 */
import javax.swing.JCheckBox;

// handle holding fixed parameters
abstract class SetFixedChooser extends SqFitCalibWizard {
	private static final long serialVersionUID = 103;
	protected int numberOfFields = 0;
	protected SqNumField[] fields;
	protected boolean heldFixedParameters[];
	protected JCheckBox[] heldFixedBox;
	private SqLabel topLabel;
	protected SqLabel fieldLabels[];
	private SqPopup fixedPopup;
	protected SqPopup[] fieldPopups;

	public SetFixedChooser() {
	}

	@Override
	protected void addWizardContent() {
		int yPosition = 0;
		topLabel = newLabel(
				" Datasqueeze will refine parameters using starting guesses in boxes",
				1, yPosition++, 5);
		fixedPopup = new SqPopup(topLabel, "Parameters Held Fixed",
				"cm_heldfixed.html");
		newLabel(
				" To hold a parameter fixed without refining it, check the adjacent box",
				1, yPosition++, 5);
		newLabel(
				" To reset the starting value, type new value in the box",
				1, yPosition++, 5);
		// yPosition is not advanced here, so this blank label takes column 1 of row 3, the same
		// row as the first parameter.
		newLabel(" ", 1, yPosition, 1); // make one blank line before the boxes
		numberOfFields = getNumberOfFields();
		fields = new SqNumField[numberOfFields];
		heldFixedParameters = new boolean[numberOfFields];
		heldFixedBox = new JCheckBox[numberOfFields];
		fieldLabels = new SqLabel[numberOfFields];
		for (int i = 0; i < numberOfFields; i++) {
			fieldLabels[i] = newLabel(getFieldName(i), 2, yPosition, 1);
			fieldLabels[i].setToolTipText(getToolTipText(i));
			// Fields start at 0.0; the refreshFields call after the loop fills in the real
			// starting values.
			fields[i] = addField(0.0, getToolTipText(i), 3, yPosition);
			heldFixedParameters[i] = false;
			heldFixedBox[i] = new JCheckBox ("Hold fixed");
			contentPanel.addComponentAtPositionAndWidth(heldFixedBox[i], 4, yPosition++, 1);
		}
		// Defaults are applied only after every box exists and every flag is false, so a subclass
		// may set any index.
		setDefaultHeldFixed();
		refreshFields();
		// fieldPopups is allocated just before addPopups so entries can be filled by index;
		// localCleanup reads them back when detaching listeners.
		fieldPopups = new SqPopup[numberOfFields];
		addPopups();
	}
	
	protected abstract void setDefaultHeldFixed();
	protected abstract void addPopups();
	protected abstract int getNumberOfFields();
	protected abstract String getFieldName(int i);
	protected abstract String getToolTipText(int i);
	protected abstract void refreshFields();
	protected abstract void uploadFields();

	@Override
	protected String getWizardTitle() {
		return new String(calibrationString + "Set Fixed Parameters");
	}

	@Override
	public void localNotifyCancelled() {
		sqParent.removeCircles();
	}

	@Override
	public void localBackButtonAction() {
	}

	@Override
	public void localSqReset() {
	}

	@Override
	protected void localStartNextWizard() {
		// Values are uploaded before the flags are read, and the flags come only from the
		// checkboxes, replacing whatever heldFixedParameters held before.
		uploadFields();
		for (int i = 0; i < numberOfFields; i++)
			heldFixedParameters[i] = heldFixedBox[i].isSelected();
		sqParent.setHeldFixed(heldFixedParameters);
		advanceToNextWizard();
	}

	@Override
	public void localExecuteFinishedAction() {
	}
	
	@Override
	public void localNotifyReturned() {
		// Returning from a later step refreshes the fields so they show values that changed while
		// away.
		refreshFields();
	}


	@Override
	public void localReGainFocus() {
	}

	@Override
	protected void checkLocalFlags() {
	}

	@Override
	protected void executeActionOrFocus(Object s) {
	}

	@Override
	protected void localCleanup() {
		// Each label and field is detached from its popup before the arrays are dropped.
		topLabel.removeMouseListener(fixedPopup);
		for (int i = 0; i < numberOfFields; i++) {
			fieldLabels[i].removeMouseListener(fieldPopups[i]);
			fieldLabels[i] = null;
			fields[i].removeMouseListener(fieldPopups[i]);
			fields[i] = null;
			fieldPopups[i] = null;
			heldFixedBox[i] = null;
		}
		heldFixedParameters = null;
		fieldLabels = null;
		fieldLabels = null;
		fieldPopups = null;
		topLabel = null;
		fixedPopup = null;
	}
}
