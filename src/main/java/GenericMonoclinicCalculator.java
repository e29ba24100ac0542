/**
 * Sets up a monoclinic lattice with a, b and c each free and alpha and gamma fixed at 90. Beta is
 * built directly as a free LatticeAngle with the values 80, 135 and 45, not through the shared
 * helper. The summary lists each length and beta on separate lines, and updateVariables links
 * nothing.
 */
abstract class GenericMonoclinicCalculator extends ThreeDimensionCalculator {

	private static final long serialVersionUID = 46L;

	@Override
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, true);
		latticeC = createCLatticeParameter(true, true);
		latticeAlpha = createAlphaLatticeAngle(90, true, false);
		latticeBeta = new LatticeAngle(this, "Beta", 80, 135, 45, true, true);
		latticeGamma = createGammaLatticeAngle(90, true, false);
	}

	@Override
	public void descriptionInitialize() {
		descriptionArea.safelySetText(getLatticeName() + "  Lattice" + ".\n" + "a, b, and c all arbitrary\n"
				+ "alpha=gamma=90, beta arbitrary\n" + getSymmetryString());
	}

	@Override
	public String getParameterValueDescription() {
		return "Lattice = " + getLatticeName() + "\r\n" + latticeA.getName() + " = " + latticeA.getFormattedValue()
				+ "\r\n" + latticeB.getName() + " = " + latticeB.getFormattedValue() + "\r\n" + latticeC.getName()
				+ " = " + latticeC.getFormattedValue() + "\r\n" + latticeBeta.getName() + " = "
				+ latticeBeta.getFormattedValue() + "\r\n";
	}

	@Override
	public void updateVariables() {
	}

}
