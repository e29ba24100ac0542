/*
 * Builds the Swing control panel that turns a two-dimensional image into a one-dimensional plot.
 * The user picks which variable to plot and which to sum or average over, sets both ranges by
 * typing or by dragging a shape on the image, and asks the frame's plot image to calculate. Button
 * and mouse listeners mostly just raise flags, and checkFlags later carries out presets, drags,
 * plots and centre-of-mass requests in a fixed order. Ten limit objects are shared by all plot
 * types: the combo index picks which pair is shown, dragged and plotted, and reconcileValues keeps
 * the Q, Q squared and 2-theta ranges describing one radial span. Batch callers use doBatchPlot
 * and getDoPlotString to replay and record plots by variable name, and the advanced features
 * window is built only when a non-default setting needs it.
 */
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ButtonGroup;
import javax.swing.SwingUtilities;

public class SqPlot  extends SqPanel
                      implements ActionListener, MouseListener, MouseMotionListener, ItemListener {

    // PLOT MENU
    private static final long serialVersionUID = 166L;
    /**
     * Each constant is the row index of its plot type in plotTypeCombo. The order of the
     * addToPlotTypeCombo and addItem calls in the constructor must therefore match these values,
     * because every switch in this class compares the combo's selected index against them.
     */
    private static final int QCHIPLOT = 0;
    private static final int QSQUARECHIPLOT = 1;
    private static final int TTHCHIPLOT = 2;
    private static final int CHIQPLOT = 3;
    private static final int CHITTHPLOT = 4;
    private static final int CHIELLIPSEPLOT = 5;
    private static final int QXQYPLOT = 6;
    private static final int QYQXPLOT = 7;
    private static final int LINEPLOT = 8;
    /**
     * Used as the combo's visible row count so the whole list shows without scrolling; it equals
     * the number of rows the constructor adds.
     */
    private static final int NUMBEROFPLOTTYPES = 9;
    /**
     * Starts from the saved preference. itemStateChanged compares against it, so reselecting the
     * current type does not restart selection.
     */
    private int currentPlotType = QCHIPLOT;

    /**
     * The limit objects are built once in the constructor and shared by every plot type. Which two
     * are shown, dragged and plotted depends on the combo index, as mapped in getIndependentLimit
     * and getDependentLimit. Q, Q squared and 2-theta describe the same radial range and are kept
     * in step by reconcileValues.
     */
    private SqLimit qLimit;
    private SqLimit qSquareLimit;
    private SqLimit tThetaLimit;
    private SqLimit chiLimit;
    private SqLimit threeSixtyLimit;
    private SqLimit qxLimit;
    private SqLimit qyLimit;
    private SqLimit ellipseLimit;
    private SqLimit xPixLimit;
    private SqLimit yPixLimit;
    private LinLogAxis xLinLog;
    private LinLogAxis yLinLog;
    private SqRadioButton intAvgBut;
    private SqRadioButton intSumBut;
    private ButtonGroup intAvgGroup;
    private SqJButton goButton;
    private SqJButton cmButton;
    private SqJButton startLimit;
    private SqJButton stopLimit;
    private SqJButton resetLimit;    
    private SqJButton powderButton;
    private SqJButton poleButton;
    private SqJButton porodButton;
    private SqJButton guinierButton;
    private SqJButton userPlotButton;
    private SqUserPlot userPlot;  
    private SqNumField sumField;
    /**
     * True while graphical limit entry is active. It is set by doStartSelection and by the preset
     * path in checkFlags, and cleared by endEnteringLimits. mousePressed ignores the image while
     * it is false.
     */
    private boolean rangeDraw = false;

    // image panel

    private SelectionShape wedgeShape;
    /**
     * The four shapes are created once. startSelection points currentShape at the one the plot
     * type needs, so drag and press events always reach the shape currently handed to the image
     * panel.
     */
    private SelectionShape rectangleShape;
    private SelectionShape lineShape;
    private SelectionShape currentShape;
    private SelectionShape ellipseShape;
    
    // things you can show or hide
    private GriddedPanel limitPanel;
    private GriddedPanel presetPanel;
    private GriddedPanel linLogPanel;
    private GriddedPanel intSumPanel;
    private GriddedPanel appearPanel;
    private SqJCombo plotTypeCombo;
    private GriddedPanel limitButtonPanel;
    private GriddedPanel makePlotPanel;

    private SqProgress plotProgress;

    /**
     * Event handlers only raise these flags. checkFlags later acts on them and clears them, so
     * plotting and limit updates run in that polling pass rather than inside the listener.
     */
    private boolean mouseDraggedFlag = false;
    private boolean doPlotNowFlag = false;
    private boolean calculateCmFlag = false;
    private boolean poleButtonFlag = false;
    private boolean powderButtonFlag = false;
    private boolean porodButtonFlag = false;
    private boolean guinierButtonFlag = false;
    private boolean userPlotFlag = false;

    /**
     * Preset settings for the Powder, Pole, Porod and Guinier buttons. checkFlags overwrites the Q
     * or Q squared bounds in them from the loaded data each time a preset runs, so only the names,
     * flags, fixed ranges and the last number set here persist.
     */
    private PlotVariables powderPlotVariables;
    private PlotVariables polePlotVariables;
    private PlotVariables porodPlotVariables;
    private PlotVariables guinierPlotVariables;
    
    private SqPowderIndexer sqPowderIndexer;

    /**
     * Non-null only while an import is open; notifyImporterGone and closeDataImporter clear it,
     * and doImportDataWork closes any previous one before replacing it.
     */
    private DataImporter dataImporter;
    
    // advanced plot features
    private GriddedPanel advancedPanel;
    private SqJButton advancedButton;
    private boolean advancedButtonFlag = false;
    /**
     * Created lazily by makeAdvancedFeaturesWindow, and advancedFeaturesEnabled records whether it
     * exists. Until then the getters fall back to preferences, plot-image defaults or zero.
     */
    private AdvancedPlotFeatures apf;
    private boolean advancedFeaturesEnabled = false;
    
    // bookkeeping
    private int dataSize = -1;
    /**
     * Works with dataSize, which starts at -1 so the first non-empty image counts as a change.
     * Together they let setEstimatedLimits detect a new image size or a switch of wide-angle mode
     * and recompute all limits from scratch.
     */
    private boolean waxsMode = false;

    /**
     * Reused across Calculate CM clicks: it is created on the first one and has its text replaced
     * on later ones.
     */
    private InformationDisplayer cmDisplayer;

    /**
     * Builds the controls from top to bottom, with yposition as the next free grid row. It then
     * restores the saved marker, line and font settings and reconciles the limits. Finally it
     * leaves every control disabled until sqReset sees a file read in.
     */
    public SqPlot(dataFrame parent) {   
        super();
        // get setting
        SqPrefs sqp = new SqPrefs();
        // The stored type drives the combo's first selection below; a negative value leaves the
        // combo at its own default.
        currentPlotType = sqp.getPreferredPlotType();
        currentDataFrame = parent;

        wedgeShape      = SelectionShape.getWedgeSelectionShape();
        currentShape    = wedgeShape;
        rectangleShape  = SelectionShape.getRectangleSelectionShape();
        lineShape  = SelectionShape.getLineSelectionShape();   
        ellipseShape = SelectionShape.getEllipseSelectionShape();

        setFill(2);
        setAnchor(10);
        setWeight(0.1,0.1);
        setInsets(standardInsets);
        int yposition = 0;

        SqLabel chooseLabel = new SqLabel("Choose the Kind of Plot that You Wish to Make",
                "Choose the Plot Type from the Drop-Down Menu, Then Click Start");
        
        addComponentAtPositionAndWidth(chooseLabel,0,yposition,3);   

        new SqPopup(chooseLabel, "Choose Plot Type", "cm_chooseplot.html");
        
        plotTypeCombo = new SqJCombo();
        // Rows are added in the order of the plot-type constants, and the trailing comments name
        // the constant each row becomes.
        addToPlotTypeCombo(SqLimit.QNameString, "Chi");  // QCHIPLOT
        addToPlotTypeCombo(SqLimit.QSquareNameString, "Chi");  // QSQUARECHIPLOT
        addToPlotTypeCombo("2Theta", "Chi");  // TTHCHIPLOT
        addToPlotTypeCombo("Chi", SqLimit.QNameString);  // CHIQPLOT
        addToPlotTypeCombo("Chi", "2Theta");  // CHITTHPLOT
        addToPlotTypeCombo("Chi", "Q-Ellipse");  // CHIELLIPSEPLOT

        addToPlotTypeCombo("Qx", "Qy");   // QXQYPLOT
        addToPlotTypeCombo("Qy", "Qx");   // QYQXPLOT
        
        plotTypeCombo.addItem("Plot vs. fraction of distance along arbitrary line");  // LINEPLOT
        // end types of plots

        plotTypeCombo.safelySetRowCount(NUMBEROFPLOTTYPES);
        // The combo is given its starting selection before the listener is added, so building the
        // panel does not start a selection.
        if (currentPlotType >= 0) {
            plotTypeCombo.setSelectedIndex(currentPlotType);
        }
        plotTypeCombo.addItemListener(this);
        addComponentAtPositionAndWidth(plotTypeCombo, 0, ++yposition, 3);


        //limitpanel
        // choose limit
        limitButtonPanel = new GriddedPanel(1.0, 0.1, 1, 10);

        String setPlotLimits = "Set Plot Limits";
        SqLabel limitLabel = new SqLabel(setPlotLimits, "Numerically or Graphically Set up Limit for Data Integration");
        limitButtonPanel.addComponentAtPositionAndWidth(limitLabel,0,0,1);
        SqPopup chooseLimitPopup = new SqPopup(limitLabel, setPlotLimits, "cm_setplotlimit.html");


        String clickto = "Click to ";
        startLimit = new SqJButton("Start", clickto + "enable graphical setting of plot limits");
        startLimit.addActionListener(this);
        limitButtonPanel.addComponentAtPositionAndWidth(startLimit, 1, 0, 1);
        stopLimit = new SqJButton("Done",  "Click when finished setting plot limits");
        stopLimit.addActionListener(this);
        limitButtonPanel.addComponentAtPositionAndWidth(stopLimit, 2, 0, 1);
        resetLimit = new SqJButton("Reset", clickto + "reset plot limits to sensible values");
        resetLimit.addActionListener(this);
        limitButtonPanel.addComponentAtPositionAndWidth(resetLimit, 3, 0, 1);

        addComponentAtPositionAndWidth(limitButtonPanel,0,++yposition,3);


        // Each limit receives the frame and this panel. They must exist before limitChoice below
        // asks them for labels and fields.
        qLimit = SqLimit.getQLimit(currentDataFrame, this);
        qSquareLimit = SqLimit.getQSQLimit(currentDataFrame, this);
        tThetaLimit = SqLimit.getTTHLimit(currentDataFrame, this);
        chiLimit = SqLimit.getChiLimit(currentDataFrame, this);
        threeSixtyLimit = SqLimit.getThreesixtyChiLimit(currentDataFrame, this);
        ellipseLimit = SqLimit.getEllipseLimit(currentDataFrame, this);
        qxLimit = SqLimit.getQxLimit(currentDataFrame, this);
        qyLimit = SqLimit.getQyLimit(currentDataFrame, this);
        xPixLimit = SqLimit.getXPLimit(currentDataFrame, this);
        yPixLimit = SqLimit.getYPLimit(currentDataFrame, this);

        limitPanel = new GriddedPanel(1.0, 0.1, 1, 10);
        limitPanel.addMouseListener(chooseLimitPopup);

        // The Q and Chi rows are placed once and then removed by the call with nulls, so the limit
        // panel goes into the layout empty until a selection starts.
        limitChoice(qLimit, chiLimit, false);
        addComponentAtPositionAndWidth(limitPanel, 0, ++yposition, 8);

        limitChoice(null, null, true); // limitpanel is clean for now

        // make the plot
        makePlotPanel = new GriddedPanel(1.0, 0.1, 1, 10);
        new SqPopup(makePlotPanel, "Choose Plot Type", "cm_makeplot.html");


        goButton = new SqJButton("Make/Update Plot",    clickto + "make or refresh the line plot");
        goButton.addActionListener(this);

        makePlotPanel.addComponentAtPositionAndWidth(goButton, 0, 0, 1);

        cmButton = new SqJButton("Calculate CM", clickto + "calculate data center of mass inside plot region");
        cmButton.addActionListener(this);

        makePlotPanel.addComponentAtPositionAndWidth(cmButton, 1, 0, 1);




        addComponentAtPositionAndWidth(makePlotPanel, 0, ++yposition, 8);

        addComponentAtPositionAndWidth(new SqDivider(), 0, ++yposition, 8);

        //appearpanel
        appearPanel = new GriddedPanel(0.1, 0.1, 1, 17);

        // appearance
        SqPopup appearPopup = new SqPopup(appearPanel, "Plot Appearance", "cm_plotappear.html");
        int appearYPosition = 0;
        SqLabel appearLabel = new SqLabel("Set Plot Appearance", "Change way plot is calculated and scaled");
        appearPanel.addComponentAtPositionAndWidth(appearLabel, 0, appearYPosition, 3);
        appearLabel.addMouseListener(appearPopup);

        // int and sum

        intSumPanel = new GriddedPanel(1.0, 0.1, 1, 17);
        SqPopup intSumPopup = new SqPopup(intSumPanel, "Integrate/Average", "cm_intsum.html");


        SqLabel intSumLabel = new SqLabel("Integration", "Decide if you want to Integrate or Average over Dependent Variable");
        intSumPanel.addComponentAtPositionAndWidth(intSumLabel, 0, 0, 2);
        intSumLabel.addMouseListener(intSumPopup);

        intAvgGroup = new ButtonGroup();
        intAvgBut = new SqRadioButton("Average", "Average over alternate (non-plotting) variable", true, intAvgGroup);
        intSumPanel.addComponentAtPositionAndWidth(intAvgBut, 2, 0, 2);
        intAvgBut.addMouseListener(intSumPopup);
        intSumBut = new SqRadioButton("Sum", "Sum over alternate (non-plotting) variable", false, intAvgGroup);
        intSumPanel.addComponentAtPositionAndWidth(intSumBut, 4, 0, 1);
        // Applies the saved Sum or Average choice; setSumming selects one button and the button
        // group deselects the other.
        setSumming(sqp.getPreferredSummation());
        String sumString = "Sum of all points inside plotting range";
        String sumInRange = "Sum in Range";
        SqLabel sumLabel = new SqLabel(sumInRange + " =", sumString);
        intSumPanel.addComponentAtPositionAndWidth(sumLabel, 5, 0, 1);
        SqPopup sumPopup = new SqPopup(sumLabel, sumInRange, "cm_sumbox.html");

        // Read-only display of the counts inside the plot range; doThePlotNow overwrites it after
        // every plot.
        sumField = new SqNumField(-1.0, 0, sumString, "1234567");
        sumField.setEditable(false);
        intSumPanel.addComponentAtPositionAndWidth(sumField, 6, 0, 1);
        sumField.addMouseListener(sumPopup);

        appearPanel.addComponentAtPositionAndWidth(intSumPanel, 0, ++appearYPosition, 4);
        
        addComponentAtPositionAndWidth(appearPanel, 0, ++yposition, 8);

        //linlogpanel
        linLogPanel = new GriddedPanel(0.1, 0.1, 1, 17);

        // linlog axes
        SqPopup linlogPopup = new SqPopup(linLogPanel, "Linear/Logarithmic Axes", "cm_linlogplot.html");
        xLinLog = LinLogAxis.getXLinLog();
        linLogPanel.addComponentAtPositionAndWidth(xLinLog, 0, 0, 3);
        xLinLog.addMouseListener(linlogPopup);
        yLinLog = LinLogAxis.getYLinLog();
        linLogPanel.addComponentAtPositionAndWidth(yLinLog, 3, 0, 3);
        addComponentAtPositionAndWidth(linLogPanel, 0, ++yposition, 6);

        yLinLog.addMouseListener(linlogPopup);

        //actions to perform after the panels are created

        // progress bar
        plotProgress = new SqProgress();
        // The same progress bar is handed to the plot image panel as well as placed in this panel.
        currentDataFrame.getPlotImagePanel().addProgressBar(plotProgress);
        setWeight(1.0, 0.0);
        setFill(1);
        addComponentAtPositionAndWidth(plotProgress, 0, ++yposition, 8);

        addComponentAtPositionAndWidth(new SqDivider(), 0, ++yposition, 8);

        setWeight(1.0, 0.1);

        // presets
        presetPanel = new GriddedPanel(0.1, 0.1, 2, 10);
        String presets = "Presets";
        SqPopup presetPopup = new SqPopup(presetPanel, presets, "cm_preset.html");

        SqLabel presetlabel = new SqLabel(presets, "Useful fixed settings of above controls");
        presetPanel.addComponentAtPositionAndWidth(presetlabel, 0, 0, 1);

        presetlabel.addMouseListener(presetPopup);

        powderButton   = new SqJButton("Powder", "Click to make azimuthally averaged intensity vs. q plot");
        powderButton.addActionListener(this);
        presetPanel.addComponentAtPosition(powderButton, 1, 0);

        poleButton     = new SqJButton("Pole", "Click to make radially averaged pole figure plot");
        poleButton.addActionListener(this);        
        presetPanel.addComponentAtPosition(poleButton, 2, 0);
        
        
        
        
        String userPlotString = "User-Defined";
        userPlotButton = new SqJButton(userPlotString, "Click here to show user-defined plots");
        userPlotButton.addActionListener(this);
        presetPanel.addComponentAtPosition(userPlotButton, 3, 0);      
        
        
        
        
        porodButton    = new SqJButton("Porod",  "Click to make Porod Plot");
        porodButton.addActionListener(this);
        presetPanel.addComponentAtPosition(porodButton, 1,1);

        guinierButton  = new SqJButton("Guinier", "Click to make Guinier Plot");
        guinierButton.addActionListener(this);
        presetPanel.addComponentAtPosition(guinierButton, 2,1);


        addComponentAtPositionAndWidth(presetPanel, 0, ++yposition, 8);

        addComponentAtPositionAndWidth(new SqDivider(), 0, ++yposition, 8);

        // powder indexing
        String spdlp = "Show Powder Diffraction Line Positions";
        SqLabel diffLineLabel = new SqLabel(spdlp, "Choose lattice type, then enter parameters in new window");
        yposition++;
        addComponentAtPositionAndWidth(diffLineLabel,0,yposition,2);   
        new SqPopup(diffLineLabel, spdlp, "cm_diffline.html");

        // The indexer owns its lattice combo; this panel only places it and enables or disables
        // it.
        sqPowderIndexer = new SqPowderIndexer(currentDataFrame);
        addComponentAtPositionAndWidth(sqPowderIndexer.getLatticeCombo(),2,yposition++,1);
        
        addComponentAtPositionAndWidth(new SqDivider(), 0, ++yposition, 8);        
        
        advancedPanel = new GriddedPanel(0.1, 0.1, 17, 17); 
        new SqPopup(advancedPanel, "Advanced Plot Features", "cm_plotadvanced.html");
        
        advancedButton = new SqJButton("Advanced Features", "Click button to open advanced plot features window.");
        advancedButton.addActionListener(this);
        advancedPanel.addComponentAtPosition(advancedButton, 0, 0);
        
        addComponentAtPositionAndWidth(advancedPanel,0, ++yposition, 1);

        // These setters build the advanced features window only for non-default values, so default
        // preferences leave it unbuilt.
        setMarkerSizeIndex(sqp.getMarkerIndex());
        setMarkerTypeIndex(sqp.getMarkerTypeIndex());
        setLineWidth(sqp.getLineWidth());
        
        String fontName = sqp.getFontName();
        int fontSize = sqp.getFontSize();
        // A font is applied only when both a name and a positive size were saved.
        if (fontName != null && fontSize > 0) {
            setFontNameAndSize(fontName, fontSize);
        }

        addSpaceAtBottomRight();
        // Makes Q squared and 2-theta agree with Q, or the reverse, for the initial plot type.
        reconcileValues();
        
        // Powder preset: Q against Chi, with Chi over 0 to 360 in steps of 1. The Q range is
        // refilled from the data when the preset runs.
        powderPlotVariables = new PlotVariables(false, 
                                                    false, 
                                                    false, 
                                                    SqLimit.QString, 0.0, 1.0, 0.1, 
                                                    SqLimit.ChiString, 0.0, 360.0, 1.0, 0);
        
        // Pole preset: Chi over 0 to 360 in steps of 2 as the plotted variable, with Q as the
        // variable summed over. checkFlags refills only the Q bounds.
        polePlotVariables   = new PlotVariables(false, 
                                                    false, 
                                                    false, 
                                                    SqLimit.ChiString, 0.0, 360.0, 2.0, 
                                                    SqLimit.QString, 0.0, 1.0, 0.1, 0);
        
        // Porod matches Powder except for the last argument, which is 4 here rather than 0.
        porodPlotVariables  = new PlotVariables(false, 
                                                    false, 
                                                    false, 
                                                    SqLimit.QString, 0.0, 1.0, 0.1, 
                                                    SqLimit.ChiString, 0.0, 360.0, 1.0, 4);
        
        // Guinier differs from Powder in the second flag and in plotting against Q squared;
        // checkFlags squares the Q bounds for it.
        guinierPlotVariables = new PlotVariables(false, 
                                                    true, 
                                                    false, 
                                                    SqLimit.QSquareString, 0.0, 1.0, 0.1, 
                                                    SqLimit.ChiString, 0.0, 360.0, 1.0, 0);
               
        // Every control starts disabled; sqReset enables them once a file has been read in.
        enableComponents(false);
    }
    

    /**
     * Builds the text of one combo row from the plotted variable and the variable that is summed
     * or averaged.
     */
    private void addToPlotTypeCombo(String ind, String dep) {
        plotTypeCombo.addItem("Plot versus " + ind + 
                " / Sum  or average over " + dep);
    }
    
    /**
     * Each axis is set explicitly both ways, so a batch replay fully restores both axis modes
     * whatever they were before.
     */
    public void setLinLog(boolean xIsLog, boolean yIsLog) {
        if (xIsLog) {
            xLinLog.setLog();
        } else {
            xLinLog.setLinear();
        }
        if (yIsLog) {
            yLinLog.setLog();
        } else {
            yLinLog.setLinear();
        }

    }
    
    public boolean isXAxisLog() {
        return xLinLog.isLog();
    }

    public boolean isYAxisLog() {
        return yLinLog.isLog();
    }

    /**
     * Toggles every interactive control together. This includes the lattice combo owned by the
     * indexer and the two axis controls, which apply the change through their own
     * enableComponents.
     */
    public void enableComponents(boolean tf) {
       // menuitems
        plotTypeCombo.setEnabled(tf);
        startLimit.setEnabled(tf);
        stopLimit.setEnabled(tf);
        resetLimit.setEnabled(tf);
        goButton.setEnabled(tf);
        cmButton.setEnabled(tf);
        intAvgBut.setEnabled(tf);
        intSumBut.setEnabled(tf);
        xLinLog.enableComponents(tf);
        yLinLog.enableComponents(tf);
        powderButton.setEnabled(tf);
        poleButton.setEnabled(tf);
        userPlotButton.setEnabled(tf);
        porodButton.setEnabled(tf);        
        guinierButton.setEnabled(tf);
        sqPowderIndexer.getLatticeCombo().setEnabled(tf);
        advancedButton.setEnabled(tf);
    }


    /**
     * A narrower toggle that covers just the lattice combo and the advanced features button.
     */
    public void enableLatticeIndexing(boolean tf) {
        sqPowderIndexer.getLatticeCombo().setEnabled(tf);
        advancedButton.setEnabled(tf);
    }


    //==============================================================================
    private Component laName;
    /**
     * These are the components currently placed in limitPanel for the first and second limit rows.
     * They are kept so that limitChoice can remove exactly these before adding new ones.
     */
    private Component laMaName;
    private Component laMaField;
    private Component laMiName;
    private Component laMiField;
    private Component laDeName;
    private Component laDeField;
    private Component lbName;
    private Component lbMaName;
    private Component lbMaField;
    private Component lbMiName;
    private Component lbMiField;
    private Component lbDeName;
    private Component lbDeField;

    /**
     * Replaces the contents of limitPanel. It first removes any limit components added earlier.
     * Unless either limit is null, it then lays out lima on row 0 with name, min, max and step,
     * and limb on row 1 with name, min and max, adding limb's step only when second is true.
     * Passing nulls just clears the panel, which is how selection ends.
     */
    private void limitChoice(final SqLimit lima, final SqLimit limb, boolean second) {
        if (laName != null)
            limitPanel.remove(laName);

        if (laMaName != null)
            limitPanel.remove(laMaName);

        if (laMaField != null)
            limitPanel.remove(laMaField);

        if (laMiName != null)
            limitPanel.remove(laMiName);

        if (laMiField != null)
            limitPanel.remove(laMiField);

        if (laDeName != null)
            limitPanel.remove(laDeName);

        if (laDeField != null)
            limitPanel.remove(laDeField);

        if (lbName != null)
            limitPanel.remove(lbName);

        if (lbMaName != null)
            limitPanel.remove(lbMaName);

        if (lbMaField != null)
            limitPanel.remove(lbMaField);

        if (lbMiName != null)
            limitPanel.remove(lbMiName);

        if (lbMiField != null)
            limitPanel.remove(lbMiField);

        if (lbDeName != null)
            limitPanel.remove(lbDeName);

        if (lbDeField != null)
            limitPanel.remove(lbDeField);

        if (lima == null || limb == null) {
            return;
        }


        laName = limSetup(0, 0, lima.getNameLabel(), 1);
        laMiName = limSetup(1, 0, lima.getMinNameLabel(), 13);

        laMiField = limSetup(2, 0, lima.getMinField(), 17);

        laMaName = limSetup(3, 0, lima.getMaxNameLabel(), 13);

        laMaField = limSetup(4, 0, lima.getMaxField(), 17);

        laDeName = limSetup(5, 0, lima.getDeltaNameLabel(), 13);

        laDeField = limSetup(6, 0, lima.getDeltaField(), 17);


        lbName = limSetup(0, 1, limb.getNameLabel(), 1);

        lbMiName = limSetup(1, 1, limb.getMinNameLabel(), 13);

        lbMiField = limSetup(2, 1, limb.getMinField(), 17);
        lbMaName = limSetup(3, 1, limb.getMaxNameLabel(), 13);
        lbMaField = limSetup(4, 1, limb.getMaxField(), 17);
        // setUpLimitSelection passes true only for the line and ellipse types, whose second
        // variable also has a step; for the other types the second row shows no step.
        if (second) {
            lbDeName = limSetup(5, 1, limb.getDeltaNameLabel(), 13);
            lbDeField = limSetup(6, 1, limb.getDeltaField(), 17);
        }

        // The panel is refreshed on the event thread after its components change, whichever thread
        // called.
        SwingUtilities.invokeLater(new Runnable() {
@Override
            public void run() {
                updateUI();
            }
        });
    }
    
    /**
     * Returns the component so the caller can keep it for later removal; the fill code is applied
     * to the panel after the component is placed.
     */
    private Component limSetup(final int gx, final int gy, Component co, final int fill) {
        limitPanel.addComponentAtPosition(co, gx, gy);
        limitPanel.setFill(fill);
        return (co);
    }
    
    /**
     * Forwarded only when the advanced window exists.
     */
    public void notifyPlotChanged() {
        if (advancedFeaturesEnabled) {
            apf.notifyPlotChanged();
        }
    }
    
    /**
     * Without the advanced window the stored preference is the answer, which is the same value the
     * constructor applied.
     */
    public int getMarkerIndex() {
        if (!advancedFeaturesEnabled) {
            return new SqPrefs().getMarkerIndex();
        }
        return apf.getMarkerIndex();
    }
    
    public int getPreferredPlotType() {
        return plotTypeCombo.getSelectedIndex();
    }
    
    public boolean getSummingPreference() {
        if (intSumBut.isSelected()) {
            return true;
        }
        return false;
    }
    
    /**
     * The intensity exponent reads as 0 until the advanced window exists.
     */
    public int getIntensityExponent() {
        if (!advancedFeaturesEnabled) {
            return 0;
        }
        return apf.getIntensityExponent();
    }
    
/**
 * A change to the combo, whether made by the user or by doBatchPlot, starts interactive selection
 * only when the index differs from the remembered type.
 */
@Override
    public void itemStateChanged(ItemEvent e) {
        if (e.getItemSelectable() == plotTypeCombo) {
            int i = plotTypeCombo.getSelectedIndex();
            if (i != currentPlotType) {
                currentPlotType = i;
                doStartSelection();
            }
        }
    }
    
    /**
     * The setters below share one pattern. A non-default value builds the advanced window. A
     * change is pushed and re-rendered through implementChangesAndGo only when it differs from
     * what the window already holds, so repeating a value does nothing.
     */
    public void setIntensityExponent(int index) {
        if (index != 0) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && apf.getIntensityExponent() != index) {
            apf.setIntensityExponent(index);
            apf.implementChangesAndGo();
        }
    }
    
    /**
     * Sets both the size index and the marker radius derived from it before re-rendering.
     */
    public void setMarkerSizeIndex(int index) {
        if (index != 0) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && apf.getMarkerIndex() != index) {
            apf.setMarkerSizeIndex(index);
            apf.setMarkerRadiusFromSize(index);
            apf.implementChangesAndGo();
        }
    }
    
    /**
     * Always builds the window, whatever the values are.
     */
    public void setABValues(double cav, double cbv) {
        makeAdvancedFeaturesWindow();
        if (advancedFeaturesEnabled) {
            apf.setABValues(cav, cbv);
            apf.implementChangesAndGo();
        }
    }
    
    
    /**
     * Ignores a null name or a non-positive size. A font equal to the plot image's default does
     * not build the window on its own; once the window exists, a difference in either name or size
     * causes a single update.
     */
    public void setFontNameAndSize(String name, int size) {
        if (name == null || size <= 0) {
            return;
        }
        String defaultName = currentDataFrame.getPlotImagePanel().getDefaultFontName();
        int defaultSize = currentDataFrame.getPlotImagePanel().getDefaultFontSize();
        if (!defaultName.equals(name) || size != defaultSize) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled) {
            boolean thingsChanged = false;
            if (!name.equals(apf.getFontName())) {
                thingsChanged = true;
            }
            if (size != apf.getFontSize()) {
                thingsChanged = true;
            }
            if (thingsChanged) {
                apf.setFontNameAndSize(name, size);
                apf.implementChangesAndGo();
            }
        }
    }

    /**
     * Reads from the advanced window when it exists and otherwise from the plot image's defaults;
     * getFontSize and getLineWidth follow the same rule.
     */
    public String getFontName() {
        if (advancedFeaturesEnabled) {
            return apf.getFontName();
        } 
        else {
            return currentDataFrame.getPlotImagePanel().getDefaultFontName();
        }
    }

    public int getFontSize() {
        if (advancedFeaturesEnabled) {
            return apf.getFontSize();
        } 
        else {
            return currentDataFrame.getPlotImagePanel().getDefaultFontSize();
        }
    }
    
    
    /**
     * 1.0 counts as the default width, so only other widths build the window.
     */
    public void setLineWidth(double lw) {
        if (lw != 1.0) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && lw != apf.getLineWidth()) {
            apf.setLineWidth(lw);
            apf.implementChangesAndGo();
        }
    }

    public double getLineWidth() {
        if (advancedFeaturesEnabled) {
            return apf.getLineWidth();
        }
        else {
            return currentDataFrame.getPlotImagePanel().getLineWidth();
        }
    }
    
    /**
     * Converts the marker name to an index with PlottingPoint and returns a status line for the
     * caller to log.
     */
    public String setMarkerType(String markerType) {
        int index = PlottingPoint.getMarkerIndex(markerType);
        setMarkerTypeIndex(index);
        return "Set marker to " + markerType;
    }
    
    public void setMarkerTypeIndex(int index) {
        if (index != 0) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && index != apf.getMarkerTypeIndex()) {
            apf.setMarkerTypeIndex(index);
            apf.implementChangesAndGo();
        }
    }

    /**
     * Returns 0 without the advanced window, the same type index that would not have built it.
     */
    public int getMarkerTypeIndex() {
        if (advancedFeaturesEnabled) {
            return apf.getMarkerTypeIndex();
        }
        return 0;
    }

    /**
     * Polled handler that performs the work requested by the flags the listeners set. It makes
     * sure the user plot exists, lets the plot image check its own flags, and resets the frame
     * timer on any user activity. It then handles, in order: presets, saving settings into the
     * user plot, showing the user plot window, dragged shapes, plot or CM requests, and the
     * advanced window. Last, it passes the poll on to the indexer, the advanced window and the
     * importer.
     */
    public void checkFlags() { 
        // The user plot is built on the first poll so that its flags can be read on every later
        // one.
        if (userPlot == null) {
            userPlot = new SqUserPlot(currentDataFrame);
        }
        
        boolean userDoPlotFlag = userPlot.checkPlotFlags(); 
        boolean setUserPlotFlag = userPlot.checkSetFlags(); 
        
        currentDataFrame.getPlotImagePanel().checkFlags();
                
        // Any of these flags means recent user activity, so the frame's timer is reset.
        if (powderButtonFlag || 
                poleButtonFlag || 
                porodButtonFlag || 
                guinierButtonFlag || 
                userPlotFlag || 
                mouseDraggedFlag || 
                advancedButtonFlag || 
                userDoPlotFlag || 
                setUserPlotFlag) {
         
            currentDataFrame.resetTimer();
            
        }
                
        // Presets and a user-plot replay share one path. It picks the stored variables, fits their
        // Q bounds to the data, then runs doBatchPlot.
        if (powderButtonFlag || 
                poleButtonFlag || 
                porodButtonFlag || 
                guinierButtonFlag || 
                userDoPlotFlag) {

            currentDataFrame.getPlotImagePanel().setNeedToRecalculate();
            PlotVariables pv = null;

            if (powderButtonFlag)  {
                pv = powderPlotVariables;
            }
            else if (poleButtonFlag) {                              
                pv = polePlotVariables;
            }
            else if (porodButtonFlag) {               
                pv = porodPlotVariables;
            }
            else if (guinierButtonFlag) {
                pv = guinierPlotVariables;             
            }
            else if (userDoPlotFlag) {                
                pv = userPlot.getPlotVariables(); 
            }

            SqData sqdata = currentDataFrame.getSqData();
            waxsMode = currentDataFrame.getSqData().getWaxsMode();
            double maxq, minq;
            // Presets span 5% to 95% of the data's Q range, so a range of 1.0 gives 0.05 to 0.95.
            // Without a file read in, the span is 0 to 1.
            if (sqdata.fileReadIn()) {
                maxq = sqdata.getQRange() * 0.95;
                minq = sqdata.getQRange() * 0.05;
            } else {
                maxq = 1.0;
                minq = 0.0;
            }

            // With a Q range of 1.0: the max is 0.95, the min 0.05 and the span 0.9. getCleanDelta
            // turns that span into a step of 0.001, and the min is rounded down to a multiple of
            // the step, about 0.05.
            if (powderButtonFlag || porodButtonFlag) {
                pv.indMaxVal = maxq;
                pv.indMinVal = minq;
                pv.indDeltVal = getCleanDelta(pv.indMaxVal - pv.indMinVal);
                pv.indMinVal = Math.floor(pv.indMinVal/pv.indDeltVal) * pv.indDeltVal;
            }
            else if (guinierButtonFlag) {
                // Guinier uses squared bounds. With a Q range of 1.0 they are 0.9025 and 0.0025,
                // the span is 0.9 and the step 0.001. The minimum then snaps down from 0.0025 to
                // 0.002.
                pv.indMaxVal = maxq * maxq;
                pv.indMinVal = minq * minq;
                pv.indDeltVal = getCleanDelta(pv.indMaxVal - pv.indMinVal);
                pv.indMinVal = Math.floor(pv.indMinVal/pv.indDeltVal) * pv.indDeltVal;
            }
            else if (poleButtonFlag) {
                // For Pole the Q range bounds the summed variable, while Chi keeps its preset 0 to
                // 360.
                pv.depMaxVal = maxq;
                pv.depMinVal = minq;
            }

            // Cleared before plotting so that each preset click runs once.
            powderButtonFlag = false;
            porodButtonFlag = false;
            guinierButtonFlag = false;
            poleButtonFlag = false;
            userDoPlotFlag = false;

            // Ends any selection in progress quietly, rebuilds the limit panel and shape for the
            // type, re-enters graphical range mode, and plots with the preset values. Nothing runs
            // unless a file has been read in.
            if (pv != null && sqdata.fileReadIn()) {
                endEnteringLimits(true, false);
                setUpLimitSelection();
                startSelection(-1);
                rangeDraw = true;
                addMouseListeners();
                doBatchPlot(pv.xlog, pv.ylog, pv.sumup, pv.indname, pv.indMinVal, pv.indMaxVal, pv.indDeltVal, 
                            pv.depname, pv.depMinVal, pv.depMaxVal, pv.depDeltVal,  pv.intenExpon, true);                
            }
        }
        
        // Copies the current axis modes, summation, both limits and the intensity exponent into
        // the user plot's variables. If the current type has no limit pair, the method returns
        // here; flags not yet handled in this pass stay set and wait for the next one.
        if (setUserPlotFlag) {
            // store the current plot settings in the user plot
            currentDataFrame.getPlotImagePanel().setNeedToRecalculate();            
            PlotVariables pv = userPlot.getPlotVariables(); 
            setUserPlotFlag = false;
            SqLimit indLimit = getIndependentLimit();
            SqLimit depLimit = getDependentLimit();
            
            if (indLimit == null || depLimit == null) {
                return;
            }
            
            pv.xlog = xLinLog.isLog();
            pv.ylog = yLinLog.isLog();
            pv.sumup = intSumBut.isSelected();

            pv.indname = indLimit.getBatchName();
            pv.indMinVal =  indLimit.getMinVal();
            pv.indMaxVal =  indLimit.getMaxVal();
            pv.indDeltVal =  indLimit.getDeltaVal();
        
            pv.depname = depLimit.getBatchName();             
            pv.depMinVal = depLimit.getMinVal();
            pv.depMaxVal = depLimit.getMaxVal();
            pv.depDeltVal = depLimit.getDeltaVal();
            
            pv.intenExpon = getIntensityExponent();
       
            userPlot.setPlotVariables(pv);            
        }
        
        if (userPlotFlag) {             
            userPlot.showThisWindow();            
            userPlotFlag = false;
        }

        // For the wedge types a drag updates all four wedge limits together, so Q, Q squared,
        // 2-theta and Chi all follow the same shape. The shape is then redrawn with the handle
        // being dragged still selected.
        if (mouseDraggedFlag) {
            currentDataFrame.getPlotImagePanel().setNeedToRecalculate();
            switch (plotTypeCombo.getSelectedIndex()) {
                case QCHIPLOT:
                case QSQUARECHIPLOT:
                case TTHCHIPLOT:
                case CHIQPLOT:
                case CHITTHPLOT:
                    qLimit.setLimitFromMouse(currentShape);
                    qSquareLimit.setLimitFromMouse(currentShape);
                    tThetaLimit.setLimitFromMouse(currentShape);
                    chiLimit.setLimitFromMouse(currentShape);
                    break;                     
                case CHIELLIPSEPLOT:
                     ellipseLimit.setLimitFromMouse(currentShape);
                     break;
                     
                case QXQYPLOT:
                case QYQXPLOT:
                    qxLimit.setLimitFromMouse(currentShape);
                    qyLimit.setLimitFromMouse(currentShape);
                    break;
                case LINEPLOT:
                    xPixLimit.setLimitFromMouse(currentShape);
                    yPixLimit.setLimitFromMouse(currentShape);
                    break;
                default:
                    break;
            }
            startSelection(currentShape.getSelectedIndex());
        }

         
        // Calculate CM goes through the same plot path. doThePlotNow checks calculateCmFlag, so
        // these flags are cleared only after that call.
        if (doPlotNowFlag || calculateCmFlag) {
            doThePlotNow();
        }
        mouseDraggedFlag = false;
        doPlotNowFlag = false;
        calculateCmFlag = false;
        
        // The advanced button shows the window, building it first if it does not exist yet.
        if (advancedButtonFlag) {
            showLog("Show advanced plot features.");           
            showAdvancedFeaturesWindow();
        }
        advancedButtonFlag = false;
        
        // Child components are polled last, each one only when it exists.
        if (sqPowderIndexer != null) {
            sqPowderIndexer.checkFlags();
        }
        
        if (advancedFeaturesEnabled) {
            apf.checkFlags();
        }
        
        if (dataImporter != null) {
            dataImporter.checkFlags();
        }

    }
    
    
    /**
     * Leaving the tab ends limit entry without a log message and repaints the image.
     */
    public void tabChanged() {
        endEnteringLimits(false,true);
    }
    

    /**
     * Both methods return null until the first checkFlags has built the user plot.
     */
    public String getCustomString(int n) {
        if (userPlot != null) {
            return userPlot.getCustomString(n);
        }
        return null;
    }
    
    public String getTitleString(int index) {
        if (userPlot != null) {
            return userPlot.getTitleString(index);
        }
        return null;
    }
    
    
    /**
     * Picks a plot step near one 500th of the range, rounded down to 1, 2 or 5 times a power of
     * ten. A range of 3 gives 0.006: the power is 0.001 and the prefactor 6, so 5 is used and the
     * step is 0.005. A range of 0.9 gives 0.0018 with prefactor 1.8, so the step is 0.001. A zero
     * or negative range falls back to 0.0001.
     */
    private double getCleanDelta(double range) {
        SqMath sqmath = new SqMath();

        double prefactor;
        double startDelta;

        startDelta = range/500.0;
        if (startDelta <= 0) {
            startDelta = 0.0001;
        }

        // The checks on a non-positive scale or step keep the result positive even when the
        // logarithm gives an unusable value.
        double powerScale = Math.pow(10, Math.floor(sqmath.log10(startDelta)));
        if (powerScale <= 0) {
            powerScale = 1.0;
        }

        double startPrefactor = startDelta/powerScale;
        prefactor = 1.0;

        if (startPrefactor >= 5.0) {
            prefactor = 5.0;
        }
        else if (startPrefactor >= 2.0) {
            prefactor = 2.0;
        }

        double delta = prefactor*powerScale;
        if (delta <= 0.0) {
            delta = startDelta;
        }

        return delta;
     }
   
    /**
     * Turning anti-aliasing on builds the window; off is treated as the default.
     */
    public void setAntiAlias(boolean ai) {        
        if (ai) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && ai != apf.getAntiAlias()) {
            apf.setAntiAlias(ai);
            apf.implementChangesAndGo();
        }
        
    }

    
    /**
     * Both sin-theta setters always build the window, whatever the value.
     */
    public void setSinTheta(boolean st) {
        makeAdvancedFeaturesWindow();
        if (advancedFeaturesEnabled && st != apf.getLorsinTheta()) {
            apf.setLorSinTheta(st);
            apf.implementChangesAndGo();
        }
        
        
    }
    
    public void setSinTTheta(boolean stt) {
        makeAdvancedFeaturesWindow();
        if (advancedFeaturesEnabled && stt != apf.getLorsinTTheta()) {
            apf.setLorSinTTheta(stt);
            apf.implementChangesAndGo();
        }
    }
    
    /**
     * A grid type or grid color of 0 counts as the default and does not build the window.
     */
    public void setPlotGridType(int gt) {
        if (gt > 0) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && gt != apf.getGridType()) {
            apf.setGridType(gt);
            apf.implementChangesAndGo();
        }
    }
    
    /**
     * Builds the window first, because the lookup from grid name to index lives on it;
     * setPlotGridColor with a name does the same.
     */
    public void setPlotGridType(String gn) {
        makeAdvancedFeaturesWindow();
        setPlotGridType(apf.getGridIndex(gn));
    }
    
    public void setPlotGridColor(int gc) {
        if (gc > 0) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && gc != apf.getGridColor()) {
            apf.setGridColor(gc);
            apf.implementChangesAndGo();
        }
    }

    public void setPlotGridColor(String gn) {
        makeAdvancedFeaturesWindow();
        setPlotGridColor(apf.getGridColorIndex(gn));
    }
    
    /**
     * Showing the cursor and showing text are the defaults, so only false builds the window.
     */
    public void setShowCursor(boolean sc) {
        if (!sc) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && sc != apf.getShowCursor()) {
            apf.setShowCursor(sc);
            apf.implementChangesAndGo();
        }
    }
    
    public void setShowText(boolean st) {
        if (!st) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && st != apf.getShowText()) {
            apf.setShowText(st);
            apf.implementChangesAndGo();
        }
    }

    /**
     * Error bars are off by default, so only true builds the window.
     */
    public void setShowEb(boolean ef) {
        if (ef) {
            makeAdvancedFeaturesWindow();
        }
        if (advancedFeaturesEnabled && ef != apf.getShowEb()) {
            apf.setShowEb(ef);
            apf.implementChangesAndGo();
        }
    }

