/*
 * Shows one message at a time in a read-only text area and keeps the last 25 shown messages, with
 * any batch prefix, in a rolling array that is handed to the popup after every message. A message
 * starting with "]]]" loses that marker and is shown on red with a pause.
 */
import java.awt.Color;
import java.awt.Container;

import javax.swing.SwingUtilities;

/**
 * displays messages, and holds a backup of messages...
 */

class SqLog extends SqTextArea {

	private static final long serialVersionUID = 12L;

	private final static int NBACKUPSTRING = 25;

	private String[] backupString = new String[NBACKUPSTRING];

	private int currentSavedStrings = 0;

	private String logPrefix = "";

	private LogPopup popup;

	// ///////////////////////////////////////////////////////
	public SqLog(String startMessage, int xstart, int ystart, int width,
			int height, Container content) {
		safelySetText(startMessage);
		this.setEditable(false);
		this.setBounds(xstart, ystart, width, height);
		this.setFont(SqFont.medFont);
		this.setLineWrap(true);
		content.add(this);
		popup = new LogPopup(this, "Command Log","cm_sqlog.html");
		for (int i = 0; i < NBACKUPSTRING; i++)
			backupString[i] = "";
	}

	public void startBatchLogging(String s) {
		logPrefix = s;
	}

	public void endBatchLogging() {
		logPrefix = "";
	}

	public void showLog(String mesg) {
		if (mesg == null)
			return;
		// call the red version
		int rlfslen = "]]]".length();
		// The length check keeps substring from failing on messages shorter than the marker.
		if (mesg.length() >= rlfslen) {
			String firstPart = mesg.substring(0, rlfslen);
			if (firstPart.equals("]]]")) {
				showRedLog(mesg.substring(rlfslen));
				return;
			}
		}
		showLog(mesg, Color.white);
	}

	public void showRedLog(String mesg) {
		showLog(mesg, Color.red);
		try {
			// Blocks the calling thread for three seconds; an interrupt only ends the pause early.
			Thread.sleep(3000);// display the red one for a significant time...
		} catch (InterruptedException ie) {
		}
	}

	private void showLog(String mesg, Color bc) {
		this.setBackground(bc);
		final String m = logPrefix + mesg;
		// The text swap is queued on the Swing event thread, while the background colour changes
		// at once.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				SqLog.this.selectAll();
				SqLog.this.replaceSelection(m);
			}
		});
		// When full, entries shift down one and the oldest is dropped; the 26th message goes to
		// index 24.
		if (currentSavedStrings >= NBACKUPSTRING) {
			for (int i = 1; i < NBACKUPSTRING; i++) {
				backupString[i - 1] = backupString[i];
			}
			backupString[NBACKUPSTRING - 1] = m;
		} else {
			backupString[currentSavedStrings++] = m;
		}
		popup.setStrings(backupString);
	}
}
