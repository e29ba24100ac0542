/**
 * Simple tetragonal case of GenericTetragonalCalculator: it supplies name strings and a picture
 * file and uses noHKLRule() as its hkl check, matching its "No Selection rules" text.
 */
class SimpleTetragonalCalculator extends GenericTetragonalCalculator {


	private static final long serialVersionUID = 37L;
	
	protected String getLatticeName(){
		return("Simple Tetragonal");
	}
	
	public String getLatticeTypeString(){
		return ("Simple Tetragonal  Lattice");
	}


	protected String getPictureName(){
		return("sim_tet_lat.jpg");
	}
	
	protected String getSymmetryString(){
		return ("No Selection rules.\n");
	}


	protected boolean checkHKLRule(){
		return(noHKLRule());
	}

}
