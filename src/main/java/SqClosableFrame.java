/*
 * A JFrame subclass in which every constructor binds Ctrl+W, or Command+W on Mac OS X, to closing
 * the frame. Each of the four constructors runs the superclass constructor, then setUpCtrlW, which
 * puts the key stroke into the content pane's input map under a name and maps that name to a
 * WAction in the action map. Pressing the key then sends the frame a window-closing event.
 */
import java.awt.GraphicsConfiguration;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

/**JFrame with ^W for close*/
public class SqClosableFrame extends JFrame {
    private static final long serialVersionUID = 74L;

    /**
     * Holds the close action built in setUpCtrlW; it is protected, so subclasses can reach it.
     */
    protected Action wAction;

    public SqClosableFrame() {
        setUpCtrlW();
    }

    public SqClosableFrame(GraphicsConfiguration gc) {
        super(gc);
        setUpCtrlW();
    }

    public SqClosableFrame(String title) {
        super(title);
        setUpCtrlW();
    }

    public SqClosableFrame(String title, GraphicsConfiguration gc) {
        super(title, gc);
        setUpCtrlW();
    }

    private void setUpCtrlW() {
        // The content pane's window input map works while any component in the frame has focus.
        JComponent thisPane = (JComponent) getContentPane();

        wAction = new WAction("Close", null, "This is the close key", KeyEvent.VK_W);
        int maskKey = KeyEvent.CTRL_DOWN_MASK;
        String os = System.getProperty("os.name");
        // The os.name property must equal "Mac OS X" exactly; any other value keeps the Ctrl mask.
        if(os.equals("Mac OS X"))
            maskKey = KeyEvent.META_DOWN_MASK;
        String smallclose = "close";
        // Both map entries must use the same key string, or the stroke finds no action.
        thisPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, maskKey),smallclose);                    
        thisPane.getActionMap().put(smallclose, wAction);
    }
    class WAction extends AbstractAction {
        private static final long serialVersionUID = 75L;

        public WAction(String text, ImageIcon icon,
                       String desc, Integer mnemonic) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
        }

        public void actionPerformed(ActionEvent e) {
            // Closes as the window's close box does, so each frame's close operation and listeners apply.
            dispatchEvent(new WindowEvent(SqClosableFrame.this, WindowEvent.WINDOW_CLOSING));
        }
    }
}
