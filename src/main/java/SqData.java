/*
 * Holds the image that is open now, the diffraction geometry and the mask, and sends every data,
 * geometry and q-space request through them. readinfile tries the requested reader and then every
 * registered reader in sorted order through tryDet, copies the wavelength, pixel size and camera
 * length the file reports into the parameters, rebuilds the mask and recalculates. Each geometry
 * setter writes the working parameters and copies the value into the permanent set while
 * usePermanentParameters is on, and many setters also log a command through writeToBatch.
 * Coordinate questions go to qspaceCalculator, which is replaced when WAXS or fiber mode changes.
 * Fiber mode keeps uncorrected and Fraser-corrected copies of the data and of the parameters so
 * that setFiberMode can swap between them.
 */
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class to hold all data and access to that data.
 *
 */
public class SqData {

    /**
     * Fallback detector type, used when none is set. It is also the first value of
     * previousDetectorType, so the first implementFiberLogic comparison fails for any detector
     * type other than "Unknown".
     */
    private static final String STARTDETECTORTYPE = "Unknown";
    /**
     * detectorType is set by tryDet to the map key of the reader that succeeded;
     * previousDetectorType and oldImageSize hold the type and size seen at the last reset in
     * implementFiberLogic.
     */
    private String detectorType = null;
    private String previousDetectorType = STARTDETECTORTYPE;
    private int oldImageSize = -1;
    /**
     * The image in use; every data accessor below goes through it and returns a default when
     * testFileReadable fails.
     */
    private SqFormat sqformat = null;
    /**
     * Clone of the data taken by convertToFraser before the correction runs; setFiberMode(false)
     * puts it back into sqformat.
     */
    private SqFormat backupNonFiberFormat = null;
    // both are used, for example, if the user
    //  converts from Fraser back to Duclos
    //  without opening a new file.
    private SqFormat fraserCorrectedFormat = null;
    /**
     * Set only by convertToFraser and cleared by implementFiberLogic when the detector type or
     * size changes; while it is false, setFiberMode(true) does nothing.
     */
    private boolean fraserParametersExist;
    /**
     * The reader tryDet is running at the moment, so that cancelOpening can reach it before it
     * becomes sqformat.
     */
    private SqFormat tryingSqfm = null;
    private boolean fileExists = false;
    /**
     * Text of the last failure, read through getErrMesg; each failed tryDet or file check
     * overwrites it.
     */
    private String errMesg = null;
    /**
     * Message stored when a file is marked open but no reader object is present.
     */
    private String openGlitch = "No open file--wrong format or haven't opened yet?";
    private SqProgress openProgress;
    private SqProgress manipProgress;
    private Map<String, String> fileTypeMap;
    private dataFrame currentDataFrame;
    /**
     * workingParameters drive every calculation; permanentParameters receive the same setter calls
     * while usePermanentParameters is true; nonFraserParameters and fraserParameters are snapshots
     * for moving in and out of fiber mode.
     */
    private DiffractionParameters workingParameters;
    private DiffractionParameters permanentParameters;
    private DiffractionParameters nonFraserParameters;
    private DiffractionParameters fraserParameters;
    /**
     * When false, setters change only workingParameters and leave the permanent set as it was.
     */
    private boolean usePermanentParameters = true;
    /**
     * sqmask may hold null slots, which every loop skips; maskLength is kept beside it and bounds
     * those loops.
     */
    private SqMask[] sqmask;
    private int maskLength = 0;
    /**
     * Mask saved by saveVals and by setFiberMode(true), and handed back by restoreVals and
     * setFiberMode(false).
     */
    private SqMask[] backupMask;
    private int backupMaskLength = 0;
    /**
     * Starts as a SaxsCalculator; forceSetWaxsMode replaces it with a WAXS or SAXS calculator and
     * setFiberMode(true) with a FiberCalculator, each built on workingParameters.
     */
    private QspaceCalculator qspaceCalculator;
    /**
     * 0 makes the zoom center follow the beam center, 1 the data center, 2 neither; see
     * setZoomMode.
     */
    private int zoomMode = 0;
    public static final double THREESIXTY = 360.;
    /**
     * The massager built most recently by getDataMassager, kept so that abortManip can reach an
     * operation that is still running.
     */
    private DataMassager dataMassager;
    private boolean centerBatchWritingEnabled = true;
    /**
     * When false, writeToBatch drops every command; readinfile clears it while it applies the
     * values read from the file.
     */
    private boolean anyBatchWritingEnabled = true;
    /**
     * Set by cancelOpening and checked by readinfile between its steps.
     */
    private boolean cancelOpenFlag = false;
    private static final int ABIGFILE = 80;  // size in MB above which a warning is shown
    /**
     * Converts between detector diameter and diagonal: a diameter of 100 gives a diagonal of
     * 141.421356.
     */
    private static final double SQRTTWO = 1.41421356;
    /**
     * Joined with a format name into log lines such as "Saving data in tiff format (possibly large
     * file)".
     */
    private static final String savedatain = "Saving data in ";
    private static final String formatpossibly = " format (possibly large file)";

    /**
     * Both parameter sets get a reference back to this object; no file is open yet, so sqformat
     * stays null until a reader succeeds.
     */
    public SqData(dataFrame parent) {
        currentDataFrame = parent;
        workingParameters = new DiffractionParameters(this);
        permanentParameters = new DiffractionParameters(this);
        qspaceCalculator = new SaxsCalculator(this, workingParameters);
    }

    public boolean getWaxsMode() {
        return workingParameters.getWaxsMode();
    }

    public boolean getFiberMode() {
        return workingParameters.getFiberMode();
    }

    /**
     * Fraser mask limits, consulted by isAllowedByMask only while fiber mode is on.
     */
    private SqFraserMaskLimits sfml;

    public void setFraserMaskLimit(SqFraserMaskLimits s) {
        // The previous limits object is cleaned up before the new one is stored.
        if (sfml != null) {
            sfml.cleanup();
        }  // for space
        sfml = s;
    }  // setFraserMaskLimit

    public void setFiberMode(boolean tf) {
        // Returning on an unchanged mode keeps a repeated call from logging ENABLEFIBERMODE again
        // or swapping the data twice.
        if (tf == workingParameters.getFiberMode()) {
            return;
        }
        // The command is logged before the checks below, so a request to turn fiber on that is
        // then refused is still recorded.
        writeToBatch("ENABLEFIBERMODE " + tf);
        if (tf) {    // turning fiber on
            // Fiber mode can be turned on only after convertToFraser has made the Fraser
            // parameters; otherwise the call returns and the fiber flag stays false.
            if (!fraserParametersExist) {
                return;
            }
            if (fraserParameters == null) {
                return;
            }
            // backupNonFiberFormat is currently Duclos-corrected data, if it exists.
            // nonFraserParameters are currently Duclos parameters, if they exist.

            // If no Fraser-corrected data is available, create it now.
            if (fraserCorrectedFormat == null) {
                // convertToFraser ends by calling setFiberMode(true) itself, so this method is
                // re-entered. The inner call completes the switch, so this outer call then returns.
                if (convertToFraser(true)) {
                    // Here the inner setFiberMode(true) call made by convertToFraser has already
                    // switched parameters, data, calculator and mask.
                    return;
                }
            }
            // Parameters, data, calculator and mask are switched together; the non-fiber mask goes
            // into backupMask so turning fiber off can give it back to the mask editor, and
            // makeMask takes a fresh array from the editor.
            workingParameters.setVals(fraserParameters);
            sqformat = fraserCorrectedFormat;
            qspaceCalculator = new FiberCalculator(this, workingParameters);
            backupMask = sqmask;
            backupMaskLength = maskLength;
            makeMask();
        } else {
            // Turning fiber off restores whichever snapshots exist; when a snapshot is missing,
            // the current data or parameters stay.
            if (backupNonFiberFormat != null) {
                sqformat = backupNonFiberFormat;
            }
            if (nonFraserParameters != null) {
                workingParameters.setVals(nonFraserParameters);
            }
            // Forced, because the WAXS flag is usually unchanged here but the FiberCalculator must
            // still be replaced by a WAXS or SAXS calculator.
            forceSetWaxsMode(workingParameters.getWaxsMode(), true);
            currentDataFrame.getMaskEditor().setMask(backupMask);
        }
        // The fiber flag changes only after the swap, so calls made during the swap still see the
        // old mode.
        workingParameters.setFiberMode(tf);
        if (usePermanentParameters) {
            permanentParameters.setFiberMode(tf);
        }

        currentDataFrame.setFiberCorrection(tf);
    } // setFiberMode

