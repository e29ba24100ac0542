import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class implements functionality to process data automatically.
 *  One selects a list of files and a set of actions, then each file is run through
 *   every selected action in turn (open, plot, fit, image, save plot data, fit parameters, statistics, print).
 */
public class SqBatchProcessor extends SqBatch {

  /**
   * Cancel leaves this false. More Files and OK set it true, and executeProcessing runs only when
   * it is true.
   */
  private boolean parametersConfirmed = false;	 // sequence parameters ok
  /**
   * Only OK sets this, so More Files goes round the selection loop again.
   */
  private boolean enoughFiles=false;	   // true if User specifies enough files to break out of pick file loop
/** the processing steps, performed in this order for each file */
  private ProcessElement []ProcessElements = new ProcessElement[] {
                new ProcessOpenFile(),
                new ProcessMovieFrame(),
                new ProcessPlot(),
                new ProcessFit(), 
                new ProcessImage(),
                new ProcessSavePlot(),
		new ProcessSavePlotImage(),
		new ProcessSaveFitParm(),
		new ProcessSaveStats(),
		new ProcessPrint(),
		};
  /**
   * Elements run in array order for each file, so open must precede the steps that use its data.
   */
  ArrayList<File> fileArrayList = new ArrayList<>();
/** 
 *keeps the dataFrame that started us
 */
  public SqBatchProcessor(dataFrame parent){
    currentDataFrame = parent;   // current instantiation of dataFrame
  }

