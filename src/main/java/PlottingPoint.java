import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;

/**
 * A marker drawn at each plotted data point. The General* shapes are filled; the Open* shapes
 * override drawShape to stroke the outline only. Index order of the marker names is the index
 * order of getIndexedShape, and so the stored marker type preference.
 */
abstract class PlottingPoint {

	public static final String[] MARKERNAMES = {
		"FilledCircle", "OpenCircle",
		"FilledSquare", "OpenSquare",
		"FilledDiamond", "OpenDiamond",
		"FilledUpTriangle", "OpenUpTriangle",
		"FilledDownTriangle", "OpenDownTriangle",
		"FilledPentagon", "OpenPentagon"
	};

	/**
	 * Sizes the shape for marker radius r.
	 */
	public abstract void initializeShape(double r);

	/**
	 * Centres the shape on (x, y) in screen coordinates.
	 */
	public abstract void positionShape(double x, double y);

	protected abstract Shape getShape();

	public void drawShape(Graphics2D g2) {
		g2.fill(getShape());
	}

	/**
	 * Names are matched ignoring case, spaces, "-" and "_", so "open circle" and "OPEN_CIRCLE"
	 * both give 1. An unknown name gives 0, the filled circle.
	 */
	public static int getMarkerIndex(String name) {
		if (name == null)
			return 0;
		String key = name.replaceAll("[\\s_\\-]", "");
		for (int i = 0; i < MARKERNAMES.length; i++) {
			if (MARKERNAMES[i].equalsIgnoreCase(key))
				return i;
		}
		return 0;
	}

	/**
	 * An index outside the list gives the filled circle.
	 */
	public static PlottingPoint getIndexedShape(int index) {
		switch (index) {
			case 1:
				return new OpenCircle();
			case 2:
				return new GeneralSquare();
			case 3:
				return new OpenSquare();
			case 4:
				return new GeneralDiamond();
			case 5:
				return new OpenDiamond();
			case 6:
				return new GeneralUpTriangle();
			case 7:
				return new OpenUpTriangle();
			case 8:
				return new GeneralDownTriangle();
			case 9:
				return new OpenDownTriangle();
			case 10:
				return new GeneralPentagon();
			case 11:
				return new OpenPentagon();
			default:
				return getFilledCircle();
		}
	}

	public static PlottingPoint getFilledCircle() {
		return new GeneralCircle();
	}

	/**
	 * Draws a marker of the given radius at each of the first n points that pathGenerate placed
	 * on the plot (points it left out carry -1 as scaled position). Markers are red when a fit
	 * is shown, so the model line stays distinct.
	 */
	public void drawDataPoints(Graphics2D g2, double radius, dataPoint[] data, int n,
			boolean withFit) {
		if (data == null)
			return;
		Paint oldPaint = g2.getPaint();
		g2.setPaint(withFit ? Color.red : Color.black);
		initializeShape(radius);
		for (int i = 0; i < n && i < data.length; i++) {
			if (data[i].scaledx < 0 || data[i].scaledy < 0)
				continue;
			positionShape(data[i].scaledx, data[i].scaledy);
			drawShape(g2);
		}
		g2.setPaint(oldPaint);
	}
}
