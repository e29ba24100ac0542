/**
 * Fit model for a thin rod: the amplitude times a rod form factor of x times the rod length. x is
 * the point's q when useQForIndependent is set. It has two parameters and one plot control point,
 * whose dragging and default values are delegated to the parent's shape helpers. It places no
 * restriction on varying parameters together and computes no integrated intensity.
 */
class RodModel extends DraggableFitModel {

	static final int NMAX = 2;

	public RodModel() {
		super();
		nmax = NMAX;
		fpar = new fitParameter[nmax];
		final String lengthString  = new String("Length of Rod");
		final String shortLengthString = new String("Length");

		for(int i=0; i<nmax; i++) {
			fpar[i] = new fitParameter();
		}
		fpar[0].initialize(this,"Ampl","Amplitude Parameter",false);
		fpar[1].initialize(this,shortLengthString,lengthString,false);
		modelName = new String("ThinRod");
		shortModelName = new String("Rod");
		plotControlPoint = new PlotControlPoint[1];
		plotControlPoint[0] = new PlotControlPoint(0,this,namePlusAmpl()+","+shortLengthString);
	}

	@Override
	public boolean badSimultaneousVariedParameters () {
		return false;
	}

	@Override
	public String getSimultaneousParameterExplanation() {
		return null;
	}
	
	// amplitude times the thin rod form factor
	public double model(dataPoint dp, boolean deriv) {
		double modl = 0.;
		double x = dp.x;
		if(useQForIndependent )x = dp.q;
		// A zero amplitude skips the form factor and yields 0.
		if(fpar[0].pb != 0.) modl =  fpar[0].pb * rawModel(x);
		dp.m = modl;
		return dp.m;

	}
	
	protected double rawModel(double x) {
		// x and the length enter only through their product, so doubling the length has the same
		// effect as doubling x.
		final double qh = x*fpar[1].pb;
		final double sx = sinXOverX(qh/2.);
		return 2.*si(qh) - sx*sx;
	}
	


	@Override
	public void calcIntIntensity() {}
	@Override
	public void calcIntEb(double stderr){}

	@Override
	public boolean getRequiresRadial() {return true;}
		
	@Override
	public void controlPointChanged(int index, double fitval) {
		shapeControlPointChanged(index, fitval);
	}
	@Override
	public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
		shapeSetDefaultValue( spi);
	}

	@Override
	public void setControlPointsFromParameters() {
		shapeSetControlPointsFromParameters();
	}

}// end class
