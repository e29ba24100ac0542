/**
 * Sets up an orthorhombic lattice: a, b and c are each created with their second flag true and
 * stay independent, and all three angles are fixed at 90. The summary prints each length on its
 * own line. updateVariables is empty because no value is derived from another.
 */
abstract class GenericOrthorhombicCalculator extends ThreeDimensionCalculator {

	private static final long serialVersionUID = 41L;

	@Override
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, true);
		latticeC = createCLatticeParameter(true, true);
		latticeAlpha = createAlphaLatticeAngle(90, true, false);
		latticeBeta = createBetaLatticeAngle(90, true, false);
		latticeGamma = createGammaLatticeAngle(90, true, false);
	}

	@Override
	public void descriptionInitialize() {
		descriptionArea.safelySetText(getLatticeName() + "  Lattice" + ".\n" + "a, b, and c all arbitrary\n"
				+ "alpha=beta=gamma=90\n" + getSymmetryString());
	}

	@Override
	public String getParameterValueDescription() {
		return "Lattice = " + getLatticeName() + "\r\n" + latticeA.getName() + " = " + latticeA.getFormattedValue()
				+ "\r\n" + latticeB.getName() + " = " + latticeB.getFormattedValue() + "\r\n" + latticeC.getName()
				+ " = " + latticeC.getFormattedValue() + "\r\n";
	}

	@Override
	public void updateVariables() {
	}
}
