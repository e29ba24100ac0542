/**
 * An axis tick scaler that takes its min, max and delta from a VariableRange.
 */
class TickVal extends SqAxisScaler {
	public TickVal(VariableRange var, double origin, double range, int minN, int maxN, boolean isLog) {
		super(var.minVal,var.maxVal,var.deltaVal,origin,range,minN,maxN,isLog);
	}

	public void loosenRange(VariableRange var) {
		loosenRange(var.minVal,var.maxVal);
	}
}
