/*
 * Calibration wizard step that asks whether the instrument runs in small-angle or wide-angle
 * (rotated detector) mode. addWizardContent builds two radio buttons in one group, preselected
 * from the data's stored mode, plus a help popup on the question label and the mode panel from
 * SqStartup. When the user moves on, localStartNextWizard reads the selection, switches the
 * calibration logic's list, stores the mode in SqData and advances. localCleanup later detaches
 * the popup listeners and drops the controls.
 */
import javax.swing.ButtonGroup;

class ModeChooser extends SqFitCalibWizard {

    private static final long serialVersionUID = 90L;

    private SqRadioButton saxsBut;
    private SqRadioButton waxsBut;
    private GriddedPanel  waxsModePanel;
    private ButtonGroup   saxsWaxsGroup;
    private SqLabel       queryLabel;
    private SqPopup       modePopup;

    public ModeChooser()
    {
        super();
    }

    protected void addWizardContent()
    {
    	// close any open zoom dialogs
    	currentDataFrame.getImagePanel().hideZoomDialog();
    	queryLabel = newLabel(" Which of the following best describes your instrumental mode?",1,1,3);
    	modePopup = new SqPopup(queryLabel, "Set instrumental mode", "cm_saxswaxsmode.html");
    	saxsWaxsGroup = new ButtonGroup();
    	// The stored mode picks which button starts selected, so returning to this step shows the
    	// earlier choice.
    	boolean currentWaxsMode = currentDataFrame.getSqData().getWaxsMode();
    	saxsBut = new SqRadioButton("Small-angle mode",
    			"Beam zero is on detector, detector face approximately normal to beam",
    			!currentWaxsMode,saxsWaxsGroup);
    	contentPanel.addComponentAtPositionAndWidth(saxsBut,1,2,1);
    	waxsBut = new SqRadioButton("Wide-angle (rotated detector) mode",
    			"Detector rotated away from beam zero direction",
    			currentWaxsMode,saxsWaxsGroup);
    	contentPanel.addComponentAtPositionAndWidth(waxsBut,1,3,1);
    	waxsModePanel = SqStartup.getWaxsModePanel();
    	waxsModePanel.addMouseListener(modePopup);
    	contentPanel.addComponentAtPositionAndWidth(waxsModePanel, 1,4,5);
    }

	protected String getWizardTitle()
	{
		return new String(calibrationString + "Determine Instrumental Mode");
	}

	public void localNotifyCancelled()
	{
		// restore toolbar controls
    	currentDataFrame.getAppearancePanel().restoreSetDisplayDisabled();
    	currentDataFrame.getImagePanel().regionDisable();
	    sqParent.restoreCalibratorParameters();
	}

	public void localBackButtonAction() { }
	public void localSqReset(){ }

	protected void localStartNextWizard()
	{
		boolean waxsMode = waxsBut.isSelected();
		SqData sqdata = currentDataFrame.getSqData();
		// Wide-angle also sets the data's zoom mode to 1; small-angle leaves the zoom mode as it
		// was.
		if(waxsMode){
			calibrationLogic.useWaxsList();
			sqdata.setZoomMode(1);
		} else {
			calibrationLogic.useSaxsList();
		}
		// The mode is stored before notifyParent and the repaint, so it is already set when they
		// run.
		sqdata.setWaxsMode(waxsMode);
		notifyParent();
		currentDataFrame.getImagePanel().repaintLater();
		advanceToNextWizard();
	}

	public void localExecuteFinishedAction() {}
	public void localNotifyReturned() {}
	public void localReGainFocus() {}
	protected void checkLocalFlags(){}
	protected void executeActionOrFocus(Object arg) {}

	protected void localCleanup()
	{
		if(queryLabel != null)queryLabel.removeMouseListener(modePopup);
		// waxsModePanel comes from SqStartup and is not nulled here, so its listener must be
		// removed or the popup stays attached.
		waxsModePanel.removeMouseListener(modePopup);
		saxsBut = null;
		waxsBut = null;
		queryLabel = null;
		modePopup = null;
	}

}
