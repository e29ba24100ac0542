/**
 * class to implement the Kinning-Thomas model for a homogeneous pack of
 * spheres, which is characteristic of discrete micellar systems. Rca is the
 * distance of closest approach of two spheres and "n" is the volume density
 * of the spheres.
 * 
 */
class KtModel extends LocalCorrelationModel {
	/**
	 * Parameter order is fixed: amplitude, radius, Rca, n. The two plot control points refer to
	 * indices 0 and 1.
	 */
	public KtModel() {
		nmax = 4;
		fpar = new fitParameter[nmax];
		String shortNString = "n";
		for (int i = 0; i < nmax; i++) {
			fpar[i] = new fitParameter();
		}
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		fpar[1].initialize(this, "Radius", "Ball Radius (inverse units from q)",
				false);
		fpar[2].initialize(this, "Rca", "Distance of closest approach of 2 spheres",
				false);
		fpar[3].initialize(this, shortNString, "Volume density of balls", false);
		modelName = "Kinning-Thomas";
		shortModelName = "K-T";
		plotControlPoint = new PlotControlPoint[2];
		plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusR());
		plotControlPoint[1] = new PlotControlPoint(1, this, shortModelName + " "
				+ shortNString);
	}

	protected double rawModel(double x, double r, double rca, double volparm) {
		return ktmodel(x, r, rca, volparm);
	}

	public boolean badSimultaneousVariedParameters() {
		return false;
	}

	public String getSimultaneousParameterExplanation() {
		return null;
	}

	private double ktmodel(double x, double radius, double rca, double n) {
		// for this one, "n" is the volume parameter...
		double phi1 = rayleigh(x * radius);
		// Packing parameter eta is n times getSphereVolume(rca).
		double eta = n * getSphereVolume(rca); // "packing parameter"
		double denom = 1.0 - eta;
		double val = 0;
		// As eta approaches 1, the (1 - eta)^4 divisor vanishes, so the result is left at 0.
		if (Math.abs(denom) > 1.0e-10) {
			// Squared twice, so denom becomes (1 - eta)^4. Alpha, beta and gamma all divide by it.
			denom *= denom;
			denom *= denom;
			double oneplustwoetasq = 1.0 + 2.0 * eta;
			oneplustwoetasq *= oneplustwoetasq;
			double alpha = oneplustwoetasq; // division by (1-eta)^4 is taken care of by denom
			alpha /= denom;
			double beta = 1.0 + eta / 2.0;
			beta = -6.0 * eta * beta * beta / denom;
			double gamma = oneplustwoetasq * eta / 2.0 / denom;
			double aa = 2.0 * x * rca;
			double sqdenom = 0;
			// The closed form divides by aa to the fifth power, so for tiny aa the series limit
			// below is used instead.
			if (Math.abs(aa) > 1.0e-20) {
				double aasq = aa * aa;
				double acub = aa * aasq;
				double afourth = aasq * aasq;
				double afifth = acub * aasq;
				double sina = Math.sin(aa);
				double cosa = Math.cos(aa);
				double ga = alpha * (sina - aa * cosa) / aasq;
				ga += (2.0 * aa * sina + (2.0 - aasq) * cosa - 2.0) * beta / acub;
				ga += (-afourth * cosa + 4.0
						* ((3.0 * aasq - 6.0) * cosa + (acub - 6.0 * aa) * sina + 6.0))
						* gamma / afifth;
				sqdenom = 1.0 + 24.0 * eta * ga / aa;
			} else {
				// small-argument expansion
				double gaa = -aa * aa * (alpha / 30.0 + beta / 36.0 + gamma / 48.0);
				sqdenom = 1.0 + 24.0 * eta * (alpha / 3.0 + beta / 4.0 + gamma / 6.0
						+ gaa);
			}
			// A vanishing structure-factor denominator also yields 0 rather than an infinite
			// value.
			if (Math.abs(sqdenom) > 1.0e-20) {
				val = phi1 * phi1 / sqdenom;
			}
		}
		return val;
	}

	/**
	 * ratio = sphere volume(rca) * n. The method below is its inverse.
	 */
	protected double getRatioFromVolumeParameter(double rca, double vparm) {
		return getSphereVolume(rca) * vparm;
	}

	protected double getVolumeParameterFromRatio(double rca, double ratio) {
		return ratio / getSphereVolume(rca);
	}
}
