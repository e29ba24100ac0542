/*
 * Defines a removable mask region by four integer vertices in data-pixel coordinates, held in a
 * Polygon whose vertex order is kept free of crossing edges. setMask must run first, because it
 * builds the polygon and the eight number fields that the other methods read. Vertices change in
 * three ways: typed fields through notifyChanged, mouse drags through updatePoint, and setValues.
 * Each of these truncates to int, runs testTwisted, invalidates the polygon's cached bounds and
 * writes the vertices back into the fields. Rotated, flipped and copied masks are built by passing
 * four new points to setMask on a new mask.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/** a mask that lets you define the four vertices
 *of a quadrilateral
 * */

class QuadrilateralMask extends SqMask {
        /**
         * Sixteen slots hold the heading label, the eight number fields and seven separator labels
         * (indices 0 to 15). setMask leaves slot 16 unfilled and points deleteBoxIndex at it.
         */
        private static final int NDISPLAYCOMPONENTS = 17;
	
	/**
	 * Holds exactly four vertices in data-pixel units once setMask has run. It is null before that
	 * and after cleanup.
	 */
	private Polygon shapePolygon;
	
        /**
         * Field order mirrors the vertex arrays: first is vertex 0 and fourth is vertex 3, each as
         * an x field and a y field.
         */
        private SqNumField
            firstXField,
            firstYField,
            secondXField,
            secondYField,
            thirdXField,
            thirdYField,
	    fourthXField,
	    fourthYField;

	@Override
        public void setData(SqData sqdata)	{
        }
	
	
		/** get rid of object loops */
	@Override
	public void cleanup() {
	    // The flag makes a second call a no-op, so listeners are not removed twice and nulled
	    // fields are not dereferenced.
	    if (alreadyCleaned) return;
	    alreadyCleaned = true;
	    // Listeners must be removed before the fields are nulled, since removeListeners
	    // dereferences all eight fields.
	    removeListeners();
	    shapePolygon = null;
	    firstXField = null;
	    firstYField = null;
	    secondXField = null;
	    secondYField = null;
	    thirdXField = null;
            thirdYField = null;
            fourthXField = null;
	    fourthYField = null;
	}
	
	@Override
	public String getMaskName() {
		return "QUADRILATERALMASK";
	}
	
	@Override
	public SqMask getRotatedMask() //rotate by 90 degrees, shifting the points by one position
	{
		SqMask newMask = getQuadrilateralMask();
		Point2D[] shapePoints = new Point2D.Double[4];
		int j=0;
		// New vertex i is old vertex i+1, wrapping 3 to 0, and (x, y) maps to (y, maxPixel - x -
		// 1). With maxPixel 100, old vertex (10, 20) becomes (20, 89).
		for (int i= 0; i<4; i++)
		{
			if (i < 3) j=i+1;
			else j=0;
			shapePoints[i] = new Point2D.Double(shapePolygon.ypoints[j],(maxPixel-shapePolygon.xpoints[j])-1);
		}

		newMask.setMask(shapePoints,isRemovable,maxPixel);
		return newMask;
	}
	
	@Override
	public SqMask getFlippedMask(boolean isHorizontal) {
		SqMask newMask = getQuadrilateralMask();
		Point2D[] shapePoints = new Point2D.Double[4];

		// A horizontal flip mirrors x and a vertical flip mirrors y, with value v becoming
		// maxPixel - v - 1. With maxPixel 100, the ends 0 and 99 swap. Vertex order is kept.
		for (int i=0;i < 4;i++) {
			if (isHorizontal) {
				shapePoints[i] = new Point2D.Double((maxPixel-shapePolygon.xpoints[i])-1,shapePolygon.ypoints[i]);
			} else {
				shapePoints[i] = new Point2D.Double(shapePolygon.xpoints[i],(maxPixel-shapePolygon.ypoints[i])-1);
			}
		}
		newMask.setMask(shapePoints,isRemovable,maxPixel);
                return newMask;
	}
	
