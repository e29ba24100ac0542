////////////////////////////////////////////////////////////////////////////////
class TriclinicCalculator extends ThreeDimensionCalculator {
	////////////////////////////////////////////////////////////////////////////
	//   There are no selection rules for Triclinic.
	////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 0x32L;
	
	/**
	 * Every parameter gets true for both flags, so none is tied to another; each angle starts at
	 * 80 degrees.
	 */
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, true);
		latticeC = createCLatticeParameter(true, true);
		latticeAlpha= createAlphaLatticeAngle(80.0, true, true);
		latticeBeta = createBetaLatticeAngle(80.0, true, true);
		latticeGamma = createGammaLatticeAngle(80.0, true, true);
	}
	/**
	 * The description is the lattice name, the line saying all six values are arbitrary, then the
	 * selection-rule text.
	 */
	public void descriptionInitialize() {
		descriptionArea.safelySetText(getLatticeName()+"  Lattice" +
			".\n" + "a, b, c, alpha, beta, and gamma all arbitrary.\n" + 
			getSymmetryString());
	}

	/**
	 * All six values are listed separately, each ending in CRLF, because no parameter equals
	 * another here.
	 */
	public String getParameterValueDescription() {
		return "Lattice = " + getLatticeName() + "\r\n" +
			latticeA.getName() + " = " + latticeA.getFormattedValue() + "\r\n" +
			latticeB.getName() + " = " + latticeB.getFormattedValue() + "\r\n" +
			latticeC.getName() + " = " + latticeC.getFormattedValue() + "\r\n" + 
			latticeAlpha.getName() + " = " + latticeAlpha.getFormattedValue() + "\r\n" +
			latticeBeta.getName() + " = " + latticeBeta.getFormattedValue() + "\r\n" +
			latticeGamma.getName() + " = " + latticeGamma.getFormattedValue() + "\r\n";
	}

	protected String getPictureName() {
		return "tricl_lat.jpg";
	}

	/**
	 * All parameters are independent, so there is nothing to copy, and areVariablesGood is not
	 * consulted.
	 */
	public void updateVariables() {
		//////////////////////////////////////////////////////////////////////
		// There are no symmetry rules for the triclinic, so nothing needs to
		// be done here.
		//////////////////////////////////////////////////////////////////////
		return;
	}
/////////////////////////////////////////////////////////////////////////////
	protected String getLatticeName() {
		return "Triclinic";
	}
	/**
	 * The two spaces before "Lattice" match the text built in descriptionInitialize.
	 */
	public String getLatticeTypeString() {
		return "Triclinic  Lattice";
	}
	protected String getSymmetryString() {
		return "No Selection rules."+"\n";
	}
////////////////////////
	protected boolean checkHKLRule() {
		// Delegates to noHKLRule, in line with the "No Selection rules." text from
		// getSymmetryString.
		return noHKLRule();
	}

}
