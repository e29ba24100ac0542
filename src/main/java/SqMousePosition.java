/*
 * Base for read-only text areas that listen for mouse motion on an image and rewrite their
 * one-line text on each move; subclasses supply mouseMoved and makePopup. The constructor
 * registers the listener, sets up the area, builds the popup and adds itself to the given
 * container. cleanup undoes the registration once and drops the formatters.
 */
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

public abstract class SqMousePosition extends SqTextArea implements MouseMotionListener
{
  private static final long serialVersionUID = 162L;

  protected SqNumberFormatter fourfmt = new SqNumberFormatter(4);
  protected SqNumberFormatter zerofmt = new SqNumberFormatter(0);
  /**
   * Shared scratch point, overwritten on each move.
   */
  protected Point2D curPos = new Point2D.Double(-1,-1);
  protected dataFrame currentDataFrame;
  protected FcImage image;


  public SqMousePosition(int xstart, int ystart, int width, int height, dataFrame parent, Container content, FcImage fcimage)
  {
    currentDataFrame = parent;
    image = fcimage;
    image.addMouseMotionListener(this);

    safelySetText(" ");
    setEditable(false);
    setBounds(xstart,ystart,width,height);
    setFont(SqFont.medFont);
    setLineWrap(false);
    // This runs during the base constructor, before subclass field initializers, so makePopup must
    // not rely on subclass fields.
    makePopup();

    content.add(this); //panel must have layout already set
  }

  //overridden class should specify its own form of popup menu
  abstract void makePopup();

  public void mouseDragged(MouseEvent me) { }

  /**
   * Guards against removing the listener and clearing fields a second time.
   */
  private boolean cleandone = false;

  public void cleanup()
  {
    if (cleandone) return;
    cleandone = true;
    // The listener is removed before the formatters are cleared, so mouseMoved cannot run against
    // the nulled fields.
    image.removeMouseMotionListener(this);
    // mouseMotionListeners removed above this line
    fourfmt = null;
    zerofmt = null;
    curPos = null;
  }

}
