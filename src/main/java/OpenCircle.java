/*
 * Draws the inherited circle as an outline, leaving it unfilled.
 */
import java.awt.Graphics2D;

class OpenCircle extends GeneralCircle{
	public void drawShape(Graphics2D g2)
	{
		g2.draw(dataPointCircle);
	}
}
