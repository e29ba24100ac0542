/**
 * Simple orthorhombic case of GenericOrthorhombicCalculator: it supplies name strings and a
 * picture file and uses noHKLRule() as its hkl check, matching its "No Selection rules" text.
 */
class SimpleOrthorhombicCalculator extends GenericOrthorhombicCalculator {


	private static final long serialVersionUID = 40L;

	protected String getLatticeName(){
		return("Simple Orthorhombic");
	}
	
	public String getLatticeTypeString(){
		return ("Simple Orthorhombic  Lattice");
	}


	protected String getSymmetryString(){
		return ("No Selection rules.\n");
	}
	
	
	protected String getPictureName(){
		return("sim_orth_lat.jpg");
	}

	protected boolean checkHKLRule(){
		return(noHKLRule());
	}

}
