/*
 * Recognises and decodes SBIG camera files for SqFormat. quickFormatCheck opens the file by name
 * and looks only at the header. readHeader, given the open stream, parses the header into the
 * shared image fields, sets compressed and configures numFormat for unsigned 16-bit pixels.
 * readBinary then reads the pixels from the same stream, so it must follow readHeader.
 * Uncompressed images go to readRaster, while compressed rows are decoded here pixel by pixel.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Reads SBIG CCD camera images: a 2048-byte text header of "Key = value" lines (the first line
 * names the camera and says "Image" or "Compressed Image", the last is "End"), then Height rows
 * of Width unsigned 16-bit little-endian pixels. In a compressed file each row starts with its
 * length in bytes (2 bytes); a row of 2*Width bytes is stored plainly, otherwise the first pixel
 * is a 16-bit value and each next one a signed byte added to the previous pixel, or the byte
 * 0x80 followed by the 16-bit value itself.
 */
public class SqSbig extends SqFormat {

	/**
	 * Header length in bytes; pixel data start right after it, and checkFileSize counts on that
	 * offset.
	 */
	private static final int HEADBUFSIZ = 2048;

	/**
	 * Set by readHeader from the first header line; decides how readBinary reads the pixels and
	 * whether checkFileSize tests anything.
	 */
	private boolean compressed = false;

	public SqSbig() {
	}

	/**
	 * Cheap test on the file named fname. It is true only if at least HEADBUFSIZ bytes are
	 * available, the first line ends with "Image", and "Width" and "Height" both occur after the
	 * start of the header. Any read, security or tokenizing failure yields false.
	 */
	protected boolean quickFormatCheck() {
		boolean couldBeGood = false;
		InputStream in = null;
		DataInputStream d = null;
		try {
			in = new FileInputStream(fname);
			if (in.available() >= HEADBUFSIZ) {
				d = new DataInputStream(in);
				byte[] tmpBuffer = new byte[HEADBUFSIZ];
				d.readFully(tmpBuffer);
				// ISO-8859-1 maps every byte to one char, so binary bytes past "End" cannot make
				// the decoding fail.
				String s = new String(tmpBuffer, "ISO-8859-1");
				// A header made only of CR and LF bytes makes nextToken throw
				// NoSuchElementException, which the catch below turns into false.
				String firstLine = new StringTokenizer(s, "\r\n").nextToken().trim();
				if (firstLine.endsWith("Image") && s.indexOf("Width") > 0 && s.indexOf("Height") > 0) {
					couldBeGood = true;
				}
			}
		} catch (IOException | SecurityException | java.util.NoSuchElementException e) {
		}
		try {
			if (in != null) in.close();
			if (d != null) d.close();
		} catch (IOException e) {
		}
		return couldBeGood;
	}

