/**
 * Sets up a cubic lattice where only a is free. b and c are created with their second flag false
 * and are copied from a, and all three angles are fixed at 90. The description and the parameter
 * summary show one shared length.
 */
abstract class GenericCubicCalculator extends ThreeDimensionCalculator {

	private static final long serialVersionUID = 34L;

	@Override
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, false);
		latticeC = createCLatticeParameter(true, false);
		latticeAlpha = createAlphaLatticeAngle(90, true, false);
		latticeBeta = createBetaLatticeAngle(90, true, false);
		latticeGamma = createGammaLatticeAngle(90, true, false);
	}

	@Override
	public void descriptionInitialize() {
		descriptionArea.safelySetText(getLatticeName() + "  Lattice" + ".\n" + "a=b=c\n" + "alpha=beta=gamma=90\n"
				+ "Q= A* * sqrt(h^2 + k^2 + l^2)\n" + getSymmetryString());
	}

	@Override
	public String getParameterValueDescription() {
		return "Lattice = " + getLatticeName() + "\r\n" + latticeA.getName() + " = " + latticeB.getName() + " = "
				+ latticeC.getName() + " = " + latticeA.getFormattedValue() + "\r\n";
	}

	@Override
	public void updateVariables() {
		if (areVariablesGood() == false) {
			return;
		}
		// This runs only after areVariablesGood passes, so a rejected a is never copied into b and
		// c.
		latticeB.setValue(latticeA.getValue());
		latticeC.setValue(latticeA.getValue());
	}
}
