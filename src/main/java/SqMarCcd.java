/*
 * Reads MAR-CCD detector images by first running a cheap signature test on the file. It then
 * parses a 4096-byte header, made of a 1024-byte TIFF part followed by a 3072-byte frame header,
 * and sets byte order, image size, pixel width, geometry and remarks on the shared SqFormat
 * fields. The raster is then read as plain pixels. Header sections are found by adding the section
 * lengths below to the start of the frame header. Both overflow counts must be zero, so
 * readOverflow has nothing to apply.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqMarCcd extends SqFormat {
    private static final int TIFFHEADER = 1024;
    private static final int FRAMEHEADER = 3072;
    private static final int HEADERSIZ = TIFFHEADER + FRAMEHEADER;
    /**
     * Section lengths. Added to TIFFHEADER they give absolute offsets, e.g. 1024 + 256 + 128 + 256
     * + 128 = 1792 for the detector section.
     */
    private static final int FILEFORMATLENGTH = 256;
    private static final int DATASTATLENGTH = 128;
    private static final int MORESTATLENGTH = 256;
    private static final int GONIOLENGTH = 128;
    private static final int DETECTORPARAMETERLENGTH = 128;
    private static final int OPTICSLENGTH = 128;
    private static final int BUFSIZE = 512;

    public boolean readBinary(DataInputStream dataIn) {
	return readRaster(dataIn);
    }

    public boolean readOverflow(DataInputStream dataIn) {
	return true;
    }

    /**
     * Opens the file by name and reads 1536 bytes (three BUFSIZE blocks). A read failure, short
     * file or short signature string lands in a catch and leaves the answer false. The file passes
     * when the 16-byte string after the first frame-header word begins with "MMX" or "MARCCD".
     */
    protected boolean quickFormatCheck() {
	boolean couldBeGood = false;
	InputStream in = null;
	DataInputStream d = null;
	try {
	    in = new FileInputStream(fname);
	    if (in.available() >= BUFSIZE) {
		d = new DataInputStream(in);
		byte tmpBuffer[] = new byte[BUFSIZE * 3];
		d.readFully(tmpBuffer);
		intGrab(tmpBuffer, 4, TIFFHEADER);
		String headerName = stringGrab(tmpBuffer, 16);
		if (headerName != null && (headerName.substring(0, 3)
					   .equals("MMX") || headerName
					   .substring(0, 6).equals("MARCCD")))
		    couldBeGood = true;
	    }
	} // try
	catch (IOException ioe) {
	} catch (SecurityException se) {
	} catch (StringIndexOutOfBoundsException se) {
	} catch (ArrayIndexOutOfBoundsException se) {
	} // catch
	// Closing runs whether or not the check passed, and close errors are ignored because the
	// result is already settled.
	try {
	    if (in != null)
		in.close();
	    if (d != null)
		d.close();
	} // try
	catch (IOException ioe) {
	} // catch
	return couldBeGood;
    }

    protected boolean readHeader(DataInputStream in) {
	byte headbuffer[] = new byte[HEADERSIZ];
	remarks = "";
	try {
	    in.readFully(headbuffer);
	} // try
	catch (IOException ioe) {
	    readError = "Error reading file header, possibly corrupted";
	    return false;
	} // catch

	try {
	    // Determine byte ordering of data
	    intGrab(headbuffer, 4, TIFFHEADER);
	    String headerName = stringGrab(headbuffer, 16);
	    if (headerName == null)
		return false;
	    if (!headerName.substring(0, 3).equals("MMX") &&
		!headerName.substring(0, 6).equals("MARCCD"))
		return false;
	    // Skips 8 bytes to the byte-order word, which must read back as 1234. Any other value
	    // flips the endian setting, and stepping bufferIndex back by 4 rereads the same word,
	    // which must then match.
	    bufferIndex += 8;
	    int dataOrderByte = intGrab(headbuffer, 4);
	    if (dataOrderByte == 1234)
		numFormat.setEndian(true);
	    else {
		numFormat.setEndian(false);
		bufferIndex -= 4;
		dataOrderByte = intGrab(headbuffer, 4);
		if (dataOrderByte != 1234) {
		    readError = "Error reading file header, possibly corrupted";
		    return false;
		} // if
	    } // if else

	    // Look for and check file format header
	    bufferIndex += 44;
	    int nheaders = intGrab(headbuffer, 4);
	    // Only a count of exactly one header block is accepted; anything else is treated as
	    // corruption.
	    if (nheaders != 1) {
		readError = "Error reading file header, possibly corrupted";
		return false;
	    }
	    nCols = intGrab(headbuffer, 4);
	    if (!checkLen(nCols))
		return false;
	    nRows = intGrab(headbuffer, 4);
	    if (!checkLen(nRows))
		return false;
	    numFormat.setBytesPerPixel(intGrab(headbuffer, 4));
	    bufferIndex += 12;
	    saturationString = integerFormat(intGrab(headbuffer, 4));
	    bufferIndex += 24;
	    // A nonzero count of 8- or 16-bit overflow pixels rejects the file.
	    int nEightOverflow = intGrab(headbuffer, 4);
	    int nSixteenOverflow = intGrab(headbuffer, 4);
	    if ((nEightOverflow != 0) || (nSixteenOverflow != 0)) {
		readError = "Overflow for MAR detector not currently supported";
		return false;
	    }
	    // 1664 is the start of the goniostat section (1024 + 256 + 128 + 256), and the next four
	    // reads follow it in order. The stored integer is scaled by 1/10000, so 1000000 gives
	    // 100.0.
	    cameraLength = (double) intGrab(headbuffer, 4, 1664) / 10000.0;
	    fileXCenter = (double) intGrab(headbuffer, 4) / 1000.0;
	    fileYCenter = (double) intGrab(headbuffer, 4) / 1000.0;
	    intGrab(headbuffer, 4); 	// skip tmporigx
	    // Stored in thousandths, so 10500 gives 10.5, which is then formatted to three decimals.
	    double ctime = (double) intGrab(headbuffer, 4) / 1000.0;
	    countingTime = doubleFormat(ctime, 3);

	    // Look for detector details
	    intGrab(headbuffer, 4, TIFFHEADER + FILEFORMATLENGTH +
					DATASTATLENGTH + MORESTATLENGTH +
					GONIOLENGTH);
	    int pixelx = intGrab(headbuffer, 4); //nm/pixel at detector
	    // A nonpositive value leaves detPixel as it was; 79000 gives 79.0.
	    if (pixelx > 0)
		detPixel = (double) pixelx / 1000.0;

	    // Look for optics details
	    bufferIndex += 8;		// skip over pixely
	    int photonsperadu = intGrab(headbuffer, 4);
	    if (photonsperadu > 0)
		remarks = remarks.concat("Gain = " +
					 integerFormat(photonsperadu) +
					 " photons/100 ADU\n");
	    // The offset is 1920 + 12 = 1932, inside the optics section; 100000 gives 1.0.
	    int sourcewavelength = intGrab(headbuffer, 4, TIFFHEADER +
							  FILEFORMATLENGTH +
							  DATASTATLENGTH +
							  MORESTATLENGTH +
							  GONIOLENGTH +
							  DETECTORPARAMETERLENGTH +
							  12);
	    if (sourcewavelength > 0)
		lambda = (double) sourcewavelength / 100000.0;

	    // Look for file name and comments header
	    String fileName = stringGrab(headbuffer, 64,
					 TIFFHEADER + FILEFORMATLENGTH +
					 DATASTATLENGTH + MORESTATLENGTH +
					 GONIOLENGTH + DETECTORPARAMETERLENGTH +
					 OPTICSLENGTH + 256);
	    origName = fileName.trim();
	    bufferIndex += 96;		// skip over stats requiring mapping
	    remarks = remarks.concat(stringGrab(headbuffer, 512).trim());
	} // try
	catch (StringIndexOutOfBoundsException ne) {
	    readError = "Error reading file header, possibly corrupted";
	    return false;
	} // catch

	// Assign remaining values
	filetype = "MAR-CCD Format";
	compression = "None";
	return true;
    } // readHeader()

    int mapInt(byte buffer[], int position) {
	return standardMapInt(buffer, position);
    } // mapInt()

    /**
     * No size check is made for this format.
     */
    public boolean checkFileSize() {
	return true;
    } // checkFileSize()

    public String formatInfoFile() {
	return "ds_fm_marccd.html";
    } // formatInfoFile()

    protected void finalize() {
	cleanup();
    } // finalize()
}
