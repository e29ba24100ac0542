/**
 * A * |x - Pos|^Alpha, with the result kept between 1e-20 and 1e20.
 */
class PowerModel extends DraggableFitModel {

	static final int NMAX = 3;
	
	public PowerModel () {
		nmax = NMAX;
		fpar = new fitParameter[ nmax];
		for(int i=0;i<nmax;i++){
			fpar[i] = new fitParameter();
		}
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		fpar[1].initialize(this,"Pos","Position of Peak", false);
		fpar[2].initialize(this,"Alpha", "Power Law Exponent", false);
		modelName = "Power Law";
		shortModelName = "Power";
		plotControlPoint = new PlotControlPoint[2];
		plotControlPoint[0] = new PlotControlPoint(0,this,namePlusAmpl());
		plotControlPoint[1] = new PlotControlPoint(1,this,namePlusAlpha());
    }

	public double model ( dataPoint dp, boolean deriv ) {
		// power law = A * |x-X0|^alpha
		double modl = 0.0;	// value to be returned
		double x = dp.x;
		if(useQForIndependent)x = dp.q;
		modl = fpar[0].pb * rawModel(x);
		dp.m = modl;
		return modl;
	}	
	
	public boolean  badSimultaneousVariedParameters() { return false; }
	public String getSimultaneousParameterExplanation() { return null; }

	protected double rawModel(double x){
		double arg = Math.abs( x -  fpar[1].pb);
		double expon = fpar[2].pb;
		// A zero amplitude makes this return 0. Dragging control point 0 then cannot change the
		// amplitude.
		if( fpar[0].pb == 0) return 0.0;	// avoid messing with strange logs or undefined zeroes
		if( expon == 0) return 1.0;
		double logarg = 0.0;
		// The log of the distance is held to ±100 so that extreme distances still give a finite
		// exponent product.
		if(arg < 1e-20) {
			logarg = -100.0;	// log of tiny number
		} else if ( arg > 1e20) {
			logarg = 100.0;
		} else {
			logarg = Math.log( arg );
		}
		// clamp results that would overflow or underflow
		double multarg = expon * logarg;
		// ln(1e20) is about 46.05. A product beyond ±46 would leave [1e-20, 1e20], so the bound is
		// returned without calling pow.
		if ( multarg < -46.0 ) return 1e-20;	// 10 ^ -20
		if ( multarg > 46.0 ) return 1e20;
		double modl = Math.pow( arg, expon);
		if( modl > 1e20) modl = 1e20;
		return modl;
	}
	
	public void calcIntIntensity() {
	}

	public void calcIntEb( double stderr ) {
	}
	
	public boolean getRequiresRadial() { return false; }

	/*		Called while dragging a ControlPoint.
 			Adjusts the fitting parameter belonging to the dragged control point
 			so that the model follows the new position.
	 */
	public void controlPointChanged( int index, double fitval ) {
		double x = 0;
		if(useQForIndependent)
			x = plotControlPoint[index].getQValue();
		else
			x = plotControlPoint[index].getUnScaledX();
		double m = rawModel( x );
		double dy = plotControlPoint[index].getUnScaledY() - fitval;
		switch( index ) {
			case 0:
				// The model is linear in the amplitude. Adding dy/m moves the curve at this x by
				// dy.
				if( Math.abs(m) > 1e-20)fpar[0].setValue(fpar[0].pb + dy / m);
				break;
			case 1:
				double dfdp = m * fpar[0].pb * Math.log(Math.abs(x - fpar[1].pb));	// derivative with respect to the exponent
				if( Math.abs(dfdp) > 1e-20) fpar[2].setValue(fpar[2].pb + dy / dfdp );
				break;
		}				
	}

	/*		place the initial parameter values, derived from the current plot range.
	*/			
	public void setDefaultValue( int index, int nsubmodel, SqPlotImage spi) {
		setPlotRange(spi);
		if(plotRange == null)return;
		double xmin = plotRange.x;
		// Keeps xmin off Pos = 0, where |x|^-2 would hit the clamp.
		if(xmin <= 0.0)xmin = 0.1 * plotRange.width;	// go only a little ways into positive x
		// The amplitude is set nonzero first because rawModel(xmin) below returns 0 while the
		// amplitude is 0.
		fpar[0].setValue(1.0);
		fpar[2].setValue(-2.0);
		fpar[1].setValue(0.0);
		// For xmin = 1 and height = 10, the amplitude becomes 0.5 * 10 / 1 = 5.
		if(plotRange.height > 0) fpar[0].setValue(0.5 * plotRange.height / rawModel( xmin ));
	}		
	
	/*
	 * 	Place the control points according to the plot range.
	 */
	public void setControlPointsFromParameters(){
		// Unlike PolyModel, this uses plotRange rather than the fitted parameters.
		plotControlPoint[0].setX(0.95 * plotRange.x + 0.05 * plotRange.width);
		plotControlPoint[1].setX(0.7 * plotRange.x + 0.3 * plotRange.width);
	}
		
}
