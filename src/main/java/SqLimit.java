import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;

/**
 * Holds the min, max and delta of one plotted variable, each in its own number field. Edits are
 * read back when a field fires an action or loses focus.
 */
public class SqLimit implements ActionListener, FocusListener {
	protected SqPanel sqParent;
	protected dataFrame currentDataFrame;
	protected SqData sqdata;
	private SqLabel nameLabel, deltaLabel, minnameLabel, maxnameLabel;
	protected SqNumField minField, maxField, deltaField;
	private String varName, varBatchName;
	protected double minVal, maxVal, deltaVal, plotMinVal, plotmaxVal;
	private double estimatedTotalRange = 1.0; // total range, for deltaplot
												// must be > 0!
	private boolean amIListening = false; // to prevent infinite loops while
											// setting vals

	protected static final String defaultMinString = "Min";
	protected static String defaultMaxString = "Max";
	protected static String defaultDeltaString = "Delta";
	protected static String defaultSetMinString = "Set Minimum Value";
	protected static String defaultSetMaxString = "Set Maximum Value";
	protected static String defaultSetIncrString = "Set Increment";


	/**
	 * Starting values filled in by setStartingQRange or setStartingQXYRange.
	 */
	protected double qMaxStart, qMinStart, qDeltaStart, qLongStart;

	private Point2D scratchPoint = new Point2D.Double();


	// PUBLIC CONSTANTS

	public final static String[] VariableNames = {
		"Q",
		"Q^2",
		"ELLIPSE",
		"CHI",
		"CHI360",
		"TTHETA",
		"QX",
		"QY",
		"LINEX",
		"LINEY",
	};
	public final static String QString = VariableNames[0];
	public final static String QSquareString = VariableNames[1];
	public final static String EllipseString = VariableNames[2];
	public final static String ChiString = VariableNames[3];
	public final static String ChiThreesixtyString = VariableNames[4];
	public final static String TthString = VariableNames[5];
	public final static String QxString = VariableNames[6];
	public final static String QyString = VariableNames[7];
	public final static String LinexString = VariableNames[8];
	public final static String LineyString = VariableNames[9];

	// the variable name labels (ie, x-axis on the SqPlotter)
	public final static String QNameString = QString;
	public final static String QSquareNameString = QSquareString;
	public final static String EllipseNameString = "Q-Ellipse";
	public final static String ChiNameString = "Chi";
	public final static String TthNameString = "2Theta";
	public final static String QxNameString = "Qx";
	public final static String QyNameString = "Qy";
	public final static String xPixName = "X-Pix";
	public final static String yPixName = "Y-Pix";
	public final static String LineName = "Line";

	protected boolean isRadial = false; // whether the values are radially
										// symmetric

	public final static double ONEHUNDREDEIGHTY = 180.0;

	protected final static int NCHI = 80; // number of chi samples
	protected final static int NQ = 2; // for varying Q
	// while getting I(Q,chi), the valueset is just NCHI
	// wide, and NQ ``deep''
	// this gives a 2D plot of sorts.

	// alternate (dependant) limit: if, for example, Q is limit, and
	// Chi is dep, then Chi holds the altlimit (Q) and will get the sets
	// of points from it.
	protected SqLimit altLimit;

	// this offset may be used in calculating segments along
	// the q-chi plane: the segments are the next q-chi pixel in
	// the +q direction, +chi direction
	protected double segOffset = 2; // see setOffsets()

	protected boolean isTT = false; // is this limit about tth?

	// needed for line getval stuff
	protected double lineStartingX, lineStartingY,lengthXComponent,lengthYComponent,lineLengthSquared;
	protected double distanceFromOriginSquared,lineBDotLineA,lineXVal;

