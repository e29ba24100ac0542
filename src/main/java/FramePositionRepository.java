import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * <p>Title: FramePositionRepository</p>
 *
 * <p>Description: This class stores information about the location and size of all the frames in
 * the ProCESSS GUI.  Developers should note that a single repository class was chosen because of
 * the hidden parent-child relationships that exist for some of these values.  For instance, the plot-
 * related objects are sized and positioned with an assumption about where the image is.  It is
 * much better for the relationship between the various positions to be made apparent to new
 * programmers than to have the values encapsulated in the classes themselves and simply hope
 * that new programmers understand the consequences of changing various values.</p>
 */

public class FramePositionRepository {

	// If you add a new frame, please add constants here and scale them with sizeMultiplier
	// in setImageSize, so that the frame keeps its proportions on high-resolution screens.

    private static boolean isHighResolution = false;

    /**
     * The imagesize variable holds the dimension of the displayed image.
     */
    public static int imagesize;

    /**
     * This variable stores the screen resolution passed to setImageSize.
     */
    private static int screenResolution;

    /**
     * This variable multiplies a number of constants in the program, to generate rescaled locations and sizes.  This value is 1 on normal screens and 2 on high-resolution screens.
     */
    public static int sizeMultiplier = 1;

    /**
     * This variable places the tabbed frame in the main parent component
     */
    public static Point tabbedFramePosition = new Point(0,0);

    /**
     * This variable gives the size of the tabbed frame in the main parent component.
     */
    public static Dimension tabbedFrameSize = new Dimension(1,1);

    /**
     * This variable gives the size of the image frame in the main parent component.
     */
    public static Dimension imageFrameSize = new Dimension(1,1);

    /**
     * This variable gives the size of the FT image frame.
     */
    public static Dimension ftImageFrameSize = new Dimension(1,1);

    /**
     * This variable gives the size of the polar image frame.
     */
    public static Dimension polarImageFrameSize = new Dimension(1,1);

    /**
     *
     * This variable gives the total width of the frame containing ProcessData.
     */
    public static int totalFrameWidth = 1;

    /**
     * This variable gives the overall width of the plot.
     */
    public static final int PLOTWIDTH = 1000;

    /**
     * This the size of the plot message area.
     */
    public static Dimension plotMessageAreaSize;

    /**
     * height used for various images.
     */
    public static int contourFrameHeight;

    /**
     * width used for various images.
     */
    public static int contourFrameWidth;

     /**
     * This variable stores the position of the contour frame.
     */
    public static Point contourFramePosition;

    /**
     * This variable the dimensions of the image frame.  The width and height are reversed.
     */
    public static Dimension contourFrameSize;

    /**
     * This variable gives the position of the image frame.
     */
    public static Point imageFramePosition;

    /**
     * This variable gives the height of the image frame.
     */
    public static int imageframeHeight = 1;

     /**
      * This variable stores the position of the plot image frame.
      */
    public static Point plotImageFramePosition = new Point(1,1);

     /**
     * This variable stores the plot image frame's size.
     */
    public static Dimension plotImageFrameSize = new Dimension(1,1);

    /**
     * This variable stores the height bound of the plot.
     */
    public static final int PLOTHEIGHT = 400;

    /**
     * This variable stores the offset of the plot image.
     */
    public static final int PLOTOFFSET = 80;

    /**
     * This variable gives the width of the tabbed frame.
     */
    public static int tabbedFrameWidth;

    /**
     * This variable gives the total height of the frame containing ProcessData.
     */
    public static int totalFrameHeight;

    /**
     * This variable gives the height of the image progress area, added to the image frame height.
     */
    public static int imageProgressHeight;

    /**
     * This variable gives the height of the log area, added to the image frame height.
     */
    public static int sqLogHeight;

    /**
     * This variable gives the "buffer" between the main image, on the one hand, and the window and the mouse-position text, on the other.
     */
    public static int nonmMacPositionHeight;
    /**
     * The Mac counterpart of nonmMacPositionHeight, chosen by getMousePositionHeight. It is 0
     * until setImageSize assigns it.
     */
    public static int macPositionHeight;
    /**
     * This amount is added to both the image frame height and the polar image frame height, so
     * changing it resizes both.
     */
    private static int additionalFrameHeight;

    // /////CALIBRATION CONSTANTS//////////////////////////////////////////////////////////
    /**
     * This variable is the default size and position for the Calibration Wizard.
     */
    public static final Point dummyWizardPosition = new Point(1,1);
    /**
     * This field is final and is never rescaled by setImageSize, so it keeps the same value on
     * every screen.
     */
    public static final Dimension dummyWizardSize = new Dimension(1,1);
    /**
     * Like the other Point and Dimension fields without an initializer, this is null until
     * setImageSize runs. Code reading it earlier must allow for that.
     */
    public static Point defaultWizardPosition;

