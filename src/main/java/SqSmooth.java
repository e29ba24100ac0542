/*
 * Two buttons ask SqData for smoothIt or deZing. The work runs on the thread that polls
 * checkFlags, not on the event thread, and each flag is cleared before its operation, so a press
 * made meanwhile waits for the next poll. After either operation the image is recalculated and
 * every panel is reset through the data frame.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Panel with the data smoothing and dezingering buttons. A press only sets a flag; checkFlags
 * changes the data in memory and redraws the image.
 */
class SqSmooth extends SqPanel implements ActionListener {
	private static final long serialVersionUID = 148L;
	private SqJButton smoothBut;
	private SqJButton dezingBut;
	private boolean smoothFlag = false;
	private boolean dezingFlag = false;

	public SqSmooth(dataFrame df) {
		currentDataFrame = df;
		setFill(13);
		setWeight(0.3, 1.0);
		smoothBut = new SqJButton("Smooth", "Replace each pixel by the average of itself and its four unmasked neighbours");
		smoothBut.addActionListener(this);
		addComponentAtPosition(smoothBut, 0, 0);
		dezingBut = new SqJButton("Remove Zingers", "Replace isolated very bright pixels by their neighbours' average");
		dezingBut.addActionListener(this);
		addComponentAtPosition(dezingBut, 1, 0);
		// Both buttons start disabled until enableComponents(true) is called.
		enableComponents(false);
	}

	public void enableComponents(boolean tf) {
		smoothBut.setEnabled(tf);
		dezingBut.setEnabled(tf);
	}

	/**
	 * The data record SMOOTH or DEZING in the batch themselves.
	 */
	public void checkFlags() {
		// After cleanup currentDataFrame is null, so the poll must stop here.
		if (cleandone) return;
		if (!smoothFlag && !dezingFlag) return;
		SqData sqdata = currentDataFrame.getSqData();
		currentDataFrame.resetTimer();
		if (smoothFlag) {
			smoothFlag = false;
			currentDataFrame.showLog(sqdata.smoothIt());
		}
		if (dezingFlag) {
			dezingFlag = false;
			currentDataFrame.showLog(sqdata.deZing());
		}
		currentDataFrame.getImagePanel().recalculateWithNewData();
		currentDataFrame.sqReset();
	}

	public void actionPerformed(ActionEvent e) {
		// A press made with no data loaded sets no flag.
		if (!currentDataFrame.getImagePanel().gotData()) {
			currentDataFrame.showLog("No data loaded!");
			return;
		}
		Object s = e.getSource();
		if (s == smoothBut) smoothFlag = true;
		else if (s == dezingBut) dezingFlag = true;
	}

	public void sqReset() {
	}

	public void notifyParent() {
		currentDataFrame.notifyParent();
	}

	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		smoothBut.removeActionListener(this);
		dezingBut.removeActionListener(this);
		removeAll();
		// From now on checkFlags returns early, so the null frame is never reached.
		currentDataFrame = null;
	}
}
