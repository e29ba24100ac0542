import java.text.NumberFormat;

/**
 * Formats the values of one axis's grid lines with just the fraction digits its spacing needs:
 * a spacing of 10 gives "20", 0.5 gives "1.5", 0.25 gives "0.75".
 */
class PointNumberFormat {

	private static final int MAXDIGITS = 6;

	private final NumberFormat format;

	public PointNumberFormat(SqAxisScaler axis) {
		format = LocalNumber.getNumberFormat();
		format.setGroupingUsed(false);
		double delta = Math.abs(axis.getDeltaVal());
		int digits = 0;
		if (delta > 0 && !Double.isInfinite(delta) && !Double.isNaN(delta)) {
			double scaled = delta;
			while (digits < MAXDIGITS && Math.abs(scaled - Math.rint(scaled)) > 1e-6 * Math.max(1.0, scaled)) {
				scaled *= 10;
				digits++;
			}
		}
		format.setMinimumFractionDigits(digits);
		format.setMaximumFractionDigits(digits);
	}

	public String getString(double value) {
		return format.format(value);
	}
}
