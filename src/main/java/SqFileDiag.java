import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/**
File dialog used to select and read in one or more image files,
with per-file add, multiply and image number settings.
*/
public class SqFileDiag extends SqPanel {
	private static final long serialVersionUID = 86L;

	/** combo box for the number of input files */
	private SqJCombo fileCombo;

	/** current font for this dialog*/
	private static Font medf = SqFont.medFont;

	/** get Calibration parameters from file */
	private SqRadioButton readBut;
	/** use the user-defined calibration parameters */
	private SqRadioButton restoreBut;
	
	/** maximum number of files */
	private final int NFILE = 13;
	/** fileEntry is a list of the files selected
		for this input */
	private FileEntry[] fileEntry = new FileEntry[NFILE];
	/** interpretation of the combo box*/
	private int curNFile = 1;

	/** true if it's time to read from file*/
	private boolean openFileFlag = false;
	/** set true by the cancel button */
	private boolean cancelFileFlag = false;
	/** true if a file open has ever been requested */
	private boolean openFileTried = false;
	/** progress meter displayed during and after reads*/
	private SqProgress openProgress;
	/** Associative container of defined filetype names and corresponding reader class names */
	private Map<String,String> fileTypeMap;
	/** flag used to indicate whether file entry succeeded */
	private boolean fileEntryWorked = true;
	
	/** listen to the combo box */	
	private ItemListener fileComboItemListener;
	/** respond to the open file button*/
	private ActionListener openButtonListener;
	/** button just below combo box on left*/
	private SqJButton openButton;
	/** respond to the cancel button */
	private ActionListener cancelButtonListener;
	/** cancels opening of files */
	private SqJButton cancelButton;
	/** grid panel for the file information widgets */
	private GriddedPanel fileListPanel;
	
	/**
	  Says whether to append to file or not.
	 */
	private JCheckBox appendBox;
	private boolean lastAppendValue = false;

