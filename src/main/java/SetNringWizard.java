/**
 * Wizard step that lets the user choose how many Bragg rings calibration will use and hands that
 * count to sqParent. addWizardContent builds the labels and a combo box whose lowest choice
 * depends on WAXS mode. localStartNextWizard turns the selected index back into a ring count
 * before advancing, and localCleanup detaches the help popup from its label.
 */
class SetNringWizard extends SqFitCalibWizard{

	
	private static final long serialVersionUID = 93L;
	private SqJCombo nRingCombo;
	private SqPopup setNRingPopup;
	private SqLabel stepTwoLabel;
	
	final static private int MAXNRING = 5;

	private int ringOffset = 0;
	
	public SetNringWizard(){
		super();
	}
	
    protected void addWizardContent(){
    	stepTwoLabel = newLabel(" Set the number of Bragg rings you will use for calibration",1,1,3);
      	setNRingPopup = new SqPopup(stepTwoLabel,"Set Number of Bragg Rings","cm_setnring.html");
     	newLabel(" (More rings give more precision but take longer to calibrate).",1,2,3);
     	
     	// Reset on every build so the offset reflects the current data frame: in WAXS mode the
     	// smallest count offered is 2 rather than 1.
     	ringOffset=0;
    	if(currentDataFrame.getSqData().getWaxsMode()){
    		ringOffset=1;
    	}

    	nRingCombo = new SqJCombo((1+ringOffset),MAXNRING);
    	nRingCombo.setFont(SqFont.bigFont);
    	contentPanel.addComponentAtPositionAndWidth(nRingCombo,1,3,1);
    	newLabel("               ",2,3,1);
	}
    
	protected String getWizardTitle(){
    	return new String(calibrationString+"Set Number of Rings");
	}

	public void localNotifyCancelled(){
	}
	
	public void localBackButtonAction(){		
	}
	
	public void localSqReset(){		
	}
	

	protected void checkLocalFlags(){
	}
    
	protected void localStartNextWizard(){
		// Index 0 maps to 1+ringOffset rings, so in WAXS mode index 0 gives 2 and index 3 gives 5,
		// the same range the combo was built with.
		sqParent.setNRing(nRingCombo.getSelectedIndex()+1+ringOffset);
		advanceToNextWizard();		
	}
	
	public void localExecuteFinishedAction(){
	}
	
	public void localNotifyReturned(){
	}

	public void localReGainFocus(){
	}
	
	protected void executeActionOrFocus(Object s){
	}
	
	protected void localCleanup(){
		stepTwoLabel.removeMouseListener(setNRingPopup);
		stepTwoLabel=null;
		nRingCombo=null;
		setNRingPopup=null;
	}
	

}
