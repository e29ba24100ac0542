//============================================  Hexagonal 3D lattice
class Hexagonal3DCalculator extends ThreeDimensionCalculator
{
	 //================================================== private variables and constants
  private static final long serialVersionUID = 48L;  // quiet warning message

   //================================================================== symmetry initialize  
  public void symmetryInitialize()
  {
    // The a, b and c parameters are rebuilt together with the three fixed angles, so each symmetry
    // reset starts from the same shape.
    latticeA = createALatticeParameter( true, true);
    // b is created with a false second flag, unlike a and c; its value is then kept equal to a by
    // updateVariables.
    latticeB = createBLatticeParameter( true, false);
    latticeC = createCLatticeParameter( true, true);  
    // The three angles are fixed at 90, 90 and 120 degrees, which gives the hexagonal cell shown
    // by descriptionInitialize.
    latticeAlpha = createAlphaLatticeAngle( 90., true, false);
    latticeBeta = createBetaLatticeAngle( 90., true, false);
    latticeGamma = createGammaLatticeAngle( 120., true, false);
  }
    //============================================= description initialize  
  public void descriptionInitialize()
  {
    StringBuilder sb = new StringBuilder( getLatticeName());
    sb.append( "  Lattice").append(".\n");
    sb.append( "a=b,  c  arbitrary\n");
    sb.append( "alpha=beta=90, gamma=120\n");
    // The symmetry string supplies the selection-rule line, so the text matches checkHKLRule.
    sb.append( getSymmetryString());     
    descriptionArea.safelySetText( sb.toString());
  }
  //======================================= get paramater value description
  public String getParameterValueDescription()
  {
    StringBuilder sb = new StringBuilder( "Lattice = ");
    sb.append( getLatticeName()).append("\r\n");
    sb.append( latticeA.getName()).append( " = ");
    // Printed as "a = b = value" from a's value alone, since updateVariables keeps b equal to a.
    sb.append(latticeB.getName()).append(" = ");
    sb.append( latticeA.getFormattedValue());
    sb.append("\r\n");
    sb.append(latticeC.getName()).append(" = ");  
    sb.append(latticeC.getFormattedValue());
    sb.append("\r\n");
    // Gamma is written as the literal 120 rather than a formatted value because its angle is fixed
    // at creation.
    sb.append( latticeGamma.getName()).append( " = 120.");
    sb.append( "\r\n");
    return sb.toString();
  }
  //============================================================ getPictureName
  @Override
  protected String getPictureName()
  {
    return "hex_3d_lat.jpg";
  }
    //======================================== update Variables
  public void updateVariables()
  {
    // When the variables fail the check, b keeps its previous value instead of copying a bad a.
    if ( !areVariablesGood( ))
      return;
    // Copying a into b keeps the a=b relation for every later calculation.
    latticeB.setValue( latticeA.getValue());
  }
  //=============================================================== getLatticeName
  @Override
  protected String getLatticeName()
  {
    return "Hexagonal (3D)";
  }
  //============================================= get lattice type string
  public String getLatticeTypeString()
  {
    return "Hexagonal (3D)  Lattice";
  }
    //============================================ symmetry string
  protected String getSymmetryString()
  {
    return "No Selection rules.\n";
  }
  //=============================================== check HKL Rule
  protected boolean checkHKLRule()
  {
    // Every (h k l) passes the same rule, matching the "No Selection rules" text.
    return noHKLRule();
  }
  
  
}
