/**
 * The base-centered orthorhombic variant of the generic orthorhombic calculator. It supplies its
 * display names, picture file and selection-rule text, and it admits a reflection only when H+K is
 * even, through the inherited HPlusKEvenRule.
 */
class BaseCenteredOrthorhombicCalculator extends GenericOrthorhombicCalculator{
	private static final long serialVersionUID = 42L;
	protected String getLatticeName() {
		return "Base Centered Orthorhombic";
	}
	
	public String getLatticeTypeString() {
		return "Base Centered Orthorhombic  Lattice";
	}
	
	protected String getSymmetryString() {
		return "Selection Rule: H+K even.\n"; 
	}
	
	protected String getPictureName() {
		return "base_orth_lat.jpg";
	}
	
	protected boolean checkHKLRule() {
		return HPlusKEvenRule(); // H+K even rule
	}
}
