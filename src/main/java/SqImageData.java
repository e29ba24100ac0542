/*
 * Loads a GIF, JPEG or PNG file through the AWT toolkit and waits for it with a MediaTracker. It
 * then grabs the ARGB pixels and stores the sum of red, green and blue for each pixel into a
 * square data array, whose side is the larger image dimension. readFile optionally runs
 * quickFormatCheck first. It reports progress in stages (0, 5, the intermediate fraction,
 * binaryProgressFraction, 100) and returns false as soon as cancelOpenFlag is seen. The class is
 * its own ImageObserver for the width and height queries, and the remaining format hooks return
 * fixed values.
 */
import java.awt.Button;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

/**
 * Class for handling normal graphics image file types--jpg, gif, png.
 * 
 */
public class SqImageData extends SqFormat implements ImageObserver {

	/**
	 * Checks whether the file can be loaded as a graphics image with a
	 * non-zero size
	 */
	protected boolean quickFormatCheck() {
		Image im = null;
		MediaTracker tracker = null;
		boolean anyErrors = false;

		try {
			im = Toolkit.getDefaultToolkit().getImage(fname);
			// MediaTracker needs a Component to construct; a throwaway Button fills that role, and
			// waitForAll blocks until the image has finished loading or failed.
			tracker = new MediaTracker(new Button());
			tracker.addImage(im, 0);
			tracker.waitForAll();
			anyErrors = tracker.isErrorAny();

		} catch (InterruptedException e) {
			// An interruption leaves anyErrors false, so the size test below still decides the
			// result.
			;
		} // InterruptedException
		catch (NullPointerException ee) {
			im = null;
		}

		// getHeight and getWidth return -1 while the size is unknown, so this also rejects images
		// that never finished loading.
		if (!anyErrors && im != null)
			if (im.getHeight(this) > 0 && im.getWidth(this) > 0)
				return true;
		return false;
	}

	/**
	 * Open Image file if data file
	 */
	public boolean readFile(String fn, double addVal, double multVal, boolean formatProbablyCorrect) {

		cancelOpenFlag = false;
		fname = fn;
		// The probe loads the whole image, so it is skipped when the caller already believes the
		// format is right.
		if (!formatProbablyCorrect && !quickFormatCheck())
			return false;

		int intermediateProgressFraction = 10; // must be less than binaryProgressFraction

		setProgressVal(0);

		Image im = null;
		try {
			im = Toolkit.getDefaultToolkit().getImage(fname);
		} // try
		catch (Exception e) {
			return false;
		} // catch

		MediaTracker tracker = new MediaTracker(new Button());
		boolean anyErrors = false;
		tracker.addImage(im, 0);

		try {
			tracker.waitForAll();
			anyErrors = tracker.isErrorAny();
		} // InterruptedException
		catch (InterruptedException | NullPointerException e) {
		}

		if (anyErrors)
			return false;

		if (cancelOpenFlag)
			return false;
		setProgressVal(5);

		if (numFormat == null)
			numFormat = new SqNumFormat();

		numFormat.setBytesPerPixel(2);

		nRows = im.getHeight(this);
		nCols = im.getWidth(this);

		if (nRows > 0 && nCols > 0) { // check that it could open the graphics
			// file
			if (!checkFileParms())
				return false;
			// PixelGrabber fills the array row by row with scansize nCols, so the pixel at column
			// i and row j sits at i + j*nCols; with nCols=4, column 1 row 2 is index 9.
			int[] pixels = new int[nRows * nCols];
			PixelGrabber pg = new PixelGrabber(im, 0, 0, nCols, nRows, pixels, 0, nCols);

			if (cancelOpenFlag)
				return false;

			boolean grabworked = false;

			try {
				// grabPixels blocks until the grab finishes and returns false on failure; any
				// exception also leaves grabworked false.
				grabworked = pg.grabPixels();
			} // try
			catch (InterruptedException e) {
				;
			} catch (Exception e) {
			}
			if (!grabworked) {
				readError = "Could not convert graphics file to pixels";
				return false;
			}

			if (cancelOpenFlag)
				return false;

			filetype = "Graphics File (GIF, JPEG, or PNG)--probably not raw data from detector";
			setProgressVal(intermediateProgressFraction);

			// The data array is square; a 300 by 200 image gives dataSize 300 and totalArraySize
			// 90000.
			if (nRows > nCols)
				dataSize = nRows;
			else
				dataSize = nCols;

			totalArraySize = dataSize * dataSize;

			if (!newDataArray())
				return false;

			addPadding();

			Point p = new Point();

			int index = 0, red = 0, green = 0, blue = 0, colorsum = 0;
			boolean isColored = false;
			int pix = 0;

			for (int i = 0; i < nCols; i++)
				for (int j = 0; j < nRows; j++) {

					// Image coordinates are shifted by the xpad and ypad offsets so the image sits
					// inside the square array.
					p.x = xpad + i;
					p.y = ypad + j;

					// Progress is updated every 50 columns, rising linearly from
					// intermediateProgressFraction toward binaryProgressFraction; column 100 of
					// 200 is halfway between them.
					if (i % 50 == 0)
						setProgressVal(
								intermediateProgressFraction + (binaryProgressFraction - intermediateProgressFraction)
										* i / nCols);

					// get colors and test for grayscale
					index = i + j * nCols;
					pix = pixels[index];

					// Each pixel is in the default 0xAARRGGBB layout, and colorsum ranges from 0
					// to 765; 0xFF8040 gives 255+128+64 = 447.
					red = 0xFF & (pix >> 16);
					green = 0xFF & (pix >> 8);
					blue = 0xFF & (pix);
					colorsum = red + blue + green;

					// Once one pixel with unequal channels is found, the image is marked colored
					// and the test is no longer repeated.
					if (!isColored)
						if (!(red == green && green == blue && blue == red))
							isColored = true;

					detData.putPoint(p, colorsum);
					detStat.putPoint(p, colorsum);

				} // for j

			setProgressVal(binaryProgressFraction);

			if (isColored)
				remarks = "Colored image \"naively\" converted to grayscale by adding red+green+blue components.";
			else
				remarks = "Grayscale image converted to integers.";

			// dataExist is set before the last cancel check, so a late cancel returns false with
			// the data already stored.
			dataExist = true;

			if (cancelOpenFlag)
				return false;

			resetMaxMin(true, binaryProgressFraction, 100, addVal, multVal);
			setProgressVal(100);

			return true;

		} // if new size
		else {
			readError = "Open failed--probably not a GIF, JPEG, or PNG file";
			return false;
		}

	} // readFile

	/**
	 * Keeps asking for updates until the whole image has been loaded.
	 */
	public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {

		// Returning true asks for more updates while ALLBITS is unset; false ends updates once the
		// image is complete.
		if ((infoflags & ImageObserver.ALLBITS) == 0)
			return true;
		else
			return false;
	} // imageUpdate

	// required overrides
	public boolean readBinary(DataInputStream dataIn) { return false; } 
	public boolean readOverflow(DataInputStream in) { return true; }
	protected boolean readHeader(DataInputStream in) { return true; }
	int mapInt(byte[] buffer, int position) {return standardMapInt( buffer, position);}
	public boolean checkFileSize() {return true;}
	
	public String formatInfoFile() { return "ds_fm_image.html";}

	protected void finalize() {

		cleanup();
	} // finalize
	
	
} // SqImageData
