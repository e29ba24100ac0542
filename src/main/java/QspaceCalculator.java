import java.awt.geom.Point2D;

/**
 * Base class for the conversions between Q space and image space.
 * Subclasses supply the actual mapping between pixel positions and Qx/Qy.
 */
public abstract class QspaceCalculator {

    /** Helper for matrix and math functions. */
    protected SqMath sqmath;
    /** Parameters used for the q and theta conversions. */
    protected DiffractionParameters diffractionParameters;
    /** Passed to recalc(boolean) by recalc(); default true. */
    protected boolean recalcChecking = true;
    /** Current size; -1 until set. */
    protected int curSize = -1;
    /** The data this calculator works on. */
    protected SqData sqdata;
    /** This point is just some point that's nowhere on the detector. */
    protected Point2D nowherePoint = new Point2D.Double(-1000, -1000);
    /** The last value returned by getTheta. */
    protected double oldgettheta = -1;
    /** The point of the last getTheta call. */
    protected Point2D lastThetaPoint = new Point2D.Double(-1000, -1000);
    /** The last point used for a QxQy calculation. */
    protected Point2D lastQxQyPoint = new Point2D.Double(-100000, -100000);
    /** The last QxQy value calculated. */
    protected Point2D oldgetQxQy = new Point2D.Double(-1, -1);
    /** Divisor of q in getTanTwoTheta. */
    protected double tki = 1.d;
    /** Companion value to tki. */
    protected double tkiot = 1.d;
    /** The point on the screen where the beam center sits. */
    protected Point2D beamCen;
    /** Factor used to keep q just below a given maximum. */
    private static final double fourNines = 0.9999;

    /**
     * Constructor for qspace calculator, takes two things: an SqData object
     * containing the data set, and a DiffractionParameters object containing
     * the conversion parameters.
     */
    public QspaceCalculator(SqData parent, DiffractionParameters wp) {
        sqdata = parent;
        diffractionParameters = wp;
        sqmath = new SqMath();
    }

    /**
     * Returns the point (-1, -1).
     */
    public Point2D minusOnePoint() {
        return new Point2D.Double(-1, -1);
    }

    /**
     * Disables the recalculation checking mechanism.
     */
    public void disableRecalcChecking() {
        recalcChecking = false;
    }

    /**
     * Allows recalc checking again, if you have turned it off.
     */
    public void enableRecalcChecking() {
        recalcChecking = true;
    }

    /**
     * Gets the status of recalc checking, false is off, true is on.
     */
    public boolean getRecalcChecking() {
        return recalcChecking;
    }

    /**
     * Converts from q to 2theta.
     */
    public double qToTtheta(double q) {
        return diffractionParameters.qToTtheta(q);
    }

    /**
     * Converts from q to theta.
     */
    public double qToTheta(double q) {
        return diffractionParameters.qToTheta(q);
    }

    /**
     * Converts from 2theta to q.
     */
    public double tThetaToQ(double tTheta) {
        return diffractionParameters.tThetaToQ(tTheta);
    }

    /**
     * Simply return the theta for any position.
     */
    public double getTheta(Point2D p, boolean isFileReadable) {
        recalc();
        // recalc has already run. An unreadable file moves the cache key to nowherePoint and
        // returns 0, so the next readable call always recomputes.
        if (isFileReadable == false) {
            lastThetaPoint.setLocation(nowherePoint);
            oldgettheta = -1d;
            return 0d;
        }
        // Point2D.equals compares coordinates, so a repeat of the same position returns the cached
        // theta.
        if (p.equals(lastThetaPoint)) {
            return oldgettheta;
        }
        // setLocation copies the coordinates, so later changes to p by the caller do not alter the
        // cache key.
        lastThetaPoint.setLocation(p);
        oldgettheta = qToTheta(getQ(p, isFileReadable));
        return oldgettheta;
    }

    /**
     * Simply return the 2*(theta) for any position.
     */
    public double getTtheta(Point2D p, boolean isPointLegal) {
        // The flag is passed on as isFileReadable.
        return 2.0d * getTheta(p, isPointLegal);
    }

