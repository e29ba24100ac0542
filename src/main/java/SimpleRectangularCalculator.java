/**
 * Peak-position calculator for a two-dimensional rectangular lattice. symmetryInitialize makes a
 * and b the adjustable lengths, fixes all three angles at 90 and uses only h and k.
 * descriptionInitialize explains G = sqrt((h A*)^2 + (k B*)^2), and getParameterValueDescription
 * reports a and b. The constructor sets the title and shows the window at once.
 */
class SimpleRectangularCalculator extends TwoDimensionCalculator

{

	private static final long serialVersionUID = 26L;
	

	// constructor
	public SimpleRectangularCalculator(){	
		super();
		setTitle("Calculate Peak Positions For Simple Rectangular  Lattice");
		
		setVisible(true);
		
	}
	
	public String getLatticeTypeString(){
		return ("Simple Rectangular  Lattice");
	}
	
	public void symmetryInitialize(){
		
		latticeA=createALatticeParameter(true,true);
		latticeB=createBLatticeParameter(true,true);
		
		latticeC=createCLatticeParameter(false,false);

       	latticeAlpha=createAlphaLatticeAngle(90,false,false);
       	latticeBeta=createBetaLatticeAngle(90,false,false);
       	latticeGamma=createGammaLatticeAngle(90,true,false);
       	
		// In this 2D lattice only h and k index peaks, both restricted to non-negative values, so
		// l is switched off.
		h.isUsed=true;
		h.canBeNegative=false;
		k.isUsed=true;
		k.canBeNegative=false;
		l.isUsed=false;
	
	}
	
	public void descriptionInitialize(){
		descriptionArea.safelySetText("Simple Rectangular  Lattice.\n"+
				"a, b inequivalent, gamma = 90.\n"+
				"A* = 2 pi/ a and B* = 2 pi / b\n"+
				"G =  sqrt((h A*)^2 + (k B*)^2)\n"+
				"No Selection rules.\n");
	}

	public String getParameterValueDescription(){
		
       	// Lists only a and b, because c is created with false flags and the angles are fixed at
       	// 90.
       	return ("Lattice = Simple Rectangular\r\n"+			
	       				latticeA.getName()+" = "+latticeA.getFormattedValue()+"\r\n"+
				        latticeB.getName()+" = "+latticeB.getFormattedValue()+"\r\n");
	}
	

	protected String getPictureName(){
		return("sim_rect_lat.jpg");
	}
	
    public void updateVariables(){
    }
    
	protected boolean checkHKLRule(){
		return(noHKLRule());
	}
 	
	
}
