//=========================================================== Hexagonal 2D Intensity Calculator
class Hexgonal2DCalculator extends TwoDimensionCalculator
{
  //================================================ private variables, constants
  private static final long serialVersionUID = 29L;  // quiet warning message
  /**
   * Shared by the lattice type string and the description, so both show the same name.
   */
  private static final String HEXAGONAL2D = "Hexagonal 2D";
    //========================================================= constructor
  public Hexgonal2DCalculator()
  {
    super();
    setTitle( "Calculate Peak Positions For Hexagonal 2D  Lattice");
    setVisible(true);
  }
   //================================================ get lattice type string
  public String getLatticeTypeString()
  {
    StringBuilder sb = new StringBuilder( HEXAGONAL2D);
    sb.append( "  Lattice");
    return sb.toString();
  }
  // override
    //================================================================== symmetry initialize  
  public void symmetryInitialize()
  {
    latticeA = createALatticeParameter( true, true);
    latticeB = createBLatticeParameter( true, false);
    // c, alpha and beta are created with a false first flag here, unlike the 3D lattice where c is
    // created with true.
    latticeC = createCLatticeParameter( false, false);  
    latticeAlpha = createAlphaLatticeAngle(90., false, false);
    latticeBeta = createBetaLatticeAngle( 90., false, false);
    latticeGamma = createGammaLatticeAngle( 120., true, false);
    // Only h and k are used, and both are non-negative, so each peak is indexed as (h k) with l
    // ignored.
    h.isUsed = true;
    h.canBeNegative = false;
    k.isUsed = true;
    k.canBeNegative = false;        
    // With l unused, the c parameter has no effect on the indices.
    l.isUsed = false;
  }
    //======================================= get paramater value description
  public String getParameterValueDescription()
  {
    // Lists only a = b and gamma, since c and the other angles do not enter the 2D lattice.
    StringBuilder sb = new StringBuilder( "Lattice = Hexagonal 2D\r\n");
    sb.append( latticeA.getName()).append( " = ");
    sb.append(latticeB.getName()).append(" = ");
    sb.append( latticeA.getFormattedValue());
    sb.append("\r\n");
    sb.append( latticeGamma.getName()).append( " = 120.");
    sb.append( "\r\n");
    return sb.toString();
  }
    //=============================================== description initalize
  public void descriptionInitialize()
  {
    StringBuilder sb = new StringBuilder( HEXAGONAL2D);
    sb.append( "  Lattice").append(".\n");
    sb.append( "a=b, gamma=120.\n");
    // The selection-rule line is written inline here and agrees with checkHKLRule.
    sb.append( "No Selection rules.\n");
    descriptionArea.safelySetText( sb.toString());
  }
  //=========================================================== picture name
  @Override
  protected String getPictureName()
  {
    return "hex_2d_lat.jpg";
  }
    //================================================ update Variables
  public void updateVariables()
  {
      // A failed check leaves b unchanged rather than copying an invalid a.
      if ( !areVariablesGood( ))
        return;
      // Keeps b equal to a, the a=b rule of this lattice.
      latticeB.setValue( latticeA.getValue());
  }
  //=============================================== check HKL Rule
  protected boolean checkHKLRule()
  {
    return noHKLRule();
  }
}
