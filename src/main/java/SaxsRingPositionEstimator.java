/*
 * Lets the user place one draggable control point per Bragg ring on the image before calibration.
 * addWizardContent seeds the points, and startMice registers this object as mouse and motion
 * listener on the image panel and hands the panel the same controlPoint array as its cursors.
 * mousePressed flags which cursors lie under the press, and mouseDragged moves the first flagged
 * one. Cancel, back, finish, cleanup and next all call killMice to detach the listeners, while
 * localNotifyReturned calls startMice again with the unchanged array, so positions survive a
 * return. On next, the points go to the parent, which orders them.
 */
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

import javax.swing.JCheckBox;

class SaxsRingPositionEstimator extends SqFitCalibWizard implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 97;
	private SqLabel queryLabel;
	private SqPopup saxsControlPopup;
	private Point2D[] controlPoint;
	private boolean miceActive = false;
	private JCheckBox autoZoomBox;

	public SaxsRingPositionEstimator() {
	}

	@Override
	protected void addWizardContent() {
		// turn the beam center off
		SqBeamCenter sqcenter = new SqBeamCenter(currentDataFrame, this);
		if (sqcenter.isActive())
			sqcenter.setActive(false);
		int imagesize = currentDataFrame.getImagePanel().getImageSize();
		// imagesize / 4 is integer division done before widening, so a size of 1023 gives 255.0;
		// for 1024 the row sits at y = 256 and the points spread over x from 0 to 768.
		double sizeOverFour = imagesize / 4;
		double threeSizeOverFour = 3.0 * sizeOverFour;
		double huge = imagesize * 10;
		int nRing = sqParent.getNRing();
		controlPoint = new Point2D.Double[nRing];
		// disabled rings get control points far outside the image
		for (int i = 0; i < nRing; i++)
			if (sqParent.getBraggRing(i).getIsEnabled())
				controlPoint[i] = new Point2D.Double((i + 0.5)
						* threeSizeOverFour / nRing, sizeOverFour);
			else
				controlPoint[i] = new Point2D.Double(huge, huge);
		// startMice must run after controlPoint is filled, because addCursors receives the array
		// itself.
		startMice();
		queryLabel = newLabel(
				" Drag the control points so each lies on top of a different Bragg Ring",
				1, 1, 3);

		saxsControlPopup = new SqPopup(queryLabel, "Identify Reflections",
				"cm_saxscont.html");

		newLabel(
				" that you have selected for calibration (in any order).", 1, 2, 3);
		autoZoomBox = new JCheckBox("Enable autozoom (encouraged)");
		autoZoomBox.setSelected(true);
		contentPanel.addComponentAtPositionAndWidth(autoZoomBox, 2, 3, 1);
	}

	private void startMice() {
		SqImage sqimage = currentDataFrame.getImagePanel();
		sqimage.turnOffMaskEditor();
		sqimage.stopZoomScroll();
		sqimage.addMouseListener(this);
		sqimage.addMouseMotionListener(this);
		sqimage.addCursors(controlPoint);
		miceActive = true;
		sqimage.repaintLater();
	}

	private void killMice() {
		SqImage sqimage = currentDataFrame.getImagePanel();
		sqimage.removeMouseListener(this);
		sqimage.removeMouseMotionListener(this);
		sqimage.regionDisable();
		miceActive = false;
		sqimage.repaintLater();
	}

	@Override
	public void mousePressed(MouseEvent me) {
		if (!checkGoodMouse(me))
			return;
		Point mousePoint = me.getPoint();
		SqImage sqimage = currentDataFrame.getImagePanel();
		// Every ring is tested and its flag set or cleared, so a press that misses every hit area
		// clears all flags and later drags move nothing.
		for (int i = 0; i < sqParent.getNRing(); i++)
			if (new SqControlPoint(controlPoint[i]).contains(mousePoint))
				sqimage.setFoundCursor(true, i);
			else
				sqimage.setFoundCursor(false, i);
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}

	public void mouseMoved(MouseEvent me) {
	}

	public void mouseDragged(MouseEvent me) {
		if (!checkGoodMouse(me))
			return;
		Point mousePoint = me.getPoint();
		SqImage sqimage = currentDataFrame.getImagePanel();
		// Only the lowest-index flagged cursor moves, and the return ends the loop, so overlapping
		// points under one press are not dragged together.
		for (int i = 0; i < sqParent.getNRing(); i++)
			if (sqimage.getFoundCursor(i)) {
				controlPoint[i].setLocation(mousePoint.getX(), mousePoint.getY());
				sqimage.setCursorLocations(controlPoint);
				sqimage.repaintLater();
				return;
			}
	}

	@Override
	protected String getWizardTitle() {
		return new String(calibrationString
				+ "Determine Approximate Positions of Bragg Rings");
	}

	@Override
	public void localNotifyCancelled() {
		killMice();
	}

	@Override
	public void localBackButtonAction() {
		killMice();
	}

	@Override
	public void localSqReset() {
	}

	@Override
	protected void localStartNextWizard() {
		// Listeners are removed first so later presses on the image no longer move these points;
		// the parent then sorts them, and the ring counter restarts at 0 for the next step.
		killMice();
		sqParent.setControlPoint(controlPoint);
		sqParent.orderControlPoints();
		sqParent.setNextRingNumber(0);
		sqParent.setAutoZoom(autoZoomBox.isSelected());
		notifyParent();
		advanceToNextWizard();
	}

	@Override
	public void localExecuteFinishedAction() {
		killMice();
	}

	@Override
	public void localNotifyReturned() {
		startMice();
	}

	@Override
	public void localReGainFocus() {
	}

	@Override
	protected void checkLocalFlags() {
		// Restores the cursors if the panel has lost them while this step still listens, passing
		// the same array so positions carry on.
		if (miceActive && (!currentDataFrame.getImagePanel().areThereCursors()))
			currentDataFrame.getImagePanel().addCursors(controlPoint);
	}

	@Override
	protected void executeActionOrFocus(Object s) {
	}

	@Override
	protected void localCleanup() {
		// queryLabel is null if addWizardContent never ran, so the popup removal is skipped in
		// that case.
		if (queryLabel != null)
			queryLabel.removeMouseListener(saxsControlPopup);
		currentDataFrame.getImagePanel().removeMouseListener(this);
		currentDataFrame.getImagePanel().removeMouseMotionListener(this);
		queryLabel = null;
		saxsControlPopup = null;
		killMice();
	}
}
