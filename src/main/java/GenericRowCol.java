/*
 * A mask that excludes one row or column. It reuses the parent's axis choice and value field but
 * replaces the prompt label. Its testExtremum does no clamping, and fixLimits keeps only maxPixel.
 */
import java.awt.geom.Point2D;

abstract class GenericRowCol extends GenericMaxMin {

	protected String altVariableName;

	abstract GenericRowCol makeNewRowColMask();

	@Override
	public void fixLimits(SqData sqd) {
		maxPixel = sqd.getSize();
	}

	@Override
	protected void setLimit(Point2D start, Point2D end, int xyc) {
		super.setLimit(start, end, xyc);
		displayComponents[0] = new SqLabel(
				"Exclude Points In " + variableName + " With " + altVariableName + " = ", "Sets value");
	}

	@Override
	public void testExtremum() {
	}

	@Override
	public SqMask getCopy() {
		GenericRowCol mask = makeNewRowColMask();
		// The limit point is passed as 0, which has no effect because testExtremum does nothing
		// here.
		mask.setMask(new Point2D.Double(extremum, extremum), new Point2D.Double(0, 0),
				isRemovable, maxPixel);
		return mask;
	}

    @Override
	public void setMask(Point2D[] points, boolean ir, int maxpixel) {
		setCommonValues(ir, maxpixel);
	}

	@Override
    public GenericMaxMin makeNewGenericMask(){
        return null;
    }

}
