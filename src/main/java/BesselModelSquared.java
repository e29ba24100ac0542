/**
 * Fit model Ampl * Bessel(x*R, n)^2, the square of BesselModel, with the same three parameters.
 */
class BesselModelSquared extends BesselModel {

	public BesselModelSquared() {
		modelName = "Bessel Squared";
		shortModelName = "BessSq";
		plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusRadius());
	}

	protected double rawModel(double x) {
		double b = super.rawModel(x);
		return b * b;
	}
}
