/**
 * Sets up the two-dimensional peak-position calculator for a lattice with a equal to b and an
 * adjustable gamma. symmetryInitialize chooses which lattice parameters and indices are used and
 * editable. updateVariables keeps b equal to a. The description and parameter text report only a
 * and gamma, and no selection rule removes any h,k reflection.
 */
class RhombohedralCalculator extends TwoDimensionCalculator {

	private static final long serialVersionUID = 30L;

	public RhombohedralCalculator() {

		setTitle("Calculate Peak Positions For Rhombohedral  Lattice");

		setVisible(true);

	}



	@Override
	public String getLatticeTypeString() {
		return "Rhombohedral  Lattice";
	}

	
	@Override
	public void symmetryInitialize() {
		latticeA = createALatticeParameter(true,true);
		latticeB = createBLatticeParameter(true, false);
		latticeC = createCLatticeParameter(false,false);
		latticeAlpha = createAlphaLatticeAngle(90., false,false);
		latticeBeta = createBetaLatticeAngle(90., false, false);
		latticeGamma = new LatticeAngle(this,"Gamma",80.,135.,45.,true,true);
		h.isUsed = true;
		// h stays non-negative while k may be negative; l is unused because the lattice is
		// two-dimensional.
		h.canBeNegative = false;
		k.isUsed = true;
		k.canBeNegative = true;
		l.isUsed = false;
	}

	@Override
	public void descriptionInitialize() {
		descriptionArea.safelySetText(
				"Rhombohedral  Lattice.\n" +
				"a=b, gamma arbitrary\n" +
				"If gamma = 90, reduces to square;\n" +
				"if gamma = 120, reduces to hexagonal.\n" +
				"No Selection rules.\n");
	}

	
	@Override
	public String getParameterValueDescription() {
		return new String("Lattice = Rhombohedral\r\n" +
				latticeA.getName() + " = " + latticeB.getName()+ " = " + latticeA.getFormattedValue()+ "\r\n" +
				latticeGamma.getName() + " = " + latticeGamma.getFormattedValue() + "\r\n");

	}

	@Override
	protected String getPictureName() {
		return new String ("rhomb_lat.jpg");
	}

	
	@Override
	public void updateVariables() {
		if(!areVariablesGood())return;   // no changes if one of the boxes is currently illegal
		// Copies a into b after every valid edit so the two lengths stay equal.
		latticeB.setValue(latticeA.getValue());
	}

	
	@Override
	protected boolean checkHKLRule() { return noHKLRule(); }


}//enddef
