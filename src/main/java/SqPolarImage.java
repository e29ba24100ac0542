import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

/**
 * SqPolarImage extends SqRealImage and creates a polar image of the data using
 * the center parameters defined in SqCenterData.
 * 
 */
public class SqPolarImage extends SqRealImage {
	/**
	 * Fixed serialization version for this Serializable Swing component.
	 */
	private static final long serialVersionUID = 200L;

	private MappedData polarData; // the current polar data
	private boolean abortPolarFlag; // abort creating polar images if set true.

	/** Constructor for SqPolarImage */
	public SqPolarImage(dataFrame parent, JFrame tf, int imageSize) {
		super(parent, tf, imageSize);
	}

	/**
	 * Set the minimum and maximum pixel values when creating a scaled image for
	 * display. This version sets maxValue to 0.35 of maxToUse and minValue to
	 * minToUse.
	 * 
	 * @param minToUse
	 *            minimum intensity
	 * @param maxToUse
	 *            maximum intensity
	 * @param averageToUse
	 *            average intensity
	 * @param smallestDelta
	 *            the smallest meaningful difference in values.
	 */
	protected void setSensibleScale(double minToUse, double averageToUse, double maxToUse, double smallestDelta) {
		// Only minToUse and maxToUse are used here; the average and smallest-delta arguments have
		// no effect on the scale.
		maxValue = 0.35 * maxToUse; // polar images are scaled to a fraction of the max
		minValue = minToUse;
		return;
	}

	/**
	 * Static, so shared by every SqPolarImage; recreateImage replays the last range that
	 * createImage completed successfully.
	 */
	private static double savedLowRad = 0.0, savedHighRad = 0.0, savedLChi = 0.0;
	private static String savedRadialParameter;
	// for restoration, low radius (Angstroms), high radius (Angstroms), and
	// left chi (degrees).
	private double lowRad, highRad, lChi; // variables for control of image and
											// polar array.

	private String radialParameter;
	private double deltaRad, deltaChi;
	private static final double THREESIXTY = 360.0; // constant for calculations.

	/**
	 * The display parameters and the conversion calculator are rebuilt for the new size first,
	 * then the image is redrawn from the saved static range.
	 */
	public boolean recreateImage(int imageSize) // may change imageSize
	{
		// first set up the imnage display parameters
		setUpParameters(currentDataFrame, thisFrame, imageSize);
		conversionCalculator = new SqConversionCalculator(currentDataFrame, imageSize); // make
																						// a
																						// conversionCalculator

		return createImage(savedLowRad, savedHighRad, savedLChi, savedRadialParameter);
	}

	/**
	 * Returns false when there is no data, the file is not read in, the size is not positive, the
	 * polar array could not be built, packing fails or an abort was requested. The saved range
	 * changes only on a true return.
	 */
	public boolean createImage(double lowRad, double highRad, double lChi, String radialParameter) {
		// Cleared on entry so an abort from an earlier run does not cancel this one.
		abortPolarFlag = false;
		SqData sqdata = currentDataFrame.getSqData();
		if (sqdata == null) {
			return false;
		}

		if (!sqdata.fileReadIn()) {
			return false;
		}

		dataSize = sqdata.getSize();

		if (dataSize <= 0) {
			return false;
		}

		// Releases the previous polar array before it is replaced.
		if (polarData != null) {
			polarData.cleanup();
		}
		polarData = sqdata.getPolarData(lowRad, highRad, lChi, radialParameter); // get
																					// the
																					// polar
																					// array
																					// in
																					// the
																					// correct
																					// place
																					// to
																					// plot
																					// as
																					// a
																					// full
																					// array

		if (polarData == null) {
			// A null result after an abort request is expected, so no failure message is shown.
			if (!abortPolarFlag) {
				currentDataFrame.showRedLog("Polar Image Failed, Sorry");
			}
			return false;
		}

		if (!packTheData()) {
			return false;
		}

		setColorImage(currentDataFrame.getImagePanel().getColorImage());
		colorScale = 0;

		// An abort can arrive after packing finishes, so it is checked again before scaling and
		// drawing.
		if (abortPolarFlag) {
			return false;
		}
		// Uses the minimum, maximum and average just computed by packTheData.
		setSensibleScale(fileMinValue, fileAverageValue, fileMaxValue, defaultSmallestDelta);
		colorit();
		repaintLater();
		// Saved only after every step succeeded, so recreateImage never replays a range that
		// failed.
		savedLowRad = lowRad;
		savedHighRad = highRad;
		savedLChi = lChi;
		savedRadialParameter = new String(radialParameter);
		dataExist = true;
		return true;
	}

