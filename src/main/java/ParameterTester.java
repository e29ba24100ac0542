//this class takes in the set-up parameters for an individual fit parameter.  It also takes in
//the model when the fit run is finished and looks at what the current value is and compares it
//to the upper and lower bounds set for the parameter.  Then it builds the resultString accordingly.
class ParameterTester {
	
	protected double minimumValue;
	protected double maximumValue;
	protected String parameterName;
	protected String resultString = "";
	protected double currentValue;
	protected int nDigits;
	private boolean alwaysHeldFixed = false;

	public ParameterTester(double min, double max, int nd, String name, double startingValue) {
		minimumValue = min;
		maximumValue = max;
		parameterName = name;
		currentValue = startingValue;
		nDigits = nd;
	}
	
	public void setHeldFixed(boolean tf) { alwaysHeldFixed = tf; }
	public boolean getHeldFixed() { return alwaysHeldFixed; }
	
	/**
	 * Checks run in priority order: held fixed, then not varied, then out of bounds, with
	 * inclusive bounds. A rejected fit writes the last accepted value back into the model. The
	 * result always ends with the formatted current value and a newline.
	 */
	public void testValue (fitModel model, int index) {
		SqNumberFormatter sqn = new SqNumberFormatter(nDigits);
		double trialValue = model.getParmValue(index);
		// The model and the current value are left untouched here.
		if (alwaysHeldFixed) resultString = parameterName+" held fixed at ";
		else if (!model.getParmVaried(index)) {
			resultString="Could not optimize "+parameterName+" left it set to ";
			model.setParmValue(index, currentValue);
		}
		else if ((trialValue<minimumValue) || (trialValue>maximumValue)) {
			resultString=parameterName+" fitted to unphysical value; left it set to ";
			model.setParmValue(index, currentValue);
		}
		else {
			currentValue = trialValue;
			resultString=parameterName+" set to ";
		}
			
		resultString = resultString.concat(sqn.format(currentValue)+"\n");
		return;
	}
	
	public void setValue (double x) { currentValue = x; }
	
	public String getResultString() { return resultString; }
	
	public double getCurrentValue() { return currentValue; }
}
