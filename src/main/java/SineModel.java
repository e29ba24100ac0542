/**
fitModel subclass implementing a sine wave.
*/

class SineModel extends DraggableFitModel {

	/**
	 * Three parameters: amplitude, frequency and phase. The sine argument is phase + freq*x, in
	 * degrees.
	 */
	static final int NMAX = 3;
	private static final double NINETY = 90.;
	private static final double ONEEIGHTY = 180.;
	
	/**
	 * Control point 0 sits on a crest and sets amplitude and phase. Control point 1 sits on a zero
	 * crossing and sets frequency.
	 */
	public SineModel () {

		nmax = NMAX;
		fpar = new fitParameter[nmax];

		for (int i=0 ; i<nmax ; i++) fpar[i] = new fitParameter();
		String phaseString = "Phase";
		String freqString="Freq";
		fpar[0].initialize (this, "Ampl", "Amplitude Parameter", false);
		fpar[1].initialize (this, freqString, "Frequency", false);
		fpar[2].initialize (this, phaseString, phaseString, false);
		
		modelName = "Sine Wave";
		shortModelName = "Sine";
		
		plotControlPoint = new PlotControlPoint[2];
		plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmpl()+","+phaseString);
		plotControlPoint[1] = new PlotControlPoint(1, this, shortModelName+" "+freqString);
		

	}
	
    /**
    Evaluates raw sine model.
    @param	dp	The independent variable value
    @param  deriv   true if parameter derivatives also desired. This method does not calculate parameter derivatives.
    @return	The model value, also saved in dp.m
    **/

	public double model (dataPoint dp, boolean deriv) {

		double modl = 0 ;
		double x = dp.x;
		// When useQForIndependent is set, q replaces x as the independent variable here and in
		// controlPointChanged.
		if (useQForIndependent) x = dp.q;
		// A zero amplitude gives 0 without evaluating the sine.
		if (fpar[0].pb != 0) modl = fpar[0].pb * rawModel (x);
		dp.m = modl;
 		return modl;
	}
	
	// overrides method in superclass
	
	public boolean badSimultaneousVariedParameters () {
		return false;
	}
	
	public String getSimultaneousParameterExplanation () {
		return null;
	}
	
	/**
	Method that can be used to calculate raw model from upstream parts of fit.
	
	@param	x	the independent variable
	@return model value
	*/
	
	protected double rawModel (double x) {
		double freq = fpar[1].pb;
		double phase = fpar[2].pb;
		// The phase and freq*x are in degrees and are converted only here, so freq is in degrees
		// per unit of x.
		double arg = Math.toRadians(phase + freq * x);
		if (arg != 0) arg = Math.sin(arg);
		return arg;

	}

	public void calcIntIntensity () {
	}
	public void calcIntEb (double stderr) {
	}
	
	
	/**
	Returns false: this model does not require radial data.
	*/
	public boolean getRequiresRadial () {
		return false;
	}
	
	/**
	Control point no. 0 adjusts the amplitude and the phase.
	CP no. 1 adjusts the frequency.
	@param	index	controlPoint index
	@param	fitval  y value of fit at plot location
	*/

	public void controlPointChanged (int index, double fitval) {

		// first get x value of this point
		double x = 0;
		if (useQForIndependent) x = plotControlPoint[index].getQValue();
		else x = plotControlPoint[index].getUnScaledX ();
		
		switch (index){
			case 0:
				// get the model fit solely with current amplitude param
				double m = rawModel (x);
				// calculate difference of control point y from plot fitVals curve
				double dy = plotControlPoint[0].getUnScaledY () - fitval;
				// Sets the amplitude to this model's current value at x plus the gap between the
				// dragged point and the current curve, since x becomes a crest below.
				fpar[0].setValue (fpar[0].pb * m + dy);
				// Moves the crest to the dragged x by making the argument there 90 degrees.
				fpar[2].setValue (NINETY - fpar[1].pb *x);
				break;

			case 1:
				// Makes the argument at x equal 180 degrees. An x of 0 leaves the frequency
				// unchanged.
				if (x != 0) fpar[1].setValue ((ONEEIGHTY - fpar[2].pb )/x);
				break;
				
		}


	}
	/**
	Estimates default amplitude, frequency and phase from the plot range.
	*/

	public void setDefaultValue (int index, int nsubmodel, SqPlotImage spi) {

		setPlotRange (spi);
		if (plotRange == null ) return;
		fpar[0].setValue (0.2 * (Math.abs(plotRange.y) + Math.abs(plotRange.height)));
		// Needs a nonzero x span. Otherwise frequency and phase keep their values.
		if (plotRange.x != plotRange.width){
			// 1800 degrees is five full cycles across the range. For example, a range of 0 to 100
			// gives 18 degrees per unit.
			fpar[1].setValue (1800./(plotRange.width - plotRange.x));
			// Puts the first crest 10% into the range. For 0 to 100 the phase is 90 - 18*10 = -90,
			// so the argument at x=10 is 90.
			fpar[2].setValue (NINETY - fpar[1].pb * (.9 * plotRange.x + .1 * plotRange.width));
		}

	}
	/**
	Places the control points where the sine argument is 90 and 180 degrees.
	*/
	public void setControlPointsFromParameters () {
		// A zero frequency has no crest or zero crossing, so the points stay where they are.
		if (fpar[1].pb != 0){
		plotControlPoint[0].setX ((NINETY - fpar[2].pb)/ fpar[1].pb );
		plotControlPoint[1].setX ((ONEEIGHTY - fpar[2].pb) / fpar[1].pb );
		
		}

	}

}
