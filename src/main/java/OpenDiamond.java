/*
 * Draws the inherited diamond polygon as an outline, leaving it unfilled.
 */
import java.awt.Graphics2D;

class OpenDiamond extends GeneralDiamond{

	public void drawShape(Graphics2D g2)
	{
		g2.draw(polygon);
	}

}