    // /////CALCULATOR CONSTANTS//////////////////////////////////////////////////////////
    /**
     * This variable is the default size and position for the Calculator frame.
     */

    public static Point calculatorFramePosition;
    public static Dimension calculatorFrameSize;

  // /////FIT CONSTANTS//////////////////////////////////////////////////////////
    /**
     * This variable is the default size and position for user fits and correlation displays.
     */
    public static Point fitFramePosition;
    public static Dimension fitFrameSize;
    public static Point correlationFramePosition;

    /**
     * This variable is the default width and height in which fit data is displayed in the Fit Data panel.
     */
    public static Dimension fitDataSize;

    /**
     * This variable is the default width and height in which correlations are displayed in the Correlation viewer.
     */
    public static Dimension correlationFrameSize;

    /**
     * This variable is the default size for spacing between interpanel components in the interpanel frame.
     */
    public static Dimension correlationInterpanelSpacing;

    public static Point abortFramePosition;

    public static Dimension abortFrameSize;

    public static int abortWindowWidth;

    public static int abortWindowHeight;

    // ////CALIBRATION FILES PANEL CONSTANTS //////////////////////////////////////////
    /**
     * This variable gives the default position of the manual calibration frame.
     */
    public static Point manCalibFramePosition;

    /**
     * This variable gives the default size of the manual calibration frame.
     */
    public static Dimension manCalibFrameSize;

    // ////FRASER CORRECTION FILE CONSTANTS //////////////////////////////////////////
    /**
     * This variable gives the default position of the Fraser Correction frame.
     */
    public static Point fraserCorrectionFramePosition;

    /**
     * This variable gives the default size of the Fraser Correction frame.
     */
    public static Dimension fraserCorrectionFrameSize;

    // ////USER PLOT FRAME CONSTANTS //////////////////////////////////////////////////
    /**
     * This variable gives the default position of the user plot frame.
     */
    public static Point userPlotFramePosition;

    /**
     * This variable gives the default size of the user plot frame.
     */
    public static Dimension userPlotFrameSize;

    // ////ZOOM FRAME CONSTANTS ///////////////////////////////////////////////////////
    /**
     * This variable gives the position of the zoom frame.
     */
    public static Point zoomFramePosition;

    /**
     * This variable gives the size of the zoom frame.
     */
    public static Dimension zoomFrameSize;

    // ////MASK EDITING FRAME CONSTANTS ///////////////////////////////////////////////////////
    /**
     * This variable gives the position of the mask editor frame.
     */
    public static Point maskEditorFramePosition;

    /**
     * This variable gives the size of the mask editor frame.
     */
    public static Dimension maskEditorFrameSize;

    // ////THREE-D FRAME CONSTANTS ///////////////////////////////////////////////////////
    /**
     * This variable gives the position of the 3-D plot.
     */
    public static Point threeDFramePosition;

    // ////ADVANCED PLOT FRAME CONSTANTS ///////////////////////////////////////////////////////
    /**
     * This variable gives the position of the advanced plot frame.
     */
    public static Point advancedPlotFramePosition;

    /**
     * This variable gives the size of the advanced plot frame.
     */
    public static Dimension advancedPlotFrameSize;

    // ////FT IMAGE FRAME CONSTANTS ///////////////////////////////////////////////////////
    /**
     * This variable gives the location of the FT image frame.
     */
    public static Point ftImageFramePosition;

    // ////POLAR FT IMAGE FRAME CONSTANTS ///////////////////////////////////////////////////////
    /**
     * This variable gives the location of the polar image frame.
     */
    public static Point polarImageFramePosition;

    // ////IMPORT PANEL CONSTANTS //////////////////////////////////////////////////////
    /**
     * This variable is the default size and position for the import frame.
     */
    public static Point importFramePosition;
    public static Dimension importFrameSize;

    /**
     * This variable is the default size and position for the simulation panel.
     */
    public static Point simulateFramePosition;
    public static Dimension simulateFrameSize;

    /**
     * These lattice calculator and auto-index values are null until setImageSize runs. The
     * auto-index panel bounds are 10 by 20 scaled pixels smaller than its frame.
     */
    public static Dimension latticeCalculatorFrameSize;
    public static Point latticeCalculatorFramePosition;
    public static Dimension autoIndexFrameSize;
    public static Point autoIndexFramePosition;
    public static Rectangle autoIndexPanelBounds;

