/*
 * A mask boundary that excludes points on one side of a single x or y value. setLimit fixes the
 * axis, the boundary and its limit, and builds a label, a number field and a blank label. A drag
 * (updatePoint), typed input (notifyChanged) and setValues each move extremum, call the subclass's
 * testExtremum to clamp it against limitExtremum, and refresh the field. addToPath draws the
 * boundary as a line across the image. getCopy, mirrored and same rebuild a mask from both values
 * through setMask.
 */
import java.awt.Component;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

abstract class GenericMaxMin extends SqMask {

	protected static final int NDISPLAYCOMPONENTS = 3;

	/**
	 * extremum is the boundary itself; limitExtremum is the bound that testExtremum may clamp it
	 * to.
	 */
	protected double extremum = 0;
	protected double limitExtremum = 0;
	protected String variableName;
	protected String maxMinString;
	/**
	 * 0 takes the x coordinate of points; any other value takes y.
	 */
	protected int xychoice;

	protected SqNumField valField;

	abstract void testExtremum();

	abstract GenericMaxMin makeNewGenericMask();

	@Override
	public void setData(SqData sqdata) {
	} // noop here

	@Override
	public double[] getValues() {
		double[] values = new double[1];
		values[0] = extremum;
		return values;
	}

	@Override
	public boolean setValues(double values[]) {
		if (values == null) {
			return false;
		}
		if (values.length < 1) {
			return false;
		}
		extremum = values[0];
		testExtremum();
		valField.resetValue(extremum);
		return true;
	}

	/**
	 * Must run before addListeners, because this creates valField. When end is null, the limit
	 * equals the start value.
	 */
	protected void setLimit(Point2D start, Point2D end, int xyc) {
		nEndPoints = 1;
		xychoice = xyc;
		if (xychoice == 0) {
			extremum = start.getX();
		} else {
			extremum = start.getY();
		}
		if (end != null) {
			if (xychoice == 0) {
				limitExtremum = end.getX();
			} else {
				limitExtremum = end.getY();
			}
		} else {
			if (xychoice == 0) {
				limitExtremum = start.getX();
			} else {
				limitExtremum = start.getY();
			}
		}
		testExtremum();

		// Three components: the label, the value field, and a blank label whose index is stored in
		// deleteBoxIndex.
		displayComponents = new Component[NDISPLAYCOMPONENTS];
		displayComponents[0] = new SqLabel("Exclude Points With " + variableName + maxMinString, "Sets value");
		valField = new SqNumField(extremum, 0, "Type the value in here", "9999999");
		displayComponents[1] = valField;
		displayComponents[2] = new SqLabel(" ");
		deleteBoxIndex = 2;
	}

	@Override
	protected void addListeners() {
		valField.addActionListener(this);
		valField.addFocusListener(this);
	}

	@Override
	protected void removeListeners() {
		valField.removeActionListener(this);
		valField.removeFocusListener(this);
	}

	@Override
	public Point2D getDataEndPoints(int n) {
		Point2D dataEndPoint;
		if (xychoice == 0) {
			dataEndPoint = new Point2D.Double(extremum, maxPixel / 2);
		} else {
			dataEndPoint = new Point2D.Double(maxPixel / 2, extremum);
		}
		return dataEndPoint;
	}

	@Override
	public void addToPath(GeneralPath path, SqConversionCalculator cc) {
		Point2D firstDataPoint;
		Point2D secondDataPoint;
		if (xychoice == 0) {
			// The line runs from -1 to maxPixel on the other axis, so it spans the whole image.
			firstDataPoint = new Point2D.Double(extremum, -1.);
			secondDataPoint = new Point2D.Double(extremum, maxPixel);
		} else {
			firstDataPoint = new Point2D.Double(-1., extremum);
			secondDataPoint = new Point2D.Double(maxPixel, extremum);
		}
		Point2D imageA = cc.datToImConvert(firstDataPoint);
		path.moveTo((float) imageA.getX(), (float) imageA.getY());
		Point2D imageB = cc.datToImConvert(secondDataPoint);
		path.lineTo((float) imageB.getX(), (float) imageB.getY());
	}

	@Override
	public void updatePoint(int index, SqConversionCalculator cc, Point2D mousePoint) {
		Point2D dataPoint = cc.imToDatConvert(mousePoint);
		if (xychoice == 0) {
			extremum = dataPoint.getX();
		} else {
			extremum = dataPoint.getY();
		}
		testExtremum();
		valField.resetValue(extremum);
	}

	@Override
	public void notifyChanged() {
		// Typed values are rounded to whole numbers, so 12.6 becomes 13.0. An unchanged value
		// returns early and does not notify the editor.
		double newVal = Math.round(valField.getDoubVal(0));
		if (newVal == extremum) {
			return;
		}
		extremum = newVal;
		testExtremum();
		valField.resetValue(extremum);
		// Exceptions from the editor callback are swallowed, and the new extremum stays stored.
		try {
			if (sqMaskEditor != null) {
				sqMaskEditor.textChanged();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Gives newMask this boundary mirrored about the image: a value v becomes maxPixel - v - 1.
	 */
	protected SqMask mirrored(SqMask newMask) {
		newMask.setMask(new Point2D.Double(maxPixel - extremum - 1.0, maxPixel - extremum - 1.0),
				new Point2D.Double(maxPixel - limitExtremum - 1.0, maxPixel - limitExtremum - 1.0),
				isRemovable, maxPixel);
		return newMask;
	}

	/**
	 * Gives newMask the same boundary values, for a turn that moves this one to the other axis.
	 */
	protected SqMask same(SqMask newMask) {
		newMask.setMask(new Point2D.Double(extremum, extremum),
				new Point2D.Double(limitExtremum, limitExtremum), isRemovable, maxPixel);
		return newMask;
	}

	@Override
	public SqMask getCopy() {
		GenericMaxMin mask = makeNewGenericMask();
		// Each point repeats the value for x and y, so the copy keeps it whichever axis it reads.
		mask.setMask(new Point2D.Double(extremum, extremum), new Point2D.Double(limitExtremum, limitExtremum),
				isRemovable, maxPixel);
		return mask;
	}
}
