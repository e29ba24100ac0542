/**
 * Fits amplitude times the Guinier form exp(-(x*RG)^2/3), where x is q when useQForIndependent is
 * set and dp.x otherwise. model also stores the result in dp.m. rawModel returns 1 for exponents
 * below 0.00001 and 0 above 100. One control point ties both parameters together: it sits at x =
 * 1.7/RG. Dragging it to x sets RG to 1.7/x and adds to the amplitude the vertical miss divided by
 * the raw curve value at x under the old RG. At that point the raw curve is exp(-1.7^2/3) =
 * exp(-0.963), about 0.38, whatever RG is. The defaults put the point a third of the way across
 * the plot and choose the amplitude so the curve passes mid-height there.
 */
class RGModel extends DraggableFitModel {

    static final int NMAX = 2;
    private static final double RQSCALEVAL = 1.7;

    public RGModel() {
	nmax = NMAX;
        fpar = new fitParameter[nmax];
        // init members of fpar, they are null unless this is done
        for(int i=0;i<nmax;i++) fpar[i] = new fitParameter();
        
	fpar[0].initialize(this,"Ampl","Amplitude Parameter",false);
        fpar[1].initialize(this,"RG","Radius of Gyration",false);
        modelName = "Radius-Gyration";
        shortModelName = "Rad-gyr";
        
	plotControlPoint = new PlotControlPoint[1];
	plotControlPoint[0] = new PlotControlPoint(0,this,namePlusAmplPlusR());
    }

    @Override
    public double model(dataPoint dp, boolean deriv) {
	double modl=0.0;
	double x = dp.x;
	if(useQForIndependent) x = dp.q;
	modl = fpar[0].pb * rawModel(x);
	dp.m = modl;
	return modl;
    }

    @Override
    public boolean badSimultaneousVariedParameters() { return false; }
    @Override
    public String getSimultaneousParameterExplanation() { return null; }

    @Override
    protected double rawModel(double x) {
        double arg = (x*fpar[1].pb);
        arg = (arg*arg)/3.0;
        if(arg<0.00001) return 1.0;
        if(arg>100.0) return 0.0;
	return Math.exp((-arg));
    }

    @Override
    public void calcIntIntensity() {
    }
    
    @Override
    public void calcIntEb(double stderr) {
    }
    
    @Override
    public boolean getRequiresRadial() { return true; }
    
    @Override
    public void controlPointChanged(int index, double fitval) {
        double x = 0.0;
        if(useQForIndependent) {
            x = plotControlPoint[index].getQValue();
        } else {
            x = plotControlPoint[index].getUnScaledX();
        }
        double m = rawModel(x);
        double dy = plotControlPoint[index].getUnScaledY() - fitval;
        switch(index) {
            case 0: // the one control point
                if(Math.abs(m)>1.e-20) fpar[0].setValue(fpar[0].pb + dy/m);
                if(x>1.0e-20) fpar[1].setValue((RQSCALEVAL/x));
                break;
            default: break;
        }
    }

    @Override
    public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
        setPlotRange(spi);
        if(plotRange==null) return;
        double xthird = plotRange.x + plotRange.width/3.0;
        if(xthird < 1.0e-5) xthird = 0.1;
        fpar[1].setValue(RQSCALEVAL/xthird);
        if(fpar[1].pb < 1.0e-5) fpar[1].setValue(1.0);
        fpar[0].setValue((plotRange.y + 0.5*plotRange.height)/rawModel(xthird));
    }
    
    @Override
    public void setControlPointsFromParameters() {
        if(fpar[1].pb != 0.0)
            plotControlPoint[0].setX(RQSCALEVAL/fpar[1].pb);
    }    

} //RGModel
