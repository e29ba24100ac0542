/**
 * Fit model Ampl * Bessel(x*R, n)^2, the square of BesselModel, with the same three parameters.
 */
class BesselModelSquared extends DraggableFitModel {

	final static int NMAX=3;

	public BesselModelSquared() {
		nmax=NMAX;
		fpar = new fitParameter[nmax];
		for (int i = 0; i < nmax; i++) fpar[i] = new fitParameter();
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter",    false);
		fpar[1].initialize(this, "R",    "Scale factor, multiplies q in argument", false);
		fpar[2].initialize(this, "n",   "Order of Function (integer)",       false);
		modelName = "Bessel Squared";
		shortModelName = "BessSq";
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
		double x=dp.x;
		if (useQForIndependent) x=dp.q;
		double modl=fpar[0].pb*rawModel(x);
		dp.m=modl;
		return modl;
	}

	protected double rawModel(double x) {
		double b = Bessel.getValue(x * fpar[1].pb, fpar[2].pb);
		return b * b;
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