    /**
     * Dropping the corrected data makes the next setFiberMode(true) run convertToFraser and
     * correct the data again.
     */
    public void cleanFraser() {
        if (fraserCorrectedFormat != null) {
            fraserCorrectedFormat.cleanup();
        }
        fraserCorrectedFormat = null;
    }

    public void restoreNonFraserParameters() {
        if (nonFraserParameters == null) {
            return;
        }
        workingParameters.setVals(nonFraserParameters);
        // Forced, so a calculator of the right kind is built on the restored parameters even when
        // the WAXS flag did not change.
        forceSetWaxsMode(workingParameters.getWaxsMode(), true);
    } // restoreNonFraserParameters

    public boolean convertToFraser(boolean isNewFile) {
        // Returns false only when no file is open; otherwise it runs the correction, turns fiber
        // mode on and returns true.
        if (!fileExists) {
            return false;
        }
        if (isNewFile) {
            // a new file, so the nonFraser parameters need resetting.
            restoreNonFraserParameters();
        }
        // Any earlier corrected data is cleaned up first, so only one corrected copy is held.
        if (fraserCorrectedFormat != null) {
            fraserCorrectedFormat.cleanup();
        }
        fraserCorrectedFormat = null;

        // keep a copy of the uncorrected data
        backupNonFiberFormat = sqformat.clone(sqformat.getShortFileType(),
                fileTypeMap.get(sqformat.getShortFileType()));

        // The old snapshot is cleaned before the working parameters are cloned in its place.
        if (nonFraserParameters != null) {
            nonFraserParameters.cleanup();
        }
        nonFraserParameters = workingParameters.clone();

        // the Fraser chi offset is used only while the correction runs
        setUseFraserChiOffset(true);
        // The massager is built on sqformat, so the correction runs with the Fraser chi offset
        // switched on and changes the current data object, whose pre-correction clone is held in
        // backupNonFiberFormat.
        getDataMassager().fraserCorrection(getBeta(), currentDataFrame.getCalibPanel().getFraserBar());
        setUseFraserChiOffset(false);
        // The working chi offset is set to zero before cloning, so fraserParameters carry a chi
        // offset of 0 while nonFraserParameters keep the original one.
        workingParameters.setChiOffset(0.);
        fraserCorrectedFormat = sqformat;

        fraserParameters = workingParameters.clone();
        fraserParametersExist = true;
        // When fiber mode is already on, as when implementFiberLogic calls this method,
        // setFiberMode returns at once; sqformat already holds the corrected data and the working
        // parameters match fraserParameters.
        setFiberMode(true);
        return true;
    }

    public void implementFiberLogic() {
        // Called after a file is opened. With the same detector type and image size as before, the
        // fiber state carries over: with fiber on, the new data is corrected again; with fiber
        // off, the non-Fraser parameters come back and the stale corrected data is dropped.
        if ((previousDetectorType.equals(detectorType)) && (oldImageSize == getSize())) {
            if (getFiberMode()) {
                convertToFraser(true);
            } else {
                restoreNonFraserParameters();
                fraserCorrectedFormat = null;
            }
            return;    // Nonstandard exit route!
        }

        // A new detector type or size makes every fiber snapshot stale, so all are discarded and
        // the new type and size are remembered for the next comparison.
        fraserParametersExist = false;
        fraserParameters = null;
        fraserCorrectedFormat = null;
        backupNonFiberFormat = null;
        nonFraserParameters = null;
        // The snapshots are nulled first, so when fiber mode was on this call keeps the newly read
        // data and its parameters instead of restoring old ones.
        setFiberMode(false);
        previousDetectorType = new String(detectorType);
        oldImageSize = getSize();
    } // implementFiberLogic

    public boolean doFraserParametersExist() {
        return fraserParametersExist;
    }

    public void setWaxsMode(boolean tf) {
        // Unforced: an unchanged mode leaves the calculator as it is and logs nothing.
        forceSetWaxsMode(tf, false);
    }

    private void forceSetWaxsMode(boolean tf, boolean fchange) {
        // With fchange true the equality test is skipped, so the calculator is always rebuilt.
        if (!fchange) {
            if (tf == workingParameters.getWaxsMode()) {
                return;
            }
        }
        workingParameters.setWaxsMode(tf);
        if (usePermanentParameters) {
            permanentParameters.setWaxsMode(tf);
        }
        if (tf) {
            qspaceCalculator = new WaxsCalculator(this, workingParameters);
        } else {
            qspaceCalculator = new SaxsCalculator(this, workingParameters);
        }
        // The conversion calculator on the frame is switched along with this one.
        currentDataFrame.getConversionCalculator().setWaxsMode(tf);
        writeToBatch("WAXSMODE " + tf);
    } // forceSetWaxsMode

    public void setFiletypeMap(Map<String, String> mp) {
        fileTypeMap = mp;
    }  // setFiletypeMap

    public Map<String, String> getFiletypeMap() {
        return fileTypeMap;
    }  // getFiletypeMap

    public DiffractionParameters getPermanentParameters() {
        return permanentParameters;
    }  // getPermanentParameters

    public void setUsePermanentParameters(boolean tf) {
        usePermanentParameters = tf;
    }  // setUsePermanentParameters

    public void writeAllParametersToBatch() {
        // Both centers go through writeBatchCenter, so they are left out while center batch
        // writing is disabled.
        workingParameters.writeAllParametersToBatch();
        writeToBatch("WAXSMODE " + getWaxsMode());
        writeBatchCenter("BEAMCEN", workingParameters.getBeamCen());
        writeBatchCenter("ZOOMCEN", workingParameters.getZoomCen());
    }

    public void cancelOpening() {
        // The flag stops readinfile at its next check; the two readers are also told to stop their
        // own reading.
        cancelOpenFlag = true;
        if (tryingSqfm != null) {
            tryingSqfm.cancelOpening();
        }
        if (sqformat != null) {
            sqformat.cancelOpening();
        }
    }

