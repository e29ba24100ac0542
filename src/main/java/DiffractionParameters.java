/*
 * Holds the measurement geometry for a diffraction pattern (wavelength, q range, detector
 * diameter, pixel size, pixel count, sample-to-detector length, chi offset, fiber beta, centers
 * and detector angles) and keeps the derived values consistent. Setting any one of q range,
 * two-theta range, length, diameter or pixel size recomputes the others through tki = 4π/λ and the
 * flat-detector relation tan(2θ) = (diameter/2)/length. Nearly every setter also forwards its new
 * value with a keyword to sqdata's batch writer. Two snapshot sets exist: the old* fields, saved
 * by saveChangedParameters and compared by parametersUnchanged, and the *Save fields, used by
 * saveVals and restoreVals.
 */
import java.awt.geom.Point2D;

/**
 * Class describing the experimental diffraction parameters
 * One group of measurement parameters is described for SAXS mode;
 * another group is described for WAXS mode (usually applied simultaneously).
 * Complicated bookkeeping due to complicated desired behavior for SAXS/WAXS mode switching
 */

public class DiffractionParameters  {

    //This class describes the experimental diffraction parameters.
    //Some parameters are global;
    //The SqTilt sub-class describes the rest which are separately set for S- and W- AXS.
    //Has some housekeeping fields listing state of these parameters since XSTAL was
    //last drawn
    //Has fields recording the lambda, qrange, tilt, and azimuth since last save.

    private SqData sqdata;   //pointer to access batch file for writing parameters

//constants holding defaults when loading:
    static final double MAXIMUM2THETA = 89.9999;
    static final double CULAMBDA =  1.541838;  //stored location common lambda
    static final double STARTQRANGE = 0.1;
    static final double STARTDIAMETER = 20.00;  //cm
    static final double STARTPIXEL = 100;  //microns
    private static final int STARTSIZE = 1024;
    static final double STARTELL = 100;
    private static final double STARTTTHETA = 1.0;
    private static final double STARTAZIMUTH = 0.0;
    private static final double STARTTILT = 0.0;
    private static final double STARTCHIOFFSET = 0.0;
    private static final double STARTBETA = 0.0;
    private static final double STARTCENTER = 512;
    private static final double STARTDETECTORAZIMUTH = 0.0;
    private static final double STARTDETECTORTWOTHETA = 0.0;
   
    //parameters:
    private double qRange = STARTQRANGE;
    /**
     * The old* fields are the snapshot compared by parametersUnchanged; saveChangedParameters
     * fills them and resetQRange negates two of them to force a mismatch.
     */
    private double oldQRange =  STARTQRANGE;  //stored duplicate of Q range
    private double lambda =  CULAMBDA;  //wavelength in angstroms
    /**
     * Starts at 0 while lambda is kept positive, so parametersUnchanged is false until the first
     * saveChangedParameters.
     */
    private double oldLambda = 0;  //stored duplicate of lambda
    private double detDiameter = STARTDIAMETER; //diameter of detector in centimeters
    private double detPixel = STARTPIXEL;  //pixel dimension in microns
 
    //pixel number calculated to be consistent with Diameter and microns/pixel
    private int detSize = STARTSIZE;
    /**
     * Chooses which of pixel size or diameter is held fixed when setDetSize changes the pixel
     * count, and which default survives in setDefaults.
     */
    private boolean wasPixelSetLast = true;  //true if pixels were last set by user

    //NB the next 2 items had better be consistent divided by 10,000 (10^-6 cm to 10^-2 cm)!!
    private static final double MICRONTOCENTIMETER = 10000.0;  //microns per cm
   
    private double detLen = STARTELL;  //sample-to-detector distance in centimeters
    private double twoThetaRange = 1;  //2 theta range covered by data in degrees
    private SqTilt saxstilt;  //the SAXS tilt thing
    private SqTilt waxstilt;  //the WAXS tilt thing
    /**
     * tki is 4π/λ, the largest reachable q; with the default 1.541838 Å it is about 8.150 Å⁻¹.
     * Only setLambda changes it.
     */
    private double tki = 0;  //constant used to covert q to diffraction angle

