/*
 * Turns a data frame's pixel values into a square display image. zoompack resamples the data onto
 * an imageSize by imageSize float buffer through the conversion calculator, either averaging a
 * block of data pixels per image pixel or, in contour mode, storing the index of the contour that
 * crosses the block. setSensibleScale picks display limits from the minimum, average and maximum,
 * and reads pixelsBinned, which zoompack sets. sqrecolor maps the float buffer to bytes, clamping
 * to 0..127 and adding 128 on masked pixels, then builds the raster and calls sqreimage. cleanup
 * runs once and lets subclasses release their own state first.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

public abstract class SqRealImage extends FcImage {
	private static final long serialVersionUID = 182L;
	/**
	 * Maps image coordinates to data coordinates; zoompack sets its centers and zoom before each
	 * resampling pass.
	 */
	protected SqConversionCalculator conversionCalculator;
	protected boolean currentlyShowingMask = false;
	protected Point2D imageBeamCenter = new Point2D.Double();
	private boolean zoomAndScrollAllowed = false;
	/**
	 * False when adjacent image pixels land less than two data pixels apart in both axes;
	 * setSensibleScale then raises the log-scale top fourfold.
	 */
	protected boolean pixelsBinned = true;
	
	public SqRealImage(dataFrame parent, JFrame tf, int imageSize) {
		super(parent, tf, imageSize);
		conversionCalculator = new SqConversionCalculator(parent, imagesize);
	}
	
	public void setZoomAndScrollAllowed(boolean tf) {
		zoomAndScrollAllowed = tf;
	}
	
	public boolean getZoomAndScrollAllowed() {
		return zoomAndScrollAllowed;
	}
	
	protected void setSensibleScale(double minToUse, double averageToUse, double maxToUse, double smallestDelta) {
		// A negative minimum is handled by shifting every input up by -minToUse, scaling from
		// zero, and shifting the limits back. For example, min -5, average 10 and max 100 recurse
		// with (0, 15, 105) and end with minValue -5.
		if (minToUse < 0) {
			//if there are any pixels > 0, just set the top range refrence point to 0
			//unless its a REALLY negative value ... truncate that to -10ish as well!!!
			if (maxToUse > 0 && minToUse < -10) minToUse = -10;
			double oldMinToUse = minToUse;
			setSensibleScale(0, averageToUse - minToUse, maxToUse - minToUse, smallestDelta);
			scaleMaxValue += oldMinToUse;
			scaleMinValue += oldMinToUse;
			maxValue += oldMinToUse;
			minValue = oldMinToUse;
			return;
		}
		scaleMaxValue = maxToUse;
		scaleMinValue = minToUse;
		minValue = minToUse;
		averageValue = averageToUse;
		if (colorScale == 1) {
			//linear scale
			maxValue = averageToUse;
		} else {//colorScale == 2 -> logarithmic scale
			// maxValue is 4*average - 3*min, times four for unbinned pixels, and falls back to the
			// average when outside (min, max). For example, min 0, average 10 and max 5000 give
			// maxValue 40, and scaleMaxValue is capped at 25*40 = 1000.
			maxValue = 4*averageToUse - 3*minToUse;
			if (!pixelsBinned) maxValue *= 4;
			if (maxValue <= minToUse || maxValue >= maxToUse) maxValue = averageToUse;
			// Keeps the colour span at least smallestDelta above the minimum.
			if (maxValue < minValue + smallestDelta) maxValue = minValue + smallestDelta;
			double scratch = 25*maxValue;
			if (scaleMaxValue > scratch) {
				scaleMaxValue = scratch;
			}
			if (scaleMaxValue <= scaleMinValue) scaleMaxValue = scaleMinValue + 1; //for extreme cases of nearly equal max/average
		}
	}
	
	public SqConversionCalculator getConversionCalculator() {
		return conversionCalculator;
	}
	
	public void setZoom(double zoom) {
		zoomVal = zoom;
		conversionCalculator.setZoom(zoom);
	}
	
	public int getZoom() {
		return (int) zoomVal; //if there is more that 2^31 magnification something is *really wrong*
							  //in the code ...
	}
	
	/**
	 * For each image pixel, finds the nearest data pixel and uses a block of (2*idelta+1) by
	 * (2*jdelta+1) data pixels around it. The block half-size comes from how far apart two
	 * adjacent image pixels near imageSize/4 land in data space; a step of 4 data pixels gives
	 * idelta 2, a block 5 wide. Returns without setting zoomHasBeenRedone when there is no data or
	 * the thread is interrupted; Thread.interrupted also clears the interrupt flag it reports.
	 */
	protected void zoompack(int imageSize, Point2D imageCenter, Point2D cenPoint, boolean doWithContour, boolean doProgressBar) {
		if (!dataExist) return;
		
		int progressBarStart = 0;  //these could be changed if multiple tasks were running
		int progressBarMax = 100;
		
		int itypical = imageSize/4;
		Point2D imPoint = new Point2D.Double(itypical, itypical), secondPoint = new Point2D.Double(itypical-1,itypical-1);
		
		conversionCalculator.setImageCenter(imageCenter);
		conversionCalculator.setDataCenter(cenPoint);
		conversionCalculator.setZoom(zoomVal);
		
		Point2D datPoint = conversionCalculator.imToDatConvert(imPoint);
		Point2D secondDatPoint = conversionCalculator.imToDatConvert(secondPoint);
		
		//following to first order averages either one ((2N+1)X(2N+1) point) or four (single points rather than
		//averaged) depending on  the situation.  A little more code would be necessary to better match this 
		//with the true extent and overlap factor.
		int idelta = (int)((datPoint.getX() - secondDatPoint.getX())/2);
		if (idelta < 0) idelta = -idelta;
		int jdelta = (int)((datPoint.getY() - secondDatPoint.getY())/2);
		if (jdelta < 0) jdelta = -jdelta;
		double nval = (2*idelta + 1)*(2*jdelta + 1);
		// Records whether any averaging happens, for use by setSensibleScale.
		if ((idelta < 1) && (jdelta < 1)) pixelsBinned = false;
		else pixelsBinned = true;
		
		int iilow, iihigh, jjlow, jjhigh;
		double sum;
		
		int progressBarSize = progressBarMax - progressBarStart;
		if (progressBarSize <= 0) progressBarSize = 1; //avoid vertical progress bar problems

		contRangeChecker rangeChecker = null;
		int nContour = 0;
		int[] contourVals = null;
		
		SqData sqdata = currentDataFrame.getSqData(); //save reallocation many times later

		if (doWithContour) {
			rangeChecker = new contRangeChecker(sqdata);
			nContour = sqcontour.getNumContours();
			contourVals = sqcontour.getContourValueArray();
		}
		Point dap = new Point();
		for (int imj = 0; imj < imageSize; imj++) {	
			for (int imi = 0; imi < imageSize; imi++) {
				if (Thread.interrupted()) return;
				if (doProgressBar) {
					// Updates the progress bar on the first pixel of every 50th row.
					if (imi == 0 && (imj%50 == 0)) setImageProgress(progressBarStart + (progressBarSize * imj/imageSize));
				}
				imPoint.setLocation(imi, imj);
				datPoint = conversionCalculator.imToDatConvert(imPoint, datPoint);
				// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
				// data pixel.
				int ix = (int) (datPoint.getX()+0.5);
				int iy = (int) (datPoint.getY()+0.5);
				iilow  = ix - idelta;
				iihigh = ix + idelta;
				jjlow  = iy - jdelta;
				jjhigh = iy + jdelta;
				if (!doWithContour) {
					// A pixel starts out allowed and is cleared if any data point in its block is
					// rejected by the mask; sqrecolor reads this flag.
					maskImageBuffer[imj*imageSize + imi] = true;//temporary
					sum = 0;
					for (dap.y = jjlow; dap.y <= jjhigh; dap.y++) {
						for (dap.x = iilow; dap.x <= iihigh; dap.x++) {
							sum += sqdata.getPoint(dap);
							if (!sqdata.isAllowedByMask(dap)) maskImageBuffer[imj*imageSize + imi] = false;
						}
					}
					// Block mean; nval is the number of points in the block.
					floatImageBuffer[imj*imageSize + imi] =  (float)(sum/nval);
				} else {//use contour buffers
					// In contour mode the buffer holds a contour index, or 254 for none, instead
					// of an intensity.
					floatImageBuffer[imj*imageSize + imi] = rangeChecker.colorThePixel(iilow,iihigh,jjlow,jjhigh, nContour, contourVals);
				}	
			}
		}
		zoomHasBeenRedone = true;
		setImageProgress(progressBarStart + progressBarSize);
	}

	abstract public void localCleanup();
	
	//finds the contour, if any, that passes through or next to a block of data pixels
	private class contRangeChecker {
		private SqData sqdata;
		Point dap = new Point();
		public contRangeChecker(SqData data) {
			sqdata = data;
		}
		
		private int lowestInsideVal = 0;
		private int highestInsideVal = 0;
		private int[] contourValues;
		
		private int nContourValue = 0;
		private boolean insideSmaller = true;
		private final int REALLYBIG = 2000000000;
		private final int REALLYSMALL = -2000000000;
		
		
		/**
		 * Takes the block's minimum and maximum, truncated to int, and returns the first contour
		 * whose value lies between them. Failing that, it tests each contour in turn against the
		 * four edge strips and four corners one pixel outside the block, returning the first
		 * contour edgeTest accepts, or 254 if none does.
		 */
		public int colorThePixel(int ilow, int ihigh, int jlow, int jhigh, int ncval, int[] cval) {
			contourValues = cval;
			nContourValue = ncval;

			lowestInsideVal = REALLYBIG;
			highestInsideVal = REALLYSMALL;
					
			for (dap.y = jlow; dap.y <= jhigh; dap.y++) {
				for (dap.x = ilow; dap.x <= ihigh; dap.x++) {
					float val = sqdata.getPoint(dap);
					if (val < lowestInsideVal) lowestInsideVal = (int) val;
					if (val > highestInsideVal) highestInsideVal = (int) val;

				}
			}
			for (int i = 0; i < nContourValue; i++) {
				if ((lowestInsideVal <= contourValues[i]) && (highestInsideVal >= contourValues[i])) {
					return i;
				}
			}
			//now check the surrounding pixels
			for (int i = 0; i < nContourValue; i++) {
				// Tells edgeTest which side of the contour value the block's low end lies on, so
				// it compares against the matching outside extreme.
				if (lowestInsideVal < contourValues[i]) insideSmaller = true;
				else insideSmaller = false;
				//we will check the four square edges and four corners, for good measure
				if (edgeTest(ilow-1, ilow-1, jlow, jhigh, contourValues[i])) return i;
				if (edgeTest(ihigh+1, ihigh+1, jlow, jhigh, contourValues[i])) return i;
				if (edgeTest(ilow,ihigh,jlow-1, jlow-1, contourValues[i])) return i;
				if (edgeTest(ilow,ihigh,jhigh+1, jhigh+1, contourValues[i])) return i;
				if (edgeTest(ilow-1,ilow-1, jlow-1, jlow-1, contourValues[i])) return i;
				if (edgeTest(ihigh+1, ihigh+1, jlow-1, jlow-1, contourValues[i])) return i;
				if (edgeTest(ilow-1, ilow-1, jhigh+1, jhigh+1, contourValues[i])) return i;
				if (edgeTest(ihigh+1, ihigh+1, jhigh+1, jhigh+1, contourValues[i])) return i;
			}
			return 254;
		}
		
		/**
		 * Finds the extremes of a strip outside the block. The contour can pass between block and
		 * strip only if the strip reaches cval from the block's opposite side; checkPosition then
		 * decides.
		 */
		private boolean edgeTest(int ilow, int ihigh, int jlow, int jhigh, int cval) {
			int lowestOutsideVal = REALLYBIG;
			int highestOutsideVal = REALLYSMALL;
					
			for (dap.y = jlow; dap.y <= jhigh; dap.y++) {
				for (dap.x = ilow; dap.x <= ihigh; dap.x++) {
					float val = sqdata.getPoint(dap);
					if (val < lowestOutsideVal) lowestOutsideVal = (int) val;
					if (val > highestOutsideVal) highestOutsideVal = (int) val;
				}
			}
			if (insideSmaller && (highestOutsideVal >= cval)) {
				return checkPosition(lowestInsideVal, highestOutsideVal, cval);
			} else if (!insideSmaller && (lowestOutsideVal <= cval)) {
				return checkPosition(highestInsideVal, lowestOutsideVal, cval);
			} else {
				return false;
			}
		}
		
		/**
		 * True when the two values are within 0.5 of each other, or when cval lies nearer outerval
		 * than innerval. For example, with outerval 10 and innerval 30, cval 15 gives 15/20 =
		 * 0.75, true, while cval 25 gives 5/20 = 0.25, false.
		 */
		private boolean checkPosition(int outerval, int innerval, int cval) {
			double denom = Math.abs(outerval - innerval);
			double num = Math.abs(cval - innerval);
			if (denom < 0.5) return true;
			else if (num/denom > 0.5) return true;
			else return false;
		}
	}
	
	/**
	 * Skips the update when the frame has no progress bar.
	 */
	private void setImageProgress(int v) {
		if (currentDataFrame.getImageProgressBar() != null) {
			currentDataFrame.getImageProgressBar().setValue(v);
		}
	}
	
	/**
	 * Each stage checks for interruption, so a cancelled redraw stops before building the raster
	 * or the image.
	 */
	protected void sqrecolor() {
		if (!enableFciDisplay) return; //just a safety treadmill
		sqrecolor(floatImageBuffer, contourMode, true);
		if (Thread.interrupted()) return;
		mainRaster = getRaster(byteBuffer, imagesize, imagesize);
		if (Thread.interrupted()) return;
		sqreimage();
	}
	
	protected void sqrecolor(float[] fbuffer, boolean doWithContour, boolean useMask) {
		//strictly, converts input float (or double) values into a byte array (for quick processing)
		//grey scale
		if (!enableFciDisplay) return; //just a safety treadmill
		int size = imagesize*imagesize;
	
		// Contour indices in [0, 255) keep their integer part; anything else is shown as 255.
		if (doWithContour) {
			for (int i = 0; i < size; i++) {
				byteBuffer[i] = (byte) (fbuffer[i] < 255 && fbuffer[i] >= 0 ? fbuffer[i] : 255);
			}
			return;
		}
		if ((maxValue-minValue) <= 0.0) { //Notice minValue is not 0
			if (minValue < 0) setMaxValue(0.99*minValue); //make sure range is non-zero
			else if (minValue == 0.0) setMaxValue(1.00); //make sure range is non-zero
			else setMaxValue(1.01*minValue); //make sure range is non-zero
		}
		// Maps minValue..maxValue onto 0..127, clamping values outside the range. For example,
		// minValue 0 and maxValue 254 give a scaleRange of 0.5, so 100 becomes 50. A masked-out
		// pixel then gets 128 added, so 50 becomes 178, stored as the signed byte -78.
		double onetwentyseven = 127;
		double scaleRange = onetwentyseven/(maxValue - minValue);
		// The mask is applied only while it is being shown.
		if (!currentlyShowingMask) useMask = false;
		if (doWithContour) useMask = false;
		double maxScaledValue = -1;
		double minScaledValue = 128;
		double maxFbValue = -1e6, minFbValue = 1e6;
		for (int i = 0; i < size; i++) {
			if (fbuffer[i] > maxFbValue) maxFbValue = fbuffer[i];
			if (fbuffer[i] < minFbValue) minFbValue = fbuffer[i];
			double scaledValue = scaleRange*((double) fbuffer[i] - minValue);
			if (scaledValue > onetwentyseven) scaledValue = onetwentyseven;
			if (scaledValue < 0) scaledValue = 0;
			byteBuffer[i] = (byte) scaledValue;
			if (useMask && !maskImageBuffer[i]) {
				byteBuffer[i] += 128;
			}
			if (scaledValue > maxScaledValue) maxScaledValue = scaledValue;
			if (scaledValue < minScaledValue) minScaledValue = scaledValue;
		}
	}

	abstract void recalc();

	/**
	 * Runs only once. localCleanup is called before the shared fields are nulled, so subclasses
	 * can still use them while releasing their own state.
	 */
	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		
		localCleanup();
		
		//ordered as in FcImage
		imageBeamCenter = null;
		currentDataFrame = null;
		conversionCalculator = null;
		floatImageBuffer = null;
		byteBuffer = null;
		scaledImage = null;
		mainRaster = null;
		icmFalseColor = null;
		icmContour = null;
		sqcontour = null;
		zoomChooser = null;
		sqmath = null;
		r = null;
		g = null;
		b = null;
		maskImageBuffer = null;
		cAction = null;
		thisFrame = null;
		imageWorker = null;		
	}
}