    public boolean readinfile(String fname, String detType, double addVal, double multVal,
                           int imageval, int whichFile, boolean currentParameters) {

        // Cleared at the start, so a cancel from an earlier open does not stop this one.
        cancelOpenFlag = false;
        // whichFile and currentParameters are used only in the logged READFILE command.
        NumberFormat nf = LocalNumber.getNumberFormat();
        nf.setMaximumFractionDigits(5);
        try {
            writeToBatch("READFILE " + nf.format(whichFile) + " " + " \"" + fname +
                    "\" \"" + detType + "\" " + " " + currentParameters + " " + nf.format(addVal) +
                    " " + nf.format(multVal) + " " + nf.format(imageval));
        } catch (NullPointerException e) {    // reading a file from a batch
        }
        File inputfile = new File(fname);
        // Each check records why it failed and returns before tryDet runs, so the file that was
        // open stays in sqformat.
        if (!inputfile.isFile()) {
            errMesg = fname + " is not a file";
            return false;
        }
        if (!inputfile.exists()) {
            errMesg = fname + " does not exist";
            return false;
        }
        if (!inputfile.canRead()) {
            errMesg = fname + " cannot be read";
            return false;
        }
        if (inputfile.isDirectory()) {
            errMesg = fname + " is a directory, not a readable file";
            return false;
        }
        // The requested type is tried first, with formatProbablyCorrect true; an unknown type or a
        // reader that cannot be built gives null here and goes straight to the search.
        SqFormat m = getFormatFromMap(detType);
        boolean fileFound = false;
        if (m != null) {
            if (tryDet(m, detType, fname, imageval, addVal, multVal, true)) {
                fileFound = true;
            }
        }
        if (cancelOpenFlag) {
            return false;
        }
        if (!fileFound) {
            if (m != null) {
                showRedLog("File format does not match " + detType + ", trying other possibilities");
            }
            // The search walks every registered type in sorted key order, including the one
            // already tried, with formatProbablyCorrect false. When the keys run out, the open
            // file is dropped and errMesg is replaced with a general message.
            Iterator<String> ii = new TreeMap<String, String>(fileTypeMap).keySet().iterator();
            while (!fileFound) {
                if (!ii.hasNext()) {
                    fileExists = false;
                    sqformat = null;
                    errMesg = fname + " does not match any known data format";
                    return false;
                }
                detType = ii.next();
                m = getFormatFromMap(detType);
                if (cancelOpenFlag) {
                    return false;
                }
                if (m == null) {
                    // Types whose reader cannot be built are skipped.
                    continue;
                }
                if (tryDet(m, detType, fname, imageval, addVal, multVal, false)) {
                    fileFound = true;
                }
            }
        }
        if (cancelOpenFlag) {
            return false;
        }
        if (sqformat == null) {
            return false;
        }
        fileExists = true;
        // no batch output while the parameters read from the file are applied
        anyBatchWritingEnabled = false;
        // Q ranges are reset before the values from the new file are applied; setDataCen clamps
        // the data center into the image, and both center setters move the zoom center according
        // to zoomMode.
        workingParameters.resetQRange();
        permanentParameters.resetQRange();
        setSizeForDp(getSize());
        setDataCen(sqformat.getDataCen());
        setBeamCen(sqformat.getCen());
        double lam = sqformat.getLambda();
        // A value of zero or less means the file gave none, so the current parameter stays; a file
        // reporting a wavelength of 0 keeps the wavelength in use.
        if (lam > 0.) {
            setLambda(lam);
        }
        double detPix = sqformat.getDetPixel();
        if (detPix > 0.) {
            setDetPixel(detPix);
        }
        double cameraLength = sqformat.getCameraLength();
        if (cameraLength > 0.) {
            setLen(cameraLength);
        }
        if (cancelOpenFlag) {
            // Batch writing is turned back on before the early return, so later commands are
            // logged again.
            anyBatchWritingEnabled = true;
            return false;
        }
        anyBatchWritingEnabled = true;
        // The mask is rebuilt from the editor and the calculator recalculated with checking
        // enabled, as after every successful open.
        makeMask();

        recalc(true);
        return true;
    } // readinfile

    public void showRedLog(String mesg) {
        currentDataFrame.showRedLog(mesg);
    }

    public boolean isZeroInImage() {
        // True when the point qx = qy = 0 falls on the detector.
        return (isQxQyOnDetector(0., 0.));
    }

    public boolean isOppositePoleInImage() {
        // True when the point with qx equal to getTki() and qy = 0 falls on the detector.
        return (isQxQyOnDetector(getTki(), 0.));
    }

    public boolean isQxQyOnDetector(double qx, double qy) {
        return qspaceCalculator.isQxQyOnDetector(qx, qy, getSize(), testFileReadable());
    } // isQxQyOnDetector

    public boolean isQChiOnDetector(double q, double chi) {
        // chi is in degrees and goes into polar form: q = 2 and chi = 90 give qx of about 0 and qy
        // = 2.
        double radChi = Math.toRadians(chi);
        return isQxQyOnDetector(q * Math.cos(radChi), q * Math.sin(radChi));
    } // isQChiOnDetector

    /**
     * Start values for {min, max}: the minimum starts at 1E30 and the maximum at -1E30, so the
     * first value sampled replaces both.
     */
    private static double[] EXTREMEVALUES = {1E30, -1E30};

    public double[] getMaxMinQOnBoundary() {
        // Only the eight boundary points are sampled, so an extreme inside the image is caught
        // through the two overrides below: the minimum becomes 0 when q = 0 is on the detector,
        // and the maximum becomes getTki() when the opposite pole is.
        Point2D[] pointsToCheck = getPointsToCheck();
        // Result layout is {minimum, maximum}.
        double[] qmaxmin = {EXTREMEVALUES[0], EXTREMEVALUES[1]};
        for (int i = 0; i < pointsToCheck.length; i++) {
            updateMaxMin(qmaxmin, getQ(pointsToCheck[i]));
        }
        if (isZeroInImage()) {
            qmaxmin[0] = 0.;
        }
        if (isOppositePoleInImage()) {
            qmaxmin[1] = getTki();
        }
        return qmaxmin;
    } // getMaxMinQOnBoundary

    public double[] getMaxMinTthOnBoundary() {
        // The same boundary sampling in two-theta, with the overrides set to 0 and 180 degrees.
        Point2D[] pointsToCheck = getPointsToCheck();
        double[] tthmaxmin = {EXTREMEVALUES[0], EXTREMEVALUES[1]};
        for (int i = 0; i < pointsToCheck.length; i++) {
            updateMaxMin(tthmaxmin, getTtheta(pointsToCheck[i]));
        }
        if (isZeroInImage()) {
            tthmaxmin[0] = 0.;
        }
        if (isOppositePoleInImage()) {
            tthmaxmin[1] = 180.;
        }
        return tthmaxmin;
    } // getMaxMinTthOnBoundary

    public double[] getMaxMinQxOnBoundary() {
        // Qx and Qy have no interior overrides; the result comes from the eight boundary points
        // alone.
        Point2D[] pointsToCheck = getPointsToCheck();
        double[] qxmaxmin = {EXTREMEVALUES[0], EXTREMEVALUES[1]};
        for (int i = 0; i < pointsToCheck.length; i++) {
            updateMaxMin(qxmaxmin, getQx(pointsToCheck[i]));
        }
        return qxmaxmin;
    } // getMaxMinQxOnBoundary

    public double[] getMaxMinQyOnBoundary() {
        Point2D[] pointsToCheck = getPointsToCheck();
        double[] qymaxmin = {EXTREMEVALUES[0], EXTREMEVALUES[1]};
        for (int i = 0; i < pointsToCheck.length; i++) {
            updateMaxMin(qymaxmin, getQy(pointsToCheck[i]));
        }
        return qymaxmin;
    } // getMaxMinQyOnBoundary

    public double[] getMaxMinChiOnBoundary() {
        return getMaxMinChiOnBoundary(getDefaultChiBranchCut());
    }