   //parameters for housekeeping in SqData:
    private double azSave = 0;
    private double detAzSave = 0;
    private double detectorTwoThetaSave = 0;
    private double dtiltSave = 0;
    private double qrSave = qRange;
    private double lamSave = lambda;
    private int oldSize = -1;
    private double chiOffset = 0;
    private double beta = 0;  //beta flattening
    private double oldChiOffset = 0;
    private double chiOffsetSave = 0;
    /**
     * Holds the ordinary chi offset while Fraser mode is on, so setUseFraserChiOffset can swap it
     * back.
     */
    private double backupNonFraserChiOffset = 0;
    private double fraserChiOffset = 0;
    private boolean useFraserChiOffset = false;  //true if currently operating in fraser mode
    private String batchChiOffsetString = null;  //command for writing chioffset to batch
    private double oldBeta = 0;
    private double betaSave = 0;
    /**
     * Cached cosine and sine of chiOffset, refreshed by every setChiOffset call.
     */
    private double cosChiOffset = 1.0;
    private double sinChioffset = 0.0;
    private Point2D dataCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    private Point2D beamCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    private Point2D oldBeamCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    private Point2D backupBeamCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    private Point2D zoomCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    private Point2D backupZoomCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    /**
     * Shared by every instance; the center setters copy its coordinates into each instance's own
     * point, so this object is not moved.
     */
    private final static Point2D defaultCenter = new Point2D.Double(STARTCENTER, STARTCENTER);
    private double detectorAzimuth = STARTDETECTORAZIMUTH;
    private double oldDetectorAzimuth = STARTDETECTORAZIMUTH;
    private double detectorTwoTheta = STARTDETECTORTWOTHETA;
    private double oldDetectorTwoTheta = STARTDETECTORTWOTHETA;
    private boolean waxsMode = false;
    private boolean oldWaxsMode = false;
    private boolean fiberMode = false;
    private boolean oldFiberMode = false;
    /**
     * Fraction of tki that setLambda falls back to when the current qRange exceeds tki.
     */
    private static final double CLOSETOONE = 0.99;  //default ratio of maximum Q to the ewald's sphere
  
    /**
     * Each setter here writes to sqdata's batch, so sqd must be usable during construction.
     * setLambda runs with detLen = 100 cm, so setLen first derives 2θ = atan(10/100) ≈ 5.71° and a
     * matching qRange, before setQRange(0.1) replaces it and recomputes detLen.
     */
    public DiffractionParameters(SqData sqd) {
        sqdata = sqd;
        setLambda(CULAMBDA);
        setQRange(STARTQRANGE);
        saxstilt = new SqTilt(0, 0);
        waxstilt = new SqTilt(0, 0);
        setChiOffset(STARTCHIOFFSET);
        setFraserChiOffset(STARTCHIOFFSET);
        setBeta(STARTBETA);
        setDefaultChiOffset();
        setDefaultBeta();
    }


    /**
     * Builds a fresh instance on the same sqdata and copies values through the setters, so the
     * copy's defaults and then its copied values are all written to the batch as well.
     */
    public DiffractionParameters clone() {
        DiffractionParameters newp = new DiffractionParameters(sqdata);
        newp.setVals(this);
        return newp;
    }

    public boolean getWaxsMode() {
        return waxsMode;
    }

    public void setWaxsMode(boolean tf) {
        waxsMode = tf;
    }

    /**
     * Swaps between the ordinary and the Fraser chi offset. Turning the mode on backs up the
     * current offset and loads fraserChiOffset; turning it off stores the current offset as the
     * Fraser one and restores the backup. If tf matches the current mode nothing is swapped and
     * the current offset is simply rewritten.
     */
    public void setUseFraserChiOffset(boolean tf) {
       double ch = getChiOffset();
       if (tf != useFraserChiOffset) {
           if (tf) {
               backupNonFraserChiOffset = getChiOffset();
               ch = fraserChiOffset;
           }
           else {
               ch = backupNonFraserChiOffset;
               fraserChiOffset = getChiOffset();
           }
       }
       // The flag must change before setChiOffset so the batch keyword matches the new mode.
       useFraserChiOffset=tf;
       setChiOffset(ch);  //this writes ch to either CHIOFFSET or SETFIBEREQUATOR to the batch file!
    }

