/*
 * Writes the radial value and Chi under the cursor on the polar image. Both are computed by the
 * polar image directly from the mouse's image coordinates, with no data-frame conversion.
 */
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;

public class SqMousePolarPosition extends SqMousePosition
{
  private static final long serialVersionUID = 263L;

  public SqMousePolarPosition(int xstart, int ystart, int width, int height, dataFrame parent, Container content, FcImage fcimage)
  {
    super(xstart, ystart, width, height, parent, content, fcimage);
  }

  public void makePopup()
  {
    new SqPopup(this,"Cursor Tracking Over Polar Image", "cm_mouseposition.html");
  }


  public void mouseMoved(MouseEvent me)
  {
    if (me==null) return;
    // The cast runs on every move, so the image given to the constructor must be an SqPolarImage
    // or null.
    SqPolarImage polarimage = (SqPolarImage) image;
    Point mousePoint = me.getPoint();

    if (mousePoint==null) return;
    if (polarimage==null) return;

    safelySetText(String.valueOf(polarimage.getRadialParameter()) + " = " +
		  fourfmt.format(polarimage.getRadialFromImageY(mousePoint.getY())) + " " +
		  "Chi = " + fourfmt.format(polarimage.getChiFromImageX(mousePoint.getX())));
  }
}