//===============================================================================
@Override
    public void mouseClicked(MouseEvent me){ }
/**
 * Starts a drag on the current shape only while graphical range entry is on, and hands the shape
 * to the image panel so that it is drawn.
 */
@Override    
    public void mousePressed(MouseEvent me) {
        if (me == null) {
            return;
        }
        Point mousePoint = me.getPoint();
        if (mousePoint == null) {
            return;
        }

        if (rangeDraw) {
            currentShape.mousePressed(mousePoint, rangeDraw);
            currentDataFrame.getImagePanel().setShape(currentShape);
        }
    }

@Override
    public void mouseEntered(MouseEvent me){ }

@Override
    public void mouseExited(MouseEvent me){ }
@Override
    public void mouseReleased(MouseEvent me){ }
@Override
    public void mouseMoved(MouseEvent me){ }

/**
 * The shape reports whether the move changed it. That result becomes mouseDraggedFlag, which
 * checkFlags turns into new limit values.
 */
@Override
    public void mouseDragged(MouseEvent me) {
        if (me == null) {
            return;
        }
        Point mousePoint = me.getPoint();
        if (mousePoint == null) {
            return;
        }
        mouseDraggedFlag =  currentShape.setMousePosition(mousePoint, rangeDraw);
    }

    /**
     * Chooses the shape for the plot type, sets its extent from the relevant limits, marks handle
     * index as selected (-1 for none) and hands the shape to the image panel.
     */
    private void startSelection(int index) {
        switch (plotTypeCombo.getSelectedIndex()) {
            case QCHIPLOT:
            // The 2-theta and Chi-against-Q types also draw the wedge from the Q limits, which
            // reconcileValues keeps in step with 2-theta.
            case TTHCHIPLOT:
            case CHIQPLOT:
            case CHITTHPLOT:
                currentShape = wedgeShape;
                currentShape.setLimits(qLimit.getMinVal(), qLimit.getMaxVal(),
                                       chiLimit.getMinVal(), chiLimit.getMaxVal(), index);
                break;
            case QSQUARECHIPLOT:
                currentShape = wedgeShape;
                currentShape.setLimits(qLimit.getMinVal(), qLimit.getMaxVal(),
                                       chiLimit.getMinVal(), chiLimit.getMaxVal(), index);
                // Also pulls back an oversized Q squared step: with a width of 0.8, any step above
                // 0.4 is reset to 0.04.
                double totalWidth = Math.abs(qSquareLimit.getMaxVal() - qSquareLimit.getMinVal());
                if (Math.abs(qSquareLimit.getDeltaVal()) > 0.5*totalWidth) {
                    qSquareLimit.setDeltaVal(totalWidth/20.0);
                }
                break;
            case CHIELLIPSEPLOT:

                 // In wide-angle mode the ellipse type ends entry and leaves currentShape as it
                 // was, and the shared code after the switch still runs on that shape.
                 if (currentDataFrame.getSqData().getWaxsMode()) {
                     showRedLog("Ellipse Average Not Implemented in Wide Angle Mode");
                     endEnteringLimits(false,false);
                     break;
                 }
                 currentShape = ellipseShape;
                 // The inner semi-axis keeps the outer axes' ratio, so min 0.2, max 0.4 and step
                 // 0.3 give 0.15. A non-positive max leaves it at 0 and avoids dividing by that
                 // max.
                 double bmin = 0.0;
                 if (ellipseLimit.getMaxVal() > 0) {
                     bmin = ellipseLimit.getDeltaVal()*ellipseLimit.getMinVal()/ellipseLimit.getMaxVal();
                 }
                 currentShape.setLimits( ellipseLimit.getMinVal(), ellipseLimit.getMaxVal(),
                                         bmin, ellipseLimit.getDeltaVal(), index);
                 break;             

            case QXQYPLOT:
            case QYQXPLOT:
                currentShape = rectangleShape;
                currentShape.setLimits( qxLimit.getMinVal(), qxLimit.getMaxVal(),
                                        qyLimit.getMinVal(), qyLimit.getMaxVal(), index);
                break;
            case LINEPLOT:
                currentShape = lineShape;
                currentShape.setLimits( xPixLimit.getMinVal(), xPixLimit.getMaxVal(),
                                        yPixLimit.getMinVal(), yPixLimit.getMaxVal(), index);

                break;
            default:
                break;
        }
        currentShape.setSelectedIndex(index);
        currentDataFrame.getImagePanel().setShape(currentShape);
        currentDataFrame.getPlotImagePanel().setNeedToRecalculate();
    }
    

    /**
     * Prepares the plot image's axes. One-dimensional data uses its own setup. Otherwise, once a
     * file is read in, the line type plots the pixel limits and every other type plots its
     * independent and dependent limits.
     */
    public void startPlotThinking() {
        SqPlotImage plotimage = currentDataFrame.getPlotImagePanel(); 

        if (!plotimage.areData2D()) {
            plotimage.setUp1DPlot();
            return;
        }

        if (!currentDataFrame.getSqData().fileReadIn()) {
            return;
        }

        if (plotTypeCombo.getSelectedIndex() == LINEPLOT) {
            plotimage.setUpPlot(xPixLimit, yPixLimit, true);
        }
        else {
            plotimage.setUpPlot(getIndependentLimit(), getDependentLimit(), false);
        }
    }

    /**
     * Maps the plot type to the variable that is summed or averaged over. An unknown index gives
     * null, which the callers check.
     */
    private SqLimit getDependentLimit() {
        switch (plotTypeCombo.getSelectedIndex()) {
            case QCHIPLOT:
            case QSQUARECHIPLOT:
            case TTHCHIPLOT:
                return chiLimit;
            case CHIQPLOT:
                return qLimit;
            case CHITTHPLOT:
                return tThetaLimit;
            case CHIELLIPSEPLOT:
                return ellipseLimit;
            case LINEPLOT:
                return yPixLimit;
            case QXQYPLOT:
                return qyLimit;
            case QYQXPLOT:
                return qxLimit;
            default:
                return null;
        }
    }

    /**
     * The ellipse type plots against threeSixtyLimit rather than chiLimit, so its angle range is
     * kept separately.
     */
    private SqLimit getIndependentLimit() {
        switch (plotTypeCombo.getSelectedIndex()) {
            case QCHIPLOT:
                return qLimit;
            case QSQUARECHIPLOT:
                return qSquareLimit;
            case TTHCHIPLOT:
                return tThetaLimit;
            case CHIQPLOT:
            case CHITTHPLOT:
                return chiLimit;
            case CHIELLIPSEPLOT:
                return threeSixtyLimit;
            case LINEPLOT:
                return xPixLimit;
            case QXQYPLOT:
                return qxLimit;
            case QYQXPLOT:
                return qyLimit;
            }
        return null;
     }  
     
