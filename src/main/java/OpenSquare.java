/*
 * Draws the inherited square as an outline, leaving it unfilled.
 */
import java.awt.Graphics2D;

class OpenSquare extends GeneralSquare{
	public void drawShape(Graphics2D g2)
	{
		g2.draw(dataPointSquare);
	}
}
