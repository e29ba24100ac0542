/**
 * Wizard step showing the detector pixel size, width and diagonal from the current SqData in three
 * editable fields, with one help popup shared by every label and field. When a field is committed,
 * executeActionOrFocus writes its value into SqData and then reads the other two back from SqData,
 * refreshing their fields so all three stay consistent. Moving on stores nothing extra, and
 * localCleanup detaches this wizard and the popup from the components.
 */
class SetPixelSizeWizard extends SqFitCalibWizard{

	private static final long serialVersionUID = 92L;
	private SqNumField pixelSizeField;
	/**
	 * Local copies of the three SqData values; each is passed to getDoubVal when its field is read
	 * and is refreshed whenever another field changes.
	 */
	private double pixelSize;
	private SqNumField detectorWidthField;
	private SqNumField detectorDiagonalField;
	private double detectorDiameter;
	private double detectorDiagonal;
	private SqPopup pixelPopup;
	private SqLabel instructionLabel;
	private SqLabel secondInstructionLabel;
	private SqLabel thirdInstructionLabel;
	private SqLabel fourthInstructionLabel;
	private SqLabel fifthInstructionLabel;	
	private SqLabel sixthInstructionLabel;	
	private SqLabel seventhInstructionLabel;
	private SqLabel eigthInstructionLabel;
	private SqLabel pixelLabel;
	private SqLabel detectorWidthLabel;
	private SqLabel detectorDiagonalLabel;
	

	
	public SetPixelSizeWizard(){
		super();
	}
	
    protected void addWizardContent(){
 
    	// Seed the fields from SqData so they open on the detector values already in use.
    	SqData sqdata = currentDataFrame.getSqData();
    	pixelSize = sqdata.getDetPixel();
    	detectorDiameter = sqdata.getDetDiameter();
 	   	detectorDiagonal = sqdata.getDetDiagonal();
 	   	
    	// yPosition is the grid row: instruction rows span six columns from column 1, and each
    	// value row puts its label in columns 1-2, its field at column 3 and a blank spacer at
    	// column 6.
    	int yPosition = 0;
    	String blankString = "          ";
    	
    	instructionLabel = newLabel(" Set the detector pixel size or detector dimensions if you know them.",1,yPosition++,6);
      	pixelPopup = new SqPopup(instructionLabel,"Set pixel size or detector dimensions","cm_setpixelanddiameter.html");
      	// pixelPopup is built on instructionLabel; every later label and field is added to it by
      	// hand, and localCleanup removes it from all of them.
      	secondInstructionLabel = newLabel(" (If not, it is safe to leave these values as they are and proceed",1,yPosition++,6);
      	secondInstructionLabel.addMouseListener(pixelPopup);
      	thirdInstructionLabel = newLabel(" to the next step.)",1,yPosition++,6);
      	thirdInstructionLabel.addMouseListener(pixelPopup);
      	fourthInstructionLabel = newLabel(" Pixel size is the width of one pixel, assumed to be square.",1,yPosition++,6);
      	fourthInstructionLabel.addMouseListener(pixelPopup);
      	fifthInstructionLabel = newLabel(" Detector width is the larger of the width or height of the active",1,yPosition++,6);
      	fifthInstructionLabel.addMouseListener(pixelPopup);
      	sixthInstructionLabel = newLabel(" part of the detector, in cm.",1,yPosition++,6);
      	sixthInstructionLabel.addMouseListener(pixelPopup);
      	seventhInstructionLabel = newLabel(" Detector diagonal is the diagonal span of the detector, often ",1,yPosition++,6);
      	seventhInstructionLabel.addMouseListener(pixelPopup);
      	eigthInstructionLabel = newLabel(" quoted by the manufacturer as the \"diameter\".",1,yPosition++,6);
      	eigthInstructionLabel.addMouseListener(pixelPopup);
      	
      	String pixelSizeString =" Pixel Size (microns)";
      	pixelLabel = newLabel(pixelSizeString,1,yPosition,2);
      	pixelLabel.addMouseListener(pixelPopup);
      	pixelSizeField = addField(pixelSize,pixelSizeString,3,yPosition);
      	pixelSizeField.addMouseListener(pixelPopup);

      	// Only the spacer's yPosition++ moves to the next row, so a label, its field and its
      	// spacer share one row.
      	newLabel(blankString,6,yPosition++,1);
      	String detectorWidthString="Detector Width (cm)";
      	detectorWidthLabel= newLabel(detectorWidthString,1,yPosition,2);
      	detectorWidthLabel.addMouseListener(pixelPopup);
      	detectorWidthField=addField(detectorDiameter,detectorWidthString,3,yPosition);
      	detectorWidthField.addMouseListener(pixelPopup);
      	
      	newLabel(blankString,6,yPosition++,1);
      	String detectorDiagonalString="Detector Diagonal (cm)";
      	detectorDiagonalLabel = newLabel(detectorDiagonalString,1,yPosition,2);
      	detectorDiagonalLabel.addMouseListener(pixelPopup);
      	detectorDiagonalField=addField(detectorDiagonal,detectorDiagonalString,3,yPosition);
      	detectorDiagonalField.addMouseListener(pixelPopup);

      	newLabel(blankString,6,yPosition++,1);
      	
    }
    
