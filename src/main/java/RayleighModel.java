/**
 * Fits an amplitude times a log-normal integration built on rayleigh2, using three parameters:
 * amplitude, radius and dispersion. rawModel passes x*Radius and |x*Dispersion| to
 * logNormalIntegrate, and bareIntegrationFunction supplies rayleigh2 evaluated at |x|. A zero
 * amplitude gives 0 without integrating, and x is q when useQForIndependent is set. The control
 * point response, the defaults and the control point placement all go to the base class's shape
 * helpers.
 */
class RayleighModel extends LogNormalIntegrator {
    static final int NMAX = 3;

    public RayleighModel() {
	nmax = NMAX;
        fpar = new fitParameter[nmax];
        // init members of fpar, they are null unless this is done
        for(int i=0;i<nmax;i++) fpar[i] = new fitParameter();

	fpar[0].initialize(this,"Ampl","Amplitude Parameter",false);
        fpar[1].initialize(this,"Radius","Ball Radius (inverse units from q)",false);
        fpar[2].initialize(this,"Dispersion","Radius Dispersion (Sigma)",false);
        modelName = "Rayleigh";
        shortModelName = "Rayl";
	plotControlPoint = new PlotControlPoint[1];
        plotControlPoint[0] = new PlotControlPoint(0,this,namePlusAmplPlusRadius());
    }
    
    @Override
    public boolean badSimultaneousVariedParameters() { return false; }
    @Override
    public String getSimultaneousParameterExplanation() { return null; }

    @Override
    public double model(dataPoint dp, boolean deriv) {
	double modl=0.0;
	double x = dp.x;
	if(useQForIndependent) x = dp.q;

        if(fpar[0].pb != 0.0)
            modl = fpar[0].pb * rawModel(x);

	dp.m = modl;
	return modl;
    }
    
    @Override
    protected double rawModel(double x) {
        return logNormalIntegrate(x*fpar[1].pb,Math.abs(x*fpar[2].pb),1.0);
    }

    
    @Override
    protected double bareIntegrationFunction(double x) {
        return rayleigh2(Math.abs(x));
    }
    
    @Override
    public boolean getRequiresRadial() { return true; }

    @Override
    public void calcIntIntensity() { }
    
    @Override
    public void calcIntEb(double stderr) { } 

    @Override
    public void controlPointChanged(int index, double fitval) {
        shapeControlPointChanged(index, fitval);
    }

    @Override
    public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
        shapeSetDefaultValue(spi);
    }

    @Override
    public void setControlPointsFromParameters() {
        shapeSetControlPointsFromParameters();
    }

}