	/**
	 * Packs the data into floatImageBuffer[] according to the previously-set
	 * parameters.
	 * 
	 */
	private boolean packTheData() {
		// The polar array's row count replaces the inherited dataSize. The prefactor is data
		// samples per image pixel: 1024 rows on a 512 image gives 2.0.
		dataSize = polarData.getNRow();
		Point dap = new Point();
		double scalePrefactor = (double) dataSize / imagesize;

		SqImageRemap dattoim = new SqImageRemap(1, scalePrefactor, true); // dat
																			// to
																			// image
		SqImageRemap imtodat = new SqImageRemap(1, scalePrefactor, false); // image
																			// to
																			// dat
		dattoim.setScaleFactor(scalePrefactor);

		Point2D imageCenter = new Point2D.Double((double) imagesize / 2.0, (double) imagesize / 2.0);
		Point2D cenPoint = new Point2D.Double((double) dataSize / 2.0, (double) dataSize / 2.0);

		int itypical = imagesize / 4;
		Point2D imPoint = new Point2D.Double((double) itypical, (double) itypical);
		// The second probe point is one image pixel before imPoint (itypical - 1), so the two
		// converted points span one image pixel in data space.
		Point2D secondPoint = new Point2D.Double((double) (itypical + 1) - 2.0, (double) (itypical + 1) - 2.0);

		imtodat.setInCenter(imageCenter);
		imtodat.setOutCenter(cenPoint);
		imtodat.setZoomVal(1);

		Point2D datPoint = imtodat.convert(imPoint);
		Point2D secondDatPoint = imtodat.convert(secondPoint);

		// The averaging half-width is half that span, truncated. If one image pixel covers 4 data
		// samples, idelta is 2 and each pixel averages a 5 by 5 block. At one sample or less,
		// idelta is 0 and a single sample is used.
		int idelta = (int) ((datPoint.getX() - secondDatPoint.getX()) / 2.0);
		// The difference can be negative depending on the mapping direction, so only its size is
		// kept.
		if (idelta < 0) {
			idelta = -idelta;
		}

		int jdelta = (int) ((datPoint.getY() - secondDatPoint.getY()) / 2.0);
		if (jdelta < 0) {
			jdelta = -jdelta;
		}

		double nval = (2 * idelta + 1) * (2 * jdelta + 1); // number in the
															// quantization
															// cell.

		fileMaxValue = -1.0E6;
		fileAverageValue = 0.0;
		fileMinValue = 1.0E6;

		// Row-major fill: pixel (imi, imj) goes to index imj * imagesize + imi.
		for (int imj = 0; imj < imagesize; imj++) {
			for (int imi = 0; imi < imagesize; imi++) {
				// Checked for every pixel so an abort stops a long pack promptly. The buffer is
				// then left partly filled and false is returned.
				if (abortPolarFlag) {
					return false;
				}
				imPoint.setLocation(imi, imj);
				datPoint = imtodat.convert(imPoint);

				// Adding 0.5 before the int cast rounds a non-negative coordinate to the nearest
				// sample.
				int ix = (int) (datPoint.getX() + 0.5);
				int iy = (int) (datPoint.getY() + 0.5);

				int iilow = ix - idelta;
				int iihigh = ix + idelta;
				int jjlow = iy - jdelta;
				int jjhigh = iy + jdelta;

				double sum = 0;
				for (dap.y = jjlow; dap.y <= jjhigh; dap.y++) {
					for (dap.x = iilow; dap.x <= iihigh; dap.x++) {
						sum += (double) polarData.getPoint(dap);
					}
				}

				sum = sum / nval;

				floatImageBuffer[imj * imagesize + imi] = (float) sum;

				if (fileMaxValue < sum) {
					fileMaxValue = sum;
				}
				if (fileMinValue > sum) {
					fileMinValue = sum;
				}
				fileAverageValue += sum;
			}
		}
		fileAverageValue = fileAverageValue / ((double) imagesize * (double) imagesize);

		// Passed on to setSensibleScale, which ignores it in this class.
		defaultSmallestDelta = 1.0; // the smallest meaningful difference in
									// values.

		return true;
	}

	public void writeMaxToBatch() {
		writeDoubleToBatch("POLARMAXVALUE", maxValue, 1);
	}

	public void writeMinToBatch() {
		writeDoubleToBatch("POLARMINVALUE", minValue, 1);
	}

	public void writeContrastToBatch() {
		return;
	}

	/**
	 * aborts a polar image being produced.
	 * 
	 */
	public void abortPolarImage() {
		abortPolarFlag = true;
		return;
	}

	private double nMinusOne = 1.0;
	private int datasize;
	private double scaleFactor = 1.0;

