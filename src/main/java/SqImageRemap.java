/*
 * Maps a point from an input image to an output image. It subtracts inCenter, tilts the offset
 * when mapping from data outside WAXS mode, scales it by actualFactor and adds retCenter.
 * actualFactor is recomputed whenever the zoom or scale factor changes. The scratch points
 * deltaInput and deltaOutput are reused by every call.
 */
import java.awt.geom.Point2D;

/**
 * Class to map input image points to output image points
 */
public class SqImageRemap {

	private double currentZoomVal = 1.; // 0.5, 1.0, 2.0, 3.0...
	private double scaleFactor = 1.;
	private double actualFactor = 1.;

	private Point2D deltaInput = new Point2D.Double();
	private Point2D deltaOutput = new Point2D.Double();

	// flag that it's going from DataImage to PlotDrawing
	private boolean fromData = false;

	private SqTilt tilt = new SqTilt();

	private Point2D inCenter = new Point2D.Double();
	private Point2D retCenter = new Point2D.Double();

	private boolean waxsMode = false;
	
	public SqImageRemap() {
	} // SqImageRemap

	/**
	 * The int zoom is widened to double, and the tilt is reset to zero tilt and azimuth.
	 */
	public SqImageRemap(int zv, double scale, boolean fd) {
		currentZoomVal = zv;
		scaleFactor = scale;
		fromData = fd;
		setActualFactor();

		tilt.setTiltVal(0.0);
		tilt.setAzimuth(0.0);

	} // SqImageRemap

	/**
	 * Stores the given object itself, so later changes to it affect conversions.
	 */
	public void setTilt(SqTilt ti) {
		tilt = ti;
	} // setTilt

	public void setZoomVal(int zv) {
		currentZoomVal = zv;
		setActualFactor();
	}

	public void setZoomVal(double zv) {
		currentZoomVal = zv;
		setActualFactor();
	}

	public void setScaleFactor(double sf) {
		scaleFactor = sf;
		setActualFactor();
	}

	public double getScaleFactor() {
		return scaleFactor;
	} // getScaleFactor

	/**
	 * Zoom over scale when mapping from data, otherwise scale over zoom; zoom 2 and scale 4 give
	 * 0.5 from data and 2 otherwise.
	 */
	private void setActualFactor() {
		if (fromData)
			actualFactor = zvToDzv(currentZoomVal) / scaleFactor;

		else
			actualFactor = scaleFactor / zvToDzv(currentZoomVal);

	} // setActualFactor

	/**
	 * Any negative zoom value stands for 0.5.
	 */
	private double zvToDzv(double zoomval) {
		if (zoomval < 0)
			return (0.5);
		else
			return (zoomval);
	} // zvToDzv

	/**
	 * Copies the coordinates, so the caller's point may change later without effect.
	 */
	public void setInCenter(Point2D ic) {
		inCenter.setLocation(ic);
	} // setInCenter

	public void setOutCenter(Point2D rc) {
		retCenter.setLocation(rc);
	} // setOutCenter

	public Point2D convert(Point2D inpixel) {
		return convert(inpixel, new Point2D.Double());
	} // convert

	public void setWaxsMode(boolean tf) {
		waxsMode = tf;
	}

	/**
	 * With inCenter (100,100), input (110,90), actualFactor 2 and retCenter (50,50): the offset
	 * (10,-10) becomes (20,-20), giving (70,30); the tilt rewrites deltaInput in place.
	 */
	public Point2D convert(Point2D inpixel, Point2D retpixel) {
		deltaInput.setLocation(inpixel.getX() - inCenter.getX(), inpixel.getY() - inCenter.getY());
		if (fromData && !waxsMode)
			tilt.dotilt(deltaInput, deltaInput);

		deltaOutput.setLocation(actualFactor * deltaInput.getX(), actualFactor * deltaInput.getY());
		retpixel.setLocation(retCenter.getX() + deltaOutput.getX(), retCenter.getY() + deltaOutput.getY());
		return (retpixel);
	} // convert

} // SqImageRemap
