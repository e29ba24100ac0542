/*
 * Converts between display-image pixel positions and data-array positions, and from there to q/chi
 * or qx/qy values, using two SqImageRemap objects that mirror each other: imtodat maps image to
 * data and dattoim maps data to image. Each setter for centres, tilt, scale, WAXS mode and zoom
 * updates both mappers, so they stay inverse to each other. recalculateWithNewData must run after
 * new data is loaded so that the scale and centres match the current SqData.
 */
import java.awt.geom.Point2D;

public class SqConversionCalculator {
	//Data Location and format
	private dataFrame currentDataFrame;
	private double scalePrefactor=1;
	private int imagesize=0;
	
	//The locations of the halfway points
	private Point2D imageCenter=new Point2D.Double();
	
	//ZoomVal
	private double zoomVal=1.0;
	
	//Zoom Factor Calculator
	private SqImageRemap imtodat;
	private SqImageRemap dattoim;
	
	//Verbose
	protected boolean verbose=false;
	
	/**
	 * Both mappers start with a scale of 1 until recalculateWithNewData sets the real one, and the
	 * image centre defaults to the middle of the image.
	 */
	public SqConversionCalculator(dataFrame parent, int imageSize) {
		currentDataFrame=parent;
		imagesize=imageSize;
		imtodat=new SqImageRemap(1,scalePrefactor,false);
		dattoim=new SqImageRemap(1,scalePrefactor,true);
		setDefaultCenter();
	}
	
	/**
	 * Returns without change while no data is loaded, so the previous mapping stays in use.
	 */
	public void recalculateWithNewData() {
		SqData sqdata=currentDataFrame.getSqData();
		if (sqdata==null) return;
		if (!sqdata.fileReadIn()) return;
		imtodat.setTilt(sqdata.getsqtilt());
		dattoim.setTilt(sqdata.getsqtilt());
		// Gives data pixels per image pixel, e.g. 2048-pixel data shown in a 512-pixel image gives
		// 4.
		scalePrefactor=sqdata.getSize()/(double)imagesize;
		imtodat.setScaleFactor(scalePrefactor);
		dattoim.setScaleFactor(scalePrefactor);
		setWaxsMode(currentDataFrame.getSqData().getWaxsMode());
		setDataCenter(currentDataFrame.getSqData().getZoomCen());
	}
	
	public void setWaxsMode(boolean tf) {
		imtodat.setWaxsMode(tf);
		dattoim.setWaxsMode(tf);
	}
	
	/**
	 * The point is copied, so changes the caller later makes to ic do not move the stored halfway
	 * point.
	 */
	public void setImageCenter(Point2D ic) {
		this.imageCenter=new Point2D.Double(ic.getX(),ic.getY());
		imtodat.setInCenter(ic);
		dattoim.setOutCenter(ic);
	}
	
	/**
	 * The data centre is the output of imtodat and the input of dattoim, which mirrors
	 * setImageCenter.
	 */
	public void setDataCenter(Point2D dc) {
		imtodat.setOutCenter(dc);
		dattoim.setInCenter(dc);
	}
	
	//get methods
	
	public double getScalePrefactor() {
		return scalePrefactor;
	}
	
	
	//set methods
		
	public void setDefaultCenter() {
		// Integer division, so an odd size such as 1025 gives a centre of 512.
		setImageCenter(new Point2D.Double(imagesize/2,imagesize/2));
	}
	
	
	//conversion methods
	
	public Point2D imToDatConvert(Point2D position) {
		return imtodat.convert(position);
	}
	
	public Point2D imToDatConvert(Point2D position, Point2D retpixel) {
		return imtodat.convert(position, retpixel);
	}
	
	public Point2D datToImConvert(Point2D inpixel, Point2D retpixel) {
		return dattoim.convert(inpixel, retpixel);
	}
	
	public Point2D datToImConvert(Point2D inpixel) {
		return dattoim.convert(inpixel);
	}
	
	
	//Zoom methods
	
	public void setZoom(int zoom) {
		// A zoom that SqZoom does not allow falls back to 1 rather than being rejected.
		if (!SqZoom.isAllowedValue(zoom)) zoom=1;
		setZoom((double)zoom);
	}
	
	public void setZoom(double zoom) {
		zoomVal=zoom;
		imtodat.setZoomVal(zoomVal);
		dattoim.setZoomVal(zoomVal);
	}
	
//Get zoom method
	public int getZoom() {
		// Rounds to the nearest whole zoom, e.g. 1.5 gives 2 and 1.4 gives 1.
		return (int)(zoomVal+0.5);
	}
	
	public Point2D calcQChiPos(double q, double chi) {
		// Converts q and chi to a data-array position, then maps it into image coordinates.
		return dattoim.convert(currentDataFrame.getSqData().getIJFromQChi(q,chi));
	}
	
	public Point2D calcQxQyPos(double qx, double qy) {
		return dattoim.convert(currentDataFrame.getSqData().getIJFromQxQy(qx, qy));
	}
	
	public Point2D ijToQChi(Point2D position) {
		Point2D datPoint=imtodat.convert(position);
		// Chi is turned into degrees for display, while q is returned as SqData gives it.
		return new Point2D.Double(currentDataFrame.getSqData().getQ(datPoint), Math.toDegrees(currentDataFrame.getSqData().getChi(datPoint)));
	}
	
	public Point2D ijToQxQy(Point2D position) {
		return currentDataFrame.getSqData().getQxQy(imtodat.convert(position));
		
	}
	
	//gives array location corresponding to halfway point in image (when centered)
	public Point2D getHalfway() {
		return imageCenter;
	}
	

	//cleanup
	private boolean cleandone=false;
	
	public void cleanup() {
		// The flag makes repeated calls, including the one from finalize, return at once.
		if (cleandone) return;
		cleandone=true;
		currentDataFrame=null;
		imageCenter=null;
		imtodat=null;
		dattoim=null;
	}
	
	protected void finalize() {
		cleanup();
	}
	
}