	/**
	 * The estimated range is set before anything else. Listening is turned on only at the end, so
	 * field events during construction are ignored.
	 */
	protected void setup(dataFrame cdf, SqPanel parent, String batchName,
			String name, double min, double max, double delta,
			double estrange, String minname, String maxname, String deltname,
			String mintip, String maxtip, String delttip) {
		setEstimatedTotalRange(estrange);
		sqParent = parent;
		currentDataFrame = cdf;
		sqdata = currentDataFrame.getSqData();
		varName = name;
		varBatchName = batchName;
		minVal = min;
		maxVal = max;
		deltaVal = delta;
		nameLabel = new SqLabel(name);
		minnameLabel = new SqLabel(minname);
		String fourDigitExp = "10.234E-99";
		minField = new SqNumField(minVal, 3, mintip, fourDigitExp);
		minField.addActionListener(this);
		minField.addFocusListener(this);
		SqPopup minPopup = new SqPopup(minnameLabel, minname, "cm_minplot.html");
		minField.addMouseListener(minPopup);

		maxnameLabel = new SqLabel(maxname);
		maxField = new SqNumField(maxVal, 3, maxtip, fourDigitExp);
		maxField.addActionListener(this);
		maxField.addFocusListener(this);
		SqPopup maxPopup = new SqPopup(maxnameLabel, maxname, "cm_maxplot.html");
		maxField.addMouseListener(maxPopup);

		deltaLabel = new SqLabel(deltname);
		deltaField = new SqNumField(deltaVal, 3, delttip, fourDigitExp);
		deltaField.addActionListener(this);
		deltaField.addFocusListener(this);
		SqPopup deltaPopup = new SqPopup(deltaLabel, deltname, "cm_deltaplot.html");
		deltaField.addMouseListener(deltaPopup);

		setOffsets();
		amIListening = true;
	}

	// is this a tth-based limit?
	public boolean isTTheta() {
		return isTT;
	}

	// this method is to be used by subclasses which use TT theta:
	// it simply returns the ttheta value for the point.
	public double getTThetaValue(Point p) {
		return sqdata.getTtheta(p);
	}

	// factory methods
	public static SqLimit getQLimit(dataFrame cdf, SqPanel parent) {
		return new QLimit(cdf, parent);
	}

	public static SqLimit getQSQLimit(dataFrame cdf, SqPanel parent) {
		return new QSQLimit(cdf, parent);
	}

	public static SqLimit getTTHLimit(dataFrame cdf, SqPanel parent) {
		return new TTHLimit(cdf, parent);
	}

	public static SqLimit getChiLimit(dataFrame cdf, SqPanel parent) {
		return new ChiLimit(cdf, parent);
	}

	public static SqLimit getEllipseLimit(dataFrame cdf, SqPanel parent) {
		return new EllipseLimit(cdf, parent);
	}

	public static SqLimit getThreesixtyChiLimit(dataFrame cdf, SqPanel parent) {
		return new ThreesixtyChiLimit(cdf, parent);
	}

	public static SqLimit getQxLimit(dataFrame cdf, SqPanel parent) {
		return new QxLimit(cdf, parent);
	}

	public static SqLimit getQyLimit(dataFrame cdf, SqPanel parent) {
		return new QyLimit(cdf, parent);
	}

	public static SqLimit getXPLimit(dataFrame cdf, SqPanel parent) {
		return new XPLimit(cdf, parent);
	}

	public static SqLimit getYPLimit(dataFrame cdf, SqPanel parent) {
		return new YPLimit(cdf, parent);
	}

	/**
	 * Keeps the range positive: -0.5 becomes 0.5, and anything below 1e-10 becomes 1.0.
	 */
	public void setEstimatedTotalRange(double estrange) {
		if (estrange < 0.0)
			estrange = -estrange;
		if (estrange < 1.e-10)
			estrange = 1.0;
		estimatedTotalRange = estrange;
	}

	public double getEstimatedTotalRange() {
		return estimatedTotalRange;
	}

	public Component getNameLabel() {
		return nameLabel;
	}

	public Component getMinNameLabel() {
		return minnameLabel;
	}

	public Component getMaxNameLabel() {
		return maxnameLabel;
	}

	public Component getDeltaNameLabel() {
		return deltaLabel;
	}


