/*
 * Masks image pixels by value. A pixel is allowed only when every pixel within a circular radius
 * of it has a value strictly between the low and high limits. setData builds the editing fields
 * once, and notifyChanged and setValues copy the numbers into valueRange and derive pixelSpread
 * and squareRadius from the radius. isAllowed then scans that neighbourhood in sqdata. The mask
 * has zero end points, so the geometry methods do nothing and rotated or flipped masks are plain
 * copies.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

///////////////////////////////////////////////////////////////////////////////
class ValueRangeMask extends SqMask {
	/////////////////////////////////////////////////////////////////////
	//    Methods that get over ridden
	/////////////////////////////////////////////////////////////////////
	// getMaskName
	// setData
	// getValues
	// setValues
	// addListeners
	// removeListeners
	// notifyChanged
	// endPointNumberingChanged
	// isAllowed
	// getCopy
	// cleanup
	/////////////////////////////////////////////////////////////////////
	// setMask  	(does nothing)		abstract in SqPlotMask
	//  getDataEndPoints (returns null) abstract in SqPlotMask
	//  addToPath  (does nothing)		abstract in SqPlotMask
	//  updatePoint (does nothing)		abstract in SqPlotMask
	/////////////////////////////////////////////////////////////////////
	protected static final int NDISPLAYCOMPONENTS = 8;
	/**
	 * Holds the low limit, the high limit and the radius in pixels, in that order; getValues,
	 * setValues, notifyChanged and isAllowed all index it this way.
	 */
	private double []valueRange = {-100.0, 1000.0, 0.0};
	private SqNumField lowValField;
	private SqNumField highValField;
	private SqNumField radiusField;
    /**
     * pixelSpread and squareRadius are derived from the radius in notifyChanged and setValues. The defaults of 0
     * and 0.5 test only the centre pixel.
     */
    private int pixelSpread = 0;
    private double squareRadius = 0.5;
	public void setData(SqData sqd) {
    	sqdata = sqd;
    	nEndPoints = 0;
		// The components are built only on the first call; later calls just swap in the new data
		// and reset the end-point count.
		if(displayComponents != null) { return; }
		displayComponents = new Component[NDISPLAYCOMPONENTS];
		displayComponents[0] = new SqLabel("Exclude pixels with values  <= ");
		lowValField = new SqNumField(valueRange[0], 0, "Type the value in here", "9999999");
		lowValField.resetValue(valueRange[0]);
		displayComponents[1] = lowValField;
		displayComponents[2] = new SqLabel("or  >= ");
		highValField = new SqNumField(valueRange[1], 0, "Type the value in here", "9999999");
		highValField.resetValue(valueRange[1]);
		displayComponents[3] = highValField;
		displayComponents[4] = new SqLabel("within radius");
		radiusField = new SqNumField(valueRange[1], 0, "Type the value in here", "9999999");
		// resetValue makes this field show the radius, valueRange[2].
		radiusField.resetValue(valueRange[2]);
		displayComponents[5] = radiusField;
		displayComponents[6] = new SqLabel(" ");
		// Slots 0 to 6 are filled here, and slot 7 is left for the delete control set up by
		// makeRemovable.
		deleteBoxIndex = 7;
		makeRemovable();
	}
