/*
 * Lets the user pick one pixel of the loaded image, either by dragging a cursor on the image or by
 * typing X and Y, and shows 2Theta, Q, Qx, Qy and Chi for that pixel along with a blown-up view
 * around it. Start positions the cursor and attaches the field and mouse listeners, and Done
 * detaches them. Every path that moves the cursor (typing, focus loss, dragging, Start) ends in
 * setVals. setVals rewrites curPos and the fields, redraws the cursor and calls sqReset to
 * recompute the readout. curPos is kept in data coordinates and cursorPoint in image coordinates.
 */
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public class SqExamine extends SqPanel
	implements ActionListener, MouseListener, MouseMotionListener,
	FocusListener
{
	private static final long 	serialVersionUID = 85L;
	/**
	 * Position in data coordinates; (-1,-1) marks a cursor that has never been placed, which makes
	 * Start recentre it.
	 */
	private Point2D curPos		= new Point2D.Double(-1.0, -1.0);
	private SqTextArea 		infoArea;
	private SqJButton	 	startEx, doneEx;
	/**
	 * Image-coordinate location of the drawn cursor, as returned by addCursor or set from the
	 * mouse; mousePressed hit-tests against it.
	 */
	private Point2D			cursorPoint = new Point2D.Double(0, 0);
	/**
	 * Set by mousePressed when the press lands on the cursor; dragging moves the cursor only while
	 * this is true.
	 */
	private boolean			inTheCursor = false;
	/**
	 * Remembers that a drag left the image so the "back in box" message is shown once on re-entry
	 * rather than on every move.
	 */
	private boolean			escapeBox = false;
	private SqNumField		xField, yField;
	/**
	 * Square at the origin with the image's side length; drag points outside it are rejected.
	 */
	private Rectangle		imageRect;
	boolean					amIExamining = false;
	private GriddedPanel buttonArea;
	
	public SqExamine(dataFrame parent)
	{
		super();

		currentDataFrame = parent;

		setLayout(null);
		int size = currentDataFrame.getImagePanel().getImageSize();
		imageRect = new Rectangle(size, size);
		SqBlownUpImage blowup = currentDataFrame.getBlownUpImage();
		add(blowup);
		new SqPopup(this, "Examine Panel", "cm_examinepanel.html");

		infoArea = new SqTextArea("Current Position");
		infoArea.setBounds(
			FramePositionRepository.examinePanelInfoXPos,
			FramePositionRepository.examinePanelInfoYPos,
			FramePositionRepository.examinePanelInfoWidth,
			FramePositionRepository.examinePanelInfoHeight);
		add(infoArea);

		buttonArea = new GriddedPanel();
		buttonArea.setBounds(0, 0,
			FramePositionRepository.examinePanelButtonWidth,
			FramePositionRepository.examinePanelButtonHeight);
		add(buttonArea);
		buttonArea.setFill(GridBagConstraints.HORIZONTAL);
		buttonArea.setWeight(1.0, 0.1);

		startEx = new SqJButton("Start",
	"Move Cursor on image to examine a particular part");
		startEx.addActionListener(this);
		buttonArea.addComponentAtPosition(startEx, 0, 0);
		// Start and Done stay disabled until sqReset sees that a file has been read in.
		startEx.setEnabled(false);

		doneEx = new SqJButton("Done",
			"Completed Examination");
		doneEx.addActionListener(this);
		buttonArea.addComponentAtPosition(doneEx, 0, 1);
		doneEx.setEnabled(false);

		String suffixtext="-Pixel to Examine or use Cursor";
		String ftxt = "Enter X" + suffixtext;
		SqLabel xpLabel = new SqLabel("X-Pixel", ftxt);
		buttonArea.addComponentAtPosition(xpLabel, 0, 2);
		// Fields start from curPos (-1,-1) in italic, which marks them as not listening;
		// enableField switches them to roman.
		xField = new SqNumField(curPos.getX(), 0, ftxt);
		xField.biggerFont();
		xField.setItalic();
		buttonArea.addComponentAtPosition(xField, 0, 3);
		ftxt = "Enter Y" + suffixtext;
		SqLabel ypLabel = new SqLabel("Y-Pixel", ftxt);
		buttonArea.addComponentAtPosition(ypLabel, 0, 4);
		yField = new SqNumField(curPos.getY(), 0, ftxt);
		yField.biggerFont();
		yField.setItalic();
		buttonArea.addComponentAtPosition(yField, 0, 5);
		buttonArea.addSpaceAtBottomRight();
		
		sqReset();
	}
	
	public boolean getCurrentlyExamining(){ return amIExamining;}
	
	public void notifyParent(){ currentDataFrame.notifyParent();}

	/**
	 * Both Enter (action) and leaving the field (focus lost) feed checkFieldChanged, so either
	 * commits a typed coordinate.
	 */
	private void enableField(SqNumField field)
	{
		field.addActionListener(this);
		field.addFocusListener(this); 
		field.setRoman();
	}
	/**
	 * The mask editor is turned off so that mouse presses and drags on the image drive this cursor
	 * instead.
	 */
	private void enableFields(SqImage sqimage)
	{
		enableField(xField);
		enableField(yField);
		sqimage.turnOffMaskEditor();
		sqimage.addMouseListener(this);
		sqimage.addMouseMotionListener(this);
	}
	private void disableField(SqNumField field)
	{
		field.removeActionListener(this);
		field.removeFocusListener(this);
		field.setItalic();
	}
	private void disableFields(SqImage sqimage)
	{
		disableField(xField);
		disableField(yField);
		sqimage.removeMouseListener(this);
		sqimage.removeMouseMotionListener(this);
	}

	/**
	 * All examine listeners are detached while the fields are rewritten and the cursor is redrawn,
	 * then re-attached, so each listener ends up registered exactly once.
	 */
	private void setVals(Point2D p)
	{
		SqImage sqimage = currentDataFrame.getImagePanel();
		disableFields(sqimage);
		curPos.setLocation(p.getX(), p.getY());
		xField.resetValue(p.getX());
		yField.resetValue(p.getY());
		cursorPoint = sqimage.addCursor(
			currentDataFrame.getConversionCalculator().datToImConvert(curPos));
		enableFields(sqimage);
		sqReset();
	}

	/**
	 * Runs the one-time button enabling even when not examining, but builds the readout only while
	 * examining. selectAll followed by safelyReplaceSelection replaces the whole text. Chi is
	 * passed through Math.toDegrees, so the value is treated as radians.
	 */
	public void sqReset()
	{
		SqData sqdata = currentDataFrame.getSqData();
		if(!componentsEnabledYet && sqdata.fileReadIn()){
			doneEx.setEnabled(true);
			startEx.setEnabled(true);
			componentsEnabledYet = true;
		}
		if(!amIExamining)
			return;

		SqBlownUpImage blowup = currentDataFrame.getBlownUpImage();

		infoArea.selectAll();

		Point2D qxqy = sqdata.getQxQy(curPos);
		SqNumberFormatter fltNumberFormat = new SqNumberFormatter(5);

		infoArea.safelyReplaceSelection("2Theta = " +
			fltNumberFormat.format(sqdata.getTtheta(curPos)) +
			"      Q = " +
			fltNumberFormat.format(sqdata.getQ(curPos)) + "\n" +
			"Qx = " +
			fltNumberFormat.format(qxqy.getX()) +
			"          " +
			"Qy = " +
			fltNumberFormat.format(qxqy.getY()) + "\n" +
			"Chi = " +
			fltNumberFormat.format(Math.toDegrees(sqdata.getChi(curPos))));
		blowup.setCenterPoint(curPos);
		blowup.recalc();
		blowup.repaint();
	}

	/**
	 * Data extents and size seen at the last Start; any change means different data is loaded, so
	 * Start recentres the cursor.
	 */
	private double oldMaxVal = -1.0;
	private double oldMinVal = -1.0;
	private int oldSize = -1;

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		SqData sqdata = currentDataFrame.getSqData();
		Point2D dataCenter = sqdata.getDataCen();
		SqImage sqimage = currentDataFrame.getImagePanel();

		if(source == startEx)
		{
			if(!sqdata.fileReadIn())
			{
				showRedLog("No file open");
				return;
			}

			// Example: with the data centre at (512,512), a new file or a never-placed cursor puts
			// curPos at (487,487). Otherwise the previous position is kept.
			boolean repos = false;
			int dataSize = sqdata.getSize();
			if((sqdata.maxVal() != oldMaxVal)
				|| (sqdata.minVal() != oldMinVal)
				|| (dataSize != oldSize))
			{
				oldMaxVal = sqdata.maxVal();
				oldMinVal = sqdata.minVal();
				oldSize = dataSize;
				repos = true;
			}

			if(curPos.getX() < 0 && curPos.getY() < 0)
				repos = true;

			if(repos)
				curPos.setLocation(
					dataCenter.getX() - 25, dataCenter.getY() - 25);
			cursorPoint = sqimage.addCursor(
				currentDataFrame.getConversionCalculator().datToImConvert(curPos));
			// Removing before adding keeps a repeated Start from registering the listeners twice.
			disableFields(sqimage);
			enableFields(sqimage);
			setVals(curPos);
			sqimage.repaintLater();
			showLog("Drag cursor or type in x,y pixels to examine region");
			currentDataFrame.getBlownUpImage().setActive(true);
			amIExamining = true;
			sqReset();
		}
		else if (source == doneEx)
		{
			doneExAction();
		}
		else
		{
			checkFieldChanged(source);
		}
	}
	/**
	 * The current coordinate is the fallback for getIntVal, and only the edited axis changes.
	 * Example: typing 300 into X with curPos (487,487) gives (300,487). Sources other than the two
	 * fields are ignored.
	 */
	private void checkFieldChanged(Object source)
	{
		if( source == xField){
			curPos.setLocation(
				xField.getIntVal((int)curPos.getX()), curPos.getY());
			setVals(curPos);
		}else if( source == yField){
			curPos.setLocation(
				curPos.getX(), yField.getIntVal((int)curPos.getY()));
			setVals(curPos);
		}
	}

	private void doneExAction()
	{
		// Returns early when idle, so tabChanged can call this at any time.
		if(!amIExamining)
			return;
		SqImage sqimage = currentDataFrame.getImagePanel();
		sqimage.regionDisable();
		disableFields(sqimage);
		sqimage.repaintLater();
		currentDataFrame.getBlownUpImage().setActive(false);
		currentDataFrame.getBlownUpImage().repaint();
		amIExamining = false;
		showLog("Done with Examination");
	}

	public void tabChanged(){ doneExAction(); }
	public void focusGained(FocusEvent e){}
	public void focusLost(FocusEvent e)
	{
		checkFieldChanged(e.getSource());
	}
	public void mouseClicked(MouseEvent me){}
	public void mousePressed(MouseEvent me)
	{
		if( me == null )
			return;
		Point mousePoint = me.getPoint();
		if( mousePoint == null)
			return;
		// Hit-tests the press against the control-point area around the cursor, then tells the
		// image whether the cursor was grabbed so it can redraw it.
		if( (new SqControlPoint(cursorPoint)).contains(mousePoint))
				inTheCursor = true;
		else
			inTheCursor = false;
		currentDataFrame.getImagePanel().setFoundCursor(inTheCursor, 0);
		currentDataFrame.getImagePanel().repaintLater();
	}
	public void mouseEntered(MouseEvent me){}
	public void mouseExited(MouseEvent me){}
	public void mouseReleased(MouseEvent me){}
	public void mouseMoved(MouseEvent me){}
	public void mouseDragged(MouseEvent me)
	{
		if(!inTheCursor)
			return;
		if( me == null )
			return;
		Point mousePoint = me.getPoint();
		if( mousePoint == null)
			return;
		if(!imageRect.contains(mousePoint)){
			showRedLog("Cursor out of box!");
			escapeBox = true;
			return;
		}
		else if(escapeBox){
			escapeBox = false;
			showLog("That's better, cursor back in box");
		}

		// The mouse position is converted from image to data coordinates for curPos, while
		// cursorPoint takes the raw image position directly.
		java.awt.geom.Point2D.Double mouseDoublePoint = 
			new java.awt.geom.Point2D.Double();
		mouseDoublePoint.setLocation(
			me.getPoint().getX(), me.getPoint().getY());
		curPos.setLocation(
			currentDataFrame.getConversionCalculator().imToDatConvert(mouseDoublePoint));
		cursorPoint.setLocation(
			me.getPoint().getX(), me.getPoint().getY());
		setVals(curPos);
		currentDataFrame.getImagePanel().repaintLater();
		sqReset();
	}

	public void cleanup()
	{
		// Runs only once. Listeners are removed before the references are dropped so the image
		// stops calling into this panel.
		if(cleandone)
			return;
		cleandone = true;
		startEx.removeActionListener(this);
		doneEx.removeActionListener(this);
		disableFields(currentDataFrame.getImagePanel());
		buttonArea.removeAll();
		buttonArea = null;
		currentDataFrame = null;
	}
}
