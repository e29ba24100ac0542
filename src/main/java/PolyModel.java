/**
 * Evaluates a cubic polynomial in the offset of x (or q) from a center parameter and lets the user
 * shape it by dragging plot control points. model() returns the value and, when asked, the partial
 * derivatives of the four coefficients for the least-squares fit. setDefaultValue() seeds the
 * parameters and halfXRange from the plot range, and setControlPointsFromParameters() then spaces
 * the control points around the center using halfXRange. controlPointChanged() turns a drag into a
 * change of the one coefficient tied to that point.
 */
class PolyModel extends DraggableFitModel {
    
	static final int NMAX = 5;
	/**
	 * Half of the x span recorded by setDefaultValue; the control point spacing scales with it,
	 * and until that call runs it is 0.1.
	 */
	private double halfXRange = 0.1;
	private static final double LINEARPOS = -0.8;
	private static final double QUADPOS = 0.9;
	private static final double CUBPOS = 0.8;
	
	public PolyModel() {
		nmax = NMAX;
		fpar = new fitParameter[ nmax];
		for(int i=0;i<nmax;i++)fpar[i] = new fitParameter();

		String constStr = "Const";
		String linStr = "Lin";
		String quadStr = "Quad";
		String cubStr = "Cub";
		String cenStr = "XCen";

		fpar[0].initialize(this,constStr,"Constant Parameter",true);
		fpar[1].initialize(this,linStr,"Linear Coefficient",true);
		fpar[2].initialize(this,quadStr,"Quadratic Coefficient",true);
		fpar[3].initialize(this,cubStr,"Cubic Coefficient",true);
		fpar[4].initialize(this,cenStr,"Center",true);
		modelName = "Polynomial";
		shortModelName = "Poly";
		
		// There are four control points for five parameters because point 0 drives both the
		// constant and the center.
		plotControlPoint = new PlotControlPoint[NMAX-1];
		plotControlPoint[0] = new PlotControlPoint(0,this,shortModelName + " " + constStr + "," + cenStr);
		plotControlPoint[1] = new PlotControlPoint(1,this,shortModelName + " " + linStr);
		plotControlPoint[2] = new PlotControlPoint(2,this,shortModelName + " " + quadStr);
		plotControlPoint[3] = new PlotControlPoint(3,this,shortModelName + " " + cubStr);
    }

	public boolean badSimultaneousVariedParameters(){
		// Only the center parameter is refused as a varied parameter; model() never sets its
		// derivative.
		if(fpar[4].pfit)return true;
		return false;
	}

	public String getSimultaneousParameterExplanation(){
		return "Center position should not be fit, just set equal to something sensible";
	}

	public double model( dataPoint dp, boolean deriv ) {
		double x = dp.x;
		if(useQForIndependent)x = dp.q;
		double dx = (x - fpar[4].pb);
		double x2 = dx * dx;
		double x3 = x2 * dx;
		double modl = fpar[0].pb + fpar[1].pb * dx + fpar[2].pb * x2 + fpar[3].pb * x3;
		// Values beyond 1e20 in magnitude are replaced by 1e20, and their derivatives are zeroed
		// so that the fit step ignores that point.
		if( Math.abs(modl) > 1E20) {
			modl = 1E20;
			if(deriv){
				fpar[0].pp = 0.0;
				fpar[1].pp = 0.0;
				fpar[2].pp = 0.0;
				fpar[3].pp = 0.0;
			}
		} else	if( deriv ) {
			// These are the partial derivatives of the cubic with respect to each coefficient; for
			// dx = 2 they are 1, 2, 4 and 8.
			fpar[0].pp = 1.0;
			fpar[1].pp = dx;
			fpar[2].pp = x2;
			fpar[3].pp = x3;
		}
		dp.m = modl;
		return modl;
	}	

	protected double rawModel(double x){
		return 0.0;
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
		double x = 0.0;
		if(useQForIndependent)
			x = plotControlPoint[index].getQValue();
		else
			x = plotControlPoint[index].getUnScaledX();
		double dy = plotControlPoint[index].getUnScaledY() - fitval;
		double dx = x - fpar[4].pb;
		double x2 = dx * dx;
		double x3 = x2 * dx;
		double m = fpar[0].pb + fpar[1].pb * dx + fpar[2].pb * x2 + fpar[3].pb * x3;
		// WARNING: is this okay if extrapolating??
		switch( index ) {
			case 0:	//constant is at presumed center at dx = 0
				// Because the center then moves to x, dx there becomes 0 and the model at the
				// dragged point equals this constant, m + dy.
				fpar[0].setValue(m + dy );
				// also move center to the dragged position
				fpar[4].setValue(x);
				break;
			case 1:
				// Adding dy/dx to the linear coefficient raises the model at x by exactly dy; for
				// dx = 2 and dy = 1 the slope grows by 0.5. The guard skips the update when the
				// point sits on the center.
				if( Math.abs(dx) > 1e-20) fpar[1].setValue(fpar[1].pb + dy / dx );
				break;
			case 2:
				if( Math.abs(x2) > 1e-20)fpar[2].setValue(fpar[2].pb + dy / x2 );
				break;
			case 3:
				if( Math.abs(x3) > 1e-20) fpar[3].setValue(fpar[3].pb + dy / x3 );
				break;
		}					
		
	}

	/*		place the initial parameter values, derived from the current plot range.
	*/			
	public void setDefaultValue( int index, int nsubmodel, SqPlotImage spi) {
		setPlotRange(spi);
		if(plotRange == null)return;
		// Within the plot range, width - x is used as the x span. For x = 0 and width = 10, the
		// center becomes 5.1 and halfXRange becomes 5.
		fpar[0].setValue(0.95 * plotRange.y + 0.05 * plotRange.height);
		fpar[4].setValue(0.51 * (plotRange.x + plotRange.width));	// center position
		double dx = (plotRange.width - plotRange.x);
		if(Math.abs(dx) > 1e-20)
			fpar[1].setValue(0.1 * (plotRange.height - plotRange.y) / dx); // dif in y / dif in x over range 
		else
			fpar[1].setValue(0);
		fpar[2].setValue(0);
		fpar[3].setValue(0);
		halfXRange = dx / 2.0;
	}
	
	/*
	 * 	Place the control points according to parameters previously set.
	 */
	public void setControlPointsFromParameters(){
		plotControlPoint[0].setX(fpar[4].pb);
		// With the center at 5.1 and halfXRange at 5, the linear, quadratic and cubic points land
		// at 1.1, 9.6 and 9.1.
		plotControlPoint[1].setX(fpar[4].pb + LINEARPOS * halfXRange);
		plotControlPoint[2].setX(fpar[4].pb + QUADPOS * halfXRange);
		plotControlPoint[3].setX(fpar[4].pb + CUBPOS * halfXRange);
	}
}
