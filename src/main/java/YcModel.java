/**
 * Yarusso-Cooper model of ionic aggregates: spheres of radius R1 with a liquid-like order whose
 * closest approach is Rca, one sphere per sample volume Vp,
 * I(q) = Ampl * Phi^2(q R1) / (1 + 8 (vca/Vp) Phi(2 q Rca)), where Phi is the sphere amplitude
 * (rayleigh) and vca the volume of a sphere of radius Rca. The factor V1^2/Vp of the original is
 * taken into the amplitude.
 */
class YcModel extends LocalCorrelationModel {

	static final int NMAX = 4;

	public YcModel() {
		nmax = NMAX;
		fpar = new fitParameter[nmax];
		String shortVpString = "Vp";
		for (int i = 0; i < nmax; i++) {
			fpar[i] = new fitParameter();
		}
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		fpar[1].initialize(this, "Radius", "Ball Radius (inverse units from q)", false);
		fpar[2].initialize(this, "Rca", "Distance of closest approach of 2 spheres", false);
		fpar[3].initialize(this, shortVpString, "Sample volume per ball", false);
		modelName = "Yarusso-Cooper";
		shortModelName = "Y-C";
		plotControlPoint = new PlotControlPoint[2];
		plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusR());
		plotControlPoint[1] = new PlotControlPoint(1, this, shortModelName + " " + shortVpString);
	}

	public boolean badSimultaneousVariedParameters() {
		return false;
	}

	public String getSimultaneousParameterExplanation() {
		return null;
	}

	protected double rawModel(double x, double r, double rca, double vp) {
		double phi1 = rayleigh(x * r);
		if (Math.abs(vp) < VERYSMALL) return 0.0;
		double denom = 1.0 + 8.0 * getSphereVolume(rca) / vp * rayleigh(2.0 * x * rca);
		// A vanishing or negative denominator (too dense a packing) gives 0, as in the
		// Kinning-Thomas model.
		if (denom <= 1.0e-20) return 0.0;
		return phi1 * phi1 / denom;
	}

	/**
	 * ratio = vca / Vp; the method below is its inverse.
	 */
	protected double getRatioFromVolumeParameter(double rca, double vp) {
		if (Math.abs(vp) < VERYSMALL) return 0.0;
		return getSphereVolume(rca) / vp;
	}

	protected double getVolumeParameterFromRatio(double rca, double ratio) {
		if (Math.abs(ratio) < VERYSMALL) return VERYBIG;
		return getSphereVolume(rca) / ratio;
	}
}
