/**
 * Centered (C) monoclinic lattice, b the unique axis: only reflections with H+K even.
 */
class CenteredMonoclinicCalculator extends GenericMonoclinicCalculator {
	private static final long serialVersionUID = 47L;
	protected String getLatticeName() {
		return CMS;
	}

	public String getLatticeTypeString() {
		return CMS + latticeString;
	}

	protected String getSymmetryString() {
		return H_PLUS_K_EVEN_RULE;
	}

	protected String getPictureName() {
		return "cen_mono_lat.jpg";
	}

	protected boolean checkHKLRule() {
		return HPlusKEvenRule();
	}
}
