/*
 * Formats doubles to a fixed number of fraction digits, without grouping, in a chosen locale, and
 * parses text back through the same format. A zero digit count gives integer output with no
 * exponent step. Otherwise format takes the base-10 log of the magnitude. If that log falls
 * outside the no-exponent range, it prints a mantissa and an integer exponent.
 */
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class SqNumberFormatter {
	private NumberFormat sNumberFormat;
	private NumberFormat zeroNumberFormat;
	
	/**
	 * Set only by setup when nDigit is 0; format then returns at once.
	 */
	boolean integerOnly = false;
	
	private final static double DEFAULTHIGHESTEXPONENT = 3.0;
	/**
	 * Plain notation is used while the base-10 log of the magnitude stays within [lowExponent,
	 * highExponent].
	 */
	private double highExponent = DEFAULTHIGHESTEXPONENT;
	
	private final static double DEFAULTLOWESTEXPONENT = -1.0;
	private double lowExponent = DEFAULTLOWESTEXPONENT;
	
	public SqNumberFormatter(int nDigit){
		setup(new LocalNumber().getLocale(), nDigit);
	}
	
	public SqNumberFormatter(Locale lo, int nDigit, double low, double high){
		setup(lo, nDigit);
		setNoExponentRange(low,high);
	}
	
	public SqNumberFormatter(Locale lo, int nDigit ){
		setup(lo, nDigit);
	}
	
	private void setup(Locale loc, int nDigit){
		zeroNumberFormat = NumberFormat.getNumberInstance(loc);
		zeroNumberFormat.setMinimumFractionDigits(0);
		zeroNumberFormat.setMaximumFractionDigits(0);
		zeroNumberFormat.setGroupingUsed(false);
		// Sharing zeroNumberFormat makes both formats show no fraction digits.
		if (nDigit == 0) {
			integerOnly = true;
			sNumberFormat = zeroNumberFormat;
		} else {
			sNumberFormat = NumberFormat.getNumberInstance(loc); 
			sNumberFormat.setMinimumFractionDigits(nDigit);
			sNumberFormat.setMaximumFractionDigits(nDigit);
			sNumberFormat.setGroupingUsed(false);
		}
	}
	
	public void setNoExponentRange(double low, double high){
		lowExponent = low;
		highExponent = high;
	}
	
	/**
	 * With 2 digits and the default range, 50000 has log 4.699 > 3, so it prints 5.00 then E and
	 * 4; 0.05 has log -1.30 < -1, so it prints 5.00 then E and -2; 0 keeps log 0 and prints
	 * plainly.
	 */
	public String format(double val) {
		if (integerOnly) {
			return sNumberFormat.format(val);
		}
		double absx = Math.abs(val);
		double logabsx = 0.0;
		if (val != 0) {
			try {
				// log10(e) times natural log gives the base 10 logarithm
				logabsx = 0.434294482*Math.log(absx);
			} catch (ArithmeticException ae){
				
			}
		}
		// The test below uses the unfloored log, so 1500 (log 3.18) takes the exponent form even
		// though its floor is 3.
		double logbase=Math.floor(logabsx);
		if ((logabsx > highExponent) || (logabsx < lowExponent)) {
			return sNumberFormat.format(val/Math.pow(10.0, logbase))
			+ "E" + zeroNumberFormat.format(logbase);
		} else return sNumberFormat.format(val);
	}
	
	/**
	 * Returns 0.0 when the text can't be parsed, so a failed parse can't be told from a real zero;
	 * use parseDoubleWithException to tell them apart.
	 */
	public double parseDouble(String text) {
		double x = 0.0;
		try {
			x = sNumberFormat.parse(text.trim().toUpperCase()).doubleValue();
		} catch (ParseException pe) { }
		return x;
	}
	
	public double parseDoubleWithException(String text) throws ParseException{
		return sNumberFormat.parse(text.trim().toUpperCase()).doubleValue();
	}
	
	/**
	 * Unlike the double parsers, this does not trim or upper-case the text.
	 */
	public int parseInt(String text) {
		int x = 0;
		try {
			x = sNumberFormat.parse(text).intValue();
		} catch (ParseException pe) { }
		return x;
	}

}