    public boolean getUseFraserChiOffset() {
        return useFraserChiOffset;
    }

    public boolean getFiberMode() {
        return fiberMode;
    }

    public void setFiberMode(boolean tf) {
        fiberMode = tf;
    }
    private void setDefaultChiOffset() {
        setChiOffset(STARTCHIOFFSET);
        setFraserChiOffset(STARTCHIOFFSET);
    }
    private void setDefaultBeta() {
        setBeta(STARTBETA);
    }

    /**
     * Order matters: detSize is set first so the later diameter and pixel calls use the copied
     * count, and setDetPixel runs last, so the pixel size wins and the diameter is rederived from
     * it. Lambda precedes qRange because setLambda rewrites qRange through setLen.
     */
    public void setVals(DiffractionParameters dp) {
        setDetSize(dp.getDetSize());
        setWasPixelSetLast(dp.getWasPixelSetLast());
        setDetDiameter(dp.getDetDiameter());
        setDetPixel(dp.getDetPixel());
        setLambda(dp.getLambda());
        setQRange(dp.getQRange());
        setTilt(dp.getTilt());
        setAzimuth(dp.getAzimuth());
        setDetectorAzimuth(dp.getDetectorAzimuth());
        setDetectorTwoTheta(dp.getDetectorTwoTheta());
        setChiOffset(dp.getChiOffset());
        setFraserChiOffset(dp.getFraserChiOffset());
        setBeta(dp.getBeta());
        setDataCen(dp.getDataCen());
        setBeamCen(dp.getBeamCen());
        setZoomCen(dp.getZoomCen());
        setWaxsMode(dp.getWaxsMode());
        setFiberMode(dp.getFiberMode());
    }
    
    /**
     * Dumps the fields that setVals copies to standard error under the given title.
     */
    public void printAll( String title) {
        System.err.println("values for "+title+":\nDetsize = "+getDetSize()+" wasWaxsPixelSetLast = "+getWasPixelSetLast()
            +"\nDetDiameter = "+getDetDiameter()+" DetPixel = "+getDetPixel()
            +"\nLambda = "+getLambda()+" QRange = "+getQRange()
            +"\nTilt = "+getTilt()+" Azimuth = "+getAzimuth()+"\ndetectorAzimuth = "+getDetectorAzimuth()
            +" detectortwotheta = "+getDetectorTwoTheta()
            +"\nChiOffset = "+getChiOffset()+" fraserChiOffset = "+getFraserChiOffset()+"\nbeta = "+getBeta()
            +" dataCen = "+getDataCen()+"\nBeamCen = "+getBeamCen()+" ZoomCen = "+getZoomCen()
            +"\nwaxsMode = "+getWaxsMode()+" FiberMode = "+getFiberMode());
    }

    public void setFraserChiOffset(double co) {
        fraserChiOffset = co;
    }

    public double getFraserChiOffset() {
        return fraserChiOffset;
    }

    /**
     * Besides storing the value, picks the batch keyword from the current mode (SETFIBEREQUATOR in
     * Fraser mode, CHIOFFSET otherwise) and refreshes the cached cosine and sine; 90° gives cos ≈
     * 0 and sin 1.
     */
    public void setChiOffset(double co) {
        //sets chioffset, updating batch file with CHIOFFSET
        chiOffset = co;
        if (useFraserChiOffset) batchChiOffsetString = "SETFIBEREQUATOR";
        else batchChiOffsetString = "CHIOFFSET";
        writeDoubleToBatch(batchChiOffsetString,chiOffset,5);
        cosChiOffset=Math.cos(Math.toRadians(co));
        sinChioffset=Math.sin(Math.toRadians(co));
    }
    
    public void setBeta(double b) {
        beta = b;
        writeDoubleToBatch("SETFIBERBETA",beta,5);
    }

    public double getChiOffset() {
        return chiOffset;
    }

    public double getBeta() {
        return beta;
    }

    public double getCosChiOffset() {
        return cosChiOffset;
    }

