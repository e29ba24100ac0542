/**
 * SqNumField is a text field which contains a numerical value; it formats
 * the value with an SqNumberFormatter.
 */



public class SqNumField extends SqTextField {

	private static final long serialVersionUID = 164L;
	private SqNumberFormatter sqNumberFormat;


//	main SqNumField constructor

	public SqNumField(double numVal,
		                 int nDigit,
		                 String toolText,
		                 String sample, boolean ed) {
		// The formatter must exist before resetValue, so every constructor goes through setup.
		super(toolText, sample, null, ed);
		setup(numVal, nDigit, toolText, sample);
	}




	public SqNumField(double numVal,
			                            int nDigit,
			                            String toolText,
			                            String sample) {

		// Fields made with this constructor are always editable.
		super(toolText, sample, null, true);
		setup(numVal, nDigit, toolText, sample);

    }


	public SqNumField(double numVal,
		                 int nDigit,
		                 String toolText) {
		super(toolText, null, null, true);
		setup(numVal, nDigit, toolText, null);
	}


	//real constructor code
	private void setup(double numVal,
			                        int nDigit,
			                        String toolText,
			                        String sample) {

		sqNumberFormat = new SqNumberFormatter(nDigit);
		resetValue(numVal);
	}

	public void resetNumberFormat(int nDigit) {
		// The current text is not reformatted; the new digit count applies from the next
		// resetValue.
		sqNumberFormat = new SqNumberFormatter(nDigit);
	}


//	getDoubVal parses number in text field, returning prevVal
//	if null, bad format, or empty field is encountered

	public double getDoubVal(double prevVal) {
		double x;
		String theText = getText();


		// A null, empty or unparsable field returns prevVal unchanged.
		try {
			if(theText == null)
				x = prevVal;
			else if(theText.isEmpty())
				x = prevVal;
			else
		  		x = sqNumberFormat.parseDouble(theText);
			}

		catch (NumberFormatException nfee) { x = prevVal;}
		catch (NullPointerException npee) { x = prevVal;}
		return x;
	}


//	getIntVal parses number in text field, returning prevVal
//	if bad format is encountered.  This is valid for INTEGER
//	values only.

	public int getIntVal(int prevVal) {
		int n;
		try {
			// Surrounding blanks are trimmed. Only a NumberFormatException falls back to prevVal.
			n = sqNumberFormat.parseInt(getText().trim());
		} catch (NumberFormatException nfee) { n = prevVal; }
		return n;
	}




//	resetValue forces text field to contain formatted version of value

	public void resetValue(double val) {
		setText(sqNumberFormat.format(val));
	}

	/**
	 * setNoExponentRange sets the range of values the numberformat
	 * will display in normal floating format, rather than 1e+10 etc
	 * @param low
	 * @param high
	 */
	public void setNoExponentRange(double low, double high) {
		sqNumberFormat.setNoExponentRange(low, high);
	}



}
