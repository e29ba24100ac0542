/**
 * Computes a core-shell sphere scattering model with log-normal radius dispersion, driven by six
 * parameters: amplitude, core radius, core density, shell radius, shell density and dispersion.
 * model scales rawModel by the amplitude. rawModel loads the shell-to-core radius ratio, both
 * densities and q into fields that bareIntegrationFunction reads, so rawModel must run before that
 * function is used. A single control point sits at 1.5 over the geometric mean radius; dragging it
 * rescales the amplitude and moves both radii.
 */
class CoreShellModel extends LogNormalIntegrator {

    static final int NMAX = 6;
    private double coreDensity = 1.0;
    private double shellDensity = 0.8;
    private double radiusRatio = 1.1;
    private double qToUse;


    public CoreShellModel() {
        nmax = NMAX;
        fpar = new fitParameter[nmax];
        for (int i = 0; i < nmax; i++) {
            fpar[i] = new fitParameter();
	}
        fpar[0].initialize(this, "Ampl", "Amplitude Parameter",false);
        String core = "Core";String radius = " Radius";String density = " Density";String shell = "Shell";
        String dontvary = " (do not vary amplitude and both densities)";
        fpar[1].initialize(this, "Rcore", ""+core+radius,false);
        fpar[2].initialize(this, ""+core+density, ""+core+density+dontvary,false);
        fpar[3].initialize(this, "Rshell", ""+shell+radius,false);
        fpar[4].initialize(this, ""+shell+density, ""+shell+density+dontvary,false);
        fpar[5].initialize(this, "Dispersion", "Radius Dispersion (Sigma)",false);

        modelName = "Core-Shell"; shortModelName = "CShell";
        plotControlPoint = new PlotControlPoint[1];
        plotControlPoint[0] = new PlotControlPoint(0, this, ""+namePlusAmpl()+","+"sqrt(Rs * Rc)");
    }

    public double model(dataPoint dp, boolean deriv) {
        double modl = 0.0;
        // The reset to 1.1 matters only when the core radius is near zero, because rawModel
        // otherwise recomputes the ratio as Rshell / Rcore.
        radiusRatio = 1.1;
        double x = dp.x; if(useQForIndependent) x = dp.q;
        modl = 0.0;
        if (fpar[0].pb == 0.0) {
            //skip adding zeros
        } else {
           modl += fpar[0].pb * rawModel(x);
        }
        dp.m = modl;
        return modl;
    }

    public boolean badSimultaneousVariedParameters(){
        // amplitude and both densities scale the model together, so they can't all be varied
        if(fpar[0].pfit && fpar[2].pfit && fpar[4].pfit) return true;
        return false;
    }

    public String getSimultaneousParameterExplanation(){
        return "Cannot simultaneously fit amplitude and both densities, at least one must be fixed";
    }

    protected double rawModel(double x) {
        if (Math.abs(fpar[1].pb) > 1.e-20) {
            radiusRatio = fpar[3].pb / fpar[1].pb;
        }

        coreDensity = fpar[2].pb;
        shellDensity = fpar[4].pb;
        qToUse = x;
        // The log-normal centre is q times the core radius and the width is q times the
        // dispersion, made nonnegative; for example q 0.1, Rcore 50 and sigma 1 give 5 and 0.1.
        return logNormalIntegrate(x * fpar[1].pb, Math.abs(x * fpar[5].pb),  1.0);
    }
    
    protected double bareIntegrationFunction(double x) {
        if (x < 0.0 || qToUse < 0.0) return 0.0;
        // x is q times a core radius, so dividing by q recovers that radius, and the shell radius
        // follows by scaling with the ratio.
        double rCore = x / qToUse;
        double rShell = radiusRatio * rCore;
        // The amplitude adds a full sphere at shell density to the core at the core-minus-shell
        // density contrast, each weighted by its cubed radius. Squaring it gives the intensity.
        double f = (rShell * rShell * rShell * shellDensity * rayleigh(radiusRatio * x) + rCore * rCore * rCore * (coreDensity - shellDensity) * rayleigh(x));

        return f * f;
    }

    public void calcIntIntensity() {}

    public void calcIntEb(double stderr) {}

    public boolean getRequiresRadial() {return true;}


    public void controlPointChanged(int index, double fitval) {
        double x = 0;  if(useQForIndependent) x = plotControlPoint[index].getQValue(); else x = plotControlPoint[index].getUnScaledX();
        double rawm = rawModel(x);
        double dy = plotControlPoint[index].getUnScaledY() - fitval;
        switch (index) {

        case 0:
            if (rawm > 1.e-20) {
	       fpar[0].setValue(fpar[0].pb + (dy / (rawm)));
            }

            if (x != 0.0 && Math.abs(fpar[1].pb) > 1.e-20 && Math.abs(fpar[3].pb) > 1.e-20) {
	        radiusRatio = fpar[3].pb / fpar[1].pb;
	
                // Places the geometric mean radius at 1.5 / x, so a control point dragged to x =
                // 0.03 gives a mean radius of 50.
                setRadiusValues(1.5/x);

            }

            break;

        }
    }

    private void setRadiusValues(double avgR){
        // The radii keep avgR as their geometric mean and radiusRatio as their ratio: avgR 50 with
        // ratio 1.1 gives Rcore about 47.67 and Rshell about 52.44.
        fpar[1].setValue(avgR / Math.sqrt(radiusRatio));
        fpar[3].setValue(fpar[1].pb * radiusRatio);
    
    }

    public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
        setPlotRange(spi);
        if (plotRange == null) return;
        if (plotRange.width != 0) {

            radiusRatio = 1.1;
   
            setRadiusValues(getLengthScale(plotRange, 1.0));

            fpar[2].setValue(1.0);
            fpar[4].setValue(0.8);
            fpar[5].setValue(fpar[1].pb/50);
            double xthird = plotRange.x + plotRange.width/3;
            // A near-zero sample position is replaced by 0.1, and a tiny raw model value by 1.0,
            // so the amplitude division stays finite.
            if (xthird < 1.e-5) xthird = 0.1;
            double rawm = rawModel(xthird);
            if (rawm < 1.e-5) rawm = 1.0;
            fpar[0].setValue((0.7 * plotRange.y + 0.3 * plotRange.height)/rawm);
        }

        setControlPointsFromParameters();
    }

    public void setControlPointsFromParameters() {
        // The point starts near the left of the plot range and moves to 1.5 over the geometric
        // mean radius when both radii are positive, matching controlPointChanged.
        plotControlPoint[0].setX(0.97 * plotRange.x + 0.03 * plotRange.width);
        if (fpar[1].pb > 0.0 && fpar[3].pb > 0.0) {
            double avgR = Math.sqrt(fpar[1].pb * fpar[3].pb);
            plotControlPoint[0].setX(1.5/avgR);
        }
    }
}