    public double getSinChiOffset() {
        return sinChioffset;
    }

    /**
     * Non-positive wavelengths are ignored, but the current lambda is still written. tki must be
     * updated before setLen, since setLen converts the new 2θ to q with tki. If qRange still
     * exceeds tki afterwards it is reset to 0.99 × tki, about 8.069 at the default wavelength.
     */
    public void setLambda(double lm) {
        if (lm > 0) {
            lambda = lm;
            tki = 4.0 * Math.PI / lambda;
            setLen(detLen);
            if (qRange > tki ) setQRange(CLOSETOONE*tki);
        }
        writeDoubleToBatch("LAMBDA",lambda,8);
    }

    /**
     * Drives the geometry from q: q becomes 2θ via qToTtheta, then 2θ becomes detLen for the
     * current diameter. Angles above 89.9999° are clamped and q recomputed; with tki ≈ 8.150, q =
     * 7 gives θ ≈ 59.2° and 2θ ≈ 118.4°, so q becomes about 8.150 × sin(44.99995°) ≈ 5.763.
     * Non-positive input is ignored and nothing is written.
     */
    public void setQRange(double qr) {
        if (qr > 0) {
            qRange = qr;
            twoThetaRange = qToTtheta(qRange);
            if (twoThetaRange > MAXIMUM2THETA) {
                twoThetaRange = MAXIMUM2THETA;
                qRange = tThetaToQ(twoThetaRange);
            }
            detLen = thetaDToEll(twoThetaRange, detDiameter);
            // Only logs a warning; the computed length is kept.
            if (detLen <= 0) sqdata.showRedLog("Warning:  sample-detector distance set to unphysical value");
            writeDoubleToBatch("QRANGE",qRange,5);
        }
    }

    /**
     * The branch order picks which default survives: with 1024 pixels, pixel-last gives 100 µm and
     * a 10.24 cm diameter, otherwise 20 cm and about 195.3 µm. Fraser mode is switched off before
     * the chi offsets are set so CHIOFFSET is the keyword written.
     */
    public void setDefaults() {
        setLambda(CULAMBDA);
        if (wasPixelSetLast) {
            setDetDiameter(STARTDIAMETER);
            setDetPixel(STARTPIXEL);
        }
        else {
            setDetPixel(STARTPIXEL);
            setDetDiameter(STARTDIAMETER);
        }
        setQRange(STARTQRANGE);
        setTilt(STARTTILT);
        setAzimuth(STARTAZIMUTH);
        setDetectorAzimuth(STARTDETECTORAZIMUTH);
        setDetectorTwoTheta(STARTDETECTORTWOTHETA);
        setUseFraserChiOffset(false);
        setChiOffset(STARTCHIOFFSET);
        setFraserChiOffset(STARTCHIOFFSET);
        setBeta(STARTBETA);
        setDataCen(defaultCenter);
        setBeamCen(defaultCenter);
        setZoomCen(defaultCenter);
        setWaxsMode(false);
        setFiberMode(false);
    }

    /**
     * Keeps detSize fixed and derives the pixel size in microns: 20 cm over 1024 pixels gives
     * 10000 × 20 / 1024 ≈ 195.3 µm. The length is then refit for the unchanged 2θ range, which
     * also rewrites qRange through setLen.
     */
    public void setDetDiameter(double diameter) {
        if (diameter > 0) {
            detDiameter = diameter;
            detPixel = MICRONTOCENTIMETER * detDiameter / detSize;
            setLen(thetaDToEll(twoThetaRange, detDiameter));
            writeDoubleToBatch("DIAMETER",detDiameter,8);
        }
    }

    public double getDetDiameter() {
        return detDiameter;
    }

    /**
     * Inverse of setDetDiameter: 100 µm × 1024 / 10000 gives a 10.24 cm diameter, after which the
     * length is refit to keep the 2θ range.
     */
    public void setDetPixel(double pixel) {
        if (pixel > 0) {
            detPixel = pixel;
            detDiameter = detPixel * detSize / MICRONTOCENTIMETER;
            setLen(thetaDToEll(twoThetaRange, detDiameter));
            writeDoubleToBatch("PIXELSIZE",detPixel,8);
        }
    }

