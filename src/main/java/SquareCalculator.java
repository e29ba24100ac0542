/**
 * <code>SquareCalculator</code> Square  symmetry class.
 */

class SquareCalculator extends TwoDimensionCalculator {

	private static final long serialVersionUID = 27L;
    
    public SquareCalculator()
    {
        super();
        setTitle("Calculate Peak Positions For Square " + " Lattice");
        setVisible(true);
        
    }
    
    public String getLatticeTypeString()
    {
       return "Square " + " Lattice";
    }
    
    public void symmetryInitialize()
    {
       // All three angles are created at 90 degrees, and c is created with both flags false.
       latticeA = createALatticeParameter( true, true);
       latticeB = createBLatticeParameter( true, false);
       latticeC = createCLatticeParameter( false, false);
       latticeAlpha = createAlphaLatticeAngle( 90., false, false);
       latticeBeta = createBetaLatticeAngle( 90., false, false);
       latticeGamma = createGammaLatticeAngle( 90., true, false);
        
       // Only h and k index peaks, both non-negative, and l is unused, matching G = A* sqrt(h^2 +
       // k^2).
       h.isUsed = true;
       h.canBeNegative = false;
       k.isUsed = true;
       k.canBeNegative = false;
       l.isUsed = false;
    }
    
    public String getParameterValueDescription()
    {
       // One value is printed for both a and b, which holds because updateVariables copies a into
       // b.
       return "Lattice = Square" + "\r\n" + 
                                latticeA.getName() + " = " + latticeB.getName() + " = " + latticeA.getFormattedValue() + "\r\n";
              
    }
    
    public void descriptionInitialize()
    {
       descriptionArea.safelySetText( 
             "Square " + " Lattice.\n" +
             "a=b, gamma=90.\n" + 
             "A* = 2 pi/ a\n" + 
             "G =  A*sqrt(h^2 + k^2)\n" +  
             "No Selection rules.\n");
    }
    
    protected String getPictureName()
    {
       return "square_lat.jpg";
    }
    
    public void updateVariables()
    {
       // When the inputs fail validation nothing is copied. Otherwise b takes a's value, so a =
       // 3.2 gives b = 3.2.
       if (!areVariablesGood())
          return;
       
       latticeB.setValue(latticeA.getValue());
    }
    
    protected boolean checkHKLRule()
    {
       // Defers to noHKLRule, in line with the described absence of selection rules.
       return noHKLRule();
    }
}
