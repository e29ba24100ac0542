/*
 * Mask that blocks one detector row: a point is disallowed only when its y equals extremum. Both
 * end points carry the row index in both coordinates. Rotation turns it into a column mask at the
 * same index. A vertical flip mirrors the index to maxPixel-extremum-1, and a horizontal flip
 * leaves a copy unchanged.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

class RowMask extends GenericRowCol {


	public String getMaskName() { return "ROWMASK"; }

	@Override
	public SqMask getRotatedMask() {
		final SqMask newMask = getColumnMask();
		newMask.setMask(new Point2D.Double(extremum, extremum),new Point2D.Double( limitExtremum, limitExtremum),
				isRemovable,maxPixel);
		return newMask;
	}

	@Override
	public SqMask getFlippedMask(boolean isHorizontal) {
		if (isHorizontal) return getCopy();
		else {
			final SqMask newMask = getRowMask();
			// Mirrors the row index, e.g. maxPixel 1024 and row 10 give row 1013.
			newMask.setMask(new Point2D.Double(maxPixel-extremum-1, maxPixel-extremum-1),
					new Point2D.Double(maxPixel-limitExtremum-1, maxPixel-limitExtremum-1),
					isRemovable,maxPixel);
			return newMask;
		}
	}

	@Override
	public boolean isAllowed( Point p) {
		if (p.y == extremum)  return false;
		else return true;
	}

	@Override
	public void setMask(Point2D[] p, boolean ir,int maxpixel) {
		// Needs two points; the limit is set before the parent's setMask runs.
		if(!testPoints(p,2)) return;
		variableName = "Row";
		altVariableName = "Y";
		setLimit(p[0],p[1],1);
		super.setMask(p,ir,maxpixel );
	}

	@Override
	public GenericRowCol makeNewRowColMask() { return new RowMask();}

	@Override
	public boolean endPointNumberingChanged () {return false; }
	
	@Override
	public void cleanup() {
		// Repeated calls do nothing after the first.
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		removeListeners();
	}
}
