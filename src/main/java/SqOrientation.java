/*
 * Shows three buttons, Rotate, Flip Horizontal and Flip Vertical, that start disabled. A click
 * does not transform anything at once. It only raises a flag, and only when the image panel has
 * data. A separate call to checkFlags applies any raised flags to the SqData in a fixed order:
 * rotate, then horizontal flip, then vertical flip. It logs each result and, when any ran, resets
 * the frame timer, recalculates the image and notifies the parent.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SqOrientation extends SqPanel implements ActionListener {
	private static final long serialVersionUID = 144L;

	private SqJButton rotateBut, horFlipBut, verFlipBut;

	/**
	 * Each of these flags is raised in actionPerformed and cleared in checkFlags after its
	 * transform runs.
	 */
	private boolean rotateButtonFlag = false;

	private boolean horFlipButFlag = false;

	private boolean verFlipButFlag = false;

	public SqOrientation(dataFrame df) {
		currentDataFrame = df;

		setFill(GridBagConstraints.EAST);
		setWeight(0.3, 1.0);

		rotateBut = new SqJButton("Rotate", "Rotate 90 degrees counterclockwise");
		rotateBut.addActionListener(this);
		addComponentAtPosition(rotateBut, 0, 0);

		horFlipBut = new SqJButton("Flip Horizontal",
		"Reflect the image about a vertical axis");
		horFlipBut.addActionListener(this);
		addComponentAtPosition(horFlipBut, 1, 0);

		verFlipBut = new SqJButton("Flip Vertical",
		"Reflect the image about a horizontal axis");
		verFlipBut.addActionListener(this);
		addComponentAtPosition(verFlipBut, 2, 0);

		// Stays disabled until a caller passes true to enableComponents.
		enableComponents(false);
	}

	public void enableComponents(boolean tf) {
		rotateBut.setEnabled(tf);
		horFlipBut.setEnabled(tf);
		verFlipBut.setEnabled(tf);
	}

	public void checkFlags() {
		SqImage sqimage = currentDataFrame.getImagePanel();
		SqData sqdata = currentDataFrame.getSqData();

		boolean didSomething = false;

		if (rotateButtonFlag) {
			// Permanent parameters are switched off before each transform, and the string the
			// transform returns is sent to the log.
			sqdata.setUsePermanentParameters(false);
			currentDataFrame.showLog(sqdata.rotate());
			didSomething = true;
			rotateButtonFlag = false;
		}

		if (horFlipButFlag) {
			sqdata.setUsePermanentParameters(false);
			currentDataFrame.showLog(sqdata.flipHorizontal());
			didSomething = true;
			horFlipButFlag = false;
		}

		if (verFlipButFlag) {
			sqdata.setUsePermanentParameters(false);
			currentDataFrame.showLog(sqdata.flipVertical());
			didSomething = true;
			verFlipButFlag = false;
		}

		// The timer reset, image recalculation and parent notification run once, even when several
		// transforms were applied.
		if (didSomething) {
			currentDataFrame.resetTimer();
			sqimage.recalc();
			notifyParent();
		}

	} // end of checkFlags

	public void PropertyChange(ActionEvent e) {
	}

	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		// Without data a click only logs a message, so no flag is left pending.
		if (!currentDataFrame.getImagePanel().gotData()) {
			currentDataFrame.showLog("No data loaded!");
			return;
		}
		if (s == rotateBut)
			rotateButtonFlag = true;
		else if (s == horFlipBut) {
			horFlipButFlag = true;
		} else if (s == verFlipBut) {
			verFlipButFlag = true;
		}
	}

	
	public void notifyParent() {

		currentDataFrame.notifyParent();
	}

	
	public void cleanup() {
		// Repeat calls, such as from finalize after an explicit cleanup, do nothing. After cleanup
		// currentDataFrame is null, so checkFlags and actionPerformed must not be called again.
		if (cleandone)
			return;
		cleandone = true;

		rotateBut.removeActionListener(this);
		horFlipBut.removeActionListener(this);
		verFlipBut.removeActionListener(this);
		removeAll();
		currentDataFrame = null;
	}


	
	public void sqReset() { }


	protected void finalize() {
		cleanup();
	}

}
