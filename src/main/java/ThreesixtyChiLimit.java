/**
 * A chi limit fixed at 0 to 360 with step 2.5, shown with italic fixed fields; mouse selection
 * does nothing.
 */
class ThreesixtyChiLimit extends ChiLimit {

	private String fixed = " (fixed)";

	public ThreesixtyChiLimit(dataFrame cdf, SqPanel parent) {
		super(cdf,parent);
		setup(cdf,parent, ChiString,"Chi",0.0,360.0,2.5,360.0,"Min" + fixed, defaultMaxString + fixed, defaultDeltaString,fixed,fixed,defaultSetIncrString);
		minField.setItalic();
		maxField.setItalic();
	}

	public void setLimitFromMouse(SelectionShape shape) {
		//Not allowed
	}
}