	protected String getWizardTitle(){
    	return new String(calibrationString+"Enter "+"Pixel Size"+" or Detector Dimensions");
	}

	public void localNotifyCancelled(){
	}
	
	public void localBackButtonAction(){		

	}
	
	public void localSqReset(){
	}
	

	protected void checkLocalFlags(){
	}
    
	/**
	 * Nothing to store here, because each field's value went into SqData when it was committed.
	 */
	protected void localStartNextWizard(){
		advanceToNextWizard();
	}
	

	public void localExecuteFinishedAction(){
	}
	
	public void localNotifyReturned(){
	}

	public void localReGainFocus(){
	}
	

	protected void executeActionOrFocus(Object s){
		// Returns once cleanup has run, so late action or focus events do not write into SqData.
		if(cleandone)
			return;
    	SqData sqdata = currentDataFrame.getSqData();

    	// Each branch writes the edited value and then rereads the other two from SqData, so
    	// editing pixel size, for example, refreshes the width and diagonal fields with whatever
    	// SqData now holds.
    	if(s==pixelSizeField){
    		pixelSize=pixelSizeField.getDoubVal(pixelSize);
    		sqdata.setDetPixel(pixelSize);
        	detectorDiameter = sqdata.getDetDiameter();
        	detectorWidthField.resetValue(detectorDiameter);
     	   	detectorDiagonal = sqdata.getDetDiagonal();
     	   	detectorDiagonalField.resetValue(detectorDiagonal);
    	} else if (s==detectorWidthField){
    		detectorDiameter=detectorWidthField.getDoubVal(detectorDiameter);
    		sqdata.setDetDiameter(detectorDiameter);
    		pixelSize = sqdata.getDetPixel();
    		pixelSizeField.resetValue(pixelSize);
     	   	detectorDiagonal = sqdata.getDetDiagonal();
     	   	detectorDiagonalField.resetValue(detectorDiagonal);
    	} else if (s==detectorDiagonalField){
    		detectorDiagonal=detectorDiagonalField.getDoubVal(detectorDiagonal);
    		sqdata.setDetDiagonal(detectorDiagonal);
    		detectorDiameter = sqdata.getDetDiameter();
    		detectorWidthField.resetValue(detectorDiameter);
    		pixelSize = sqdata.getDetPixel();
    		pixelSizeField.resetValue(pixelSize);
    	}
	}
	
	protected void localCleanup(){
		// Removes this wizard as action and focus listener from the three fields, then the popup
		// from all fourteen labels and fields, so none call back into this step.
		pixelSizeField.removeActionListener(this);
		pixelSizeField.removeFocusListener(this);
		detectorWidthField.removeActionListener(this);
		detectorWidthField.removeFocusListener(this);
		detectorDiagonalField.removeActionListener(this);
		detectorDiagonalField.removeFocusListener(this);
		instructionLabel.removeMouseListener(pixelPopup);
		secondInstructionLabel.removeMouseListener(pixelPopup);
		thirdInstructionLabel.removeMouseListener(pixelPopup);
		fourthInstructionLabel.removeMouseListener(pixelPopup);
		fifthInstructionLabel.removeMouseListener(pixelPopup);	
		sixthInstructionLabel.removeMouseListener(pixelPopup);	
		seventhInstructionLabel.removeMouseListener(pixelPopup);
		eigthInstructionLabel.removeMouseListener(pixelPopup);
		pixelLabel.removeMouseListener(pixelPopup);
		pixelSizeField.removeMouseListener(pixelPopup);
		detectorWidthLabel.removeMouseListener(pixelPopup);
		detectorWidthField.removeMouseListener(pixelPopup);
		detectorDiagonalLabel.removeMouseListener(pixelPopup);
		detectorDiagonalField.removeMouseListener(pixelPopup);
		pixelPopup=null;
	}
	

}