	public Component getMinField() {
		return minField;
	}

	public Component getMaxField() {
		return maxField;
	}

	public Component getDeltaField() {
		return deltaField;
	}

	public void actionPerformed(ActionEvent e) {
		updateField(e.getSource());
	}

	/**
	 * Does nothing while listening is off, because setVals rewrites the fields itself. The parent
	 * is notified even when the value did not change.
	 */
	protected void updateField(Object s) {
		if (!amIListening)
			return;
		if (s == minField) {
			minVal = minField.getDoubVal(minVal);
			if (checkVals())
				setVals(minVal, maxVal);
			notifyParent();
		} else if (s == maxField) {
			maxVal = maxField.getDoubVal(maxVal);
			if (checkVals())
				setVals(minVal, maxVal);
			notifyParent();
		} else if (s == deltaField) {
			deltaVal = deltaField.getDoubVal(deltaVal);
			if (checkVals())
				deltaField.resetValue(deltaVal);
			notifyParent();
		}
	}

	/**
	 * Example: a Q range of 5 gives a starting min of 0.5 and a delta of 0.05.
	 */
	protected void setStartingQRange(dataFrame cdf) {
		qMaxStart = cdf.getSqData().getQRange();
		qMinStart = qMaxStart / 10.0;
		qDeltaStart = qMaxStart / 100.0;
	}

	protected void setStartingQXYRange(dataFrame cdf) {
		qMaxStart = cdf.getSqData().getQRange();
		// Example: a Q range of 6 gives qLongStart 2.
		qLongStart = qMaxStart / 3.0;
	}

	public void setLimitFromMouse(SelectionShape shape) {
	}


	/**
	 * True means the point cannot be used: it is null or lies outside the image.
	 */
	protected boolean checkProblemPoint(Point2D selectedPoint) {
		if (selectedPoint == null)
			return true;
		if (!currentDataFrame.getImagePanel().isInImage(selectedPoint))
			return true;
		return false;
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		updateField(e.getSource());
	}

	/**
	 * Reuses one scratch point, so calls are not independent across threads. The base
	 * getValue(Point2D) returns 0.0.
	 */
	public double getValue(Point p) { // gets the given value in real
										// coordinates
		scratchPoint.setLocation(p.x, p.y);
		return getValue(scratchPoint);
	}

	public double getValue(Point2D p) {
		return 0.0;
	}

	public int getMaximumIValue() {
		return sqdata.getSize();
	}

	public int getMinimumIValue() {
		return 0;
	}

	public int getMaximumJValue() {
		return sqdata.getSize();
	}

	public int getMinimumJValue() {
		return 0;
	}

	protected double[] getJValuesFromQxQy(double minx, double maxx, double miny,
			double maxy) {
		Point2D[] ijpoints = getIJPointsFromQxQy(minx, maxx, miny, maxy);
		double[] vals = new double[ijpoints.length];
		for (int i = 0; i < ijpoints.length; i++)
			vals[i] = ijpoints[i].getY();
		return vals;
	}

	protected double[] getIValuesFromQxQy(double minx, double maxx, double miny,
			double maxy) {
		Point2D[] ijpoints = getIJPointsFromQxQy(minx, maxx, miny, maxy);
		double[] vals = new double[ijpoints.length];
		for (int i = 0; i < ijpoints.length; i++)
			vals[i] = ijpoints[i].getX();
		return vals;
	}