/**
 * When a file is read in, each button only raises its flag or does light work, and the plot itself
 * runs in checkFlags. With only imported points (two or more), just plotting and the advanced
 * window are available.
 */
@Override
     public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
         if (currentDataFrame.getSqData().fileReadIn()) {    
             if (s == powderButton) {
                 powderButtonFlag = true;
             }
             else if (s == poleButton) {
                 poleButtonFlag = true;
             }
             else if (s == porodButton) {
                 porodButtonFlag = true;
             }
             else if (s == guinierButton) {
                 guinierButtonFlag = true;
             }
             else if (s == stopLimit) {
                 endEnteringLimits(true,true);
             }
             else if (s == resetLimit) {
                 resetLimits();
             }
             else if (s == goButton) {
                 doPlotNowFlag = true;
             }
             else if (s == cmButton) {
                 calculateCmFlag = true;
             }
             else if (s == advancedButton) {
                 advancedButtonFlag = true;
             }
             else if (s == userPlotButton) {
                 userPlotFlag = true;
             }
             else {
                 // Of the buttons the constructor registers with this listener, startLimit is the
                 // only one not matched above, so this branch starts graphical selection.
                 doStartSelection();
             }
         }
         else if (currentDataFrame.getPlotImagePanel().getPointsToPlot() >= 2) {
             // file doesn't exist, but have plot data from import
             if (s == goButton) {
                 doPlotNowFlag = true;
             }
             else if (s == advancedButton) {
                 advancedButtonFlag = true;
             }
             else {
                 showRedLog("This option not implemented for imported data");
             }
         }    
         else {
             showRedLog("No data loaded!");
         }
     }
     
