import javax.swing.ButtonGroup;

class AskCalibrationFileWizard extends SqFitCalibWizard {
    private static final long serialVersionUID = 94L;
    private SqRadioButton noBut, yesBut;
    private ButtonGroup noYesGroup;
    private SqPopup askCalibFilePopup;
    private SqLabel queryLabel;

    public AskCalibrationFileWizard() {
    }

    @Override
    protected void addWizardContent() {
        queryLabel = newLabel(
            " Are the Bragg ring parameters already in a standard calibration "
            +
            "file?", 1, 1, 3);
        askCalibFilePopup = new SqPopup(
            queryLabel, "Ask About Calibration File", "cm_askcalibfile.html");
        //Now, set up radio buttons, make one "No" selected.
        noYesGroup = new ButtonGroup();
        // "No" is selected at first, so simply moving on skips opening a file.
        noBut = new SqRadioButton(
            "No", "You will need to enter all values by hand", true,
            noYesGroup);
        contentPanel.addComponentAtPositionAndWidth(
            noBut, 1, 2, 1);
        yesBut = new SqRadioButton(
            "Yes", "You will be prompted to open the file", false, noYesGroup);
        contentPanel.addComponentAtPositionAndWidth(
            yesBut, 2, 2, 1);
        newLabel("                              ", 3, 2, 1);
    }

    @Override
    protected String getWizardTitle() {
        return new String(calibrationString + "Check if calibration file exists");
    }

    /**
     * Set on cancel and cleared before each file open, so only a cancel during that open shows the
     * message in red and stops before advancing.
     */
    private boolean cancelFlag = false;

    @Override
    public void localNotifyCancelled() {
        cancelFlag = true;
    }

    @Override
    public void localBackButtonAction() {
    }

    @Override
    public void localSqReset() {
    }

    @Override
    protected void checkLocalFlags() {
    }

    @Override
    protected void localStartNextWizard() {
        // The Q value list is cleared before either answer is handled, and cleared again if the
        // file fails to open, so no partial list survives.
        sqParent.deleteQValueList();
        if (yesBut.isSelected()) {
            cancelFlag = false;
            final String s = sqParent.openCalibFile();
            // A cancel during the file open ends this step without starting the next wizard.
            if (cancelFlag) {
                showRedLog(s);
                return;
            }
            if (sqParent.isRingCalibFileOpen()) {
                showLog(s);
            } else {
                showRedLog(s);
                sqParent.deleteQValueList();
            }
        }
        //Figure out what the next wizard should be, and start it up
        advanceToNextWizard();
    }

    @Override
    public void localExecuteFinishedAction() {
    }

    @Override
    public void localNotifyReturned() {
    }

    @Override
    public void localReGainFocus() {
    }

    @Override
    protected void executeActionOrFocus(final Object s) {
    }

    @Override
    protected void localCleanup() {
        //Remove the MouseListener on the push-able notice
        queryLabel.removeMouseListener(askCalibFilePopup);
        queryLabel = null;
        noBut = null;
        yesBut = null;
        noYesGroup = null;
        askCalibFilePopup = null;
    }
}
