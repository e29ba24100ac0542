/***************************************************************************
 **
 **
 **gives a property access to an SqControlPanel
 **the only method is propval (String name, double value)
 **
 ***************************************************************************/
public abstract class SqPropContainer extends SqPanel {
	
	  /**
	   * A fixed version id keeps serialized forms compatible.
	   */
	  private static final long serialVersionUID = 180L;
	  
	  /**
	   * Subclasses receive each named numeric value here.
	   */
	  public abstract void propval(String name, double val);
}
