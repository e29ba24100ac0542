/*
 * Writes a one-line readout of pixel position, 2Theta, Q, Chi and intensity for the point under
 * the cursor on the false-color image. The mouse's image coordinates are converted to data
 * coordinates through the frame's conversion calculator, then rounded to a whole pixel before the
 * data lookups.
 */
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

public class SqMouseImagePosition extends SqMousePosition
{
  private static final long serialVersionUID = 262L;

  public SqMouseImagePosition(int xstart, int ystart, int width, int height, dataFrame parent, Container content, FcImage fcimage)
  {
    super(xstart, ystart, width, height, parent, content, fcimage);
  }

  public void makePopup()
  {
    new SqPopup(this,"Cursor Tracking Over False Color Image", "cm_mouseposition.html");
  }


  public void mouseMoved(MouseEvent me)
  {
    if (me==null) return;
    Point mousePoint = me.getPoint();

    if (mousePoint==null) return;

    SqData sqdata = currentDataFrame.getSqData();
    // Nothing is shown until a file is loaded and the image holds meaningful content.
    if (!sqdata.fileReadIn()) return;

    if (!currentDataFrame.getImagePanel().isImageMeaningful()) return;

    Point2D mouseDoublePoint = new Point2D.Double();
    mouseDoublePoint.setLocation(mousePoint.getX(),mousePoint.getY());

    curPos.setLocation(currentDataFrame.getConversionCalculator().imToDatConvert(mouseDoublePoint));
    // Rounds to the nearest pixel: 12.5 becomes 13 and 12.4 becomes 12.
    curPos.setLocation(Math.floor(curPos.getX() + .5), Math.floor(curPos.getY() + .5));

    double chi = Math.toDegrees(sqdata.getChi(curPos));
    while (chi < 0.0) chi += 360.0;

    safelySetText("(X,Y)=(" + zerofmt.format(curPos.getX()) + "," + zerofmt.format(curPos.getY()) + ")  " +
 		  "2Theta = " + fourfmt.format(sqdata.getTtheta(curPos)) + " " +
 		  "Q = " + fourfmt.format(sqdata.getQ(curPos)) + " " +
		  "Chi = " + fourfmt.format(chi) + " " +
		  "I = " + fourfmt.format(sqdata.getPoint(curPos)));
  }

}
