import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * The mask editor's mouse shape: it draws the outline of every mask and offers each mask's end
 * points for dragging. End point k belongs to mask maskIndex[k], as that mask's point
 * pointIndex[k].
 */
class MaskSelectionShape extends SelectionShape {

	private SqMask[] masks;
	private int[] maskIndex;
	private int[] pointIndex;
	private Point lastMousePressed = new Point();
	/**
	 * Offset from the press to the grabbed end point, so a drag does not make the point jump to the
	 * cursor.
	 */
	private double offsetX, offsetY;
	/**
	 * Set by a drag and cleared once updateText has moved the mask; meanwhile calculatePath keeps
	 * the dragged point where the mouse put it.
	 */
	private boolean dragPending = false;

	public MaskSelectionShape(SqMask[] currentMask) {
		masks = currentMask;
		int n = 0;
		for (int i = 0; i < masks.length; i++)
			if (masks[i] != null) n += masks[i].getNEndPoints();
		endPoints = new SelectableEndPoint[n];
		maskIndex = new int[n];
		pointIndex = new int[n];
		int k = 0;
		for (int i = 0; i < masks.length; i++) {
			if (masks[i] == null) continue;
			for (int j = 0; j < masks[i].getNEndPoints(); j++) {
				maskIndex[k] = i;
				pointIndex[k++] = j;
			}
		}
		initializeEndPoints();
		// Nothing is grabbed until a press lands on an end point.
		selectedIndex = -1;
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 200);
	}

	public void setLastMousePressed(Point p) {
		lastMousePressed.setLocation(p);
	}

	public void mousePressed(Point mousePoint, boolean rangeDraw) {
		dragPending = false;
		super.mousePressed(mousePoint, rangeDraw);
		if (selectedIndex < 0) return;
		offsetX = endPoints[selectedIndex].getX() - lastMousePressed.getX();
		offsetY = endPoints[selectedIndex].getY() - lastMousePressed.getY();
	}

	/**
	 * Moves the grabbed end point with the mouse; true when one moved. The mask itself follows in
	 * updateText.
	 */
	public boolean setMousePosition(Point mousePoint, boolean rangeDraw) {
		if (!rangeDraw || (selectedIndex < 0)) return false;
		endPoints[selectedIndex].setLocation(mousePoint.getX() + offsetX, mousePoint.getY() + offsetY);
		dragPending = true;
		return true;
	}

	/**
	 * Hands the dragged end point to its mask, which moves and updates its text fields. A mask
	 * that renumbers its points (a quadrilateral whose edges would cross) keeps the point under
	 * the mouse selected.
	 */
	public void updateText(SqImage im) {
		if (!dragPending || (selectedIndex < 0)) return;
		dragPending = false;
		SqConversionCalculator cc = im.getConversionCalculator();
		int mi = maskIndex[selectedIndex];
		Point2D dragged = new Point2D.Double(endPoints[selectedIndex].getX(), endPoints[selectedIndex].getY());
		masks[mi].updatePoint(pointIndex[selectedIndex], cc, dragged);
		if (!masks[mi].endPointNumberingChanged()) return;
		Point2D draggedData = cc.imToDatConvert(dragged);
		double best = Double.MAX_VALUE;
		for (int k = 0; k < endPoints.length; k++) {
			if (maskIndex[k] != mi) continue;
			double d = masks[mi].getDataEndPoints(pointIndex[k]).distanceSq(draggedData);
			if (d < best) {
				best = d;
				selectedIndex = k;
			}
		}
	}

	protected void calculatePath(SqImage im) {
		SqConversionCalculator cc = im.getConversionCalculator();
		path.reset();
		for (int i = 0; i < masks.length; i++)
			if (masks[i] != null) masks[i].addToPath(path, cc);
		for (int k = 0; k < endPoints.length; k++) {
			if (dragPending && (k == selectedIndex)) continue;
			Point2D dataPoint = masks[maskIndex[k]].getDataEndPoints(pointIndex[k]);
			if (dataPoint != null) endPoints[k].setLocation(cc.datToImConvert(dataPoint));
		}
	}
}