    public double getDetPixel() {
        return detPixel;
    }

    /**
     * After the count changes, reapplies whichever of pixel size or diameter was set last so that
     * one stays fixed and the other is rederived.
     */
    public void setDetSize(int size) {
        if (size > 0) {
            detSize = size;
            if (wasPixelSetLast) setDetPixel(getDetPixel());
            else setDetDiameter(getDetDiameter());
        }
    }

    public int getDetSize() {
        return detSize;
    }

    public void setWasPixelSetLast(boolean tf) {
        wasPixelSetLast = tf;
    }

    public boolean getWasPixelSetLast() {
        return wasPixelSetLast;
    }

    /**
     * The detector edge sits at radius d/2 and distance ell, so the range is atan(r/ell) in
     * degrees; d = 20 and ell = 100 give about 5.71°. Non-positive inputs take the thrown branch
     * and return 100.
     */
    private double dEllToTTheta(double d, double ell) {
        //d = detector diameter, ell = sample-to-detector distance
        double x = 0.0;
        double r = d / 2.0;
        try {
            if (r <= 0.0 || ell <= 0.0) throw new ArithmeticException();
            x = Math.toDegrees(Math.atan(r / ell));
        }
        catch (ArithmeticException e) {
            x = 100.0;
        }
        return x;
    }

    /**
     * Here the length drives, and 2θ and q are derived from it; the writes to twoThetaRange and
     * qRange bypass setQRange and its angle clamp. Non-positive lengths are ignored and nothing is
     * written.
     */
    public void setLen(double len) {
        if (len>0) {
            detLen = len;
            twoThetaRange = dEllToTTheta(detDiameter, detLen);
            qRange = tThetaToQ(twoThetaRange);
            writeDoubleToBatch("LENGTH",detLen,5);
        }
    }

    /**
     * Inverse of dEllToTTheta: ell = (d/2)/tan(2θ). With d = 20 cm and 2θ ≈ 1.406° (q = 0.1 at the
     * default wavelength) this gives about 407 cm. Non-positive inputs return 1.0.
     */
    private double thetaDToEll(double ttheta, double d) {
        //ttheta = diffraction angle, d = detector diameter
        double x = 0.0;
        double r = d / 2.0;
        try {
            if (r <= 0.0 || ttheta <= 0.0) throw new ArithmeticException();
            x = r / Math.tan(Math.toRadians(ttheta));
        }
        catch (ArithmeticException e) {
            x = 1.0;
        }
        return x;
    }

    /**
     * Azimuth and tilt go to the SAXS tilt object whatever waxsMode is.
     */
    public void setAzimuth(double az) {
        saxstilt.setAzimuth(az);
        writeDoubleToBatch("AZIMUTH",az,3);
    }

    public void setTilt(double ti) {
        saxstilt.setTiltVal(ti);
        writeDoubleToBatch("TILT",ti,3);
    }
    /**
     * Resets qRange directly, without recomputing detLen or 2θ, and negates the stored q and
     * lambda; both being positive, parametersUnchanged then returns false on its next call.
     */
    public void resetQRange() {
        qRange = STARTQRANGE;
        oldQRange = -qRange;
        oldLambda = -getLambda();
        setTilt(0.0);
        setDefaultChiOffset();
        setDefaultBeta();
    }

    public double getQRange() {
        return qRange;
    }

    /**
     * The getters return copies, so callers cannot move the stored centers.
     */
    public Point2D getDataCen() {
        return new Point2D.Double(dataCenter.getX(), dataCenter.getY());
    }
    public Point2D getBeamCen() {
        return new Point2D.Double(beamCenter.getX(), beamCenter.getY());
    }
    public Point2D getZoomCen() {
        return new Point2D.Double(zoomCenter.getX(), zoomCenter.getY());
    }
    /**
     * The setters move the existing point in place, which is why saveChangedParameters copies
     * beamCenter.
     */
    public void setDataCen(double x, double y) {
        dataCenter.setLocation(x, y);
    }

    public void setDataCen(Point2D cp) {
        setDataCen(cp.getX(), cp.getY());
    }

