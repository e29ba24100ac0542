import java.awt.geom.Point2D;

/**
* Fiber diffraction mapping between pixel (I,J) and (Qx,Qy), with a uniform q spacing per pixel
* measured from the beam center.
*/

public class FiberCalculator extends QspaceCalculator
{
	private double fraserDq; // q spacing per pixel

	public FiberCalculator(SqData parent, DiffractionParameters params)
	{
		super(parent, params);

		lastThetaPoint.setLocation(nowherePoint); // WILL *FORCE* A RECALC NEXT IJtoQxQy CALL.
		lastQxQyPoint.setLocation(nowherePoint);  // PROPERLY ASSUME DATA IS BAD/FILE CLOSED
		
		// only thing needed in derived class
		fraserDq=2*diffractionParameters.getQRange()/curSize;
	}

	@Override
	public Point2D getIJFromQxQy(double qx, double qy, boolean isFileReadable)
	{
		// The point (-1,-1) lies off the detector, so isQxQyOnDetector reports false.
		if (!isFileReadable) return new Point2D.Double(-1, -1);
		recalc();
		
		// J grows downward, so qy is subtracted from the beam center row.
		double y,x;
		beamCen = diffractionParameters.getBeamCen();
		// floor picks the pixel that contains q. For example, qy 0.0025 at 0.001 per pixel lands 2
		// rows above the beam center.
		y = beamCen.getY()-Math.floor(qy/fraserDq);
		x = beamCen.getX()+Math.floor(qx/fraserDq);
		return new Point2D.Double(x,y);		
	}
	
	@Override
	public Point2D getQxQy(Point2D ij, boolean isFileReadable)
	{
		if(!isFileReadable) 
		{
			lastQxQyPoint.setLocation(nowherePoint); 
			oldgetQxQy.setLocation(-1,-1);
			lastThetaPoint.setLocation(nowherePoint);
			return oldgetQxQy;
		}

		recalc();
		if(ij.equals(lastQxQyPoint)) return oldgetQxQy;
				
		beamCen = diffractionParameters.getBeamCen();
		// Returns the shared oldgetQxQy, which the next call overwrites. Callers that keep the
		// value must copy it.
		oldgetQxQy.setLocation((ij.getX()-beamCen.getX())*fraserDq, (beamCen.getY()-ij.getY())*fraserDq);
		return oldgetQxQy;
	}

	// Only the data size and q range matter for this mapping.
	@Override
	public void recalc(boolean enableChecking)
	{
		// With checking off, the previous size and spacing stay in use.
		if(!enableChecking) return;
		curSize = sqdata.getSize();
		fraserDq=2*diffractionParameters.getQRange()/curSize;
		return;
	}

	// this implementation is to avoid censoring of data points by peculiarities of other spaces in the class
	@Override
	public boolean isQxQyOnDetector(double qx, double qy, double datasize, boolean isFileReadable) //pure-fiber specific implementation
	{
		Point2D point = getIJFromQxQy(qx, qy, isFileReadable);
		if((point.getX()<0)||(point.getY()<0)||(point.getX()>=datasize)||(point.getY()>=datasize)) return false;
		return true;
	}
}
