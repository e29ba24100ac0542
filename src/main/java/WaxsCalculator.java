import java.awt.geom.Point2D;

/**
 *Subclass of QspaceCalculator for waxs mode
 */
public class WaxsCalculator extends QspaceCalculator{
	//several parameters that should eventually be set elsewhere in code!!!
	private double cosAzimuth = 0.0;//default beamline azimuth angle 
	/**
	 * Until recalc runs, these describe a 90 degree azimuth.
	 */
	private double sinAzimuth = 1.0;//will only affect 2Theta azimuth if not zero!
	private double cosDetTth;
	private double sinDetTth;
	//other local variables
	private double sampleDetD = 1;
	/**
	 * Sign applied to sin(2Theta) in recalc; 1 leaves it unchanged.
	 */
	private double twoThetaParity = 1;
	
	/**
	 * Constructor
	 * @param parent
	 * @param wp
	 */
	public WaxsCalculator(SqData parent, DiffractionParameters wp){
		super(parent, wp);
	}//end of class constructor

	
	/**
	 * Routine that takes a (Qx, Qy) point and converts it to screen (i, j) pixel coordinates
	 * @param qx	X component of momentum transfer wave vector Q
	 * @param qy	Y component
	 * @return		(i, j) pixel location of k-space point in data field
	 */
	public Point2D getIJFromQxQy(double qx, double qy, boolean isFileReadable){
		// (-1, -1) lies off any image, so isQxQyOnDetector rejects it.
		if(!isFileReadable)return new Point2D.Double(-1, -1);
		recalc();
		double qval = carefulGetQFromQxQy(qx, qy, tki);
		double tantth = getTanTwoTheta(qval);
		double cv = diffractionParameters.getCosChiOffset();
		double sv = diffractionParameters.getSinChiOffset();
		// Undoes the chi-offset rotation and y sign flip of getQxQy: qxp and -qyp are the
		// components before that rotation.
		double qxp = qx*cv - qy*sv;
		double qyp = qy*cv + qx*sv;
		double coschi = 1.0;
		double sinchi = 0.0;
		double xyhypot = Math.sqrt(qxp*qxp + qyp*qyp);
		// At q = 0, chi is taken as 0.
		if(xyhypot > 0){
			try{
				coschi = qxp/xyhypot;
				sinchi = -qyp/xyhypot;
			}catch(ArithmeticException ae){}
		}
		//now ready to compute answer
		//These are in the rotated system, if azimuth angle != 0
		double xc = 0.0;
		double yc = 0.0;
		final double verySmall = 1E-15;
		final double veryBig = 1E20;
		// The general case divides by cos(2Theta); a detector near 90 degrees 2Theta is handled
		// separately.
		if(Math.abs(cosDetTth) > verySmall){
			double zdtantth = Math.abs(tantth*sampleDetD/
					(cosDetTth + sinDetTth*tantth*coschi));
			double xd = zdtantth*coschi;
			double yd = zdtantth*sinchi;
			xc = (xd - sinDetTth*sampleDetD)/cosDetTth;
			yc = yd;
		}else{
    		// tanchi is capped at 1E20 when qxp is near zero.
    		xc = -sampleDetD/(tantth * coschi);
      	   	double tanchi = 0.0;
      	   	if(Math.abs(qxp) < verySmall){
      	   		tanchi = veryBig;
      	   	}else{
      	   		tanchi = -qyp/qxp;
      	   	}
      	   	yc = sampleDetD*tanchi;
		}
		//now get correction for the real azimuth
		final double xb = xc*cosAzimuth + yc*sinAzimuth;
		final double yb = yc*cosAzimuth - xc*sinAzimuth;
		//and get answer
		beamCen = diffractionParameters.getBeamCen();
		final Point2D finalAnswer = new Point2D.Double(xb + beamCen.getX(),
				yb + beamCen.getY());
		return finalAnswer;
	}//end of routine getIJFromQxQy
	
