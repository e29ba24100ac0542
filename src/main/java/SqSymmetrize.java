/*
 * Builds a panel with three rows of labels and buttons that ask for horizontal, vertical or
 * inversion averaging of the loaded data. A click does no work itself; it only sets a flag.
 * checkFlags later runs each flagged operation on the frame's SqData, always in the order
 * horizontal, vertical, inversion. It logs each result and clears that flag, and if anything ran
 * it resets the frame's timer, recalculates the image and notifies the parent. The buttons start
 * disabled until enableComponents(true) is called.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SqSymmetrize extends SqPanel implements ActionListener {
    private static final long serialVersionUID = 145L;
    private SqJButton horizSymBut;
    private SqJButton vertSymBut;
    private SqJButton invertSymBut;
    private boolean vertSymFlag = false;
    private boolean horizSymFlag = false;
    private boolean invertSymFlag = false;

    public SqSymmetrize(dataFrame df, SqPopup popup) {
	currentDataFrame = df;

	setFill(13);
	setWeight(0.3, 1.0);

	String symmetrizeString = "Symmetrize";

	String rightLeftString = "Average data so left and right sides are the same";
	String horizontalString = "Horizontally";
	SqLabel symHorizLabelOne = new SqLabel(symmetrizeString, rightLeftString);
	symHorizLabelOne.addMouseListener(popup);
	SqLabel symHorizLabelTwo = new SqLabel(horizontalString, rightLeftString);
	symHorizLabelTwo.addMouseListener(popup);
	addComponentAtPosition(symHorizLabelOne, 0, 0);
	addComponentAtPosition(symHorizLabelTwo, 0, 1);
	// Each operation's two labels and its button share the same first coordinate and the same
	// descriptive text, and the labels forward mouse events to the popup.
	horizSymBut = new SqJButton(symmetrizeString, rightLeftString);
	horizSymBut.addActionListener(this);
	addComponentAtPosition(horizSymBut, 0, 2);

	String upDownString = "Average data so top and bottom are the same";
	String verticalString = "Vertically";
	SqLabel symVertLabelOne = new SqLabel(symmetrizeString, upDownString);
	symVertLabelOne.addMouseListener(popup);
	SqLabel symVertLabelTwo = new SqLabel(verticalString, upDownString);
	symVertLabelTwo.addMouseListener(popup);
	addComponentAtPosition(symVertLabelOne, 1, 0);
	addComponentAtPosition(symVertLabelTwo, 1, 1);
	vertSymBut = new SqJButton(symmetrizeString, upDownString);
	vertSymBut.addActionListener(this);
	addComponentAtPosition(vertSymBut, 1, 2);

	String backForthString = "Average data so the image has inversion symmetry";
	SqLabel invertLabelOne = new SqLabel("Impose", backForthString);
	invertLabelOne.addMouseListener(popup);
	SqLabel invertLabelTwo = new SqLabel("Inversion Symmetry", backForthString);
	invertLabelTwo.addMouseListener(popup);
	addComponentAtPosition(invertLabelOne, 2, 0);
	addComponentAtPosition(invertLabelTwo, 2, 1);
	invertSymBut = new SqJButton(symmetrizeString, backForthString);
	invertSymBut.addActionListener(this);
	addComponentAtPosition(invertSymBut, 2, 2);

	// Every button stays disabled until a caller enables them, so clicks can only arrive once
	// enableComponents(true) has run.
	enableComponents(false);
    }

    public void enableComponents(boolean tf) {
	horizSymBut.setEnabled(tf);
	vertSymBut.setEnabled(tf);
	invertSymBut.setEnabled(tf);
    }

    /**
     * When several flags are set, they are applied in this fixed sequence within one call. The
     * image is recalculated and the parent notified only once at the end, and nothing happens when
     * no flag is set.
     */
    public void checkFlags() {
	SqImage sqimage = currentDataFrame.getImagePanel();
	SqData sqdata = currentDataFrame.getSqData();
	boolean didSomething = false;

	if(horizSymFlag) {
	    sqdata.setUsePermanentParameters(false);
	    currentDataFrame.showLog(sqdata.horizontalSymmetry());
	    didSomething = true;
	    horizSymFlag = false;
	}
	if(vertSymFlag) {
	    sqdata.setUsePermanentParameters(false);
	    currentDataFrame.showLog(sqdata.verticalSymmetry());
	    didSomething = true;
	    vertSymFlag = false;
	}
	if(invertSymFlag) {
	    sqdata.setUsePermanentParameters(false);
	    currentDataFrame.showLog(sqdata.inversionSymmetry());
	    didSomething = true;
	    invertSymFlag = false;
	}
	if(didSomething) {
		currentDataFrame.resetTimer();
		sqimage.recalculateWithNewData();
		notifyParent();
	    }
	return;
    }

    public void PropertyChange(ActionEvent e) {
    }

   /**
    * With no data loaded the click only logs a message and sets no flag, so a later checkFlags
    * ignores it. Otherwise the flag waits until checkFlags runs.
    */
   public void actionPerformed(ActionEvent e) {
	Object s = e.getSource();
	if(!currentDataFrame.getImagePanel().gotData()) {
	    currentDataFrame.showLog("No data loaded!");
	    return;
	}

	if(s == horizSymBut) horizSymFlag = true;
	else if(s == vertSymBut) vertSymFlag = true;
	else if(s == invertSymBut) invertSymFlag = true;	
	return;
    }

    public void sqReset() {
    }

  public void notifyParent() {
      currentDataFrame.notifyParent();
    }

  /**
   * The cleandone guard makes repeat calls, including the one from finalize, return at once after
   * the first teardown.
   */
  public void cleanup() {
      if (cleandone) return;
      cleandone = true;
      horizSymBut.removeActionListener(this);      
      removeAll(); currentDataFrame = null;
  } 
  protected void finalize()  {
      cleanup();
  }


}