	/**
	 * Set up the parameters necessary for getting the data.
	 * 
	 */
	public void setRange(double lr, double hr, double lc, String rp, int ds) {
		lowRad = lr;
		highRad = hr;
		lChi = lc;
		radialParameter = new String(rp);
		datasize = ds;
		// ds samples span ds - 1 intervals, so ds must exceed 1. With ds of 1 the steps become
		// infinite or NaN.
		nMinusOne = (double) (datasize - 1);
		deltaRad = (highRad - lowRad) / nMinusOne;
		// For example, ds = 361 gives deltaChi = 1.0 degree and deltaRad = (hr - lr) / 360.
		deltaChi = THREESIXTY / nMinusOne; // full even at boundaries.
		// Uses the current imagesize, so setRange must run after the image size is set. For
		// example, ds = 256 on a 512 image gives 0.5.
		scaleFactor = (double) datasize / imagesize; // usually 1.0 unless
														// scaling from a small
														// Polar Image.
	}

	/**
	 * Get the polar chi data value from the chi angle.
	 * 
	 */
	public int getDataIFromChi(double chi) {
		// Only one 360-degree shift is applied. With lChi = 350, chi = 10 gives dChi = 20 and
		// index 20 at 1 degree per step. Angles more than 360 away from lChi stay out of range.
		double dChi = chi - lChi;

		if (dChi < 0.0) {
			dChi += THREESIXTY;
		} else if (dChi > THREESIXTY) {
			dChi -= THREESIXTY;
		}
		return (int) Math.floor(dChi / deltaChi);
	}

	/**
	 * Get the chi coordinate corresponding to the x pixel. No need to send chi.
	 * 
	 */
	public double getChiFromImageX(double xpixel) {
		// With lChi = 350, xpixel = 30, deltaChi = 1 and scaleFactor = 1, chi is 380 and wraps to
		// 20. Only a single wrap is applied.
		double chi = lChi + xpixel * deltaChi * scaleFactor;
		if (chi > THREESIXTY) {
			chi -= THREESIXTY;
		}
		return chi;
	}

	/**
	 * Get the radial coordinate corresponding to the y pixel. No need to send
	 * rad.
	 * 
	 */
	public double getRadialFromImageY(double ypixel) {
		// Image y grows downward, so radius falls as ypixel rises. ypixel = imagesize gives
		// lowRad.
		return lowRad + deltaRad * (imagesize - ypixel) * scaleFactor;
	}

	/**
	 * Return the deltaRad as a double.
	 * 
	 */
	public double getDeltaRad() {
		return deltaRad;
	}

	/**
	 * Return the deltaChi as a double.
	 * 
	 */
	public double getDeltaChi() {
		return deltaChi;
	}

	/**
	 * Get the polar rad data value from the radial parameter.
	 * 
	 */
	public int getDataJFromRad(double rad) {
		// Inverse of the radial mapping: in exact arithmetic, rad = lowRad gives datasize and rad
		// = highRad gives 1.
		return datasize - (int) Math.floor((rad - lowRad) / deltaRad);
	}

	/**
	 * Return the current radial parameter for the polar image.
	 * 
	 */
	public String getRadialParameter() {
		return radialParameter;
	}

	/**
	 * set to a particular min and max and then re-colors the image.
	 * 
	 */
	public void setMinMax(double min, double max) {
		setMinValue(min);
		setMaxValue(max);
		// Both limits are set before one recolor, so the image is redrawn once.
		sqrecolor();
	}

	public void sqReset() {
	};

	protected void drawTheData(Graphics g, boolean withOverlay) {
		// A drawing failure is swallowed and leaves the panel unpainted. withOverlay is not used
		// here.
		try {
			g.drawImage(scaledImage, 0, 0, this);
		} catch (Exception e) {
			return;
		}
		return;
	}

	/**
	 * Saves the current image to a file format chosen by the user, and returns
	 * the fully qualified filename.
	 * 
	 * @param sqfile
	 *            a reference to the SqFile object that handles file input and
	 *            output
	 * @param suggestedFileName
	 *            The proposed name for the saved filename
	 * @return The fully qualified saved filename, null if not saved.
	 */
	public String saveImage(SqFile sqfile, String suggestedFileName) {
		return saveImage(sqfile, suggestedFileName, enableFciDisplay, "_polarimage", "SAVEPOLARIMAGE");
		
	}

	/**
	 * Save the image in a graphics format.
	 * 
	 * @param fname
	 *            base filename
	 * @param imageFormat
	 *            desired filename extension
	 * @return fully qualified filename, if successful, otherwise null.
	 */
	public String saveGraphicImage(String fname, String imageFormat) {
		return saveGraphicImage(fname, imageFormat, enableFciDisplay, "SAVEPOLARIMAGE");
	}

	/**
	 * Recalculate the image values.
	 * 
	 */
	public void recalc() {
		// polarData must have been set by a successful createImage. localCleanup leaves it null.
		packTheData();
		return;
	}

	/**
	 * Releases the polar array. recalc needs a new createImage afterwards.
	 */
	public void localCleanup() {
		if (polarData != null) {
			polarData.cleanup();
		}
		polarData = null;
	}
}
