// like a number field but can also show an unused value
class DeltaField extends SqNumField {
	
	private static final long serialVersionUID = 135L;
	private static final String typicalNumber = "10.0000E-03";
	private String dashes = "-----";
	private static final double BIGNEG = -1.0e30;
	
	public DeltaField(String toolText){
		super(-1e30, 4, toolText, typicalNumber);
		this.setDeltaVal(-1e30);
	}
	
	public void setDeltaVal(double v){
		// Only positive values are shown as numbers. Zero or negative values show dashes, which is
		// why the constructor's -1e30 starts the field blank.
		if (v > 0.0){
			resetValue(v);
		} else {
			setText(dashes);
		}
	}
	
	public double getDeltaVal(){
		String s = this.getText();
		// Dashes read back as -1e30, so callers can treat any negative result as unset.
		if (s.equals(dashes))
			return BIGNEG;
		else
			return this.getDoubVal(BIGNEG);
	}
	
	/**
	 * Puts a space before each value so several fields join into one line. Unset fields give "
	 * -1".
	 */
	public String getDeltaValueString(){
		String s = this.getText();
		if (s.equals(dashes))
			return " -1";
		else
			return " " + s;
	}
	
}
