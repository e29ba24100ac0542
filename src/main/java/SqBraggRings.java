import java.awt.geom.Point2D;

import javax.swing.JCheckBox;

/** This gives a "blueprint" of information and function on the measurement of Bragg-type rings.
 *  It contains parameters and stored values derived from these parameters.
 *  This does no work per se.
 */

public class SqBraggRings {

  protected static final double TWOPI = 2 * Math.PI;

  private static final int MINPOINTNUM = 30;

  private static final int MAXPOINTNUM = 1000;

  // * The derived starting qRange.
  private double startingQRange;

  // * The larger of the radii of the two circles.
  private double biggerRadius;

  // * The minimum point selected.
  private Point2D minPoint;

  // * The maximum point selected.
  private Point2D maxPoint;

  // * The q limits of this set of rings. Contains a range and a delta.
  private SqLimit qLimit;

  // * The two-circle selection shape that defined these rings.
  private SelectionShape twoCircleShape;

  // * The reflection q value specified by the user.
  private double reflectionQ = -1;

  // * The estimated number of points to use for a fitting.
  private int estPointNum;

  // * Whether the next fit will have the centers be held fixed.
  protected JCheckBox heldFixedBox = new JCheckBox();

  public void setIsEnabled (boolean tf) {
    heldFixedBox.setSelected (tf);
  }

  public boolean getIsEnabled() {
    return heldFixedBox.isSelected();
  }

  public JCheckBox getHeldFixedBox() { return heldFixedBox; }

  public SqLimit getQLimit() {
    return qLimit;
  }

  public void setQLimit (SqLimit ql) {
    qLimit = ql;
  }

  public double getReflectionQ() {
    return reflectionQ;
  }

  // * Set the reflection q value.
  public void setReflectionQ (double q) {
    reflectionQ = q;
  }

  public void setTwoCircleShape (SelectionShape shape) {
    twoCircleShape = shape;
  }

  public SelectionShape getTwoCircleShape() {
    return twoCircleShape;
  }

  /**
   * setPoints must have been called first, or minPoint and maxPoint are null.
   */
  public void setUpParametersForFitting (SqData sqdata, double xCenterVal, double yCenterVal) {
    double minPixRadius = minPoint.distance (xCenterVal, yCenterVal);
    double maxPixRadius = maxPoint.distance (xCenterVal, yCenterVal);
    // Half the mean radius times the ring width over 50, clamped to 30 through 1000. Example:
    // radii 100 and 200 give 0.5 * 150 * 100 / 50 = 150.
    estPointNum = (int)(0.5 * (((maxPixRadius + minPixRadius)/2)
                         * Math.abs (maxPixRadius - minPixRadius)/50));
    if (estPointNum < MINPOINTNUM) estPointNum = MINPOINTNUM;
    else if (estPointNum > MAXPOINTNUM) estPointNum = MAXPOINTNUM;
    // * Set up the larger radius value.
    biggerRadius = maxPixRadius + 1;
    // * Set up the Q range information.
    startingQRange = (sqdata.getQ (minPoint) + sqdata.getQ (maxPoint)) / 2;
    // * We use reflectionQ to get the starting value of QRange if the starting value
    // * from the data param is okay.
    if (startingQRange > 0) startingQRange = reflectionQ * sqdata.getQRange() / startingQRange;
    else startingQRange = sqdata.getQRange();
  }  // end setUpParametersForFitting

  /** Set the minimum and maximum points as points for the measurement.
   */
  public void setPoints (Point2D[] points, SqConversionCalculator cc) {
    // With fewer than two points, the previous points stay unchanged.
    if (points.length < 2) return;
    minPoint = cc.imToDatConvert (points[0]);
    maxPoint = cc.imToDatConvert (points[1]);
  }  // end setPoints

  public int getEstPointNum() {
    return estPointNum;
  }

  public Point2D getMinPoint() {
    return minPoint;
  }

  public Point2D getMaxPoint() {
    return maxPoint;
  }

  public double getStartingQRange() {
    return startingQRange;
  }

  public double getBiggerRadius() {
    return biggerRadius;
  }

  /** Get a string with values of Q, d, and 2-theta.
   *  @param sqdata The data file to refer to for q value determination.
   *  @return A descriptive string.
   */
  public String getQDTString (SqData sqdata) {
    SqNumberFormatter sqn = new SqNumberFormatter (5);
    String s = "     Q = ";
    s = s.concat (sqn.format (reflectionQ));
    // * Calculate d and 2-theta
    double d = -1;
    // d = 2*pi / Q; for example, Q = 1 gives 6.28319. d stays -1 when Q is not positive.
    if (reflectionQ > 0) {
      d = TWOPI / reflectionQ;
    }
    s = s.concat (", d = " + sqn.format (d));
    double tth = sqdata.qToTtheta (reflectionQ);
    s = s.concat (", 2-theta = " + sqn.format (tth));
    return s;
  }  // end getQDTString

  /** Set minq, maxq, and deltaq in the q-limit array. */
  public void setMinqMaxq (SqData sqdata) {
    double minq = sqdata.getQ (minPoint);
    double maxq = sqdata.getQ (maxPoint);
    // The swap keeps minq at or below maxq whichever point was picked first.
    if (maxq < minq) {
      double scratch = maxq;
      maxq = minq;
      minq = scratch;
    }
    // Needs setUpParametersForFitting first so that estPointNum is at least 30, and needs qLimit
    // to be set.
    double deltq = (maxq - minq) / estPointNum;
    qLimit.setVals (minq, maxq);
    qLimit.setDeltaVal (deltq);
  }  // end setMinqMaxq

}  // end class SqBraggRings
