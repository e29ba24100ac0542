/**
 * Simple cubic case of GenericCubicCalculator: it supplies name strings and a picture file and
 * uses noHKLRule() as its hkl check, matching its "No Selection rules" text.
 */
class SimpleCubicCalculator extends GenericCubicCalculator  {
	
	
	private static final long serialVersionUID = 33L;	


	protected String getLatticeName(){
		return("Simple Cubic");
	}

	public String getLatticeTypeString(){
		return ("Simple Cubic  Lattice");
	}

	protected String getSymmetryString(){
		return ("No Selection rules.\n");
	}
	
	protected String getPictureName(){
		return("sim_cub_lat.jpg");
	}

		
	protected boolean checkHKLRule(){
		return(noHKLRule());
	}



}
