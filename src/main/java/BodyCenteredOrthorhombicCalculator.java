/**
 * Body centered orthorhombic lattice: only reflections with H+K+L even.
 */
class BodyCenteredOrthorhombicCalculator extends GenericOrthorhombicCalculator {
	private static final long serialVersionUID = 43L;
	protected String getLatticeName() {
		return BODYCOS;
	}

	public String getLatticeTypeString() {
		return BODYCOS + latticeString;
	}

	protected String getSymmetryString() {
		return H_PLUS_K_PLUS_L_EVEN;
	}

	protected String getPictureName() {
		return "body_orth_lat.jpg";
	}

	/**
	 * getSymmetryString describes the rule this check applies, so the two must change together;
	 * getLatticeTypeString adds latticeString to the bare BODYCOS name.
	 */
	protected boolean checkHKLRule() {
		return bodyCenteredHKLRule();
	}
}
