/*
 * Builds a Swing panel that chooses a grid overlay for the image (none, q–chi, 2θ–chi or qx–qy),
 * computes the grid path and its number labels, and hands both to the image panel. The item and
 * action listeners only raise flags or copy values; checkFlags, polled from outside, consumes the
 * flags, rebuilds the grid and asks for one repaint. The five delta fields are shared by both
 * directions: they carry the user's fixed intervals into a rebuild and come back holding the
 * intervals the axis scalers chose, which are then shown in the DeltaSelector. setGridType and
 * setDeltasFromBatch drive the same rebuild for batch commands, and user changes are echoed to the
 * batch as SETGRID, GRIDINCREMENTS and FORCEGRID lines.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class SqGrid extends SqPanel implements ItemListener, ActionListener {
    private static final long serialVersionUID = 133L;

    /**
     * Marks a delta as unset; rebuilds test deltaVal > 0.0 and chiDeltaValue < 0, so this value
     * makes the scaler pick its own interval.
     */
    public static final double NEGNUM = -1.0E30;

    /**
     * Serves both as the chi interval when none is set and as the rounding step for the chi angle
     * where radial labels sit.
     */
    public static final double DEFAULTCHIDELTA = 10.0;

    public static final double THREESIXTY = 360.0;

    public static final double NINETY = 90.0;

    /**
     * These indices match positions in both comboStrings and batchStrings, e.g. index 2 is
     * "2Theta-Chi Grid" in the combo and "2THETA-CHI" in batch commands.
     */
    static final int NOGRID = 0;

    static final int QCHIGRID = 1;

    static final int TTHCHIGRID = 2;

    static final int QXQYGRID = 3;
    
    static final String[] comboStrings = { "No Grid", "Q-Chi Grid",
            "2Theta-Chi Grid", "Qx-Qy Grid" };

    /**
     * setGridType upper-cases its argument before comparing, so these match regardless of case.
     */
    static final String[] batchStrings = { "NONE", "Q-CHI", "2THETA-CHI",
            "QX-QY" }; // Strings recognized in the batch functions


    /**
     * This and the other boolean flags below are set by the listeners and cleared by checkFlags
     * before it does the matching work.
     */
    private boolean comboFlag = false;

    private boolean newDeltaValueFlag = false;

    private JCheckBox saveOverlayBox;

    private boolean forceDeltaFlag = false;

    private JCheckBox forceDeltaBox;

    private boolean writeBoxFlag = false;

    private JCheckBox writeNameBox;

    private SqJCombo gridCombo;

    private GeneralPath gridPath;

    private VectorString[] vectorString;

    /**
     * Mode codes passed to getPoint and getMaxMinOnBoundary; CHIMODE only selects the chi range,
     * and QXMODE/QYMODE also pick which axis doAnAxis draws.
     */
    private static final int CHIMODE = -1;

    private static final int QMODE = 0;

    private static final int TTHMODE = 1;

    public static final int QXMODE = 2;

    public static final int QYMODE = 3;

    /**
     * While false, itemStateChanged ignores events, so programmatic selections in setGridType and
     * sqReset do not raise flags that would trigger a second rebuild.
     */
    boolean allowInterrupt = true; // allow user commands to interrupt batch

    public DeltaSelector deltaSelector;

    public JButton deltaApplyButton;

    public JButton changeDeltaButton;

    public JButton deltaRevertButton;

    /**
     * Starts at -1 so the first checkFlags always sees a zoom change; it also scales the pixel
     * arguments given to every SqAxisScaler.
     */
    private int lastUsedZoomVal = -1;

    private boolean displayScaleBarChanged = false;

    private JCheckBox scaleBarEnabled;

    /**
     * Lays out three rows of controls, taking the initial checkbox states from the image panel.
     * The DeltaSelector is created here but not added to this panel; callers reach it through
     * getDeltaSelector. Everything stays disabled until enableComponents(true).
     */
    public SqGrid(dataFrame df) {
        currentDataFrame = df;
        setAnchor(GridBagConstraints.WEST);
        setWeight(0.3, 1.0);
        String showgrid = "Show Grid";
        SqLabel gridLabel = new SqLabel(showgrid, showgrid + " on Image");
        addComponentAtPosition(gridLabel, 0, 0);
        new SqPopup(gridLabel, "Grid", "cm_grid.html");

        gridCombo = new SqJCombo(comboStrings, null);
        gridCombo.setSelectedIndex(NOGRID);
        gridCombo.setToolTipText("Select type of grid to show on image");
        gridCombo.addItemListener(this);
        addComponentAtPosition(gridCombo, 0, 1);

        forceDeltaBox = addBox("Fix Grid Intervals", currentDataFrame
                .getImagePanel().getForceDelta(),
                "Fix grid intervals at user-defined values", 1, 0, "Fix Grid",
                "cm_forcedelta.html");
        changeDeltaButton = new SqJButton("Set intervals",
                "Set user defined intervals--also need to check the Fix Grid Intervals Box");
        addComponentAtPosition(changeDeltaButton, 1, 1);
        changeDeltaButton.addActionListener(this);

        saveOverlayBox = addBox("Save Overlay", currentDataFrame
                .getImagePanel().getSaveOverlay(),
                "Save grid and selected region overlays when copying or writing image",
                2, 0, "Save Overlay", "cm_saveoverlay.html");

        String filenameonimage = "File Name on Image";
        SqImage sqimage = currentDataFrame.getImagePanel();
        writeNameBox = addBox(filenameonimage, sqimage.getWriteName(),
                "Write file name on the false color image", 2, 1,
                filenameonimage, "cm_fnonimage.html");
        setWeight(1.0, 1.0);
        String showScaleBarString = "Show Scale Bar";
        scaleBarEnabled = addBox(showScaleBarString, sqimage
                .getScaleBarEnabled(),
                "If checked, indexed powder rings (from Plot panel) displayed",
                2, 2, showScaleBarString, "cm_showscalebar.html");
        addComponentAtPosition(new JLabel(" "), 2, 0);

        deltaSelector = new DeltaSelector();
        deltaApplyButton = deltaSelector.getApplyButton();
        deltaApplyButton.addActionListener(this);
        deltaRevertButton = deltaSelector.getRevertButton();
        deltaRevertButton.addActionListener(this);

        setDeltaDefaults(); // sets all deltas to -1.0E30

        enableComponents(false);
    }

    /**
     * Selecting NOGRID fires an item event, so when events are allowed the cleared grid is built
     * on the next checkFlags.
     */
    public void setDefaults() {
        gridCombo.setSelectedIndex(NOGRID);
        scaleBarEnabled.setSelected(false);
        setDeltaDefaults(); // sets all deltas to -1.0E30
    }

    /**
     * Pushes every checkbox state to the given image panel; the grid is rebuilt only when the
     * controls are enabled.
     */
    public void implementAllSettings(SqImage imagePanel) {
        if (gridCombo.isEnabled())
            recalculateGrid(true);
        imagePanel.setWriteName(writeNameBox.isSelected());
        imagePanel.setSaveOverlay(saveOverlayBox.isSelected());
        imagePanel.setForceDelta(forceDeltaBox.isSelected());
        imagePanel.setScaleBarEnabled(scaleBarEnabled.isSelected());
    }

    public void enableComponents(boolean tf) {
        gridCombo.setEnabled(tf);
        forceDeltaBox.setEnabled(tf);
        changeDeltaButton.setEnabled(tf);
        saveOverlayBox.setEnabled(tf);
        writeNameBox.setEnabled(tf);
        scaleBarEnabled.setEnabled(tf);
    }

    /**
     * Creates a checkbox that reports to this panel's itemStateChanged, places it and attaches a
     * help popup; the caller keeps the returned box.
     */
    private JCheckBox addBox(String name, boolean isSelected, String tipText,
            int xpos, int ypos, String title, String fname) {
        JCheckBox box = new JCheckBox(name);
        box.setSelected(isSelected);
        box.setFont(SqFont.bigFont);
        box.setToolTipText(tipText);
        box.addItemListener(this);
        addComponentAtPosition(box, xpos, ypos);
        new SqPopup(box, title, fname);
        return box;
    }

    public Component getDeltaSelector() {
        return deltaSelector;
    }

    /**
     * Does nothing after cleanup. Any pending change resets the data frame timer. Each flag is
     * cleared before its work runs, and at most one repaint is requested at the end; a scale-bar
     * change instead triggers recalculateWithNewData on the image panel.
     */
    public void checkFlags() {
        if (cleandone)
            return;

        boolean zoomChangedFlag = false;
        // check for zoom change
        int currentZoom = currentDataFrame.getImagePanel().getZoom();
        if (currentZoom != lastUsedZoomVal)
            zoomChangedFlag = true;
        if (comboFlag || writeBoxFlag || forceDeltaFlag || newDeltaValueFlag
                || zoomChangedFlag || displayScaleBarChanged)
            currentDataFrame.resetTimer();
        boolean doRepaint = false;
        if (comboFlag) {
            comboFlag = false;
            recalculateGrid(true);
            doRepaint = true;
        }

        if (writeBoxFlag) {
            writeBoxFlag = false;
            currentDataFrame.getImagePanel().setWriteName(
                    writeNameBox.isSelected());
            doRepaint = true;
        }

        // implementForceDelta updates the image panel, the selector and the delta fields before
        // the grid is rebuilt with them.
        if (forceDeltaFlag) {
            forceDeltaFlag = false;
            implementForceDelta();
            recalculateGrid(true);
            doRepaint = true;
        }

        if (newDeltaValueFlag) {
            newDeltaValueFlag = false;
            recalculateGrid(true);
            doRepaint = true;
        }

        if (zoomChangedFlag) {
            lastUsedZoomVal = currentZoom;
            zoomChangedFlag = false;
            // lastUsedZoomVal is stored even with no grid, so the zoom change is not seen again
            // later.
            if (gridCombo.getSelectedIndex() != NOGRID) {
                recalculateGrid(true);
                doRepaint = true;
            }
        }
        if (displayScaleBarChanged) {
            currentDataFrame.resetTimer();
            displayScaleBarChanged = false;
            currentDataFrame.getImagePanel().setScaleBarEnabled(
                    scaleBarEnabled.isSelected());
            currentDataFrame.getImagePanel().recalculateWithNewData();
        }
        if (doRepaint)
            currentDataFrame.getImagePanel().repaintLater();
    }

    /**
     * Compared in recalculateGrid so SETGRID is written only when the grid type really changes.
     */
    private int lastIndex = -1; // The last combo box selected index
    // set equal to -1 so guaranteed to change the first time through

    private double qDeltaValue;// if grid representing delta is drawn, remember

    private double tthDeltaValue;// the value so that it is reflected in the

    private double chiDeltaValue;// deltaSelector box

    private double qxDeltaValue;

    private double qyDeltaValue;

    /**
     * With no file read in, path and labels are cleared and the method returns without updating
     * the image panel or lastIndex. Otherwise it builds the selected grid and hands it to the
     * image panel. SETGRID is written only when the index differs from lastIndex: switching Q-Chi
     * (1) to Qx-Qy (3) writes "SETGRID QX-QY", while reselecting Qx-Qy writes nothing. Finally the
     * delta fields are pushed back to the selector.
     */
    private void recalculateGrid(boolean saveInBatch) { // saveInBatch: write
        // SETGRID to batch when the grid type changes
        int index = gridCombo.getSelectedIndex();
        if (!currentDataFrame.getSqData().fileReadIn()) {
            gridPath = null;
            vectorString = null;
            return;
        }

        // Resetting here sends setChiPath and doAnAxis down their auto-interval branch.
        if (!forceDeltaBox.isSelected())// reset deltaSelector if not
            // setForceDelta
            setDeltaDefaults();

        // For q–chi, the first and third enable flags are set, the same positions q and chi take
        // in setAllValues; the other cases follow that order.
        switch (index) {
        case QCHIGRID:
            setChiPath(QMODE);
            if (deltaSelector != null) // deltaSelector may be null
                deltaSelector.enableComponents(true, false, true, false, false);
            break;
        case TTHCHIGRID:
            setChiPath(TTHMODE);
            if (deltaSelector != null) // deltaSelector may be null
                deltaSelector.enableComponents(false, true, true, false, false);
            break;
        case QXQYGRID:
            setQxQyPath();
            if (deltaSelector != null) // deltaSelector may be null
                deltaSelector.enableComponents(false, false, false, true, true);
            break;
        case NOGRID:
        default:
            gridPath = null;
            if (deltaSelector != null) // deltaSelector may be null
                deltaSelector.enableComponents(false, false, false, false, false);
            vectorString = null;
            break;
        }
        if (saveInBatch) {
            if (index >= 0 && index < batchStrings.length && index != lastIndex) {
            	writeToBatch("SETGRID " + batchStrings[index]);
            }
        }
        lastIndex = index;
        currentDataFrame.getImagePanel().setGridPath(gridPath, vectorString);
        setDeltasFromImage(!forceDeltaBox.isSelected());
    }

    /**
     * Goes through setGridType with "NONE", so no SETGRID line is written.
     */
    public void turnOffGrid() {
        this.setGridType(batchStrings[0]);
    }

    /**
     * Matches case-insensitively, e.g. "q-chi" becomes "Q-CHI" at index 1. Null or unmatched input
     * returns the invalid message and changes nothing. recalculateGrid gets false so a command
     * read from the batch is not written back to it.
     */
    public String setGridType(String gridType) {
        String invalid = "Set Grid Type:  invalid argument";
        if (gridType == null)
            return invalid;
        String gup = gridType.toUpperCase();
        int i;
        int index = -1;
        for (i = 0; i < batchStrings.length; i++) {
            if (gup.equals(batchStrings[i]))
                index = i;
        }
        if (index < 0)
            return invalid;

        allowInterrupt = false;
        gridCombo.setSelectedIndex(index);
        recalculateGrid(false);// false means don't writeToBatch
        currentDataFrame.getImagePanel().repaintLater();
        allowInterrupt = true;
        return "Set Grid Type to " + batchStrings[index];
    }

    private void setDeltaDefaults() {
        qDeltaValue = NEGNUM;
        tthDeltaValue = NEGNUM;
        chiDeltaValue = NEGNUM;
        qxDeltaValue = NEGNUM;
        qyDeltaValue = NEGNUM;
    }

    /**
     * Reads all five values from the selector and records them as GRIDINCREMENTS; it does not
     * rebuild, so callers set newDeltaValueFlag or call recalculateGrid.
     */
    private void getDeltasFromUser() {
        qDeltaValue = deltaSelector.getQDelta();
        tthDeltaValue = deltaSelector.getTthDelta();
        chiDeltaValue = deltaSelector.getChiDelta();
        qxDeltaValue = deltaSelector.getQxDelta();
        qyDeltaValue = deltaSelector.getQyDelta();
        writeToBatch("GRIDINCREMENTS " + deltaSelector.getValueString());
    }

    /**
     * The flag is passed unchanged to the selector's setAllValues.
     */
    private void setDeltasFromImage(boolean setIfPositive) {
        // set delta selector values from image values
        deltaSelector.setAllValues(qDeltaValue, tthDeltaValue, chiDeltaValue,
                qxDeltaValue, qyDeltaValue, setIfPositive);
    }

    /**
     * This copies the batch values into the selector and the fields, writes GRIDINCREMENTS and
     * rebuilds the grid with them.
     */
    public String setDeltasFromBatch(double qdelta, double tthdelta,
            double chidelta, double qxdelta, double qydelta) {

        // Values go into the selector first because getDeltasFromUser reads them back from it. The
        // rebuild uses them only while Fix Grid Intervals is checked, since recalculateGrid resets
        // the fields otherwise.
        deltaSelector
                .setAllValues(qdelta, tthdelta, chidelta, qxdelta, qydelta,
                        true);
        getDeltasFromUser();
        recalculateGrid(false);
        currentDataFrame.getImagePanel().repaintLater();
        return "Set all grid increments programatically";
    }

    /**
     * Draws circles at radial ticks (q or 2θ) and radial lines at chi ticks. If the zero or
     * opposite pole lies in the image, chi spans 0 to 355 with labels at 90 degrees; otherwise chi
     * spans its boundary range and labels sit at its rounded midpoint, e.g. 20..70 gives 45,
     * rounded to 50. maxRadius is the pixel distance from radial value zero to the largest
     * boundary value.
     */
    private void setChiPath(int qChiMode) { // qCHiMode = 0 if q-chi grid,
        // =1 if tth-chi grid
        SqData sqdata = currentDataFrame.getSqData();
        Point2D imageCenter = getPoint(0, 0, qChiMode);
        double[] maxMinRadial = getMaxMinOnBoundary(qChiMode);
        double maxRadialValue = maxMinRadial[1];
        double minRadialValue = maxMinRadial[0];
        double maxChiValue = 0.0;
        double minChiValue = 0.0;
        double chiLegend = NINETY;
        boolean isZeroInImage = sqdata.isZeroInImage();
        boolean isOppositePoleInImage = sqdata.isOppositePoleInImage();
        if (isZeroInImage || isOppositePoleInImage) {
            minChiValue = 0;
            maxChiValue = THREESIXTY - 5.0;
        } else {
            double[] maxMinChi = getMaxMinOnBoundary(CHIMODE);
            maxChiValue = maxMinChi[1];
            minChiValue = maxMinChi[0];
            chiLegend = roundChi((maxChiValue + minChiValue) / 2.0,
                    DEFAULTCHIDELTA);
        }
        double maxRadius = imageCenter.distance(getPoint(maxRadialValue, 0,
                qChiMode));

        // A positive fixed interval and the auto case pass different count and pixel arguments to
        // the scaler.
        double deltaVal = (qChiMode == QMODE) ? qDeltaValue : tthDeltaValue;
        SqAxisScaler radAxs;
        if (deltaVal > 0.0)
            radAxs = new SqAxisScaler(minRadialValue, maxRadialValue, deltaVal,
                    0.0, maxRadius, 1, 50 * lastUsedZoomVal, false);

        else
            radAxs = new SqAxisScaler(minRadialValue, maxRadialValue, deltaVal,
                    0.0, maxRadius, 7, 18 * lastUsedZoomVal, false);
        // The chosen interval is stored so the selector shows what was drawn.
        if (qChiMode == QMODE)
            qDeltaValue = radAxs.getDeltaVal();
        else
            tthDeltaValue = radAxs.getDeltaVal();
        gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 100);
        PointNumberFormat rPointNumberFormat = new PointNumberFormat(radAxs);
        // Shifts labels sideways by the cosine of the label angle: 0 pixels at 90 degrees, about
        // 19 at 50 degrees.
        final int xoffset = (int) (30 * Math.cos(Math.toRadians(chiLegend)));
        final int yoffset = -10;
        int vectorLen = radAxs.getN();
        // set up to use chi delta or default if chiDelta undefined
        int minChiNumber = 3;
        // An unset chi interval falls back to 10 with at least 7 steps; a full 0..355 range at 10
        // degrees gives 35 steps, which replaces the minimum.
        if (chiDeltaValue < 0) {
            chiDeltaValue = DEFAULTCHIDELTA;
            minChiNumber = 7;
        }
        final double chiRange = maxChiValue - minChiValue;
        int startingNumberSteps = (int) (chiRange / chiDeltaValue);
        if (startingNumberSteps > minChiNumber)
            minChiNumber = startingNumberSteps;
        SqAxisScaler chiAxs = new SqAxisScaler(minChiValue, maxChiValue,
                chiDeltaValue, 0.0, maxRadius, minChiNumber,
                40 * lastUsedZoomVal, false);
        chiDeltaValue = chiAxs.getDeltaVal();
        // Pushes the radial and chi intervals chosen so far to the selector before the labels are
        // built.
        setDeltasFromImage(true);
        PointNumberFormat cPointNumberFormat = new PointNumberFormat(chiAxs);
        // Slots are reserved for every tick of both axes; entries skipped by the duplicate-chi
        // check stay null at the end.
        vectorLen += chiAxs.getN();
        vectorString = new VectorString[vectorLen];
        int stringIndex = 0;
        double qval = 0;
        for (int i = 0; i < radAxs.getN(); i++) {
            double nextValue = radAxs.getV(i);// = either q or 2theta
            // depending on mode
            qval = (qChiMode == QMODE) ? nextValue : sqdata
                    .tThetaToQ(nextValue);
            // A circle is drawn only for q strictly between 0 and getTki(), but a label is written
            // for every radial tick.
            if (qval > 0 && qval < sqdata.getTki()) {
                DashedCircle ds = new DashedCircle(qval, false);
                ds.setDrawRange(minChiValue, maxChiValue);
                gridPath.append(ds.getPathIterator(currentDataFrame
                        .getImagePanel()), false);
            }
            Point2D plotPoint = getPoint(nextValue, chiLegend, qChiMode);
            vectorString[stringIndex++] = new VectorString(rPointNumberFormat
                    .getString(nextValue), (float) (plotPoint.getX() + xoffset),
                    (float) (plotPoint.getY() + yoffset));
        }
        // A tick one full turn past the first, e.g. 360 when the first is 0, would retrace the
        // same line and is skipped.
        final double chiLast = chiAxs.getV(0) + THREESIXTY;
        for (int i = 0; i < chiAxs.getN(); i++) {
            double chi = chiAxs.getV(i);
            if (chi >= chiLast)
                continue; //avoid duplicate chi
            double startval, stopval;
            // PolarRadius takes q, so 2θ end values are converted first.
            startval = (qChiMode == QMODE) ? minRadialValue : sqdata
                    .tThetaToQ(minRadialValue);
            stopval = (qChiMode == QMODE) ? maxRadialValue : sqdata
                    .tThetaToQ(maxRadialValue);
            gridPath.append(new PolarRadius(chi, startval, stopval)
                    .getPathIterator(currentDataFrame.getImagePanel()), false);
            // Each chi label sits halfway along the radial range.
            Point2D middlePoint = getPoint((maxRadialValue + minRadialValue)
                    / 2.0, chi, qChiMode);
            vectorString[stringIndex++] = new VectorString(cPointNumberFormat
                    .getString(chi), (float) (middlePoint.getX() + xoffset),
                    (float) (middlePoint.getY() + yoffset));
        }
    }

    /**
     * Rounds to the nearest multiple of roundVal: 45 with step 10 gives (int)(5.0)*10 = 50. The
     * int cast truncates toward zero, so -45 gives (int)(-4.0)*10 = -40. A zero step returns the
     * input.
     */
    private double roundChi(double chiIn, double roundVal) {
        if (roundVal == 0.0)
            return chiIn;
        return (int) (chiIn / roundVal + 0.5) * roundVal;
    }

    /**
     * Any mode other than QMODE is taken as 2θ and converted to q before the position is computed.
     */
    Point2D getPoint(double qOrTTheta, double chiVal, int qChiMode) {
        SqConversionCalculator cc = currentDataFrame
                .getConversionCalculator();
        if (qChiMode == QMODE) {
            return cc.calcQChiPos(qOrTTheta, chiVal);
        }

        double q = currentDataFrame.getSqData()
                .tThetaToQ(qOrTTheta);
        return cc.calcQChiPos(q, chiVal);
    }

    private double[] getMaxMinOnBoundary(int qChiMode) {
        SqData sqdata = currentDataFrame.getSqData();
        switch (qChiMode) {
        case CHIMODE:
            return sqdata.getMaxMinChiOnBoundary();
        case QMODE:
            return sqdata.getMaxMinQOnBoundary();
        case TTHMODE:
            return sqdata.getMaxMinTthOnBoundary();
        // 2 is QXMODE; the default covers QYMODE and any other code.
        case 2:
            return sqdata.getMaxMinQxOnBoundary();
        default:
            return sqdata.getMaxMinQyOnBoundary();
        }
    }

    /**
     * Both axes append lines to the same path; qx labels come first, then qy labels, each copied
     * into the combined array.
     */
    private void setQxQyPath() {
        gridPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 100);
        VectorString[] vsx = doAnAxis(QXMODE, QYMODE, gridPath, 15, -7);
        VectorString[] vsy = doAnAxis(QYMODE, QXMODE, gridPath, 0, 15);
        vectorString = new VectorString[vsx.length + vsy.length];
        int stringIndex = 0;
        for (int i = 0; i < vsx.length; i++)
            vectorString[stringIndex++] = vsx[i].makeCopy();
        for (int i = 0; i < vsy.length; i++)
            vectorString[stringIndex++] = vsy[i].makeCopy();
    }

    /**
     * Draws one line per tick across the other axis's boundary range, with the label at that
     * range's midpoint. The image edge length is the pixel span given to the scaler, and the
     * chosen interval is stored back into the matching delta field.
     */
    private VectorString[] doAnAxis(int xymode, int altmode,
            GeneralPath gridPath, int xoffset, int yoffset) {
        double[] qyxMaxMin = getMaxMinOnBoundary(xymode);
        double[] altMaxMin = getMaxMinOnBoundary(altmode);
        double edgeLength = currentDataFrame.getImagePanel().getImageSize();
        final double deltaVal = (xymode == QXMODE) ? qxDeltaValue : qyDeltaValue;
        SqAxisScaler axs;
        if (deltaVal > 0.0)
            axs = new SqAxisScaler(qyxMaxMin[0],
                    qyxMaxMin[1], deltaVal, 0.0, edgeLength, 1,
                    50 * lastUsedZoomVal, false);
        else
            axs = new SqAxisScaler(qyxMaxMin[0],
                    qyxMaxMin[1], deltaVal, 0.0, edgeLength, 8,
                    20 * lastUsedZoomVal, false);

        if (xymode == QXMODE)
            qxDeltaValue = axs.getDeltaVal();
        else
            qyDeltaValue = axs.getDeltaVal();
        PointNumberFormat pointNumberFormat = new PointNumberFormat(axs);
        SqConversionCalculator cc = currentDataFrame
                .getConversionCalculator();
        VectorString[] vs = new VectorString[axs.getN()];
        int stringIndex = 0;
        double halfAlt = (altMaxMin[0] + altMaxMin[1]) / 2.0;
        for (int i = 0; i < axs.getN(); i++) {
            double nextValue = axs.getV(i);
            gridPath
                    .append(new XYSeg(nextValue, altMaxMin[0],
                            altMaxMin[1], xymode)
                            .getPathIterator(currentDataFrame.getImagePanel()),
                            false);
            // calcQxQyPos takes qx then qy, so the argument order swaps for the qy axis.
            Point2D middlePoint = (xymode == QXMODE) ? cc.calcQxQyPos(
                    nextValue, halfAlt) : cc.calcQxQyPos(halfAlt, nextValue);
            vs[stringIndex++] = new VectorString(pointNumberFormat
                    .getString(nextValue), (float) (middlePoint.getX() + xoffset),
                    (float) (middlePoint.getY() + yoffset));
        }
        return vs;
    }

    /**
     * Copies the box state to the image panel and syncs the selector. When fixing, it shows the
     * selector; when not, it clears the delta fields. Either way it writes FORCEGRID true or
     * false.
     */
    private void implementForceDelta() {
        boolean fdSelected = forceDeltaBox.isSelected();
        currentDataFrame.getImagePanel().setForceDelta(fdSelected);
        setDeltasFromImage(!forceDeltaBox.isSelected());
        if (fdSelected)
            deltaSelector.setVisible(true);
        else
            setDeltaDefaults();

        writeToBatch("FORCEGRID " + fdSelected);
    }

    // EVENT SERVICES

    // ItemListener Interface
    public void itemStateChanged(ItemEvent e) {
    	// Drops events raised while settings are applied programmatically.
    	if(!allowInterrupt) return;
        if (e.getItemSelectable() == gridCombo)
            comboFlag = true;

        else if (e.getItemSelectable() == saveOverlayBox)
            currentDataFrame.getImagePanel().setSaveOverlay(
                    saveOverlayBox.isSelected());

        else if (e.getItemSelectable() == writeNameBox)
            writeBoxFlag = true;

        else if (e.getItemSelectable() == forceDeltaBox)
            forceDeltaFlag = true;

        else if (e.getItemSelectable() == scaleBarEnabled)
            displayScaleBarChanged = true;
    }

    // ActionListener Interface
    public void actionPerformed(ActionEvent e) {
        // Apply reads the edited intervals. Revert pushes the current field values back,
        // discarding edits. Set intervals shows the selector and checks Fix Grid Intervals, which
        // also fires an item event, so the next checkFlags may handle both flags.
        Object s = e.getSource();
        if (s == deltaApplyButton) {
            getDeltasFromUser();
            newDeltaValueFlag = true; // => apply buttons pressed
        } else if (s == deltaRevertButton) {
            setDeltasFromImage(true);
            newDeltaValueFlag = true; // => revert buttons pressed
        } else if (s == changeDeltaButton) {
            deltaSelector.setVisible(true);
            forceDeltaBox.setSelected(true);
            newDeltaValueFlag = true;
        }
    }

    /**
     * Syncs the checkboxes to the image panel with events suppressed, then rebuilds, writing
     * SETGRID only if the type changed.
     */
    public void sqReset() {
        allowInterrupt = false;
        SqImage sqimage = currentDataFrame.getImagePanel();
        saveOverlayBox.setSelected(sqimage.getSaveOverlay());
        writeNameBox.setSelected(sqimage.getWriteName());
        forceDeltaBox.setSelected(sqimage.getForceDelta());
        recalculateGrid(true);
        allowInterrupt = true;
    }

    public void notifyParent() {
        currentDataFrame.notifyParent();
    }
    private void writeToBatch(String s) {
        currentDataFrame.writeToBatch(s);
    }
    
    // CLEANUP
    public void cleanup() {
        if (cleandone)
            return;
        cleandone = true;
        removeAll();
        if (gridCombo != null)
            gridCombo.removeItemListener(this);
        if (changeDeltaButton != null)
            changeDeltaButton.removeActionListener(this);
        if (deltaApplyButton != null)
            deltaApplyButton.removeActionListener(this);
        if (deltaRevertButton != null)
            deltaRevertButton.removeActionListener(this);
        if (forceDeltaBox != null)
            forceDeltaBox.removeItemListener(this);
        if (saveOverlayBox != null)
            saveOverlayBox.removeItemListener(this);
        if (writeNameBox != null)
            writeNameBox.removeItemListener(this);
        gridPath = null;
        vectorString = null;
        gridCombo = null;
        currentDataFrame = null;
        deltaApplyButton = null; 
        deltaRevertButton = null;
        changeDeltaButton = null;            
        deltaSelector.cleanup();
        deltaSelector = null;
    }

    protected void finalize() {
        cleanup();
    }

}
