import java.awt.Dimension;

//----------------------------------------------------------------------------------------------------------------------
/** OptimizeParametersWizard is the step in the calibration wizard in which the detector parameters
    are optimized to refine the calibration. */

class OptimizeParametersWizard extends SqFitCalibWizard{
    private static final long serialVersionUID = 107L;
    //------------------------------------------------------------------------------------------------------------------
// this class displays information about the calibration process.
//------------------------------------------------------------------------------------------------------------------
// global variables used in this class
    private SqProgress				calibProgress;
    private SqTextArea			    resultArea;
    private CalibParameterOptimizer	cpo;
    private SqPopup	calibPopup;


    public OptimizeParametersWizard()
    {
        super();
    }


    /** readyToCalibrate is set once the wizard content has been added */
    private boolean readyToCalibrate = false;

    //------------------------------------------------------------------------------------------------------------------
    /** addWizardContent places a progress indicator and text window into the Panel. */

    protected void addWizardContent()
    {
        // progress bar
        int yPosition = 0;
        calibProgress = new SqProgress(FramePositionRepository.calibrationProgressXWidth,FramePositionRepository.calibrationProgressYHeight);
        contentPanel.addComponentAtPositionAndWidth(calibProgress,1, yPosition++,5);
        resultArea = new SqTextArea();
        resultArea.setEditable(false);
        resultArea.setFont(SqFont.bigFont);
        resultArea.setText("");
        // MINSIZE
        Dimension messageSize = new Dimension(FramePositionRepository.wizardMessageWidth,FramePositionRepository.wizardMessageHeight);
        resultArea.setPreferredSize(messageSize);
        resultArea.setMinimumSize(messageSize);
        contentPanel.addComponentAtPositionAndWidth(resultArea,1,yPosition++,4);
        // create popup explaining calibration; remove by user click of mouse
       calibPopup = new SqPopup(resultArea, "Calibration Message Area", "cm_calibmessage.html");
 		// put in a message
        resultArea.setText("Datasqueeze is optimizing the detector parameters; please be patient.");
        // Set last, because the optimizer started in checkLocalFlags is handed resultArea and
        // calibProgress, and both must already exist.
        readyToCalibrate = true;
    }

    //------------------------------------------------------------------------------------------------------------------
    /** getWizardTitle returns the name of the current wizard objective */

    protected String getWizardTitle()
    {
        return new String(calibrationString+"Optimizing Parameters");
    }

    //------------------------------------------------------------------------------------------------------------------
    /** localNotifyCancelled restores the calibration parameters to initial values */

    public void localNotifyCancelled()
    {
        // Parameters are restored before the running optimizer is told to stop.
        sqParent.restoreCalibratorParameters();
        doStopActions();
    }

    //------------------------------------------------------------------------------------------------------------------
    /**	localBackButtonAction stops the optimization. */

    public void localBackButtonAction()
    {
        doStopActions();
    }

    //------------------------------------------------------------------------------------------------------------------
    /**	doStopActions causes threads to stop and circles to stop being drawn. */

    private void doStopActions()
    {
        // Only raises the cancel flag. It does not wait for the worker thread to finish.
        if(cpo != null)cpo.setCancelButtonFlag();
        if(sqParent!= null)sqParent.removeCircles();
    }
    //------------------------------------------------------------------------------------------------------------------
    /**	localSqReset does nothing. */

    public void localSqReset()
    {
    }


    //------------------------------------------------------------------------------------------------------------------
    /**	localStartNextWizard restores the initial zoom and moves on to the next wizard. */

    protected void localStartNextWizard()
    {
        // The initial zoom is restored before the next wizard takes over the display.
        sqParent.restoreInitialZoom();
        // note that user prefers restored display.
        currentDataFrame.getFileDiag().setRestoreSelected(true);
        advanceToNextWizard();
    }


    //------------------------------------------------------------------------------------------------------------------
    /**	localExecuteFinishedAction does nothing; don't allow user to rerun this once it is done. */

    public void localExecuteFinishedAction()
    {
    }

    //------------------------------------------------------------------------------------------------------------------
    /** executeActionOrFocus does nothing - there is no action by user except Next or Cancel. */

    protected void executeActionOrFocus(Object arg)
    {
    }

    private boolean startedOptimizingYet = false;
    private SwingWorker cpoWorker;


    //------------------------------------------------------------------------------------------------------------------
    /**	checkLocalFlags tells when the calculation has been done and the wizard process can thus continue */

    protected void  checkLocalFlags()
    {
        // checkLocalFlags is polled repeatedly. Nothing happens until the content exists, and the
        // optimizer is started only once.
        if(!readyToCalibrate)return;
        if(!startedOptimizingYet){
            // disable next until calculated
            nextButton.setEnabled(false);
            // reset timer
            currentDataFrame.resetTimer();
            // start it all 
            startedOptimizingYet = true;							
            // create it
            if(cpo != null)cpo.cleanup();
            // The mode stored by the mode-choosing step decides which optimizer is used.
            if(currentDataFrame.getSqData().getWaxsMode()){
           		cpo = new WAXSParameterOptimizer(currentDataFrame, sqParent, resultArea, calibProgress);
            } else {
             	cpo = new SAXSParameterOptimizer(currentDataFrame, sqParent, resultArea, calibProgress);
            }
           
    		// The optimization runs off the calling thread. Any exception ends it with an empty
    		// result, and newCircles and the repaint are then skipped.
    		cpoWorker =  new SwingWorker(){
    			public Object construct()
    			{
    				try{
                         cpo.executeOptimizeParameters();
                	     sqParent.newCircles(true);
                	     currentDataFrame.getImagePanel().repaintLater();
                         return "done";
                	} catch (Exception e){
                        return "";
                }
                }};
    		cpoWorker.start();
        }
        // Next stays disabled until the optimizer reports it is done. This check runs on every
        // poll.
        if(cpo.checkIsCalculationDone())nextButton.setEnabled(true);
    }
    //------------------------------------------------------------------------------------------------------------------
    /** localNotifyReturned does nothing. */

    public void localNotifyReturned()
    {
    }

    //------------------------------------------------------------------------------------------------------------------
    /** localReGainFocus does nothing. */

    public void localReGainFocus()
    {
    }

    //------------------------------------------------------------------------------------------------------------------
    /** localCleanup does necesary cleanup at end. */

    protected void localCleanup()
    {
        doStopActions();
        // This assumes checkLocalFlags has already created cpo.
        cpo.cleanup();
        cpo = null;
        calibProgress = null;
        // The popup is detached from resultArea before both references are dropped.
        resultArea.removeMouseListener(calibPopup);
        resultArea = null;
        calibPopup = null;
}
 
}
