/* Percus-Yevick model of scattering from hard spheres */

class PyModel extends DraggableFitModel {
	/**
	 * Three fitted parameters in fpar order: amplitude, radius and volume fraction.
	 */
	static final int NMAX=3;
	// limits
	private static final int NTABLE=75;
	private static final double DETA=0.01;
	/**
	 * Scan step and range for x, evaluated with radius XSTART, so the tables describe the curve at
	 * unit radius.
	 */
	private static final double DX=0.005;
	private static final double XSTART=1.0;
    private static final double MAXX=5;
// storage area
	private static double [] etaValues;
	private static double [] maxAmpValues;
	private static double [] peakPosValues;
	private static double [] halfMaxPosValues;

	public PyModel() {
		// ampl, radius, vol_fr
	    nmax=NMAX;
		fpar=new fitParameter[nmax];
		for (int i=0;i<nmax;i++) {
			fpar[i]=new fitParameter();
		}
	    fpar[0].initialize(this,"Ampl","Amplitude Parameter",false);
		fpar[1].initialize(this,"Radius","Ball Radius (inverse units from q)",false);
		fpar[2].initialize(this,"Vol_fr","Volume fraction of scatterers",false);

		modelName="Percus-Yevick";
		shortModelName="PY";
		// Must run before any control point is placed, since placement reads these tables.
		makeTable();
		int nppoints=2;
		plotControlPoint=new PlotControlPoint[nppoints];
		// Point 0 sets amplitude and radius from the peak; point 1 sets volume fraction from the
		// half-maximum position.
		plotControlPoint[0]=new PlotControlPoint(0,this,namePlusAmplPlusR());
		plotControlPoint[1]=new PlotControlPoint(1,this,shortModelName+" "+"Vol_fr");
	}
    public boolean badSimultaneousVariedParameters() {
		return false;
	}
	public String getSimultaneousParameterExplanation() {
		return null;
	}
	// tabulate peak height, peak position and half-maximum position versus volume fraction
	private void makeTable(){
		// Tables are static, so later models return at once.
		if (etaValues!=null) return;
		etaValues=new double[NTABLE];
		maxAmpValues=new double[NTABLE];
		peakPosValues=new double[NTABLE];
		halfMaxPosValues=new double[NTABLE];

		// find the maximum value between start and maximum x
		// the search step is given by DX
		for (int j=0;j<NTABLE;j++) {
			double eta=(j+1)*DETA;
			etaValues[j]=eta;
			double dx=DX;
			// The value at x=0 is the baseline for the half-maximum target.
			double zeroAmp=percusYevick(0,XSTART,eta);
			double thisAmpl=0;
			double lastAmpl=-1;
			// Steps until the value first falls, records the previous step as peak height and
			// position, then ends the loop by setting x to MAXX; with no fall before MAXX both
			// entries stay zero.
			for (double x=XSTART;x<MAXX;x+=DX) {
				thisAmpl=percusYevick(x,XSTART,eta);
				if (thisAmpl<lastAmpl) {
					maxAmpValues[j]=lastAmpl;
					peakPosValues[j]=x-dx;
					x=MAXX;
				}
				else {
					lastAmpl=thisAmpl;
				}
			}
			// half-way amplitude
			double targetAmp=(maxAmpValues[j]+zeroAmp)/2;
			for (double x=XSTART;x<MAXX;x+=DX) {
				thisAmpl=percusYevick(x,XSTART,eta);
				if (thisAmpl>targetAmp) {
					halfMaxPosValues[j]=x;
					x=MAXX;
				}
			}
		}

	}
	public double model(dataPoint dp,boolean deriv) {
		double x=dp.x;
		if (useQForIndependent)
			x=dp.q;
		double modl=fpar[0].pb*rawModel(x);
		return modl;
	}
	/**
	 * Returns zero for a radius at or below zero, or for a volume fraction outside (0,1), which
	 * also makes controlPointChanged skip the amplitude update.
	 */
	protected double rawModel(double x) {

		// evaluate the Percus-Yevick structure factor
		if (fpar[1].pb<=0||fpar[2].pb<=0||fpar[2].pb>=1)
			return 0;
		else
			return percusYevick(x,fpar[1].pb,fpar[2].pb);

	}
	public void calcIntIntensity() {}
	public void calcIntEb(double stderr) {}
		public boolean getRequiresRadial() {
	    	return true;
	    }

	// following function to give draggable control points
	public void controlPointChanged(int index,double fitval) {
	    // The dragged position is read as q or as unscaled x, matching the choice model makes.
	    double x=0;
	    if (useQForIndependent)
	    	x=plotControlPoint[index].getQValue();
	    	else
	    		x=plotControlPoint[index].getUnScaledX();

	    double rawm=rawModel(x);
		// How far the dragged point sits above the current fit value at that position.
		double dy=plotControlPoint[index].getUnScaledY()-fitval;
		// amplitude dragged
		switch (index) {
		case 0:
			// The model is linear in amplitude, so adding dy/rawm moves the curve at x by dy; rawm
			// 2 and dy 0.5 raise the amplitude by 0.25.
			if (rawm!=0) fpar[0].setValue( fpar[0].pb+dy/rawm);
			if (x!=0) {
				// Picks the radius that puts the tabulated peak for the current volume fraction at
				// x, since peak position is peakPos/radius.
				fpar[1].setValue(lookup(etaValues, peakPosValues, 
						fpar[2].pb)/x);
			}
			break;
		case 1:
				// Multiplying by the radius undoes the division in setControlPointsFromParameters
				// before looking up the volume fraction against halfMaxPosValues.
				fpar[2].setValue(lookup(halfMaxPosValues, etaValues, 
	    			x*fpar[1].pb)
				);
				
			break;
		}
	}

	// following function to set initial default value
	public void setDefaultValue(int index,int nsubmodel,SqPlotImage spi) {
		setPlotRange(spi);
		if (plotRange==null) return;
		// Set first because the amplitude lookup below reads it.
		fpar[2].setValue(0.3);
		// Scales the tabulated peak height at fraction 0.3 to a 0.3/0.7 weighted mix of
		// plotRange.y and plotRange.height.
		fpar[0].setValue((0.3*plotRange.y+0.7*plotRange.height)/lookup(etaValues,maxAmpValues,fpar[2].pb));
		fpar[1].setValue(getLengthScale(plotRange, fpar[1].pb));
		setControlPointsFromParameters();
	}
	public void setControlPointsFromParameters() {
		// A zero radius would divide by zero, so the control points are left where they are.
		if (fpar[1].pb!=0) {
			plotControlPoint[0].setX(lookup(etaValues, peakPosValues, 
					fpar[2].pb)/fpar[1].pb);
			plotControlPoint[1].setX(lookup(etaValues, halfMaxPosValues, 
					fpar[2].pb)/fpar[1].pb);
		}
	}

}
