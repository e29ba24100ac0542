/**
 * Sets up a tetragonal lattice where a and c are free and all angles are fixed at 90. b is created
 * with its second flag false and copied from a in updateVariables. The summary shows a and b as
 * one shared value and c separately.
 */
abstract class GenericTetragonalCalculator extends ThreeDimensionCalculator {

	private static final long serialVersionUID = 38L;

	@Override
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, false);
		latticeC = createCLatticeParameter(true, true);
		latticeAlpha = createAlphaLatticeAngle(90, true, false);
		latticeBeta = createBetaLatticeAngle(90, true, false);
		latticeGamma = createGammaLatticeAngle(90, true, false);
	}

	@Override
	public void descriptionInitialize() {
		descriptionArea.safelySetText(getLatticeName() + "  Lattice" + ".\n" + "a=b, c arbitrary\n"
				+ "alpha=beta=gamma=90\n" + getSymmetryString());
	}

	@Override
	public String getParameterValueDescription() {
		return "Lattice = " + getLatticeName() + "\r\n" + latticeA.getName() + " = " + latticeB.getName() + " = "
				+ latticeA.getFormattedValue() + "\r\n" + latticeC.getName() + " = " + latticeC.getFormattedValue()
				+ "\r\n";
	}

	@Override
	public void updateVariables() {
		// When the check fails this returns before copying, leaving b unchanged.
		if (areVariablesGood() == false) {
			return;
		}
		latticeB.setValue(latticeA.getValue());
	}
}