/**
 * Recomputes every limit from the data, then reconciles Q, Q squared and 2-theta; it does nothing
 * after cleanup.
 */
public void resetLimits() {
             if (cleandone) {
                 return;
             }
             setEstimatedLimits(true);
             reconcileValues();
             currentDataFrame.getPlotImagePanel().setNeedToRecalculate();      
}

/**
 * Plots with whatever fit option the plot image currently reports.
 */
public void clickGoButton() {
    doThePlotNow(currentDataFrame.getPlotImagePanel().getWithFit());
}


public void showAdvancedFeaturesWindow() {
    makeAdvancedFeaturesWindow();
    apf.enableWindow();
}

    /**
     * Builds the window only once. It seeds marker size, marker type and line width from
     * preferences before marking the window enabled, so later setters compare against those
     * values.
     */
    private void makeAdvancedFeaturesWindow() {
        if (!advancedFeaturesEnabled) {
            apf = new AdvancedPlotFeatures(currentDataFrame, this);
            SqPrefs p = new SqPrefs();
            apf.setMarkerSizeIndex(p.getMarkerIndex());
            apf.setMarkerTypeIndex(p.getMarkerTypeIndex());
            apf.setLineWidth(p.getLineWidth());
            advancedFeaturesEnabled = true;
        }
    }
    
    /**
     * Shows the two limits for the type, draws its shape with no handle selected and attaches this
     * panel to the image's mouse events.
     */
    private void doStartSelection() {
        setUpLimitSelection();
        showLog("Type in boxes or drag corners to set plot range, then click DONE");                                          
        startSelection(-1);
        rangeDraw = true;
        addMouseListeners();
    }

    /**
     * Removes this panel as a listener before adding it, so repeated starts never register it
     * twice, which would deliver each event twice.
     */
    private void addMouseListeners() {
        SqImage sqimage = currentDataFrame.getImagePanel();
        sqimage.turnOffMaskEditor();
        
        sqimage.removeMouseListener(this);
        sqimage.removeMouseMotionListener(this);
        sqimage.addMouseListener(this);
        sqimage.addMouseMotionListener(this);
    }

    /**
     * Clears the limit panel, deselects the shape, leaves graphical mode and detaches from the
     * image's mouse events. speakUp adds a log line and repaintNow repaints the image.
     */
    private void endEnteringLimits(boolean speakUp, boolean repaintNow) {
            limitChoice(null, null, false); // limit panel is clean
            if (speakUp) {
                showLog("Done setting plot range");
            }
            SqImage sqimage = currentDataFrame.getImagePanel();
            sqimage.regionDisable();
            currentShape.setSelectedIndex(-1);
            rangeDraw = false;
            sqimage.removeMouseListener(this);
            sqimage.removeMouseMotionListener(this);
            if (repaintNow) {
                currentDataFrame.getImagePanel().repaintLater();
            }
    }

    public void doThePlotNow() {
        doThePlotNow(false);
    }

    /**
     * Runs in this order: start CM gathering if requested, set up the axes if the plot image is
     * not ready, and record the equivalent PLOT command in the batch log. It then generates the
     * plot, shows any CM results, refreshes the sum field and notifies the indexer.
     */
    private void doThePlotNow(boolean withFit) {
        showLog("Calculating Plot");
        SqPlotImage sqpli = currentDataFrame.getPlotImagePanel();
        if (calculateCmFlag) {
            sqpli.startCmCalculating();
        }
        if (!sqpli.isOKToPlot()) {
            startPlotThinking();
        }

        String doPlotString =  getDoPlotString(false);
    
        if (doPlotString != null) {
            writeToBatch(doPlotString);
        }


        sqpli.generatePlot(xLinLog.isLog(), yLinLog.isLog(), intSumBut.isSelected(), withFit, true);
        if (calculateCmFlag) {
                sqpli.stopCmCalculating();
            // Three-digit formatting is used for the centre-of-mass lines shown to the user.
            SqNumberFormatter sqn = new SqNumberFormatter(3);
            String s[] = new String[8];
            s[0] = "X: " + sqn.format(sqpli.getCMX());
            s[1] = "Y: " + sqn.format(sqpli.getCMY());
            s[2] = "Q: " + sqn.format(sqpli.getCMQ());    
            s[3] = "2-Theta: " + sqn.format(sqpli.getCMTT());
            s[4] = "Chi: " + sqn.format(sqpli.getCMChi());
            s[5] = "Caveats:";
            s[6] = "   Chi CM calculation unreliable near 180/-180 branch cut";
            s[7] = "   Chi, 2-theta, Q calculations unreliable near beam zero";

            if (cmDisplayer == null) {
                cmDisplayer = new InformationDisplayer(null);
                cmDisplayer.showTextFrame("Centers of Mass Within Plot Region", s, false, 500, 500);
            }
            else {
                cmDisplayer.replaceText(s);
            }
        }
        sumField.resetValue(currentDataFrame.getPlotImagePanel().countsInRange());
        sqPowderIndexer.notifyPlotChanged();
        showLog("Plot Calculation Done");
    }

    /**
     * Non-verbose output is a one-line command: PLOT, x-log, y-log and sum, then the independent
     * name, min, max and step, the dependent name, min, max and step, and the intensity exponent,
     * separated by spaces. Verbose output puts each value on its own labelled line for display.
     * Null comes back when the type has no limits.
     */
    public String getDoPlotString(boolean verbose) {
        String space = " ";
        // the command keeps enough digits for a replay to make the same plot
        SqNumberFormatter sqn = new SqNumberFormatter(verbose ? 3 : 9);
        String prefix    = "PLOT ";
        String logxString = "";
        String logyString = "";
        String sumString = "";
        String indString = "";
        String depString = "";
        String fromString = " ";
        String toString = " ";
        String deltaString = " ";
        String eexpString = " ";

        if (verbose) {
                prefix    = "Plotting Parameters:  ";
                logxString = "\n    Logarithmic X-axis = ";
                logyString = "\n    Logarithmic Y-axis = ";
                sumString = "\n    Summation of points = ";
                indString = "\n    Ind. Variable = ";
                depString = "\n    Summing over  = ";
                fromString = " from ";
                toString = " to ";
                deltaString = " in steps of ";
                eexpString = "\n    Intensity Exponent =";
            }
        String doPlotString = null;
        try {
            SqLimit indLimit = getIndependentLimit();
            SqLimit depLimit = getDependentLimit();

            if (indLimit == null || depLimit == null) {
                return null;
            }

            doPlotString = prefix + logxString + xLinLog.isLog() + space +
                                        logyString + yLinLog.isLog() + space +                                 
                                        sumString + intSumBut.isSelected() + space +
                                        indString + indLimit.getBatchName() +
                                        fromString + sqn.format(indLimit.getMinVal()) +
                                        toString + sqn.format(indLimit.getMaxVal()) +
                                        deltaString + sqn.format(indLimit.getDeltaVal()) + space +
                                        depString + depLimit.getBatchName() +
                                        fromString + sqn.format(depLimit.getMinVal()) +
                                        toString + sqn.format(depLimit.getMaxVal()) +
                                        deltaString + sqn.format(depLimit.getDeltaVal()) + space +
                                        eexpString + getIntensityExponent();
            return doPlotString;
        }
        catch (NullPointerException  e) {           
            return null;
        }
    }
    
    /**
     * Needs image data. The line and ellipse types also show the second variable's step.
     */
    private void setUpLimitSelection() {
         if( !currentDataFrame.getImagePanel().gotData()) {
            showRedLog("No data loaded!");
            return;
        }

        if (plotTypeCombo.getSelectedIndex() == LINEPLOT) {
            limitChoice(xPixLimit, yPixLimit, true);
        }
        else if (plotTypeCombo.getSelectedIndex() == CHIELLIPSEPLOT) {
            limitChoice(getIndependentLimit(),getDependentLimit(), true);
        }
        else {
            limitChoice(getIndependentLimit(),getDependentLimit(), false);
        }
    }
                                                     
    /**
     * Applies a named region without plotting. The steps of 1 are never written, because
     * shouldIPlot false also stops batchSetLimitVals from setting steps.
     */
    public void setSelectedRegion(String indname, double indMinVal, double indMaxVal,
            String depname, double depMinVal, double depMaxVal) {
        doBatchPlot(xLinLog.isLog(), yLinLog.isLog(), 
                       intSumBut.isSelected(), indname, indMinVal,  indMaxVal,  1, 
                       depname, depMinVal, depMaxVal, 1,  getIntensityExponent(), false);
    }
    
    
    public void doBatchPlot(boolean xlog, boolean ylog, boolean sumup, 
                            String indname, double indMinVal,  double indMaxVal, double indDeltVal,
                            String depname, double depMinVal, double depMaxVal, double depDeltVal,
                            int intenExpon) {
        doBatchPlot(xlog, ylog, sumup, 
                                        indname, indMinVal,  indMaxVal,  indDeltVal, 
                                        depname, depMinVal, depMaxVal, depDeltVal,  intenExpon, true);
    }
        
                                                     
    /**
     * Reproduces a plot from names and numbers. It sets the axes and summation, selects the combo
     * row matching the name pair, sets the intensity exponent, shows the limits, writes both
     * ranges, reconciles them and plots if asked. An unknown name pair logs an error and changes
     * nothing further.
     */
    private void doBatchPlot(boolean xlog, boolean ylog, boolean sumup, 
                            String indname, double indMinVal,  double indMaxVal, double indDeltVal,
                            String depname, double depMinVal, double depMaxVal, double depDeltVal,
                            int intenExpon, boolean shouldIPlot) {
        currentDataFrame.getPlotImagePanel().setNeedToRecalculate();
        
        setLinLog(xlog, ylog);    
        setSumming(sumup);
        // Changing the combo here can reach itemStateChanged, which starts selection when the type
        // differs; the limit values written below come after that.
        if (indname.equals(SqLimit.QString) && depname.equals(SqLimit.ChiString)) {
            plotTypeCombo.setSelectedIndex(QCHIPLOT);
        }
        else if (indname.equals(SqLimit.QSquareString) && depname.equals(SqLimit.ChiString)) {
            plotTypeCombo.setSelectedIndex(QSQUARECHIPLOT);
        }
        else if (indname.equals(SqLimit.ChiString) && depname.equals(SqLimit.QString)) {
            plotTypeCombo.setSelectedIndex(CHIQPLOT);
        }
        else if (indname.equals(SqLimit.TthString) && depname.equals(SqLimit.ChiString)) {
            plotTypeCombo.setSelectedIndex(TTHCHIPLOT);
        }
        else if (indname.equals(SqLimit.ChiString) && depname.equals(SqLimit.TthString)) {
            plotTypeCombo.setSelectedIndex(CHITTHPLOT);
        }
        else if (indname.equals(SqLimit.ChiString) && depname.equals(SqLimit.EllipseString)) {
            plotTypeCombo.setSelectedIndex(CHIELLIPSEPLOT);
        }
        else if (indname.equals(SqLimit.ChiThreesixtyString) && depname.equals(SqLimit.EllipseString)) {
            // Either Chi name works with the ellipse variable, and both select the same plot type.
            plotTypeCombo.setSelectedIndex(CHIELLIPSEPLOT);
        }
        else if (indname.equals(SqLimit.QxString) && depname.equals(SqLimit.QyString)) {
            plotTypeCombo.setSelectedIndex(QXQYPLOT);
        }
        else if (indname.equals(SqLimit.QyString) && depname.equals(SqLimit.QxString)) {
            plotTypeCombo.setSelectedIndex(QYQXPLOT);
        }
        else if (indname.equals(SqLimit.LinexString) && depname.equals(SqLimit.LineyString)) {
            plotTypeCombo.setSelectedIndex(LINEPLOT);
        }
        else {
            showRedLog("Unknown Combination:  Independent = " + indname + " Integration = " + depname);
            return;
        }
        setIntensityExponent(intenExpon);
        setUpLimitSelection();

        // Stops at the first unknown name; the independent limit is written first.
        if (!batchSetLimitVals(indname, indMinVal, indMaxVal, indDeltVal, true, shouldIPlot))
            return;

        if (!batchSetLimitVals(depname, depMinVal, depMaxVal, depDeltVal, false, shouldIPlot))
            return;

        reconcileValues();
        if (shouldIPlot) {
            doBatchPlot();
        }
    }

    public void doBatchPlot() {
            doThePlotNow();
    }

    private void setSumming(boolean sumup) {
        if (sumup) {
            intSumBut.setSelected(true);
        }
        else {
            intAvgBut.setSelected(true);
        }
    }

    public void setAxisRange(String axisName, double startval, double stopval, double deltaval) {
        currentDataFrame.getPlotImagePanel().setAxisRange(axisName, startval, stopval, deltaval);
    }

    public void setXAxisName(String name) {
        currentDataFrame.getPlotImagePanel().setXAxisName(name);
        currentDataFrame.getPlotImagePanel().repaintLater();
    }

    public void setYAxisName(String name) {
        currentDataFrame.getPlotImagePanel().setYAxisName(name);
        currentDataFrame.getPlotImagePanel().repaintLater();
    }


    /**
     * Looks up the limit by batch name and writes its min and max. The step is written only when
     * setDeltaVal is true and the variable is independent, Liney or the ellipse variable. So the
     * Chi step stays as it is when Chi is summed over in a Powder plot.
     */
    private boolean batchSetLimitVals(String varname, double min, double max, double delta, boolean isIndVar, boolean setDeltaVal) {
        SqLimit var;

        if (varname.equals(SqLimit.QString)) {
            var = qLimit;
        }
        else if (varname.equals(SqLimit.QSquareString)) {
            var = qSquareLimit;
        }
        else if (varname.equals(SqLimit.ChiString)) {
            var = chiLimit;
        }
        else if (varname.equals(SqLimit.TthString)) {
            var = tThetaLimit;
        }
        else if (varname.equals(SqLimit.QxString)) {
            var = qxLimit;
        }
        else if (varname.equals(SqLimit.QyString)) {
            var = qyLimit;
        }
        else if (varname.equals(SqLimit.LinexString)) {
            var = xPixLimit;
        }
        else if (varname.equals(SqLimit.LineyString)) {
            var = yPixLimit;
        }
        else if (varname.equals(SqLimit.EllipseString)) {
            var = ellipseLimit;
        }
        else if (varname.equals(SqLimit.ChiThreesixtyString)) {
            var = threeSixtyLimit;
        }
        else {
            showRedLog("Unknown variable " + varname);
            return false;
        }

        var.setMinVal(min);
        var.setMaxVal(max);
        if (setDeltaVal && (isIndVar || varname.equals(SqLimit.LineyString) || varname.equals(SqLimit.EllipseString))) {
            var.setDeltaVal(delta);
        }
        return true;
    }

    /**
     * Ensures the importer is created on the event thread, either now or later.
     */
    public void importData(SqFile sqfile) {
        final SqFile sqf = sqfile;
        if ( ! EventQueue.isDispatchThread()) {

            SwingUtilities.invokeLater(new Runnable() {
@Override
                public void run() {
                    doImportDataWork(sqf);
                }
            });
            }
        else {
            doImportDataWork(sqf);
        }
    }

    /**
     * Closes any previous importer so that only one stays open.
     */
    private void doImportDataWork(SqFile sqfile) {
        if (dataImporter != null) {
            dataImporter.close();
        }
        dataImporter = new DataImporter(currentDataFrame, sqfile);
    }

    public void notifyImporterGone() {
        dataImporter = null;
    }

    /**
     * Runs on the event thread and waits for it to finish; the importer is closed straight after
     * construction and not kept. An interruption restores the thread's interrupt flag before
     * logging.
     */
    public void importData(final String fname, final String varName, final boolean xlinlog, final boolean ylinlog,
                            final int skiplines ,final int readlines, final String language) {
        Runnable importBatchData = new Runnable() {
@Override
            public void run() {
            if (dataImporter != null) {
                dataImporter.close();
            }
            dataImporter = new DataImporter(currentDataFrame, fname,  varName, xlinlog, ylinlog,
                                skiplines, readlines, language);
            dataImporter.close();
            dataImporter=null;
        }
        };
        try {
            SwingUtilities.invokeAndWait(importBatchData);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            showRedLog("Data import interrupted");
        }
        catch (InvocationTargetException e) {
            showRedLog("Data import failed: " + e.getCause());
        }
    }

    public void closeDataImporter() {
       if (dataImporter != null) {
           dataImporter.close();
       }
       dataImporter = null;
    }

    public void exportPlot(String fname, String formatType, String anodeType) {
        showLog(currentDataFrame.getPlotImagePanel().exportPlot(fname, formatType, anodeType));
    }

    public void exportPlot(String fname, String formatType) {
        showLog(currentDataFrame.getPlotImagePanel().exportPlot(fname, formatType));
    }

    public void exportPlot(String fname) {
        showLog(currentDataFrame.getPlotImagePanel().exportPlot(fname));
    }

    public String currentFileSuffix() {
        return currentDataFrame.getPlotImagePanel().currentFileSuffix();
    }

    public String getExportType() {
        return currentDataFrame.getPlotImagePanel().getExportType();
    }

    /**
     * Restores the advanced defaults, building the window if needed, and the user-plot defaults,
     * and selects averaging. currentPlotType goes back to the Q-Chi index.
     */
    public void setDefaults() {
        makeAdvancedFeaturesWindow();
        apf.restoreDefaults();
        if (userPlot != null) userPlot.setDefaults();
        currentPlotType = QCHIPLOT;
        setSumming(false);

    }

    
     
