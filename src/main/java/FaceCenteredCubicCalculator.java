/**
 * Supplies the face-centered cubic version of GenericCubicCalculator: its display names, picture
 * file and rule text, with checkHKLRule handing the all-even-or-all-odd HKL test to
 * faceCenteredHKLRule.
 */
class FaceCenteredCubicCalculator extends GenericCubicCalculator {
	private static final long serialVersionUID = 36L;
	protected String getLatticeName() {
        return "Face Centered Cubic";
    }
    
    public String getLatticeTypeString() {
        return "Face Centered Cubic  Lattice";
   }
    
    protected String getPictureName() {
        return "face_cub_lat.jpg";
    }
    
    protected String getSymmetryString() {
        return "HKL all even or all odd.\n";
    }
    
    protected boolean checkHKLRule() {
        return faceCenteredHKLRule();
    }
}