	// this is common for getting i OR j from qx/qy...
	private Point2D[] getIJPointsFromQxQy(double minx, double maxx, double miny,
			double maxy) {// samples the boundary of the qx/qy box, and
		// pads the rest of the array with the box's center point
		double smallval = 1.0e-10; //for comparing if dx/dy are basically zero
		double tmp;
		if (minx > maxx){
			tmp = maxx;
			maxx = minx;
			minx = tmp;
		}
		if (miny > maxy){
			tmp = maxy;
			maxy = miny;
			miny = tmp;
		}
		// always ensure a reasonable-size increment...
		double dx = (maxx - minx) / 20.0;
		if(Math.abs(dx) < smallval)
			dx += smallval; //avoid divide-by-zero errors
		double dy = (maxy - miny) / 20.0;
		if(Math.abs(dy) < smallval)
			dy += smallval; //avoid divide-by-zero errors
		// since we're sampling from the "boundary", we have no more
		// pixels than the 2x the sum of these lengths
		int np = (int) (2.0 * (2.0 + (maxx - minx) / dx + (maxy - miny) / dy));
		Point2D[] ijpoints = new Point2D[np];
		Point2D newPoint;
		int index = 0;
		for (double x = minx; x < maxx; x += dx) { //sample along x on bounadries of y
			newPoint = sqdata.getIJFromQxQy(x, miny);
			ijpoints[index++] = new Point2D.Double(newPoint.getX(), newPoint.getY());
			newPoint = sqdata.getIJFromQxQy(x, maxy);
			ijpoints[index++] = new Point2D.Double(newPoint.getX(), newPoint.getY());
		}
		for (double y = miny; y < maxy; y += dy) { //sample along y on bounadries of x
			newPoint = sqdata.getIJFromQxQy(minx, y);
			ijpoints[index++] = new Point2D.Double(newPoint.getX(), newPoint.getY());
			newPoint = sqdata.getIJFromQxQy(maxx, y);
			ijpoints[index++] = new Point2D.Double(newPoint.getX(), newPoint.getY());
		}
		while(index < np){// always sample at least *some* point in the actual box...
		ijpoints[index++] = sqdata.getIJFromQxQy((minx + maxx) / 2.0, (miny + maxy) / 2.0);
		}
		return ijpoints;
	}

	// force the i or j value to be in range...
	protected int forceIJInRange(int ijval) {
		if (ijval < 0)
			return 0;
		if (ijval > sqdata.getSize())
			return sqdata.getSize();
		return ijval;
	}

	protected int forceIJInRange(double ijval) {
		// Math.round rounds halves up, so 2.5 gives 3 and -0.5 gives 0.
		return forceIJInRange((int) Math.round(ijval));
	}

	/**
	 * A is the start and B the end. A zero-length line gets a tiny squared length, so the later
	 * division stays finite.
	 */
	public void setEnds(double xaa, double yaa, double xb, double yb){
		lineStartingX = xaa;
		lineStartingY = yaa;
		lengthXComponent = xb - lineStartingX; //B is the ending point
		lengthYComponent = yb - lineStartingY;
		lineLengthSquared = lengthXComponent * lengthXComponent
			+ lengthYComponent * lengthYComponent;
		if(lineLengthSquared <= 0.0) //error-check this
			lineLengthSquared = 1.0e-10;
	}

	protected double getXVal(Point2D p){
		calcVals(p);
		return lineXVal;
	}
	/**
	 * Returns the perpendicular distance from the line: |AP|^2 minus (t*|AB|)^2. Example: A(0,0),
	 * B(2,0), P(1,1) gives t 0.5, 2 - 0.25*4 = 1, so y = 1. A small negative from rounding is
	 * clamped to 0.
	 */
	protected double getYVal(Point2D p){
		calcVals(p);
		double y = distanceFromOriginSquared - ((lineXVal * lineXVal) * lineLengthSquared);
		if(y < 0.0){
			y = 0.0;
		}
		else
			y = Math.sqrt(y);
		return y;
	}

	/**
	 * lineXVal is the projection of P onto AB as a fraction of its length: 0 at A, 1 at B, and
	 * outside [0,1] beyond the ends.
	 */
	protected void calcVals(Point2D p) {
		double xMinusXOrig = p.getX() - lineStartingX;
		double yMinusYOrig = p.getY() - lineStartingY;
		distanceFromOriginSquared = p.distanceSq(lineStartingX, lineStartingY);
		lineBDotLineA = xMinusXOrig * lengthXComponent + yMinusYOrig
			* lengthYComponent;
		try {
			lineXVal = lineBDotLineA / lineLengthSquared;
		} catch (ArithmeticException e) {
			lineXVal = 1.0e10;
		}
	}