	@Override
        public double[] getValues() {
            // Laid out as x0, y0, x1, y1, x2, y2, x3, y3, the same order setValues reads.
            double[] values = new double[8];
            for (int i = 0; i < 4; i++) {
                values[2*i] = shapePolygon.xpoints[i];
                values[2*i+1] = shapePolygon.ypoints[i];
            }
            return values;
        }
	
        @Override
        public boolean setValues(double[] values) {
            // Null or fewer than eight values leave the mask unchanged and return false. Entries
            // past the eighth are ignored.
            if (values == null) {
                return false;
            }
            if (values.length < 8) {
                return false;
            }
            for (int i = 0; i < 4; i++) {
                // The cast truncates toward zero, so 12.9 becomes 12 and -0.7 becomes 0.
                shapePolygon.xpoints[i] = (int) values[2*i];
                shapePolygon.ypoints[i] = (int) values[2*i+1];
            }
	    // Untwisting may swap vertices, so it runs before the fields are refreshed. invalidate is
	    // needed because Polygon caches its bounds and the arrays were written directly.
	    testTwisted();
            shapePolygon.invalidate();
            resetValuesFromPoints();
            return true;        
        }
	
        @Override
	public void fixLimits(SqData data) {
            // maxPixel is the mirror bound used by getRotatedMask and getFlippedMask.
            maxPixel = data.getSize();
        }

	
	@Override
	public void addToPath(GeneralPath path, SqConversionCalculator cc) {
	    
                // Each vertex is converted from data to image coordinates and traced A, B, C, D
                // and back to A with an explicit lineTo. The path is not reset here, so the
                // outline is appended to whatever the caller has already added.
                Point2D imageA = cc.datToImConvert(
                    new Point2D.Double(shapePolygon.xpoints[0],shapePolygon.ypoints[0]) );
	    path.moveTo((float)imageA.getX(),(float)imageA.getY());
                Point2D imageB = cc.datToImConvert(
                    new Point2D.Double(shapePolygon.xpoints[1],shapePolygon.ypoints[1]) );
	    path.lineTo((float)imageB.getX(),(float)imageB.getY());
                Point2D imageC = cc.datToImConvert(
                    new Point2D.Double(shapePolygon.xpoints[2],shapePolygon.ypoints[2]) );
	    path.lineTo((float)imageC.getX(),(float)imageC.getY());
	    Point2D imageD = cc.datToImConvert(
                    new Point2D.Double(shapePolygon.xpoints[3],shapePolygon.ypoints[3]) );
	    path.lineTo((float)imageD.getX(),(float)imageD.getY());
	    path.lineTo((float)imageA.getX(),(float)imageA.getY());

	}
	
	@Override
	public void updatePoint(int index, SqConversionCalculator cc, Point2D mousePoint) {
		
		// index must be 0 to 3. After testTwisted the dragged point may sit at a different index,
		// which endPointNumberingChanged then reports.
		Point2D dataPoint = cc.imToDatConvert(mousePoint);
		shapePolygon.xpoints[index] = (int)dataPoint.getX();
		shapePolygon.ypoints[index] = (int)dataPoint.getY();
		testTwisted();
		shapePolygon.invalidate();
		resetValuesFromPoints();
	}
	
	/**
	 * Copies the current vertices into the eight fields, after any change that may have reordered
	 * or truncated them.
	 */
	private void resetValuesFromPoints() {
		firstXField.resetValue(shapePolygon.xpoints[0]);
		firstYField.resetValue(shapePolygon.ypoints[0]);
		secondXField.resetValue(shapePolygon.xpoints[1]);
		secondYField.resetValue(shapePolygon.ypoints[1]);
		thirdXField.resetValue(shapePolygon.xpoints[2]);
		thirdYField.resetValue(shapePolygon.ypoints[2]);
		fourthXField.resetValue(shapePolygon.xpoints[3]);
		fourthYField.resetValue(shapePolygon.ypoints[3]);
	}
	