	/**
	 * Fills the shared header fields from the first HEADBUFSIZ bytes of in, leaving the stream at
	 * the first pixel row; on any failure it sets readError and returns false.
	 */
	protected boolean readHeader(DataInputStream in) {
		byte[] headbuffer = new byte[HEADBUFSIZ];
		String badHeaderString = "Error reading file header, possibly corrupted";
		remarks = "";
		try {
			in.readFully(headbuffer);
		} catch (IOException e) {
			readError = badHeaderString;
			return false;
		}
		String hdString;
		try {
			hdString = new String(headbuffer, "ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException uee) {
			readError = badHeaderString;
			return false;
		}
		StringTokenizer st = new StringTokenizer(hdString, "\r\n");
		if (!st.hasMoreTokens()) {
			readError = badHeaderString;
			return false;
		}
		String firstLine = st.nextToken().trim();
		if (!firstLine.endsWith("Image")) {
			readError = "Not an SBIG image";
			return false;
		}
		compressed = firstLine.endsWith("Compressed Image");
		// detDesc is the text before the trailing marker, so "CamX Compressed Image" gives "CamX"
		// and "CamX Image" gives the same.
		detDesc = firstLine.substring(0, firstLine.lastIndexOf(compressed ? "Compressed Image" : "Image")).trim();
		compression = compressed ? "SBIG row compression" : "None";
		filetype = "SBIG CCD camera image";
		// -1 marks a size not yet seen, so a header without Height or Width fails the check after
		// the loop.
		nRows = -1;
		nCols = -1;
		String date = null, time = null;
		try {
			while (st.hasMoreTokens()) {
				String linebuf = st.nextToken().trim();
				// Anything after the "End" line, such as padding up to HEADBUFSIZ, is never
				// parsed.
				if (linebuf.equals("End")) break;
				int eq = linebuf.indexOf('=');
				// Lines with no '=' or with '=' first carry no key and are skipped.
				if (eq <= 0) continue;
				String token = linebuf.substring(0, eq).trim();
				String valString = linebuf.substring(eq + 1).trim();
				if (token.equals("Height")) {
					nRows = Integer.parseInt(valString);
					if (!checkLen(nRows)) return false;
				} else if (token.equals("Width")) {
					nCols = Integer.parseInt(valString);
					if (!checkLen(nCols)) return false;
				} else if (token.equals("File_version")) {
					filetype = filetype + ", file version " + valString;
				} else if (token.equals("Exposure")) {
					// in hundredths of a second
					countingTime = doubleFormat(Double.parseDouble(valString) / 100.0, 2);
				} else if (token.equals("Date")) {
					date = valString;
				} else if (token.equals("Time")) {
					time = valString;
				} else if (token.equals("Observer")) {
					userNameString = valString;
				} else if (token.equals("Filter")) {
					filterString = valString;
				} else if (token.equals("Sat_level")) {
					saturationString = valString;
				} else if (token.equals("X_pixel_size")) {
					// in millimetres
					detPixel = 1000.0 * Double.parseDouble(valString);
				} else if (token.equals("Note")) {
					appendToRemarks("Note: ", valString);
				} else if (token.equals("Temperature")) {
					appendToRemarks("CCD temperature = ", valString + " C");
				} else if (token.equals("Number_exposures")) {
					appendToRemarks("Number of exposures = ", valString);
				} else if (token.equals("Each_exposure")) {
					appendToRemarks("Each exposure = ", valString);
				}
			}
		} catch (NumberFormatException nfee) {
			// Both parseInt and parseDouble throw this, so one malformed size, exposure or pixel
			// size rejects the whole header.
			readError = badHeaderString;
			return false;
		}
		if (nRows <= 0 || nCols <= 0) {
			readError = badHeaderString + ", no image size";
			return false;
		}
		// Time is appended only when Date is present; a Time line alone is dropped.
		if (date != null) creationDate = (time == null) ? date : date + " " + time;
		// Pixel layout used by readRaster and by byteToInt in readBinary: two bytes, unsigned,
		// with the byte order from setEndian(true). The row-length prefix of compressed rows is
		// read the same way.
		numFormat.setEndian(true);
		numFormat.setBytesPerPixel(2);
		numFormat.setUnsigned(true);
		return true;
	}

	/**
	 * Needs readHeader first, for compressed, nRows, nCols and numFormat. Each decoded pixel goes
	 * to addNewPoint at (xpad + column, ypad + row), after newDataArray and addPadding have
	 * prepared the array.
	 */
	public boolean readBinary(DataInputStream dataIn) {
		if (!compressed) return readRaster(dataIn);
		if (!newDataArray()) return false;
		addPadding();
		Point p = new Point();
		byte[] lengthBytes = new byte[2];
		byte[] row = new byte[2 * nCols];
		try {
			for (int j = 0; j < nRows; j++) {
				// Every 100 rows the progress bar moves between openProgressFraction and
				// binaryProgressFraction; row 500 of 1000 sits halfway. A cancel request is
				// noticed only here.
				if (j % 100 == 0) {
					setProgressVal(openProgressFraction
						+ (binaryProgressFraction - openProgressFraction) * j / nRows);
					if (cancelOpenFlag) return false;
				}
				dataIn.readFully(lengthBytes);
				int rowLength = numFormat.byteToInt(lengthBytes, 0, 2);
				// A row longer than 2*nCols bytes, possible with many 0x80 escapes, grows the
				// buffer; it never shrinks.
				if (rowLength > row.length) {
					row = new byte[rowLength];
				}
				dataIn.readFully(row, 0, rowLength);
				p.y = ypad + j;
				// A row of exactly 2*nCols bytes is taken as stored plainly, pixel by pixel.
				if (rowLength == 2 * nCols) {
					for (int i = 0; i < nCols; i++) {
						p.x = xpad + i;
						addNewPoint(p, numFormat.byteToInt(row, 2 * i, 2));
					}
					continue;
				}
				// Example with nCols = 4: first pixel 1000, byte 0x05 gives 1005, byte 0xFD (-3)
				// gives 1002, then 0x80 and a 16-bit 2000 gives 2000. k ends at 2+1+1+3 = 7, which
				// must equal rowLength.
				int value = numFormat.byteToInt(row, 0, 2);
				int k = 2;
				p.x = xpad;
				addNewPoint(p, value);
				for (int i = 1; i < nCols; i++) {
					byte b = row[k];
					if (b == (byte) 0x80) {
						value = numFormat.byteToInt(row, k + 1, 2);
						k += 3;
					} else {
						// b is a signed byte and the sum wraps to 16 bits, so 2 plus a byte of -5
						// becomes 65533.
						value = (value + b) & 0xFFFF;
						k++;
					}
					p.x = xpad + i;
					addNewPoint(p, value);
				}
				// Leftover or missing bytes mean the row did not decode to exactly nCols pixels.
				if (k != rowLength) {
					return readingException(badBinary);
				}
			}
		} catch (EOFException e) {
			return readingException("File smaller than expected");
		} catch (IOException | ArrayIndexOutOfBoundsException e) {
			// An escape or delta read past the end of the row buffer arrives here as
			// ArrayIndexOutOfBoundsException.
			return readingException(badBinary);
		}
		return true;
	}

	/**
	 * Nothing follows the pixel rows to read, so this reports success without reading.
	 */
	public boolean readOverflow(DataInputStream dataIn) {
		return true;
	}

	int mapInt(byte[] buffer, int position) {
		return standardMapInt(buffer, position);
	}

	/** An uncompressed file must hold the whole image after its header. */
	public boolean checkFileSize() {
		// Compressed rows vary in length, so no expected size can be worked out in advance.
		if (compressed) return true;
		// 2L keeps the product in long arithmetic; a 1024 x 1024 image needs 2048 + 2097152 =
		// 2099200 bytes.
		return fileSize >= HEADBUFSIZ + 2L * nRows * nCols;
	}

	/**
	 * Name of the help page for this format.
	 */
	public String formatInfoFile() {
		return "ds_fm_sbig.html";
	}

	protected void finalize() {
		cleanup();
	}
}