/**
 * Reconciles Q, Q squared and 2-theta whenever a child reports a change, before passing the notice
 * up to the frame.
 */
@Override // from SqPanel
    public void notifyParent() {
        reconcileValues();
        currentDataFrame.notifyParent();
    }

/**
 * Called on new data. It enables the controls once a file is read in, re-estimates the limits,
 * resets the plot image, redraws the shape if selection is active and marks the plot for
 * recalculation.
 */
@Override // from SqPanel
    public void sqReset() {
        if (currentDataFrame.getSqData().fileReadIn()) {
            enableComponents(true);
            componentsEnabledYet = true;
        }

        setEstimatedLimits(false);

        currentDataFrame.getPlotImagePanel().SqReset();
        if (rangeDraw) {
            startSelection(-1);  // reset plot shapes, set inactive
        }
        currentDataFrame.getPlotImagePanel().setNeedToRecalculate();
        if (dataImporter != null) {
            dataImporter.sqReset();
        }        
    }

    /**
     * Does a full recompute when reset is requested or when the image size or wide-angle mode has
     * changed. Otherwise it only sets estimated total ranges from the data's ranges. The pixel
     * limits always follow the image size.
     */
    private void setEstimatedLimits(boolean reset) {
       if (cleandone) {
           return;
       }

        // set up limits:
        SqData sqdata = currentDataFrame.getSqData();
        int size = sqdata.getSize();
        // A size of 0 never forces a reset, so an empty image keeps the old limits.
        if (dataSize != size && size > 0) {
            reset = true;
        }

        if (waxsMode != sqdata.getWaxsMode()) {
            reset = true;
        }       

        if (reset) {
            dataSize = size;
            waxsMode =  sqdata.getWaxsMode();

            double maxMinQ[] = sqdata.getMaxMinQOnBoundary();
            double maxMinQsq[] = new double[2];
            // The Q squared bounds are made by squaring each Q bound entry.
            maxMinQsq[0] = maxMinQ[0]*maxMinQ[0];
            maxMinQsq[1] = maxMinQ[1]*maxMinQ[1]; 
            qLimit.setThirtySixtyRange(maxMinQ);
            ellipseLimit.setThirtySixtyRange(maxMinQ);
            // The ellipse step is set 80% of the way toward the first Q bound entry: entries 0.5
            // and 0.1 give 0.42.
            ellipseLimit.setDeltaVal(0.8*maxMinQ[0] + 0.2*maxMinQ[1]);
            qSquareLimit.setTenFifty(maxMinQsq);
            tThetaLimit.setThirtySixtyRange(sqdata.getMaxMinTthOnBoundary());
            qxLimit.setThirtySixtyRange(sqdata.getMaxMinQxOnBoundary());
            qyLimit.setThirtySixtyRange(sqdata.getMaxMinQyOnBoundary());                

                // find good guesses for chi range
            if ((sqdata.isZeroInImage() || sqdata.isOppositePoleInImage()) && !waxsMode) {
                // If the beam zero or its opposite pole is in the image and the mode is not
                // wide-angle, Chi defaults to 10 to 170 in steps of 2.5. Otherwise the Chi range
                // is read from the image boundary, with the branch cut at the centre point's Chi
                // minus 180 degrees.
                chiLimit.setVals(10.0, 170.0);
                chiLimit.setDeltaVal(2.5);
            }
            else {
                double halfDataSize = size/2.0;                    
                // For a size of 1024 the point used is (512, 512).
                double chiBranchCut = Math.toDegrees(sqdata.getChi(new Point2D.Double(halfDataSize, halfDataSize))) - 180.0;
                chiLimit.setThirtySixtyRange(sqdata.getMaxMinChiOnBoundary(chiBranchCut));           
            } 
        }
        else {
            // make better approximations:
            double qr = currentDataFrame.getSqData().getQRange();
            // Q, ellipse and 2-theta use 1.4 times the data ranges, Q squared uses 1.4 times the
            // square of the Q range, and Qx and Qy use the plain Q range.
            qLimit.setEstimatedTotalRange(qr*1.4);
            ellipseLimit.setEstimatedTotalRange(qr*1.4);
            qSquareLimit.setEstimatedTotalRange(1.4*qr*qr);
            tThetaLimit.setEstimatedTotalRange((currentDataFrame.getSqData().getTwoThetaRange())*1.4);
            qxLimit.setEstimatedTotalRange(currentDataFrame.getSqData().getQRange());
            qyLimit.setEstimatedTotalRange(currentDataFrame.getSqData().getQRange());
          }
        xPixLimit.setEstimatedTotalRange(size);
        yPixLimit.setEstimatedTotalRange(size);

    }

    /**
     * Derives the other two radial limits from the one the current type edits. For Q types, Q 0.1
     * to 0.5 gives Q squared 0.01 to 0.25, and 2-theta comes from qToTtheta. For the Q squared
     * type the absolute value is rooted, so -0.04 gives Q 0.2. For 2-theta types, Q comes from
     * tThetaToQ. Other types write the values back unchanged.
     */
    private void reconcileValues() {
        // keeps Q, Q squared and 2-theta limits consistent with the current plot type
        
        double qMin = qLimit.getMinVal();
        double qMax = qLimit.getMaxVal();
        double qSquareMin = qSquareLimit.getMinVal();
        double qSquareMax = qSquareLimit.getMaxVal();
        double tThetaMin = tThetaLimit.getMinVal();
        double tThetaMax = tThetaLimit.getMaxVal(); 
        
        switch (plotTypeCombo.getSelectedIndex()) {
            case QCHIPLOT:    
            case CHIQPLOT:  
                qSquareMin = qMin*qMin;
                qSquareMax = qMax*qMax;
                tThetaMin = currentDataFrame.getSqData().qToTtheta(qMin);
                tThetaMax = currentDataFrame.getSqData().qToTtheta(qMax);
                    break;
            case QSQUARECHIPLOT:
                qMin = Math.sqrt(Math.abs(qSquareMin));
                qMax = Math.sqrt(Math.abs(qSquareMax));
                tThetaMin = currentDataFrame.getSqData().qToTtheta(qMin);
                tThetaMax = currentDataFrame.getSqData().qToTtheta(qMax);
                break;
            case TTHCHIPLOT:
            case CHITTHPLOT:                
                qMin = currentDataFrame.getSqData().tThetaToQ(tThetaMin);
                qMax = currentDataFrame.getSqData().tThetaToQ(tThetaMax);
                qSquareMin = qMin*qMin;
                qSquareMax = qMax*qMax;        
                break;
            default:
                break;        
        }
        
        qLimit.setMinVal(qMin);       
        qLimit.setMaxVal(qMax);
        
        qSquareLimit.setMinVal(qSquareMin);        
        qSquareLimit.setMaxVal(qSquareMax);

        tThetaLimit.setMinVal(tThetaMin);
        tThetaLimit.setMaxVal(tThetaMax);            

        // Redraws the shape with the same handle selected so that it matches the new values.
        if (rangeDraw) {
            startSelection(currentShape.getSelectedIndex());  // reset plot shapes
        }
    }

    private void writeToBatch(String s) {
        currentDataFrame.writeToBatch(s);
    }

    /**
     * Checks for an exact match of the trimmed name in SqLimit.VariableNames, so case matters.
     */
    public boolean checkPlotName(String name) {
        String trimName = name.trim();
        for(int i=0; i < SqLimit.VariableNames.length; i++) {
            if (trimName.equals(SqLimit.VariableNames[i]))
                return true;
        }
        return false;
    }

