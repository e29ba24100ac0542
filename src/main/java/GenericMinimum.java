/*
 * Excludes points at or below the boundary. testExtremum raises extremum to limitExtremum, so -5
 * with a limit of 0 becomes 0. fixLimits only updates maxPixel before clamping.
 */
import java.awt.geom.Point2D;

abstract class GenericMinimum extends GenericMaxMin {

	protected void setMinimum(Point2D start, Point2D end, int xyc) {
		maxMinString = " <= ";
		setLimit(start, end, xyc);
	}

	@Override
	public void fixLimits(SqData sqd) {
		maxPixel = sqd.getSize();
		testExtremum();
	}

	@Override
	public void setData(SqData sqdata) {
	} // noop here

	@Override
	public void testExtremum() {
		if (extremum < limitExtremum) {
			extremum = limitExtremum;
		}
	}
}
