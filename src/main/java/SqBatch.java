/**
 * Top level class for SqBatchProcessor and SqSequencer to stuff common to both (log is a specific class)
 *
 */
public abstract class SqBatch{
  /** dataFrame that executed us;  stays around during batches / sequences */
  protected dataFrame currentDataFrame;
  /** used to slow down error messages so the user can see what is going on. */
  private final static int SLOWLOGTIME = 4000;
  /** our abort window,  temporary holding place */
  protected AbortWindow abortWindow = null;
  /** aborted message. This string used to communicate clean up reason */
  protected final String sequenceAborted = "Sequence Aborted";

/** convenience routine for showing to log */
  public void showLog(String mesg){
    // Only showLog and showRedLog tolerate a null currentDataFrame. The other helpers dereference
    // it directly.
    if(currentDataFrame != null)
      currentDataFrame.showLog(mesg);
  }
/** convenience routine for showing to log */
  public void showRedLog(String mesg){
    if(currentDataFrame != null)
      currentDataFrame.showRedLog(mesg);
  }
/**
 *switches to sequence level runModes
 */
  protected void startSequenceMode(){
    // enableThreadedCalculations and batch mode are turned back by cleanUpAfterSequence only when
    // cleanAll is true.
    currentDataFrame.getImagePanel().enableThreadedCalculations(false);
    currentDataFrame.getCalibPanel().hideManualPanel();
    currentDataFrame.setRunningBatchMode(true);
  }
/**
 *cleanUp after a sequence
 *@param problems true if had problems and/or failure
 *@param errorString string to show when we had problems
 *@param cleanAll if false only report the result, leave the run mode and abort window alone
 */
  protected void cleanUpAfterSequence(boolean problems, String errorString,
							boolean cleanAll){
    if(problems){
      showRedLogSlowly(errorString);
      reportActionFailed("Sequence terminated abnormally");
    }
    else{
      reportActionWorked("Sequence Concluded");
    }
    // With cleanAll true, abortWindow must be non-null, because it is closed and then dropped.
    if(!cleanAll) return;
    currentDataFrame.setRunningBatchMode(false);
    currentDataFrame.getImagePanel().enableThreadedCalculations(true);
    abortWindow.closeWindow();
    abortWindow = null;
  }

/** show message to red window or log  slowly so the user can see it happen. */
  public void showRedLogSlowly(String mesg){
    showRedLog(mesg);
    // Blocks the calling thread for SLOWLOGTIME ms. An interrupt only ends the pause early.
    try{ Thread.sleep(SLOWLOGTIME);} catch(InterruptedException e){}
  }
/** show message to blue window or log  slowly so the user can see it happen. */
  public void showLogSlowly(String mesg){
    showLog(mesg);
    try{ Thread.sleep(SLOWLOGTIME);} catch(InterruptedException e){}
  }
/** put this and the Action name in the log as a good behavior report */
  protected void reportActionWorked(String []actions, int nactions){
	// nactions must not exceed actions.length. Each name is followed by a space, e.g. "OK: open
	// plot ".
	String message="OK: ";
	for(int i=0; i<nactions; i++){message += actions[i]+" ";}
        currentDataFrame.writeToLogBatch(message);
  }
/** put this and the actionString in the log as a good behavior report */
  protected void reportActionWorked(String actionString){
        currentDataFrame.writeToLogBatch("OK: "+actionString);
  }
/** put this and the Action name in the log as a failure report */
  protected void reportActionFailed(String []actions, int nactions, String parm){
	String message=new String("Error: ");
	for(int i=0; i<nactions; i++){message += actions[i]+" ";}
	message += ": "+parm;
        currentDataFrame.writeToLogBatch(message);
  }
/** put this and the actionString parm in the log as a failure report */
  protected void reportActionFailed(String actionString){
	currentDataFrame.writeToLogBatch("Error: "+actionString);
  }

  /** subclasses deallocate stuff that gets allocated.
	 so if user deletes the plot and then later resets it does not deallocate it
     @see #cleanup 
   */
abstract void cleanup(); 
  /**
   * Set by a subclass cleanup so that a repeat call, including the one from finalize, does
   * nothing.
   */
  protected boolean cleandone=false;
  @Override
  protected void finalize() {
    cleanup();
  }
}
