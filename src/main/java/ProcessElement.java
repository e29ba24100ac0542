import java.io.File;

import javax.swing.JCheckBox;

/**
 * One batch step per file. It is driven through setup, getConfirmMessage, performProcessing for
 * each file, and then cleanup.
 */
abstract class ProcessElement extends SqBatch {

	protected JCheckBox pCheckBox;
	protected JCheckBox secondCheckBox;
	protected ProcessChoices processChoices;
	protected static final String DOUBLESPACE = "  ";
	
	public void setup( dataFrame parent, ProcessChoices ps) {
		currentDataFrame = parent;
		processChoices = ps;
		// The check boxes are made after the frame and choices are stored, so subclasses may use
		// them.
		createCheckBoxes();
	}

	/**
	 * An element that creates no boxes, like ProcessOpenFile, counts 0.
	 */
	public int getNumberOfCheckBoxes(){
		int ncb = 0;
		if(pCheckBox != null) ncb++;
		if(secondCheckBox != null ) ncb++;
		return ncb;
	}
	
// creates the instances of the check boxes; should set fonts, tool tips, etc. on these, but not do any of the check box layout.
	protected abstract void createCheckBoxes();
	protected abstract String getName();
	
	// makes a check box with the given label and tool tip in the medium font
	protected JCheckBox makeABoxWith( String boxname, String tooltip) {
		JCheckBox cb = new JCheckBox(boxname);
		cb.setFont(SqFont.medFont);
		cb.setToolTipText(tooltip);
		return cb;
	}

	public JCheckBox getCheckBox() { return pCheckBox;}
	public JCheckBox getSecondCheckBox() { return secondCheckBox;}
	
	public abstract String getConfirmMessage();
	
	// Actually do the processing for one file.
	public abstract boolean performProcessing( String barename, String fname );
	
	// check to see if the proposed output file for this image already exists.
	//	Complain and return true if so.
	protected boolean checkFileExists(String fname ) {
		File fx = new File( fname );
		// Existing output is never overwritten. Returning true tells the caller to skip writing.
		if( fx.exists() ) {
			showRedLogSlowly( fname + " already exists; didn't overwrite");
			return true;
		}
		return false;
	}
	
	protected abstract void localCleanup();
	
	public void cleanup() {
		// Runs once. Repeat calls return before localCleanup.
		if ( cleandone ) return;
		cleandone = true;
		currentDataFrame = null;
		processChoices = null;
		localCleanup();
	}
}
