import javax.swing.ButtonGroup;

/** 
 *Dialog box to determine if detector has been rotated up, down, left, or right.
 **/
class WaxsAzimuthDirection extends SqFitCalibWizard{
	
	private static final long serialVersionUID = 96L;
	private static final double THREESIXTY = 360;
	
	/**
	 * Index order matters: localStartNextWizard maps buttons 0-3 to azimuth 270, 90, 0 and 180.
	 */
	private SqRadioButton[] waxsDirectionBut = new SqRadioButton[4];
	private ButtonGroup waxsDirectionGroup;
	private SqPopup waxsAximuthPopup;
	private SqLabel stepTwoLabel;
	/**
	 *Class constructor
	 */
	public WaxsAzimuthDirection(){
	}//end of class constructor
	
	/**
	 * Routine to add content specific to this window to the panel
	 */
	protected void addWizardContent(){
		//---- new gridbag code---
		stepTwoLabel = newLabel(" Which of the following best describes the direction", 1, 1, 3);
		newLabel("  the detector has been rotated? (E.g. if beam center ", 1, 2, 3);
		newLabel(  "  is to the left of image, then detector has been rotated to the right.)", 1, 3, 3);
		String detRot = "Detector has been rotated ";
		String fromBeam = " from beam zero";
		String beamZero = "Beam zero is ";
		String ofDetectorCenter = " of detector center";
		String downwards = "downwards";
		String upwards = "upwards";
		String right = "to the right";
		String left = "to the left";
		waxsDirectionGroup = new ButtonGroup();
		waxsDirectionBut[0] = new SqRadioButton(detRot + downwards + fromBeam,
		beamZero + upwards + ofDetectorCenter,
		true, waxsDirectionGroup);
		waxsDirectionBut[1] = new SqRadioButton(detRot + upwards + fromBeam,
		beamZero + downwards + ofDetectorCenter,
		true, waxsDirectionGroup);
		waxsDirectionBut[2] = new SqRadioButton(detRot + right + fromBeam,
		beamZero + left + ofDetectorCenter,
		true, waxsDirectionGroup);
		waxsDirectionBut[3] = new SqRadioButton(detRot + left + fromBeam,
		beamZero + right + ofDetectorCenter,
		true, waxsDirectionGroup);
		//initialize which azimuth face is selected
		double azimuth = currentDataFrame.getSqData().getDetectorAzimuth();
		while(azimuth < 0)azimuth += THREESIXTY;
		while(azimuth > THREESIXTY)azimuth -= THREESIXTY;
		// After wrapping into [0, 360]: (315, 360] selects 0, (225, 315] selects 270, (135, 225] selects 180, (45, 135]
		// selects 90, else 0. A boundary value goes to the lower quarter, e.g. 225 selects 180.
		if(azimuth > 315) waxsDirectionBut[2].setSelected(true);
		else if(azimuth > 225) waxsDirectionBut[0].setSelected(true);
		else if(azimuth > 135) waxsDirectionBut[3].setSelected(true);
		else if(azimuth >  45) waxsDirectionBut[1].setSelected(true);
		else waxsDirectionBut[2].setSelected(true);
		
		// Buttons occupy rows 4 to 7, two columns wide, below the three prompt rows.
		for(int i = 0; i < 4; i++) contentPanel.addComponentAtPositionAndWidth(
				waxsDirectionBut[i], 1, 4 + i , 2);
		// Blank label pads the grid below the buttons.
		newLabel("               ", 2, 7, 1);
		//end of gridbag code
		
	}//end of routine addWizardContent
	
	/**
	 * Routine to get the text for the title bar of the window
	 */
	protected String getWizardTitle(){
		return(new String(calibrationString + "Establish Direction of Detector Rotation"));
	}//end of routine getWizardTitle
	
	/**
	 * Routine that may be overridden with local cleanup actions
	 */
	protected void localCleanup(){
		// The fields are nulled here, so no routine using the buttons may run after cleanup.
		stepTwoLabel.removeMouseListener(waxsAximuthPopup);
		stepTwoLabel = null;
		waxsDirectionBut = null;
		waxsDirectionGroup = null;
		waxsAximuthPopup = null;
	}//end of routine localCleanup
	
	/**
	 * Routine that may be overridden with action to be taken when notified with the cancel button
	 * has been pushed. 
	 */
	public void localNotifyCancelled(){
	}//end of routine localNotifyCancelled
	
	/**
	 * Routine that may be overridden with action to be taken when user wishes to go back to the
	 * previous wizard dialog in a series.
	 */
	public void localBackButtonAction(){
	}//end of routine localBackButtonAction
	
	/**
	 * Routine that may be overridden with action to be taken during the reset action.
	 */
	public void localSqReset(){
	}//end of routine localSqReset
	
	/**
	 * Routine that may be overridden with action to be taken if this dialog displayed 
	 * first time.
	 */
	protected void checkLocalFlags(){
	}//end of routine checkLocalFlags
	
	/**
	 * Routine that may be overridden with action to be taken before the next wizard
	 */
	protected void localStartNextWizard(){
		// The ButtonGroup allows at most one selection; azimuth stays 0 if none is selected.
		double azimuth = 0;
		if(waxsDirectionBut[0].isSelected())azimuth = 270;
		if(waxsDirectionBut[1].isSelected())azimuth = 90;
		if(waxsDirectionBut[2].isSelected())azimuth = 0;
		if(waxsDirectionBut[3].isSelected())azimuth = 180;
		currentDataFrame.getSqData().setDetectorAzimuth(azimuth);
		sqParent.setNextRingNumber(0);//flags next wizard to start by looking at first ring
		advanceToNextWizard();
	}//end of routine localStartNextWizard
	
	/**
	 * Unused local action executed when the execute button performed, and before
	 * advancing to the next window
	 */
	public void localExecuteFinishedAction(){
	}//end of routine localExecuteFinishedAction
	
	/**
	 * Unused local action called when the execute button pushed, and before window marked
	 */
	public void localNotifyReturned(){
	}//end of routine localNotifyReturned
	
	/**
	 * Unused local routine called when the back button pressed, and before window marked
	 */
	public void localReGainFocus(){
	}//end of routine localReGainFocus
	
	/**
	 * Unused local routine for handling an action or focus event from a component
	 */
	protected void executeActionOrFocus(Object s){
	}//end of routine executeActionOrFocus
}//end of class WaxsAzimuthDirection
