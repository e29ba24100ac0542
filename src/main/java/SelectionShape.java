import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

// base class for shapes selected by dragging endpoints on the image;
// the outline is built as a path in image coordinates
public class SelectionShape {

	protected SelectableEndPoint endPoints[];
	/**
	 * A value of -1 means no endpoint is selected. setSelectedIndex turns any out-of-range value
	 * into -1.
	 */
	protected int selectedIndex;
	protected GeneralPath path;
	// limits of the selected region
	protected double lowa, higha, lowb, highb;
	/**
	 * Angle constants in degrees.
	 */
	protected static final double THREESIXTY = 360;
	protected static final double NINETY = 90;
	protected static final double ONEEIGHTY = 180;
	protected static final double FOURTYFIVE = 45;

	
	public static SelectionShape getWedgeSelectionShape() {
		return new WedgeSelectionShape();
	}
	
	public static SelectionShape getTwoCircleSelectionShape() {
		return new TwoCircleSelectionShape();
	}
	
	public static SelectionShape getCrosshairSelectionShape() {
		return new CrosshairSelectionShape();
	}
	
	public static SelectionShape getLayerLineSelectionShape() {
		return new LayerLineSelectionShape();
	}
	
	public static SelectionShape getEllipseSelectionShape() {
		return new EllipseSelectionShape();
	}
	
	public static SelectionShape getRectangleSelectionShape() {
		return new RectangleSelectionShape();
	}
	
	public static SelectionShape getLineSelectionShape() {
		return new LineSelectionShape();
	}
	
	public static SelectionShape getHorizontalPairSelectionShape() {
		return new HorizontalPairSelectionShape();
	}
	
	public static SelectionShape getVerticalPairSelectionShape() {
		return new VerticalPairSelectionShape();
	}


	public Point2D[] getEndPoints() {
		return endPoints;
	}

	/**
	 * This returns null whenever nothing is selected, including the -1 case.
	 */
	public Point2D getSelectedEndPoint() {
		if ((selectedIndex >= endPoints.length) || (selectedIndex < 0))
			return null;
		else
			return endPoints[selectedIndex];
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}
	
	public void setSelectedIndex(int in) {
		selectedIndex = in;
		if((selectedIndex >= endPoints.length) || (selectedIndex < 0))
				selectedIndex = -1;
	}

	// create new SelectableEndPoints so handlers don't have to deal with
	// missing entries
	protected void initializeEndPoints() {
		for (int i = 0; i < endPoints.length; i++)
			endPoints[i] = new SelectableEndPoint(0, 0);
		// Subclasses must allocate endPoints before calling this. The first endpoint starts out
		// selected.
		setSelectedIndex(0);
	}
	
	// just setting limits will allow subsequent endpoint drags (or not,
	// depending on what endpoints were chosen at the time)
	public void setLimits(double xl, double xh, double yl, double yh, int index) {
		lowa = xl;
		higha = xh;
		lowb = yl;
		highb = yh;
		selectedIndex = index;
		// An index outside endPoints ends up as -1.
		setSelectedIndex(index);
	}

	// drag the selected endpoint to the mouse position
	public boolean setMousePosition(Point mousePoint, boolean rangeDraw) {
		// if an endpoint is selected, it is dragged.
		// If not, do nothing
		if (rangeDraw && (selectedIndex >= 0)) {
			// The return value is true only when an endpoint actually moved.
			endPoints[selectedIndex].setLocation(mousePoint.getX(), mousePoint.getY());
			return true;
		} else
			return false;
	}

	// find the endpoints of ranges and set selectedIndex accordingly
	public void mousePressed(Point mousePoint, boolean rangeDraw) {
		// The selection is cleared first, so a press away from every enabled endpoint drops it.
		// When endpoints overlap, the lowest index wins.
		selectedIndex = -1;
		if (rangeDraw)
			for (int i = 0; i < endPoints.length; i++)
				if (endPoints[i].getIsEnabled()
						&& new SqControlPoint(endPoints[i]).contains(mousePoint)) {
					selectedIndex = i;
					return;
				}
	}

	/**
	 * This does nothing by default. Subclasses build path here, and getPath returns whatever path
	 * holds afterwards.
	 */
	protected void calculatePath(SqImage im) {
	}

	protected void pathQcMove(SqImage im, double q, double chi) {
		// The (q, chi) pair is converted to an image position and appended. path must already have
		// a current point, or GeneralPath.lineTo throws IllegalPathStateException.
		Point2D nextPos = im.getConversionCalculator().calcQChiPos(q, chi);
		path.lineTo((float) nextPos.getX(), (float) nextPos.getY());
	}

	// use this path to draw an outline in a SqImage
	public GeneralPath getPath(SqImage im) {
		calculatePath(im);
		return path;
	}
}
