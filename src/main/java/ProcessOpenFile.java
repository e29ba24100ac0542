/*
 * Opens each batch file through the data frame's file dialog. getConfirmMessage caches the restore
 * choice and detector type that performProcessing passes to readin.
 */
import java.io.File;

class ProcessOpenFile extends ProcessElement {
	
	private String openFile = " Open File";
	private boolean restorevals;
	private String detType;
	@Override
	protected String getName(){ return openFile; }
	
	/**
	 * No check boxes are made, so getNumberOfCheckBoxes reports 0 for this step.
	 */
	protected void createCheckBoxes(){    }
		
	public String getConfirmMessage(){
		SqFileDiag fd = currentDataFrame.getFileDiag();

		restorevals = fd.getRestoreSelected();
		detType = currentDataFrame.getSqData().getDetectorType();
		String mesg = "Will open files with \"New Instrument Parameters\" set to ";
		if(restorevals)mesg = mesg.concat("Retain");
		else mesg = mesg.concat("New");
		mesg = mesg.concat("\n  Will multiply each file by " + fd.getMultVal() + ", add " + fd.getAddVal() + ", and use all images within the file");
		mesg = mesg.concat("\n  Detector type is set to " + detType + "\n");		
		mesg = mesg.concat( "For each file:\n");
		return mesg;
	}
		
	public boolean performProcessing( String barename, String fname ) {
		File currentfile = new File( fname );
		currentDataFrame.setImageVisible(true);
		String fnameasdatafile = fname + " as data file";
		if( !currentfile.isFile() || !currentfile.exists() || !currentfile.canRead() || currentfile.isDirectory() ) {
			showRedLogSlowly( "Cannot open " + fnameasdatafile );
			// This step returns false when the file cannot be read or loaded; the other steps
			// shown always return true.
			return false;
		}
		showLog("opening " + fname);
		SqFileDiag fd = currentDataFrame.getFileDiag();
		if( !fd.readin(0,restorevals,fname,detType,fd.getAddVal(),fd.getMultVal(),-1) ) {
			showRedLogSlowly("Error opening " + fnameasdatafile );
			return false;
		}
		currentfile = null;
		return true;
	}

	protected void localCleanup() {
		
	}
}