    /**
     * Returns Qy for that point in image space.
     */
    public double getQy(Point2D p, boolean isFileReadable) {
        return getQxQy(p, isFileReadable).getY();
    }

    /**
     * Returns Q for that pixel (for radial averages).
     */
    public double getQ(Point2D p, boolean isFileReadable) {
        // Unlike getTheta, this returns before recalc when the file is unreadable.
        if (isFileReadable == false) {
            return 0.d;
        }
        recalc();
        // Q is the length of the (Qx, Qy) vector.
        return getQxQy(p, isFileReadable).distance(0, 0);
    }

    /**
     * Returns the azimuthal angle Chi (in radians) for that data point.
     */
    public double getChi(Point2D p, boolean isFileReadable) {
        if (isFileReadable == false) {
            return 0.d;
        }
        recalc();
        Point2D qxqy = getQxQy(p, isFileReadable);
        // atan2 gives radians from -pi to pi, whereas getIJFromQChi and isQChiOnDetector take
        // degrees.
        return Math.atan2(qxqy.getY(), qxqy.getX());
    }

    /**
     * Returns the pixel position for a given Q and Chi (in degrees).
     */
    public Point2D getIJFromQChi(double q, double chi, boolean isFileReadable) {
        // Chi is in degrees, so q = 2 with chi = 90 gives Qx about 0 and Qy 2.
        double radChi = Math.toRadians(chi);
        return getIJFromQxQy(q * Math.cos(radChi), q * Math.sin(radChi),
                isFileReadable);
    }

    /**
     * Gives the pixel position (fractional), i and then j, for a Qx Qy
     * point.
     */
    public abstract Point2D getIJFromQxQy(double qx, double qy,
            boolean isFileReadable);

    /**
     * Tells whether a Qx Qy point lies on the detector.
     */
    public abstract boolean isQxQyOnDetector(double qx, double qy,
            double datasize, boolean isFileReadable);

    /**
     * Tells whether a Q and Chi (in degrees) point lies on the detector.
     */
    public boolean isQChiOnDetector(double q, double chi, double datasize,
            boolean isFileReadable) {
        double radChi = Math.toRadians(chi);
        return isQxQyOnDetector(q * Math.cos(radChi), q * Math.sin(radChi),
                datasize, isFileReadable);
    }

    /**
     * Recalculates, using the current recalc checking setting.
     */
    public void recalc() {
        recalc(recalcChecking);
    }

    /**
     * Here's the meat of the recalc() function.
     */
    public abstract void recalc(boolean enableChecking);

    /**
     * Returns Qx and Qy for that point in image space.
     */
    public abstract Point2D getQxQy(Point2D p, boolean isFileReadable);

    /**
     * Returns Qx for that point in image space.
     */
    public double getQx(Point2D p, boolean isFileReadable) {
        return getQxQy(p, isFileReadable).getX();
    }

    /**
     * Returns q from Qx and Qy; a value above max is replaced by
     * 0.9999 times max.
     */
    protected double carefulGetQFromQxQy(double qx, double qy, double max) {
        // For example, qx 3 and qy 4 give 5, and with max 4 the result becomes 3.9996.
        double qval = Math.sqrt(qx * qx + qy * qy);
        if (qval > max) {
            qval = fourNines * max;
        }
        return qval;
    }

    /**
     * Returns tan(2 asin(qval / tki)).
     */
    protected double getTanTwoTheta(double qval) {
        // When qval / tki is 0.5, asin gives 30 degrees and the result is tan 60, about 1.732. A
        // ratio above 1 gives NaN, and near 0.7071 the tangent grows without bound.
        return Math.tan(2.d * Math.asin(qval / tki));
    }

    private boolean cleandone = false;

    /**
     * Cleans up (removes unused references, allowing better Garbage
     * Collection).
     */
    public void cleanup() {
        // The flag makes later calls do nothing, so finalize after an explicit cleanup changes
        // nothing.
        if (cleandone) {
            return;
        }
        cleandone = true;
        sqdata = null;
        sqmath = null;
        diffractionParameters = null;
    }

    /**
     * Cleans up when garbage collected.
     */
    @Override
    protected void finalize() {
        // Runs cleanup only if it has not run already.
        cleanup();
    }
}
