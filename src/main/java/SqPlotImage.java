/*
 * Draws a one-dimensional plot of intensity against an independent variable in a Swing panel. It
 * can add a fitted model, sub-models, a residual strip, error bars, indexed peak lines, a grid and
 * a draggable information cursor. Data arrive through setUpPlot, insertExternalData or
 * insertDataFromFit, which fill plottingData and set okToPlot. generatePlot then averages or sums
 * y, applies the power and angle factors, finds the y range, applies log scales and copies the
 * points with a positive count into dataForActualPlot. calculatePlotPath turns those points into
 * tick values and GeneralPath objects, which paintTheCanvas draws. Mouse callbacks only record
 * flags, which checkFlags reads later, and the volatile currentlyPainting flag lets data-changing
 * calls wait until a paint has finished.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Registers itself as mouse listener on its own surface and on the frame's glass pane, so one
 * object both renders and handles cursor dragging; the pixel layout fields set in resetPlotSize
 * are shared by every drawing and path-building method.
 */
public class SqPlotImage extends imageJpanel
implements  MouseListener, MouseMotionListener {

    private static final long serialVersionUID = 168L;

    /**
     * labelFont draws tick numbers, cursor labels and info lines; bigFont draws axis names;
     * smallFont draws log-axis exponents and info lines in hardcopy output.
     */
    private Font labelFont = SqFont.bigFont;
    private Font defaultFont = SqFont.bigFont;
    private Font smallFont = SqFont.medFont;
    private Font bigFont = SqFont.bigFont;
    private Font hugeFont = SqFont.hugeFont;
    /**
     * Line separator written into saved line files and used to split indexedPeaksDescription into
     * separate info labels.
     */
    private static final String crNewLine = "\r\n";
    private static final String fromString = " from ";
    private static final String toString = " to ";

    /**
     * Cached from labelFont by saveFontNameAndSize so setFontName and setFontSize can each change
     * one of family or size while keeping the other.
     */
    private String fontName;
    private int labelfontSize;
    private FontMetrics labelFontMetrics;
    private FontMetrics bigFontMetrics;
    /**
     * False until the first internalGeneratePlot; until then paint shows only the startup banner,
     * and the save and export calls return noDataYet.
     */
    private boolean plotstarted;
    /**
     * True for binned data from the loaded data set and false after insertExternalData; it selects
     * averageOrSumY or prepareOneDim and decides whether the delta and summing lines appear among
     * the info labels.
     */
    private boolean dataAre2D;

    //parameters describing figure size
    private double xwidth;
    /**
     * Pixel size of the whole image, set in resetPlotSize; usefulHeight is what remains after the
     * top and bottom margins and, when not on a Mac, the menu height.
     */
    private double yheight;
    private double usefulHeight;

    /**
     * Pixel layout in screen coordinates, where y grows downwards: yMainOrigin is the bottom edge
     * of the main plot and yMainRange is negative, so yMainOrigin+yMainRange is its top edge.
     */
    private double xorigin;
    private double yMainOrigin;
    private double xrange;
    private double yMainRange;

    /**
     * The residual strip lies below the main plot; yResOrigin is its bottom edge and yResRange is
     * negative, and both collapse onto the main plot's bottom edge (zero height) when no fit is
     * shown.
     */
    private double yResOrigin;
    private double yResRange;

    /**
     * Split of usefulHeight between the main plot and the residual strip, used only while fit
     * results are shown; for example 500 px become 400 px of main plot and 100 px of residuals.
     */
    private final static double MAINPLOTFRACTION = 0.80;
    private final static double RESIDUALPLOTFRACTION = 0.20;
    /**
     * Static, so every instance shares it; the constructor copies it from FramePositionRepository
     * before resetPlotSize uses it.
     */
    private static double yTopOffset;
    /**
     * Shortens tick marks on logarithmic axes and also sets how far up the main plot (75% of its
     * height) indexed peak labels start.
     */
    private final static double LOGTICKRATIO = 0.75;

    /**
     * plottingData is the full set from the region selector or the dataArray, indexed
     * 0..nDepVar-1; dataForActualPlot is a preallocated array whose first pointsToPlot entries
     * hold only points with a positive count.
     */
    private dataPoint [] plottingData;
    private dataPoint [] dataForActualPlot;
    /**
     * Shared with the fitting code and the exporter; it carries the log flags, the sum/average
     * choice, sub-model settings and the control and index point lists.
     */
    private dataArray dA = null;
    /**
     * Largest point count the data paths have been sized for; the initial 10000 matches the
     * starting path capacities, and calculatePlotPath reallocates the paths when nDepVar exceeds
     * it.
     */
    private int oNDepVar = 10000;
    private int pointsToPlot;


    /**
     * Built in calculatePlotPath from the variable ranges and pixel layout; they map data values
     * to pixels and supply tick positions and labels.
     */
    private TickVal yTickVal;
    private TickVal xTickVal;
    private TickVal yResTickVal;

    /**
     * Four significant places for cursor readouts and saved peak positions, two for the range and
     * delta info lines.
     */
    private SqNumberFormatter sqNumberFormat;
    private SqNumberFormatter labelNumberFormat;

    SqNumberFormatter amnEFour;
    SqNumberFormatter amnEZero;

    /**
     * When false the cursor and its labels are hidden and mouse presses on the plot change nothing
     * but a repaint.
     */
    private boolean displayCursor = true;
    private static final int NOGRID = 0;
    private static final int FINEGRID = 2;
    /**
     * NOGRID draws no grid; FINEGRID adds lines at the minor subdivisions; any other non-zero
     * value draws lines at the major ticks only.
     */
    private int gridType = NOGRID;
    private boolean displayText = true;

    /**
     * The control point whose position drives the cursor readouts; it lives in dA.controlPointList
     * and is recreated at the centre of the main plot when a resize leaves it outside.
     */
    private PlotControlPoint informationCursor;

    /**
     * Capacity hint for axisPath and gridPath; calculatePlotPath raises it and reallocates both
     * paths when the tick count needs more room.
     */
    private int axisPathLen = 80;
    private GeneralPath axisPath;
    private GeneralPath gridPath;
    private GeneralPath plotPath;
    private GeneralPath ebPath;
    private GeneralPath residualPath;
    private GeneralPath subModelPath;
    private GeneralPath modelPath;

    /**
     * plotArea is the component bounds, graphArea the main plot rectangle passed to control points
     * for drawing and dragging, entireArea the region cleared to white before each screen paint.
     */
    private Rectangle plotArea;
    private Rectangle graphArea;
    private Rectangle entireArea;

    /**
     * The log flags copy dA.xLinLog and dA.yLinLog during plot generation so the drawing code does
     * not read dA; withFittingResults turns on the residual strip, model curves and fit cursors.
     */
    private boolean xLinearLogarithmic = false;
    private boolean yLinearLogarithmic = false;
    private boolean withFittingResults = false;

    /**
     * A negative radius hides the markers and draws the data as a line instead; without fit
     * results the data line is drawn whatever the radius.
     */
    private double markerRadius = 0;
    /**
     * y is multiplied by x raised to this power before plotting, and the y axis name records the
     * power; zero skips the step.
     */
    private int currentPower = 0;
    /**
     * y is divided by polATerm + polBTerm·cos²(2θ); the defaults 1 and 0 make the divisor 1, so
     * applyLorPolFactors is skipped unless one of these or the two sine flags changes.
     */
    private double polATerm = 1.0;
    private double polBTerm = 0.0;
    private boolean lorUseSinTheta = false;
    private boolean lorUseSinTTheta = false;

    private SqProgress plotProgress;
    private SqMath sqmath;
    private Object [] listOfPeaks;
    private String nameOfFile;

    /**
     * Multi-line text shown as info labels under the cursor readouts and written into saved line
     * files.
     */
    private String indexedPeaksDescription;
    private SqPlotVariables plotVariables;

    private PlottingPoint plottingPoint;

    /**
     * Stroke width for axes, data and cursor; grid lines use half of it, and setLineWidth accepts
     * only 0.1 to 10.
     */
    private float lineWidth = 1.0F;

    private static final String noDataYet = "No data loaded!";
    /**
     * Names in the order of the colour switch in drawTheAxes; index 0 falls to the switch default,
     * black, which the half-transparent grid stroke shows as grey.
     */
    public static final String [] gridColors = {
        "Gray", "Red", "Green", "Blue", "Orange", "Cyan", "Magenta"
    };
    private int gridColor = 0;
    /**
     * Cached by getHowSummedPlotString and handed to each new PlotExporter.
     */
    private String howSummedString;
    /**
     * Set on a mouse press while control points exist and cleared when the release is processed,
     * so resetPlotSize and new y ticks are skipped and the y axis stays fixed while a point is
     * dragged.
     */
    private boolean disableYAxisRescaling = false;

    /**
     * Log value given to non-positive y values on a logarithmic y axis, so they land far below any
     * ordinary axis range and are left out of the paths.
     */
    private static final double VERYNEGATIVELOGARITHM= -50.0;

    /**
     * Written by the mouse callbacks and consumed by checkFlags, which does the actual dragging
     * work outside the event handlers.
     */
    private Point lastMousePosition = null;
    private boolean mouseReleasedFlag = false;
    private boolean mouseDraggedFlag = false;
    private boolean mouseDraggedRecently = false;

    private String fitStatusString;

    /**
     * Rotation of -90 degrees that turns text to read bottom-up for y-axis labels and peak labels.
     */
    private double NINETYDEG = Math.toRadians(-90);

    /**
     * Created by getPlotExporter; each later call replaces it with a fresh exporter built from the
     * current data.
     */
    private PlotExporter pe;

    /**
     * Minimum number of major ticks requested for linear axes; logarithmic axes pass -1 instead.
     */
    private static final int MINN = 6;

    /**
     * The sums are copied from the region selector at the end of setUpPlot, only while
     * cmCalculating is true.
     */
    private boolean cmCalculating = false;
    private double cmXSum = 0.0;
    private double cmYSum = 0.0;
    private double cmQSum = 0.0;
    private double cmTTSum = 0.0;
    private double cmChiSum = 0.0;


    /**
     * Order matters: yTopOffset, the fonts and their metrics must be set before resetPlotSize,
     * because the margins come from label text height, and dA must exist before resetPlotSize puts
     * the new cursor into it.
     */
    public SqPlotImage(dataFrame parent, JFrame ths, int xlow, int ylow, int xwid, int ywid) {
        super();
        // 10000 matches getMaxDepVar and the initial path capacities; the slots are filled below
        // because copyData writes into existing dataPoint objects.
        dataForActualPlot = new dataPoint[10000];
        //fixed format number formatting for labels axes etc.
        sqNumberFormat = new SqNumberFormatter(4);
        labelNumberFormat = new SqNumberFormatter(2);
        amnEFour = new SqNumberFormatter(Locale.US,4,-10,10);
        amnEZero = new SqNumberFormatter(Locale.US,0,-10,10);
        // Start sizes for the paths; calculatePlotPath reallocates the data paths when a plot
        // needs more than these hold.
        axisPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,axisPathLen);
        gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,axisPathLen);
        plotPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,20000);
        ebPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,60000);
        residualPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,20000);
        subModelPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,200000);
        modelPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,20000);
        sqmath = new SqMath();
        plotstarted = false;
        dataAre2D = true;
        currentDataFrame = parent;
        thisFrame = ths;
        yTopOffset = FramePositionRepository.spaceAbovePlot;

        plotVariables = new SqPlotVariables();
        setBounds(xlow,ylow,xwid,ywid);
        // informationCursor is still null here, so this only creates dA; resetPlotSize below
        // creates the cursor and adds it.
        makeNewDataArray();

        thisFrame.getGlassPane().addMouseListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        setDefaultFonts();
        bigFontMetrics = getFontMetrics(bigFont);
        labelFontMetrics = getFontMetrics(labelFont);

        resetPlotSize();
        for (int i = 0; i < 10000; i++) {
            dataForActualPlot[i] = new dataPoint();
        }

        plottingPoint = PlottingPoint.getFilledCircle();
        setUpCtrlC();

        pointsToPlot=0;
        repaintLater();
    }

    /**
     * A fresh array holds no control points, so the cursor has to be registered in it again.
     */
    private void makeNewDataArray() {
        dA = new dataArray(10000);
        addInformationCursorToDa();
    }

    public SqPlotVariables getPlotVariables() {
        return plotVariables;
    }

    public void setDefaults() {
        setDefaultFonts();
        getPlotExporter().setDefaults();
    }

    /**
     * Only the label, small, big and huge fonts are reset; defaultFont stays as it was
     * initialised, and the margins follow the new metrics at the next resetPlotSize.
     */
    public void setDefaultFonts() {
        labelFont = SqFont.bigFont;
        smallFont = SqFont.medFont;
        bigFont = SqFont.bigFont;
        hugeFont = SqFont.hugeFont;
        saveFontNameAndSize();
        calculateFontMetrics();
    }

    private void saveFontNameAndSize() {
        fontName = labelFont.getFamily();
        labelfontSize = labelFont.getSize();
    }

    public String getDefaultFontName() {
        return defaultFont.getFamily();
    }

    public int getDefaultFontSize() {
        return defaultFont.getSize();
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String name) {
        setFontNameAndSize(name,labelfontSize);
    }

    public int getFontSize() {
        return labelfontSize;
    }

    public void setFontSize(int size) {
        setFontNameAndSize(fontName,size);
    }

    /**
     * smallFont is two points smaller than the others; the new expressions can never yield null,
     * so the three fonts are always replaced, while hugeFont is left alone.
     */
    public void setFontNameAndSize(String name, int size) {
        Font f1 = new Font(name,Font.PLAIN,size);
        Font f2 = new Font(name,Font.PLAIN,size-2);
        Font f3 = new Font(name,Font.PLAIN,size);
        if (f1 != null && f2 != null && f3 != null) {
            labelFont = f1;
            smallFont = f2;
            bigFont = f3;
        }
        saveFontNameAndSize();
        calculateFontMetrics();
    }

    private void calculateFontMetrics() {
        bigFontMetrics = getFontMetrics(bigFont);
        labelFontMetrics = getFontMetrics(labelFont);
    }

    /**
     * Skips the request while a paint is in progress; off the event thread the repaint is queued
     * with invokeLater.
     */
    public void repaintLater() {
        if (currentlyPainting) return;
        if (EventQueue.isDispatchThread())
            repaint();
        else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    repaint();
                }
            });
        }
    }

    /**
     * Fills the whole frame, using the frame's own width and height.
     */
    public void resetPlotSize() {
        Rectangle frameBounds = thisFrame.getBounds();
        resetPlotSize(0,0,frameBounds.getWidth(),frameBounds.getHeight());
    }

    /**
     * Computes every pixel origin and range from the size and margins; for example with
     * usefulHeight 500 and fit results shown, the main plot gets 400 px, yMainOrigin = ye + 400 +
     * yTopOffset and yResOrigin lies 100 px lower.
     */
    public void resetPlotSize(int xe, int ye, double xw, double yh) {
        int xedge = xe;
        int yedge = ye;
        xwidth = xw;
        imageWidth = (int)xw;
        yheight = yh;
        imageHeight = (int)yh;

        plotArea = new Rectangle(xedge,yedge,imageWidth,imageHeight);
        setBounds(plotArea);
        // The bottom and left margins grow with label text height, so a font change moves the plot
        // edges at the next call.
        usefulHeight = yheight - yTopOffset - getYBottomOffset();
        if (!currentDataFrame.isMac()) {
            usefulHeight -= FramePositionRepository.pcMenuHeight;
        }

        double yMainHeight, yResHeight;
        if (withFittingResults) {
            yMainHeight = MAINPLOTFRACTION * (usefulHeight);
            yResHeight = RESIDUALPLOTFRACTION * (usefulHeight);
        } else {
            yMainHeight = usefulHeight;
            yResHeight = 0;
        }
        yMainOrigin = yedge + yMainHeight + yTopOffset;
        yMainRange = -yMainHeight;

        yResOrigin = yMainOrigin + yResHeight;
        yResRange = -yResHeight;

        double xLeftOffset = getXLeftOffset();
        xorigin = xedge + xLeftOffset;
        xrange = xwidth - getXRightOffset() - xLeftOffset;

        // The cursor is kept only when it lies strictly inside the new main plot rectangle;
        // otherwise it is removed from dA and replaced at the centre.
        boolean makeTheCursor = false;
        if (informationCursor == null)
            makeTheCursor = true;
        else {
            double cursorX = informationCursor.getX();
            double cursorY = informationCursor.getY();
            if (cursorX <= xorigin || cursorX >= xorigin+xrange || cursorY <= yMainOrigin+yMainRange || cursorY >= yMainOrigin)
                makeTheCursor = true;
        }
        if (makeTheCursor) {
            if (informationCursor != null && dA.controlPointList != null)
                dA.controlPointList.removeIf(pc -> pc == informationCursor);
            informationCursor = new PlotControlPoint(xorigin+xrange/2,
                    yMainOrigin+yMainRange/2);
            addInformationCursorToDa();
        }

        // Integer rectangle of the main plot only; the residual strip is outside it.
        graphArea = new Rectangle((int)xorigin,(int)(yMainOrigin+yMainRange),
                (int)xrange,(int)(-yMainRange));
        entireArea = new Rectangle(xedge,yedge,(int)xwidth,(int)yheight);
    }

    /**
     * Creates the synchronized list on first use so painting and mouse handling can share it.
     */
    private void addInformationCursorToDa() {
        if (informationCursor == null) return;
        if (dA.controlPointList == null){
            dA.controlPointList = Collections.synchronizedList(new LinkedList<>());
        }
        dA.controlPointList.add(informationCursor);
    }

    public double getXOrigin() {
        return xorigin;
    }

    public double getXRange() {
        return xrange;
    }

    public double getYMainOrigin() {
        return yMainOrigin;
    }

    public double getYMainRange() {
        return yMainRange;
    }

    public void setMarkerTypeIndex(int index) {
        plottingPoint = PlottingPoint.getIndexedShape(index);
    }

    /**
     * Overrides paint itself, so all drawing, including the background fill, happens in
     * paintTheCanvas.
     */
    @Override
    public void paint (Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        paintTheCanvas(g2,false);
    }

    /**
     * Set for the length of each paint and read by delayWhilePainting and repaintLater; volatile
     * makes the change visible to other threads that poll it.
     */
    private volatile boolean currentlyPainting = false;

    /**
     * Polls every 100 ms until the paint ends; an interrupt restores the thread's interrupt flag
     * and returns at once, even if painting is still in progress.
     */
    private void delayWhilePainting() {
        while (currentlyPainting) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * With hardcopy true the white fill, startup banner, cursor, cursor labels and fit message are
     * left out, so exported images show only axes, data and info labels.
     */
    public void paintTheCanvas(Graphics2D g2,boolean hardcopy) {
        currentlyPainting = true;
        g2.setRenderingHint (RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setStroke(new BasicStroke(lineWidth));
        if (!hardcopy) {
            g2.setPaint (Color.white);
            g2.fill(entireArea);
        }

        // Every early return must clear currentlyPainting, or repaintLater would ignore later
        // requests and delayWhilePainting would keep waiting.
        if (!plotstarted) {
            if (!hardcopy) drawStartupBanner(g2);
            currentlyPainting = false;
            return;
        }

        // With fewer than two points the tick values and paths may not exist, so nothing beyond
        // the background is drawn.
        if (pointsToPlot < 2) {
            currentlyPainting = false;
            return;
        }

        drawTheAxes(g2);

        drawTheData(g2,true);

        if (listOfPeaks != null)
            if (listOfPeaks.length > 0) drawIndexedLines(g2);
        // Cursor readouts and info labels share one stacking counter, so it is reset here and the
        // info labels continue below the cursor readouts.
        resetCursorLabelPosition();
        if (!hardcopy) {
            drawCursorLabels(g2);
            drawTheCursor(g2);
            drawFitMessage(g2);
        }
        drawInfoLabels(g2,hardcopy);

        currentlyPainting=false;
    }

    /**
     * The grid is drawn first at half the line width and half transparency, so the axes and data
     * are drawn over it.
     */
    private void drawTheAxes(Graphics2D g2) {
        g2.setPaint (Color.black);
        g2.setFont(labelFont);

        if (gridType != NOGRID) {
            float gridWidth = (float) (lineWidth/2.0);
            g2.setStroke(new BasicStroke(gridWidth));
            Color tempColor;
            switch (gridColor) {
                case 1:
                    tempColor = Color.red;
                    break;
                case 2:
                    tempColor = Color.green;
                    break;
                case 3:
                    tempColor = Color.blue;
                    break;
                case 4:
                    tempColor = new Color(255,128,0);
                    break;
                case 5:
                    tempColor = Color.cyan;
                    break;
                case 6:
                    tempColor = Color.magenta;
                    break;
                default:
                    tempColor = Color.black;
            }
            // Keeps the chosen colour's RGB and sets alpha to 0.5.
            g2.setPaint(new Color((float) (tempColor.getRed()/255.0),
                    (float) (tempColor.getGreen()/255.0), (float) (tempColor.getBlue()/255.0),0.5f));
            g2.draw(gridPath);
        }
        g2.setStroke(new BasicStroke(lineWidth));

        g2.setPaint (Color.black);
        g2.draw(axisPath);

        // The residual axis is labelled only while fit results are shown; its last tick label is
        // skipped.
        drawLegend(g2,yTickVal,yLinearLogarithmic,true,0);
        if (withFittingResults) {
            drawLegend(g2,yResTickVal,false,true,1);
        }
        drawLegend(g2,xTickVal,xLinearLogarithmic,false,0);

        drawLabel(g2,plotVariables.vName,xLinearLogarithmic,xTickVal,false,false);
        drawLabel(g2,plotVariables.yName,yLinearLogarithmic,yTickVal,false,true);
        if (withFittingResults) {
            drawLabel(g2,"Res",false,yResTickVal,true,true);
        }

    }

    public String getXAxisName() {
        return plotVariables.vName;
    }

    /**
     * Also records the change as a batch command so it can be replayed.
     */
    public void setXAxisName(String name) {
        plotVariables.setVName(name);
        writeToBatch("SETXAXISNAME"+"  \""+name+"\" ");
    }

    public String getYAxisName() {
        return plotVariables.yName;
    }

    public void setYAxisName(String name) {
        plotVariables.setYName(name);
        writeToBatch("SETYAXISNAME"+"  \""+name+"\" ");
    }

    @Override
    protected void drawOnGraphicsImage(Graphics g, boolean withOverlay) {
        Graphics2D g2 = (Graphics2D) g;
        paintTheCanvas(g2,false);
    }

    /**
     * withOverlay is not read here. The draw order puts markers and error bars under the index
     * points, the residual and model curves, and the fit cursors above them.
     */
    private void drawTheData(Graphics2D g2,boolean withOverlay) {

        if (markerRadius >= 0.0) {
            plottingPoint.drawDataPoints(g2,markerRadius,dataForActualPlot,pointsToPlot,withFittingResults);
        }

        if (plotVariables.showErrorBars)
            g2.draw(ebPath);

        g2.setPaint(Color.black);

        // A concurrent change to the list during iteration is swallowed, which only cuts short the
        // drawing of index points for this paint.
        if (dA.indexPointList != null) {
            try {
                ListIterator<PlotControlPoint> li = dA.indexPointList.listIterator();
                while (li.hasNext()) {
                    PlotControlPoint pc = li.next();
                    pc.draw(g2,labelFont,graphArea);
                }
            } catch (ConcurrentModificationException cme) {}
        }

        if (withFittingResults) {
            g2.draw(residualPath);
            if (dA.showSubModels) {
                g2.setPaint(Color.blue);
                g2.draw(subModelPath);
                g2.setPaint(Color.black);
            }
            g2.draw(modelPath);

            // Fit cursors are moved onto the model curve each paint: their x is unscaled, the
            // model value there is interpolated, and both are logged as needed before scaling to
            // pixels.
            if (dA.showFitCursors && dA.controlPointList != null) {
                try {
                    ListIterator<PlotControlPoint> li = dA.controlPointList.listIterator();
                    while (li.hasNext()) {
                        PlotControlPoint pc = li.next();
                        if (!pc.isFitPoint) continue;
                        double x = pc.getUnScaledX();
                        //The unscaled Q value is converted to the scale of the independent variable of the plot.
                        if (pc.useQForIndependent) x = convertQToIndependent(x);
                        // getFitValFromX interpolates on the linear x values, so the log
                        // conversion of x must come after this call.
                        double y = getFitValFromX(x);
                        if (dA.xLinLog) x = makeItLog(x,0.0,false);
                        double xp = xTickVal.getScaledValue(x);
                        if (dA.yLinLog) y = makeItLog(y,0.0,false);
                        double yp = yTickVal.getScaledValue(y);
                        pc.setLocation(xp,yp);
                        pc.draw(g2,labelFont,graphArea);
                    }
                    g2.setPaint(Color.black);
                } catch (ConcurrentModificationException cme) {}
            }
        }

        // Markers take over from the line once a fit is shown, unless the radius is negative, in
        // which case the data line is drawn in red to stand apart from the black model.
        if (!withFittingResults || markerRadius < 0.0) {
            if (!withFittingResults) {
                g2.setPaint(Color.black);
            } else {
                g2.setPaint(Color.red);
            }
            g2.draw(plotPath);
            g2.setPaint(Color.black);
        }
    }

    /**
     * Peaks count only once a plot exists and the list holds at least one entry.
     */
    public boolean doIndexedLinesExist() {
        if (!plotstarted) return false;
        if (listOfPeaks == null) return false;
        if (listOfPeaks.length <= 0) return false;
        return true;
    }

    /**
     * Writes a text file of the peaks with a header and the current plot settings. Only peaks
     * marked isInRange by the last drawIndexedLines are written, so the file matches what was last
     * drawn on screen.
     */
    public String saveIndexedLines(SqFile sqfile, String suggestedFileName) {
        if (!plotstarted) {
            return noDataYet;
        }
        String noPeaks = "No diffraction lines on plot";
        if (listOfPeaks == null) return noPeaks;
        if (listOfPeaks.length <= 0) return noPeaks;
        if (!sqfile.openWriteFile("Saving Lines...",null,suggestedFileName,"_lines.txt")) {
            return sqfile.errorMessage();
        }
        String fname = sqfile.getFileName();

        // A local formatter with the same four places as the field, so the output does not depend
        // on later changes to the field.
        SqNumberFormatter sqNumberFormat = new SqNumberFormatter(4);
        FileOutputStream fileStream = null;
        try {
            fileStream = new FileOutputStream(fname);
            BufferedOutputStream outputStream = new BufferedOutputStream(fileStream);
            String thisLine = "Visually index Bragg peaks in "+fname+crNewLine;
            // getBytes uses the platform's default character set.
            outputStream.write(thisLine.getBytes());
            thisLine = getIndVarPlotString()+crNewLine+
                    getDeltaPlotString()+crNewLine+
                    getHowSummedPlotString()+crNewLine;
            outputStream.write(thisLine.getBytes());
            outputStream.write(indexedPeaksDescription.getBytes());

            thisLine = "(H K L)      \tQ (A-1)\t2-Theta (deg)"+crNewLine;
            outputStream.write(thisLine.getBytes());
            for (int i=0;i<listOfPeaks.length;i++) {
                IndexedPeak pk = (IndexedPeak) listOfPeaks[i];
                if (pk.isInRange) {
                    // Pads the index string to 13 characters before the tab; for example a
                    // 7-character index gets 6 spaces.
                    int spacesToAdd = 13-pk.getIndexString().length();
                    thisLine = pk.getIndexString();
                    for (int j=0;j<spacesToAdd;j++) {
                        thisLine = thisLine.concat(" ");
                    }
                    thisLine = thisLine.concat("\t"+sqNumberFormat.format(pk.qvalue)+"\t"+sqNumberFormat.format(pk.ttvalue)+crNewLine);
                    outputStream.write(thisLine.getBytes());
                }
            }
            outputStream.flush();
            outputStream.close();
            fileStream.close();
        } catch (IOException e) {
            return "Error writing data"+
                    "to "+fname;
        } catch (SecurityException s) {
            return "No permission to open "+
                    fname;
        } finally {
            // The stream may already be closed by the normal path; closing a FileOutputStream
            // again has no effect.
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {}
            }
        }
        return ("Lines saved in  "+fname);
    }

    /**
     * Draws a full-height vertical line at each peak inside the x range and a rotated label beside
     * it. Labels start at 75% of the plot height and, when peaks are within 1.5 text heights of
     * the previous labelled peak, move down by the widths of the labels before them. A label that
     * would reach the bottom edge (totalOffset ≥ 0) is left out.
     */
    private void drawIndexedLines(Graphics2D g2) {
        GeneralPath indexPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,3*listOfPeaks.length);
        g2.setPaint (Color.black);
        AffineTransform at = new AffineTransform();
        int textHeight = getLabelTextHeight();
        double startingYOffset = LOGTICKRATIO*yMainRange;
        double deltaOffset=0;
        double totalOffset=0;
        double previousX=-100;
        for (int i=0;i<listOfPeaks.length;i++) {
            IndexedPeak pk = (IndexedPeak) listOfPeaks[i];
            // isInRange is reset on every paint, because saveIndexedLines relies on it.
            pk.isInRange=false;
            if (xTickVal.getIsInRange(pk.value)) {
                pk.isInRange=true;
                double x = xTickVal.getScaledValue(pk.value);
                indexPath.moveTo((float)x,(float)yMainOrigin);
                indexPath.lineTo((float)x,(float)(yMainOrigin+yMainRange));
                String indexString = pk.getIndexString();
                int textwidth = labelFontMetrics.stringWidth(indexString);
                TextLayout indexText = new TextLayout(indexString,labelFont,new FontRenderContext(null,false,false));
                // For example with yMainRange -400 and a 40 px label, the first label is centred
                // 280 px above the origin; a crowded next one gets deltaOffset 40 and is centred
                // 240 px above.
                if (x-previousX > 1.5*textHeight) deltaOffset = 0;
                //text is rotated, so half the string width is used as a correction
                totalOffset = startingYOffset+deltaOffset+textwidth/2.0;
                if (totalOffset < 0) {
                    at.setToIdentity();
                    // Shifts the rotated text a third of a text height left so it sits beside the
                    // line rather than on it.
                    at.translate(x - textHeight/3.0,yMainOrigin+totalOffset);
                    at.rotate(NINETYDEG);
                    g2.fill(indexText.getOutline(at));
                    deltaOffset += textwidth;
                    previousX=x;
                }
            }
        }
        g2.draw(indexPath);
    }

    private int currentLabelPosition=0;

    private void resetCursorLabelPosition() {
        currentLabelPosition=0;
    }

    /**
     * Each call writes one readout in a right-hand column and moves the shared counter one text
     * height down, starting 1.3 text heights below the top of the main plot.
     */
    private void drawCursorLabel(Graphics2D g2,String axisname,double value) {
        if (!displayCursor || !displayText) return;
        g2.setFont(labelFont);
        int textheight = getLabelTextHeight();
        int xoffset=getCursorLabelOffset();
        g2.drawString(axisname+" = "+sqNumberFormat.format(value),
                xoffset,(int)(yMainOrigin+yMainRange+(currentLabelPosition+1.3)*textheight));
        currentLabelPosition++;

    }

    /**
     * Shows the cursor x, for radial variables the matching D spacing, the cursor y, and the data
     * value linearly interpolated at the cursor x.
     */
    private void drawCursorLabels(Graphics2D g2) {
        if (!displayCursor || !displayText) return;
        informationCursor.setUnScaledValues(xTickVal,yTickVal,dA.xLinLog,dA.yLinLog);
        double currentX = informationCursor.getUnScaledX();

        // cursor X values inherently on linear scale

        drawCursorLabel(g2,plotVariables.vName,currentX);
        if (plotVariables.isRadial) {
            double dvalue=0;
            // For Q-squared variables the square root of |x| gives Q before conversion to D.
            if (plotVariables.isQ()) dvalue = qToD(currentX);
            else if (plotVariables.isTwoTheta())
                dvalue = qToD(currentDataFrame.getSqData().tThetaToQ(currentX));
            else
                dvalue = qToD(Math.sqrt(Math.abs(currentX)));
            drawCursorLabel(g2,"D",dvalue);
        }

        drawCursorLabel(g2,"Cursor "+plotVariables.yName,informationCursor.getUnScaledY());

        // Interpolation is done in plot coordinates, which are logarithmic when an axis is
        // logarithmic; for example plotx 1 and 2 with ploty 10 and 20 give 12.5 at x 1.25. A log y
        // result is then raised back to a power of ten.
        for (int j=0;j<pointsToPlot-1;j++) {
            double trueCurrentX = currentX;
            if (xLinearLogarithmic && currentX < 0) break; // "No data at this cursor value"
            if (xLinearLogarithmic) trueCurrentX = Math.log10(currentX);
           
            // dataForActualPlot holds values that are on logarithmic scales
            // if appropriate, the cursor X is log logarithmic scale in trueCurrentX

            if (trueCurrentX < dataForActualPlot[j].plotx || trueCurrentX > dataForActualPlot[j+1].plotx) continue;
            try {
                double ivalue = dataForActualPlot[j].ploty +
                        (dataForActualPlot[j+1].ploty-dataForActualPlot[j].ploty)*
                        (trueCurrentX-dataForActualPlot[j].plotx)/
                        (dataForActualPlot[j+1].plotx-dataForActualPlot[j].plotx);
                if (yLinearLogarithmic) {
                    ivalue = Math.pow(10.0,ivalue);
                }
                drawCursorLabel(g2,"Data "+plotVariables.yName,ivalue);
            } catch (ArithmeticException ae) {}
            break;
        }
    }
    
    /**
     * D = 2π/|q|; for example q 2 gives 3.1416, and |q| at or below 1e-20 returns -1 instead of a
     * huge value.
     */
    private double qToD(double q) {
        double aq = Math.abs(q);
        if (aq > 1e-20) return (2*Math.PI/aq);
        else return -1.0;
    }

    private void drawInfoLabel(Graphics2D g2,String info) {
        int textheight = getLabelTextHeight();
        int xoffset=getCursorLabelOffset();
        g2.drawString(info,xoffset,(int)(yMainOrigin+yMainRange+(currentLabelPosition+1.3)*textheight));
        currentLabelPosition++;
    }

    /**
     * External 1D data show only the range line, because delta and summing do not apply to them.
     */
    private void drawInfoLabels(Graphics2D g2,boolean hardcopy) {
        if (!displayText) return;
        g2.setPaint (Color.black);
        if (hardcopy) g2.setFont(smallFont);
        else g2.setFont(labelFont);
        drawInfoLabel(g2,getIndVarPlotString());
        if (dataAre2D) {
            drawInfoLabel(g2,getDeltaPlotString());
            drawInfoLabel(g2,getHowSummedPlotString());
        }
        if (indexedPeaksDescription == null) return;
        String [] s = indexedPeaksDescription.split(crNewLine);
        if (s == null) return;
        for (int i=0;i<s.length;i++) {
            drawInfoLabel(g2,s[i]);
        }
    }

    private String getIndVarPlotString() {
        return ("Plot "+plotVariables.vName+
                fromString+labelNumberFormat.format(plotVariables.varLowVal)+
                toString+labelNumberFormat.format(plotVariables.varHighVal));
    }

    private String getDeltaPlotString() {
        return "Delta = "+labelNumberFormat.format(plotVariables.dVar);
    }

    /**
     * Also caches the text in howSummedString, which getPlotExporter passes on.
     */
    private String getHowSummedPlotString() {
        String consString = "";
        if (dA.sumUp) consString = "Sum ";
        else consString = "Average ";
        howSummedString = consString+plotVariables.consName+
                fromString+labelNumberFormat.format(plotVariables.constraintLowVal)+
                toString + labelNumberFormat.format(plotVariables.constraintHighVal);
        return howSummedString;
    }

    /**
     * Text height with 30% spacing; the margins below are multiples of it, for example a 20 px
     * font height gives 26 px, adding 91 px to the bottom margin, 65 px to the left and 26 px to
     * the right.
     */
    private int getLabelTextHeight() {
        return (int)(1.3*labelFontMetrics.getHeight());
    }

    private double getYBottomOffset() {
        return FramePositionRepository.plotImageYBottomOffset + 3.5*getLabelTextHeight();
    }

    private double getXLeftOffset() {
        return FramePositionRepository.plotImageXLeftOffset + 2.5*getLabelTextHeight();
    }

    private double getXRightOffset() {
        return FramePositionRepository.plotImageXRightOffset + getLabelTextHeight(); 
    }

    /**
     * Sets the column so that the widest expected readout still ends at the right edge of the
     * plot.
     */
    private int getCursorLabelOffset() {
        return (int)(xorigin + xrange - labelFontMetrics.stringWidth("Cursor Intensity (log) = 9.9999E+99   "));
    }

    private void drawTheCursor(Graphics2D g2) {
        if (!displayCursor) return;
        informationCursor.draw(g2,labelFont,graphArea);
        g2.setStroke(new BasicStroke(lineWidth));
    }

    public void setFitStatusString(String st) {
        fitStatusString=st;
    }

    /**
     * An error message from the fit, in red, takes precedence over the status string, in green;
     * both are drawn 50 px in from the top-left corner of the main plot.
     */
    private void drawFitMessage(Graphics2D g2) {
        if (!withFittingResults) return;
        int xPos = (int)(xorigin+50);
        int yPos = (int)(yMainOrigin + yMainRange + 50);
        g2.setFont(bigFont);
        if (dA.fitErrorMesg != null) {
            g2.setPaint(Color.red);
            g2.drawString(dA.fitErrorMesg,xPos,yPos);
        } else if (fitStatusString != null) {
            g2.setPaint(Color.green);
            g2.drawString(fitStatusString,xPos,yPos);
        }
        
    }

    /**
     * Draws tick numbers for one axis. On log axes each label is a "10" with the tick text as a
     * smaller raised exponent. y labels are rotated and placed half a text height left of the
     * axis, x labels one text height below yResOrigin, which is the bottom of the whole plot.
     * limitdecr drops that many labels from the end of the tick list.
     */
    private void drawLegend(Graphics2D g2, TickVal tv, boolean linlog, boolean yaxis, int limitdecr) {
        double startx;
        double starty;
        AffineTransform at = new AffineTransform();
        int textheight = getLabelTextHeight();
        String tenString = "10";
        int tenwidth = labelFontMetrics.stringWidth(tenString);
        TextLayout tenText = new TextLayout(tenString,labelFont,new FontRenderContext(null,false,false));
        for (int i=0;i<tv.getN()-limitdecr;i++) {
            String tickString = tv.getNumText(i,linlog);
            int textwidth = labelFontMetrics.stringWidth(tickString);
            if (yaxis) {
                TextLayout labelText = new TextLayout(tickString,labelFont,new FontRenderContext(null,false,false));
                startx  =  xorigin - textheight/2;
                starty = tv.getScaledN(i)+tenwidth/2.0;
                if (linlog) {
                    labelText = new TextLayout(tickString,smallFont,new FontRenderContext(null,false,false));
                    at.setToIdentity();
                    at.translate(startx, starty);
                    at.rotate(NINETYDEG);
                    g2.fill(tenText.getOutline(at));

                    if (tickString.length() > 0) {
                        at.setToIdentity();
                        // Moves the exponent up by about 0.38 text heights and past the width of
                        // "10".
                        at.translate(startx-textheight/2.6, starty-tenwidth);
                        at.rotate(NINETYDEG);
                        g2.fill(labelText.getOutline(at));
                    }
                } else {
                    at.setToIdentity();
                    at.translate(startx, starty);
                    at.rotate(NINETYDEG);
                    g2.fill(labelText.getOutline(at));
                }
            } else {
                g2.setFont(labelFont);
                if (linlog) {
                    startx  =  tv.getScaledN(i) - tenwidth/2;
                    starty = yResOrigin + 3.0+textheight;
                    g2.drawString(tenString,(int)startx,(int)(starty));
                    if (tickString.length() > 0) {
                        g2.setFont(smallFont);
                        g2.drawString(tickString,(int)(startx+tenwidth),(int)(starty-textheight/2.6));
                    }
                } else {
                    g2.drawString(tickString,(int)(tv.getScaledN(i)-textwidth/2),(int)(yResOrigin + 3.0+textheight));
                }
            }
        }
    }

    /**
     * Linear axes get the scale text from getDivTen and a raised exponent; log axes show the name
     * alone. y names are centred along the main or residual height and placed two text heights
     * left of the axis; x names are centred under the plot 2.5 text heights below yResOrigin.
     */
    private String drawLabel(Graphics2D g2, String rawAxisName, boolean linlog, TickVal tv, boolean isres, boolean yaxis) {
        double startx=0;
        double starty=0;
        g2.setFont(bigFont);
        AffineTransform at = new AffineTransform();
        int textheight = (int)(1.3*bigFontMetrics.getHeight());
        String firstPart="";
        String exponentName = "";
        int exponentLen = 0;
        String axisName = "";
        if (linlog) {
            axisName = logSurround(rawAxisName);
            firstPart = axisName;
        } else {
            axisName = rawAxisName;
            exponentName = tv.getExponentText();
            exponentLen = labelFontMetrics.stringWidth(exponentName);
            firstPart = axisName+tv.getDivTen();
        }
        int firstPartLength = bigFontMetrics.stringWidth(firstPart);
        int totalLength = firstPartLength + exponentLen;
        if (yaxis) {
            startx = xorigin-2.0*textheight;
            
            if (isres) starty = yResOrigin+yResRange/2 + totalLength/2;
            else starty = yMainOrigin+yMainRange/2 + totalLength/2;

            at.setToIdentity();
            at.translate(startx, starty);
            at.rotate(NINETYDEG);
            TextLayout labelText = new TextLayout(firstPart,bigFont,new FontRenderContext(null,false,false));
            g2.fill(labelText.getOutline(at));

            if (!linlog && exponentName.length() > 0) {
                at.setToIdentity();
                at.translate(startx-textheight/2.6, starty-firstPartLength);
                at.rotate(NINETYDEG);
                labelText = new TextLayout(exponentName,labelFont,new FontRenderContext(null,false,false));
                g2.fill(labelText.getOutline(at));
            }

        } else {
            startx = xorigin + xrange/2.0 - totalLength/2;
            
            starty =  yResOrigin + 2.5*textheight;
            
            g2.drawString(firstPart,(int)startx,(int)starty);
            g2.setFont(labelFont);
            if (!linlog && exponentName.length() > 0) {
                g2.drawString(exponentName,(int)(startx+firstPartLength),(int)(starty-textheight/2.6));
            }
        }
        g2.setFont(bigFont);
        return axisName;
    }

    /**
     * Places the welcome line one text height above the bottom margin, horizontally centred on the
     * width and offset by xorigin.
     */
    private void drawStartupBanner (Graphics2D g2) {

        g2.setPaint (Color.black);
        g2.setFont(hugeFont);
        FontMetrics hugeFontMetrics = getFontMetrics(hugeFont);
        int textheight = (int)(1.0*hugeFontMetrics.getHeight());
        String welcome = "Welcome to "+ProgramVersion.getProgramName()+"     "+
                ProgramVersion.getCopyrightString();
        int textwidth = hugeFontMetrics.stringWidth(welcome);
        double ystart = yheight - yTopOffset - 1.0*textheight;
        g2.drawString(welcome,(int)(xorigin+(xwidth-textwidth)/2.0),(int)ystart);
    }

    /**
     * Returns the name unchanged, so log axes show the plain name.
     */
    private String logSurround (String name) {
        return(name);
    }

    @Override
    public String pasteToSystemClipboard() {
        initiateThePaste();
        return "Plot image copied to clipboard.";
    }

    /**
     * Paints the plot into an RGB image of the current plot size.
     */
    @Override
    public Image getCurrentImage() {
        BufferedImage bf = new BufferedImage((int)xwidth,(int)yheight,BufferedImage.TYPE_INT_RGB);
        paintInThread(bf.getGraphics());
        return bf;
    }

    /**
     * Values outside 0.1 to 10 are ignored; the new width takes effect at the next paint.
     */
    public void setLineWidth(double w) {
        if (w < 0.1 || w > 10.0) return;
        lineWidth = (float)w;
    }

    public double getLineWidth() {
        return lineWidth;
    }

    /**
     * The first call creates the exporter and loads anode type, export type and separator from the
     * preferences. Each later call cleans up the old exporter and builds a fresh one, so it always
     * sees the current arrays, fit flag and summing text.
     */
    private PlotExporter getPlotExporter() {
        if (pe == null) {
            pe = new PlotExporter(currentDataFrame,plotVariables,dataForActualPlot,withFittingResults,dA,howSummedString);
            SqPrefs sqp = new SqPrefs();
            pe.setAnodeType(sqp.getAnodeType());
            pe.setExportType(sqp.getExportType());
            pe.setSepString(sqp.getSepString());
            return pe;
        }
        pe.cleanup();
        pe = new PlotExporter(currentDataFrame,plotVariables,dataForActualPlot,
                withFittingResults,dA,howSummedString);
        return pe;
    }

    public boolean plotExists() {
        return plotstarted;
    }

    public String getExportType() {
        // Returns null until an exporter has been created; after that, each call goes through
        // getPlotExporter and replaces the exporter.
        if (pe == null) return null;
        return getPlotExporter().getExportType();
    }

    public String getAnodeType() {
        if (pe == null) return null;
        return getPlotExporter().getAnodeType();
    }

    public String getSeparatorString() {
        if (pe == null) return null;
        return getPlotExporter().getSeparatorString();
    }

    public String currentFileSuffix() {
        return getPlotExporter().currentFileSuffix();
    }

    public String exportPlot(String fname,  String formatType) {
        if (!plotstarted) {
            return noDataYet;
        }
        return getPlotExporter().exportPlot(fname,formatType);
    }

    public String exportPlot(SqFile sqfile, String suggestedFileName) {
        if (!plotstarted) {
            return noDataYet;
        }
        return getPlotExporter().exportPlot(sqfile,suggestedFileName);
    }

    /**
     * These two variants check for at least two plotted points instead of plotstarted.
     */
    public String exportPlot(String fname) {
        if (pointsToPlot<2) return noDataYet;
        return getPlotExporter().exportPlot(fname);
    }

    public String exportPlot(String fname, String acronym, String anodeType) {
        if (pointsToPlot<2) return noDataYet;
        return getPlotExporter().exportPlot(fname,acronym,anodeType);
    }

    public int getPointsToPlot() {
        return pointsToPlot;
    }

    public void setUpBinning(int [] lv,int [] hv,double [] bv,double [] bmm,int nb,SqProgress cp) {
        plotVariables.setUpBinning(lv,hv,bv,bmm,nb,cp);
    }

    public void stopTheBinning() {
        plotVariables.stopTheBinning();
    }

    public void addProgressBar(SqProgress pg) {
        plotProgress = pg;
    }
    
    private boolean okToPlot=false;

    public boolean isOKToPlot() {
        return okToPlot;
    }

    /**
     * Waits for any paint to finish, then blocks plot generation until new data are set up.
     */
    public void setNeedToRecalculate() {
        delayWhilePainting();
        okToPlot = false;
    }

    public boolean areData2D() {
        return dataAre2D;
    }

    /**
     * Re-enables plotting only for 1D external data with more than one point and an existing
     * dataArray.
     */
    public void setUp1DPlot() {
        delayWhilePainting();
        okToPlot=false;
        if (dataAre2D) return;
        if (plotVariables.nDepVar <= 1) return;
        if (dA == null) return;
        okToPlot = true;
    }

    public void startCmCalculating() {
        cmCalculating = true;
    }

    public void stopCmCalculating() {
        cmCalculating = false;
    }

    public double getCMX() {
        return cmXSum;
    }

    public double getCMY() {
        return cmYSum;
    }

    public double getCMQ() {
        return cmQSum;
    }

    public double getCMTT() {
        return cmTTSum;
    }

    public double getCMChi() {
        return cmChiSum;
    }



    /**
     * Collects the points for the given variable and constraint limits into plottingData, waiting
     * first for any paint to end. On failure the error is shown and okToPlot is set back to true,
     * so the previous data can still be replotted.
     */
    public void setUpPlot(SqLimit var, SqLimit constraint, boolean linePlot) {

        delayWhilePainting();

        okToPlot = false; 

        SqPlotRegionSelector regSel = new SqPlotRegionSelector(currentDataFrame,plotProgress,plotVariables);
        if (cmCalculating) regSel.startCmCalculating();

        if (!regSel.setUpPlot(var,constraint,linePlot,dA)) {
            currentDataFrame.showRedLog(regSel.getErrorString());
            okToPlot = true;
            return;
        }

        if (cmCalculating) {
            regSel.stopCmCalculating();
            cmXSum = regSel.getCMX();
            cmYSum = regSel.getCMY();
            cmQSum = regSel.getCMQ();
            cmTTSum = regSel.getCMTT();
            cmChiSum = regSel.getCMChi();
        }

        plottingData = regSel.getPlottingData();
        nameOfFile = currentDataFrame.getSqData().shortFileName();
        okToPlot = true;
    }

    public String getNameOfFile() {
        if (nameOfFile != null) return nameOfFile;
        return "No file open";
    }

    public boolean getWithFit() {
        return withFittingResults;
    }

    /**
     * True while generatePlot runs; getDataForFitting then returns null and drags are ignored.
     */
    private boolean shutUpImGenerating = false;

    /**
     * Stores the scale and summing choices in dA, where the fitting code and exporter read them,
     * before building the plot; afterwards it enables lattice indexing and fit construction.
     */
    public void generatePlot(boolean xLinLog, boolean yLinLog, boolean sumUp, boolean fitIt, boolean restoreOtherFramesToo) {

        if (!okToPlot) return;
        shutUpImGenerating = true;

        dA.xLinLog = xLinLog;
        dA.yLinLog = yLinLog;
        dA.sumUp = sumUp;
        withFittingResults = fitIt;
        internalGeneratePlot(restoreOtherFramesToo);

        shutUpImGenerating = false;

        currentDataFrame.getPlotPanel().enableLatticeIndexing(true);
        currentDataFrame.getFitPanel().enableConstruction();
        currentDataFrame.notifyParent();
    }

    /**
     * Marks that no model value exists at a given x; checkFlags tests for values above it.
     */
    private static final double OUTSIDERANGEVALUE = -1.0e20;

    /**
     * Each step needs the one before it: the pixel layout must be known before ticks are built, y
     * transforms must happen before the range is taken, and the range is taken on linear values
     * before the log scales replace plotx and ploty.
     */
    private void internalGeneratePlot(boolean restoreOtherFramesToo) {
        if (!okToPlot) return;

        if (!disableYAxisRescaling) resetPlotSize();

        // Min at 1e30 and max at -1e30, so the first extendMaxMin call replaces both.
        plotVariables.yVariable.setVals(1e30,-1e30,-1e30);
        plotVariables.yResVariable.setVals(1e30,-1e30,-1e30);
        
        if (dataAre2D)
            averageOrSumY();
        else
            prepareOneDim();

        if (currentPower != 0) applyCurrentPower();
        if (polATerm != 1.0 || polBTerm != 0 || lorUseSinTheta || lorUseSinTTheta)
                applyLorPolFactors();
        
        // For example a power of 2 on variable Q gives the axis name "Q^2 * Intensity".
        if (currentPower != 0)
            plotVariables.setYName(plotVariables.vName+"^"+currentPower+" * "+"Intensity");
        else
            plotVariables.setYName("Intensity");
                
        getNewYRange();
        setXLinLog();
        setYLinLog();
        pointsToPlot=plotVariables.nDepVar;
        int j=0;      
        // For example counts 3, 0, 2, 0, 1 over five points leave j and pointsToPlot at 3, with
        // the three counted points packed at the front.
        for (int i=0;i<plotVariables.nDepVar;i++) {
            // only points with a positive count are plotted
            if (plottingData[i].count > 0) {
                dataForActualPlot[j++].copyData(plottingData[i]);
            } else {
                pointsToPlot--;
            }
        }
        // The slots past the plotted points still hold an earlier plot's points; a zero count
        // marks them as not plotted, so they are not exported.
        for (int i=j;i<plotVariables.nDepVar;i++) dataForActualPlot[i].count = 0;

        calculatePlotPath(true);
        plotstarted = true;
        String newTitle = nameOfFile+": Plot "+plotVariables.yName+" versus "+plotVariables.vName;
        // The data frame is told about the rename before the title changes, using the old title to
        // find the entry.
        if (!thisFrame.getTitle().equals(newTitle)) {
            currentDataFrame.renameFrame(thisFrame.getTitle(),newTitle);
        }
        thisFrame.setTitle(newTitle);
        makeFrameVisible(restoreOtherFramesToo);
        repaintLater();
    }

    /**
     * Starts each generation from yoriginal, so the power and angle factors are applied once and
     * do not build up over repeated plots; every point gets count 1 and is therefore plotted.
     */
    private void prepareOneDim() {
        for (int k=0;k<plotVariables.nDepVar;k++) {
            plottingData[k].y = plottingData[k].yoriginal;
            plottingData[k].ploty = plottingData[k].y;
            plottingData[k].count = 1;
        }
    }

    /**
     * Scans all nDepVar points, including those with zero count; with no points the starting value
     * 1e30 is returned.
     */
    public double getSmallestY() {
        double lowestY = 1e30;
        for (int k=0;k<plotVariables.nDepVar;k++) {
            if (plottingData[k].y < lowestY) lowestY = plottingData[k].y;
        }
        return lowestY;
    }

    /**
     * Same scan for the maximum; with no points -1e30 is returned.
     */
    public double getLargestY() {
        double largestY = -1.0e30;
        for (int k=0;k<plotVariables.nDepVar;k++) {
            if (plottingData[k].y > largestY) largestY = plottingData[k].y;
        }
        return largestY;
    }

    /**
     * Rebuilds y, weight and error from the accumulated sums each time, which also undoes earlier
     * power and angle factors. In average mode, sumy 50, count 5 and statCount 100 give y 10,
     * weight 5/10 = 0.5 and error 2. In sum mode the same point gives y 50 and error √100 = 10.
     */
    private void averageOrSumY() {
        for (int k=0;k<plotVariables.nDepVar;k++) {
            if (plottingData[k].count > 0) {
                // Empty bins get zero average and zero angle, and in average mode a weight of 1.
                plottingData[k].avgy = plottingData[k].sumy/plottingData[k].count;
                plottingData[k].ttheta = plottingData[k].sumttheta/plottingData[k].count;
            } else {
                plottingData[k].avgy = 0;
                plottingData[k].ttheta = 0;
            }

            if (!dA.sumUp) {
                plottingData[k].y = plottingData[k].avgy;
                plottingData[k].yoriginal = plottingData[k].y;
                plottingData[k].ploty = plottingData[k].avgy;
                if (plottingData[k].statCount > 0 && plottingData[k].count > 0) {
                    plottingData[k].w = plottingData[k].count/Math.sqrt(plottingData[k].statCount);
                } else {
                    plottingData[k].w = 1.0;
                }
                plottingData[k].err = 1.0/plottingData[k].w;
            } else {
                plottingData[k].y = plottingData[k].sumy;
                plottingData[k].yoriginal = plottingData[k].y;
                plottingData[k].ploty = plottingData[k].sumy;
                // Non-positive sums get weight 1 and error 1.
                if (plottingData[k].y > 0)
                    plottingData[k].w = 1.0/Math.sqrt (plottingData[k].statCount);
                else plottingData[k].w = 1.0;
                plottingData[k].err = 1.0/plottingData[k].w;
            }
        }
    }

    public void setPolarizationTerms(double aTerm, double bTerm) {
        polATerm = aTerm;
        polBTerm = bTerm;
    }

    public void setLorUseSinTheta(boolean tf) {
        lorUseSinTheta = tf;
    }

    public void setLorUseSinTTheta(boolean tf) {
        lorUseSinTTheta = tf;
    }

    /**
     * Multiplies each y by x to the power currentPower, built by repeated multiplication. For 2D
     * data the weight is divided and the error multiplied by |x^p|; for example x 2 and power 2
     * turn y 10 and error 2 into 40 and 8.
     */
    private void applyCurrentPower() {
        for (int k=0;k<plotVariables.nDepVar;k++) {
            double powerX = 1.0;
            for (int iii=0;iii<currentPower;iii++) {
                powerX = powerX * plottingData[k].x;
            }
            double absPowerX = Math.abs(powerX);
            plottingData[k].y = plottingData[k].y*powerX;
            plottingData[k].ploty = plottingData[k].y;
            // Only 2D data rebuild w and err on each pass; a zero factor leaves them as they are.
            if (!dataAre2D || absPowerX == 0) continue;
            plottingData[k].w = plottingData[k].w/absPowerX;
            plottingData[k].err = plottingData[k].err * absPowerX;
        }
    }

    /**
     * Multiplies each y by 1/(A + B·cos²(2θ)), by sin θ and/or by sin 2θ, with θ taken from each
     * point's stored two-theta. A non-positive divisor or product is replaced by 1. For example A
     * 1, B 1 and 2θ 60° give 1/1.25 = 0.8, and with sin θ = 0.5 the factor becomes 0.4.
     */
    private void applyLorPolFactors() {
        boolean applyCosine = (polATerm != 1.0 || polBTerm != 0);
        for (int k=0;k<plotVariables.nDepVar;k++) {
            double ttheta = Math.toRadians(plottingData[k].ttheta);
            double theta = ttheta/2;
            double multTerm = 1.0;
            if (applyCosine) {
                double cterm = Math.cos(ttheta);
                double divTerm = polATerm + polBTerm*cterm*cterm;
                if (divTerm <= 0) divTerm = 1.0;
                multTerm = 1.0/(divTerm);
            }
            if (lorUseSinTheta) {
                multTerm = multTerm * Math.sin(theta);
            }
            if (lorUseSinTTheta) {
                multTerm = multTerm * Math.sin(ttheta);
            }
            if (multTerm <= 0) multTerm = 1.0;

            plottingData[k].y = plottingData[k].y*multTerm;
            plottingData[k].ploty = plottingData[k].y;
            // The error scales with y and the weight inversely, as in applyCurrentPower.
            plottingData[k].w = plottingData[k].w/multTerm;
            plottingData[k].err = plottingData[k].err * multTerm;
        }
    }

    /**
     * Extends the y range by each value and, when error bars are shown, its error; it also extends
     * it by the model and shown sub-models. The residual range is always extended. Model values
     * are copied into plotm and plotSubmodel here, so setYLinLog can take their logs without
     * losing the originals.
     */
    private void getNewYRange() {
        VariableRange yVariable = plotVariables.yVariable;
        VariableRange yResVariable = plotVariables.yResVariable;
        for (int k=0;k<plotVariables.nDepVar;k++) {
            if (plotVariables.showErrorBars) {
                yVariable.extendMaxMin(plottingData[k].ploty,plottingData[k].err);
            } else {
                yVariable.extendMaxMin(plottingData[k].ploty);
            }

            if (withFittingResults) {
                yVariable.extendMaxMin(plottingData[k].m);
                plottingData[k].plotm = plottingData[k].m;
                if (dA.showSubModels) {
                    for (int i=0;i<dA.nSubModel;i++) {
                        yVariable.extendMaxMin(plottingData[k].submodel[i]);
                        plottingData[k].plotSubmodel[i] = plottingData[k].submodel[i];
                    }
                }
            }
            yResVariable.extendMaxMin(plottingData[k].re);
        }
    }

    /**
     * On a log x axis the range becomes log10 of its limits, for example 0.1..100 becomes -1..2;
     * non-positive point x values are placed at the axis minimum.
     */
    private void setXLinLog() {
        xLinearLogarithmic = dA.xLinLog;
        VariableRange xVariable = plotVariables.xVariable;
        if (dA.xLinLog) {
            xVariable.setVals(makeItLog(plotVariables.varLowVal,plotVariables.varHighVal-3.0,true),makeItLog(plotVariables.varHighVal,0,true));
            for (int k=0;k<plotVariables.nDepVar;k++){
                plottingData[k].plotx = makeItLog(plottingData[k].x,xVariable.minVal,false);
            }
        } else {
            xVariable.setVals(plotVariables.varLowVal,plotVariables.varHighVal);
            for (int k=0;k<plotVariables.nDepVar;k++) {
                plottingData[k].plotx = plottingData[k].x;
            }
        }
    }

    /**
     * The smallest positive y is the fallback minimum when the y range reaches zero or below; for
     * example values 0, 5 and 100 give a log axis from 0.699 to 2, and the zero point is set to
     * -50.
     */
    private void setYLinLog() {
        VariableRange yVariable = plotVariables.yVariable;
        double yAltVal = 1e30;
        for (int k=0;k<plotVariables.nDepVar;k++) {
            if (plottingData[k].ploty > 0 && plottingData[k].ploty < yAltVal) yAltVal = plottingData[k].ploty;
        }
        yLinearLogarithmic = dA.yLinLog;
        if (dA.yLinLog) {
            yAltVal = makeItLog(yAltVal,0,false);
            yVariable.setVals(makeItLog(yVariable.minVal,yAltVal,true),makeItLog(yVariable.maxVal,0,true));
            for (int k=0;k<plotVariables.nDepVar;k++){
                plottingData[k].ploty = makeItLog(plottingData[k].ploty,VERYNEGATIVELOGARITHM,false);
                if (withFittingResults) {
                    plottingData[k].plotm = makeItLog(plottingData[k].plotm,VERYNEGATIVELOGARITHM,false);
                    if (dA.showSubModels) {
                        for (int i=0;i<dA.nSubModel;i++) {
                            plottingData[k].plotSubmodel[i] = makeItLog(plottingData[k].plotSubmodel[i],VERYNEGATIVELOGARITHM,false);
                        }
                    }
                }
            }
        }
    }

    public boolean getIsRadial() {
        return plotVariables.getRadial();
    }

    public String getVariableName() {
        return plotVariables.vName;
    }

    public double getLowVal() {
        return plotVariables.varLowVal;
    }

    public double getHighVal() {
        return plotVariables.varHighVal;
    }

    /**
     * Returns log10 of positive values and minVal otherwise, showing a message in the log window
     * if complain is set.
     */
    public double makeItLog(double val,double minVal,boolean complain) {
        if (val>0) {
            return sqmath.log10(val);
        }

        if (complain) currentDataFrame.showRedLog("Cannot do log plot of  values <= 0");
        return minVal;
    }

    /**
     * Inverse of makeItLog for positive values: 10 to the power val.
     */
    public double makeItLinear(double val) {
        return Math.pow(10.0,val);
    }

    /**
     * The point count is stored in dA before the checks, so it is updated even when null is
     * returned during generation or before data are ready.
     */
    public dataArray getDataForFitting() {
        if (dA == null) return null;
        dA.setNData(plotVariables.nDepVar);
        if (plotVariables.nDepVar <= 0) return null;
        if (shutUpImGenerating || !okToPlot) return null;
        return dA;
    }

    /**
     * Fills q for each point of the fitted array from its x in the plot's own variable.
     */
    public void setQData(dataArray dataFromFitting) {
        if (dataFromFitting == null) return;
        dataPoint [] theData = dataFromFitting.dp;
        if (theData == null) return;
        for (int i = 0;i<dataFromFitting.getNData();i++) {
            theData[i].q = convertIndependentToQ(theData[i].x);
        }
    }

    /**
     * Q-squared variables give Q as √|x|, 2Theta goes through the data set's angle conversion, and
     * other variable names pass through unchanged.
     */
    public double convertIndependentToQ(double x) {
        if (plotVariables.vName.equals(SqLimit.QSquareNameString))
            return Math.sqrt(Math.abs(x));
        if (plotVariables.vName.equals("2Theta"))
            return currentDataFrame.getSqData().tThetaToQ(x);
        return x;
    }

    //converts q to the independent variable of the plot

    private double convertQToIndependent(double q) {
        // Squares q for the Q-squared variable and converts it to an angle for 2Theta, otherwise
        // returns it unchanged.
        if (plotVariables.vName.equals(SqLimit.QSquareNameString))
            return q*q;
        if (plotVariables.vName.equals("2Theta"))
            return currentDataFrame.getSqData().qToTtheta(q);
        return q;
    }

    /**
     * Adopts the fitting code's array as dA, so model, residuals and settings come from it, and
     * registers the cursor in that array before replotting with fit results.
     */
    public void insertDataFromFit(dataArray dataFromFitting) {
        if (dataFromFitting == null) {
            currentDataFrame.showRedLog("bad data from fitting");
            return;
        }
        dA = dataFromFitting;
        addInformationCursorToDa();
        plotVariables.setNDepVar(dataFromFitting.getNData());
        plottingData = dA.dp;
        okToPlot = true;
        generatePlot(dA.xLinLog,dA.yLinLog,dA.sumUp,true,false);
    }

    /**
     * Replots the current data with fit results turned off, reusing the stored scale and summing
     * choices.
     */
    public void plotWithoutFit() {
        if (dA == null) return;
        okToPlot = true;
        generatePlot(dA.xLinLog,dA.yLinLog,dA.sumUp,false,true);
    }

    /**
     * Plots data supplied from outside the binning code as 1D data. At least two points are
     * needed; the x range is taken from the first and last points and the step is the range
     * divided by nDepVar-1.
     */
    public void insertExternalData(dataArray externalData,String varname,boolean israd,
            String fname) {

        delayWhilePainting();

        if (externalData == null) {
            currentDataFrame.showRedLog("bad external data");
            return;
        }

        plotVariables.setNDepVar(externalData.getNData());
        if (plotVariables.nDepVar <= 1) return;

        dA = externalData;
        addInformationCursorToDa();
        plottingData = dA.dp;
        plotVariables.setVarLowVal(plottingData[0].x);
        plotVariables.setVarHighVal(plottingData[plotVariables.nDepVar-1].x);
        plotVariables.setDVar((plotVariables.getVariableRange()/(plotVariables.nDepVar-1)));
        plotVariables.setRadial(israd);

        okToPlot = false;

        dA.nSubModel = 0;
        plotVariables.setVName(varname);
        plotVariables.setConsName("None");
        plotVariables.setYName("Intensity");
        nameOfFile=fname;
        //Sets the range of the plotted values.  Do not set Y range at this point.
        plotVariables.xVariable.setVals(plotVariables.varLowVal,plotVariables.varHighVal,-1.0e30);

        xLinearLogarithmic = dA.xLinLog;
        yLinearLogarithmic = dA.yLinLog;
        dataAre2D=false;
        okToPlot = true;
        int imax=3;
        if (imax > externalData.getNData()) imax = externalData.getNData();
        generatePlot(xLinearLogarithmic,yLinearLogarithmic,false,false,true);
    }

    /**
     * With newTicks false the existing tick values are kept, as after an explicit axis rescale;
     * with true they are rebuilt and the plot panel is notified. Synchronized so two rebuilds
     * cannot reset and fill the shared paths at the same time.
     */
    public synchronized void calculatePlotPath(boolean newTicks) {
        if (newTicks) {
            if (!disableYAxisRescaling) {
                int minN = dA.yLinLog ? -1 : MINN;
                yTickVal = new TickVal(plotVariables.yVariable,yMainOrigin,yMainRange,minN,-1,dA.yLinLog);
                if (withFittingResults)
                    yTickVal.loosenRange(plotVariables.yVariable);
            }
            yResTickVal = new TickVal(plotVariables.yResVariable,yResOrigin,yResRange,3,5,false);
            int minN = dA.xLinLog ? -1 : MINN;
            xTickVal = new TickVal(plotVariables.xVariable,xorigin,xrange,minN,-1,dA.xLinLog);
        }

        // Four path points per tick plus spare; for example 10 x and 8 y ticks need 80, which fits
        // the initial capacity.
        int len = 4*(xTickVal.getN()+yTickVal.getN()+2);
        if (len > axisPathLen) {
            axisPathLen = len;
            axisPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,axisPathLen);
            gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,axisPathLen);
        } else {
            axisPath.reset();
            gridPath.reset();
        }

        if (gridType != NOGRID) drawTheGrid();
        // The first call traces the axes with major ticks; the second, only for log axes, adds the
        // shorter minor ticks between them.
        drawPrimaryAxes(false,false);
        if (xLinearLogarithmic || yLinearLogarithmic)
            drawPrimaryAxes(xLinearLogarithmic,yLinearLogarithmic);
        // For example 15000 points give data, model and residual paths of 30000, a sub-model path
        // of 300000 and an error-bar path of 90000.
        if (plotVariables.nDepVar > oNDepVar) {
            oNDepVar = plotVariables.nDepVar;
            int twiceN = 2*plotVariables.nDepVar;
            int twentyTimesN = 20*plotVariables.nDepVar;
            int sixTimesN = 6*plotVariables.nDepVar;

            plotPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,twiceN);
            residualPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,twiceN);
            modelPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,twiceN);
            subModelPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,twentyTimesN);
            ebPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,sixTimesN);
        } else {
            plotPath.reset();
            residualPath.reset();
            modelPath.reset();
            subModelPath.reset();
            ebPath.reset();
        }
        pathGenerate(plotPath,yTickVal,yMainOrigin,yMainRange,0,0);
        if (withFittingResults) {
            pathGenerate(modelPath,yTickVal,yMainOrigin,yMainRange,1,0);
            pathGenerate(residualPath,yResTickVal,yResOrigin,yResRange,2,0);
            if (dA.showSubModels) {
                for (int i=0;i<dA.nSubModel;i++) {
                    pathGenerate(subModelPath,yTickVal,yMainOrigin,yMainRange,3,i);
                }
            }
        }
        ebGenerate();
        if (newTicks) {
            currentDataFrame.getPlotPanel().notifyPlotChanged();
        }
    }

    /**
     * Grid lines are drawn as ticks whose length spans the whole plot: vertical lines across the
     * residual strip and the main plot, and horizontal lines across the full width.
     */
    private void drawTheGrid() {
        boolean pointsInBetween=false;
        if (gridType == FINEGRID) pointsInBetween = true;

        gridPath.moveTo((float)(xorigin+xrange),(float)yResOrigin);
        double ygridlen = yMainOrigin - yResOrigin;
        double xgridlen = xrange;
        doAxis(xorigin+xrange,yResOrigin,xTickVal,ygridlen,true,true,gridPath,pointsInBetween);

        gridPath.moveTo((float)xorigin,(float)yResOrigin);
        doAxis(xorigin,yResOrigin,yResTickVal,xrange,false,false,gridPath,pointsInBetween);

        ygridlen = yMainRange;
        gridPath.moveTo((float)xorigin,(float)yMainOrigin);
        doAxis(xorigin,yMainOrigin,yTickVal,xgridlen,false,false,gridPath,pointsInBetween);


        gridPath.moveTo((float)(xorigin+xrange),(float)yMainOrigin);
        doAxis(xorigin+xrange,yMainOrigin,xTickVal,yMainRange,true,true,gridPath,pointsInBetween);
    }

    /**
     * Traces the frame with ticks pointing inward in one connected path: along the bottom, up the
     * left side, across the top and down the right side. While a fit is shown a divider between
     * main plot and residual strip is added.
     */
    private void drawPrimaryAxes(boolean xlog, boolean ylog) {

        double xtick = FramePositionRepository.plotImageXBigTick;

        if (xlog) xtick = LOGTICKRATIO*xtick;
        double ytick = FramePositionRepository.plotImageYBigTick;
        if (ylog) ytick = LOGTICKRATIO*ytick;

        boolean xPointsBetween = xlog;
        boolean yPointsBetween = ylog;

        axisPath.moveTo((float)(xorigin+xrange),(float)yResOrigin);
        if (withFittingResults)
        	doAxis(xorigin+xrange,yResOrigin,xTickVal,ytick,true,true,axisPath,xPointsBetween);

        axisPath.lineTo((float)(xorigin),(float)yResOrigin);
        doAxis(xorigin,yResOrigin,yResTickVal,xtick,false,false,axisPath,false);
            
        axisPath.lineTo((float)(xorigin),(float)yMainOrigin);
        doAxis(xorigin,yMainOrigin,yTickVal,xtick,false,false,axisPath,yPointsBetween);

        doAxis(xorigin,yMainOrigin+yMainRange,xTickVal,-ytick,true,false,axisPath,xPointsBetween);

        axisPath.lineTo((float)(xorigin+xrange),(float)(yMainOrigin+yMainRange));
        doAxis(xorigin+xrange,yMainOrigin+yMainRange,yTickVal,-xtick,false,true,axisPath,yPointsBetween);

        axisPath.lineTo((float)(xorigin+xrange),(float)yMainOrigin);
        doAxis(xorigin+xrange,yMainOrigin,yResTickVal,-xtick,false,false,axisPath,false);

        axisPath.lineTo((float)(xorigin+xrange),(float)yResOrigin);
        doAxis(xorigin+xrange,yMainOrigin,xTickVal,ytick,true,true,axisPath,xPointsBetween);

        if (withFittingResults) {
            axisPath.moveTo((float)(xorigin+xrange),(float)(yMainOrigin));
            doAxis(xorigin+xrange,yMainOrigin,xTickVal,-ytick,true,true,axisPath,xPointsBetween);
            axisPath.lineTo((float)(xorigin),(float)(yMainOrigin));


        }
    }

    /**
     * Tick indices run from -1 to N so that minor subdivisions beyond the first and last major
     * tick can be drawn; ticks outside the plot are dropped in doYTick and doXTick. A decreasing
     * axis is walked in reverse so the path keeps moving the same way as the frame.
     */
    private void doAxis(double xbeginning, double ybeginning, TickVal tv, double delta, boolean isX, boolean isDecreasing, GeneralPath path,
    boolean pointsInBetween) {
        if (tv.getN()-1 < 0) return;
        path.lineTo((float)xbeginning,(float)ybeginning);
        if (isDecreasing) {
            for (int i=tv.getN();i>=-1;i--) {
                doGenTick(i,tv,xbeginning,ybeginning,delta,isX,path,isDecreasing,pointsInBetween);
            }
        } else {
            for (int i=-1;i<=tv.getN();i++) {
                doGenTick(i,tv,xbeginning,ybeginning,delta,isX,path,isDecreasing,pointsInBetween);
            }
        }
    }

    /**
     * smallerN is 1 unless minor ticks are requested, in which case j selects each subdivision
     * inside interval i.
     */
    private void doGenTick(int i,TickVal tv,double xbeginning,double ybeginning,double delta,boolean isX,GeneralPath path,
    boolean isDecreasing, boolean pointsInBetween) {
        int smallerN=1;
        if (pointsInBetween) smallerN = tv.getSmallerN();
        //smallerN goes from zero to smallerN-1
        if (isDecreasing) {
            for (int j=smallerN-1;j>=0;j--) {
                if (isX) {
                    doYTick(i,j,tv,ybeginning,delta,path);
                } else {
                    doXTick(i,j,tv,xbeginning,delta,path);
                }
            }
        } else {
            for (int j=0;j<smallerN;j++) {
                if (isX) {
                    doYTick(i,j,tv,ybeginning,delta,path);
                } else {
                    doXTick(i,j,tv,xbeginning,delta,path);
                }
            }
        }
    }

    /**
     * Draws a vertical tick out and back at the tick's x, so the path continues from where it
     * began.
     */
    private void doYTick(int i, int j, TickVal tv, double ystart, double deltay, GeneralPath path) {
        float x = tv.getScaledN(i,j);
        float ybegin = (float)ystart;
        float yend = (float)(ystart+deltay);
        //don't draw ticks that are out of range
        if (x<xorigin || x>xorigin+xrange) return;
        path.lineTo(x,ybegin);
        path.lineTo(x,yend);
        path.lineTo(x,ybegin);
    }

    /**
     * Draws a horizontal tick out and back; y positions outside the main plot's vertical span are
     * dropped.
     */
    private void doXTick(int i, int j, TickVal tv, double xstart, double deltax, GeneralPath path) {
        float y = tv.getScaledN(i,j);
        //don't draw ticks that are out of range
        if (y > yMainOrigin || y < yMainOrigin+yMainRange) return;
        float xbegin = (float)xstart;
        float xend = (float)(xstart+deltax);
        path.lineTo(xbegin,y);
        path.lineTo(xend,y);
        path.lineTo(xbegin,y);
    }

    /**
     * varChoice picks the series: 0 data, 1 model, 2 residual, 3 sub-model number subModelChoice.
     * Points outside the x or y range are left out, but the next point inside the range is joined
     * to the last one drawn, not started afresh. For data, scaledx and scaledy record pixel
     * positions, or -1 when out of range.
     */
    private void pathGenerate(GeneralPath pP, TickVal yT,double yOrigin, double yRange,
            int varChoice, int subModelChoice) {
        float yvar=0;
        boolean firstItem = true;
        for (int i=0;i<pointsToPlot;i++) {
            dataForActualPlot[i].scaledx = -1.0; //not in range
            if (xTickVal.getIsInRange(dataForActualPlot[i].plotx)) {
                float xvar = xTickVal.getScaledValue(dataForActualPlot[i].plotx);
                dataForActualPlot[i].scaledx = xvar;
                switch (varChoice) {
                    case 0:
                        yvar = yT.getScaledValue(dataForActualPlot[i].ploty);
                        dataForActualPlot[i].scaledy = yvar;
                        break;
                    case 1:
                        yvar = yT.getScaledValue(dataForActualPlot[i].plotm);
                        break;
                    case 2:
                        yvar = yT.getScaledValue(dataForActualPlot[i].re);
                        break;
                    case 3:
                        yvar = yT.getScaledValue(dataForActualPlot[i].plotSubmodel[subModelChoice]);
                        break;
                    default:
                        return;
                }
                // Screen y grows downwards, so the top (origin + negative range) is the lower
                // bound and the origin the upper.
                if (yvar >= yOrigin + yRange && yvar <= yOrigin) {
                    if (!firstItem) {
                        pP.lineTo(xvar,yvar);
                    } else {
                        pP.moveTo(xvar,yvar);
                        firstItem=false;
                    }
                } else {
                    if (varChoice == 0) dataForActualPlot[i].scaledy = -1.0;
                }

            }
        }
    }

    /**
     * Adds three segments per point in the x range: a bottom cap, the vertical bar and a top cap,
     * each cap half a big tick wide. The path is always rebuilt but drawn only when error bars are
     * shown.
     */
    private void ebGenerate() {
        float xvlow = 0;
        float xvcen = 0;
        float xvhigh = 0;
        float xvwid = (float)(FramePositionRepository.plotImageXBigTick/2.0);
        float yvlow = 0;
        float yvhigh = 0;
        for (int i=0;i<pointsToPlot;i++) {
            if (xTickVal.getIsInRange(dataForActualPlot[i].plotx)) {
                xvcen = xTickVal.getScaledValue(dataForActualPlot[i].plotx);
                xvlow = xvcen - xvwid;
                xvhigh = xvcen + xvwid;

                yvlow = yTickVal.getScaledValue(dataForActualPlot[i].ploty-dataForActualPlot[i].err);
                yvhigh = yTickVal.getScaledValue(dataForActualPlot[i].ploty+dataForActualPlot[i].err);

                ebPath.moveTo (xvlow,yvlow);
                ebPath.lineTo (xvhigh,yvlow);
                ebPath.moveTo (xvcen,yvlow);
                ebPath.lineTo (xvcen,yvhigh);
                ebPath.moveTo (xvlow,yvhigh);
                ebPath.lineTo (xvhigh,yvhigh);
            }
        }
    }

    /**
     * Copies the tick limits into the axis range first and only then rejects a range shorter than
     * 1e-10. Paths are recomputed with the existing ticks and the command is recorded for batch
     * replay.
     */
    public void applyRescaleAxes(TickVal tv, String axisString) {
        double startval=tv.getMinVal();
        double stopval=tv.getMaxVal();
        double deltaval=tv.getDeltaVal();
        if (axisString.equals("X") || axisString.equals("x")) {
        	plotVariables.xVariable.setVals(startval, stopval, deltaval);
        }
        else {
        	plotVariables.yVariable.setVals(startval, stopval, deltaval);
        }
        
        if (Math.abs(startval - stopval) < 1e-10) {
            currentDataFrame.showRedLog(
                    "Invalid range "+startval+" "+stopval);
            return;
        }

        calculatePlotPath(false);
        // Default-locale formatting with up to five decimals and no grouping; for example 0.5, 10
        // and 0.5 give "AXISRANGE X 0.5 10 0.5".
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(5);
        String batchString = "AXISRANGE"+" "+axisString+" "+nf.format(startval)+" "+
                nf.format(stopval)+" "+nf.format(deltaval);
        writeToBatch(batchString);
        currentDataFrame.showLog("Rescaled "+axisString+" Axis");
        repaintLater();
    }

    /**
     * Accepts "X"/"x" or "Y"/"y" and ignores other names. While a drag freezes the y axis the y
     * limits are not changed, though the rescale is still applied.
     */
    public void setAxisRange (String axisName, double startval, double stopval, double deltaval) {
        TickVal tv = null;
        
        if (Math.abs(startval - stopval) < 1e-10) {
            currentDataFrame.showRedLog(
                    "Invalid range "+startval+" "+stopval);
            return;
        }
            
        if (axisName.equals("X") || axisName.equals("x")) {
            xTickVal.setNewLimits(startval,stopval,deltaval);
            tv = xTickVal;
        }
        else if (axisName.equals("Y") || axisName.equals("y")) {
            if (!disableYAxisRescaling) yTickVal.setNewLimits(startval,stopval,deltaval);
            tv = yTickVal;
        } else {
            return; //X or Y required
        }

        applyRescaleAxes(tv,axisName);
     }

    public void setShowCursor(boolean sc) {
        displayCursor = sc;
    }

    public void setPlotGridType (int gt) {
        gridType = gt;
    }

    public void setPlotGridColor (int gc) {
        // Indices outside gridColors are ignored.
        if (gc < 0 || gc >= gridColors.length) return;
        gridColor=gc;
    }

    public void setShowText(boolean st) {
        displayText = st;
    }

    public void setAliasing (boolean ai) {
        plotVariables.setAllowAntiAlias(ai);
    }

    public void setShowErrorBars (boolean tf) {
        plotVariables.setShowErrorBars(tf);
    }

    public void setMarkerRadius (double radius) {
        markerRadius = radius;
    }

    public void setIntensityExponent(int cp) {
        currentPower=cp;
    }

    private void makeFrameVisible(boolean restoreOtherFramesToo) {
        // shown through the main window, so the plot window is also listed among its windows
        currentDataFrame.setPlotImageVisible(true);
        if (restoreOtherFramesToo) {
            currentDataFrame.notifyFrameSelected(thisFrame.getTitle());
        } else {
            thisFrame.toFront();
        }
    }

    /**
     * Does the work the mouse callbacks only record. On release it unfreezes the y axis and, if a
     * fit is shown and a drag happened, runs the fit again. On drag it moves every control point
     * grabbed by the last press to the new mouse position.
     */
    public void checkFlags() {
        if (mouseReleasedFlag || mouseDraggedFlag)
            currentDataFrame.resetTimer();

        if (mouseReleasedFlag) {
             mouseReleasedFlag = false;
             lastMousePosition = null;
             disableYAxisRescaling = false;
             if (withFittingResults && mouseDraggedRecently) {
                 currentDataFrame.getFitPanel().abort();
                 currentDataFrame.getFitPanel().applyFit();
             }
             mouseDraggedRecently = false;
             repaintLater();
        }

        if (mouseDraggedFlag && lastMousePosition != null) {
            boolean needToRepaint = false;
            mouseDraggedFlag = false;
            mouseDraggedRecently = true;
            if (dA.indexPointList != null) {
                try {
                    ListIterator<PlotControlPoint> li = dA.indexPointList.listIterator();
                    while (li.hasNext()) {
                        PlotControlPoint pc = li.next();
                        if (!pc.isInTheCursor()) continue;
                        if (pc.setLocationFromMouse(lastMousePosition,graphArea)) needToRepaint = true;
                        setPcValues(pc);
                    }
                } catch (ConcurrentModificationException cme) {}
            }
            if (dA.controlPointList != null) {
                try {
                    ListIterator<PlotControlPoint> li = dA.controlPointList.listIterator();
                    while (li.hasNext()) {
                        PlotControlPoint pc = li.next();
                        if (!pc.isInTheCursor()) continue;
                        // The model value is taken at the point's x before it moves; a fit point
                        // with a valid value stores it and starts a silent refit, and its move
                        // alone does not request a repaint.
                        double currentX = pc.getUnScaledX();
                        double fitVal = getFitValFromX(currentX);
                        if (pc.setLocationFromMouse(lastMousePosition,graphArea) && !pc.isFitPoint) needToRepaint = true;
                        setPcValues(pc);
                        if (!pc.isFitPoint || !(fitVal > OUTSIDERANGEVALUE)) continue;
                        pc.setFitValue(fitVal);
                        currentDataFrame.getFitPanel().abort();
                        currentDataFrame.getFitPanel().applyFitSilently();
                    }
                } catch (ConcurrentModificationException cme){}
            }
            if (needToRepaint) repaintLater();
            lastMousePosition=null;
        }
    }

    /**
     * Converts the point's pixel position back to data values under the current ticks and log
     * flags, and stores the matching Q.
     */
    public void setPcValues(PlotControlPoint pc) {
        pc.setUnScaledValues(xTickVal,yTickVal,dA.xLinLog,dA.yLinLog);
        pc.setQValue(convertIndependentToQ(pc.getUnScaledX()));
    }
    
    
    
    @Override
    public void mouseClicked(MouseEvent me) {
        if (me == null) return;
        if (me.getComponent() == thisFrame.getGlassPane())
            makeFrameVisible(true);
    }

    @Override
    public void mousePressed (MouseEvent me) {
        if (me == null) return;
        if (me.getComponent() == thisFrame.getGlassPane()) {
            makeFrameVisible(true);
            return;
        }
        boolean doNothing=false;
        Point mousePoint = me.getPoint();
        if (mousePoint == null) doNothing=true;
        if (!plotstarted) doNothing=true;
        if (!displayCursor) doNothing=true;
        if (doNothing) {
            repaintLater();
            return;
        }
        if (dA.indexPointList != null) {
            try {
                ListIterator<PlotControlPoint> li = dA.indexPointList.listIterator();
                while (li.hasNext()) {
                    li.next().setEnabled(mousePoint);
                }
            } catch (ConcurrentModificationException cme) {}
        }
        if (dA.controlPointList != null) {
            disableYAxisRescaling = true;
            try {
                ListIterator<PlotControlPoint> li = dA.controlPointList.listIterator();
                while (li.hasNext()) {
                    li.next().setEnabled(mousePoint);
                }
            } catch (ConcurrentModificationException cme) {}
        }
        repaintLater();
    }

    @Override
    public void mouseEntered (MouseEvent me) {}

    @Override
    public void mouseExited (MouseEvent me) {}

    @Override
    public void mouseReleased(MouseEvent me) {
        if (me == null) return;
        if (me.getComponent() != this) return;
        mouseReleasedFlag = true;
    }

    @Override
    public void mouseMoved(MouseEvent me) {}

    @Override
    public void mouseDragged(MouseEvent me) {
        if (me == null) return;
        if (me.getComponent() != this) return;
        if (shutUpImGenerating) return;
        Point mousePoint = me.getPoint();
        if (mousePoint == null) return;
        lastMousePosition = new Point(mousePoint);
        mouseDraggedFlag=true;
    }

    /**
     * Linear interpolation of the model between neighbouring linear x values; for example x 1 and
     * 2 with model 4 and 8 give 6 at 1.5. Returns OUTSIDERANGEVALUE when no fit is shown or x lies
     * outside the plotted points.
     */
    private double getFitValFromX(double currentX) {
        if (!withFittingResults) return OUTSIDERANGEVALUE;
        for (int j=0;j<pointsToPlot-1;j++) {
            if (currentX < dataForActualPlot[j].x || currentX > dataForActualPlot[j+1].x) continue;
            try {
                double ivalue = dataForActualPlot[j].m +
                        (dataForActualPlot[j+1].m-dataForActualPlot[j].m)*
                        (currentX-dataForActualPlot[j].x)/
                        (dataForActualPlot[j+1].x-dataForActualPlot[j].x);
                return ivalue;
            } catch (ArithmeticException ae) {}
            break;
        }
        return OUTSIDERANGEVALUE;
    }

    public double countsInRange() {
        return plotVariables.totalCount;
    }

    public boolean isXAxisLogarithmic() {
        return xLinearLogarithmic;
    }

    private boolean previouslyNullPeaks= true;

    /**
     * Repaints when peaks are given, or when the list changes from non-null to null; repeated null
     * calls do not repaint.
     */
    public void addPeaks(Object [] lop, String st) {
        boolean nullPeaks = lop == null;
        listOfPeaks = lop;
        if (st == null)
            indexedPeaksDescription = null;
        else
            indexedPeaksDescription = new String(st);
        if (!nullPeaks || nullPeaks != previouslyNullPeaks)
            repaintLater();
        previouslyNullPeaks = nullPeaks;
    }

    /**
     * Same as the capacity of dataForActualPlot and the initial dataArray.
     */
    public int getMaxDepVar() {
        return 10000;
    }

    public String saveImage(SqFile sqfile, String suggestedFileName) {
       return saveImage(sqfile,suggestedFileName,true,"_plot","SAVEPLOTIMAGE");
    }

    public String saveGraphicImage(String fname, String imageFormat) {
        return saveGraphicImage(fname,imageFormat,true,"SAVEPLOTIMAGE");
    }

    public String saveGraphicImage(File file, String codec) {
        return saveGraphicImage(file,codec,true,"SAVEPLOTIMAGE");
    }

    public TickVal getXTickVal() {
        return xTickVal;
    }

    public TickVal getYTickVal() {
        return yTickVal;
    }

    /**
     * After a file is read, a plot of external 1D data gets a fresh dataArray and returns to 2D
     * mode; in every case plotting is blocked until new data are set up.
     */
    public void SqReset() {
        if (currentDataFrame.getSqData().fileReadIn()) {
            if (!dataAre2D) {
                makeNewDataArray();
            }
            dataAre2D = true;
        }
        okToPlot = false;
    }

    private boolean cleandone=false;

    /**
     * Runs only once; it removes this object's mouse listeners and drops its references to data,
     * frames and exporter, after which the object should not be plotted again.
     */
    public void cleanup() {
        if (cleandone) return;
        cleandone=true;
        thisFrame.getGlassPane().removeMouseListener(this);
        this.removeMouseListener(this);
        this.removeMouseMotionListener(this);
        if (pe!=null) pe.cleanup();
        pe=null;

        plottingData=null;
        dataForActualPlot=null;
        dA=null;
        currentDataFrame=null;
        plotProgress=null;
        listOfPeaks=null;
        yTickVal=null;
        xTickVal=null;
    }

    /**
     * Calls cleanup when the object is collected, which does nothing if cleanup has already run.
     */
    @Override
	protected void finalize() {
        cleanup();
    }

}