    // chi values are brought into the range [branchcut, branchcut + 360]
    public double[] getMaxMinChiOnBoundary(double branchcut) {
        // getChi returns radians, which are turned into degrees before the shift. With branchcut
        // -180, a chi of 200 is above 180 and becomes -160.
        Point2D[] pointsToCheck = getPointsToCheck();
        double[] chimaxmin = {EXTREMEVALUES[0], EXTREMEVALUES[1]};
        for (int i = 0; i < pointsToCheck.length; i++) {
            double chi = Math.toDegrees(getChi(pointsToCheck[i]));
            while (chi < branchcut) {
                chi += THREESIXTY;
            }
            while (chi > (branchcut + THREESIXTY)) {
                chi -= THREESIXTY;
            }
            updateMaxMin(chimaxmin, chi);
        }
        return chimaxmin;
    } // getMaxMinChiOnBoundary

    public double getDefaultChiBranchCut() {
        // With q = 0 or the opposite pole in the image, chi covers the full circle and the range
        // becomes [0, 360].
        if (isZeroInImage() || isOppositePoleInImage()) {
            return 0.;
        }
        double halfDataSize = (double) getSize() / 2.;
        // Otherwise, chi at the image center is rounded to a multiple of 90 and the cut placed 180
        // below it, so that direction sits mid-range. A center chi of 100 gives int(100/90 + .5) =
        // 1, so 90, and a cut at -90 for the range [-90, 270].
        double chiCenter = Math.toDegrees(getChi(new Point2D.Double(halfDataSize, halfDataSize)));
        chiCenter = (double) ((int) (chiCenter / 90. + .5)) * 90.;
        return (chiCenter - 180.);
    }

    private Point2D[] getPointsToCheck() {
        Point2D[] pointsToCheck = new Point2D.Double[8];
        // The four corners and four edge midpoints, using the last index size - 1: for size 1024
        // the coordinates are 0, 511.5 and 1023.
        double dataSize = (double) getSize() - 1.;
        double halfDataSize = dataSize / 2.;
        pointsToCheck[0] = new Point2D.Double(0., 0.);
        pointsToCheck[1] = new Point2D.Double(dataSize, 0.);
        pointsToCheck[2] = new Point2D.Double(0., dataSize);
        pointsToCheck[3] = new Point2D.Double(dataSize, dataSize);
        pointsToCheck[4] = new Point2D.Double(0., halfDataSize);
        pointsToCheck[5] = new Point2D.Double(dataSize, halfDataSize);
        pointsToCheck[6] = new Point2D.Double(halfDataSize, 0.);
        pointsToCheck[7] = new Point2D.Double(halfDataSize, dataSize);

        return pointsToCheck;
    } // getPointsToCheck

    private void updateMaxMin(double[] maxmin, double val) {
        // Two separate tests rather than else-if, so the first value can set both the maximum and
        // the minimum from their start values.
        if (val > maxmin[1]) {
            maxmin[1] = val;
        }
        if (val < maxmin[0]) {
            maxmin[0] = val;
        }
    }

    private void makeMask() {
        // Takes a fresh mask array from the editor, and maskLength follows it.
        sqmask = currentDataFrame.getMaskEditor().createMaskArray();
        maskLength = sqmask.length;
    }

    public void setMask(SqMask[] sm) {
        // Passing the array already held does nothing; otherwise the old masks are cleaned up
        // before the new array, which must not be null since its length is read, replaces them.
        if (sqmask == sm) {
            return;
        }
        if (sqmask != null) {
            for (int i = 0; i < sqmask.length; i++) {
                if (sqmask[i] != null) {
                    sqmask[i].cleanup();
                }
            }
        }
        sqmask = sm;
        maskLength = sqmask.length;
    }

    public int getMaskLength() {
        return maskLength;
    }

    protected boolean tryDet(SqFormat sqfm, String detType, String fname, int imageval,
                             double addVal, double multVal, boolean formatProbablyCorrect) {
        // The current file is dropped before the read, so a failed attempt leaves no file open.
        sqformat = null;
        fileExists = false;
        tryingSqfm = sqfm;
        sqfm.setProgressBar(openProgress);
        // A negative image number leaves the reader's own default image number.
        if (imageval >= 0) {
            sqfm.setImageNumber(imageval);
        }
        System.gc();
        // On failure, errMesg gets the type and file name in front of the reader's own message,
        // and the reader is cleaned up.
        if (!sqfm.readFile(fname, addVal, multVal, formatProbablyCorrect)) {
            errMesg = detType + " format, file = " + fname + ": " + sqfm.errorMsg();
            sqfm.cleanup();
            sqformat = null;
            tryingSqfm = null;
            return false;
        }
        // On success the reader becomes the current data and its map key the detector type.
        sqformat = sqfm;
        tryingSqfm = null;
        detectorType = detType;
        return true;
    } // tryDet

    public int getXPad() {
        if (sqformat == null) {
            return 0;
        }
        return sqformat.getXPad();
    } // getXPad

    public int getYPad() {
        if (sqformat == null) {
            return 0;
        }
        return sqformat.getYPad();
    } // getYPad

