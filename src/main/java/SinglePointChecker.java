import java.awt.Point;
import java.awt.geom.Point2D;

/**
PointChecker that checks a single point against two limits.
*/

 class SinglePointChecker extends PointChecker {



  private Point2D singlePoint = new Point2D.Double ();

  public SinglePointChecker (SqLimit lima, SqLimit limb) {
    super (lima, limb);
  }
  

  /**
  Returns true if point is inLimits, calculates firstLimitValue and, if the first
  limit is satisfied, secondLimitValue.
  @param	p	point to be checked, only rounded integer pixels are checked, eg not a virtual point
  */
  public boolean checkInRange (Point p) {

    // The point is converted to doubles once and then passed to both limits.
    singlePoint.setLocation (p);
    firstLimitValue = firstLimit.getValue(singlePoint);
    if (outsideFirstRange (firstLimitValue)) return false;
    // The second limit is evaluated only when the first passes. On an early return,
    // secondLimitValue keeps its previous value.
    secondLimitValue = secondLimit.getValue(singlePoint);
    if (outsideSecondRange (secondLimitValue)) return false;
    return true;
  }
  
    public double getFraction () {
// A single point is either wholly in range or wholly out.
return 1.;
  }
   
    
}
