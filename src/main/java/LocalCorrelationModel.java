/**
 * Common part of the liquid-like local correlation models of spherical aggregates (Kinning-Thomas,
 * Yarusso-Cooper): parameters Ampl, Radius, Rca and a volume parameter, where the volume parameter
 * and Rca together fix a dimensionless packing ratio. Scaling Radius and Rca at fixed ratio
 * stretches the curve along q, which is how control point 0 moves the correlation peak; control
 * point 1, at half the peak position, changes the ratio.
 */
abstract class LocalCorrelationModel extends DraggableFitModel {
	/** The peak is looked for between these multiples of 1/Rca, on a fixed logarithmic grid. */
	private static final double PEAKSEARCHLOW = 0.2;
	private static final double PEAKSEARCHHIGH = 12.0;
	private static final int PEAKSEARCHSTEPS = 600;
	/** Default Rca as a multiple of the radius, and default packing ratio. */
	private static final double RCAOVERRADIUS = 1.3;
	private static final double DEFAULTRATIO = 0.3;
	/** The packing ratio is kept inside [0, MAXRATIO] when dragged. */
	private static final double MAXRATIO = 0.9;

	/** The model without the amplitude factor, for radius r, closest approach rca and volume parameter. */
	protected abstract double rawModel(double x, double r, double rca, double volparm);

	protected abstract double getRatioFromVolumeParameter(double rca, double vparm);

	protected abstract double getVolumeParameterFromRatio(double rca, double ratio);

	public double model(dataPoint dp, boolean deriv) {
		double modl = 0.0;
		double x = dp.x;
		if (useQForIndependent) x = dp.q;
		if (fpar[0].pb != 0.0) modl = fpar[0].pb * rawModel(x);
		dp.m = modl;
		return modl;
	}

	protected double rawModel(double x) {
		return rawModel(x, fpar[1].pb, fpar[2].pb, fpar[3].pb);
	}

	public void calcIntIntensity() {
	}

	public void calcIntEb(double stderr) {
	}

	public boolean getRequiresRadial() {
		return true;
	}

	/**
	 * Position of the maximum of the raw model, searched on a grid in units of 1/Rca (so scaling
	 * Radius and Rca moves it exactly in proportion); 0 when Rca is not positive.
	 */
	protected double getPeakPosition() {
		double rca = fpar[2].pb;
		if (rca <= 0.0) return 0.0;
		double step = Math.log(PEAKSEARCHHIGH / PEAKSEARCHLOW) / PEAKSEARCHSTEPS;
		double best = -Double.MAX_VALUE;
		double bestX = 0.0;
		for (int i = 0; i <= PEAKSEARCHSTEPS; i++) {
			double x = PEAKSEARCHLOW * Math.exp(i * step) / rca;
			double v = rawModel(x);
			if (v > best) {
				best = v;
				bestX = x;
			}
		}
		return bestX;
	}

	public void controlPointChanged(int index, double fitval) {
		double x = 0.0;
		if (useQForIndependent) x = plotControlPoint[index].getQValue();
		else x = plotControlPoint[index].getUnScaledX();
		double dy = plotControlPoint[index].getUnScaledY() - fitval;
		double rca = fpar[2].pb;
		switch (index) {
		case 0:
			double rawm = rawModel(x);
			if (rawm != 0.0) fpar[0].setValue(fpar[0].pb + dy / rawm);
			double peak = getPeakPosition();
			if (x > 0.0 && peak > 0.0) {
				// Stretch the curve so that its peak follows the point, keeping the packing.
				double scale = peak / x;
				double ratio = getRatioFromVolumeParameter(rca, fpar[3].pb);
				fpar[1].setValue(fpar[1].pb * scale);
				fpar[2].setValue(rca * scale);
				fpar[3].setValue(getVolumeParameterFromRatio(fpar[2].pb, ratio));
			}
			break;
		case 1:
			// One linear step in the packing ratio, dy over the change of the model per unit ratio.
			double ratioNow = getRatioFromVolumeParameter(rca, fpar[3].pb);
			double dr = 1.e-4;
			double m0 = fpar[0].pb * rawModel(x);
			double m1 = fpar[0].pb * rawModel(x, fpar[1].pb, rca, getVolumeParameterFromRatio(rca, ratioNow + dr));
			double dfdr = (m1 - m0) / dr;
			if (Math.abs(dfdr) > 1.e-20) {
				double ratio = ratioNow + dy / dfdr;
				if (ratio < 0.0) ratio = 0.0;
				if (ratio > MAXRATIO) ratio = MAXRATIO;
				fpar[3].setValue(getVolumeParameterFromRatio(rca, ratio));
			}
			break;
		default:
			break;
		}
	}

	public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
		setPlotRange(spi);
		if (plotRange == null) return;
		fpar[1].setValue(getLengthScale(plotRange, fpar[1].pb));
		fpar[2].setValue(RCAOVERRADIUS * fpar[1].pb);
		fpar[3].setValue(getVolumeParameterFromRatio(fpar[2].pb, DEFAULTRATIO));
		// The peak gets the height 30% of the way from the top of the plot range.
		fpar[0].setValue(1.0);
		double peakValue = rawModel(getPeakPosition());
		if (peakValue > 1.e-20) fpar[0].setValue((0.3 * plotRange.y + 0.7 * plotRange.height) / peakValue);
		setControlPointsFromParameters();
	}

	public void setControlPointsFromParameters() {
		double peak = getPeakPosition();
		if (peak > 0.0) {
			plotControlPoint[0].setX(peak);
			plotControlPoint[1].setX(peak / 2.0);
		}
	}
}
