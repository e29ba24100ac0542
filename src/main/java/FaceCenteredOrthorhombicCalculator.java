/**
 * Supplies the face-centered orthorhombic version of GenericOrthorhombicCalculator: its display
 * names, picture file and rule text, with checkHKLRule handing the all-even-or-all-odd HKL test to
 * faceCenteredHKLRule.
 */
class FaceCenteredOrthorhombicCalculator extends GenericOrthorhombicCalculator {
	private static final long serialVersionUID = 44L;
	protected String getLatticeName() {
        return "Face Centered Orthorhombic";
    }
    
    public String getLatticeTypeString() {
        return "Face Centered Orthorhombic  Lattice";
    }
    
    protected String getSymmetryString() {
        return "HKL all even or all odd.\n";
    }
    
    protected String getPictureName() {
        return "face_orth_lat.jpg";
    }
    
    protected boolean checkHKLRule() {
        return faceCenteredHKLRule();
    }
}
