/**
 * Model for a fractal aggregate of balls in rayleigh approximation
*/
class FractalAggregateModel extends DraggableFitModel {
    
    /**
     * This is the maximum possible number of parameters
     *
     */
    static final int NMAX=4;
    
    /**
     * Construct a model
     */
    public FractalAggregateModel() {
        nmax=NMAX;
        fpar=new fitParameter[nmax];
        nmax=4;
        fpar=new fitParameter[nmax];
        String xiString="Xi";
        for (int i=0;i<nmax;++i) fpar[i]=new fitParameter();
        fpar[0].initialize(this,"Ampl","Amplitude Parameter",false);
        fpar[1].initialize(this,"Radius","Ball Radius (inverse units from q)",false);
        fpar[2].initialize(this,"Dim","Dimension",false);
        fpar[3].initialize(this,xiString,"Cutoff Length",false);
        modelName="Fractal Aggregate";
        shortModelName="FracAg";
        plotControlPoint=new PlotControlPoint[2];
        plotControlPoint[0]=new PlotControlPoint(0,this,namePlusAmplPlusRadius());
        plotControlPoint[1]=new PlotControlPoint(1,this,shortModelName+" "+xiString);
    }
    

    /**
      * if the simultaneous fitting has a bad function of parameters defined, return true.
      */
    public boolean badSimultaneousVariedParameters() {
        return false;
    }

    /**
      * If the model does not allow simultaneous variation of particular parameters,
      * return an explanation.
      */
    public String getSimultaneousParameterExplanation() {
        return null;
    }
            
        
    /**
     * evaluate and return the model, as well as any
     * derivatives.
     * in this case there are no derivatives.
     */
    public double model(dataPoint dp,boolean deriv) {
        double modl=0.0;
        double x=dp.x;
        if (useQForIndependent) x=dp.q;
        // A zero amplitude skips rawModel entirely, and the model is 0.
        if (fpar[0].pb!=0.0)
            modl=fpar[0].pb*rawModel(x);
        dp.m=modl;
        return modl;
    }

     /**
         * evaluate the model without the overall scaling factor
         * for returning scaled and fit values.
         * Note that the xvalue may be either in q or x and must be the same as
         * called in model() using the global parameter useQForIndependent.
         */
    protected double rawModel(double x) {
        double dim=fpar[2].pb;
        // Dimensions outside [2, 6] give a flat value of 1.0.
        if (dim <2.0 || dim >6.0) return 1.0;
        double qr=Math.abs(x*fpar[1].pb);
        // Guards the divisions by qxi below and keeps the denominator away from zero.
        if (qr<1.0e-10) return 1.0;
        double qxi=Math.abs(x*fpar[3].pb);
        if (qxi<1.0e-10) return 1.0;
        // Denominator (qR)^D * (1 + 1/(q xi)^2)^((D-1)/2).
        double denom=Math.pow(qr,dim)*Math.pow(1+1/qxi/qxi,0.5*(dim-1.0));
        if (denom < 1.0e-10) return 1.0;
        // Structure factor S = 1 + D*Gamma(D-1)*sin((D-1)*atan(q xi))/denominator. It scales the
        // single-ball term.
        double sfact=1.0+dim*gammafunction(dim-1.0)/denom*Math.sin((dim-1.0)*Math.atan(qxi));
        return rayleigh2(qr)*sfact;
    }
    
    /**
     * Calculate the gamma function using a lanczos approximation
     */
    private double gammafunction(double x) {
        // g value and possible p values
        double[] p=new double[]{
        0.99999999999980993, 676.5203681218851, -1259.1392167224028,
        771.32342877765313, -176.61502916214059, 12.507343278686905,
        -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};
        int g=7;

        // take care of troublesome arguments
        if (x<=0.01) return gammafunction(0.01);
        // Arguments are limited to [0.01, 20] by evaluating at the bound. From rawModel, D-1
        // always lies in [1, 5].
        if (x>=20.0) return gammafunction(20.0);
        if (x<0.5)
        return Math.PI/(Math.sin(Math.PI*x)*gammafunction(1-x));
        x=x-1;
        double a=p[0];
        double t=x+g+0.5;
        for (int i=1;i<p.length;++i) {
            a+=p[i]/(x+i);
        }
        // Lanczos sum with g = 7 and nine coefficients, evaluated for x-1.
        return Math.sqrt(2*Math.PI)*Math.pow(t,x+0.5)*Math.exp(-t)*a;
    }

    /**
     * Calculate the integrated intensity for a peak.
     */
    public void calcIntIntensity() {
    }

    /**
     * calculate the error for the integrated intensity.
     */
    public void calcIntEb(double stderr) {
    }

    /**
     * find whether this model wants to have the scattering
     * vector already divided by 4*pi*s.
     */
    public boolean getRequiresRadial() { return true; }

    /**
     * take action based on a control point getting changed by a drag
     */
    public void controlPointChanged(int index,double fitval) {
        shapeControlPointChanged(index,fitval);
        if (index==1) {
            double x=0.0;
            if (useQForIndependent) {
                x=plotControlPoint[index].getQValue();
            }
            else {
                x=plotControlPoint[index].getUnScaledX();
            }
            if (x!=0.0) {
                // Dragging control point 1 sets the cutoff length to 1.5 over its position. A
                // position of 0.01 gives xi = 150.
                fpar[3].setValue(1.5/x);
            }
        }
    }
            
    /**
    * set the default parameter(s) based on the current plot display.
    */
    public void setDefaultValue(int index,int nsubmodel,SqPlotImage spi) 
    {
        setPlotRange(spi);
        if (plotRange==null) return;
        fpar[0].setValue(0.3*plotRange.y+0.7*plotRange.height);
        fpar[1].setValue(0.1*getLengthScale(plotRange,fpar[1].pb));
        fpar[2].setValue(2.5);
        // The default cutoff length is seven ball radii.
        fpar[3].setValue(fpar[1].pb*7);
        setControlPointsFromParameters();
    }

   /**
    * set control points based on parameters.
    */
    public void setControlPointsFromParameters() {
        shapeSetControlPointsFromParameters();
        if (fpar[3].pb!=0.0) {
            // Inverse of controlPointChanged: a cutoff length of 150 puts the point at 0.01.
            plotControlPoint[1].setX(1.5/fpar[3].pb);
        }
    }

}
