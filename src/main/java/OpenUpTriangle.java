/*
 * Draws the inherited up-triangle polygon as an outline, unfilled.
 */
import java.awt.Graphics2D;

class OpenUpTriangle extends GeneralUpTriangle
{
	public void drawShape(Graphics2D g2)
	{
		g2.draw(polygon);
	}

}
