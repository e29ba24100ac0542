/*
 * A Swing panel used as a divider, sized from a shared default or a given width and height, that
 * paints a red bar across its full width at the top.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * This creates interface divider
 *
 */
public class SqDivider extends JPanel {

	private static final long serialVersionUID = 81L;

	private static final Color darkRed = new Color(0xff, 0, 0);
	
	public SqDivider() {
		super();
		setPreferredSize(FramePositionRepository.preferredDividerSize);
	}
	
	public SqDivider(int width, int height) {
		super();
		setPreferredSize( new Dimension(width,height));
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setPaint(darkRed);
		// The bar's height is twice the shared size multiplier (a multiplier of 3 gives a 6-pixel
		// bar); it tracks the current width on each repaint.
		g2.fill( new Rectangle(0,0, getSize().width,
				FramePositionRepository.sizeMultiplier*2) );
	}
    
}