    /**
     * This variable is the size of the about frame.
     */
    public static Dimension aboutFrameSize;
    public static int aboutFrameX;
    public static int aboutFrameY;

    // ////Advanced Plot Frame CONSTANTS ///////////////////////////////////////////////////
    /**
     * This variable is the width of the advanced plot frame.
     */
    public static int advancedPlotWidth;
    public static int advancedPlotHeight;

    // ////Correlation Displayer CONSTANTS //////////////////////////////////////////////////
    /**
     * These variables are the dimensions of the correlation viewer.
     */
    public static int correlationDisplayerMaxWidth;
    public static int correlationDisplayerMaxHeight;
    public static int correlationDisplayerMinWidth;
    public static int correlationDisplayerMinHeight;
    public static int correlationDisplayerHorizOffset;
    public static int correlationDisplayerVertOffset;

    // ////HELP FRAME CONSTANTS //////////////////////////////////////////////////////////////
    /**
     * These variables give the dimensions of the help frame.
     */
    public static int helpFrameStartXOffset;
    public static int helpFrameStartYOffset;
    public static int helpFrameHtmlWidth;
    public static int helpFrameHtmlHeight;
    public static int helpFrameSmallHtmlWidth;
    public static int helpFrameSmallHtmlHeight;
    public static int helpFrameHtmlWidthInset;
    public static int helpFrameHtmlHeightInset;
    public static int helpFrameIncrementX;
    public static int helpFrameIncrementY;
    public static int helpFrameMaximumX;
    public static int helpFrameMaximumY;

    /**
     * This is the plot maker radius for large dots.
     */
    public static double largePlotRadius;

    /**
     * This is the plot maker radius for medium dots.
     */
    public static double mediumPlotRadius;

    /**
     * This is the plot maker radius for small dots.
     */
    public static double smallPlotRadius;

    /**
     * This is the offset that separates the ControlPoint graphics from the ControlPoint itself.
     */
    public static double controlPointDefaultOffset;

    /**
     * This is the default side length for ControlPoint graphics.
     */
    public static double controlPointDefaultSideLength;

    /**
     * This is a cursor size of ten scaled pixels.
     */
    public static float cursorTen;

    /**
     * This is a cursor size of one scaled pixel.
     */
    public static float cursorOne;

    public static Point flatFieldOffset;
    public static int flatFieldWidth;
    public static int flatFieldHeight;

    public static Point statisticsOffset;
    public static int statisticsXWidth;
    public static int statisticsHeight;

    /**
     * This holds 512 until setImageSize replaces it with 512 times the multiplier.
     */
    public static int machineDependentDefaultFalseColorImageSize = 512;

    public static Dimension preferredDividerSize;
    public static int examinePanelInfoXPos;
    public static int examinePanelInfoYPos;
    public static int examinePanelInfoWidth;
    public static int examinePanelInfoHeight;
    public static int examinePanelButtonWidth;
    public static int examinePanelButtonHeight;
    public static int calibWizardWidth;
    public static int calibWizardHeight;
    public static Insets gridPanelStandardInsets;
    public static Insets gridPanelSmallInsets;

    public static int blownUpPixWid;
    public static int blownUpXPos;
    public static int blownUpYPos;
    /**
     * Set inside setImageSize before the correlation displayer values, because two of those add it
     * when not on a Mac.
     */
    public static int pcMenuHeight;

    /**
     * This variable is used to size progress bar panels that show Java is working (e.g. calibration).
     */
    public static Dimension progressBarSize;

    /**
     * This variable is used to size the ProcessData startup dialog.
     */
    public static Dimension startupDialogdimension;

    /**
     * This variable is used to size the basic ProcessDataEditor.
     */
    public static int processDataEditorX;
    public static int processDataEditorY;

    /**
     * These variables are used to size the import panel.
     */
    public static int importPanelWidth;
    public static int importPanelHeight;
    public static int prefsAgreementX;
    public static int prefsAgreementY;
    public static Dimension latticeSliderSize;

    public static Dimension colorSwatchSize;

    public static Dimension fileChooserSize;

    public static int wizardMessageWidth;
    public static int wizardMessageHeight;

    public static int movieX;
    public static int movieY;
    public static Dimension movieSize;
    public static Dimension secondFitMessageAreaSize;

    public static Dimension flatFieldMessageSize;
    public static Dimension fitWarningDialogSize;

    public static Dimension textDialogSize;
    public static int printHeightForSummaryText;
    public static int printHeightForTitle;
    public static int printWidthForText;

