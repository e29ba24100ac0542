/*
 * Base class for a mouse-driven chi orientation editor on the image panel. The buttons, mouse
 * events and setActive only raise flags, and checkFlags turns pending flags into actions. A start
 * attaches this widget's mouse listeners to the image panel and installs the selection shape; a
 * done detaches them and notifies the parent panel. Subclasses supply the shape, texts and popup,
 * and what happens at start and after a drag or release. cleanup runs only once, and later
 * checkFlags calls then do nothing.
 */
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/*
 * A class for orientation calculations
 */
public abstract class ChiWidget extends SqPropContainer implements
		ActionListener, MouseListener, MouseMotionListener {

	protected static final long serialVersionUID = 73L;

	protected SqJButton chiStart; // pushed to start the orienation process

	protected SqJButton chiDone; // pushed when done orienting

	protected PropBox chiPropBox; // stores chi value of orientation

	protected boolean allowChiChange = false; // true while the box is drawn

	protected boolean chiStartFlag = false; // so as to set initial orientation value

	protected boolean chiDoneFlag = false; // so as to quit the orientation process

	protected boolean chiChangeFlag = false; // to trigger a repaint of the image

	protected boolean mouseDraggedFlag = false; // true if the mouse was just dragged

	protected boolean mouseReleaseFlag = false; // true if the mouse button is just released

	protected SqPanel panelparent; // for notifying the parent panel that an event

									// has occured

	protected SelectionShape selectionShape;

	protected boolean rangeDraw = false;

	protected static final double ONE_EIGHTY = 180.0;

	protected static final double THREE_SIXTY = 360.0;

	protected static final double NINETY = 90.0;

	protected String setChiOffset;

	protected SqLabel chiOffLabel;

	/**
	 * The abstract getters are called here, before any subclass field initializers have run, so
	 * their overrides must not depend on subclass fields.
	 */
	public ChiWidget(dataFrame cdf, SqPanel parent) {
		currentDataFrame = cdf;
		panelparent = parent;
		setChiOffset = "Set " + getChiOffsetString();
		String explanString = getExplanString();
		chiStart = new SqJButton(setChiOffset, explanString);
		SqPopup chiPopup = getPopup();
		chiStart.addActionListener(this);
		chiOffLabel = new SqLabel(getChiOffsetString(), explanString);
		chiOffLabel.addMouseListener(chiPopup);
		chiPropBox = new PropBox(getChiOffsetString(), explanString,
				0.0, "360.000", this, false);
		// The box starts from the chi offset already stored in SqData.
		chiPropBox.setVal(currentDataFrame.getSqData().getChiOffset());
		chiPropBox.addMouseListener(chiPopup);
		chiDone = new SqJButton("Done Setting Direction",
				"Click when done setting orientation");
		chiDone.addActionListener(this);
		selectionShape = getSelectionShape();
	} // end ChiWidget(cdf)

	protected abstract SelectionShape getSelectionShape();

	protected abstract String getExplanString();

	protected abstract SqPopup getPopup();

	protected abstract String getChiOffsetString();

	public SqLabel getLabel() {
		return chiOffLabel;
	} // end getLabel()

	public SqJButton getChiStart() {
		return chiStart;
	}

	public SqJButton getChiDone() {
		return chiDone;
	}

	public PropBox getChiProp() {
		return chiPropBox;
	}

	/**
	 * Switching tabs ends an active orientation; when the widget is inactive it does nothing.
	 */
	public void tabChanged() {
		if (allowChiChange) {
			chiDoneFlag = true;
		}
	} // end tabchanged()

	/**
	 * Puts the widget in its idle state: clears the shape's selected index, stops range drawing,
	 * locks the box and detaches the mouse listeners.
	 */
	protected void allowNoChange() {
		selectionShape.setSelectedIndex(-1);
		rangeDraw = false;
		allowChiChange = false;
		chiPropBox.editDisable();
		currentDataFrame.getImagePanel().removeMouseListener(this);
		currentDataFrame.getImagePanel().removeMouseMotionListener(this);
	}

	public void PropertyChange(ActionEvent e) {
	} // end PropertyChange()

	// catches the button when pushed, and sets the flags
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s == chiStart) {
			chiStartFlag = true;
		} else if (s == chiDone) {
			chiDoneFlag = true;
		}
	} // end actionPerformed()

	protected abstract void setCrossHairLimits(double x, double y, int index);

	/**
	 * In WAXS mode this returns the q of the pixel one third of the image size along both axes.
	 * Otherwise it returns half the q range divided by the zoom, with zoom held at 1 or more: q
	 * range 0.4 at zoom 4 gives 0.05, and at zoom 0.5 it gives 0.2.
	 */
	protected double getSensibleRadius() {
		if (currentDataFrame.getSqData().getWaxsMode()) {
			double oneThird = currentDataFrame.getImagePanel().getImageSize() / 3.0;
			return currentDataFrame.getConversionCalculator().ijToQChi(
					new Point2D.Double(oneThird, oneThird)).getX();
		} else {
			double zoom = currentDataFrame.getImagePanel().getZoom();
			if (zoom < 1.0) {
				zoom = 1.0;
			}
			return currentDataFrame.getSqData().getQRange() * 0.5 / zoom;
		}
	} // end getSensibleRadius()

	/**
	 * Queues a start only when the widget is inactive, and a done only when it is active, so
	 * repeating the current state queues nothing.
	 */
	public void setActive(boolean iA) {
		if (iA && !allowChiChange) {
			chiStartFlag = true;
		} else if (allowChiChange & !iA) {
			chiDoneFlag = true;
		}
	} // end setActive()

	public boolean isActive() {
		return allowChiChange;
	} // end isActive()

	/**
	 * Without image data the stored offset is not read back into the box.
	 */
	public void sqReset() {
		if (!currentDataFrame.getImagePanel().gotData()) {
			return;
		}
		chiPropBox.setVal(currentDataFrame.getSqData().getChiOffset());
	} // end sqReset()

	/* Prepares for a mouse controlled orienation and starts one */
	public void doChiStartActions() {
		// Detaching first means that the add calls below never register this widget twice after
		// repeated starts.
		allowNoChange();
		rangeDraw = true;
		SqImage sqimage = currentDataFrame.getImagePanel();
		sqimage.turnOffMaskEditor();
		sqimage.addMouseListener(this);
		sqimage.addMouseMotionListener(this);
	
		// Subclass setup and the starting values run before the shape is handed to the image, so
		// the shape is drawn with those values.
		localChiChangeActions();
		setDefaultStartingValues();
		sqimage.setShape(selectionShape);
		showLog("Mouse drag changes chi orientation--click DONE when set");
	} // end doChiStartActions()

	public void doChiDoneActions() {
		allowNoChange();
		allowChiChange = false;
		SqImage sqimage = currentDataFrame.getImagePanel();
		sqimage.removeMouseListener(this);
		sqimage.removeMouseMotionListener(this);
		sqimage.regionDisable();
		notifyParent();
		sqimage.repaintLater();
	} // end doChiDoneActions()

	/**
	 * Start is handled before done, so if both are pending the widget ends inactive. A pending
	 * change only repaints when no done is pending, because the done actions repaint anyway. Drag
	 * and release work comes last.
	 */
	public void checkFlags() {
		if (cleandone) {
			return;
		}
		if (chiStartFlag || chiDoneFlag || chiChangeFlag || mouseDraggedFlag
				|| mouseReleaseFlag) {
			currentDataFrame.resetTimer(); // reset the timer on any pending
											// button or mouse action
		}
		SqImage sqimage = currentDataFrame.getImagePanel();
		if (chiStartFlag) {
			chiStartFlag = false;
			doChiStartActions();
		}

		if (chiDoneFlag) {
			chiDoneFlag = false;
			doChiDoneActions();
		} else if (chiChangeFlag) {
			sqimage.repaintLater();
			chiChangeFlag = false;
		}

		if (mouseDraggedFlag || mouseReleaseFlag) {
			doMouseDraggedAction();
		}
	} // end checkFlags

	protected abstract void localChiChangeActions();

	protected abstract void setDefaultStartingValues();

	protected abstract void doMouseDraggedAction();

	public void mouseClicked(MouseEvent me) {
	}

	/**
	 * A press only affects the shape while range drawing is on, and the updated shape is passed
	 * back to the image.
	 */
	public void mousePressed(MouseEvent me) {

		if (me == null) {
			return;
		}
		Point mousePoint = me.getPoint();
		if (mousePoint == null) {
			return;
		}
		if (rangeDraw) {
			selectionShape.mousePressed(mousePoint, rangeDraw);
			currentDataFrame.getImagePanel().setShape(selectionShape);
		}
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	/**
	 * The release is only recorded here; the work happens on the next checkFlags.
	 */
	public void mouseReleased(MouseEvent me) {
		mouseReleaseFlag = true;
	}

	public void mouseMoved(MouseEvent me) {
	}

	public void mouseDragged(MouseEvent me) {
		if (me == null) {
			return;
		}
		Point mousePoint = me.getPoint();
		if (mousePoint == null) {
			return;
		}
		// Each drag overwrites the flag with the shape's answer, so a false return clears an
		// earlier drag that has not been handled yet.
		mouseDraggedFlag = selectionShape.setMousePosition(mousePoint, rangeDraw);
	}

	/**
	 * Stores the new offset in SqData and passes the change up to the parent panel.
	 */
	protected void officiallySetChi(double c) {
		currentDataFrame.getSqData().setChiOffset(c);
		notifyParent();
	}

	public void notifyParent() {
		if (panelparent != null) {
			panelparent.notifyParent();
		}
	} // end notifyparent()

	/**
	 * The cleandone guard makes this run once. Because checkFlags also returns on cleandone, it
	 * never reaches the references that are nulled here.
	 */
	public void cleanup() {
		if (cleandone) {
			return;
		}
		cleandone = true;
		chiStart.removeActionListener(this);
		chiDone.removeActionListener(this);
		currentDataFrame.getImagePanel().removeMouseListener(this);
		currentDataFrame.getImagePanel().removeMouseMotionListener(this);
		if (chiPropBox != null) {
			chiPropBox.cleanup();
		}
		chiPropBox = null;
		currentDataFrame = null;
		panelparent = null;
	}
} // end class ChiWidget