  private ActionListener disagreeButtonListener, moreButtonListener, agreeButtonListener;
  private SqJButton disagreeBut, moreBut, agreeBut;
  private ButtonGroup orderGroup;
  private SqRadioButton defaultOrder, alphaOrder, chronoOrder;

/** sets up a dialog to get the user to declare what processElements go to a File list.
  *   query the ProcessElements which have a checkbox, make a panel, and ask user if actions 
  *		should be perofmed
  */
  public void setupProcessData(){
  ProcessChoices processChoices = new ProcessChoices();
  for(int i=0; i<ProcessElements.length; i++){
    ProcessElements[i].setup(currentDataFrame, processChoices);
  }
  // Must run before the loop, which reads the order radio buttons it creates.
  JPanel choicesPanel = getChoicesPanel(ProcessElements, processChoices);
  fileArrayList = new ArrayList<>(); 	// list of files to process
// for display one big JEditorPane 
  JEditorPane confirmPane = new JEditorPane();
  confirmPane.setEditable(false);
  confirmPane.setLayout(null);
  JScrollPane editorScrollPane = new JScrollPane(confirmPane);
  editorScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
  editorScrollPane.setBounds(0,0, FramePositionRepository.processDataEditorX, FramePositionRepository.processDataEditorY);

  /* keeps going until you pick a File to Process */
  while(enoughFiles==false || fileArrayList.size() <=0){
    // fileArrayList is not reset inside the loop, so each More Files pass adds to the files
    // already chosen.
    parametersConfirmed = false;   // reset
    enoughFiles = false;   // reset
    String filestoprocess="Files to Process";
    // A null list adds nothing; the confirm dialog is still shown.
    File[] selectedList = currentDataFrame.getSqFile().getFileList("Selecting "+filestoprocess, choicesPanel);
    if(selectedList != null){
// sort in the appropriate order
	if(!defaultOrder.isSelected()){
	    // Sorting applies only to this pass's selection, not to files kept from earlier passes.
	    if(chronoOrder.isSelected()){
		Arrays.sort(selectedList,
		  new Comparator<File>(){
		    @Override
	            public int compare(File f1, File f2){
		      	// Oldest last-modified time first.
		      	return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
		    }});
	    }
	    else{
		Arrays.sort(selectedList,
		  new Comparator<File>(){
		    @Override
	            public int compare(File f1, File f2){
		      	// By file name only, not path, using case-sensitive String order.
		      	return f1.getName().compareTo(f2.getName());
		    }});
	    }
	}
	for(int i=0; i<selectedList.length; i++){
	    fileArrayList.add(selectedList[i]);
	}
    }
/* make up a list for user inspection of all the files selected */
    String confirmMessage = "";
    for(int i=0; i<ProcessElements.length; i++){
		confirmMessage += ProcessElements[i].getConfirmMessage();
    }
/* List chosen determinant files */
    if(fileArrayList.size() > 0){
	confirmMessage += (filestoprocess+":\n");
	for(int i=0; i<fileArrayList.size(); i++){
	  confirmMessage += ("  "+fileArrayList.get(i).getPath()+"\n");
	}
    }
    else{
	confirmMessage += ("No files selected--click the More Files button to select some files\n  or cancel.\n");
    }
	
/* show the collected display */
    confirmPane.setText(confirmMessage);
    confirmPane.setVisible(true);

    // A new modal dialog, buttons and listeners are made on every pass. The fields keep only the
    // last pass's ones for cleanup.
    final GridJDialog confirmDialog = new GridJDialog(currentDataFrame, "Double-Checking Processing Parameters", true);    

    confirmDialog.setFill(GridBagConstraints.BOTH);
    confirmDialog.setWeight(1., 1.);
    confirmDialog.setInsets(new Insets(4,2,4,2));    
    confirmDialog.addComponentAtPositionAndWidth(editorScrollPane, 0, 0, 0);
/* set up series of buttons to go at the bottom */
    confirmDialog.setAnchor(GridBagConstraints.CENTER);
    confirmDialog.setFill(GridBagConstraints.CENTER);
    confirmDialog.setWeight(1., .05);
    disagreeBut = new SqJButton("Cancel", "We did something wrong, stop now");
    confirmDialog.addComponentAtPositionAndWidth(disagreeBut, 0, 1, 1);
	//------------------------------------
	// ActionListeners for JButtons 
	//------------------------------------
    disagreeButtonListener = new ActionListener() {
  	public void actionPerformed(ActionEvent e) {
    	    parametersConfirmed = false;
	    confirmDialog.removeAll();
   	    confirmDialog.dispose();
 	  }};

    disagreeBut.addActionListener(disagreeButtonListener);
    moreBut = new SqJButton("More Files", "Add more files to the list");
    confirmDialog.addComponentAtPositionAndWidth(moreBut, 1, 1, 1);
    moreButtonListener = new ActionListener() {
  	  public void actionPerformed(ActionEvent e) {
    	    parametersConfirmed = true;
	    confirmDialog.removeAll();
   	    confirmDialog.dispose();
 	  }};
    moreBut.addActionListener(moreButtonListener);
    agreeBut = new SqJButton("OK", "I'm happy with these parameters, let's process the data");
    confirmDialog.addComponentAtPositionAndWidth(agreeBut, 2, 1, 1);
	//------------------------------------
	// ActionListeners for JButtons 
	//------------------------------------
    agreeButtonListener = new ActionListener() {
  	  public void actionPerformed(ActionEvent e) {
    	    parametersConfirmed = true;
    	    enoughFiles = true;
	    confirmDialog.removeAll();
   	    confirmDialog.dispose();
 	  }};
    agreeBut.addActionListener(agreeButtonListener);

    confirmDialog.setSize(FramePositionRepository.batchProcessorConfirmDialogSize);
    confirmDialog.setLocationRelativeTo(currentDataFrame);  
    confirmDialog.setVisible(true);    // modal, returns when one of the buttons closes the dialog
    // Cancel, or closing the dialog without a button, returns with nothing to process.
    if(parametersConfirmed == false){    // user canceled
      showRedLog("Operation Canceled");
      return;
    }
    } // while(enough files)
  }

/** execute the processing, sets up window showing progress and loops through each element */
  public void executeProcessing(){
    if(parametersConfirmed == false) return;
    // The abort window counts one position per file.
    abortWindow = new AbortWindow(currentDataFrame, "Processing Multiple Files", fileArrayList.size());
    startSequenceMode();   
    for(int i=0; i<fileArrayList.size(); i++){
      // Abort is checked only between files, so an abort during a file takes effect before the
      // next one starts.
      if(abortWindow.haveWeAborted()){
        cleanUpAfterSequence(true, sequenceAborted, true); 
	return;
      }
      abortWindow.incrementPosition();
      String fname = FileNamer.getFileName(fileArrayList.get(i));
      String barename = FileNamer.getBareName(fileArrayList.get(i));
      abortWindow.setText("Process "+fname);
/* finally get to do the main event here in the thread */
/* any failing element stops the whole sequence */
      for(int j=0; j<ProcessElements.length; j++){
 	  // The first element that returns false ends the whole sequence with the aborted message, and
 	  // later files are not processed.
 	  if(ProcessElements[j].performProcessing(barename, fname)==false){
		cleanUpAfterSequence(true, sequenceAborted, true); 	  
		return;
	  }
      }
      System.gc();
      reportActionWorked("Processed "+barename);
    }
    cleanUpAfterSequence(false, "Done", true); 	  
  }	


private JPanel getChoicesPanel(ProcessElement []ProcessElements, ProcessChoices processChoices){
  // Covers the two labels and three radio buttons with room to spare, plus one row per checkbox.
  int numberOfElements = 8;		// buffer at least as big as need
  for(int i=0; i<ProcessElements.length; i++){
    numberOfElements += ProcessElements[i].getNumberOfCheckBoxes();
  }
  JPanel choicesPanel = new JPanel();
  choicesPanel.setLayout(new GridLayout(numberOfElements,1));
  choicesPanel.add(new SqLabel(" Actions to Perform", SqFont.medFont));
  for(int i=0; i<ProcessElements.length; i++){
    JCheckBox cb = ProcessElements[i].getCheckBox();
    if(cb != null)
	choicesPanel.add(cb);
    cb = ProcessElements[i].getSecondCheckBox();
    if(cb != null)
	choicesPanel.add(cb);
  }
/* make up a series of radiobuttons for file order arrangement */
  orderGroup = new ButtonGroup();
  defaultOrder = new SqRadioButton("Default", "Use default order read in", true, orderGroup, SqFont.medFont);
  alphaOrder = new SqRadioButton("Alphabetical", "Order files alphabetically", false, orderGroup, SqFont.medFont);
  chronoOrder = new SqRadioButton("Chronological", "Order files chronologically", false, orderGroup, SqFont.medFont);
  choicesPanel.add(new SqLabel("Order to Process", SqFont.medFont));
  choicesPanel.add(defaultOrder);
  choicesPanel.add(alphaOrder);
  choicesPanel.add(chronoOrder);
  return choicesPanel;
}

/* removes button listeners and nulls variables that may otherwise hang around */
  @Override
  public void cleanup(){
    // Runs at most once, whether called directly or from finalize.
    if (cleandone) return;
    cleandone = true;

    if(disagreeBut != null) disagreeBut.removeActionListener(disagreeButtonListener);
    if(moreBut != null) moreBut.removeActionListener(moreButtonListener);
    if(agreeBut != null) agreeBut.removeActionListener(agreeButtonListener);

    if(ProcessElements != null){
        for(int i=0; i<ProcessElements.length; i++){
          ProcessElements[i] = null;	 
        }
    }
    ProcessElements = null;
    fileArrayList = null;
    currentDataFrame = null;
    defaultOrder = null;
    alphaOrder = null;
    chronoOrder = null;
  }
}
