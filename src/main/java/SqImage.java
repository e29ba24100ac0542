/*
 * Displays a data image in a frame and paints overlays on top of it: a beam-centre marker, dashed
 * circles, a labelled grid, a selection shape or cursors, the file name and q and 2θ scale bars.
 * Recomputation goes through recalc, which runs executeZoom either inline or on a worker thread.
 * executeZoom zooms the data, places the marker at the beam centre, sizes the scale bars and
 * colours the image; drawTheData then paints the result. Wheel and drag handlers only record a
 * pending zoom or pan in shared fields, and checkFlags later clamps and applies it and triggers a
 * recalc. Several setters also append a command line to the batch log through writeToBatch.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;

public class SqImage extends SqRealImage implements ActionListener, ImageObserver, MouseListener, MouseMotionListener, MouseWheelListener {
    private static final long serialVersionUID = 136l;
    protected boolean writeName = false;
    protected boolean scaleBarEnabled = false;
    protected boolean forceDelta = false;
    private boolean allowedToShowPowderRings = false;
    /**
     * Point cursors and selectionShape are never both set: addCursors and setShape each call
     * regionDisable first. drawTheData draws the shape in preference to the cursors.
     */
    protected SqCursor[] cursorPoints;
    /**
     * Only the first ncircleshapes entries are drawn, so the array may be longer than the count
     * given to addQCircles.
     */
    protected DashedCircle[] circleshapes = null;
    protected int ncircleshapes = 0;
    /**
     * whiteX and blackX hold the beam-centre marker and are rebuilt by each setImageQCenter call.
     * White is drawn first and black second, so the black segments, offset by one scaled pixel,
     * outline the white ones.
     */
    protected GeneralPath whiteX = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
    protected GeneralPath blackX = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 8);
    protected GeneralPath scaleBarPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
    protected GeneralPath gridPath = null;
    protected VectorString[] vectorString;
    protected SelectionShape selectionShape;
    /**
     * The scale-bar labels are static, so every instance shares the labels last computed by any
     * image. The pixel lengths beside them are per instance.
     */
    private static String qScaleString;
    private static String tthScaleString;
    private double qPixelsDist;
    private double tthPixelsDist;
    protected JButton contourApplyButton;
    protected Font labelFont = SqFont.bigFont;
    protected Font superScriptFont = SqFont.medFont;
    protected Font titleFont = SqFont.titleFont;
    protected FontMetrics labelFontMetrics;
    protected FontMetrics titleFontMetrics;
    protected FontMetrics superscriptFontMetrics;
    /**
     * Base offsets for the marker geometry. setImageQCenter multiplies each by widgetScaleFactor,
     * so a factor of 2 turns the 10-pixel arrow shaft into 20 pixels.
     */
    protected double ONE = 1.0;
    protected double MONE = -1.0;
    protected double FOUR = 4.0;
    protected double MFOUR = -4.0;
    protected double FIVE = 5.0;
    protected double MFIVE = -5.0;
    protected double EIGHT = 8.0;
    protected double MEIGHT = -8.0;
    protected double SIX = 6.0;
    protected double MSIX = -6.0;
    protected double TEN = 10.0;
    protected double MTEN = -10.0;
    /**
     * The four matrices are rotations by 0, 90, 180 and 270 degrees, applied by drawSegMatrix. For
     * example, MATRIXONE maps the offset (10, 0) to (0, -10), which is upward on screen because y
     * grows downward.
     */
    protected static final double MATRIXZERO[][] = { { 1.0, 0.0 }, { 0.0, 1.0 } };
    protected static final double MATRIXONE[][] = { { 0.0, 1.0 }, { -1.0, 0.0 } };
    protected static final double MATRIXTWO[][] = { { -1.0, 0.0 }, { 0.0, -1.0 } };
    protected static final double MATRIXTHREE[][] = { { 0.0, -1.0 }, { 1.0, 0.0 } };
    protected boolean anyFileOpened = false;
    protected boolean isPhysicalImage;
    /**
     * Scales the marker offsets, the overlay stroke width and the size of the selection control
     * points.
     */
    protected float widgetScaleFactor = 1;
    protected static final double DEFAULTYFILENAMEFRACTION = 0.06;
    /**
     * Baseline of the file-name label, set to 0.06 of imagesize in setUpImage. With imagesize 600
     * that is 36 pixels from the top.
     */
    protected double fileNameYPosition;

    public SqImage(dataFrame CDF, JFrame jf, int size) {
	super(CDF, jf, size);
	// Images built by this constructor are always physical, so they get the popup and the mouse
	// listeners.
	isPhysicalImage = true;
	setUpImage();
    }

    public SqImage(dataFrame CDF, JFrame jf, int size, boolean physical) {
	super(CDF, jf, size);
	isPhysicalImage = physical;
	setUpImage();
    }

    /**
     * setDefaultQCenter runs first because it builds the marker paths and reads the WAXS mode from
     * the data frame's SqData. The contour button must be fetched before setContourColor, which
     * reads colours from sqcontour. Non-physical images get no popup and no mouse listeners, so
     * they never receive zoom or pan input.
     */
    protected void setUpImage() {
	setDefaultQCenter();
	sqcontour = currentDataFrame.getSqContour();
	contourApplyButton = sqcontour.getApplyButton();
	contourApplyButton.addActionListener(this);
	setContourColor();
	labelFontMetrics = getFontMetrics(labelFont);
	titleFontMetrics = getFontMetrics(titleFont);
	superscriptFontMetrics = getFontMetrics(superScriptFont);
	if (isPhysicalImage) {
	    new SqPopup(this, "Image Window", "cm_sqimage.html");
	}
	regionDisable();

	if (isPhysicalImage) {
	    addMouseListener(this);
	    addMouseMotionListener(this);
	    addMouseWheelListener(this);
	}
	fileNameYPosition = DEFAULTYFILENAMEFRACTION * imagesize;
    }

    public SqContour getSqcontour() {
	return sqcontour;
    }

    /**
     * Sets the mask state. Calls recalculateWithNewData if the current mask state does not match requested
     * state. Calls sqrecolor.
     */
    public void setShowMask(boolean showMask) {
	// Auto recalculation is switched off during the reload so that recalculateWithNewData keeps
	// the current colour scale once any file has been opened. The previous setting is restored
	// afterwards. The image is recoloured even when the mask state did not change.
	boolean oldMask = currentlyShowingMask;
	currentlyShowingMask = showMask;
	boolean oldAuto = autoRecalcEnabled;
	autoRecalcEnabled = false;
	if (oldMask != currentlyShowingMask) {
	    recalculateWithNewData();
	}
	autoRecalcEnabled = oldAuto;
	sqrecolor();
    }

    /**
     * True while a mask editor is attached through addMaskMouse. turnOffMaskEditor only asks the
     * data frame to stop editing in that state.
     */
    private boolean isMaskEditorListening = false;

    /**
     * turns off the mask editor
     */
    public void turnOffMaskEditor() {
	if (isMaskEditorListening) {
	    currentDataFrame.stopMaskEditing();
	}
    }

    /**
     * Adds the mask editor as a mouse listener on this image.
     */
    public void addMaskMouse(SqMaskEditor me) {
	// The editor is added as an extra listener, so this image's own mouse handlers keep receiving
	// the same events.
	isMaskEditorListening = true;
	this.addMouseListener(me);
	this.addMouseMotionListener(me);
    }

    /**
     * Break handshake between us and mask editor.
     */
    public void removeMaskMouse(SqMaskEditor me) {
	isMaskEditorListening = false;
	this.removeMouseListener(me);
	this.removeMouseMotionListener(me);
    }

    public void mouseMoved(MouseEvent me) {
	return;
    }

    /**
     * Pending wheel-zoom and drag-pan state. The event handlers fill it and checkFlags consumes
     * it. mouseStartingData and mouseDraggedData are positions in data coordinates, and oldZoomCen
     * is the zoom centre at the start of the current pan step.
     */
    private boolean zoomValueChangedFlag = false;
    private boolean mouseDraggedFlag = false;
    private double newZoomVal;
    private Point2D oldZoomCen, mouseStartingData, mouseDraggedData;

    /**
     * Only records the latest drag position in data coordinates and raises mouseDraggedFlag. The
     * pan itself happens in checkFlags. Drags that leave the image are ignored, so the last
     * in-image position stays pending.
     */
    public void mouseDragged(MouseEvent me) {
	if (localCleanDone)
	    return;
	if (me == null) {
	    return;
	}
	if (!getZoomAndScrollAllowed()) {
	    return;
	}
	if (!isInImage(me.getPoint())) {
	    return;
	}
	mouseDraggedFlag = true;
	Point2D zc = currentDataFrame.getSqData().getZoomCen();
	oldZoomCen = new Point2D.Double(zc.getX(), zc.getY());
	mouseDraggedData = currentDataFrame.getConversionCalculator().imToDatConvert(
		new Point2D.Double(me.getPoint().getX(), me.getPoint().getY()));
    }

    public void mouseClicked(MouseEvent me) {
	if (localCleanDone)
	    return;
	if (me == null) {
	    return;
	}
	// Clicks delivered here from another component, such as the mask editor's, do not select the
	// frame.
	if (me.getComponent() == this) {
	    currentDataFrame.notifyFrameSelected(thisFrame.getTitle());
	}
    }

    /**
     * Selecting the frame happens even when zoom and scroll are disabled. Recording the pan start
     * does not.
     */
    public void mousePressed(MouseEvent me) {
	if (me == null) {
	    return;
	}
	if (localCleanDone)
	    return;
	if (me.getComponent() == this) {
	    currentDataFrame.notifyFrameSelected(thisFrame.getTitle());
	}
	if (!getZoomAndScrollAllowed()) {
	    return;
	}
	Point2D zc = currentDataFrame.getSqData().getZoomCen();
	oldZoomCen = new Point2D.Double(zc.getX(), zc.getY());
	mouseStartingData = currentDataFrame.getConversionCalculator().imToDatConvert(
		new Point2D.Double(me.getPoint().getX(), me.getPoint().getY()));
    }

    public void mouseExited(MouseEvent me) {
	return;
    }

    public void mouseEntered(MouseEvent me) {
	return;
    }

    /**
     * Clearing all three points makes checkFlags skip any pan still pending from this drag.
     */
    public void mouseReleased(MouseEvent me) {
	oldZoomCen = null;
	mouseStartingData = null;
	mouseDraggedData = null;
    }

    /**
     * Each event starts from the current zoomVal, not from an earlier pending value. If two wheel
     * events arrive before checkFlags runs, only the last one takes effect. Rotating away from the
     * user (positive notches) divides by SCROLLZOOMINCREMENT once per notch, and rotating toward
     * the user multiplies. For example, 2 notches give zoomVal divided by the increment squared.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
	if (localCleanDone)
	    return;
	if (!getZoomAndScrollAllowed()) {
	    return;
	}
	int notches = e.getWheelRotation();
	if (notches == 0) {
	    return;
	}
	newZoomVal = zoomVal;
	zoomValueChangedFlag = true;
	if (notches > 0) {
	    for (int i = 0; i < notches; i++) {
		newZoomVal /= SqZoom.SCROLLZOOMINCREMENT;
	    }
	    return;
	}
	notches = -notches;
	for (int i = 0; i < notches; i++) {
	    newZoomVal *= SqZoom.SCROLLZOOMINCREMENT;
	}
	return;
    }

    public void actionPerformed(ActionEvent e) {
	Object s = e.getSource();
	if (s == contourApplyButton) {
	    // For each contour this writes a line like "SETCONTOUR 1 <value> 255 0 0", with a 1-based
	    // index, after an NCONTOUR line giving the count.
	    SqNumberFormatter nf = new SqNumberFormatter(5);
	    Color c;
	    String batchString;
	    int ncontour = sqcontour.getNumContours();
	    writeToBatch("NCONTOUR " + ncontour);
	    int[] contourVals = sqcontour.getContourValueArray();
	    for (int i = 0; i < ncontour; i++) {
		// A null colour throws inside the try block, so that contour's SETCONTOUR line is skipped
		// and the loop goes on with the next one.
		try { // may be null
		    c = sqcontour.getColor(i);
		    batchString = "SETCONTOUR " + (i + 1);
		    batchString = batchString.concat(" " + nf.format(contourVals[i]));
		    batchString = batchString.concat(" " + c.getRed());
		    batchString = batchString.concat(" " + c.getGreen());
		    batchString = batchString.concat(" " + c.getBlue());
		    writeToBatch(batchString);
		} catch (NullPointerException e1) {
		}
	    }
	    contourVals = null;
	    // The contours only change the displayed image in contour mode, so in other modes the
	    // batch lines are written without any recomputation.
	    if (contourMode) {
		recalc();
	    }
	    return;
	}
    }

    public void setPowderRingsEnabled(boolean enabled) {
	allowedToShowPowderRings = enabled;
	return;
    }

    public boolean getPowderRingsEnabled() {
	return allowedToShowPowderRings;
    }

    /**
     * Builds an 8-bit palette for contour display. Entries 0 to getMaxContours()-1 take the
     * contour colours, and every later entry up to TWOFIFTYSIX is set to byte -1, which
     * IndexColorModel reads as 255, giving white. This requires that the maximum contour count is
     * no larger than TWOFIFTYSIX and the r, g, b arrays.
     */
    public void setContourColor() {
	int ncontour = sqcontour.getMaxContours();
	int i = 0;
	for (i = 0; i < ncontour; i++) {
	    Color c = sqcontour.getColor(i);
	    r[i] = (byte) c.getRed();
	    g[i] = (byte) c.getGreen();
	    b[i] = (byte) c.getBlue();
	}
	for (; i < TWOFIFTYSIX; i++) {
	    r[i] = -1;
	    g[i] = -1;
	    b[i] = -1;
	}
	icmContour = new IndexColorModel(8, TWOFIFTYSIX, r, g, b);
    }

    public GeneralPath getGridPath() {
	return gridPath;
    }

    public VectorString[] getVectorString() {
	return vectorString;
    }

    public SelectionShape getSelectionShape() {
	return selectionShape;
    }

    /**
     * Paints the scaled image and then, if withOverlay is set, draws the overlays in this order:
     * marker, circles, grid, labels, shape or cursors, file name, scale bars. Later items are
     * drawn over earlier ones. If drawImage throws, nothing at all is painted.
     */
    protected void drawTheData(Graphics g, boolean withOverlay) {
	if (localCleanDone)
	    return;
	try {
	    g.drawImage(scaledImage, 0, 0, this);
	} catch (Exception e) {
	    return;
	}

	if (!withOverlay)
	    return;

	// Thread.interrupted also clears the thread's interrupt status, so the check consumes the
	// interrupt while skipping the overlays.
	if (java.lang.Thread.interrupted()) {
	    return;
	}
	Graphics2D g2 = (Graphics2D) g;
	g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	Color whiteColor = Color.white;
	Color blackColor = Color.black;
	g2.setStroke(new BasicStroke(widgetScaleFactor));
	g2.setPaint(whiteColor);
	g2.draw(whiteX);
	g2.setPaint(blackColor);
	g2.draw(blackX);
	if (ncircleshapes > 0) {
	    for (int i = 0; i < ncircleshapes; i++) {
		circleshapes[i].drawShape(g2, this);
	    }
	}
	g2.setPaint(whiteColor);
	g2.setFont(labelFont);
	if (gridPath != null) {
	    displayGridPath(g2);
	}
	if (vectorString != null && vectorString.length > 0) {
	    float x;
	    for (int j = 0; j < vectorString.length; j++) {
		if (vectorString[j] == null) {
		    continue;
		}
		// Each label is centred horizontally on its x, measured with the label font, which is the
		// font set on g2 just above.
		x = (float) (vectorString[j].x - (labelFontMetrics.stringWidth(vectorString[j].drawString) / 2.0));
		g2.drawString(vectorString[j].drawString, x, vectorString[j].y);
	    }
	}
	if (selectionShape != null) {
	    GeneralPath shapePath = selectionShape.getPath(this);
	    if (shapePath != null) {
		colorPath(shapePath, g2);
	    }
	} else if (cursorPoints != null) {
	    for (int i = 0; i < cursorPoints.length; i++) {
		if (cursorPoints[i] != null) {
		    cursorPoints[i].draw(g2);
		}
	    }
	}

	if (writeName) {
	    SqData sqdata = currentDataFrame.getSqData();
	    if (sqdata != null && sqdata.fileReadIn()) {
		g2.setPaint(Color.white);
		g2.setFont(titleFont);
		String name = sqdata.shortFileName();
		float x = (float) ((imagesize - titleFontMetrics.stringWidth(name)) / 2.0);
		g2.drawString(name, x, (float) (fileNameYPosition));
	    }
	}
	if (scaleBarEnabled) {
	    // Both labels are filled only by figureOutScaleBars. Until it has run with the scale bar
	    // enabled, no bar is drawn.
	    if (qScaleString == null || tthScaleString == null) {
		return;
	    }
	    g2.setPaint(Color.white);
	    g2.setFont(titleFont);
	    scaleBarPath.reset();
	    // Worked example with imagesize 1000 and qPixelsDist 80: the q bar runs from x 560 to 640
	    // at y 900. Each bar is two lines one pixel apart, which makes it thicker. The label sits
	    // 5 × sizeMultiplier above the bar, and the "-1" superscript sits 5 × sizeMultiplier above
	    // the label.
	    double yLine = (0.9 * imagesize);
	    double centerX = 0.6 * imagesize;
	    double startX = centerX - (qPixelsDist / 2.0);
	    double endX = startX + qPixelsDist;
	    float multiplier = FramePositionRepository.sizeMultiplier;
	    scaleBarPath.moveTo(startX, yLine);
	    scaleBarPath.lineTo(endX, yLine);
	    scaleBarPath.moveTo(startX, yLine + 1);
	    scaleBarPath.lineTo(endX, yLine + 1);
	    float yOffset = (float) (5.0 * multiplier);
	    float yLabel = (float) (yLine - yOffset);
	    float ySuper = (yLabel - yOffset);
	    String minusOneSuper = "-1";
	    // The q label and its superscript are centred together on the bar. The superscript starts
	    // where the title-font width of the label ends.
	    float x = (float) (centerX - ((titleFontMetrics.stringWidth(qScaleString) + superscriptFontMetrics
		    .stringWidth(minusOneSuper)) / 2.0));
	    g2.drawString(qScaleString, x, yLabel);
	    g2.setFont(superScriptFont);
	    x += titleFontMetrics.stringWidth(qScaleString);
	    g2.drawString(minusOneSuper, x, ySuper);

	    // The 2θ bar starts 30 × sizeMultiplier to the right of the q bar's end. The shared path
	    // is stroked only once, after both bars have been added to it.
	    startX = endX + (30.0 * multiplier);
	    endX = startX + tthPixelsDist;
	    centerX = (startX + endX) / 2.0;
	    scaleBarPath.moveTo(startX, yLine);
	    scaleBarPath.lineTo(endX, yLine);
	    scaleBarPath.moveTo(startX, yLine + 1);
	    scaleBarPath.lineTo(endX, yLine + 1);
	    g2.draw(scaleBarPath);
	    x = (float) (centerX - (titleFontMetrics.stringWidth(tthScaleString) / 2.0));
	    g2.setFont(titleFont);
	    g2.drawString(tthScaleString, x, yLabel);
	} // scale bar enabled
    }

    /**
     * Draws the shape outline, then fills a control point at each end point. The end point at the
     * selected index is red and all others are blue. A null end point throws inside the loop and
     * is skipped.
     */
    protected void colorPath(GeneralPath path, Graphics2D g2) {
	g2.draw(path);
	if (selectionShape == null) {
	    return;
	}
	Point2D[] endPoints = selectionShape.getEndPoints();
	if (endPoints == null) {
	    return;
	}
	for (int i = 0; i < endPoints.length; i++) {
	    if (selectionShape.getSelectedIndex() == i) {
		g2.setPaint(Color.red);
	    } else {
		g2.setPaint(Color.blue);
	    }
	    try {
		g2.fill(new SqControlPoint(endPoints[i], widgetScaleFactor));
	    } catch (NullPointerException e) {
	    }
	}
    }

    /**
     * dataExist is cleared first, so every early return leaves it false. With no file read in, a
     * spiral is drawn instead. The colour scale is reset only for the first file ever opened, or
     * when auto recalculation is enabled; otherwise the user's scale survives new data. The final
     * recalc now finds dataSize equal to the data size, so it does not loop back here.
     */
    public void recalculateWithNewData() {
	SqData sqdata = currentDataFrame.getSqData();
	dataExist = false;
	if (sqdata == null) {
	    return;
	}
	if (!sqdata.fileReadIn()) {
	    drawSpiral();
	    return;
	}
	currentDataFrame.getCalibPanel().stopAnyCalibrations();
	dataSize = sqdata.getSize();
	if (dataSize <= 0)
	    return;
	dataExist = true;
	conversionCalculator.recalculateWithNewData();
	fileMaxValue = sqdata.maxVal();
	double thirdMax = sqdata.thirdMax();
	fileAverageValue = sqdata.averageVal();
	fileMinValue = sqdata.minVal();
	oldColorScale = -1;
	if (!anyFileOpened || autoRecalcEnabled) {
	    setSensibleScale(fileMinValue, fileAverageValue, thirdMax, defaultSmallestDelta);
	}
	sqcontour.setMax(thirdMax);
	setDefaultQCenter();
	recalc();
	anyFileOpened = true;
    }

    public void setRecalcEnabled(boolean enabled) {
	autoRecalcEnabled = enabled;
    }

    public boolean getRecalcEnabled() {
	return autoRecalcEnabled;
    }

    /**
     * A change in data size sends the call through recalculateWithNewData, which calls back here
     * once the sizes match. In threaded mode the previous worker is interrupted and waited for
     * before a new one starts, so at most one executeZoom runs at a time from this method.
     */
    public void recalc() {
	if (!enableFciDisplay)
	    return;
	if (dataSize != currentDataFrame.getSqData().getSize()) {
	    recalculateWithNewData();
	    return;
	}
	writeToBatch("COMMENT Only need to recalculate image after all changes made.");
	writeToBatch("RECALCIMAGE");
	if (!allowThreadedCalculations) {
	    executeZoom(false);
	    return;
	}
	if (imageWorker != null) {
	    imageWorker.interrupt();
	    imageWorker.join();
	}
	imageWorker = new SwingWorker() {
	    public Object construct() {
		return executeZoom(true);// zooms, colors, draws
	    }
	};
	imageWorker.start();
    }

    /**
     * Steps: refresh the contour palette, reset the marker to the default centre in WAXS mode,
     * zoom, move the marker to the beam centre in image coordinates, size the scale bars, then
     * colour. An interrupt is checked only before colouring, the last expensive step. Any
     * exception is printed and "" is returned instead of "done".
     */
    protected String executeZoom(boolean isThread) {
	try {
	    beQuietImZooming = true;
	    if (contourMode)
		setContourColor();
	    SqData sqdata = currentDataFrame.getSqData();
	    if (sqdata.getWaxsMode()) {
		setDefaultQCenter();
	    }
	    zoompack(imagesize, trueImageCenter, sqdata.getZoomCen(), contourMode, true);
	    setImageQCenter(conversionCalculator.datToImConvert(sqdata.getBeamCen()));
	    figureOutScaleBars();

	    if (isThread && java.lang.Thread.interrupted()) {
		return "";
	    }
	    colorit();
	    beQuietImZooming = false;
	    return "done";
	} catch (Exception e) {
	    beQuietImZooming = false;
	    e.printStackTrace();
	    return "";
	}
    }

    /**
     * Takes the point 50 image pixels left of the beam centre and reads the q value there. It
     * converts that q to 2θ and rounds each value to 1, 2 or 5 times a power of ten. It then
     * measures how many image pixels from the centre each rounded value lies along the negative qx
     * axis, so each bar length matches its label.
     */
    protected void figureOutScaleBars() {
	if (!scaleBarEnabled) {
	    return;
	}
	SqData sqdata = currentDataFrame.getSqData();
	final Point2D imageCenterPoint = conversionCalculator.datToImConvert(sqdata.getBeamCen());
	Point2D fiftyPoint = conversionCalculator.imToDatConvert(new Point2D.Double(
		imageCenterPoint.getX() - 50.0, imageCenterPoint.getY()));
	final double qfifty = sqdata.getQ(fiftyPoint);
	final double tthfifty = sqdata.qToTtheta(qfifty);
	final double roundedQ = getRoundedValue(qfifty);
	final double roundedtth = getRoundedValue(tthfifty);
	Point2D fiftyQImage = conversionCalculator.datToImConvert(sqdata.getIJFromQxQy(-roundedQ, 0.0));
	qPixelsDist = Math.round(Math.hypot(fiftyQImage.getX() - imageCenterPoint.getX(), fiftyQImage.getY()
		- imageCenterPoint.getY()));
	Point2D fiftyTthImage = conversionCalculator.datToImConvert(sqdata.getIJFromQxQy(
		-sqdata.tThetaToQ(roundedtth), 0.0));
	tthPixelsDist = Math.round(Math.hypot(fiftyTthImage.getX() - imageCenterPoint.getX(),
		fiftyTthImage.getY() - imageCenterPoint.getY()));
	// The q label ends in the Ångström sign; drawTheData adds the -1 superscript separately. The
	// 2θ label ends in the degree sign.
	qScaleString = adaptiveFormat(roundedQ) + " \u212B";
	tthScaleString = adaptiveFormat(roundedtth) + "\u00B0";
    }

    /**
     * Picks the number of digits by magnitude. Values of 10 or more, such as 20, use zero digits.
     * Values from 1 to below 10, such as 2, and values below 0.01 use one digit. Values from 0.01
     * to below 1, such as 0.05, use two digits with a wider no-exponent range.
     */
    private String adaptiveFormat(double val) {
	SqNumberFormatter scaleBarFormat = new SqNumberFormatter(1);
	scaleBarFormat.setNoExponentRange(-2.0, 2.0);
	if (val >= 10) {
	    scaleBarFormat = new SqNumberFormatter(0);
	    return scaleBarFormat.format(val);
	}
	if (val >= 1.0 || val < 0.01) {
	    return scaleBarFormat.format(val);
	}
	scaleBarFormat = new SqNumberFormatter(2);
	scaleBarFormat.setNoExponentRange(-3.0, 2.0);
	return scaleBarFormat.format(val);
    }

    /**
     * Rounds down to a leading digit d times 10^n, then maps d = 1 to 1, d = 2–3 to 2 and d = 4–7
     * to 5. For d = 8–9 it moves up to the next power of ten. For example, 0.037 gives d = 3 and
     * returns 0.02, while 8.4 gives d = 8 and returns 10. A zero input yields a NaN leading digit,
     * falls to the last branch and returns 0.
     */
    private double getRoundedValue(double startVal) {
	double power = Math.pow(10.0, Math.floor(Math.log10(startVal)));
	double roundedVal = Math.floor(startVal / power);
	double doublyRounded = roundedVal;
	if (roundedVal <= 1.5) {
	    doublyRounded = 1.0;
	} else if (roundedVal <= 3.0) {
	    doublyRounded = 2.0;
	} else if (roundedVal <= 7.5) {
	    doublyRounded = 5.0;
	} else {
	    doublyRounded = 1.0;
	    power *= 10;
	}
	return doublyRounded * power;
    }

    /**
     * The array is kept as given rather than copied, so later changes to it by the caller show up
     * on the next paint.
     */
    public void addQCircles(DashedCircle[] circles, int count) {
	this.circleshapes = circles;
	ncircleshapes = count;
    }

    public void regionDisable() {
	selectionShape = null;
	cursorPoints = null;
    }

    /**
     * Clearing first drops any cursors, so the shape becomes the only region widget.
     */
    public void setShape(SelectionShape shape) {
	regionDisable();
	selectionShape = shape;

	repaintLater();
    }

    public boolean doRegionWidgetsExist() {
	if (selectionShape == null && cursorPoints == null) {
	    return false;
	}
	return true;
    }

    public Point2D addCursor(Point2D p) {
	Point2D[] pp = { p };
	addCursors(pp);
	return p;
    }

    /**
     * Replaces any existing shape or cursors with one new cursor per point. The same array is
     * returned to the caller.
     */
    public Point2D[] addCursors(Point2D[] p) {
	regionDisable();
	cursorPoints = new SqCursor[p.length];
	for (int i = 0; i < p.length; i++) {
	    cursorPoints[i] = new SqCursor(p[i]);
	}
	repaintLater();
	return p;
    }

    public boolean areThereCursors() {
	if (cursorPoints == null)
	    return false;
	if (cursorPoints.length <= 0)
	    return false;
	return true;
    }

    /**
     * A length mismatch or an absent cursor set leaves every cursor where it was. Nothing is
     * reported in that case.
     */
    public void setCursorLocations(Point2D[] p) {
	if (cursorPoints == null)
	    return;
	if (cursorPoints.length != p.length)
	    return;
	for (int i = 0; i < p.length; i++) {
	    cursorPoints[i].setCursorLocation(p[i]);
	}
    }

    public void setFoundCursor(boolean found, int index) {
	// An index at or past the array length is ignored.
	if (cursorPoints != null && cursorPoints.length > index) {
	    cursorPoints[index].setEnabled(found);
	}
    }

    public boolean getFoundCursor(int index) {
	if (cursorPoints == null)
	    return false;
	if (cursorPoints.length <= index)
	    return false;
	return cursorPoints[index].getEnabled();
    }

    /**
     * Rebuilds the marker at (xc, yc) and stores that point as the image beam centre. Outside WAXS
     * mode the marker is a white X spanning ±5 scaled pixels, with black lines shifted one scaled
     * pixel up and down along each white line. In WAXS mode it is an arrow: a ±10 shaft and a head
     * from (10, 0) back to (0, ±5), rotated by the sector matrix.
     */
    public void setImageQCenter(double xc, double yc) {
	final double one = widgetScaleFactor * ONE;
	final double mone = widgetScaleFactor * MONE;
	final double four = widgetScaleFactor * FOUR;
	final double mfour = widgetScaleFactor * MFOUR;
	final double five = widgetScaleFactor * FIVE;
	final double mfive = widgetScaleFactor * MFIVE;
	final double msix = widgetScaleFactor * MSIX;
	final double six = widgetScaleFactor * SIX;
	final double eight = widgetScaleFactor * EIGHT;
	final double mten = widgetScaleFactor * MTEN;
	final double ten = widgetScaleFactor * TEN;
	float xpfive = (float) (xc + five);
	float xmfive = (float) (xc - five);
	float ypfive = (float) (yc + five);
	float ymfive = (float) (yc - five);
	float ymfour = (float) (yc - four);
	float ypfour = (float) (yc + four);
	float ymsix = (float) (yc - six);
	float ypsix = (float) (yc + six);

	imageBeamCenter.setLocation(xc, yc);

	boolean isWaxsMode = currentDataFrame.getSqData().getWaxsMode();
	whiteX.reset();
	blackX.reset();

	if (isWaxsMode) {
	    final double THREESIXTY = 360;
	    double detAz = currentDataFrame.getSqData().getDetectorAzimuth();
	    // Brings the azimuth into 0–360. The sector is (azimuth + 45) / 90 truncated, so 100 gives
	    // sector 1 and MATRIXONE. Any angle of 315 or more gives sector 4, which falls to the
	    // default like sector 0.
	    while (detAz < 0) {
		detAz += THREESIXTY;
	    }
	    while (detAz > THREESIXTY) {
		detAz -= THREESIXTY;
	    }
	    int whichSector = (int) ((detAz + 45) / 90);
	    double[][] sectorMatrix;
	    switch (whichSector) {
	    case 1:
		sectorMatrix = MATRIXONE;
		break;
	    case 2:
		sectorMatrix = MATRIXTWO;
		break;
	    case 3:
		sectorMatrix = MATRIXTHREE;
		break;
	    default:
		sectorMatrix = MATRIXZERO;
		break;
	    }
	    drawSegMatrix(sectorMatrix, whiteX, xc, yc, mten, 0.0, ten, 0.0);
	    drawSegMatrix(sectorMatrix, whiteX, xc, yc, ten, 0.0, 0.0, five);
	    drawSegMatrix(sectorMatrix, whiteX, xc, yc, ten, 0.0, 0.0, mfive);
	    drawSegMatrix(sectorMatrix, blackX, xc, yc, mten, one, ten, one);
	    drawSegMatrix(sectorMatrix, blackX, xc, yc, mten, mone, ten, mone);
	    drawSegMatrix(sectorMatrix, blackX, xc, yc, ten, one, 0.0, six);
	    drawSegMatrix(sectorMatrix, blackX, xc, yc, eight, one, 0.0, four);
	    drawSegMatrix(sectorMatrix, blackX, xc, yc, ten, mone, 0.0, msix);
	    drawSegMatrix(sectorMatrix, blackX, xc, yc, eight, mone, 0.0, mfour);
	    return;
	}
	drawSeg(whiteX, xmfive, ymfive, xpfive, ypfive);
	drawSeg(whiteX, xmfive, ypfive, xpfive, ymfive);
	drawSeg(blackX, xmfive, ymfour, xpfive, ypsix);
	drawSeg(blackX, xmfive, ymsix, xpfive, ypfour);
	drawSeg(blackX, xmfive, ypsix, xpfive, ymfour);
	drawSeg(blackX, xmfive, ypfour, xpfive, ymsix);
    }

    protected void drawSeg(GeneralPath path, float xlow, float ylow, float xhigh, float yhigh) {
	path.moveTo(xlow, ylow);
	path.lineTo(xhigh, yhigh);
    }

    /**
     * Maps each offset through the matrix and adds it to the centre. The formula is x = xc +
     * dx·m00 + dy·m01 and y = yc + dx·m10 + dy·m11.
     */
    protected void drawSegMatrix(double[][] m, GeneralPath path, double xc, double yc, double dxlow, double dylow,
	    double dxhigh, double dyhigh) {
	drawSeg(path, (float) (xc + dxlow * m[0][0] + dylow * m[0][1]),
		(float) (yc + dxlow * m[1][0] + dylow * m[1][1]),
		(float) (xc + dxhigh * m[0][0] + dyhigh * m[0][1]),
		(float) (yc + dxhigh * m[1][0] + dyhigh * m[1][1]));
    }

    public void setImageQCenter(Point2D center) {
	if (center != null) {
	    setImageQCenter(center.getX(), center.getY());
	}
    }

    /**
     * Returns a copy, so callers cannot move the stored beam centre.
     */
    public Point2D getImageQCenter() {
	return new Point2D.Double(imageBeamCenter.getX(), imageBeamCenter.getY());
    }

    public void setDefaultQCenter() {
	// With integer division an odd imagesize is rounded down, so 601 gives a centre of (300, 300).
	setImageQCenter(imagesize / 2, imagesize / 2);
    }

    public void showContourDialog() {
	sqcontour.setVisible(true);
    }

    /**
     * Both overloads treat the image as the half-open square [0, imagesize) on each axis.
     */
    public boolean isInImage(Point pt) {
	if (pt.x >= 0 && pt.x < imagesize && pt.y >= 0 && pt.y < imagesize) {
	    return true;
	}
	return false;
    }

    public boolean isInImage(Point2D pt) {
	if ((pt.getX() < 0) || (pt.getX() >= imagesize) || (pt.getY() < 0) || (pt.getY() >= imagesize)) {
	    return false;
	}
	return true;
    }

    public void setNContour(int count) {
	sqcontour.setNContour(count);
    }

    public void setContourFields(int n, int val, int redValue, int greenValue, int blueValue) {
	sqcontour.setContourFields(n, val, redValue, greenValue, blueValue);
    }

    /**
     * Paints only on the next repaint. A null path suppresses the grid lines, but the labels are
     * still drawn.
     */
    public void setGridPath(GeneralPath path, VectorString[] strings) {
	gridPath = path;
	vectorString = strings;
    }

    protected void displayGridPath(Graphics2D g2) {
	g2.draw(gridPath);
    }

    /**
     * Records the setting in the batch log and returns a status message for the user. setWriteName
     * and setScaleBarEnabled follow the same pattern.
     */
    public String setSaveOverlay(boolean save) {
	saveOverlay = save;
	writeToBatch("SAVEOVERLAY " + saveOverlay);
	String ovst = "Overlays will ";
	String swfci = "be saved with false color image";
	if (saveOverlay) {
	    return ovst + swfci;
	}
	return ovst + "not " + swfci;
    }

    /**
     * Steps one entry along SqZoom's table, staying at the last entry when already there. The zoom
     * is then applied and recalculated even if it did not change. zoomOut mirrors this at index 0.
     */
    public void zoomIn() {
	int currentIndex = SqZoom.getIndex(zoomVal);
	if (currentIndex < SqZoom.getIndexLength() - 1) {
	    currentIndex++;
	}
	checkSetZoomTo(SqZoom.getDoubleValue(currentIndex));
	return;
    }

    public void zoomOut() {
	int currentIndex = SqZoom.getIndex(zoomVal);
	if (currentIndex > 0) {
	    currentIndex--;
	}
	checkSetZoomTo(SqZoom.getDoubleValue(currentIndex));
	return;
    }

    public boolean getSaveOverlay() {
	return saveOverlay;
    }

    public String setWriteName(boolean write) {
	writeName = write;
	writeToBatch("WRITEFILENAME " + writeName);
	String fnw = "File name will ";
	String doi = "be drawn on image";
	if (writeName) {
	    return fnw + doi;
	}
	return fnw + "not " + doi;
    }

    public String setScaleBarEnabled(boolean enabled) {
	scaleBarEnabled = enabled;
	writeToBatch("SHOWSCALEBAR " + enabled);
	String scb = "Scale bar will ";
	String doi = "be drawn on image";
	if (scaleBarEnabled) {
	    return scb + doi;
	}
	return scb + "not " + doi;
    }

    public boolean getScaleBarEnabled() {
	return scaleBarEnabled;
    }

    public boolean getWriteName() {
	return writeName;
    }

    public String setForceDelta(boolean force) {
	forceDelta = force;
	return "Constrained grid parameters set " + forceDelta;
    }

    public boolean getForceDelta() {
	return forceDelta;
    }

    /**
     * A short-lived SqImageSaver is created and cleaned up on each call, and the format string is
     * copied before cleanup.
     */
    public String getPreferredFormat() {
	SqImageSaver sis = new SqImageSaver();
	String s = new String(sis.getCurrentImageFormat());
	sis.cleanup();
	sis = null;
	return s;
    }

    public void setPreferredFormat(String format) {
	SqImageSaver sis = new SqImageSaver();
	sis.setPreferredFormat(format);
	sis.cleanup();
	sis = null;
    }

    /**
     * Resets the saver defaults and switches off overlay saving, the file name and the scale bar.
     * Each of these writes its own batch line.
     */
    public void setDefaults() {
	SqImageSaver sis = new SqImageSaver();
	sis.setDefaults();
	sis.cleanup();
	sis = null;
	setSaveOverlay(false);
	setWriteName(false);
	setScaleBarEnabled(false);
    }

    public void tabChanged() {
	if (zoomChooser != null && getImageEnabled()) {
	    zoomChooser.tabChanged();
	}
    }

    /**
     * Zoom and scroll are disallowed even when no zoom chooser exists. The mouse handlers check
     * this before recording any zoom or pan.
     */
    public void stopZoomScroll() {
	if (zoomChooser != null && getImageEnabled()) {
	    zoomChooser.stopEverything();
	}
	setZoomAndScrollAllowed(false);
    }

    /**
     * An invalid zoom is rejected without changing anything, but the zoom dialog is hidden either
     * way.
     */
    public boolean checkSetZoomTo(double zoom) {
	hideZoomDialog();
	if (SqZoom.isAllowedValue(zoom)) {
	    setZoom(zoom);
	    recalc();
	    return true;
	}
	return false;
    }

    public void setZoomDefaults() {
	if (zoomChooser == null)
	    return;
	zoomChooser.setDefaults();
    }

    public void showZoomDialog() {
	if (!getImageEnabled())
	    return;
	if (zoomChooser == null) {
	    zoomChooser = new ZoomChooser(currentDataFrame);
	}
	zoomChooser.showWindow(true);
    }

    public void hideZoomDialog() {
	if (zoomChooser != null) {
	    zoomChooser.showWindow(false);
	}
    }

    public void sqReset() {
	if (zoomChooser != null && getImageEnabled() && autoRecalcEnabled) {
	    zoomChooser.sqReset();
	}
    }

    public void writeMaxToBatch() {
	double temp = maxValue;
	writeDoubleToBatch("MAXVALUE", temp, 1);
    }

    public void writeMinToBatch() {
	double temp = minValue;
	writeDoubleToBatch("MINVALUE", temp, 1);
    }

    public void writeContrastToBatch() {
	double temp = contrastValue;
	writeDoubleToBatch("CONTRAST", temp, 3);
    }

    public String saveImage(SqFile sqfile, String suggestedFileName) {
	return saveImage(sqfile, suggestedFileName, enableFciDisplay, "_image", "SAVEIMAGE");
    }

    public String saveGraphicImage(String fname, String imageFormat) {
	return saveGraphicImage(fname, imageFormat, enableFciDisplay, "SAVEIMAGE");
    }

    public String saveGraphicImage(File file, String codec) {
	return saveGraphicImage(file, codec, enableFciDisplay, "SAVEIMAGE");
    }

    public void checkFlags() {
	if (!getImageEnabled())
	    return;
	if (localCleanDone)
	    return;
	// Any pending wheel or drag input resets the data frame's timer before being applied.
	if (zoomValueChangedFlag || mouseDraggedFlag) {
	    currentDataFrame.resetTimer();
	}
	if (zoomValueChangedFlag) {
	    zoomValueChangedFlag = false;
	    // The pending wheel zoom is clamped to SqZoom's allowed range and only then becomes
	    // zoomVal.
	    if (newZoomVal > SqZoom.MAXIMUMALLOWEDZOOM) {
		newZoomVal = SqZoom.MAXIMUMALLOWEDZOOM;
	    }
	    if (newZoomVal < SqZoom.MININUMALLOWEDZOOM) {
		newZoomVal = SqZoom.MININUMALLOWEDZOOM;
	    }
	    zoomVal = newZoomVal;
	    if (zoomChooser != null) {
		zoomChooser.setNewUserZoom(zoomVal);
	    }
	    recalc();
	}

	if (mouseDraggedFlag) {
	    mouseDraggedFlag = false;
	    SqData sqdata = currentDataFrame.getSqData();
	    if (mouseDraggedData == null || mouseStartingData == null || oldZoomCen == null) {
		return;
	    }
	    // The pan moves the zoom centre opposite to the drag by its data-space distance. For
	    // example, centre (500, 500), start (300, 300) and drag (310, 295) give (490, 505). The
	    // drag point then becomes the new start and the new centre becomes oldZoomCen, so the next
	    // step pans only by further movement.
	    if (mouseDraggedData.getX() != mouseStartingData.getX() || mouseDraggedData.getY() != mouseStartingData.getY()) {
		sqdata.setZoomCen(oldZoomCen.getX() - mouseDraggedData.getX() + mouseStartingData.getX(),
			oldZoomCen.getY() - mouseDraggedData.getY() + mouseStartingData.getY());
		recalc();
		mouseStartingData = new Point2D.Double(mouseDraggedData.getX(), mouseDraggedData.getY());
		Point2D zc = sqdata.getZoomCen();
		oldZoomCen = new Point2D.Double(zc.getX(), zc.getY());
	    }
	}
	if (zoomChooser != null) {
	    zoomChooser.checkFlags();
	}
	if (sqcontour != null) {
	    sqcontour.checkFlags();
	}
    }

    private boolean localCleanDone = false;

    /**
     * Runs once, guarded by localCleanDone; later calls return at once. The drag, click and wheel
     * handlers, drawTheData and checkFlags also check the flag, so they do nothing after cleanup.
     * Array entries are nulled before the arrays themselves are dropped.
     */
    public void localCleanup() {
	if (localCleanDone)
	    return;
	localCleanDone = true;
	if (contourApplyButton != null) {
	    contourApplyButton.removeActionListener(this);
	}
	contourApplyButton = null;
	this.removeMouseListener(this);
	selectionShape = null;
	gridPath = null;
	sqcontour = null;
	zoomChooser = null;
	if (cursorPoints != null) {
	    for (int i = 0; i < cursorPoints.length; i++) {
		cursorPoints[i] = null;
	    }
	}
	cursorPoints = null;
	if (circleshapes != null) {
	    for (int i = 0; i < circleshapes.length; i++) {
		circleshapes[i] = null;
	    }
	}
	circleshapes = null;
	whiteX = null;
	blackX = null;
	if (vectorString != null) {
	    for (int i = 0; i < vectorString.length; i++) {
		vectorString[i] = null;
	    }
	}

	vectorString = null;
	labelFontMetrics = null;
	titleFontMetrics = null;
	superscriptFontMetrics = null;
	labelFont = null;
	titleFont = null;
	superScriptFont = null;
    }
}