    private SqFormat getFormatFromMap(String fileType) {
        Class<?> cl = null;
        SqFormat m = null;
        try {
            // The short type is looked up in fileTypeMap to get a class name, and the reader is
            // built with its no-argument constructor. A type missing from the map makes
            // Class.forName throw NullPointerException; that case, an unknown class or a failed
            // constructor all give null.
            cl = Class.forName(fileTypeMap.get(fileType));
        } catch (ClassNotFoundException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
        if (cl != null) {
            try {
                m = (SqFormat) cl.getConstructor().newInstance();
            } catch (IllegalAccessException e) {
                return null;
            } catch (InstantiationException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            } catch (InvocationTargetException e) {
                return null;
            }
        }
        // The reader is tagged with its short type so that convertToFraser can later clone it and
        // look up its class again.
        m.setShortFileType(fileType);
        return m;
    }

    public String getDetectorType() {
        // A null type is replaced by the "Unknown" placeholder on first read, so callers never get
        // null.
        if (detectorType == null) {
            detectorType = STARTDETECTORTYPE;
        }
        return detectorType;
    }

    public void setDetectorType(String det) {
        if (det == null) {
            detectorType = STARTDETECTORTYPE;
        } else {
            detectorType = det;
        }
    }

    public boolean isFloating() {
        if (sqformat != null) {
            return sqformat.isFloating();
        }
        return false;
    } // isFloating

    public String getErrMesg() {
        // Callers get a new String, and "unknown error" when nothing was recorded.
        if (errMesg != null) {
            return new String(errMesg);
        }
        return "unknown error";
    } // getErrMesg

    public SqFormat getFormat() {
        return sqformat;
    } // getFormat

    public void setFormat(SqFormat format) {
        sqformat = format;
        // Only a non-null format marks a file as open; null leaves fileExists as it was.
        if (sqformat != null) {
            fileExists = true;
        }
    } // setFormat

    public boolean testFileReadable() {
        // With recalc checking turned off on the calculator, the method reports a readable file
        // without looking at fileExists or sqformat.
        if (!qspaceCalculator.getRecalcChecking()) {
            return true;
        }
        if (!fileExists) {
            return false;
        }
        // A file marked open with no reader counts as a failed open: the flag is cleared and
        // errMesg set.
        if (sqformat == null) {
            errMesg = openGlitch;
            fileExists = false;
            return false;
        }
        return true;
    }

    public int getSize() {
        // The catch covers the case where checking is off and sqformat is null, which is handled
        // like the failed open in testFileReadable; the size is 0 whenever no file is readable.
        try {
            if (!testFileReadable()) {
                return 0;
            }
            return sqformat.getSize();
        } catch (NullPointerException e) {
            fileExists = false;
            errMesg = openGlitch;
            return 0;
        }
    } // getSize

    public boolean isAllowedByMask(Point p) {
        // In fiber mode the Fraser limits are checked first; after that, each non-null mask must
        // allow the point. With maskLength 0 every point is allowed, and a NullPointerException
        // while checking counts as masked.
        if (getFiberMode()) {
            if (sfml != null) {
                if (sfml.shouldBeMasked(p)) {
                    return false;
                }
            }
        }
        try {
            for (int i = 0; i < maskLength; i++) {
                if (sqmask[i] == null) {
                    continue;
                }
                if (!sqmask[i].isAllowed(p)) {
                    return false;
                }
            }
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    } // isAllowedByMask

    public boolean isAllowedByMask(Point2D p) {
        // Coordinates are cut down to whole numbers rather than rounded: (3.9, 2.1) is checked as
        // (3, 2).
        return isAllowedByMask(new Point((int) p.getX(), (int) p.getY()));
    } // isAllowedByMask(Point2D)

    public SqMask[] getMask() {
        return sqmask;
    } // getMask

    /**
     * Scratch point reused by the Point2D overloads of getPoint and putPoint instead of making a
     * new Point each time.
     */
    private Point integerP = new Point();

    public float getPoint(Point2D p) {
        // Rounds to the nearest pixel: (3.6, 2.4) reads pixel (4, 2).
        integerP.setLocation((int) (p.getX() + .5), (int) (p.getY() + .5));
        return getPoint(integerP);
    } // getPoint(Point2D)

    public float getPoint(Point p) {
        if (!testFileReadable()) {
            return 0.f;
        }
        return sqformat.getPoint(p);
    } // getPoint(Point)

    public float getStatPoint(Point2D p) {
        if (!testFileReadable()) {
            return 0.f;
        }
        return sqformat.getStatPoint(p);
    } // getStatPoint(Point2D)

    public float getStatPoint(Point p) {
        if (!testFileReadable()) {
            return 0.f;
        }
        return sqformat.getStatPoint(p);
    } // getStatPoint(Point)

    public boolean putPoint(Point2D p, int k) {
        // Point.setLocation(double, double) rounds to the nearest integer, so this matches
        // getPoint and differs from the truncation in isAllowedByMask.
        integerP.setLocation(p.getX(), p.getY());
        return putPoint(integerP, k);
    } // putPoint(Point2D, int k)

    public boolean putPoint(Point2D p, float v) {
        integerP.setLocation(p.getX(), p.getY());
        return putPoint(integerP, v);
    } // putPoint(Point2D, float v)

    public boolean putPoint(Point p, int k) {
        if (!testFileReadable()) {
            return false;
        }
        return sqformat.putPoint(p, k);
    } // putPoint(Point, int k)

    public boolean putPoint(Point p, float v) {
        if (!testFileReadable()) {
            return false;
        }
        return sqformat.putPoint(p, v);
    } // putPoint(Point, float v)

    public double maxVal() {
        if (!testFileReadable()) {
            return 0.;
        }
        return sqformat.maxVal();
    } // maxVal

    public double thirdMax() {
        if (!testFileReadable()) {
            return 0.;
        }
        return sqformat.thirdMax();
    } // thirdMax

    public double minVal() {
        if (!testFileReadable()) {
            return 0.;
        }
        return sqformat.minVal();
    } // minVal

    public double averageVal() {
        if (!testFileReadable()) {
            return 0.;
        }
        return sqformat.averageVal();
    } // averageVal

    private double checkPos(double pos) {
        // Clamps to [0, size - 1]: for size 1024, -3 becomes 0 and 1030 becomes 1023. With no file
        // the size is 0, so any non-negative position becomes -1.
        double fileSize = (double) getSize();
        if (pos < 0) {
            pos = 0.;
        } else if (pos >= fileSize) {
            pos = fileSize - 1.;
        }
        return pos;
    } // checkPos

    // zoom modes: 0 = follow beam center, 1 = follow data center, 2 = neither
    public void setZoomMode (int zM) {
        // Modes 0 and 1 move the zoom center to the chosen center at once, and setBeamCen or
        // setDataCen keep it there afterwards; an unknown mode returns without changing zoomMode.
        switch (zM) {
            case 0:
                setZoomCen (getBeamCen ());
                break;

            case 1:
                setZoomCen (getDataCen ());
                break;

            case 2:
                break;

            default:
                return;
        }
        zoomMode = zM;
    }  // setZoomMode

    public void setDefaultZoomMode() {
        // WAXS follows the data center; otherwise the zoom follows the beam center.
        if (workingParameters.getWaxsMode()) {
            setZoomMode(1);
        } else {
            setZoomMode(0);
        }
    }

    public int getZoomMode() {
        return zoomMode;
    }

    public Point2D getDataCen() {
        return workingParameters.getDataCen();
    }  // getDataCen

    public Point2D getBeamCen() {
        return workingParameters.getBeamCen();
    }  // getBeamCen

    public Point2D getZoomCen() {
        return workingParameters.getZoomCen();
    }  // getZoomCen

    public void disableCenterBatchWriting() {
        centerBatchWritingEnabled = false;
    } // disableCenterBatchWriting

    public void enableCenterBatchWriting() {
        // The two centers are written once, and only when writing was disabled before, so the
        // batch gets the final centers and not the moves made while writing was off.
        boolean shouldIUpdateBatch = false;
        if (!centerBatchWritingEnabled) {
            shouldIUpdateBatch = true;
        }
        centerBatchWritingEnabled = true;
        if (!shouldIUpdateBatch) {
            return;
        }
        writeBatchCenter("BEAMCEN", workingParameters.getBeamCen());
        writeBatchCenter("ZOOMCEN", workingParameters.getZoomCen());
    } // enableCenterBatchWriting

    private void writeBatchCenter(String aCenter, Point2D cenVal) {
        if (!centerBatchWritingEnabled) {
            return;
        }
        SqNumberFormatter nf = new SqNumberFormatter(7);
        try {
            writeToBatch(aCenter + " " + nf.format(cenVal.getX()) + " " + nf.format(cenVal.getY()));
        } catch (NullPointerException e) {    // reading a file from a batch
        }
    } // writeBatchCenter

    public void setDataCen(double x, double y) {
        // Clamped into the image through checkPos; the data center is not logged to the batch, but
        // in zoom mode 1 the zoom center follows and is logged.
        x = checkPos(x);
        y = checkPos(y);
        workingParameters.setDataCen(x, y);
        if (usePermanentParameters) {
            permanentParameters.setDataCen(x, y);
        }
        if (zoomMode == 1) {
            setZoomCen(x, y);
        }
    } // setDataCen(double, double)

    public void setDataCen(Point2D pt) {
        setDataCen(pt.getX(), pt.getY());
    } // setDataCen(Point2D)

    public void setBeamCen(double x, double y) {
        // The beam center is not clamped; it is logged, resets the calibration goodness of fit
        // and, in zoom mode 0, moves and logs the zoom center as well.
        workingParameters.setBeamCen(x, y);
        if (usePermanentParameters) {
            permanentParameters.setBeamCen(x, y);
        }
        writeBatchCenter("BEAMCEN", workingParameters.getBeamCen());
        currentDataFrame.resetCalibGoodnessOfFit();
        if (zoomMode == 0) {
            setZoomCen(x, y);
        }
    } // setBeamCen(double, double)

    public void setBeamCen(Point2D pt) {
        setBeamCen(pt.getX(), pt.getY());
    } // setBeamCen(Point2D)

    public void setZoomCen(double x, double y) {
        workingParameters.setZoomCen(x, y);
        if (usePermanentParameters) {
            permanentParameters.setZoomCen(x, y);
        }
        writeBatchCenter("ZOOMCEN", workingParameters.getZoomCen());
    } // setZoomCen(double, double)

    public void setZoomCen(Point2D pt) {
        setZoomCen(pt.getX(), pt.getY());
    } // setZoomCen(Point2D)

    public double getAzimuth() {
        return workingParameters.getAzimuth();
    }  // getAzimuth

    public void setAzimuth(double az) {
        workingParameters.setAzimuth(az);
        if (usePermanentParameters) {
            permanentParameters.setAzimuth(az);
        }
    }  // setAzimuth

    public double getDetectorAzimuth() {
        return workingParameters.getDetectorAzimuth();
    }

    public void setDetectorAzimuth(double az) {
        workingParameters.setDetectorAzimuth(az);
        if (usePermanentParameters) {
            permanentParameters.setDetectorAzimuth(az);
        }
    }

    public double getDetectorTwoTheta() {
        return workingParameters.getDetectorTwoTheta();
    }

    public void setDetectorTwoTheta(double tt) {
        workingParameters.setDetectorTwoTheta(tt);
        if (usePermanentParameters) {
            permanentParameters.setDetectorTwoTheta(tt);
        }
    }

    public double getTilt() {
        return workingParameters.getTilt();
    }  // getTilt

    public void setTilt(double ti) {
        workingParameters.setTilt(ti);
        if (usePermanentParameters) {
            permanentParameters.setTilt(ti);
        }
    }  // setTilt

    public SqTilt getsqtilt() {
        return workingParameters.getsqtilt();
    }  // getsqtilt

    public double getQRange() {
        return workingParameters.getQRange();
    }  // getQRange

    public void setQRange(double qr) {
        workingParameters.setQRange(qr);
        if (usePermanentParameters) {
            permanentParameters.setQRange(qr);
        }
    }  // setQRange

    public void setLambda(double lm) {
        workingParameters.setLambda(lm);
        if (usePermanentParameters) {
            permanentParameters.setLambda(lm);
        }
    }  // setLambda

    public double getLambda() {
        return workingParameters.getLambda();
    }  // getLambda

    public String getCreationDate() {
        // Unlike the other header getters, this one does not check testFileReadable first.
        return sqformat.getCreationDate();
    }

    public void setFraserChiOffset(double co) {
        workingParameters.setFraserChiOffset(co);
        if (usePermanentParameters) {
            permanentParameters.setFraserChiOffset(co);
        }
    } // setFraserChiOffset

    public double getFraserChiOffset() {
        return workingParameters.getFraserChiOffset();
    } // getFraserChiOffset

    public void setChiOffset(double co) {
        workingParameters.setChiOffset(co);
        if (usePermanentParameters) {
            permanentParameters.setChiOffset(co);
        }
    } // setChiOffset

    public double getChiOffset() {
        return workingParameters.getChiOffset();
    } // getChiOffset

    public void setBeta(double b) {
        workingParameters.setBeta(b);
        if (usePermanentParameters) {
            permanentParameters.setBeta(b);
        }
        // Logged with at most three fraction digits.
        writeDoubleToBatch("SETFIBERBETA", b, 3);
    } // setBeta

    public double getBeta() {
        return workingParameters.getBeta();
    } // getBeta

    public double getTki() {
        return workingParameters.getTki();
    } // getTki

    public double getDetDiameter() {
        return workingParameters.getDetDiameter();
    }  // getDetDiameter

    public void setDetDiameter(double diameter) {
        workingParameters.setDetDiameter(diameter);
        if (usePermanentParameters) {
            permanentParameters.setDetDiameter(diameter);
        }
    }  // setDetDiameter

    public double getDetDiagonal() {
        // Stored only as a diameter; the diagonal is derived each time, and setDetDiagonal divides
        // by the same factor.
        return workingParameters.getDetDiameter() * SQRTTWO;
    }  // getDetDiagonal

    public void setDetDiagonal(double diagonal) {
        setDetDiameter(diagonal / SQRTTWO);
    }  // setDetDiagonal

    public double getDetPixel() {
        return workingParameters.getDetPixel();
    }  // getDetPixel

    public void setDetPixel(double pixel) {
        workingParameters.setDetPixel(pixel);
        if (usePermanentParameters) {
            permanentParameters.setDetPixel(pixel);
        }
    }  // setDetPixel

    public void setSizeForDp(int size) {
        // Called by readinfile with the image size of the newly opened file.
        workingParameters.setDetSize(size);
        if (usePermanentParameters) {
            permanentParameters.setDetSize(size);
        }
    }

    public void setWasPixelSetLast(boolean tf) {
        workingParameters.setWasPixelSetLast(tf);
        if (usePermanentParameters) {
            permanentParameters.setWasPixelSetLast(tf);
        }
    }

    public boolean getWasPixelSetLast() {
        return workingParameters.getWasPixelSetLast();
    }

    public void setLen(double len) {
        workingParameters.setLen(len);
        if (usePermanentParameters) {
            permanentParameters.setLen(len);
        }
    }  // setLen

    public double getLen() {
        return workingParameters.getLen();
    }  // getLen

    public double getTwoThetaRange() {
        return workingParameters.getTwoThetaRange();
    }  // getTwoThetaRange

    public void setTwoThetaRange(double ang) {
        workingParameters.setTwoThetaRange(ang);
        if (usePermanentParameters) {
            permanentParameters.setTwoThetaRange(ang);
        }
    }  // setTwoThetaRange

    public double qToTtheta(double q) {
        return qspaceCalculator.qToTtheta(q);
    }  // qToTtheta

    public double qToTheta(double q) {
        return qspaceCalculator.qToTheta(q);
    }  // qToTheta

    public double tThetaToQ(double tTheta) {
        return qspaceCalculator.tThetaToQ(tTheta);
    }  // tThetaToQ

    public Point2D getIJFromQxQy(double qx, double qy) {
        return qspaceCalculator.getIJFromQxQy(qx, qy, testFileReadable());
    }

    public Point2D getIJFromQChi(double q, double chi) {
        return qspaceCalculator.getIJFromQChi(q, chi, testFileReadable());
    }

    public boolean pointInRange(Point p) {

        // Both coordinates must lie in [0, size): for size 1024, (1023, 0) is in range and (1024,
        // 0) is not; with no file, no point is in range.
        if (!indexInRange(p.x)) {
            return false;
        }
        if (!indexInRange(p.y)) {
            return false;
        }
        return true;
    } // pointInRange

    public boolean pointInRange(Point2D p) {

        if (!indexInRange(p.getX())) {
            return false;
        }
        if (!indexInRange(p.getY())) {
            return false;
        }
        return true;
    } // pointInRange(Point2D)

    private boolean indexInRange(int ij) {

        if (ij < 0) {
            return false;
        }
        if (ij >= getSize()) {
            return false;
        }
        return true;
    } // indexInRange(int)

    private boolean indexInRange(double ij) {

        if (ij < 0.) {
            return false;
        }
        // A fractional coordinate such as 1023.7 passes for size 1024 even though rounding it
        // would give 1024.
        if (ij >= (double) getSize()) {
            return false;
        }
        return true;
    } // indexInRange(double)

    public double getTheta(Point2D p) {
        // Each calculator call gets testFileReadable(), so the calculator knows whether data is
        // available.
        return qspaceCalculator.getTheta(p, testFileReadable());
    } // getTheta

    public double getTtheta(Point2D p) {
        return qspaceCalculator.getTtheta(p, testFileReadable());
    } // getTtheta

    public Point2D getQxQy(Point2D p) {
        return qspaceCalculator.getQxQy(p, testFileReadable());
    } // getQxQy(Point2D)

    public Point2D getQxQy(Point p) {
        return qspaceCalculator.getQxQy(new Point2D.Double((double) p.x, (double) p.y), testFileReadable());
    } // getQxQy(Point)

    public double getQx(Point2D p) {
        // The full Qx, Qy pair is computed and one part kept.
        return qspaceCalculator.getQxQy(p, testFileReadable()).getX();
    } // getQx

    public double getQy(Point2D p) {
        return qspaceCalculator.getQxQy(p, testFileReadable()).getY();
    } // getQy

    public double getQ(Point2D p) {
        return qspaceCalculator.getQ(p, testFileReadable());
    } // getQ(Point2D)

    public double getQ(Point p) {
        return getQ(new Point2D.Double((double) p.x, (double) p.y));
    } // getQ(Point)

    public double getChi(Point2D p) {
        return qspaceCalculator.getChi(p, testFileReadable());
    } // getChi

    public void disableRecalcChecking() {
        qspaceCalculator.disableRecalcChecking();
    } // disableRecalcChecking

    public void enableRecalcChecking() {
        qspaceCalculator.enableRecalcChecking();
    } // enableRecalcChecking

    public void recalc() {
        qspaceCalculator.recalc();
    } // recalc

    public void recalc(boolean enableChecking) {
        // Passes the checking setting through to the calculator, which can turn checking on or
        // off.
        qspaceCalculator.recalc(enableChecking);
    } // recalc - set recalc checking action (may be enable or disable)

    public boolean fileReadIn() {
        return fileExists;
    } // fileReadIn

    public void setNoFile() {
        // Marks the data as gone without cleaning up the reader.
        fileExists = false;
        sqformat = null;
    } // setNoFile

    public String fileName() {
        // Returns a copy of the reader's name, "No file open" when no file is readable, and null
        // when the reader has no name; the header getters below follow the same pattern.
        if (!testFileReadable()) {
            return "No file open";
        }
        String fname = sqformat.fileName();
        if (fname == null) {
            return null;
        }
        return (new String(fname));
    } // fileName

    public String getUserName() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String uname = sqformat.getUserName();
        if (uname == null) {
            return null;
        }
        return (new String(uname));
    } // getUserName

    public String getSampleName() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String sname = sqformat.getSampleName();
        if (sname == null) {
            return null;
        }
        return (new String(sname));
    } // getSampleName