    public static Dimension prefsKeyDialogSize;
    public static Dimension prefsAgreementDialogSize;
    public static Dimension prefsCurrentVersionDialogSize;

    public static Dimension prefsGoodbyeDialogSize;

    public static int macTabbedPaneSpaceBottom;
    public static int pcTabbedPaneSpaceBottom;

    public static int pcTabbedPaneSpaceRight;
    public static int macTabbedPaneSpaceRight;

    public static Dimension colorSliderMinimumSize;

    /**
     * This value is added to a certain measure of font size to establish the size of JButtons, TextAreas and JTextFields.  It is initialized in setImageSize.
     */
    public static int fontMetricsFudge;

    public static int threeDProgressX;
    public static int threeDProgressY;

    public static int calibrationProgressXWidth;
    public static int calibrationProgressYHeight;

    public static int fitProgressXWidth;
    public static int fitProgressYHeight;

    public static double plotImageYBottomOffset;
    public static double plotImageXLeftOffset;
    public static double plotImageXRightOffset;

    public static double plotImageYBigTick;
    public static double plotImageXBigTick;

    public static int spaceAbovePlot;

    public static Dimension errorLogFrameSize;

    /**
     * This variable gives the starting size of the JScrollPane in which the correlation panels can be scrolled.  The values depend on the platform; on non-Mac platforms the menu height is added.
     */
    public static Dimension startingCorrelationScrollPaneSize;

    public static int deltaSelectorXPos;
    public static int deltaSelectorYPos;
    public static int deltaSelectorWidth;
    public static int deltaSelectorHeight;

    public static Dimension limitDialogSize;
    public static Dimension plotWarningDialogSize;
    public static Dimension batchProcessorConfirmDialogSize;

    /**
     * This variable is the offset used by the information displayer.
     */
    public static int informationDisplayerXYOffset;

