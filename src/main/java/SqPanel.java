/**
 * Abstract superclass for all the subpanels in the left hand portion of the
 * main window.
 */

public abstract class SqPanel extends GriddedPanel {
	private static final long serialVersionUID = 165L;

	/**
	 * The data frame to which this panel belongs.
	 */
	protected dataFrame currentDataFrame;

	/**
	 * To notify parent, as necessary, of changes to the contents.
	 */
	abstract void notifyParent();

	/**
	 * To reset to a pristine condition.
	 */
	abstract void sqReset();

	/**
	 * Prepare for garbage collection.
	 */
	abstract void cleanup();

	/**
	 * To keep track of whether cleanup has been invoked.
	 */
	protected boolean cleandone = false;

	protected boolean componentsEnabledYet = false;

	/**
	 * Automatic cleanup upon destruction
	 */

	protected void finalize() {
		// Subclass cleanup runs here, so it must tolerate having been called already; cleandone
		// serves that.
		cleanup();
	}

	public void showLog(String mesg) {
		// cleanup nulls currentDataFrame, so a message sent after cleanup is dropped.
		if (currentDataFrame != null)
			currentDataFrame.showLog(mesg);
	}

	public void showRedLog(String mesg) {
		if (currentDataFrame != null)
			currentDataFrame.showRedLog(mesg);
	}

} // end of SqPanel
