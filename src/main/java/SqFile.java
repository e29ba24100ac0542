/*
 * Chooses files for reading, writing and appending, plus multi-file input selection, through two
 * choosers shared by every instance. Each single-file open follows the same steps: setUpOpening
 * resets state and configures the chooser, then the dialog runs on the event dispatch thread.
 * Next, getOpenResults checks the result and records the path, and a few method-specific checks
 * follow. A failure stores its text through badmesg and returns false. Callers then use
 * getFileName, getShortName and errorMessage, which report only the outcome of the most recent
 * open.
 */
import java.awt.EventQueue;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SqFile
{
	/**
	 * Static, so the directory a user navigates to carries over between every SqFile instance; the
	 * first constructor creates the choosers.
	 */
	private static JFileChooser readChooser;
	private static JFileChooser writeChooser;
	private boolean fileFound = false;
	private String errmesg = null;
	private String curFileName = null;
	private String shortName = null;
	private dataFrame currentDataFrame;
	private File currentfile;
	private String selectOutputFile = "Select Output File";

	public SqFile(dataFrame parent)
	{
		if (readChooser == null)
			readChooser = getFileChooser();
		if (writeChooser == null)
			writeChooser = getFileChooser();
		currentDataFrame = parent;
	}
	private JFileChooser getFileChooser()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setAccessory(null);
		chooser.setPreferredSize(FramePositionRepository.fileChooserSize);
		return chooser;
	}

	/**
	 * Kept as a field because the anonymous Runnable must assign it, and captured locals must be
	 * effectively final.
	 */
	private	int openResult = -1;
	public boolean openReadFile(String mesg, JPanel accessory)
	{
		setUpOpening(mesg, accessory,
			readChooser, "Select Input File", "Select this file to open");
		try
		{
			// On the dispatch thread the dialog is shown directly, since invokeAndWait throws if
			// called from that thread. Elsewhere, invokeAndWait blocks the caller until the dialog
			// closes. Any exception becomes -1, the value of JFileChooser.ERROR_OPTION, which
			// getOpenResults reports as "Unable to open file".
			if(EventQueue.isDispatchThread())
			{
				try
				{
				    openResult =
					    readChooser.showOpenDialog(currentDataFrame);
				}
				catch(Exception e)
				{
					openResult = -1;
				}
			}
			else
			{
				javax.swing.SwingUtilities.invokeAndWait
					(
					    new Runnable()
					    {
						    public void run()
						    {
							    try
							    {
							    	openResult = readChooser.showOpenDialog(
										currentDataFrame);
							    }
								catch(Exception e)
								{
									openResult = -1;
								}
						    }
					    }
					);
			}
		}
		catch(Exception e)
		{
			openResult = -1;
		}
		if(!getOpenResults(openResult, readChooser.getSelectedFile()))
			return false;
		// Checks run in order: a plain file, then existence, then readability. The first one that
		// fails sets the message.
		if(!currentfile.isFile())
			return badmesg(curFileName + " is not a file");
		if(!currentfile.exists())
			return badmesg(curFileName + " does not exist");
		if(!currentfile.canRead())
			return badmesg(curFileName + " cannot be read");

		fileFound = true;
		return true;
	}

	public void resetName(String startingName,
		String suffix, String interfix)
	{
		initializeName(writeChooser, startingName, suffix, interfix);
	}

	/**
	 * Strips the text after the last dot, swaps the directory part for the chooser's current
	 * directory, then appends the interfix and the suffix. Example: "/data/run1.tif" with current
	 * directory "/home/u/out", interfix "_a" and suffix ".txt" becomes "/data/run1", then
	 * "/home/u/out/run1", then "/home/u/out/run1_a.txt". A null startingName leaves the selection
	 * unchanged.
	 */
	private void initializeName(JFileChooser chooser,
		String startingName, String suffix, String interfix)
	{
		if(startingName != null )
		{
			int pointIndex = startingName.lastIndexOf('.');
			if(pointIndex > 0)
				startingName = startingName.substring(0, pointIndex);
			int separatorIndex =
				startingName.lastIndexOf(File.separatorChar);
			String currentDirectory = chooser.getCurrentDirectory().getPath();
			if(separatorIndex > 0
				&& separatorIndex < (startingName.length()-1)
				&& currentDirectory != null)
			{
				startingName = new String(currentDirectory +
					startingName.substring(separatorIndex));
			}
			if(interfix != null)
				startingName = startingName.concat(interfix);
			if(suffix != null)
				startingName = startingName.concat(suffix);
			chooser.setSelectedFile(new File(startingName));
		}
	}

	public boolean openWriteFile(String mesg, JPanel accessory,
		String startingName, String suffix)
	{
		return openWriteFile(mesg, accessory, startingName, suffix, null);
	}

	private	int writeResult = -1;
	public boolean openWriteFile(String mesg, JPanel accessory,
		String startingName, String suffix, String interfix)
	{
		setUpOpening(mesg, accessory,
			writeChooser, selectOutputFile, "Save in this File");
		initializeName(writeChooser, startingName, suffix, interfix);
		try
		{
			if(EventQueue.isDispatchThread())
			{
				writeResult = writeChooser.showSaveDialog(currentDataFrame);
			}
			else
			{
				javax.swing.SwingUtilities.invokeAndWait(
					new Runnable()
					{
						public void run()
						{
							writeResult = writeChooser.showSaveDialog(
								currentDataFrame);
						}
					}
				);
			}
		}
		catch(Exception e)
		{
			writeResult = -1;
		}
		if(!getOpenResults(writeResult, writeChooser.getSelectedFile()))
			return false;
		// An existing file needs confirmation; declining leaves fileFound false and sets the
		// aborted message.
		if(currentfile.exists()){
			if(checkOverWrite(writeChooser.getSelectedFile().getName(),
				"overwrite "))
			{
				fileFound = true;
				return true;
			}
			return badmesg("Overwrite " + curFileName + " aborted");
		}

		fileFound = true;
		return true;
	}
	/**
	 * Uses a generic dialog with a "Select" approve button. An unchecked appendBox refuses an
	 * existing file but still accepts a new one, and a null appendBox always fails.
	 */
	public boolean openAppendFile(String mesg, JPanel accessory,
		JCheckBox appendBox, String startingName, String suffix)
	{
		setUpOpening(mesg, accessory, writeChooser, selectOutputFile,
			"Append to this file");
		initializeName(writeChooser, startingName, suffix, null);
		try
		{
			if(EventQueue.isDispatchThread())
			{
				try
				{
					writeResult = writeChooser.showDialog(currentDataFrame,
						"Select");
				}
				catch(Exception e)
				{
					writeResult = -1;
				}
			}
			else
			{
				javax.swing.SwingUtilities.invokeAndWait
					(
					    new Runnable()
					    {
						    public void run()
						    {
							    try{writeResult =
								writeChooser.showDialog(currentDataFrame,
								    "Select");
							    }catch(Exception e)
							    {
								    writeResult = -1;
								}
						    }
					    }
					);
			}
		}
		catch(Exception e)
		{
			writeResult = -1;
		}
		if(!getOpenResults(writeResult, writeChooser.getSelectedFile()))
			return false;
		if(appendBox == null)
			return badmesg("No append box found");
		if(appendBox.isSelected()==false)
			if(currentfile.exists())
				return badmesg("Appending is disabled");
		fileFound = true;
		return true;
	}

	public String getDirectory()
	{
		// Reports only the read chooser's directory, although setDirectory sets both choosers.
		return readChooser.getCurrentDirectory().getAbsolutePath();
	}

	public void setDirectory(String absolutePath)
	{
		if(absolutePath != null){
			readChooser.setCurrentDirectory(new File(absolutePath));
			writeChooser.setCurrentDirectory(new File(absolutePath));
		}
	}

	public void setDefaults()
	{
		setCurrentDirectory(readChooser);
		setCurrentDirectory(writeChooser);
	}
	private void setCurrentDirectory(JFileChooser chooser)
	{
		chooser.setCurrentDirectory(
			new File(System.getProperty("user.home")));
	}

	/**
	 * Stepping to the parent directory and back, then rescanning, makes the listing show files
	 * created since the chooser was last shown. An IndexOutOfBoundsException from the chooser is
	 * ignored.
	 */
	private	void rescanDirectory(JFileChooser chooser)
	{
		try{
			File curDir = chooser.getCurrentDirectory();
			chooser.changeToParentDirectory();
			chooser.setCurrentDirectory(curDir);
			chooser.rescanCurrentDirectory();
		}catch(IndexOutOfBoundsException e){}
	}

	/**
	 * Clears fileFound and errmesg so a stale result is never reported. A null accessory is
	 * replaced by an empty panel because the shared chooser would otherwise keep a previous
	 * caller's accessory.
	 */
	private	void setUpOpening(String mesg, JPanel accessory,
		JFileChooser chooser, String dialogTitle, String approveText)
	{
		fileFound = false;
		errmesg = null;
		showLog(mesg);
		if(dialogTitle != null)
			chooser.setDialogTitle(dialogTitle);
		if(approveText != null)
			chooser.setApproveButtonToolTipText(approveText);
		if(accessory != null)
			chooser.setAccessory(accessory);
		else
			chooser.setAccessory(new JPanel());
		chooser.setMultiSelectionEnabled(false);
		rescanDirectory(chooser);
	}

	/**
	 * Cancel and any other non-approve code produce different messages. On approval the path and
	 * name are recorded before the directory check, so they are set even when a directory is
	 * rejected.
	 */
	private	boolean getOpenResults(int result, File file)
	{
		if( result != JFileChooser.APPROVE_OPTION)
		{
			if (result == JFileChooser.CANCEL_OPTION)
				return badmesg("Open File Canceled");
			else
				return badmesg("Unable to open file");	
		}

		if(file == null)
			return badmesg("Unknown error opening " + 
			    curFileName + " try again");

		curFileName = file.getPath();
		shortName = file.getName();

		currentfile = new File(curFileName);
		if(currentfile.isDirectory())
			return badmesg(curFileName  +
				" is a directory, not a readable file");

		return true;
	}

	/**
	 * Skips getOpenResults, so fileFound stays false and getFileName returns null afterwards.
	 * Cancel or error returns null with errmesg set. Multi-selection stays on until the next
	 * setUpOpening turns it off.
	 */
	public File[] getFileList(String mesg, JPanel accessory)
	{
		fileFound = false;
		errmesg = null;
		showLog(mesg);
		readChooser.setAccessory(accessory);
		readChooser.setMultiSelectionEnabled(true);
		rescanDirectory(readChooser);
		readChooser.setDialogTitle("Select Data Files");
		readChooser.setApproveButtonToolTipText("Select these files to open");
		try
		{
			if(EventQueue.isDispatchThread())
			{
				try
				{
				    openResult =
					    readChooser.showOpenDialog(currentDataFrame);
				}
				catch(Exception e)
				{
					openResult = -1;
				}
			}
			else
			{
				javax.swing.SwingUtilities.invokeAndWait
					(
					    new Runnable()
					    {
						    public void run()
						    {
							    try
							    {
							    	openResult = readChooser.showOpenDialog(
										currentDataFrame);
							    }
								catch(Exception e)
								{
									openResult = -1;
								}
						    }
					    }
					);
			}
		}
		catch(Exception e)
		{
			openResult = -1;
		}

		if( openResult != JFileChooser.APPROVE_OPTION)
		{
			if (openResult == JFileChooser.CANCEL_OPTION)
				errmesg = "File Selection Canceled";
			else
				errmesg = "Error Selecting Files";
			return null;
		}
		return (readChooser.getSelectedFiles());
	}

	private void showLog(String mesg)
	{
		currentDataFrame.showLog(mesg);
	}

	private void showRedLog(String mesg)
	{
		currentDataFrame.showRedLog(mesg);
	}

	private boolean checkOverWrite(String fname, String whatToDo)
	{
		Object[] options = { "Yes", "Cancel" };
		int choice = JOptionPane.showOptionDialog (null,
				new String("Do you really want to " + whatToDo + fname + "?"),
				"Before We Continue", JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
		// Only "Yes" (index 0) confirms; "Cancel" and closing the dialog, which returns -1, both
		// decline.
		if(choice ==0)
			return true;
		return false;
	}

	public String getFileName()
	{
		// Logs the selection as a side effect; with no successful open it logs an error and
		// returns null.
		if (fileFound){
			showLog("Selecting " + curFileName);
			return curFileName;
		}
		else{
			showRedLog("Error, no file to open");
			return null;
		}
	}

	public String getShortName()
	{
		if (fileFound)
			return shortName;
		else
			return null;
	}

	/**
	 * Records the message and returns false so callers can fail with a single return statement.
	 */
	private boolean badmesg(String mesg)
	{
		errmesg = mesg;
		return false;
	}

	public String errorMessage(){ return errmesg;}

	private boolean cleandone = false;
	public void cleanup()
	{
		// Guarded so the call from finalize after an explicit cleanup does nothing.
		if(cleandone)
			return;
		cleandone = true;
		currentDataFrame = null;
		currentfile = null;
	}
    protected void finalize(){ cleanup();}
}