	@Override
        public Point2D getDataEndPoints(int index) {
            // The arrays have length four, so an index outside 0 to 3 throws
            // ArrayIndexOutOfBoundsException.
            return new Point2D.Double(shapePolygon.xpoints[index], shapePolygon.ypoints[index]);
        }

	@Override
        public boolean isAllowed(Point p) {
            // Points inside the quadrilateral are masked out. Which points count as inside follows
            // Polygon.contains.
            if (shapePolygon.contains(p)) return false;
            return true;
        }	
	
	@Override
	public void setMask(Point2D[] points,boolean removable, int maxPixelValue)
	{
		// If testPoints rejects the input, the method returns before touching anything, so any
		// previous polygon and fields are kept.
		if (!testPoints(points,4)) return;
		shapePolygon = new Polygon(new int[4], new int[4], 4);
		for (int i=0;i<4;i++)
		{
			shapePolygon.xpoints[i] = (int)points[i].getX();
			shapePolygon.ypoints[i] = (int)points[i].getY();
		}
		
		testTwisted(); //reorder the points if the edges cross
		
		// Four draggable end points, matching the four indices that updatePoint and
		// getDataEndPoints accept.
		nEndPoints = 4;
		
		// Read left to right, the components are the heading, then an x field and a y field for
		// each vertex, separated by comma and "(x,y) =" labels.
		displayComponents = new Component[NDISPLAYCOMPONENTS];
                displayComponents[0] = new SqLabel(
                    "Quadrilateral  Defined By (x,y) = ","Sets value");
		
		// Each field starts at the vertex value after untwisting, since testTwisted has already
		// run.
		firstXField = new SqNumField(
                    shapePolygon.xpoints[0],0,
                    "Type the value in here","9999999");
                displayComponents[1] = firstXField;
                
		displayComponents[2] = new SqLabel(",");
                
                firstYField = new SqNumField(
                    shapePolygon.ypoints[0],0,
                    "Type the value in here","9999999");
                displayComponents[3] = firstYField;
                
                displayComponents[4] = new SqLabel(", (x,y) = ");

		secondXField = new SqNumField(
                    shapePolygon.xpoints[1],0,
                    "Type the value in here","9999999");
                displayComponents[5] = secondXField;
                
		displayComponents[6] = new SqLabel(",");

		secondYField = new SqNumField(
                    shapePolygon.ypoints[1],0,
                    "Type the value in here","9999999");
                displayComponents[7] = secondYField;
                
		displayComponents[8] = new SqLabel(", (x,y) = ");

		thirdXField = new SqNumField(
                    shapePolygon.xpoints[2],0,
                    "Type the value in here","9999999");
                displayComponents[9] = thirdXField;
                
		displayComponents[10] = new SqLabel(",");
                
                thirdYField = new SqNumField(
                    shapePolygon.ypoints[2],0,
                    "Type the value in here","9999999");
                displayComponents[11] = thirdYField;
                
		displayComponents[12] = new SqLabel(", and (x,y) = ");

		fourthXField = new SqNumField(
                    shapePolygon.xpoints[3],0,
                    "Type the value in here","9999999");
                displayComponents[13] = fourthXField;
                
		displayComponents[14] = new SqLabel(",");

		fourthYField = new SqNumField(
                    shapePolygon.ypoints[3],0,
                    "Type the value in here","9999999");
                displayComponents[15] = fourthYField;
	
		// Index 16, the one slot not filled above.
		deleteBoxIndex = NDISPLAYCOMPONENTS - 1;
                setCommonValues(removable, maxPixelValue);
	}
	
        @Override
        protected void addListeners() {
            // Each of the eight fields reports to this mask. removeListeners undoes exactly this
            // set of eight.
            firstXField.addActionListener(this);
            firstYField.addActionListener(this);
            secondXField.addActionListener(this);
            secondYField.addActionListener(this);
            thirdXField.addActionListener(this);
            thirdYField.addActionListener(this);
	    fourthXField.addActionListener(this);
	    fourthYField.addActionListener(this);
        }
	
