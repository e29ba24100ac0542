import java.awt.Dimension;

import javax.swing.JProgressBar;

/**
 * The progress bar shown by the panels that run long calculations (opening a file, plotting,
 * fitting, calibrating ...). Values are percentages, 0 to 100. The bar may be updated from a
 * worker thread, so the new value is handed to the event thread.
 */
public class SqProgress extends JProgressBar {

	private static final long serialVersionUID = 141L;

	public SqProgress() {
		super(0, 100);
		setStringPainted(false);
	}

	/** Same bar with a fixed width and height in pixels. */
	public SqProgress(int width, int height) {
		this();
		Dimension d = new Dimension(width, height);
		setPreferredSize(d);
		setMinimumSize(d);
	}

	@Override
	public void setValue(final int n) {
		if (javax.swing.SwingUtilities.isEventDispatchThread()) {
			super.setValue(n);
		} else {
			javax.swing.SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					SqProgress.super.setValue(n);
				}
			});
		}
	}
}
