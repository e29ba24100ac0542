/*
 * Excludes points at or above the boundary. fixLimits sets the limit to the data size and
 * testExtremum lowers extremum to it, so 600 with size 512 becomes 512.
 */
import java.awt.geom.Point2D;

abstract class GenericMaximum extends GenericMaxMin {

	protected void setMaximum(Point2D start, Point2D end, int xyc) {
		maxMinString = " >= ";
		setLimit(start, end, xyc);
	}

	@Override
	public void fixLimits(SqData sqd) {
		limitExtremum = sqd.getSize();
		testExtremum();
		maxPixel = sqd.getSize();
	}

	@Override
	public boolean endPointNumberingChanged() {
		return false;
	}

	@Override
	public void testExtremum() {
		if (extremum > limitExtremum) {
			extremum = limitExtremum;
		}
	}
}
