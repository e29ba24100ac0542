/**
 * Writes fit parameters to barename_fitp.txt, or with "All Same File" appends every file's results
 * to the first file's output. getConfirmMessage unchecks the box when no fit is done.
 */
class ProcessSaveFitParm extends ProcessElement {

	private String saveFit = " Save Fit Parms";
	@Override
	protected String getName(){ return saveFit ; }	
	/**
	 * Stays null until the first file is processed; it then holds the output name that appending
	 * reuses.
	 */
	private String fitName = null;

	protected void createCheckBoxes(){
		pCheckBox = makeABoxWith(saveFit,"Save fit parameters as a text file");
		secondCheckBox = makeABoxWith("-----All Same File", "Append all fit parameters into the same initial file" );
	}

	public String getConfirmMessage() {
		String mesg = "  ";
		if( pCheckBox.isSelected()) {	// if it's on
			if( !processChoices.doProcessFit ) {
				mesg = mesg.concat("Fit not done, so fit parameters not saved.\n");
				pCheckBox.setSelected(false);
			} else { 
				mesg = mesg.concat("Will save fit parameters in FILENAME" + "_fitp.txt\n");
				if(secondCheckBox.isSelected()) mesg = mesg.concat("    (all results in same initial file.)\n");
			}
		} else { 
			mesg = mesg.concat("Fit Parameters not saved.\n");
		}
		processChoices.doProcessSaveFitParm = pCheckBox.isSelected();
		return mesg;
	}

	public boolean performProcessing( String barename, String fname ) {
		if( !pCheckBox.isSelected()) return true;
		currentDataFrame.getFitPanel().setInterfaceVisible(true);
		currentDataFrame.getFitPanel().setAppendingNow(secondCheckBox.isSelected());
		// when appending, later files go into the file started by the first one
		boolean appendingToPrevious = fitName != null && secondCheckBox.isSelected();
		if( !appendingToPrevious )
			fitName = barename + "_fitp.txt";
		if( appendingToPrevious || !checkFileExists(fitName)) {
			currentDataFrame.getFitPanel().saveParameters( fitName, fname);
		}
		// Appending is switched off again after each save.
		currentDataFrame.getFitPanel().setAppendingNow(false);
		return true;
	}

	protected void localCleanup() {
	}	
}
