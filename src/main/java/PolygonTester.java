import java.awt.Point;
import java.awt.geom.Line2D;

/**
 * Geometry test used to keep a quadrilateral's vertices in an order whose edges do not cross.
 */
class PolygonTester {

	/**
	 * True when segment p1-p2 and segment p3-p4 meet, touching ends and overlapping collinear
	 * segments included.
	 */
	public boolean doIntersect(Point p1, Point p2, Point p3, Point p4) {
		return Line2D.linesIntersect(p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y);
	}
}
