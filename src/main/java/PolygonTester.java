import java.awt.Point;

/**
 * Geometry test used to keep a quadrilateral's vertices in an order whose edges do not cross.
 */
class PolygonTester {

	/**
	 * True when segment p1-p2 and segment p3-p4 meet, touching ends and overlapping collinear
	 * segments included.
	 */
	public boolean doIntersect(Point p1, Point p2, Point p3, Point p4) {
		int o1 = orientation(p1, p2, p3);
		int o2 = orientation(p1, p2, p4);
		int o3 = orientation(p3, p4, p1);
		int o4 = orientation(p3, p4, p2);
		if ((o1 != o2) && (o3 != o4)) return true;
		// Collinear cases: an end of one segment lies on the other.
		if ((o1 == 0) && onSegment(p1, p3, p2)) return true;
		if ((o2 == 0) && onSegment(p1, p4, p2)) return true;
		if ((o3 == 0) && onSegment(p3, p1, p4)) return true;
		if ((o4 == 0) && onSegment(p3, p2, p4)) return true;
		return false;
	}

	/**
	 * 0 when a, b and c are collinear, 1 for one turning sense and 2 for the other.
	 */
	private int orientation(Point a, Point b, Point c) {
		long cross = (long) (b.y - a.y) * (c.x - b.x) - (long) (b.x - a.x) * (c.y - b.y);
		if (cross == 0) return 0;
		return (cross > 0) ? 1 : 2;
	}

	/**
	 * For collinear a, q and b: whether q lies within the box spanned by a and b.
	 */
	private boolean onSegment(Point a, Point q, Point b) {
		return (q.x <= Math.max(a.x, b.x)) && (q.x >= Math.min(a.x, b.x))
				&& (q.y <= Math.max(a.y, b.y)) && (q.y >= Math.min(a.y, b.y));
	}
}
