////////////////////////////////////////////////////////////////////////////////
class TrigonalCalculator extends ThreeDimensionCalculator {
	////////////////////////////////////////////////////////////////////////////
	//   There are no selection rules for trigonal.
	////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 0x31L;

	/**
	 * a and alpha get true for both flags, while b, c, beta and gamma get false as the second
	 * flag, because updateVariables overwrites them from a and alpha. The angles start at 110
	 * degrees, below the 120 limit given in the description.
	 */
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, false);
		latticeC = createCLatticeParameter(true, false);
		latticeAlpha = createAlphaLatticeAngle(110.0, true, true);
		latticeBeta = createBetaLatticeAngle(110.0, true, false);
		latticeGamma = createGammaLatticeAngle(110.0, true, false);
	}
	public void descriptionInitialize() {
		descriptionArea.safelySetText(getLatticeName()+"  Lattice" +
			".\n" + "a=b=c,  alpha=beta=gamma<120\n" +
			getSymmetryString());
	}
	/**
	 * Since b and c equal a, and beta and gamma equal alpha, only one value is printed per group,
	 * after the chained names, for example "a = b = c = <value of a>".
	 */
	public String getParameterValueDescription() {
			return "Lattice = " + getLatticeName() + "\r\n" +
				latticeA.getName() + " = " + latticeB.getName() + " = " +
				latticeC.getName() + " = " + latticeA.getFormattedValue() + 
				"\r\n" + latticeAlpha.getName() + " = " + latticeBeta.getName() + 
				" = " + latticeGamma.getName() + " = " + latticeAlpha.getFormattedValue()+
				"\r\n";
	}
	protected String getPictureName() {
		return "trig_lat.jpg";
	}
	public void updateVariables() {
		// When the variables are not good, the tied parameters keep their previous values.
		if(!areVariablesGood()) { return; }
		//////////////////////////////////////////////////////////////////////
		//  Tie B, C to A and beta, gamma to alpha
		//////////////////////////////////////////////////////////////////////
		latticeB.setValue(latticeA.getValue());
		latticeC.setValue(latticeA.getValue());
		// The angles follow alpha just as the lengths follow a; neither copy depends on the other,
		// so their order does not matter.
		latticeBeta.setValue(latticeAlpha.getValue());
		latticeGamma.setValue(latticeAlpha.getValue());
	}
////////////////////////////////////////////////////////////////////////////////
	protected String getLatticeName() {
		return "Trigonal";
	}
	public String getLatticeTypeString() {
		return "Trigonal  Lattice";
	}
	protected String getSymmetryString() {
		return "No Selection rules."+"\n";
	}
	////
	protected boolean checkHKLRule() {
		// Delegates to noHKLRule, matching the text from getSymmetryString.
		return noHKLRule();
	}
}
