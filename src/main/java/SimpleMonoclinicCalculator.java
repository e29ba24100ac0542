/**
 * Simple monoclinic case of GenericMonoclinicCalculator: it supplies name strings and a picture
 * file and uses noHKLRule() as its hkl check, matching its "No Selection rules" text.
 */
class SimpleMonoclinicCalculator extends GenericMonoclinicCalculator {

	
	private static final long serialVersionUID = 45L;
	
		protected String getLatticeName(){
		return("Simple Monoclinic");
	}
	
	public String getLatticeTypeString(){
		return ("Simple Monoclinic  Lattice");
	}

	protected String getSymmetryString(){
		return ("No Selection rules.\n");
	}
	
	protected String getPictureName(){
		return("sim_mono_lat.jpg");
	}	

	protected boolean checkHKLRule(){
		return(noHKLRule());
	}

}
