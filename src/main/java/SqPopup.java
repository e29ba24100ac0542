import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * SqPopup manages the construction of popup menus with a single Info entry and
 * provides the ActionListener also.
 * 
 */
public class SqPopup extends JPopupMenu implements MouseListener {
  /**
   * Fixed serialization version for this Serializable popup menu.
   */
  private static final long serialVersionUID = 170L;

  protected int mouseXPosition = 0; // Position of a mouse event
  protected int mouseYPosition = 0; // Position of a mouse event
  protected int xoffset = 0;
  protected int yoffset = 0;

  /**
   * Sets up the popupmenu with an ActionListener on the given parent component.
   * 
   * @param parent
   *          component where the right click menu is set up.
   * @param title
   *          title of popup window on selecting the Info menu option.
   * @param infoFileName
   *          filname of file in /resources/html directory to display in a
   *          popup window.
   */
  public SqPopup(Component parent, final String title, final String infoFileName) {
    setup(parent, title, infoFileName);
  }

  // constructs the popup menu and sets up the parent to listen to it.
  @SuppressWarnings("serial")
  private void setup(Component parent, final String title, final String infoFileName) {
    JMenuItem info = new JMenuItem("Info");
    add(info);
    info.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The leading slash makes the resource path absolute on the classpath, whatever the
        // listener's package. The help frame opens at the last trigger position.
        new InformationDisplayer(null).showHelpFrame(title, getClass().getResource("/resources/html/" + infoFileName), true, mouseXPosition, mouseYPosition, true);
      }
    });
    // The menu only appears while this listener is attached to the parent.
    parent.addMouseListener(this); // listens to popupmenu on parent display.
  }

  /**
   * Does nothing.
   * 
   */
  public void doNothing() {
  }

  /** Needed for MouseListener. */
  public void mouseClicked(MouseEvent e) {
  }

  /** Needed for MouseListener. */
  public void mouseEntered(MouseEvent e) {
  }

  /** Needed for MouseListener. */
  public void mouseExited(MouseEvent e) {
  }

  /**
   * Listener for mouse pressed.
   * 
   */
  public void mousePressed(MouseEvent e) {
    // Popup triggers arrive on press on some platforms and on release on others, so both are
    // forwarded.
    redispatchMouseEvent(e);
  }

  /**
   * Listener for mouse released.
   * 
   */
  public void mouseReleased(MouseEvent e) {
    redispatchMouseEvent(e);
  }

  /**
   * redispatches a mouse event to the popupmenu for display.
   * 
   */
  protected void redispatchMouseEvent(MouseEvent e) {
    if (e == null) {
      return;
    }
    Component mouseComponent = e.getComponent();
    if (mouseComponent == null) {
      return;
    }
    if (e.isPopupTrigger()) {
      // Adds the parent's and the component's offsets to the event point. The result locates the
      // help frame, not the menu.
      mouseXPosition = mouseComponent.getParent().getX() + mouseComponent.getX() + e.getX();
      mouseYPosition = mouseComponent.getParent().getY() + mouseComponent.getY() + e.getY();
      show(mouseComponent, e.getX(), e.getY());
    }
  }
}
