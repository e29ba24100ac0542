/*
 * A Swing panel that fills its whole area with one solid color, black until setColor replaces it,
 * using a shared preferred size.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JPanel;

class ColorSwatch  extends JPanel {


    private static final long serialVersionUID = 76L;
    private Color currentColor = Color.black;

    public ColorSwatch(){
        super();
        setPreferredSize(FramePositionRepository.colorSwatchSize);
    }

    public void setColor(Color c){
        currentColor = c;
    }

    public Color getColor(){
        return currentColor;
    }

    /**
     * Painting ignores the usual component painting and only fills the bounds, so a color set by
     * setColor appears at the next repaint.
     */
    public void paint(Graphics g){
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(currentColor);
        g2.fill(new Rectangle(0,0,getWidth(),getHeight()));
    }

}