	/**
	 * Routine that takes a pixel point (i, j) in the data field and converts it to
	 * momentum transfer wave vector (Qx, Qy). 
	 * @param p	(i, j) pixel coord
	 * @return (qx, qy)
	 */
	public Point2D getQxQy(Point2D p, boolean isFileReadable){
		recalc();
		if(!isFileReadable){
			// Resetting the cached point forces a fresh computation on the next readable call.
			lastQxQyPoint.setLocation(nowherePoint);
			oldgetQxQy.setLocation(-1, -1);
			return oldgetQxQy;
		}
		// Returns the shared oldgetQxQy object; a caller holding it sees it change on the next
		// call.
		if(p.equals(lastQxQyPoint)){//good, we already know the answer; get it from cache
			return oldgetQxQy;
		}
		lastQxQyPoint.setLocation(p);//this point is now the same as last point
		//Calculate new position in case it is needed
		beamCen = diffractionParameters.getBeamCen();
		final double xb = p.getX() - beamCen.getX();
		final double yb = p.getY() - beamCen.getY();
		//next correct for 2Theta azimuth if it is not zero
		final double xc = xb*cosAzimuth - yb*sinAzimuth;
		final double yc = xb*sinAzimuth + yb*cosAzimuth;
		//next correct for 2Theta angle if it is not zero
		final double xd = xc*cosDetTth + sampleDetD*sinDetTth;
		final double yd = yc;
		final double zd = sampleDetD*cosDetTth - xc*sinDetTth;
		//First evaluate needed sines and cosines, 
		double xyhypot = xd*xd + yd*yd;
		xyhypot = Math.sqrt(xyhypot);
		double qv = 0.0;
		double coschi = 0.0;
		double sinchi = 0.0;
		if(xyhypot > 0){
			try{
				// 2Theta = atan2(radius, zd) and q = tki*sin(2Theta/2); e.g. 2Theta = 60 degrees
				// gives q = tki/2.
				qv = tki*Math.sin(Math.atan2(xyhypot, zd)/2);
				coschi = xd/xyhypot;
				sinchi = yd/xyhypot;
			}catch(ArithmeticException ae){}
		}
		final double qx = qv*coschi;
		final double qy = qv*sinchi;
		final double cv = diffractionParameters.getCosChiOffset();
		final double sv = diffractionParameters.getSinChiOffset();
		oldgetQxQy.setLocation(qx*cv - qy*sv, -(qy*cv + qx*sv));
		return oldgetQxQy;
	}//end of routine getQxQy
	
	/**
	 * Routine to recompute the cached geometry if the image size or the
	 * diffraction parameters have changed
	 * @param enableChecking false to skip the check entirely
	 */
	public void recalc(boolean enableChecking){
		// recalc(false) does nothing.
		if(!enableChecking)return;
		int oldCurSize = curSize;
		curSize = sqdata.getSize();
		if(curSize == oldCurSize 
				&& diffractionParameters.parametersUnchanged())return;
		sqdata.saveChangedParameters();
		double dSize = curSize;
		double qRange = diffractionParameters.getQRange();
		// Otherwise sampleDetD keeps its previous value, 1 before the first success.
		if(diffractionParameters.tkiOK() && curSize > 0){
			try{
				tki = diffractionParameters.getTki();
				if(qRange <= 0) qRange = tki/2.0;
				// Distance in pixels at which q equals qRange half an image width from the center
				// on an untilted detector. E.g. size 1000 and qRange = tki/2: 2*asin(0.5) = 60
				// degrees, tan = 1.732, sampleDetD = 289.
				sampleDetD = dSize/(2.0*Math.tan(2.0*Math.asin(qRange/tki)));
				if(Double.isNaN(sampleDetD)) sampleDetD = dSize;
			}catch(ArithmeticException ae){
				sampleDetD = dSize;
			}
		}
		double radaz = Math.toRadians(diffractionParameters.getDetectorAzimuth());
		cosAzimuth = Math.cos(radaz);
		sinAzimuth = Math.sin(radaz);
		double radtth = Math.toRadians(diffractionParameters.getDetectorTwoTheta());
		cosDetTth = Math.cos(radtth);
		sinDetTth = twoThetaParity * Math.sin(radtth);
		// Geometry changed, so both cached points are invalidated.
		lastThetaPoint.setLocation(nowherePoint);
		lastQxQyPoint.setLocation(nowherePoint);
	}//end of routine recalc
	
	/**
	 * Tests if point (qx, qy) corresponds to one point (i, j) on the detector
	 * @param qx X component Q
	 * @param qy Y component Q
	 * @param datasize Size of image, needed for testing offset
	 * @return true if (qx, qy) on the detector
	 */
	public boolean isQxQyOnDetector(double qx, double qy, double datasize,
			boolean isFileReadable){
		//Next discard points which do not (or probably do not)
		//    correspond to pixels on the detector face. 
		Point2D p = getIJFromQxQy(qx, qy, isFileReadable);
		// Valid pixels lie in [0, datasize) on both axes.
		if(p.getX() < 0 || p.getY() < 0 
				|| p.getX() >= datasize || p.getY() >= datasize)return false;
		//have point p on face; must verify that projection of 
		//  p on the face gives same Qx, Qy value
		final Point2D qxqy2 = getQxQy(p, isFileReadable);
		//distance between computed q, p is sqrt((dx*qc/r)**2 + (dy*qc/r)**2) = 
		//  qc*sqrt(dx**2 + dy**2)/r, where r = sqrt(i**2 + j**2). 
		//In other words, distance**2 in q-space is 
		//  qc**2 * ((i*dx + j*dy)**2 + (j*dx - i*dy)**2) / (i**2 + j**2)**2
		//   = qc**2 * (dx**2 + dy**2) / (i**2 + j**2) 
		//  if 1 pixel width = qc, then the pixels in real space 
		//   and k-space can at most differ by a fraction of a pixel;
		//   set d**2 < 2 qc**2 if d is a pixel width, so value of 
		//   dx**2+dy**2 is < 2.
		if(qxqy2.distanceSq(qx, qy) > 2.0)return false;
		return true;
	}//end of routine isQxQyOnDetector

}//end of class WaxsCalculator