        @Override
        protected void removeListeners() {
            firstXField.removeActionListener(this);
            firstYField.removeActionListener(this);
            secondXField.removeActionListener(this);
            secondYField.removeActionListener(this);
	    thirdXField.removeActionListener(this);
            thirdYField.removeActionListener(this);
	   fourthXField.removeActionListener(this);
	   fourthYField.removeActionListener(this);
        }
	
	@Override
	public SqMask getCopy() {
		// The copy is rebuilt through setMask, so it gets its own polygon, fields and untwisting,
		// with isRemovable and maxPixel carried over.
		QuadrilateralMask mask = new QuadrilateralMask();
		Point2D[] p = new Point2D[4];
		for (int i = 0;i < 4;i++)
		{
			p[i] = new Point2D.Double(shapePolygon.xpoints[i],shapePolygon.ypoints[i]);
		}
		mask.setMask(p,isRemovable,maxPixel);
		return mask;
	}
	
        @Override
        public void notifyChanged() {
            // Order matters here. Typed values go into the polygon first, then untwisting may
            // reorder them, then the fields are rewritten to show the stored order. Any exception
            // from the editor callback is caught and dropped.
            resetValuesFromFields();
	    testTwisted();
            shapePolygon.invalidate();
            resetValuesFromPoints();
	    try {
                if (sqMaskEditor != null) sqMaskEditor.textChanged();
	    } catch (Exception e) {}
        }

        private void resetValuesFromFields() {
            // Each typed value is truncated to int, so 3.8 is stored as 3.
            shapePolygon.xpoints[0] = (int)firstXField.getDoubVal(0.0);
            shapePolygon.ypoints[0] = (int)firstYField.getDoubVal(0.0);
            shapePolygon.xpoints[1] = (int)secondXField.getDoubVal(0.0);
            shapePolygon.ypoints[1] = (int)secondYField.getDoubVal(0.0);
            shapePolygon.xpoints[2] = (int)thirdXField.getDoubVal(0.0);
            shapePolygon.ypoints[2] = (int)thirdYField.getDoubVal(0.0);
            shapePolygon.xpoints[3] = (int)fourthXField.getDoubVal(0.0);
            shapePolygon.ypoints[3] = (int)fourthYField.getDoubVal(0.0);
        }
	
	/**
	 * Set by each testTwisted call and read through endPointNumberingChanged. It reflects only the
	 * most recent check.
	 */
	private boolean numberingChanged = false;
	private void testTwisted() {
		numberingChanged = false;
		PolygonTester pt =new PolygonTester();
		// The copies are taken before any write, so the swaps below read the original coordinates.
		Point[] p = new Point[4];
		for (int i = 0; i < 4; i++) {
			p[i] = new Point(shapePolygon.xpoints[i],shapePolygon.ypoints[i]);
		}
		// Example: for (0,0), (10,10), (10,0), (0,10), edges 0-1 and 2-3 cross, so vertices 1 and
		// 2 swap, giving the square (0,0), (10,0), (10,10), (0,10). The early return means at most
		// one swap per call.
		if (pt.doIntersect(p[0],p[1],p[2],p[3])) {
			numberingChanged = true;
			shapePolygon.xpoints[1] = p[2].x;
			shapePolygon.ypoints[1] = p[2].y;
			shapePolygon.xpoints[2] = p[1].x;
			shapePolygon.ypoints[2] = p[1].y;
			return;
		}
		// Here the pairs (0,3) and (1,2) are tested, and vertices 2 and 3 are swapped.
		if (pt.doIntersect(p[0],p[3],p[1],p[2])) {
			numberingChanged = true;
			shapePolygon.xpoints[2] = p[3].x;
			shapePolygon.ypoints[2] = p[3].y;
			shapePolygon.xpoints[3] = p[2].x;
			shapePolygon.ypoints[3] = p[2].y;
			return;
		}
	}
		
	@Override
	public boolean endPointNumberingChanged() {
		// True only if the most recent untwisting check swapped two vertices.
		return numberingChanged;
	}

}
