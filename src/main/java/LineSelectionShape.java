import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A straight line between two data pixels: (lowa, lowb) is its start and (higha, highb) its end,
 * the x and y limits of the line plot. End point 0 is the start and 1 the end.
 */
class LineSelectionShape extends SelectionShape {

	public LineSelectionShape() {
		endPoints = new SelectableEndPoint[2];
		initializeEndPoints();
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
	}

	protected void calculatePath(SqImage im) {
		SqConversionCalculator cc = im.getConversionCalculator();
		path.reset();
		Point2D start = cc.datToImConvert(new Point2D.Double(lowa, lowb));
		Point2D end = cc.datToImConvert(new Point2D.Double(higha, highb));
		path.moveTo((float) start.getX(), (float) start.getY());
		path.lineTo((float) end.getX(), (float) end.getY());
		endPoints[0].setLocation(start);
		endPoints[1].setLocation(end);
	}
}
