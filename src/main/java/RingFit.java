import java.awt.geom.Point2D;

abstract class RingFit extends fitModel {

	protected static final int NBASE = 5;
	protected int nRing;
	protected SqData sqdata;

	// parameters are the NBASE base parameters, then one for each ring
	public RingFit(int nr, SqData sqd) {
		super();
		if (nr < 1)
		nr = 1;
		nRing = nr;
		sqdata = sqd;
		nmax = NBASE + nRing;
		fpar = new fitParameter[nmax];
		for(int i=0; i<nmax; i++) {
			fpar[i] = new fitParameter();
		}
		initializeParameters();
	}
	
	abstract protected void initializeParameters();

	// squared difference between the ring's q parameter and the point's q
	public double model(dataPoint dp, boolean deriv) {
		// Runs before recalc on every evaluation, so q reflects the current parameters.
		setParameterValues();
		sqdata.recalc();
		// extraX[1] carries the ring index, rounded. Ring 2 uses fpar[7]. extraX[0] is the second
		// pixel coordinate.
		final int whichRing = (int)Math.round(dp.extraX[1]);
		final double modl = fpar[NBASE+whichRing].pb - sqdata.getQ(new Point2D.Double(dp.x,dp.extraX[0]));
		dp.m = modl*modl;
		return dp.m;
	}
	
	abstract protected void setParameterValues();
	
	public void calcIntIntensity() {}
	public void calcIntEb(double stderr) {}
	public void cleanup() {
		sqdata = null;
	}

   
}
