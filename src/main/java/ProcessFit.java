/**
 * Runs a least-squares fit on each batch file's plot through the data frame's fit panel.
 * getConfirmMessage must run after the plot step, because it reads doProcessPlot and unchecks the
 * fit box when no plot is made.
 */
class ProcessFit extends ProcessElement {

	private String fitName = " Fit";
	@Override
	protected String getName(){ return fitName; }
	private boolean haveAlreadyDoneFit = false;

	
	protected void createCheckBoxes(){
		pCheckBox = makeABoxWith(fitName , "Do least-squares fit to plotted data using previously initialized model.");
		secondCheckBox = makeABoxWith("-----Propagate Parms", "If set, each fit uses parameters derived from previous fit. It not, start with same parameters for each file." );
	}

	// Checks to see if either the plot or fit items were checked, and if not, assert "no X performed"
	//	Also, depending upon setting of second checkbox, note this.
	public String getConfirmMessage() {
		String mesg = "  ";
		if( !pCheckBox.isSelected() ) {
			mesg = mesg.concat( "No fit performed\n");
		}
		else
			if(!processChoices.doProcessPlot){
				mesg = mesg.concat("Plots not made so fit disabled.\n");	// plots needed to make fits
				// Unchecking the box here also makes doProcessFit false below, so the
				// save-fit-parameters step skips its output as well.
				pCheckBox.setSelected(false);
			}
			else {
				mesg = mesg.concat(currentDataFrame.getFitPanel().describeFit() );
				String eachfitwilluse = "Each fit will use ";
				if(secondCheckBox.isSelected())
					mesg = mesg.concat( "    " + eachfitwilluse + "parameters resulting from previous fit.\n");
				else 
					mesg = mesg.concat( "    " + eachfitwilluse + "the same starting parameters.\n");
			}
		processChoices.doProcessFit = pCheckBox.isSelected();
		return mesg;
	}

	public boolean performProcessing( String barename, String fname ) {
		if( pCheckBox.isSelected() ) {
			// When propagation is off, the second and later files revert the fit panel's
			// parameters, so each fit starts from the same values; the first file fits from the
			// current values.
			if( haveAlreadyDoneFit && !secondCheckBox.isSelected()) {
				showRedLog("Revert to previous values");
				currentDataFrame.getFitPanel().revertParameters();
			}
			haveAlreadyDoneFit = true;
			showLog("Doing least-squares fit");
			currentDataFrame.getFitPanel().generateFit(true,true);
			currentDataFrame.setPlotImageVisible(true);
		 }
		return true;
	}
	
	protected void localCleanup() {
	}
}
