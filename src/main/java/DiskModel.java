/**
 * Fit model for the thin-disk form factor, with two parameters: an amplitude and a radius. model
 * reads dp.q or dp.x depending on useQForIndependent, scales rawModel by the amplitude and stores
 * the result in dp.m. The single plot control point is tied to amplitude and radius, and its
 * changes, defaults and sync are handed to the inherited shape helpers.
 */
class DiskModel extends DraggableFitModel {

    static final int NMAX = 2;
    public DiskModel() {

        nmax = NMAX;  //no. of params
        fpar = new fitParameter[nmax];
        for (int i = 0;i<nmax;i++)
            fpar[i] = new fitParameter();
        fpar[0].initialize(this,"Ampl","Amplitude Parameter",false);
        fpar[1].initialize(this,"Radius","Radius of Disk",false);
        modelName = "ThinDisk";
        shortModelName = "Disk";
        plotControlPoint = new PlotControlPoint[1];
        plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusRadius());
    }

    @Override
    public boolean badSimultaneousVariedParameters() {
        return false;
    }

    @Override
    public String getSimultaneousParameterExplanation() {
        return null;
    }


    public double model(dataPoint dp, boolean deriv) {

        double modl=0.0;
        double x = dp.x;
        if (useQForIndependent) x = dp.q;
        // A zero amplitude skips the form-factor evaluation and leaves the model at 0.
        if (fpar[0].pb !=0.0) {
            modl = fpar[0].pb*rawModel(x);
        }
        dp.m=modl;
        return modl;
    }

    @Override
    protected double rawModel(double x) {

        double qrr = Math.abs(x*fpar[1].pb);
        double qrsquared = qrr*qrr;
        // Below qR = 0.01 the series avoids dividing by the tiny qR²; qR = 0.005 gives 1 −
        // 0.0000042 ≈ 0.999996.
        if(qrr < 0.01)
        {
            //small-argument series expansion of the thin disk form factor
            return(1.0 - qrsquared/6.0 + qrsquared*qrsquared/72.0);
        }
        else
        {   //closed form using the Bessel function J1
            return( 2.0*(1.0-2.0*Bessel.besselOneXOverX(2.0*qrr))/(qrsquared));
        }
    }
    
    public void calcIntIntensity() {};
    public void calcIntEb(double stderr) {};

    @Override
    public boolean getRequiresRadial() {
        return true;
    }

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