	// SqReset is needed by sublclasses to force re-reading of calibration
	// values
	public void sqReset() {
		setOffsets();
	}

	/**
	 * Example: size 1000 and NCHI 80 give a step of 360/79 = 4.56 degrees. Then 2000*(1-cos) =
	 * 6.32, plus 0.5, rounds to 7. The result is never below 2.
	 */
	private void setOffsets() {
		segOffset = Math.round(0.5 + 2.0 * sqdata.getSize()
				* (1.0 - Math.cos(Math
						.toRadians(360.0 / (NCHI - 1)))));
		if (segOffset < 2)
			segOffset = 2;
	}

	public void notifyParent() {
		sqParent.notifyParent();
	}

	public double getMinVal() {
		return minVal;
	}

	public void setMinVal(double mv) {
		minVal = mv;
		setVals(minVal, maxVal);
	}

	public void setPlotRange(double min, double max) { // just set the cached
														// values for the
														// cursors...
		plotMinVal = min;
		plotmaxVal = max;
	}

	public double getPlotMinVal() {
		return plotMinVal;
	}

	public double getPlotMaxVal() {
		return plotmaxVal;
	}

	public double getMaxVal() {
		return maxVal;
	}

	public void setMaxVal(double mv) {
		maxVal = mv;
		setVals(minVal, maxVal);
	}

	public double getDeltaVal() {
		return deltaVal;
	}

	public void setDeltaVal(double dv) {
		deltaVal = dv;
		deltaField.resetValue(deltaVal);
	}

	/**
	 * Returns true if any value was corrected. A zero delta becomes 1/100 of the range, e.g. 0..50
	 * gives 0.5. If min equals max, delta stays 0.
	 */
	public boolean checkVals() {
		boolean retval = false;
		if (maxVal < minVal) { // somebody's goofing with us...
			retval = true;
			double scratch = maxVal;
			maxVal = minVal;
			minVal = scratch;
		}
		if (deltaVal < 0) { // negative increments are flipped
			retval = true;
			deltaVal = -deltaVal;
		} else if (deltaVal == 0) {
			retval = true;
			deltaVal = (maxVal - minVal) / 100.0; // default to 1/100 of the range
		}
		return retval;
	}

	/**
	 * Values are written as given, with no ordering check. Listening is off while the fields are
	 * reset, so their events cannot re-enter updateField.
	 */
	public void setVals(double mi, double ma) {
		minVal = mi;
		maxVal = ma;
		amIListening = false;
		minField.resetValue(minVal);
		maxField.resetValue(maxVal);
		deltaField.resetValue(deltaVal);
		amIListening = true;
	}

	public void setThirtySixtyRange(double[] maxmin) {
		setFractionalRange(maxmin, 0.3, 0.6, 100.0);
	}

	public void setTenFifty(double[] maxmin) {
		setFractionalRange(maxmin, 0.1, 0.5, 100.0);
	}

	/**
	 * maxmin[0] is the low end and maxmin[1] the high end. Example: [0,10] with 0.3, 0.6 and 100
	 * gives 3..6, delta 0.1, estimated range 10.
	 */
	public void setFractionalRange(double[] maxmin, double lowfract,
			double highfract, double deltaFract) {
		double dv = maxmin[1] - maxmin[0];
		setVals(maxmin[0] + lowfract * dv, maxmin[0] + highfract * dv);
		setDeltaVal(dv / deltaFract);
		setEstimatedTotalRange(dv);
	}

	public String getName() {
		return varName;
	}

	public String getBatchName() {
		return varBatchName;
	}

	public boolean getIsRadial() {
		return isRadial;
	}

	/**
	 * An empty array returns -1e30.
	 */
	protected double getMaxFromArray(double[] vals) {
		double max = -1.0e30;
		for (int i = 0; i < vals.length; i++)
			if (vals[i] > max)
				max = vals[i];
		return max;
	}

