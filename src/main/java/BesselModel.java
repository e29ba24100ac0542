/**
 * A three-parameter fit model that computes Ampl × Bessel.getValue(x·R, n), where x is the data
 * point's x or, when useQForIndependent is set, its q. model stores the result in dp.m and also
 * returns it; an ArithmeticException yields 0. Dragging control points and setting defaults go to
 * inherited Bessel helper methods, and calcIntIntensity and calcIntEb do nothing.
 */
class BesselModel extends DraggableFitModel {

	final static int NMAX=3;

	public BesselModel() {
		nmax=NMAX;
		fpar = new fitParameter[nmax];
		for (int i = 0; i < nmax; i++) fpar[i] = new fitParameter();
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter",    false);
		fpar[1].initialize(this, "R",    "Scale factor, multiplies q in argument", false);
		fpar[2].initialize(this, "n",   "Order of Function (integer)",       false);
		modelName = "Bessel";
		shortModelName = "Bess";
		plotControlPoint = new PlotControlPoint[1];
		plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusRadius());
	}

	public boolean badSimultaneousVariedParameters() {
		return false;
	}
	public String getSimultaneousParameterExplanation() {
		return null;
	}
	public double model(dataPoint dp,boolean deriv) {
		double modl=0;
		double x=dp.x;
		if (useQForIndependent) x=dp.q;
		try{
			modl=fpar[0].pb*rawModel(x);
		}
		catch (ArithmeticException e) {
			modl = 0.0;
		}
		dp.m=modl;
		return modl;
	}
	
	protected double rawModel(double x) {
		// For example, R = 2 and x = 0.5 pass the argument 1.0 together with the order n.
		return Bessel.getValue(x * fpar[1].pb, fpar[2].pb);
	}
	
	
	public void calcIntIntensity() {
	}
	
	public void calcIntEb(double stderr) {
	}

	public boolean getRequiresRadial() {
		return false;
	}
	
	public void controlPointChanged(int index,double fitval) {
		besselControlPointChanged(index,fitval);
	}
	
	public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
		besselSetDefaultValue(spi);}
	public void setControlPointsFromParameters() {besselSetControlPointsFromParameters();	}
	
}
