/**
 * Adds the current false color image to the movie controller's frame buffer for each batch file
 * when its box is checked.
 */
class ProcessMovieFrame extends ProcessElement{

	private String movieFrame = " Movie Frame";	
	private String addfci = " false color image to buffer of movie frames.";
	@Override
	protected String getName () {return movieFrame;}
	
	protected void createCheckBoxes(){
		pCheckBox = makeABoxWith(movieFrame,"Add"+addfci);
	}
	
	public String getConfirmMessage() {
		processChoices.doAddMovieFrame = pCheckBox.isSelected();
		if( pCheckBox.isSelected() )
				return "  Will add" + addfci + "\n";
		return "  Will not add"+ addfci + "\n";
	}

	public boolean performProcessing( String barename, String fname ) {
		if( pCheckBox.isSelected()) currentDataFrame.getMovieController().addFrame();
		return true;
	}

	protected void localCleanup() {		
	}	

}
