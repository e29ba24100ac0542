class CenteredTetragonalCalculator extends GenericTetragonalCalculator {

	private static final long serialVersionUID = 39L;

	protected String getLatticeName() {
		return "Centered Tetragonal";
	} // end getLatticeName()

	public String getLatticeTypeString() {
		return getLatticeName() + "  Lattice";
	} // end getLatticeTypeString

	protected String getPictureName() {
		return "cen_tet_lat.jpg";
	} // end getPicturename()

	protected String getSymmetryString() {
		return "H+K+L even.\n";
	} // end getsymmetryString()

	/**
	 * Uses the body-centered rule, which matches the H+K+L even string above.
	 */
	protected boolean checkHKLRule() {
		return bodyCenteredHKLRule();
	} // end checkHKLRule()
} // end class CenteredTetragonalCalculator
