import javax.swing.ButtonGroup;

class AskRetainWizard extends SqFitCalibWizard {
    private static final long serialVersionUID = 108L;
    private ButtonGroup defaultParameterGroup;
    private SqRadioButton retainBut, notRetainBut;
    private SqPopup askRetainPopup;
    private SqLabel label1, label2;

    public AskRetainWizard() {
    }

    @Override
    protected void addWizardContent() {
        // Circles drawn by earlier steps are removed as soon as this step builds its content.
        sqParent.removeCircles();
        final String blank = new String("   ");
        contentPanel.addComponentAtPositionAndWidth(
            new SqLabel(blank), 0, 0, 1);
        contentPanel.addComponentAtPositionAndWidth(
            new SqLabel(blank), 4, 0, 1);
        //Create two labels asking whether to make these calibration
        // constants the defaults for all new files in this session
        label1 = new SqLabel(
            "Make these calibration constants the defaults");
        contentPanel.addComponentAtPositionAndWidth(
            label1, 1, 0, 3);
        // Help popup for the question; localCleanup removes it from both labels.
        askRetainPopup = new SqPopup(
            label1, "Retain Parameters?", "cm_checkdefaults.html");
        //Put in a label under that
        label2 = new SqLabel(
            "for all new files opened in this session?");
        contentPanel.addComponentAtPositionAndWidth(
            label2, 1, 1, 3);
        // The second line gets the same popup listener, so clicking either line of the question
        // opens the help.
        label2.addMouseListener(askRetainPopup);
        defaultParameterGroup = new ButtonGroup();
        //Place a yes and a no radio buttons below.
        retainBut = new SqRadioButton(
            "Yes", "Use these calibration parameters for all files", true,
            defaultParameterGroup);
        contentPanel.addComponentAtPositionAndWidth(
            retainBut, 1, 2, 1);
        notRetainBut = new SqRadioButton(
            "No", "Ignore these parameters, get them from the data files",
            false, defaultParameterGroup);
        contentPanel.addComponentAtPositionAndWidth(
            notRetainBut, 2, 2, 1);
    }

    @Override
    protected String getWizardTitle() {
        return new String(calibrationString + "Check If Defaults");
    }

    @Override
    public void localNotifyCancelled() {
        // Circles are removed only when sqParent is set.
        if (sqParent != null) {
            sqParent.removeCircles();
        }
    }

    @Override
    public void localBackButtonAction() {
    }

    /**
     * Reset stores the current answer, as Next and Finish do.
     */
    @Override
    public void localSqReset() {
        //Check to see what they've selected in the defaultParameterGroup
        // and take appropriate action:
        checkButtonAnswer();
    }

    /**
     * Called on reset, on Next and on Finish, so the choice is stored however the step ends,
     * except by cancel.
     */
    private void checkButtonAnswer() {
        //Check to see whether they've answered yes or no, and store the
        //result
        currentDataFrame.getFileDiag().setRestoreSelected(retainBut.isSelected());
    }

    @Override
    protected void localStartNextWizard() {
        checkButtonAnswer();
        advanceToNextWizard();
    }

    @Override
    public void localExecuteFinishedAction() {
        checkButtonAnswer();
    }

    @Override
    protected void executeActionOrFocus(final Object s) {
    }

    @Override
    protected void checkLocalFlags() {
    }

    @Override
    public void localNotifyReturned() {
    }

    @Override
    public void localReGainFocus() {
    }

    @Override
    protected void localCleanup() {
        //Remove the mouse action
        label1.removeMouseListener(askRetainPopup);
        label1 = null;
        label2.removeMouseListener(askRetainPopup);
        label2 = null;
        askRetainPopup = null;
        defaultParameterGroup = null;
        retainBut = null;
        notRetainBut = null;
    }
}