    public String getMonochromator() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String mono = sqformat.getMonochromator();
        if (mono == null) {
            return null;
        }
        return (new String(mono));
    } // getMonochromator

    public String getFilter() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String filter = sqformat.getFilter();
        if (filter == null) {
            return null;
        }
        return (new String(filter));
    } // getFilter

    public String getCountingTime() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String time = sqformat.getCountingTime();
        if (time == null) {
            return null;
        }
        return (new String(time));
    } // getCountingTime

    public String shortFileName() {
        // afterSlash receives whatever fileName returns, including "No file open".
        return FileNamer.afterSlash(fileName());
    } // shortFileName

    public String getAmps() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String amps = sqformat.getAmps();
        if (amps == null) {
            return null;
        }
        // Returned as the reader gave it, where the getters above wrap the value in new String.
        return amps;
    } // getAmps

    public String getVoltage() {
        if (!testFileReadable()) {
            return "No file open";
        }
        String volts = sqformat.getVoltage();
        if (volts == null) {
            return null;
        }
        return volts;
    } // getVoltage

    public String fileInfo() {
        if (!testFileReadable()) {
            // Without a readable file, the last error message is returned, which may be null.
            return errMesg;
        }
        return sqformat.fileInfo(this, true);
    } // fileInfo

    public String formatInfoFile(String formatName) {
        SqFormat m = getFormatFromMap(formatName);
        if (m != null) {
            return (new String(m.formatInfoFile()));
        }
        // Name of the help page shown for a format type that cannot be built.
        return "ds_fm_unknown.html";
    } // formatInfoFile

    public String filePrintInfo() {
        if (!testFileReadable()) {
            return "No file open";
        }
        AsciiOps asco = getAsciiOps();
        // A new AsciiOps is built for each call and cleaned up once its text is taken.
        String s = asco.filePrintInfo();
        asco.cleanup();
        return s;
    } // filePrintInfo

    /**
     * Filled by the SaveDataAs dialog and read later by executeSaveDataAs, which must run after
     * it.
     */
    private String fileToSaveAs = "";
    private String sepStringForSaveData = "";
    private String formatStringForsaveData = "";

    public void SaveDataAs(SqFile sqfile) {
        if (sqfile == null) {
            return;
        }
        if (!testFileReadable()) {
            return;
        }
        AsciiOps asco = getAsciiOps();
        fileToSaveAs = sepStringForSaveData = null;
        // If the dialog is cancelled, the stored format string stays as it was.
        if (!asco.dialogSaveDataAs(sqfile)) {
            return;
        }
        fileToSaveAs = asco.getFileToSaveAs();
        sepStringForSaveData = asco.getSepStringForSaveData();
        formatStringForsaveData = asco.getFormatStringForSaveData();
        asco.cleanup();
    } // SaveDataAs

    public String executeSaveDataAs(SqProgress imageProgress) {
        // Dispatches on the stored format string "Ascii", "Tiff" or "Matlab"; before any dialog
        // the string is empty, so the result is "unknown format ".
        if (formatStringForsaveData.equals("Ascii")) {
            return saveDataAsAscii(fileToSaveAs, sepStringForSaveData, imageProgress);
        } else if (formatStringForsaveData.equals("Tiff")) {
            return saveDataAsTiff(fileToSaveAs);
        } else if (formatStringForsaveData.equals("Matlab")) {
            return saveDataAsMatlab(fileToSaveAs);
        }
        return "unknown format " + formatStringForsaveData;
    } // executeSaveDataAs

    public String saveDataAsAscii(String fname, String sepString, SqProgress imageProgress) {
        if (!testFileReadable()) {
            return "No file open";
        }
        currentDataFrame.showLog(savedatain + "ascii" + formatpossibly);
        AsciiOps asco = getAsciiOps();
		String s = asco.saveDataAsAscii(fname, sepString, imageProgress);
		asco.cleanup();
		return s;
    } // saveDataAsAscii

    private AsciiOps getAsciiOps () {
        // Returns null when no file is readable; the callers here check readability before asking
        // for it.
        if (!testFileReadable()) {
            return null;
        }
        return (new AsciiOps (sqformat, this));
    }

    public String saveDataAsTiff(String fname) {
        currentDataFrame.showLog(savedatain + "tiff" + formatpossibly);
        // The command is logged before saving, and readability is not checked on this path.
        writeToBatch("SAVEDATAASTIFF " + "\"" + fname + "\" ");
        return (new TiffSaverUtility()).saveDataAsTiff(fname, this);
    }

    public String saveDataAsMatlab(String fname) {
        currentDataFrame.showLog(savedatain + "Matlab" + formatpossibly);
        writeToBatch("SAVEDATAASMATLAB " + "\"" + fname + "\" ");
        return (new MatlabSaver()).saveDataAsMatlab(fname, this);
    }  // saveDataAsMatlab

    public String saveDataAsTiff(SqFile sqfile) {
        if (!testFileReadable()) {
            return "No file open";
        }
        // Asks for a file name with "_converted.tif" added to the current name, then saves through
        // the string overload.
        if (!sqfile.openWriteFile("Saving Data...", null, fileName(), "_converted.tif")) {
            return "]]]Save failed";
        }
        return (saveDataAsTiff(sqfile.getFileName()));
    } // saveDataAsTiff

    private DataMassager getDataMassager() {
        if (!testFileReadable()) {
            return null;
        }
        // Each call builds a new massager on the current data and replaces the field, so
        // abortManip reaches the most recent one; the symmetry methods below build one to get the
        // size and another to do the work.
        dataMassager = new DataMassager(sqformat, fileExists, manipProgress, this);
        return dataMassager;
    } // getDataMassager

    public String abortManip() {
        // With no massager built yet, only the aborted message is returned.
        if (dataMassager != null) {
            dataMassager.abortManip();
        }
        return "]]]Action Aborted";
    }

    public String deZing() {
        return (getDataMassager().deZing());
    } // deZing

    public String rotate() {
        // The data is rotated first, the image center reset next, and then the mask replaced by
        // the editor's rotated masks, so the mask keeps matching the pixels.
        String s = getDataMassager().rotate();
        resetTheImageCenter ();
        sqmask = currentDataFrame.getMaskEditor().getRotatedMaskArray();
        maskLength = sqmask.length;
        return s;
    } // rotate

    private void showBigWarning(int tempSize) {
        // Strictly greater than ABIGFILE: a size of 120 warns, and 80 does not.
        if (tempSize > ABIGFILE) {
            showRedLog("Warning:  two " + tempSize + "-MB temporary files created. Center possibly off?");
        }
    }

    public String horizontalSymmetry() {
        showBigWarning(getDataMassager().horizontalSymmetrySize());
        return getDataMassager().horizontalSymmetry();
    } // horizontalSymmetry

    public String verticalSymmetry() {
        showBigWarning(getDataMassager().verticalSymmetrySize());
        return getDataMassager().verticalSymmetry();
    } // verticalSymmetry

    public String inversionSymmetry() {
        showBigWarning(getDataMassager().inversionSymmetrySize());
        return getDataMassager().inversionSymmetry();
    } // inversionSymmetry

    public String flipHorizontal() {
        writeToBatch("FLIPHORIZONTAL");
        return (flipGeneral(true));
    } // flipHorizontal

    private void resetTheImageCenter () {
        SqImage sqimage = currentDataFrame.getImagePanel();
        // The image panel goes back to its default q center and recalculates before waitForImage
        // is called.
        sqimage.setDefaultQCenter();
        sqimage.recalc();

        sqimage.waitForImage ();
    }  // resetTheImageCenter

    public String flipVertical() {
        writeToBatch("FLIPVERTICAL");
        return flipGeneral(false);
    } // flipVertical

    private String flipGeneral(boolean isHorizontal) {
        String s = getDataMassager().flipGeneral(isHorizontal);
        resetTheImageCenter ();
        // As in rotate, the mask is replaced by the editor's flipped masks after the data flip.
        sqmask = currentDataFrame.getMaskEditor().getFlippedMask(isHorizontal);
        maskLength = sqmask.length;
        return s;
    } // flipGeneral

    public String smoothIt() {
        return getDataMassager().smoothIt();
    } //  smoothIt

    public void setNewPixelMask(boolean[] pm) {
        // The editor goes back to its default mask before the new pixel mask is applied.
        currentDataFrame.getMaskEditor().restoreDefaultMask();
        currentDataFrame.getMaskEditor().setNewPixelMask(pm);
    }

    public String condenseIt(int condamount) {
        String result = getDataMassager().condenseIt(condamount);
        // The calculator is recalculated with checking enabled after condensing, as after a file
        // open.
        recalc(true);
        return result;
    } // condenseIt

    public MappedData getFtData(String filterType) {
        return getDataMassager().getFtData(filterType);
    } // getFtData

    public MappedData getPolarData(double lowRad, double highRad, double lChi, String radialParameter) {
        return getDataMassager().getPolarData(lowRad, highRad, lChi, radialParameter, currentDataFrame.getPolarImage());
    } // getPolarData

    /**
     * Both parameter sets save their values, and the current mask array itself is kept for
     * restoreVals.
     */
    public void saveVals() {
        workingParameters.saveVals();
        permanentParameters.saveVals();
        backupMask = sqmask;
        backupMaskLength = maskLength;
    } // saveVals

    public void saveChangedParameters() {
        workingParameters.saveChangedParameters();
        if (usePermanentParameters) {
            permanentParameters.saveChangedParameters();
        }
    } // saveChangedParameters

    public void setDefaults() {
        // Both sets return to defaults whatever usePermanentParameters is, and mirroring is turned
        // back on at the end; the zoom mode comes from the default WAXS mode.
        workingParameters.setDefaults();
        permanentParameters.setDefaults();
        setDetectorType(STARTDETECTORTYPE);
        setDefaultZoomMode();
        setUsePermanentParameters(true);
    }  // setDefaults

    /**
     * The working parameters take the permanent values, and the saved mask's limits are refitted
     * to the current data. Empty mask slots are skipped, as in isAllowedByMask.
     */
    public void restoreVals() {
        permanentParameters.restoreVals();
        workingParameters.setVals(permanentParameters);
        sqmask = backupMask;
        maskLength = backupMaskLength;
        for (int i = 0; i < maskLength; i++) {
            if (sqmask[i] != null) {
                sqmask[i].fixLimits(this);
            }
        }
        // The mask editor edits, turns and flips the restored masks from now on.
        currentDataFrame.getMaskEditor().setMask(sqmask);
    } // restoreVals

    public void setUseFraserChiOffset(boolean tf) {
        // After cleanup both sets are null, so the call does nothing.
        if ((workingParameters == null) || (permanentParameters == null)) {
            return;
        }
        workingParameters.setUseFraserChiOffset(tf);
        if (usePermanentParameters) {
            permanentParameters.setUseFraserChiOffset(tf);
        }
    } // setUseFraserChiOffset

    public void writeDoubleToBatch(String s, double v, int digits) {
        // Grouping is off, so 1234.5678 with 3 digits is written as "1234.568" and not
        // "1,234.568"; the separators come from the default locale.
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(digits);
        try {
            writeToBatch(s + " " + nf.format(v));
        } catch (NullPointerException e) {    // reading a file from a batch
        }
    } // writeDoubleToBatch

    public void writeToBatch(String s) {
        // Every batch command passes through here, so clearing anyBatchWritingEnabled silences all
        // of them at once.
        if (anyBatchWritingEnabled) {
            currentDataFrame.writeToBatch(s);
        }
    } // writeToBatch

    public void setOpenProgress(SqProgress pb) {
        openProgress = pb;
    } // setOpenProgress

    public void setManipProgress(SqProgress pb) {
        manipProgress = pb;
    } // setManipProgress

    private boolean cleandone = false;

    public void cleanup() {

        // cleandone makes later calls return at once, so cleanup from finalize after an explicit
        // cleanup does nothing.
        if (cleandone) {
            return;
        }
        cleandone = true;

        // Every data copy, parameter set and the mask limits are cleaned, and then every reference
        // is dropped, including the frame.
        if (backupNonFiberFormat != null) {
            backupNonFiberFormat.cleanup();
        }
        if (fraserCorrectedFormat != null) {
            fraserCorrectedFormat.cleanup();
        }
        if (sqformat != null) {
            sqformat.cleanup();
        }

        if (permanentParameters != null) {
            permanentParameters.cleanup();
        }
        permanentParameters = null;
        if (workingParameters != null) {
            workingParameters.cleanup();
        }
        workingParameters = null;

        if (nonFraserParameters != null) {
            nonFraserParameters.cleanup();
        }
        nonFraserParameters = null;

        sqformat = null;
        backupNonFiberFormat = null;
        fraserCorrectedFormat = null;
        currentDataFrame = null;
        dataMassager = null;

        if (sfml != null) {
            sfml.cleanup();
        }
        sfml = null;
    } // cleanup

    @Override
    protected void finalize() {
        // Runs cleanup when the object is collected; cleandone keeps it from running twice.
        cleanup();
    } // finalize

} // SqData
