// Ellipsoid model.
// The free parameters are:
//   0: Overall Amplitude
//   1: Ball Radius
//   2: Aspect Ratio
//   3: Radius Dispersion
class EllipsoidModel extends AngleIntegrator {
    /**
     * The qR value that bareIntegrationFunction sets and integrationFunction reads during each
     * adaptiveIntegrate call.
     */
    private double qr = 0.0;
    static final int NMAX = 4;
    
    public EllipsoidModel() {
        nmax = NMAX;
        fpar = new fitParameter[nmax];
        for ( int i = 0; i < nmax; ++i ) {
            fpar[i] = new fitParameter();
        }
        fpar[0].initialize( this, "Ampl", "Amplitude Parameter", false );
        fpar[1].initialize( this, "Radius", "Ball Radius (inverse units from q)", false );
        fpar[2].initialize( this, "Ratio", "Aspect Ratio", false );
        fpar[3].initialize( this, "Dispersion", "Radius Dispersion (Sigma)", false );
        modelName = "Ellipsoid";
        shortModelName = "Ellp";
    }
    
    @Override
    public double model( dataPoint dp, boolean deriv ) {
        double modl = 0.0;
        double x = dp.x;
        if ( useQForIndependent ) {
            x = dp.q;
        }
        // A zero amplitude returns 0 without evaluating the integral.
        if ( fpar[0].pb != 0.0 ) {
            modl = fpar[0].pb*rawModel( x );
        }
        // The result is also stored on the data point.
        dp.m = modl;
        return modl;
    }
    
    @Override
    public boolean badSimultaneousVariedParameters() {
        return false;
    }
    
    @Override
    public String getSimultaneousParameterExplanation() {
        return null;
    }
    
    @Override
    protected double rawModel( double x ) {
        // Passes q times the radius and the absolute value of q times the dispersion as the
        // leading arguments of logNormalIntegrate.
        return logNormalIntegrate( x*fpar[1].pb, Math.abs( x*fpar[3].pb ), 1.0 );
    }
    
    @Override
    protected double bareIntegrationFunction( double x ) {
        // A negative qR gives 0 without integrating.
        if ( x < 0 ) {
            return 0.0;
        }
        qr = x;
        // Integrates integrationFunction over theta from 0 to pi/2.
        return adaptiveIntegrate( 0, Math.PI/2 );
    }
    
    @Override
    double integrationFunction( double theta ) {
        double costheta = Math.cos( theta );
        double sintheta = Math.sin( theta );
        double v = fpar[2].pb;
        
        // Scales qR by the aspect ratio's effect at this angle: ratio 2 gives a factor of 1 at
        // theta 0 and 2 at pi/2.
        double arg = Math.sqrt( costheta*costheta + v*v*sintheta*sintheta );
        // Squared Rayleigh amplitude at the effective radius for this angle,
        // weighted by cos(theta).
        return rayleigh2( qr*arg )*costheta;
    }
    
    @Override
    public void calcIntIntensity() {
    }
    
    @Override
    public void calcIntEb( double stderr ) {
    }
    
    @Override
    public boolean getRequiresRadial() {
        return true;
    }
    
    /**
     * Dragging has no effect on this model's parameters.
     */
    @Override
    public void controlPointChanged( int index, double fitval ) {
    }
    
    /**
     * Sets the amplitude 30% of the way from ymin to ymax, the radius from getLengthScale, the
     * ratio to 2 and the dispersion to 1/50 of the radius; no control points are moved.
     */
    @Override
    public void setDefaultValue( int index, int nsubmodel, SqPlotImage spi ) {
        setPlotRange( spi );
        if ( plotRange == null ) {
            return;
        }
        fpar[0].setValue( 0.7*plotRange.y + 0.3*plotRange.height );
        fpar[1].setValue( getLengthScale( plotRange, fpar[1].pb ) );
        fpar[2].setValue( 2.0 );
        fpar[3].setValue( fpar[1].pb / 50.0 );
    }
    
    @Override
    public void setControlPointsFromParameters() {}
}
