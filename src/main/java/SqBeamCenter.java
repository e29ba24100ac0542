/*
 * Specializes the SqCenter controls so they edit the beam zero position, with labels such as "Beam
 * Zero X Center", and stores each new center in the data, the image panel and the cursor.
 */
import java.awt.geom.Point2D;

public class SqBeamCenter extends SqCenter {

  private static final long serialVersionUID = 66L;

  final public static String beamZeroString = "Beam Zero ";
  final public static String centerString = " Center";

  public SqBeamCenter (dataFrame cdf, SqPanel parent) {
    super (cdf, parent);
  }

  protected void setLabels() {
    xCenterString = beamZeroString + "X" + centerString;
    xCenterDesc = "Set Horizontal Center of Image";
    yCenterString = beamZeroString + "Y" + centerString;
    yCenterDesc = "Set Vertical Center of Image";
  }

  /** See superclass comments. This does nothing in this subclass. */
  protected void resetData() {}

  protected Point2D getCenterFromData() {
    return currentDataFrame.getSqData().getBeamCen();
  }

  /**
   * The data-coordinate center goes to SqData, while the image-coordinate center updates both the
   * image panel and the cursor point, keeping the three in step.
   */
  protected void setCenters (Point2D datcen, Point2D imcen) {
    currentDataFrame.getSqData().setBeamCen (datcen);
    currentDataFrame.getImagePanel().setImageQCenter (imcen);
    cursorPoint.setLocation (imcen);
  }  // end setCenters

}  // end class SqBeamCenter