    /**
     * Sets the image size and screen resolution and computes all scaled frame positions and sizes.
     */
    public static void setImageSize(int size, int scr, boolean isMac) {
        imagesize = size;
        screenResolution = scr;
        // The flag is only ever set to true here, never cleared. A resolution of 121 or more
        // switches to doubling, while 120 keeps normal scale. A flag already made true, by
        // setIsHighResolution or an earlier call, stays true even when a lower resolution is
        // passed now.
        if (screenResolution > 120) {
            isHighResolution = true;
        }

        // The multiplier is recomputed from the flag on every call, so it is the only path by
        // which a change of resolution reaches the sizes below. A change made through
        // setIsHighResolution has no effect on any size until this method runs again.
        sizeMultiplier = 1;
        if (isHighResolution) {
            sizeMultiplier = 2;
        }

        // The mouse-position heights and additionalFrameHeight must be assigned before the
        // imageframeHeight and polarImageFrameSize lines. Both go through getMousePositionHeight,
        // which would otherwise return the previous call's value, or 0 on the first call.
        macPositionHeight = 30 * sizeMultiplier;
        imageFramePosition = new Point(0, 35 * sizeMultiplier);
        tabbedFrameWidth = 488 * sizeMultiplier;
        totalFrameHeight = 650 * sizeMultiplier;
        imageProgressHeight = 10 * sizeMultiplier;
        sqLogHeight = 30 * sizeMultiplier;
        nonmMacPositionHeight = 60 * sizeMultiplier;
        macPositionHeight = 30 * sizeMultiplier;
        additionalFrameHeight = 15 * sizeMultiplier;
        // The main frame is the image width plus the tabbed frame. With size 512 at scale 1 this
        // is 512+488 = 1000.
        totalFrameWidth = imagesize + tabbedFrameWidth;
        // The image size is used as given and is not multiplied. With size 512 at scale 1, the
        // height is 512+10+30+15+60 = 627 off a Mac and 512+10+30+15+30 = 597 on a Mac. With size
        // 1024 at scale 2, off a Mac, it is 1024+20+60+30+120 = 1254.
        imageframeHeight = imagesize + imageProgressHeight + sqLogHeight + additionalFrameHeight +  getMousePositionHeight(isMac);
        // The tabbed frame starts 5 scaled pixels to the right of the image's right edge, so it
        // moves whenever imagesize changes. With size 512 at scale 1, it sits at (517, 30).
        tabbedFramePosition = new Point(imagesize + 5 * sizeMultiplier, 30 * sizeMultiplier);
        // The width is totalFrameWidth minus imagesize, which always equals tabbedFrameWidth.
        // Changing either term alone changes the tabbed frame's width.
        tabbedFrameSize = new Dimension(totalFrameWidth - imagesize, totalFrameHeight);
        imageFrameSize = new Dimension(imagesize, imageframeHeight);
        ftImageFrameSize = new Dimension(imagesize, imagesize);
        // The polar frame is square in width and image height, plus the same mouse-position and
        // additional heights as the main image frame. The progress and log heights are not
        // included. With size 512 at scale 1 off a Mac, this gives 512 by 587.
        polarImageFrameSize = new Dimension(imagesize, imagesize + getMousePositionHeight(isMac)
                                            +additionalFrameHeight);

        // This places the plot relative to the image and to the overall frame height. With size
        // 512 at scale 1, the position is (0, 170). At scale 2 with size 1024, it is (0, 340). An
        // image narrower than 512 times the multiplier gives a negative x.
        plotImageFramePosition = new Point(imagesize-(512*sizeMultiplier), totalFrameHeight-(480*sizeMultiplier));
        // PLOTWIDTH and PLOTHEIGHT stay unscaled constants and are multiplied only here. A scale
        // of 2 gives a frame of 2000 by 800.
        plotImageFrameSize = new Dimension(PLOTWIDTH*sizeMultiplier, PLOTHEIGHT*sizeMultiplier);

        plotMessageAreaSize = new Dimension(300 * sizeMultiplier, 120 * sizeMultiplier);

        // ///IMAGE FRAMES ////////////////////////////////////////////////////////////////
        // This variable gives the default size of ContourFrame and ColorImageFrame.  Note
        // that the width and height are inverted!
        contourFrameHeight = 490;
        // The platform reduction is applied before the multiplier, so it is scaled with the rest.
        // Off a Mac at scale 2, the height becomes (490-15)*2 = 950 and the width becomes
        // (500-40)*2 = 920.
        if (!isMac) contourFrameHeight -= 15;
        contourFrameHeight *= sizeMultiplier;
        contourFrameWidth = 500;
        if (!isMac) contourFrameWidth -= 40;
        contourFrameWidth *= sizeMultiplier;
        contourFramePosition = new Point(400*sizeMultiplier, 400 * sizeMultiplier);
        // The arguments are passed height first, so the Dimension's width holds
        // contourFrameHeight. Swapping them would change the shape of both ContourFrame and
        // ColorImageFrame.
        contourFrameSize = new Dimension(contourFrameHeight , contourFrameWidth);

        // ///CALIBRATION WIZARD /////////////////////////////////////////////////////////
        defaultWizardPosition = new Point(500*sizeMultiplier, 80*sizeMultiplier);

        // ///CALCULATOR FRAME /////////////////////////////////////////////////////////
        calculatorFramePosition = new Point(80*sizeMultiplier, 400*sizeMultiplier);
        calculatorFrameSize = new Dimension(350*sizeMultiplier, 290*sizeMultiplier);

        // ///FIT PAIR TRACKING FRAME /////////////////////////////////////////////////////
        fitFramePosition = new Point(100*sizeMultiplier, 20*sizeMultiplier);
        fitFrameSize = new Dimension(750*sizeMultiplier, 700*sizeMultiplier);
        fitDataSize = new Dimension(580*sizeMultiplier, 155*sizeMultiplier);
        correlationFramePosition = new Point(100*sizeMultiplier, 100*sizeMultiplier);
        correlationFrameSize = new Dimension(250*sizeMultiplier, 50*sizeMultiplier);
        correlationInterpanelSpacing = new Dimension(2*sizeMultiplier, 2*sizeMultiplier);

        // ///ABORT FRAME //////////////////////////////////////////////////////////////
        abortFramePosition = new Point(520*sizeMultiplier, 50*sizeMultiplier);
        abortFrameSize = new Dimension(600*sizeMultiplier, 175*sizeMultiplier);
        abortWindowWidth = 500*sizeMultiplier;
        // The abort window is 100 scaled pixels narrower than the abort frame, 500 against 600 at
        // scale 1.
        abortWindowHeight = 25*sizeMultiplier;

        // ///MANUAL CALIBRATION FILE FRAME /////////////////////////////////////////////
        manCalibFramePosition = new Point(500*sizeMultiplier, 80*sizeMultiplier);
        manCalibFrameSize = new Dimension(550*sizeMultiplier, 570*sizeMultiplier);

        // ///FRASER CORRECTION FILE FRAME /////////////////////////////////////////////
        fraserCorrectionFramePosition = new Point(500*sizeMultiplier, 90*sizeMultiplier);
        fraserCorrectionFrameSize = new Dimension(440*sizeMultiplier, 250*sizeMultiplier);

        // ///USER PLOT FRAME /////////////////////////////////////////////////////////
        userPlotFramePosition = new Point(580*sizeMultiplier, 100*sizeMultiplier);
        userPlotFrameSize = new Dimension(470*sizeMultiplier, 570*sizeMultiplier);

        // ///ZOOM FRAME CONSTANTS /////////////////////////////////////////////////////
        zoomFramePosition = new Point(420*sizeMultiplier, 50*sizeMultiplier);
        zoomFrameSize = new Dimension(500*sizeMultiplier, 430*sizeMultiplier);

        // ///MASK EDITOR FRAME CONSTANTS /////////////////////////////////////////////////////
        maskEditorFramePosition = new Point(520*sizeMultiplier, 100*sizeMultiplier);
        maskEditorFrameSize = new Dimension(1000*sizeMultiplier, 500*sizeMultiplier);

        // ///THREE_D FRAME CONSTANTS /////////////////////////////////////////////////////
        threeDFramePosition = new Point(85*sizeMultiplier, 105*sizeMultiplier);

        // ///ADVANCED PLOT FRAME CONSTANTS /////////////////////////////////////////////////////
        advancedPlotFramePosition = new Point(480*sizeMultiplier, 350*sizeMultiplier);
        // This holds the same numbers as advancedPlotWidth and advancedPlotHeight. Changing one
        // pair without the other lets the two sizes disagree.
        advancedPlotFrameSize = new Dimension(770*sizeMultiplier, 540*sizeMultiplier);

        // ///FT IMAGE FRAME CONSTANTS /////////////////////////////////////////////////////
        ftImageFramePosition = new Point(75*sizeMultiplier, 105*sizeMultiplier);

        // ///POLAR FT IMAGE FRAME CONSTANTS /////////////////////////////////////////////////////
        polarImageFramePosition = new Point(80*sizeMultiplier, 110*sizeMultiplier);

        // ///IMPORT PANEL CONSTANTS //////////////////////////////////////////////////////
        importFramePosition = new Point(200*sizeMultiplier, 100*sizeMultiplier);
        importFrameSize = new Dimension(500*sizeMultiplier, 520*sizeMultiplier);

        // ///SIMULATION PANEL CONSTANTS ///////////////////////////////////////////////////
        simulateFramePosition = new Point(250*sizeMultiplier, 20*sizeMultiplier);
        simulateFrameSize = new Dimension(250*sizeMultiplier, 350*sizeMultiplier);

        latticeCalculatorFrameSize = new Dimension(500*sizeMultiplier, 500*sizeMultiplier);
        latticeCalculatorFramePosition = new Point(600*sizeMultiplier, 40*sizeMultiplier);
        autoIndexFrameSize = new Dimension(500*sizeMultiplier, 280*sizeMultiplier);
        autoIndexFramePosition = new Point(650*sizeMultiplier, 40*sizeMultiplier);
        autoIndexPanelBounds = new Rectangle(0, 0, 490*sizeMultiplier, 260*sizeMultiplier);


        // ///ABOUT FRAME  ///////////////////////////////////////////////////
        // This variable is the size of the about frame...
        aboutFrameSize = new Dimension(280*sizeMultiplier, 230*sizeMultiplier);
        aboutFrameX = 350*sizeMultiplier;
        aboutFrameY = 200*sizeMultiplier;

        // ///ADVANCED PLOT FRAME CONSTANTS ///////////////////////////////////////////////
        advancedPlotWidth = 770*sizeMultiplier;
        advancedPlotHeight = 540*sizeMultiplier;

        // The menu height is needed below for non-Mac offsets, so it is set first.
        pcMenuHeight = 25*sizeMultiplier;

        // ///CORRELATION DISPLAYER CONSTANTS //////////////////////////////////////////////
        correlationDisplayerMaxWidth = 800*sizeMultiplier;
        correlationDisplayerMaxHeight = 500*sizeMultiplier;
        correlationDisplayerMinWidth = 300*sizeMultiplier;
        correlationDisplayerMinHeight = 50*sizeMultiplier;
        correlationDisplayerHorizOffset = 50*sizeMultiplier;
        correlationDisplayerVertOffset = 100*sizeMultiplier;
        if (!isMac) {
            // This reads pcMenuHeight, so it must stay below the line that sets it. Off a Mac at
            // scale 1, the offset is 100+25 = 125.
            correlationDisplayerVertOffset += pcMenuHeight;
        }

        if (isMac) {
            // If Mac...
            startingCorrelationScrollPaneSize = new Dimension(100*sizeMultiplier, 100*sizeMultiplier);
        } else {
            // Otherwise...
            startingCorrelationScrollPaneSize = new Dimension(150*sizeMultiplier, 80*sizeMultiplier + pcMenuHeight);
        }

        //  ///HELP FRAME  ///////////////////////////////////////////////////////////////////
        helpFrameStartXOffset = 80*sizeMultiplier;
        helpFrameStartYOffset = 80*sizeMultiplier;
        helpFrameHtmlWidth = 700*sizeMultiplier;
        helpFrameHtmlHeight = 600*sizeMultiplier;
        helpFrameSmallHtmlWidth = 400*sizeMultiplier;
        helpFrameSmallHtmlHeight = 350*sizeMultiplier;
        helpFrameHtmlWidthInset = 15*sizeMultiplier;
        helpFrameHtmlHeightInset = 35*sizeMultiplier;
        helpFrameIncrementX  = 30*sizeMultiplier;
        helpFrameIncrementY  = 30*sizeMultiplier;
        helpFrameMaximumX  = 300*sizeMultiplier;
        helpFrameMaximumY  = 500*sizeMultiplier;


        // ///PLOT MAKER CONSTANTS ////////////////////////////////////////////////////////
        // This is the plot maker radius for large dots...
        largePlotRadius  = 4.0*sizeMultiplier;
        mediumPlotRadius  = 2.5*sizeMultiplier;
        smallPlotRadius  = 1.5*sizeMultiplier;
        controlPointDefaultOffset  = 5.0*sizeMultiplier;
        controlPointDefaultSideLength  = 10.0*sizeMultiplier;
        // The int product is widened to float. The values are 10.0 and 1.0 at normal scale, and
        // 20.0 and 2.0 at high resolution.
        cursorTen = 10*sizeMultiplier;
        cursorOne = 1*sizeMultiplier;
        flatFieldOffset = new Point(700*sizeMultiplier, 500*sizeMultiplier);
        flatFieldWidth = 450*sizeMultiplier;
        flatFieldHeight = 300*sizeMultiplier;
        statisticsOffset = new Point(250*sizeMultiplier, 20*sizeMultiplier);
        statisticsXWidth = 550*sizeMultiplier;
        statisticsHeight = 750*sizeMultiplier;
        preferredDividerSize = new Dimension(500*sizeMultiplier, 2*sizeMultiplier);
        examinePanelInfoXPos = 120*sizeMultiplier;
        examinePanelInfoYPos = 5*sizeMultiplier;
        examinePanelInfoWidth = 330*sizeMultiplier;
        examinePanelInfoHeight = 70*sizeMultiplier;
        examinePanelButtonWidth = 90*sizeMultiplier;
        examinePanelButtonHeight = 200*sizeMultiplier;
        calibWizardWidth = 500*sizeMultiplier;
        calibWizardHeight = 400*sizeMultiplier;
        gridPanelStandardInsets = new Insets(4*sizeMultiplier, 2*sizeMultiplier, 4*sizeMultiplier, 2*sizeMultiplier);
        // Every side equals the multiplier itself: 1 pixel at normal scale and 2 at high
        // resolution.
        gridPanelSmallInsets = new Insets(sizeMultiplier, sizeMultiplier, sizeMultiplier, sizeMultiplier);

        blownUpPixWid = 32*sizeMultiplier;
        blownUpXPos = 105*sizeMultiplier;
        blownUpYPos = 80*sizeMultiplier;
        progressBarSize = new Dimension(200*sizeMultiplier, 5*sizeMultiplier);
        startupDialogdimension = new Dimension(600*sizeMultiplier, 350*sizeMultiplier);
        processDataEditorX = 500*sizeMultiplier;
        processDataEditorY = 430*sizeMultiplier;
        importPanelWidth = 500*sizeMultiplier;
        importPanelHeight = 550*sizeMultiplier;
        prefsAgreementX = 500*sizeMultiplier;
        prefsAgreementY = 430*sizeMultiplier;
        prefsKeyDialogSize = new Dimension(580*sizeMultiplier, 370*sizeMultiplier);
        prefsAgreementDialogSize = new Dimension(500*sizeMultiplier, 500*sizeMultiplier);
        prefsCurrentVersionDialogSize = new Dimension(400*sizeMultiplier, 150*sizeMultiplier);
        prefsGoodbyeDialogSize = new Dimension(350*sizeMultiplier, 100*sizeMultiplier);
        latticeSliderSize = new Dimension(300*sizeMultiplier, 35*sizeMultiplier);
        colorSwatchSize = new Dimension(60*sizeMultiplier, 10*sizeMultiplier);
        fileChooserSize = new Dimension(650*sizeMultiplier, 650*sizeMultiplier);
        wizardMessageWidth = 470*sizeMultiplier;
        wizardMessageHeight = 150*sizeMultiplier;
        movieX = 600*sizeMultiplier;
        movieY = 130*sizeMultiplier;
        movieSize = new Dimension(500*sizeMultiplier, 220*sizeMultiplier);
        flatFieldMessageSize = new Dimension(300*sizeMultiplier, 50*sizeMultiplier);
        secondFitMessageAreaSize = new Dimension(200*sizeMultiplier, 130*sizeMultiplier);
        fitWarningDialogSize = new Dimension(425*sizeMultiplier, 175*sizeMultiplier);
        textDialogSize = new Dimension(380*sizeMultiplier, 520*sizeMultiplier);
        printHeightForSummaryText = 370*sizeMultiplier;
        printHeightForTitle = 20*sizeMultiplier;
        printWidthForText = 280*sizeMultiplier;
        macTabbedPaneSpaceBottom = 15*sizeMultiplier;
        pcTabbedPaneSpaceBottom = 60*sizeMultiplier;
        pcTabbedPaneSpaceRight = 15*sizeMultiplier;
        // Only one scaled pixel of right-hand space on a Mac, against 15 elsewhere. The bottom
        // spacing is 15 on a Mac against 60 elsewhere.
        macTabbedPaneSpaceRight = 1*sizeMultiplier;
        colorSliderMinimumSize = new Dimension(300*sizeMultiplier, 35*sizeMultiplier);
        // At high resolution this becomes 20, so anything sized from font metrics plus this value
        // grows by 10 more pixels.
        fontMetricsFudge = 10*sizeMultiplier;
        threeDProgressX = 400*sizeMultiplier;
        threeDProgressY = 5*sizeMultiplier;
        calibrationProgressXWidth = 400*sizeMultiplier;
        calibrationProgressYHeight = 10*sizeMultiplier;
        fitProgressXWidth = 175*sizeMultiplier;
        fitProgressYHeight = 10*sizeMultiplier;

        plotImageYBottomOffset = 30.0*sizeMultiplier;
        plotImageXLeftOffset = 10.0*sizeMultiplier;
        plotImageXRightOffset = 30.0*sizeMultiplier;
        // The Y tick is negative while the X tick is positive. The sign is kept under scaling,
        // giving -20.0 at high resolution.
        plotImageYBigTick = -10.0*sizeMultiplier;
        plotImageXBigTick = 10.0*sizeMultiplier;

        spaceAbovePlot = 60*sizeMultiplier;
        errorLogFrameSize = new Dimension(350*sizeMultiplier, 700*sizeMultiplier);
        deltaSelectorXPos = 500*sizeMultiplier;
        deltaSelectorYPos = 450*sizeMultiplier;
        deltaSelectorWidth = 300*sizeMultiplier;
        deltaSelectorHeight = 300*sizeMultiplier;
        limitDialogSize = new Dimension(330*sizeMultiplier, 300*sizeMultiplier);
         plotWarningDialogSize = new Dimension(450*sizeMultiplier, 200*sizeMultiplier);
         batchProcessorConfirmDialogSize = new Dimension(500*sizeMultiplier, 500*sizeMultiplier);
         informationDisplayerXYOffset = 30 * sizeMultiplier;

        // This replaces the field's initial 512 with 1024 on high-resolution screens. Code that
        // reads the field before the first call sees 512.
        machineDependentDefaultFalseColorImageSize = 512 * sizeMultiplier;


    }

    /**
     * The new value takes effect only at the next setImageSize call, which recomputes
     * sizeMultiplier from it. Setting false does not hold if that call is given a resolution above
     * 120.
     */
    public static void setIsHighResolution(boolean isHigh) {
        isHighResolution = isHigh;
    }

    /**
     * Reflects the flag as last set, either by setImageSize or by setIsHighResolution. It does not
     * necessarily match the current sizeMultiplier until setImageSize runs again.
     */
    public static boolean getIsHighResolution() {
        return isHighResolution;
    }

    /**
     * Returns 30 times the multiplier on a Mac and 60 times the multiplier elsewhere. Before
     * setImageSize has run, both fields are 0, so this returns 0.
     */
    public static int getMousePositionHeight(boolean isMac) {
        if (isMac) {
            return macPositionHeight;
        } else {
            return nonmMacPositionHeight;
        }
    }


}