	/**
	 * An empty array returns 1e30.
	 */
	protected double getMinFromArray(double[] vals) {
		double min = 1.0e30;
		for (int i = 0; i < vals.length; i++)
			if (vals[i] < min)
				min = vals[i];
		return min;
	}

	// q chi conversion
	protected double[] getIValuesFromQChi(double minq, double maxq) {// vary Q
		double[] chimaxmin = sqdata.getMaxMinChiOnBoundary();
		Point2D[] points = getIJValuesFromQChi(minq, maxq, chimaxmin);
		double[] vals = new double[points.length];
		for (int i = 0; i < points.length; i++)
			vals[i] = points[i].getX();
		return vals;
	}

	// used when the Chi-Limit creates a line by using only one chi value
	protected double[] getIValuesFromQChi(double minq, double maxq, double minchi, double maxchi){
		double[] chimaxmin = new double[2];
		chimaxmin[0] = minchi;
		chimaxmin[1] = maxchi;
		Point2D[] points = getIJValuesFromQChi(minq, maxq, chimaxmin);
		double[] vals = new double[points.length];
		for (int i = 0; i < points.length; i++)
			vals[i] = points[i].getX();
		return vals;
	}

	protected double[] getJValuesFromQChi(double minq, double maxq) {
		double[] chimaxmin = sqdata.getMaxMinChiOnBoundary();
		Point2D[] points = getIJValuesFromQChi(minq, maxq, chimaxmin);
		double[] vals = new double[points.length];
		for (int i = 0; i < points.length; i++)
			vals[i] = points[i].getY();
		return vals;
	}

	// used when the Chi-Limit creates a line by using only one chi value
	protected double[] getJValuesFromQChi(double minq, double maxq, double minchi, double maxchi){
		double[] chimaxmin = new double[2];
		chimaxmin[0] = minchi;
		chimaxmin[1] = maxchi;
		Point2D[] points = getIJValuesFromQChi(minq, maxq, chimaxmin);
		double[] vals = new double[points.length];
		for (int i = 0; i < points.length; i++)
			vals[i] = points[i].getY();
		return vals;
	}
	/**
	 * Returns NCHI*NQ = 160 points. Index i + j*NCHI puts the 80 chi samples at minq first, then
	 * the 80 at maxq. Chi runs from chimaxmin[0] to chimaxmin[1] in 79 equal steps, both ends
	 * included.
	 */
	private Point2D[] getIJValuesFromQChi(double minq, double maxq,
			double[] chimaxmin) { // vary Q
		Point2D[] points = new Point2D.Double[NCHI * NQ];
		double dchi = (chimaxmin[1] - chimaxmin[0]) / (NCHI - 1);
		double dq = (maxq - minq) / (NQ - 1.0);
		for (int i = 0; i < NCHI; i++) {
			for (int j = 0; j < NQ; j++) {
				points[i + j * NCHI] = (Point2D) sqdata.getIJFromQChi(minq + dq
						* j, chimaxmin[0] + dchi * i).clone();
			}
		}
		return points;
	}

	public void setAltLimit(SqLimit al) {
		altLimit = al;
	}

	// removes the listeners from the fields and drops references; runs only once
	private boolean cleandone = false;

	/**
	 * Runs only once. After it, methods that use sqdata or sqParent will throw
	 * NullPointerException.
	 */
	public void cleanup() {
		if (cleandone)
			return;
		cleandone = true;
		if (minField != null) {
			minField.removeActionListener(this);
			minField.removeFocusListener(this);
		}
		if (maxField != null) {
			maxField.removeActionListener(this);
			maxField.removeFocusListener(this);
		}
		if (deltaField != null) {
			deltaField.removeActionListener(this);
			deltaField.removeFocusListener(this);
		}
		altLimit = null;
		sqParent = null;
		currentDataFrame = null;
		sqdata = null;
		varName = null;
	}

	protected void finalize() {
		cleanup();
	}
}
