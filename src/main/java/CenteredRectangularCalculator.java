// here are the basics for calculating information about
//  the centered rectangular  lattice calculator.
class CenteredRectangularCalculator extends TwoDimensionCalculator {

	private static final long serialVersionUID = 28L;

	private static final String CENTEREDRECTANGULAR = "Centered Rectangular";

	// This constructor creates a CenteredRectangularCalculator, sets its
	// title and makes it visible.
	public CenteredRectangularCalculator() {
		this.setTitle("Calculate Peak Positions For Centered Rectangular "
				+ " Lattice");
		this.setVisible(true);
	} // end CenteredRectangularCalculator()

	public String getLatticeTypeString() {
		return CENTEREDRECTANGULAR + "  Lattice";
	} // end getLatticeTypeString

	// initializes the variables for calculation for a particular crystal class
	public void symmetryInitialize() {
		// Only a and b take both flags true. The angles are fixed at 90 degrees, matching the
		// "gamma = 90" description.
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, true);
		latticeC = createCLatticeParameter(false, false);
		latticeAlpha = createAlphaLatticeAngle(90.0, false, false);
		latticeBeta = createBetaLatticeAngle(90.0, false, false);
		latticeGamma = createGammaLatticeAngle(90.0, true, false);
		// h and k are non-negative and l is unused, so peaks are indexed in two dimensions only.
		h.isUsed = true;
		h.canBeNegative = false;
		k.isUsed = true;
		k.canBeNegative = false;
		l.isUsed = false;
	} // end symmetryInitialize()

	public void descriptionInitialize() {
		descriptionArea.safelySetText("Centered Rectangular "
				+ " Lattice.\na, b inequivalent, gamma = 90.\n"
				+ "A* = 2 pi/ a and B* = 2 pi / b\n"
				+ "G =  sqrt((h A*)^2 + (k B*)^2)\n" + "Selection Rule: "
				+ "H+K even.\n");
	} // end descriptionInitialize()

	/**
	 * No derived variables for this lattice.
	 */
	public void updateVariables() {
	} // end updateVariables()

	public String getParameterValueDescription() {
		return new StringBuilder().append("Lattice = ").append(
				CENTEREDRECTANGULAR).append("\r\n").append(
				latticeA.getName()).append(" = ").append(
				latticeA.getFormattedValue()).append("\r\n").append(
				latticeB.getName()).append(" = ").append(
				latticeB.getFormattedValue()).append("\r\n").toString();
	} // end getParameterValueDescription()

	protected String getPictureName() {
		return "cen_rect_lat.jpg";
	} // end getPictureName()

	/**
	 * A reflection is kept only when h+k is even, the rule stated in the description.
	 */
	protected boolean checkHKLRule() {
		return HPlusKEvenRule();
	} // end checkHKLRule()	
} // end class CenteredRectangularCalculator
