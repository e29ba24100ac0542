////////////////////////////////////////////////////////////////////////////////////////////////
class VoigtModel extends DraggableFitModel {
	/**
	 * Six parameters, in order: amplitude, position, width, alpha, area and sharpness.
	 */
	static final int NMAX = 6;
	public VoigtModel() {
		nmax = NMAX;
		fpar = new fitParameter[nmax];
		for(int i = 0; i < nmax; i++) {
			fpar[i] = new fitParameter();
		}
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		fpar[1].initialize(this, "Pos", "Position of Peak", false);
		fpar[2].initialize(this, "Delta", "Width of Peak", false);
		fpar[3].initialize(this, "Alpha", "Weighting Parameter", false);
		// Area and sharpness take extra flags; their values are derived from the other parameters
		// in calcIntIntensity.
		fpar[4].initialize(this, "Area", "Integrated Intensity Under Peak", false, true, false);
		fpar[5].initialize(this, "Sharpness", "Sharpness of  Peak", false, false, true);
		
		amplitudeParameter = fpar[0];
		widthParameter = fpar[2];
		sharpnessParameter = fpar[5];
		
		modelName = "Voigt";
		shortModelName = new String(modelName);
		// Three control points: 0 sets amplitude and position, 1 sets width, and 2 sets alpha.
		plotControlPoint = new PlotControlPoint[3];
		plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusPos());
		plotControlPoint[1] = new PlotControlPoint(1, this, namePlusDelta());
		plotControlPoint[2] = new PlotControlPoint(2, this, namePlusAlpha());
	}
	public boolean badSimultaneousVariedParameters() { return false; }
	public String getSimultaneousParameterExplanation() { return null; }
	public double model(dataPoint dp, boolean deriv) {
		// In intensity/sharpness mode, amplitude and width are first rebuilt from area and
		// sharpness.
		if(intensitySharpnessMode) {
			calcAmplitude();
		}
		double x = dp.x;
		if(useQForIndependent) { x = dp.q; }
		// The model is the amplitude times the sum of an alpha-weighted Lorentzian and a (1 −
		// alpha)-weighted Gaussian sharing position and width; the result is also stored in dp.m.
		double modl = fpar[0].pb*rawModel(x);
		dp.m = modl;
		return modl;
	}
	protected double rawModel(double x) {
		return lorentzian(x, fpar[3].pb, fpar[1].pb, fpar[2].pb) +
			gaussian(x, 1.0 - fpar[3].pb, fpar[1].pb, fpar[2].pb);
	}
	public void calcIntIntensity() {
		double absWid = Math.abs(fpar[2].pb);
		// Area = A·|δ|·(α·π + (1−α)·SQPIOLNTWO). For example, A = 2, δ = 0.5 and α = 1 give area
		// π, and sharpness A/|δ| = 4.
		fpar[4].setValue(fpar[0].pb*absWid *
			(fpar[3].pb*Math.PI + (1.0-fpar[3].pb)*SQPIOLNTWO));
		if(absWid > 1.0e-20) {
			fpar[5].setValue(fpar[0].pb/absWid);
		} else {
			// A near-zero width sets sharpness to 1 to avoid dividing by the width.
			fpar[5].setValue(1.0);
		}
	}
	private void calcAmplitude() {
		double scalingValue = fpar[3].pb*Math.PI + (1.0-fpar[3].pb)*SQPIOLNTWO;
		// 2.128934039 = sqrt(pi/ln(2))
		if(Math.abs(scalingValue) < 1.0e-20) { return; }
		if(Math.abs(fpar[5].pb) > 1.0e-20) {
			// This inverts calcIntIntensity: since area = A·δ·s and sharpness = A/δ, δ =
			// sqrt(area/(sharpness·s)). For example, area π, sharpness 4 and α = 1 give δ = 0.5;
			// the width is left alone when sharpness is near zero.
			fpar[2].setValue(Math.sqrt(Math.abs(fpar[4].pb/fpar[5].pb/scalingValue)));
		}
		// A = sqrt(area·sharpness/s); the same example gives A = 2.
		fpar[0].setValue(Math.sqrt(Math.abs(fpar[4].pb*fpar[5].pb/scalingValue)));
	}
	public void calcIntEb(double stderr) {
		// The Lorentzian and Gaussian error bars are weighted by alpha and 1 − alpha.
		double ebl = fpar[3].pb*peakErrorBar(fpar[0], fpar[2], Math.PI, stderr);
		double ebg = (1.0-fpar[3].pb)*peakErrorBar(fpar[0], fpar[2], SQPIOLNTWO, stderr);
		double eba = 0.0;
		// Alpha's own uncertainty adds a term only when alpha is being fitted and has a positive
		// psa.
		if(fpar[3].pfit && fpar[3].psa > 0.0) {
			// 1.0126586145897933 = pi - sqrt(pi/ln(2))
			eba = stderr/fpar[3].psa*fpar[0].pb*Math.abs(fpar[2].pb)*1.0126586145897933;
		}
		// The three contributions are combined in quadrature, and the area's psa is set so that
		// stderr/psa equals that total.
		double eb = Math.sqrt(ebl*ebl + ebg*ebg + eba*eba);
		if(eb > 0.0) {
			fpar[4].psa = stderr/eb;
			fpar[4].pfit = true;
		} else {
			// A zero combined error marks the area as not fitted.
			fpar[4].pfit = false;
		}
	}
	public boolean getRequiresRadial() { return false; }
	public void controlPointChanged(int index, double fitval) {
		peakControlPointChanged(index, fitval);
		// After the common peak handling, point 2 adjusts alpha by one step, dy/dfdp, where dy is
		// the gap between the point's height and fitval.
		if(index == 2) {
			double x = 0.0;
			if(useQForIndependent) {
				x = plotControlPoint[index].getQValue();
			} else {
				x = plotControlPoint[index].getUnScaledX();
			}
			double dy = plotControlPoint[index].getUnScaledY() - fitval;
			// dfdp is the Lorentzian term minus the Gaussian term at the current amplitude; the
			// step is skipped when it is near zero to avoid dividing by it.
			double dfdp = lorentzian(x, fpar[0].pb, fpar[1].pb, fpar[2].pb) -
				gaussian(x, fpar[0].pb, fpar[1].pb, fpar[2].pb);
			if(Math.abs(dfdp) > 1.0e-20) {
				fpar[3].setValue(fpar[3].pb + dy/dfdp);
			}
		}
	}
	public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
		// Alpha starts as an equal mix before the common peak defaults are applied.
		fpar[3].setValue(0.5);
		peakSetDefaultValue(index, nsubmodel, spi);
	}
	public void setControlPointsFromParameters() {
		peakSetControlPointsFromParameters();
		// The alpha control point sits two widths to the right of the peak position.
		plotControlPoint[2].setX(fpar[1].pb + 2.0*fpar[2].pb);
	}
}
