/**
 * Makes the linear plot of each batch file when checked; getConfirmMessage records the choice in
 * doProcessPlot, which the fit step reads.
 */
class ProcessPlot extends ProcessElement {

	private String plotName = " Plot";
	@Override
	protected String getName(){ return plotName; }
			
	protected void createCheckBoxes(){
		pCheckBox = makeABoxWith(plotName , "Make linear plot with previously chosen range.  Necessary if doing a subsequent fit.");
	}

	public String getConfirmMessage() {
		processChoices.doProcessPlot = pCheckBox.isSelected();
		if( pCheckBox.isSelected() ) 
			return "  " + currentDataFrame.getPlotPanel().getDoPlotString(true) + "\n" ;
		return "  No plot performed\n";
	}

	public boolean performProcessing( String barename, String fname ) {
		if( pCheckBox.isSelected() ) {
			currentDataFrame.setPlotImageVisible(true);
			currentDataFrame.getPlotPanel().doBatchPlot();
		}
		return true;
	}

	protected void localCleanup() {		
	}

}
