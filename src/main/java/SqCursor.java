/*
 * Builds and paints a crosshair cursor at a point: a white cross whose arms reach cursorTen from
 * the center on each side, four black lines offset by cursorOne on either side of the arms, and a
 * filled marker at the center. setCursorLocation rebuilds both paths, and the constructor calls it
 * so that draw always has paths to paint. The marker is red while the enabled flag is set and blue
 * otherwise.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**  
 * Class SqCursor
 * holds the cursor used to look at section in the Graph window
*/

public class SqCursor {
  
  /**
   * The second argument is only the initial capacity of each path; reset empties the paths before
   * every rebuild.
   */
  private GeneralPath whiteCursor = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
  private GeneralPath blackCursor = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 8);
  private boolean inTheCursor = false;
  private Point2D cursorPoint;   // center of the cursor


  public SqCursor(Point2D p)
  //------------------------
  {
    setCursorLocation(p);
  }

  public void draw(Graphics2D g2)
  //-----------------------------
  {
    g2.setPaint(Color.white);
    g2.draw(whiteCursor);
    g2.setPaint(Color.black);
    g2.draw(blackCursor);
    // The enabled flag only chooses the marker colour; the lines are drawn the same way either
    // way.
    if(inTheCursor) g2.setPaint(Color.red);
    else g2.setPaint(Color.blue);
    g2.fill(new SqControlPoint(cursorPoint));
  }

  public void setCursorLocation(Point2D pos)
  //----------------------------------------
  {
    // Copied into a new point, so later changes to the caller's object do not move the cursor.
    cursorPoint = new Point2D.Double(pos.getX(), pos.getY());
    float xpos = (float) pos.getX();
    float ypos = (float) pos.getY();
    float ten = FramePositionRepository.cursorTen;
    float one = FramePositionRepository.cursorOne;
    float xpmten = xpos - ten;
    float xppten = xpos + ten;
    float xpmone = xpos - one;
    float xppone = xpos + one;
    float ypmten = ypos - ten;
    float yppten = ypos + ten;
    float ypmone = ypos - one;
    float yppone = ypos + one;
    whiteCursor.reset();
    // Example with cursorTen 10 and cursorOne 1 at (100,50): white lines run from (90,50) to
    // (110,50) and from (100,40) to (100,60), and black lines run along y=49 and y=51 and along
    // x=99 and x=101.
    drawSeg(whiteCursor, xpmten, ypos, xppten, ypos);
    drawSeg(whiteCursor, xpos, ypmten, xpos, yppten);
    blackCursor.reset();
    drawSeg(blackCursor, xpmten, ypmone, xppten, ypmone);
    drawSeg(blackCursor, xpmten, yppone, xppten, yppone);
    drawSeg(blackCursor, xpmone, ypmten, xpmone, yppten);
    drawSeg(blackCursor, xppone, ypmten, xppone, yppten);
  }

  private void drawSeg(GeneralPath path, float xlow, float ylow, float xhigh, float yhigh)
  //----------------------------------------------------------------------------------------
  {
    path.moveTo(xlow, ylow);
    path.lineTo(xhigh, yhigh);
  }

  public void setEnabled(boolean found)
  //-----------------------------------
  {
    inTheCursor = found;
  }

  public boolean getEnabled()
  //-------------------------
  {
    return(inTheCursor);
  }
  
}
// END OF SqCursor
