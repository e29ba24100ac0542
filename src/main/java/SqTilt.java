/*
 * Stores a tilt angle and an azimuth and precomputes two 2x2 matrices. dotilt shrinks a point by
 * cos(tilt) along the unit direction at the negated azimuth, and untilt applies the exact inverse.
 * parametersUnchanged compares the current values with those stored by the last
 * saveChangedParameters call.
 */
import java.awt.geom.Point2D;

public class SqTilt {
    private static final double THREESIXTY = 360;
    private static final double EIGHTYNINE = 89.9;
    /**
     * The saved values start apart from the defaults, so parametersUnchanged stays false until
     * saveChangedParameters is called.
     */
    private double tiltVal = 0, oldTiltVal = EIGHTYNINE;
    private double costilt = 1, costiltmone = 0;
    private double azimuthVal = 0, oldAzimuthVal = 1000;
    private double sinazimuth = 0, cosazimuth = 1;
    private double sin2azimuth = 0, cos2azimuth = 0;
    private double sincosazimuth = 0;
    private double tiltxx = 0,tiltxy = 0,tiltyx = 0,tiltyy = 0;
    private double untiltxx = 0,untiltxy = 0,untiltyx = 0,untiltyy = 0;
    private boolean isTiltZero = true;

    public SqTilt(double azimuth, double tilt) {
	setAzimuth(azimuth);
	setTiltVal(tilt); 
    }
    public SqTilt() {}

    public void setTiltVal(double tilt) {
	// Tilt is clamped below 90 degrees so costilt stays positive for the untilt division. At 89.9
	// degrees, untilt stretches by about 573.
	if(tilt < 0) tilt = -tilt;
	if(tilt >= 90.) tilt = EIGHTYNINE; // highest allowed tilt is 89.9 degrees
	tiltVal = tilt;
	costilt = Math.cos(Math.toRadians(tilt));
	costiltmone = costilt - 1;
	if(tiltVal == 0.) isTiltZero = true;
	else isTiltZero = false;
	// Both matrix sets depend on costilt as well as the azimuth, so they are rebuilt here with the
	// stored azimuth.
	setAzimuth(azimuthVal);
    }
    public double getTiltVal() { return tiltVal; }
    public double getAzimuth() { return azimuthVal; }
    /**
     * The loops bring the azimuth into -360 to 360 (725 becomes 5, -400 becomes -40). The sign is
     * flipped before the trigonometry.
     */
    public void setAzimuth(double az) {
	while(az > THREESIXTY) az -= THREESIXTY;
	while(az < -THREESIXTY) az += THREESIXTY;
	azimuthVal = az;
	az = -az;
	sinazimuth = Math.sin(Math.toRadians(az));
	sin2azimuth = sinazimuth*sinazimuth;
	cosazimuth = Math.cos(Math.toRadians(az));
	cos2azimuth = cosazimuth*cosazimuth;
	sincosazimuth = sinazimuth*cosazimuth;
	// rotation about z axis applied at tilted image (tilted by SqTilt):
	untiltxx = (costilt*sin2azimuth + cos2azimuth)/costilt;
	untiltxy = -costiltmone*sincosazimuth/costilt;
	untiltyy = (costilt*cos2azimuth + sin2azimuth)/costilt;
	untiltyx = -costiltmone*sincosazimuth/costilt;
	// rotation about z axis:
	tiltxx = costilt*cos2azimuth+sin2azimuth;
	tiltxy = costiltmone*sincosazimuth;
	tiltyx = costiltmone*sincosazimuth;
	tiltyy = cos2azimuth+costilt*sin2azimuth;
    }
    public boolean parametersUnchanged() {
	if(azimuthVal == oldAzimuthVal && tiltVal == oldTiltVal) return true;
	return false;
    }
    public void saveChangedParameters() {
	oldAzimuthVal = azimuthVal; oldTiltVal = tiltVal;
    }
    /**
     * Writes into the caller's utp and returns it. With zero tilt the point is copied unchanged.
     */
    public Point2D untilt(Point2D p,Point2D utp) { 
	if(isTiltZero) {
	    utp.setLocation(p);
	}
	else {
	    double x = p.getX();
	    double y = p.getY();
	    utp.setLocation(x*untiltxx + y*untiltxy,x*untiltyx+y*untiltyy);
	}
	return utp;
    }
    public Point2D dotilt(Point2D p,Point2D tip) { 
	if(isTiltZero) {
	    tip.setLocation(p);
	}
	else {
	    double x = p.getX();
	    double y = p.getY();
	    tip.setLocation(x*tiltxx + y*tiltxy,x*tiltyx+y*tiltyy);
	}
	return tip;
    }
}