/////////////////////////////////////////////////////////////////////////////////////////
       public double[] getValues() {
		   // Returns a fresh array, so callers cannot change valueRange through it.
		   double[] values = new double[3];
		   for(int i = 0; i < 3; i++) { values[i] = valueRange[i]; }
		   return values;
       }
       public boolean setValues(double[] values) {
		   if(values == null) { return false; }
		   // Arrays with fewer than three entries are rejected without any change, and entries
		   // past the third are ignored.
		   if(values.length < 3) { return false; }
		   for(int i = 0; i < 3; i++) { valueRange[i] = values[i]; }
		   // pixelSpread is the half-width of the square searched around a pixel; for example,
		   // radius 1.5 gives pixelSpread 2 and squareRadius 2.25.
		   pixelSpread = (int)Math.ceil(valueRange[2]);
		   squareRadius = valueRange[2]*valueRange[2];
		   // The 0.5 floor keeps the centre offset (distance 0) in the test while excluding
		   // offsets at distance 1; for example, radius 0.5 gives spread 1, but only the centre
		   // passes.
		   if(squareRadius < 0.5) { squareRadius = 0.5; }
		   // The fields are created in setData, so setData must have run before setValues.
		   lowValField.resetValue(valueRange[0]);
		   highValField.resetValue(valueRange[1]);
		   radiusField.resetValue(valueRange[2]);
		   return true;
       }
	/////////////////////////////////////////////////////////////////////////////////////////
	protected void addListeners() {
    	lowValField.addActionListener(this);
    	lowValField.addFocusListener(this);
    	highValField.addActionListener(this);
    	highValField.addFocusListener(this);
    	radiusField.addActionListener(this);
    	radiusField.addFocusListener(this);
	}
	protected void removeListeners() {
    	lowValField.removeActionListener(this);
    	lowValField.removeFocusListener(this);
    	highValField.removeActionListener(this);
    	highValField.removeFocusListener(this);
    	radiusField.removeActionListener(this);
    	radiusField.removeFocusListener(this);
    }
	/////////////////////////////////////////////////////////////////////////////////////////
	public void notifyChanged() {
		double lowVal = lowValField.getDoubVal(0.0);
		double highVal = highValField.getDoubVal(0.0);
		double radiusVal = radiusField.getDoubVal(0.0);
		// When nothing changed, the method returns before the editor is told, which avoids
		// redundant textChanged calls.
		if(lowVal == valueRange[0] &&
				highVal == valueRange[1] &&
				radiusVal == valueRange[2]) { return; }
		valueRange[0] = lowVal;
		valueRange[1] = highVal;
		valueRange[2] = radiusVal;
		pixelSpread = (int)Math.ceil(radiusVal);
		squareRadius = radiusVal*radiusVal;
		if(squareRadius < 0.5) { squareRadius = 0.5; }
		try{
			// The editor is notified only after valueRange and the derived radius values are
			// updated; any exception it throws is swallowed.
			if(sqMaskEditor != null) { sqMaskEditor.textChanged(); }
		} catch (Exception e) {
			; // Do nothing, it's OK
		}
	}
	/////////////////////////////////////////////////////////////////////////////////////////
	public boolean endPointNumberingChanged() { return false; }
	/////////////////////////////////////////////////////////////////////////////////////////
    public void fixLimits(SqData sqd) { sqdata = sqd; }
    //////////////////////////////////////////////////////////////////////////////////////
    public boolean isAllowed(Point p) {
		// With no data attached, every pixel is rejected.
		if(sqdata == null) { return false; }
    	Point pp = new Point();
    	for(int i = -pixelSpread; i <= pixelSpread; i++) {
    		for(int j = -pixelSpread; j <= pixelSpread; j++) {
    			// Offsets outside the circle are skipped. For example, with radius 1.5
    			// (squareRadius 2.25), the diagonals (±1, ±1) at 2 are kept but (±2, 0) at 4 is
    			// not, leaving a 3×3 block.
    			if(((i*i)+(j*j)) > squareRadius) { continue; }
    			pp.x = p.x + i;
    			pp.y = p.y + j;
    			double val = sqdata.getPoint(pp);
    			// Both limits exclude inclusively: a value equal to the low or the high limit
    			// rejects the pixel.
    			if(val <= valueRange[0]) { return false; }
    			if(val >= valueRange[1]) { return false; }
    		}
    	}
		return true;
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    public String getMaskName() { return "VALRANGEMASK"; }
    /////////////////////////////////////////////////////////////////////////////////////////
    public SqMask getCopy() { 
    	// The copy is built by the shared factory and then given this mask's three values through
    	// setValues.
    	SqMask mask = SqMask.defaultValueRangeMask(sqdata);
    	mask.setValues(new double[]{valueRange[0], valueRange[1], valueRange[2]});
    	return mask;
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    public SqMask getRotatedMask() { return getCopy(); }
    /**
     * A value mask has no geometry, so rotation and flipping leave it unchanged.
     */
    public SqMask getFlippedMask(boolean isHorizontal) { return getCopy(); }
    /////////////////////////////////////////////////////////////////////////////////////////
    void setMask(Point2D []p, boolean ir, int maxpixel) {
    	// Does nothing
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    public void cleanup() {
    	// The flag makes cleanup run its body only once, so listeners are removed a single time.
    	if(alreadyCleaned) { return; }
    	alreadyCleaned = true;
    	removeListeners();
    	lowValField = null;
    	highValField = null;
    	sqdata = null;
    }
    /////////////////////////////////////////////////////////////////////////////////////////
    //  Functions below are all just dummy methods required to instantiate SqPlotMask.
    Point2D getDataEndPoints(int n) { return null; }
    /**
     * These satisfy the abstract parent; this mask draws nothing and has no points to move.
     */
    void addToPath(GeneralPath path, SqConversionCalculator cc) { ; }
    void updatePoint(int index, SqConversionCalculator cc, Point2D mousePoint) { ; }
    /////////////////////////////////////////////////////////////////////////////////////////
}