    public void setBeamCen(double x, double y) {
        beamCenter.setLocation(x, y);
    }

    public void setBeamCen(Point2D cp) {
        setBeamCen(cp.getX(), cp.getY());
    }

    public void setZoomCen(double x, double y) {
        zoomCenter.setLocation(x, y);
    }

    public void setZoomCen(Point2D cp) {
        setZoomCen(cp.getX(), cp.getY());
    }

    public void setDetectorAzimuth(double da) {
        detectorAzimuth = da;
        writeDoubleToBatch("DETECTORAZIMUTH",detectorAzimuth,5);
    }
    public double getDetectorAzimuth() {
        return detectorAzimuth;
    }

    public void setDetectorTwoTheta(double tt) {
        detectorTwoTheta = tt;
        writeDoubleToBatch("DETECTORTWOTHETA",detectorTwoTheta,5);
    }
    public double getDetectorTwoTheta() {
        return detectorTwoTheta;
    }

    /**
     * Compares each listed field against the snapshot from the last saveChangedParameters with
     * exact equality; the tilt check uses whichever tilt object getsqtilt returns for the current
     * mode. dataCenter and zoomCenter are not compared.
     */
    public boolean parametersUnchanged() {
        //if all measurement parameters are the same as the last time XSTAL was redrawn
        //with these parameters currently set, return true:
        if ((oldQRange == qRange)&&(lambda==oldLambda)&&
            (oldSize==sqdata.getSize())&&(oldChiOffset==chiOffset)&&
            (oldDetectorAzimuth==detectorAzimuth)&&(oldDetectorTwoTheta==detectorTwoTheta)&&
            (beamCenter.equals(oldBeamCenter))&&
            getsqtilt().parametersUnchanged()&&
            (oldWaxsMode==waxsMode)&&(oldFiberMode==fiberMode)&&(oldBeta==beta))
                return true;
        return false;
    }

    public void saveChangedParameters() {
        oldQRange = qRange;
        oldLambda = lambda;
        oldSize = sqdata.getSize();
        oldChiOffset = chiOffset;
        oldBeta = beta;
        oldDetectorAzimuth = detectorAzimuth;
        oldDetectorTwoTheta = detectorTwoTheta;
        oldWaxsMode = waxsMode;
        oldFiberMode = fiberMode;
        // A new point is needed because setBeamCen moves beamCenter in place; sharing it would
        // make the beam-center comparison always true.
        oldBeamCenter = new Point2D.Double(beamCenter.getX(), beamCenter.getY());
        // Saves only the tilt object of the current mode.
        getsqtilt().saveChangedParameters();
    }

    /**
     * Like setQRange but driven by angle and with no 89.9999° clamp; the batch line is written
     * even when ang is non-positive and ignored.
     */
    public void setTwoThetaRange(double ang) {
        if (ang>0) {
            twoThetaRange = ang;
            qRange = tThetaToQ(twoThetaRange);
            detLen = thetaDToEll(twoThetaRange, detDiameter);
        }
        writeDoubleToBatch("TWOTHETARANGE",twoThetaRange,8);
    }
    /**
     * Tilt and azimuth are read from the SAXS tilt object through getTilt and getAzimuth.
     */
    public void saveVals() {
        qrSave = getQRange();
        lamSave = getLambda();
        dtiltSave = getTilt();
        azSave = getAzimuth();
        detAzSave = getDetectorAzimuth();
        detectorTwoThetaSave = getDetectorTwoTheta();
        chiOffsetSave = getChiOffset();
        betaSave = getBeta();
        backupBeamCenter.setLocation(beamCenter.getX(), beamCenter.getY());
        backupZoomCenter.setLocation(zoomCenter.getX(), zoomCenter.getY());
    }

    /**
     * Replays through the setters so each restored value is written to the batch; lambda is
     * restored before qRange because setLambda rewrites qRange via setLen.
     */
    public void restoreVals() {
        setLambda(lamSave);
        setQRange(qrSave);
        setTilt(dtiltSave);
        setAzimuth(azSave);
        setDetectorAzimuth(detAzSave);
        setDetectorTwoTheta(detectorTwoThetaSave);
        setChiOffset(chiOffsetSave);
        setBeta(betaSave);
        setBeamCen(backupBeamCenter);
        setZoomCen(backupZoomCenter);
    }

