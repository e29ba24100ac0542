// ObliqueCalculator computes allowed peak positions in a 2D oblique  lattice

class ObliqueCalculator extends TwoDimensionCalculator
{
	private static final long serialVersionUID = 32L;

	public ObliqueCalculator()
	{
		super();
		setTitle("Calculate Peak Positions For Oblique  Lattice");
		setVisible(true);
	}
	
// provide description of lattice type for clarification
	
	public String getLatticeTypeString()
	{
		return "Oblique  Lattice";
	}

	public void symmetryInitialize()
	{
		latticeA = createALatticeParameter(true, true);
		latticeB = createBLatticeParameter(true, true);
		latticeC = createCLatticeParameter(false, false);
		latticeAlpha = createAlphaLatticeAngle(90., false, false);
		latticeBeta = createBetaLatticeAngle(90., false, false);
		latticeGamma = new LatticeAngle(this, "Gamma", 80.,135., 45.,true, true);
		h.isUsed = true;
		h.canBeNegative = false;	// h = k =0 is always assigned to 000 position
		k.isUsed = true;			
		// h stays non-negative while k may be negative. This keeps (1,1) and (1,-1) apart, which
		// differ unless gamma is 90, without listing (-h,-k) twins.
		k.canBeNegative = true;
		l.isUsed = false;
	}
	
	public void descriptionInitialize()
	{
		descriptionArea.safelySetText("Oblique  Lattice.\na, b, and gamma all arbitrary\nIf a=b and gamma = 90, reduces to square;\nIf a=b and gamma = 120, reduces to hexagonal;\nIf gamma = 90 and a not equal to b,\nreduces to simple rectangular\nNo Selection rules.\n");
	}
	// print out the values of the parameters to a string, excluding those not used and including carriage returns
	public String getParameterValueDescription()
	{
		// Only a, b and gamma are reported. Each line ends with CRLF.
		return"Lattice = Oblique\r\n" + latticeA.getName() + " = " + latticeA.getFormattedValue() + "\r\n" +  latticeB.getName() + " = " +  latticeB.getFormattedValue() + "\r\n" + latticeGamma.getName() + " = " + latticeGamma.getFormattedValue() + "\r\n";
	}
		
	protected  String getPictureName(){ return "oblique_lat.jpg"; }
	
	public void updateVariables()
	{
		// no updating needed here.
	}		
	
	protected boolean checkHKLRule()
	{
		// An oblique lattice has no systematic absences, so every hk is allowed.
		return noHKLRule();
	}

}
