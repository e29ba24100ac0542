/**
 * Base for cylinder form-factor models that are integrated over theta from 0 to pi/2. rawModel
 * passes a scaled radius and width to a log-normal integration. threePartIntegrate splits the
 * theta range at two breakpoints taken from qhMaximum and qrMaximum, then integrates each piece
 * adaptively. rawCylinderAmplitude builds the amplitude from a sin(x)/x term along the axis and a
 * Bessel term across it. Subclasses supply the model and the integrands.
 */
abstract class GenericCylinder extends AngleIntegrator {

	protected double radiusForDispersion;
	protected double sigma;
	protected double qrMaximum;
	protected double qhMaximum;
	protected static final double QHRCUTOFF = 10;
	protected double qToUse;

	@Override
	public abstract double model(dataPoint dp, boolean deriv);

	// polydisperse log-normal integration of form factor

	@Override
	protected double rawModel(double in) {
		return logNormalIntegrate(in * radiusForDispersion, Math.abs(in * sigma), 1.);
	}

	// divide integration up into different regions, to deal with edge of q box
	protected double threePartIntegrate() {
		double thetalow = 0;
		double qhabs = Math.abs(qhMaximum);
		// Above the cutoff, the low breakpoint is acos(1 - pi/|qh|). For example, |qh| = 100 gives
		// acos(0.9686), about 0.25 rad.
		if (qhabs > QHRCUTOFF) {
			thetalow = Math.acos(1 - (Math.PI / qhabs));
		}
		// This keeps thetalow in (0, pi/6], so at or below the cutoff it is pi/6.
		if (thetalow > Math.PI / 6 || thetalow <= 0) {
			thetalow = Math.PI / 6;
		}
		double thetahigh = 0;

		double qrabs = Math.abs(qrMaximum);
		if (qrabs > QHRCUTOFF) {
			// Above the cutoff this is asin(1 - pi/|qr|). For example, |qr| = 100 gives about 1.32
			// rad.
			thetahigh = Math.asin(1 - (Math.PI / qrabs));
		}
		if (thetahigh < Math.PI / 3 || thetahigh >= Math.PI / 2) {
			thetahigh = Math.PI / 3;
		}
		// The three pieces cover 0 to pi/2 in order, because thetalow <= pi/6 < pi/3 <= thetahigh.
		return adaptiveIntegrate(0, thetalow) + adaptiveIntegrate(thetalow, thetahigh)
				+ adaptiveIntegrate(thetahigh, Math.PI / 2);
	}

	protected double rawCylinderAmplitude(double qr, double qh, double costheta, double sintheta) {
		// amplitude component for a 1d cylinder without the self cross terms
		// (2*bessel/x)
		double rr = qr / qToUse;
		// qr and qh are taken relative to qToUse, so qToUse must be nonzero.
		double hh = qh / qToUse;
		return 4 * rr * rr * hh * sinXOverX(qh * costheta / 2) * Bessel.besselOneXOverX(qr * sintheta);

	}

	@Override
	protected abstract double bareIntegrationFunction(double z);

	@Override
	abstract double integrationFunction(double theta);

	@Override
	public void calcIntIntensity() {
	}

	@Override
	public boolean getRequiresRadial() {
		return true;
	}

	@Override
	abstract void setDefaultValue(int index, int nsubmodel, SqPlotImage spi);

	@Override
	public void setControlPointsFromParameters() {
	}

	@Override
	public void controlPointChanged(int n, double value) {
	}

	@Override
	public void calcIntEb(double stderr) {
	}

}