/**
 * Runs only once. It clears the panels, detaches listeners from the controls and the image, cleans
 * up the children and drops references. After it, resetLimits and setEstimatedLimits return early
 * because cleandone is set.
 */
@Override // from SqPanel
    public void cleanup() {
        if (cleandone) {
            return;
        }
        cleandone =true;
        removeAll();
        limitPanel.removeAll();
        limitPanel = null;
        advancedPanel.removeAll();
        advancedPanel = null;
        limitButtonPanel.removeAll();
        limitButtonPanel = null;
        makePlotPanel.removeAll();
        makePlotPanel = null;
        appearPanel.removeAll();
        appearPanel = null;
        intSumPanel.removeAll();
        intSumPanel = null;
        linLogPanel.removeAll();
        linLogPanel = null;
        presetPanel.removeAll();
        presetPanel = null;

        if (plotTypeCombo != null) {
            plotTypeCombo.removeItemListener(this);
        }
        if (startLimit != null) {
            startLimit.removeActionListener(this);
        }
        if (stopLimit != null) {
            stopLimit.removeActionListener(this);
        }
        if (resetLimit != null) {
            resetLimit.removeActionListener(this);
        }
        if (goButton != null) {
            goButton.removeActionListener(this);
        }
        if (powderButton != null) {
            powderButton.removeActionListener(this);
        }
        if (poleButton != null) {
            poleButton.removeActionListener(this);
        }
        if (userPlotButton != null) {
            userPlotButton.removeActionListener(this);
        }
        if (porodButton != null) {
            porodButton.removeActionListener(this);
        }
        if (guinierButton != null) {
            guinierButton.removeActionListener(this);
        }
        currentDataFrame.getImagePanel().removeMouseListener(this);
        currentDataFrame.getImagePanel().removeMouseMotionListener(this);

        if (userPlot != null) {
            userPlot.cleanup();
        }
        if (apf != null) {
            apf.cleanup();
        }
        if (qLimit != null) {
            qLimit.cleanup();
        }
        if (qSquareLimit != null) {
            qSquareLimit.cleanup();
        }
        if (tThetaLimit != null) {
            tThetaLimit.cleanup();
        }
        if (chiLimit != null) {
            chiLimit.cleanup();
        }
        if (qxLimit != null) {
            qxLimit.cleanup();
        }
        if (qyLimit != null) {
            qyLimit.cleanup();
        }
        if (yPixLimit != null) {
            yPixLimit.cleanup();
        }
        if (xPixLimit != null) {
            xPixLimit.cleanup();
        }
        if (ellipseLimit != null) {
            ellipseLimit.cleanup();
        }
        if (threeSixtyLimit != null) {
            threeSixtyLimit.cleanup();
        }
        if (sqPowderIndexer != null) {
            sqPowderIndexer.cleanup();
        }
        if (dataImporter != null) {
            dataImporter.close();
        }

        // With the frame reference gone, no method that reaches through currentDataFrame can be
        // used after cleanup.
        currentDataFrame = null;
        qLimit = null;
        qSquareLimit = null;
        tThetaLimit = null;
        chiLimit = null;
        qxLimit = null;
        qyLimit = null;
        yPixLimit = null;
        xPixLimit = null;
        ellipseLimit = null;
        threeSixtyLimit = null;  

        powderPlotVariables = null;
        polePlotVariables = null;
        porodPlotVariables = null;
        guinierPlotVariables = null;

        sqPowderIndexer = null;
        dataImporter = null;
        apf = null;
        userPlot = null;
        userPlotButton = null;

    }

}