    public double getLambda() {
        return lambda;
    }

    public double getLen() {
        return detLen;
    }

    public double getTwoThetaRange() {
        return twoThetaRange;
    }

    public double getTki() {
        return tki;
    }

    public double qToTtheta(double q) {
        return 2.0 * qToTheta(q);
    }

    /**
     * θ = asin(q/tki) in degrees, and a ratio beyond ±1 returns 90. At the default wavelength q =
     * 0.1 gives θ ≈ 0.703°, so qToTtheta gives about 1.406°.
     */
    public double qToTheta(double q) { //call for detector angle (no scatterer angle)
        double x = 0.0;
        try {
            double arg = q / tki;
            if (Math.abs(arg) > 1.0) x = 90.0;
            else x = Math.toDegrees(Math.asin(q / tki));
        }
        catch (ArithmeticException e) {
            x = 0.0;
        }
        return x;
    }

    /**
     * Inverse conversion q = tki × sin(2θ/2); 2θ = 89.9999° gives about 0.7071 × tki.
     */
    public double tThetaToQ(double tTheta) { //this for scatterer angle
        double x = 0.0;
        try {
            x = tki * Math.sin(Math.toRadians(tTheta) / 2.0);
        }
        catch (ArithmeticException e) {
            x = 0.0;
        }
        return x;
    }

    /**
     * tki starts at 0 and only setLambda changes it, to 4π/λ with λ > 0.
     */
    public boolean tkiOK() {
        if (tki > 0) return true;
        return false;
    }

   private void writeDoubleToBatch(String s, double v, int digits) {
        sqdata.writeDoubleToBatch(s, v, digits);
    }

    /**
     * Within this class only parametersUnchanged and saveChangedParameters use this mode-dependent
     * choice; the tilt and azimuth accessors stay on saxstilt.
     */
    public SqTilt getsqtilt() {
        //returns appropriate SqTilt depending on whether SAXS or WAXS
        if (waxsMode) return waxstilt;
        else return saxstilt;
     }
    
    public double getAzimuth() {
        return saxstilt.getAzimuth();
    }

    public double getTilt() {
        return saxstilt.getTiltVal();
    }

    /**
     * Writes the whole state regardless of mode: chiOffset under CHIOFFSET and fraserChiOffset
     * under SETFIBEREQUATOR, with tilt and azimuth taken from the SAXS tilt object.
     */
    public void writeAllParametersToBatch() {
        // writes all measurement parameters to the batch file
        writeDoubleToBatch("CHIOFFSET",chiOffset,5);
        writeDoubleToBatch("SETFIBEREQUATOR",fraserChiOffset,5);
        writeDoubleToBatch("SETFIBERBETA",beta,5);
        writeDoubleToBatch("LAMBDA",lambda,8);
        writeDoubleToBatch("QRANGE",qRange,5);
        writeDoubleToBatch("DIAMETER",detDiameter,8);
        writeDoubleToBatch("PIXELSIZE",detPixel,8);
        writeDoubleToBatch("LENGTH",detLen,5);
        writeDoubleToBatch("AZIMUTH",getAzimuth(),3);
        writeDoubleToBatch("TILT",getTilt(),3);
        writeDoubleToBatch("DETECTORAZIMUTH",detectorAzimuth,5);
        writeDoubleToBatch("DETECTORTWOTHETA",detectorTwoTheta, 5);
        writeDoubleToBatch("TWOTHETARANGE",twoThetaRange, 8);
    }
    private boolean cleandone = false;
    /**
     * Runs once; later calls return at once. Afterwards any setter that writes to the batch or
     * touches a center dereferences a null field, so the instance must not be used again.
     */
    public void cleanup() {
        if (cleandone) return;
        cleandone = true;
        sqdata = null;
        dataCenter = null;
        beamCenter = null;
        backupBeamCenter = null;
        zoomCenter = null;
        backupZoomCenter = null;
    }
 }
