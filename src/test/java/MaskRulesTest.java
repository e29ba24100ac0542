import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mask rules, called the way the mask editor calls them: which pixels each mask removes, the
 * boundary masks' limits, turning and mirroring, and the quadrilateral's crossing test.
 */
class MaskRulesTest {
	private static final int SIZE = 20;

	@BeforeAll
	static void settings() throws Exception {
		TestSupport.passLicenceCheck();
	}

	private static SqMask make(SqMask m, double x1, double y1, double x2, double y2) {
		m.setMask(new Point2D.Double(x1, y1), new Point2D.Double(x2, y2), true, SIZE);
		return m;
	}

	/** Every pixel of the SIZE square, true where the mask lets it through. */
	private static boolean[][] allowed(SqMask m) {
		boolean[][] a = new boolean[SIZE][SIZE];
		for (int x = 0; x < SIZE; x++)
			for (int y = 0; y < SIZE; y++)
				a[x][y] = m.isAllowed(new Point(x, y));
		return a;
	}

	@Test
	void boxRemovesItsInsideAndEdgesWhicheverCornerComesFirst() {
		SqMask box = make(SqMask.getBoxMask(), 12, 9, 5, 3);
		assertFalse(box.isAllowed(new Point(5, 3)));
		assertFalse(box.isAllowed(new Point(12, 9)));
		assertFalse(box.isAllowed(new Point(8, 6)));
		assertTrue(box.isAllowed(new Point(4, 6)));
		assertTrue(box.isAllowed(new Point(8, 10)));
		assertArrayEquals(new double[] { 12, 9, 5, 3 }, box.getValues());
		assertTrue(box.setValues(new double[] { 0, 0, 1, 1 }));
		assertTrue(box.isAllowed(new Point(8, 6)));
		assertFalse(box.setValues(new double[] { 1, 2, 3 }));
	}

	@Test
	void boundaryMasksCutAtTheirValueAndStayInsideThePadding() {
		// The editor's boundary masks for padding 3: x <= 2 and x >= SIZE - 3 are removed.
		SqMask minX = make(SqMask.getMinXMask(), 2, 2, 2, 2);
		SqMask maxX = make(SqMask.getMaxXMask(), SIZE - 3, SIZE - 3, SIZE - 3, SIZE - 3);
		SqMask minY = make(SqMask.getMinYMask(), 2, 2, 2, 2);
		SqMask maxY = make(SqMask.getMaxYMask(), SIZE - 3, SIZE - 3, SIZE - 3, SIZE - 3);
		assertFalse(minX.isAllowed(new Point(2, 10)));
		assertTrue(minX.isAllowed(new Point(3, 10)));
		assertFalse(maxX.isAllowed(new Point(SIZE - 3, 10)));
		assertTrue(maxX.isAllowed(new Point(SIZE - 4, 10)));
		assertFalse(minY.isAllowed(new Point(10, 2)));
		assertTrue(minY.isAllowed(new Point(10, 3)));
		assertFalse(maxY.isAllowed(new Point(10, SIZE - 3)));
		assertTrue(maxY.isAllowed(new Point(10, SIZE - 4)));
		// Moved inward the value is kept; moved out past the padding it stops at the padding.
		minX.setValues(new double[] { 6 });
		assertEquals(6, minX.getValues()[0]);
		minX.setValues(new double[] { -4 });
		assertEquals(2, minX.getValues()[0]);
		maxY.setValues(new double[] { SIZE + 5 });
		assertEquals(SIZE - 3, maxY.getValues()[0]);
		// A copy keeps the padding limit.
		SqMask copy = minX.getCopy();
		copy.setValues(new double[] { 0 });
		assertEquals(2, copy.getValues()[0]);
	}

	@Test
	void turnedAndMirroredMasksRemoveTheTurnedAndMirroredPixels() {
		SqMask[] masks = { make(SqMask.getMinXMask(), 4, 4, 1, 1), make(SqMask.getMaxXMask(), 13, 13, 17, 17),
				make(SqMask.getMinYMask(), 6, 6, 0, 0), make(SqMask.getMaxYMask(), 11, 11, 19, 19),
				make(SqMask.getBoxMask(), 3, 4, 9, 15) };
		for (SqMask m : masks) {
			boolean[][] a = allowed(m);
			boolean[][] turned = allowed(m.getRotatedMask());
			boolean[][] horizontal = allowed(m.getFlippedMask(true));
			boolean[][] vertical = allowed(m.getFlippedMask(false));
			for (int x = 0; x < SIZE; x++)
				for (int y = 0; y < SIZE; y++) {
					String at = m.getMaskName() + " at " + x + "," + y;
					assertEquals(a[x][y], turned[y][SIZE - x - 1], at);
					assertEquals(a[x][y], horizontal[SIZE - x - 1][y], at);
					assertEquals(a[x][y], vertical[x][SIZE - y - 1], at);
				}
		}
	}

	@Test
	void quadrilateralGivenInCrossedOrderMasksTheWholeSquare() {
		SqMask quad = SqMask.getQuadrilateralMask();
		quad.setMask(new Point2D[] { new Point2D.Double(0, 0), new Point2D.Double(10, 10),
				new Point2D.Double(10, 0), new Point2D.Double(0, 10) }, true, SIZE);
		assertTrue(quad.endPointNumberingChanged());
		// A bow tie would let these through; the reordered square masks them.
		assertFalse(quad.isAllowed(new Point(5, 2)));
		assertFalse(quad.isAllowed(new Point(5, 8)));
		assertFalse(quad.isAllowed(new Point(2, 5)));
		assertTrue(quad.isAllowed(new Point(12, 5)));
	}

	@Test
	void quadrilateralMovedOrGivenAsABowTieMasksItsNewInside() {
		SqMask quad = SqMask.getQuadrilateralMask();
		quad.setMask(new Point2D[] { new Point2D.Double(0, 0), new Point2D.Double(10, 0),
				new Point2D.Double(10, 10), new Point2D.Double(0, 10) }, true, SIZE);
		assertFalse(quad.isAllowed(new Point(5, 5)));
		// Moved out to 16, as a mask file sets it: a pixel past the old corner is now inside.
		assertTrue(quad.setValues(new double[] { 0, 0, 16, 0, 16, 16, 0, 16 }));
		assertFalse(quad.isAllowed(new Point(13, 13)), "inside the moved quadrilateral");
		assertTrue(quad.isAllowed(new Point(17, 5)));
		// The left side then the right side, top first: the edges cross until reordered to the square.
		assertTrue(quad.setValues(new double[] { 0, 0, 0, 10, 10, 0, 10, 10 }));
		assertFalse(quad.isAllowed(new Point(5, 2)), "top of the bow tie's square");
		assertFalse(quad.isAllowed(new Point(5, 8)), "bottom of the bow tie's square");
		assertFalse(quad.isAllowed(new Point(2, 5)));
	}
}