	/**
	    set up a new SqFileDiag
	*/
	public SqFileDiag(dataFrame parent) {
		currentDataFrame = parent;
		setWeight(0.2,0);
		setFill(GridBagConstraints.EAST);
		
		//now the number of files pulldown
		SqLabel numFileLabel = new SqLabel("# of Files to Read In",medf);
		addComponentAtPositionAndWidth(numFileLabel,0,0,3);
		new SqPopup(numFileLabel,
			"Number of Files","cm_numfile.html");
		int i;
		fileCombo = new SqJCombo(1,NFILE);
		fileComboItemListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Combo indices start at 0, so index 3 means 4 files. The guard makes a repeat
				// event for the same count, such as the deselect/select pair, do nothing.
				int i = 1+fileCombo.getSelectedIndex();
				if (i!=curNFile) {
					curNFile = i;
					changeNumberOfEntries();		
				}
			}
		};
		fileCombo.addItemListener(fileComboItemListener);
			
		setFill(GridBagConstraints.HORIZONTAL);
		addComponentAtPositionAndWidth(fileCombo,4,0,1);
		SqLabel calibLabel = new SqLabel("Calibration parameter",medf);
		addComponentAtPositionAndWidth(calibLabel,6,0,2);
		SqLabel calSourceLabel = new SqLabel("source:",medf);
		addComponentAtPositionAndWidth(calSourceLabel,6,1,2);
		ButtonGroup saveGroup = new ButtonGroup();
		readBut = new SqRadioButton("File",
			"Use File Metadata Values",false,saveGroup);
		readBut.setFont(medf);
		addComponentAtPositionAndWidth(readBut,6,2,1);
		restoreBut = new SqRadioButton("User",
			"Use User-Defined Calibration Parameters",true,saveGroup);
		restoreBut.setFont(medf);
		addComponentAtPosition(restoreBut,7,2);
		SqPopup retainPopup = new SqPopup(calibLabel,
			"Calibration Parameter Source","cm_retain.html");
		
		calSourceLabel.addMouseListener(retainPopup);
		readBut.addMouseListener(retainPopup);
		restoreBut.addMouseListener(retainPopup);
		
		String openFilesString = "Open Files";
		SqLabel selectLabel = new SqLabel("Select files, then click here->",medf);
		setFill(GridBagConstraints.EAST);
		addComponentAtPositionAndWidth(selectLabel,0,2,3);
		new SqPopup(selectLabel,
			openFilesString,"cm_openfile.html");

	
		//now the open file button
		setFill(GridBagConstraints.HORIZONTAL);
		openButton = new SqJButton(openFilesString,
			"Open File Previously Selected with Browse Buttons",medf);
		openButton.setMargin(smallInsets);
		openButtonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only flags are set here. The read itself happens later, when checkFlags is
				// polled.
				openFileFlag = true;
				openFileTried = true;
			}
		};
		openButton.addActionListener(openButtonListener);
			
		setWeight(0,0);
		addComponentAtPositionAndWidth(openButton,4,2,1);
		// the grid of file inputs
		fileListPanel = new GriddedPanel(1.0,0.1,1,10);
		fileListPanel.setFill(GridBagConstraints.HORIZONTAL);
		if (currentDataFrame.isMac()) {
			fileListPanel.setInsets(smallInsets);	
			fileListPanel.setInsets(smallInsets);	
		} else {
			fileListPanel.setInsets(standardInsets);	
			fileListPanel.setInsets(standardInsets);	
		}
		
		fileListPanel.setWeight(0.2,0);

		//open progress bar
		openProgress = new SqProgress();
		currentDataFrame.getSqData().setOpenProgress(openProgress);

		fileListPanel.addComponentAtPositionAndWidth(openProgress,0,0,5);
		String addString = "Add";
		SqLabel addLabel = new SqLabel(addString,medf);
		fileListPanel.addComponentAtPosition(addLabel,
			0,1);
		SqPopup addPopup = new SqPopup(addLabel,
			addString,"cm_addtofile.html");

		SqLabel multLabel = new SqLabel("Mult",medf);
		fileListPanel.addComponentAtPosition(multLabel,
			1,1);
		SqPopup multPopup = new SqPopup(multLabel,
			"Multiply","cm_multfile.html");

		SqLabel imNoLabel = new SqLabel("Im. #",medf);
		fileListPanel.addComponentAtPosition(imNoLabel,
			2,1);
		SqPopup imNoPopup = new SqPopup(imNoLabel,
			"Image Number","cm_imnofile.html");

		String fileName = "File Name";
		SqLabel fileNameLabel = new SqLabel(fileName,medf);
		fileListPanel.addComponentAtPositionAndWidth(fileNameLabel,
			3,1,2);
		SqPopup fileNamePopup = new SqPopup(fileNameLabel,
			fileName,"cm_filename.html");
		fileNamePopup.addSeparator();

		makeFiletypeMap();

		// All NFILE entries are built and laid out up front. changeNumberOfEntries later enables
		// only the first curNFile of them.
		for (i=0;i<NFILE;++i) {
			fileEntry[i] = new FileEntry(currentDataFrame,fileTypeMap);
			// Only the first entry gets its accessory set from the current detector type. Other
			// entries are refreshed after they have been read.
			if (i==0) {
				if (currentDataFrame.getSqData()==null) {
					fileEntry[i].refreshAccessory(null);
				} else {
					fileEntry[i].refreshAccessory(
						currentDataFrame.getSqData().getDetectorType());
				}
			}
			// Rows 0 and 1 hold the progress bar and the column headers, so entry i sits on row
			// 2+i.
			int gridy = 2+i;
			fileListPanel.setWeight(.1,.1);
			fileListPanel.addComponentAtPositionAndWidth(fileEntry[i].getAddField(),
				0,gridy,1);
			fileEntry[i].getAddField().addMouseListener(addPopup);
			fileListPanel.addComponentAtPositionAndWidth(fileEntry[i].getMultField(),
				1,gridy,1);
			fileEntry[i].getMultField().addMouseListener(multPopup);
			fileListPanel.addComponentAtPositionAndWidth(fileEntry[i].getImageField(),
				2,gridy,1);
			fileEntry[i].getImageField().addMouseListener(imNoPopup);
			fileListPanel.setWeight(1,.1);
			fileListPanel.addComponentAtPositionAndWidth(fileEntry[i].getFileField(),
				3,gridy,2);
			fileListPanel.setWeight(0,.1);
			fileListPanel.addComponentAtPositionAndWidth(fileEntry[i].getBrowseButton(),
				5,gridy,1);
			fileEntry[i].getFileField().addMouseListener(fileNamePopup);
			// The file type menu is added to the shared file name popup once, from entry 0.
			if (i==0) {
				fileNamePopup.add(fileEntry[i].getFileTypeMenu());
			}
		}
		changeNumberOfEntries();
		
		addComponentAtPositionAndWidth(fileListPanel,0,4,8);
																		
		// append to existing data support
		String appendString = "Append to Existing Data";
		appendBox = new JCheckBox(appendString);
		appendBox.setFont(SqFont.bigFont);
		appendBox.setToolTipText("If set, previous data are retained rather than being overwritten");
		addComponentAtPositionAndWidth(appendBox,1,9,3);
		new SqPopup(appendBox,
			appendString,"cm_appendtofiles.html");

		cancelButton = new SqJButton("Cancel", "Cancel opening file(s)", medf);
		cancelButton.setMargin(smallInsets);
		cancelButtonListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelFileFlag = true;
				// cancelFileFlag is checked by readTheFiles before and after each file, so a
				// cancel takes effect between files as well as inside SqData.
				currentDataFrame.getSqData().cancelOpening();
			}
		};
		cancelButton.addActionListener(cancelButtonListener);
		setWeight(0.0,0.0);
		addComponentAtPositionAndWidth(cancelButton,5,9,1);
		
		addSpaceAtBottom();

	}
	
	/** Sets the state of the "Append to Existing Data" checkbox. */
	public void setFileAppend(boolean tf) {
		appendBox.setSelected(tf);
	}
	
	public boolean getFileAppend() {
		return appendBox.isSelected();
	}


	/**
	 Sets up the definitions of filetype names and corresponding reader class names in a Map. 
	 */
	 private void makeFiletypeMap() {
	 	fileTypeMap = new HashMap<String,String>(32);
	 	fileTypeMap.put("ADSC_Quantum","SqAdsc");
	 	fileTypeMap.put("Bruker-Siemens","SqBruker");
	 	fileTypeMap.put("Bruker-Nonius KCD","SqKcd");
	 	fileTypeMap.put("CBF","SqCBF");
	 	fileTypeMap.put("CSV-Q","SqCsvQ");
	 	fileTypeMap.put("CrysAlis", "SqCrysalis");
	 	fileTypeMap.put("Ditabis IPC", "SqDitabis");
	 	fileTypeMap.put("Esperanto", "SqEsperanto");
	 	fileTypeMap.put("ESRF", "SqEsrf");
	 	fileTypeMap.put("Fuji_IP", "SqFuji");
	 	fileTypeMap.put("Gatan DM3","SqDm3");
	 	fileTypeMap.put("HDF5","SqHDF5");
	 	fileTypeMap.put("MAR_CCD","SqMarCcd");
	 	fileTypeMap.put("MAR_IP (300)", "SqMar300");
	 	fileTypeMap.put("MAR_IP (345)", "SqMar345");
	 	fileTypeMap.put("MAR_IP (PCK)", "SqMarPck");
	 	fileTypeMap.put("Matlab","SqMatFile");
	 	fileTypeMap.put("Molecular Metrology","SqMolmet");
	 	fileTypeMap.put("Nonius DIP","SqNonius");
	 	fileTypeMap.put("Rigaku_Raxis", "SqRaxis");
	 	fileTypeMap.put("RaxisIV++", "SqRaxPlus");
	 	fileTypeMap.put("Roper-Princeton", "SqRoper");
	 	fileTypeMap.put("SBIG", "SqSbig");
	 	fileTypeMap.put("Tiff", "SqTiff");
	 	fileTypeMap.put("XDR", "SqXdr");
	 	fileTypeMap.put("GrayScale Image","SqImageData");
	 	fileTypeMap.put("Binary-little-endian","SqBinaryLittle");
	 	fileTypeMap.put("Binary-big-endian","SqBinaryBig");
	 	fileTypeMap.put("Unknown","No_Such_Class");
	 	
	 	// SqData and every FileEntry share this same map.
	 	currentDataFrame.getSqData().setFiletypeMap(fileTypeMap);	// Make SqData aware of new map
	}


	/** needs number of files changed */
	private void changeNumberOfEntries() {
		int i;
		// Entries below curNFile are editable; the rest, up to NFILE, are locked.
		for (i=0;i<curNFile;++i) {
			fileEntry[i].setEditable(true);
		}
		for (i=curNFile;i<NFILE;++i) {
			fileEntry[i].setEditable(false);
		}
		updateUI();
	}

	/**
	    to read files from an array-driven interface
	*/
	public boolean readin(int whichFile,
		boolean restorevals,
		String fname,
		String detType,
		double addVal,
		double multVal,
		int imageVal) {

		//first set the filename
		fileEntry[whichFile].setFileName(fname);
		// whichFile must be in 0..NFILE-1. Only that one entry is read, and curNFile is left
		// unchanged.
		fileEntry[whichFile].refreshAccessory(detType);

		//next set the images add and multiply
		setRestoreSelected(restorevals);
		fileEntry[whichFile].setAddVal(addVal);
		fileEntry[whichFile].setMultVal(multVal);
		fileEntry[whichFile].setImageVal(imageVal);
		//now ensure the filenumber correct
		changeNumberOfEntries();
		//now read it in
		fileEntryWorked = true;
		// With whichFile 0 and append off, old data are dropped. Otherwise this file is summed
		// into the existing format.
		readTheFiles(whichFile,whichFile+1);
		return fileEntryWorked;

	}


	/**
	    set whether the user-defined parameters are used rather than the file's.
	*/
	public void setRestoreSelected(boolean tf) {
		if (tf) {
			restoreBut.setSelected(true);
		} else {
			readBut.setSelected(true);
		}
	}

	/**
	    determines whether the old parameters are restored
	    rather than kept.
	*/
	public boolean getRestoreSelected() {
		return restoreBut.isSelected();
	}



	/**
	    allow the file to be opened directly, as well as through
	    the panel. sets the entry up accordingly
	*/
	public void openSingleFile() {
		setEntriesForOneFile();
		//bring up the file browser
		fileEntry[0].browseButtonAction();
		if (fileEntry[0].wasBrowseSuccessful()) {
			openFileFlag = true;
			openFileTried = true;	
		}
	}
	
	/**
	    Report whether a file open has ever been requested
	    @return true if a file open has ever been requested
	*/
	public boolean fileIsOpen() {
		return openFileTried;
	}

	/**
	    allow the file to be opened directly, as well as through
	    the panel.
	*/
	public void openFileByName(String filename) {
		setEntriesForOneFile();
		fileEntry[0].setFileName(filename);
		openFileFlag = true;
		openFileTried = true;	
	}

	/**
	    to allow us to use the single file reading stuff
	*/
	private void setEntriesForOneFile() {

		//first ensure the filenumber is one
		fileCombo.setSelectedIndex(0);

		//then set add to zero, multiply to one
		fileEntry[0].setAddVal(0.0);
		fileEntry[0].setMultVal(1.0);
		// The image number is passed through as -1 for a directly opened file.
		fileEntry[0].setImageVal(-1);

		//now ensure the number is set properly.
		changeNumberOfEntries();
	}

	/** check flags */
	public void checkFlags() {
		// After cleanup the entries are gone, so polling must stop here.
		if (cleandone) {
			return;
		}
		if (openFileFlag) {
			// Entries 0..curNFile-1 are read. The flag is cleared even if the read failed, so a
			// failure is not retried on the next poll.
			readTheFiles(0,curNFile);
			currentDataFrame.resetTimer();
		}
		openFileFlag = false;
	}

	/** get add val */
	public double getAddVal() {
		return fileEntry[0].getAddVal();
	}
	/** get mult val */
	public double getMultVal() {
		return fileEntry[0].getMultVal();
	}
	/** stores the first size to ensure it doesn't change */
	private int startsize = 0;

	/** actually read the files and tell the parent */
	private void readTheFiles(int startFile, int stopFile) {
		currentDataFrame.setData2D();
		boolean shouldWeAppend = appendBox.isSelected();
		
		// A batch command is written only when the append setting changes, not on every read.
		if (shouldWeAppend!=lastAppendValue) {
			currentDataFrame.writeToBatch("APPENDTOFILE "+shouldWeAppend);
			lastAppendValue = shouldWeAppend;
		}

		String fileOpenCanceled = "File open canceled";
		cancelFileFlag = false;
		SqData sqdata = currentDataFrame.getSqData();
		SqFormat startFormat = sqdata.getFormat();
		// With no data loaded there is nothing to append to, so the first file starts fresh.
		if (startFormat==null) {
			shouldWeAppend = false;
		}

		// Detector type, size and padding are captured before reading. If any of them changes, the
		// saved user calibration no longer applies.
		String currentDetectorType = sqdata.getDetectorType();
		int oldSize = sqdata.getSize();
		int oldXPad = sqdata.getXPad();
		int oldYPad = sqdata.getYPad();
		
		//first determine if we shall keep the old data.
		if ((startFile == 0 )&&(!shouldWeAppend)) {
			if (startFormat!=null) {
				startFormat.cleanup();
			}
			startFormat = null;
		}
		
		// Calibration values are saved before the loop, so a failed read can put them back with
		// restoreVals.
		sqdata.saveVals();
		int i;
		for (i=startFile;i<stopFile;++i) {
			// A missing name or an earlier cancel stops the whole read at this entry and marks it
			// red. Entries already summed are not rolled back.
			if ((cancelFileFlag)||(fileEntry[i].getFileName()==null)) {
				if (fileEntry[i].getFileName()==null) {
					showRedLog("No file name entered");
				} else {
					showRedLog(fileOpenCanceled);
				}
				fileEntry[i].setColor(Color.red);
				fileEntryWorked = false;
				return;
			}
			// The colours mean green for being read, white for read, and red for failed.
			fileEntry[i].setColor(Color.green);
			openProgress.setValue(0);
			double addVal = fileEntry[i].getAddVal();
			double multVal = fileEntry[i].getMultVal();
			int imageVal = fileEntry[i].getImageVal();

			boolean readOK = true;
			boolean memOK = true;
			try {
				openProgress.repaint();
				readOK = sqdata.readinfile(
													fileEntry[i].getFileName(),
													fileEntry[i].getDatatype(),
													addVal,
													multVal,
													imageVal,
													i,
													restoreBut.isSelected()
												);
			} catch (OutOfMemoryError outOfMemory) {
				memOK = false;
			}
			
			int size = sqdata.getSize();
			// startsize is a field set only when entry 0 is read. A later readin of another entry
			// is therefore checked against the size from the last read of entry 0.
			if (i==0) {
				startsize = size;
			}
			
			if ((!readOK)||(size!=startsize)||(!memOK)||(cancelFileFlag)) {
				if (!memOK) {
					showRedLog("Java is out of memory");
					System.gc();
				} else if (!readOK) {
					showRedLog(sqdata.getErrMesg());
				} else if (cancelFileFlag) {
					showRedLog(fileOpenCanceled);
				} else {
					showRedLog("File sizes don't match");
				}
				fileEntry[i].setColor(Color.red);
				fileEntryWorked = false;
				sqdata.restoreVals();
				return;
			}
						
			fileEntry[i].setColor(Color.white);
			
			Point2D p = new Point2D.Double();
			
			//Initialize datafile if not appending
			if ((i==0)&&(!shouldWeAppend)) {
				startFormat = sqdata.getFormat();
					
			} else {
				SqFormat iFormat = sqdata.getFormat();
					
				// A nonzero add or a multiply other than 1 on this entry converts the summed
				// format to floating point before adding. Only this entry's values are checked.
				if ((addVal!=0)||(multVal!=1)) {
					if (!startFormat.convertToFloat()) {
						showRedLog("Could not convert to floating point format");
						fileEntryWorked = false;
						return;
					}
				}
				
				//Merge data into existing SqFormat object
				for (int k=0;k<size;++k) {
					for (int j=0;j<size;++j) {
								
						p.setLocation(j,k);
						startFormat.putPoint(p, startFormat.getPoint(p) + iFormat.getPoint(p));
									
						// Sum statistics data points together
						startFormat.putStatPoint(p, startFormat.getStatPoint(p) + iFormat.getStatPoint(p));							
															
					}
				}
				
				// Destroy the datafile object used to read in the extra images
				iFormat.cleanup();
				iFormat = null;	
			}
			
			currentDataFrame.updateMostRecentFileName(fileEntry[i].getFileName());
			// A cancel after a merge returns before startFormat is installed and before the parent
			// is told.
			if (cancelFileFlag) {
				showRedLog(fileOpenCanceled);
				return;
			}
			
		}
	
		sqdata.setFormat(startFormat);
		
		// Max and min are reset only when more than one file was summed in this call.
		if (stopFile - startFile > 1) {
			startFormat.resetMaxMin();
		}

		// A new detector, size or padding forces the file's own calibration, even if User was
		// selected.
		if (!sqdata.getDetectorType().equals(currentDetectorType)) {
			setRestoreSelected(false);
		} else if (sqdata.getSize()!=oldSize) {
			setRestoreSelected(false);
		} else if (sqdata.getXPad()!=oldXPad) {
			setRestoreSelected(false);
		} else if (sqdata.getYPad()!=oldYPad) {
			setRestoreSelected(false);
		}
		if (restoreBut.isSelected()) {
			sqdata.restoreVals();
		} else {
			currentDataFrame.restoreMask();
		}
		boolean restoreUsed = restoreBut.isSelected();
		//after a read, default back to the user-defined parameters
		setRestoreSelected(true);
		for (i=startFile;i<stopFile;++i) {
			fileEntry[i].refreshAccessory(sqdata.getDetectorType());
		}		
				
		sqdata.setUsePermanentParameters(true);
		currentDataFrame.finishOpeningFile(
				fileEntry[0].getFileName(),
				sqdata.getDetectorType(),
				restoreUsed);
			
		notifyParent();
	}


	/**
	    overriding sqpanel. tells the data frame to reset.
	*/
	@Override
	public void notifyParent() {
		currentDataFrame.sqReset();
	}

	/** does nothing here */
	@Override
	public void sqReset() {
	}

	/** cleanup which also cleans the filelistpanel */
	@Override
	public void cleanup() {
		// cleanup may run twice, once directly and once from finalize, and only the first call
		// does the work.
		if (cleandone) {
			return;
		}
		cleandone = true;
		int i;
		for (i=0;i<NFILE;++i) {
			if (fileEntry[i]!=null) {
				fileEntry[i].cleanup();
			}
			fileEntry[i] = null;
		}
		// Listeners are removed so the widgets no longer call back into this cleared dialog.
		fileCombo.removeItemListener(fileComboItemListener);
		
		openButton.removeActionListener(openButtonListener);
		cancelButton.removeActionListener(cancelButtonListener);
		fileListPanel.removeAll();
		fileListPanel = null;
		currentDataFrame = null;
		removeAll();
	}
	
	/** cleans up on finalization */
	@Override
	protected void finalize() {
		cleanup();
	}

}
