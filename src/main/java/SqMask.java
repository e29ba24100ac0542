/*
 * Base for the masks that decide which image points are used. Each subclass holds its own shape
 * and answers isAllowed. This class keeps the shared removable flag, size limit and display
 * components, and turns any action or focus loss from its controls into notifyChanged. Static
 * factories build each mask kind, and the default ones also place the mask at fixed fractions of a
 * given image size. An editor is attached with setEditor, which registers listeners, and detached
 * with removeEditor.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JCheckBox;

public abstract class SqMask implements ActionListener, FocusListener {
    protected static final String LESTRING = " <= ";
    protected static final String GESTRING = " >= ";
    protected static final String XSTRING = "X";
    protected static final String YSTRING = "Y";
    protected static final String COMMASTRING = ",";
    protected static final String BLANKSTRING = " ";
    protected static final String TYPEVALUESTRING = "Type the value in here";
    protected static final String SEVENNINESTRING = "9999999";
    protected static final String THREENINESTRING = "999";
    protected static final String SETSVALUESTRING = "Sets value";
    protected static final String EXCLUDESTRING = "Exclude Points With ";
    protected static final String WITHSTRING = " With ";
    protected static final String EQUALSSTRING = " = ";
    /**
     * Shown only after makeRemovable puts it into displayComponents; its selection marks the mask
     * for deletion.
     */
    protected JCheckBox deleteBox = new JCheckBox("Remove");
    protected SqMaskEditor sqMaskEditor;
    final static int XVALUE = 0;
    final static int YVALUE = 1;
    protected boolean isRemovable;
    protected int maxPixel;
    protected int deleteBoxIndex;
    protected Component[] displayComponents;
    protected SqData sqdata;
    protected int nEndPoints;

    /**
     * Writes into the deleteBoxIndex slot, so displayComponents must already be allocated and the
     * index set.
     */
    public void makeRemovable() {
	displayComponents[deleteBoxIndex] = deleteBox;
    } // makeRemovable()

    public Component[] getDisplayComponents() {
	return displayComponents;
    } // getDisplayComponents()

    public abstract boolean endPointNumberingChanged();
    public abstract void setData(SqData data);
    public abstract void fixLimits(SqData data);
    public abstract boolean isAllowed(Point p);
    public abstract String getMaskName();
    public abstract double[] getValues();
    public abstract boolean setValues(double[] data);
    public abstract SqMask getRotatedMask();
    public abstract SqMask getFlippedMask(boolean flipAboutVertical);
    abstract void setMask(Point2D p[], boolean ir, int maxpixel);
    /**
     * Wraps the two points into an array for the array form.
     */
    public void setMask(Point2D p1, Point2D p2, boolean ir, int maxpixel) {
	Point2D p[] = new Point2D[2];
	p[0] = p1;
	p[1] = p2;
	setMask(p, ir, maxpixel);
    } // setMask(p1, p2, ir)
    /**
     * Fails on a null array or one shorter than nPoints; longer arrays pass.
     */
    protected boolean testPoints(Point2D p[], int nPoints) {
	if (p == null)
	    return false;
	if (p.length < nPoints)
	    return false;
	return true;
    } // testPoints()
    public void setPixelMask(boolean pm[], int width) {}
    abstract void notifyChanged();
    abstract SqMask getCopy();
    public int getNEndPoints() {
	return nEndPoints;
    } // getNEndPoints()
    abstract Point2D getDataEndPoints(int i);
    abstract void addToPath(GeneralPath tempPath, SqConversionCalculator scc);
    abstract void updatePoint(int i, SqConversionCalculator scc,
			      Point2D pushPoint);
    /**
     * Deletion is read straight from the Remove box selection.
     */
    public boolean isMarkedForDeletion() {
	return deleteBox.isSelected();
    } // isMarkedForDeletion()
    public void setEditor(SqMaskEditor sme) {
	sqMaskEditor = sme;
	addListeners();
    } // setEditor()
    /**
     * Clears the editor and removes the listeners, so control events stop reaching this mask.
     */
    public void removeEditor() {
	sqMaskEditor = null;
	removeListeners();
    } // removeEditor()
    protected abstract void addListeners();
    protected abstract void removeListeners();
    public abstract void cleanup();
    protected boolean alreadyCleaned = false;

    /**
     * Stores the limits and, for a removable mask, puts the Remove box in place, so
     * displayComponents must already exist at this point.
     */
    protected void setCommonValues(boolean ir, int maxpixel) {
	maxPixel = maxpixel;
	isRemovable = ir;
	if (isRemovable)
	    makeRemovable();
    } // setCommonValues()

    public static SqMask getPixelArrayMask() {
	return new PixelArrayMask();
    } // static getPixelArrayMask()

    public static SqMask getMinXMask() {
	return new MinXMask();
    } // static getMinXMask()

    public static SqMask getMinYMask() {
	return new MinYMask();
    } // static getMinYMask()

    public static SqMask getMaxXMask() {
	return new MaxXMask();
    } // static getMaxXMask()

    public static SqMask getMaxYMask() {
	return new MaxYMask();
    } // static getMaxYMask()

    public static SqMask getRowMask() {
	return new RowMask();
    } // static getRowMask()

    public static SqMask getValueRangeMask() {
	return new ValueRangeMask();
    } // static getValueRangeMask()

    public static SqMask getColumnMask() {
	return new ColumnMask();
    } // static getColumnMask()

    public static SqMask getBoxMask() {
	return new BoxMask();
    } // static getBoxMask()

    public static SqMask getQuadrilateralMask() {
	return new QuadrilateralMask();
    } // static getQuadrilateralMask()

    public static SqMask getPixelMask() {
	return new PixelMask();
    } // static getPixelMask()

    public static SqMask getInsideCircleMask() {
	return new InsideCircleMask();
    } // static getInsideCircleMask()

    public static SqMask getOutsideCircleMask() {
	return new OutsideCircleMask();
    } // static getOutsideCircleMask()

    /**
     * Both points sit at the centre, e.g. (512, 512) for size 1024. The mask is removable and uses
     * size as its limit.
     */
    public static SqMask defaultRowMask(int size) {
	Point2D halfPoint = new Point2D.Double(size / 2.0, size / 2.0);
	SqMask mask = getRowMask();
	mask.setMask(halfPoint, halfPoint, true, size);
	return mask;
    } // defaultRowMask()

    /**
     * Set up from the data rather than from points.
     */
    public static SqMask defaultValueRangeMask(SqData sqdata) {
	SqMask mask = getValueRangeMask();
	mask.setData(sqdata);
	return mask;
    } // defaultValueRangeMask()

    public static SqMask defaultColumnMask(int size) {
	Point2D halfPoint = new Point2D.Double(size / 2.0, size / 2.0);
	SqMask mask = getColumnMask();
	mask.setMask(halfPoint, halfPoint, true, size);
	return mask;
    } // defaultColumnMask()

    public static SqMask defaultPixelMask(int size) {
	Point2D halfPoint = new Point2D.Double(size / 2.0, size / 2.0);
	SqMask mask = getPixelMask();
	mask.setMask(halfPoint, halfPoint, true, size);
	return mask;
    } // defaultPixelMask()

    /**
     * Corners sit at a quarter and three quarters of size, e.g. (250, 250) and (750, 750) for
     * 1000.
     */
    public static SqMask defaultBoxMask(int size) {
	Point2D quarterPoint = new Point2D.Double(size / 4.0, size / 4.0);
	Point2D threeQuarterPoint =
	    new Point2D.Double(3.0 * size / 4.0, 3.0 * size / 4.0);
	SqMask mask = getBoxMask();
	mask.setMask(quarterPoint, threeQuarterPoint, true, size);
	return mask;
    } // defaultBoxMask()

    /**
     * Four corners at fixed fractions of size; for 600 they are (150, 150), (450, 120), (500, 360)
     * and (100, 450).
     */
    public static SqMask defaultQuadrilateralMask(int size) {
	Point2D p[] = new Point2D[4];
	p[0] = new Point2D.Double(size / 4.0, size / 4.0);
	p[1] = new Point2D.Double(3.0 * size / 4.0, size / 5.0);
	p[2] = new Point2D.Double(5.0 * size / 6.0, 3.0 * size / 5.0);
	p[3] = new Point2D.Double(size / 6.0, 3.0 * size / 4.0);
	SqMask mask = getQuadrilateralMask();
	mask.setMask(p, true, size);
	return mask;
    } // defaultQuadrilateralMask()

    /**
     * The centre is at size/2 and the second point at size/10 on both axes, e.g. (500, 500) and
     * (100, 100) for 1000. The subclass decides how the second point sets the circle.
     */
    public static SqMask defaultInsideCircleMask(int size) {
	Point2D halfPoint = new Point2D.Double(size / 2.0, size / 2.0);
	Point2D tenthPoint = new Point2D.Double(size / 10.0, size / 10.0);
	SqMask mask = getInsideCircleMask();
	mask.setMask(halfPoint, tenthPoint, true, size);
	return mask;
    } // defaultInsideCircleMask()

    /**
     * Uses the same two points as the inside circle.
     */
    public static SqMask defaultOutsideCircleMask(int size) {
	Point2D halfPoint = new Point2D.Double(size / 2.0, size / 2.0);
	Point2D tenthPoint = new Point2D.Double(size / 10.0, size / 10.0);
	SqMask mask = getOutsideCircleMask();
	mask.setMask(halfPoint, tenthPoint, true, size);
	return mask;
    } // defaultOutsideCircleMask()

    public void focusGained(FocusEvent e) { }
    /**
     * Losing focus, or an action from a control, counts as an edit, so the mask reports a change.
     */
    public void focusLost(FocusEvent e) { notifyChanged(); }
    public void actionPerformed(ActionEvent evt) { notifyChanged(); }
}
