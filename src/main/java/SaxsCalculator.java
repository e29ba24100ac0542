import java.awt.geom.Point2D;

/**
 * Converts between detector pixels and (qx, qy) for SAXS geometry, including detector tilt and chi
 * offset.
 */
public class SaxsCalculator extends QspaceCalculator {
private double scale = 1.0; // pixel size over detector distance
private Point2D tiltedij = new Point2D.Double();
private Point2D untilted = new Point2D.Double();
private Point2D centered = new Point2D.Double();

public SaxsCalculator(SqData parent, DiffractionParameters wp) {
super(parent, wp);
}

public Point2D getIJFromQxQy(double qx, double qy,  boolean isFileReadable){
if (!isFileReadable) return new Point2D.Double(-1.0,-1.0); //-1 and -1 are offscale.
recalc();
/* For SAS
tan(2 theta) = K (D/cos(phi)) (l/D)
= K sqrt(1-K^2 l^2 cos(phi)^2/(4 pi^2))
cos(phi) = Qx/K
so Qx=0 is a special case.
(l/d)  = scale
tan(2 theta) = scale sqrt(K^2-Qx^2)
       sin(phi) = Qy/sqrt(Qx^2+Qy^2)
           = Qy/Q
           = KQyl/(2piD) = Qy l/(2D) for small angles.
       sin(2theta)   = Q/K
 */
double qval = carefulGetQFromQxQy(qx, qy, tkiot);
// Radius in pixels, following the relation r = tan(2theta) / scale above.
double scaledval = getTanTwoTheta(qval) / scale; // sqrt is around 1 always
double sinval = 0;
double cosval = 0;

// At q = 0 the direction is undefined. sin and cos stay 0, so the result is the beam center.
if (qval > 0.0) {
    try {
	double cv = diffractionParameters.getCosChiOffset();
	double sv = diffractionParameters.getSinChiOffset();
	sinval = (qy*cv + qx*sv)/qval;
	cosval = (qx*cv - qy*sv)/qval;
    }
    catch (ArithmeticException e) {
    }
}

Point2D startp = new Point2D.Double(scaledval * cosval, -scaledval * sinval);
// qy is upside down, so ys are reversed, -scaledval in second slot

untilted = diffractionParameters.getsqtilt().untilt(startp, untilted);
beamCen = diffractionParameters.getBeamCen();
untilted.setLocation(untilted.getX() + beamCen.getX(), untilted.getY() + beamCen.getY());
return untilted;
}

/* for SAS:
tan(2theta) = scale*r
scale = l/D where D is sample to distance and l is pixel size

sin(2theta) = Q/K
so r = tan(2theta)/scale and
Q = K sin(arctan(scale r)/2)
*/

public Point2D getQxQy(Point2D p, boolean isFileReadable) {
// the returning point is reused.
if (!isFileReadable) {
    lastQxQyPoint.setLocation(nowherePoint);
    oldgetQxQy.setLocation(-1,-1);
    return oldgetQxQy;
}
recalc();
// Cached result for a repeated pixel. The returned point is reused, so callers must copy it before
// the next call.
if (p.equals(lastQxQyPoint)) return oldgetQxQy;
lastQxQyPoint.setLocation(p);
beamCen = diffractionParameters.getBeamCen();

centered.setLocation(p.getX() - beamCen.getX(), p.getY() - beamCen.getY());

tiltedij = diffractionParameters.getsqtilt().dotilt(centered,tiltedij);

double tx = tiltedij.getX();
double ty = tiltedij.getY();

double tr = tiltedij.distance(0,0);  // this is actually a radius, not a q
double qv = tki * Math.sin(Math.atan(scale * tr) / 2.0);

double sinval = 0.0;
double cosval = 0.0;

if (tr > 0.0) {
    try {
	double cv = diffractionParameters.getCosChiOffset();
	double sv = diffractionParameters.getSinChiOffset();
	sinval = (ty*cv + tx*sv)/tr;
	cosval = (tx*cv - ty*sv)/tr;
    }
    catch (ArithmeticException e) {
    }
}

oldgetQxQy.setLocation(qv * cosval, -qv * sinval);
// qy is upside down, so ys are reversed
return oldgetQxQy;
}

public void recalc(boolean enableChecking) {
if (!enableChecking) return;
int oldCurSize = curSize;
curSize = sqdata.getSize();

if ((curSize != oldCurSize) || (!diffractionParameters.parametersUnchanged())) {
    sqdata.saveChangedParameters();
    if (diffractionParameters.tkiOK() && curSize > 0) {
	try {
	    tki = diffractionParameters.getTki();
	    tkiot = tki / 2.0;
	    // Scale is chosen so that radius curSize / 2 maps exactly to QRange, since Q = tki
	    // sin(atan(scale r) / 2). For example, with curSize 1000, QRange lies 500 pixels from the
	    // center.
	    scale = 2.0 * Math.tan(2.0 * Math.asin(diffractionParameters.getQRange() / tki)) / curSize;
	    if (Double.isNaN(scale)) scale = 1.0;
	}
	catch (ArithmeticException e) {
	    scale = 1.0;
	}
    }
    // Parameters changed, so both caches are invalidated.
    lastThetaPoint.setLocation(nowherePoint);
    lastQxQyPoint.setLocation(nowherePoint);
}
return;
}

public boolean isQxQyOnDetector(double qx, double qy, double datasize, boolean isFileReadable) {
Point2D p = getIJFromQxQy(qx, qy, isFileReadable);
// The -1, -1 returned for unreadable files falls outside the image here.
if ((p.getX() < 0) || (p.getY() < 0) || (p.getX() >= datasize) || (p.getY() >= datasize)) return false;
return true;
}

}
