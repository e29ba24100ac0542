/*
 * Provides a frame that reports selection and focus to its data frame and registers itself with
 * SqPrefs under position keys built from a base name. A transparent glass pane does the click
 * capture: lostFocus shows it, and focus gain hides it. Clicks or presses on the glass pane tell
 * the data frame this frame was selected. Closing the window through the optional listener removes
 * the frame from the data frame and hides it. The data frame must be set before hideWindow or
 * implementThisWindow is called.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

public class SqGlassFrame extends SqClosableFrame implements
		WindowFocusListener, MouseListener {

	private static final long serialVersionUID = 132L;

	/**
	 * Set by the focus events and by setDoIHaveFocus, and read through doIHaveFocus.
	 */
	protected boolean windowHasCurrentFocus = false;

	/**
	 * Holds the X and Y preference keys. For example, the base "Image" gives "ImageFrame_X" and
	 * "ImageFrame_Y".
	 */
	protected String[] positionPrefsKeys = new String[2];
	protected Point defaultLocation = new Point(0, 0);
	protected dataFrame currentDataFrame;

	/**
	 * Guards against adding this listener to the glass pane twice, which would deliver each click
	 * twice.
	 */
	private boolean mouseListenerExists = false;

	/**
	 * The data frame stays null here, so mouse actions do nothing until setFrameParameters
	 * supplies one.
	 */
	public SqGlassFrame() {

		addWindowFocusListener(this);

	}

	public SqGlassFrame(String title, Point startingLocation,
			Dimension frameSize, int closeOperation,
			boolean setLayoutToNull, String preferredPositionBase,
			dataFrame cdf, boolean addMouse, boolean addCloseListener) {

		addWindowFocusListener(this);

		setFrameParameters(title, startingLocation, frameSize, closeOperation,
				setLayoutToNull, preferredPositionBase, cdf, addMouse,
				addCloseListener);

	}

	public void setFrameParameters(String title, Point startingLocation,
			Dimension frameSize, int closeOperation, boolean setLayoutToNull,
			String preferredPositionBase, dataFrame cdf, boolean addMouse,
			boolean addCloseListener) {

		setTitle(title);

		defaultLocation = startingLocation;
		setLocation(startingLocation);
		setSize(frameSize);
		setDefaultCloseOperation(closeOperation);
		Container content = getContentPane();
		content.setBackground(Color.white);
		if (setLayoutToNull) {
			content.setLayout(null);
		}

		setPositionPrefsKeys(preferredPositionBase);
		// The frame is registered with SqPrefs after its position keys exist, and before
		// currentDataFrame is assigned.
		new SqPrefs().addFrame(this);

		// Assigned before the listeners are added, since both mouse actions and closing use it.
		currentDataFrame = cdf;

		if (addMouse) {
			addMouseListener();
		}

		if (addCloseListener) {
			addWindowClosingListener();
		}

	}
	
	public void addWindowClosingListener() {
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				hideWindow();
			}

		});
	}

	public void hideWindow() {
		
		// The data frame is told to drop this window by its title before the frame is hidden.
		currentDataFrame.deleteWindow(getTitle(), this);
		setVisible(false);

		
	}

	public void addMouseListener() {
		if (!mouseListenerExists) {
			getGlassPane().addMouseListener(this);
		}
		mouseListenerExists = true;
	}

	public void removeMouseListener() {
		getGlassPane().removeMouseListener(this);
		mouseListenerExists = false;
	}
	
	/**
	 * Registers the window by title and reports it as selected, with false as the second argument.
	 * It then adds the glass-pane mouse listener or removes it, as asked.
	 */
	public void implementThisWindow(boolean withMouseListener) {
		String frameTitle = getTitle();
		currentDataFrame.implementNewWindow(frameTitle, this);
		currentDataFrame.notifyFrameSelected(frameTitle, false);
		if (withMouseListener) {
			addMouseListener();
		} else {
			removeMouseListener();
		}
	}

	private void setPositionPrefsKeys(String preferredPositionBase) {
		positionPrefsKeys[0] = preferredPositionBase + "Frame_X";
		positionPrefsKeys[1] = preferredPositionBase + "Frame_Y";
	}

	public String[] getPositionPrefsKeys() {
		return positionPrefsKeys;
	}

	public void setLocationToDefault() {
		setLocation(defaultLocation.x, defaultLocation.y);
	}

	public void setDefaultLocation(Point p) {
		// A copy is stored so later changes to the caller's point do not move the default.
		defaultLocation = new Point(p);
	}

	public Point getDefaultLocation() {
		return new Point(defaultLocation);
	}

	// Enable and disable glass pane.
	public void lostFocus() {
		getGlassPane().setVisible(true);
	}

	public void gainedFocus() {
		getGlassPane().setVisible(false);
	}

	// WindowFocusListener events
	public void windowGainedFocus(WindowEvent e) {
		if (currentDataFrame != null) {
			// When the data frame is this same frame, the selected name is "Main" instead of the
			// title.
			if (currentDataFrame == this) {
				currentDataFrame.setSelectedWindowName("Main");
			} else {
				currentDataFrame.setSelectedWindowName(getTitle());
			}
		}
		// Hiding the glass pane on focus gain lets clicks reach the frame's own components again.
		getGlassPane().setVisible(false);
		windowHasCurrentFocus = true;
	}

	public void windowLostFocus(WindowEvent e) {
		windowHasCurrentFocus = false;
	}

	public boolean doIHaveFocus() {
		return windowHasCurrentFocus;
	}

	public void setDoIHaveFocus(boolean tf) {
		windowHasCurrentFocus = tf;
	}

	/**
	 * Both clicks and presses notify, so one click can report the selection more than once.
	 */
	public void mouseClicked(MouseEvent me) {
		mouseCPAction(me);
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mousePressed(MouseEvent me) {
		mouseCPAction(me);
	}

	public void mouseReleased(MouseEvent me) {
	}

	private void mouseCPAction(MouseEvent me) {
		// Does nothing without a data frame or an event; only events whose component is this frame's
		// glass pane notify.
		if (currentDataFrame == null) {
			return;
		}
		if (me == null) {
			return;
		}
		if (me.getComponent() == getGlassPane()) {
			currentDataFrame.notifyFrameSelected(getTitle());
		}
	}

}
