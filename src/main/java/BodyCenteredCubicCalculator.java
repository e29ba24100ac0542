/**
 * Body centered cubic lattice: only reflections with H+K+L even.
 */
class BodyCenteredCubicCalculator extends GenericCubicCalculator {
	private static final long serialVersionUID = 35L;
	protected String getLatticeName() {
		return BCCSTRING;
	}

	public String getLatticeTypeString() {
		return BCCSTRING + latticeString;
	}

	protected String getPictureName() {
		return "body_cub_lat.jpg";
	}

	protected String getSymmetryString() {
		return H_PLUS_K_PLUS_L_EVEN;
	}

	/**
	 * Calls the same bodyCenteredHKLRule as the body centered orthorhombic calculator, and
	 * getSymmetryString reports the matching H_PLUS_K_PLUS_L_EVEN string shared by both.
	 */
	protected boolean checkHKLRule() {
		return bodyCenteredHKLRule();
	}
}
