/*
 * Shared reader for MAR image-plate files, which use one of two header layouts: a 2400-byte header
 * parsed by read300Header, or a 4096-byte header parsed by read345Header. Either parser fixes the
 * byte order, image size, geometry and the size of the overflow block. It also sets packedBytes to
 * the file size minus the header, skipped and overflow bytes. readInOverflow loads the overflow
 * block into a buffer, and applyOverflow, run once the raster is in place, writes each stored high
 * value into the image. Per-file state is reset when an instance parses a second header.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class SqMarIp extends SqFormat {
    protected static final int HEADERSIZ_300 = 2400;
    protected static final int HEADERSIZ_345 = 4096;

    private int exposure_time_sec = 0;
    private int record_length = 0;
    private byte overflowBuffer[] = null;
    protected int overflowBufferSize = 0;
    private int collectionMode = -1;
    private int overflow_records = 0;
    /**
     * Set by the first header read, so any later read starts from reset values.
     */
    private boolean classAlreadyUsed = false;

    public boolean readBinary(DataInputStream dataIn) {
	return readRaster(dataIn);
    }

    private void reInitialize() {
	exposure_time_sec = 0;
	record_length = 0;
	overflowBuffer = null;
	overflowBufferSize = 0;
	collectionMode = -1;
	overflow_records = 0;
    } // reInitialize()

    protected boolean quickFormatCheck() {
	return true;
    } // quickFormatCheck()

    /**
     * Layout: columns at 0, rows at 4, record length at 8, overflow count at 16 and overflow
     * record count at 20. Exposure is at 32, floats for pixel size, centre, wavelength and
     * distance follow from 60, and a date string sits at 100.
     */
    protected boolean read300Header(DataInputStream in) {
	if (classAlreadyUsed)
	    reInitialize();
	classAlreadyUsed = true;
	byte headbuffer[] = new byte[HEADERSIZ_300];
	try {
	    in.readFully(headbuffer);
	} // try
	catch (IOException ioe) {
	    readError = "Error reading file header, possibly corrupted";
	    return false;
	} // catch

	// Set general data attributes
	numFormat.setBytesPerPixel(2);

	// Determine byte ordering of data
	numFormat.setEndian(true);
	// Tried first with the endian setting true. A row/column pair that fails checkRowCol is reread
	// with the other setting, and a second failure rejects the file.
	nCols = intGrab(headbuffer, 4, 0);
	nRows = intGrab(headbuffer, 4);
	if (!checkRowCol()) {
	    numFormat.setEndian(false);
	    nCols = intGrab(headbuffer, 4, 0);
	    nRows = intGrab(headbuffer, 4);
	    if (!checkRowCol()) {
		readError = "Error reading file header, possibly corrupted";
		return false;
	    }
	    if (!checkLen(nRows))
		return false;
	    if (!checkLen(nCols))
		return false;
	} // if

	// Pick out needed header values
	record_length = intGrab(headbuffer, 4, 8);
	numOverflow = intGrab(headbuffer, 4, 16);
	overflow_records = intGrab(headbuffer, 4);
	// Each count is bounded by 10000 and the whole overflow block by the file size. The long
	// multiply keeps, say, 10000 records of 500000 bytes from wrapping in int arithmetic before
	// the comparison.
	if ((numOverflow < 0) || (numOverflow > 10000) ||
	    (overflow_records < 0) || (overflow_records > 10000) ||
	    (record_length < 0) || (record_length > fileSize) ||
	    ((long) overflow_records * record_length > fileSize)) {
	    readError = "Error reading file header, possibly corrupted";
	    return false;
	} // if
	overflowBufferSize = overflow_records * record_length;
	exposure_time_sec = intGrab(headbuffer, 4, 32);
	countingTime = Integer.valueOf(exposure_time_sec).toString() + " sec";
	// Pixel size is scaled by 1000 and kept only when positive, as is the camera length below
	// after division by 10.
	double scratch = numFormat.ieeeToFloat(headbuffer, 4, 60) * 1000.0;
	if (scratch > 0)
	    detPixel = scratch;
	fileXCenter = numFormat.ieeeToFloat(headbuffer, 4, 68);
	fileYCenter = numFormat.ieeeToFloat(headbuffer, 4, 72);
	lambda = numFormat.ieeeToFloat(headbuffer, 4, 76);
	scratch = (numFormat.ieeeToFloat(headbuffer, 4, 80))/10.0;
	if (scratch > 0)
	    cameraLength = scratch;
	creationDate = stringGrab(headbuffer, 24, 100);
	// The result is not used.
	stringGrab(headbuffer, 16, 124);

	// If record length is bigger than the header size, there is extra
	//     info to skip.
	int extralength = record_length - HEADERSIZ_300;
	if (extralength > 0) {
	    headbuffer = new byte[extralength];
	    try {
		in.readFully(headbuffer);
	    } // try
	    catch (IOException ioe) {
		readError = "Error reading file header, possibly corrupted";
		return false;
	    } // catch
	} // if
	else
	    extralength = 0;

	// Assign remaining values
	packedBytes = fileSize - overflowBufferSize - HEADERSIZ_300 - extralength;
	headbuffer = null;
	return true;
    } // read300Header()

    protected boolean read345Header(DataInputStream in) {
	if (classAlreadyUsed)
	    reInitialize();
	classAlreadyUsed = true;
	byte headbuffer[] = new byte[HEADERSIZ_345];
	try {
	    in.readFully(headbuffer);
	} // try
	catch (IOException ioe) {
	    readError = "Error reading file header, possibly corrupted";
	    return false;
	} // catch

	// Set general data attributes
	numFormat.setBytesPerPixel(2);

	// Determine byte ordering of data
	int dataOrderByte = intGrab(headbuffer, 4, 0);
	// The header opens with the marker 1234. Any other value flips the endian setting and rereads
	// the same word, which must then match.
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

	// Pick out needed header values
	nRows = intGrab(headbuffer, 4);
	if (!checkLen(nRows))
	    return false;
	// Images in this layout are square, so one size sets both dimensions.
	nCols = nRows;
	numOverflow = intGrab(headbuffer, 4);
	// Overflow pairs are packed eight to a 64-byte record, and adding 0.875 rounds up: 8 gives
	// 1.875, so 1 record; 9 gives 2.0, so 2; 0 gives 0.
	int highRecords = (int)(numOverflow / 8.0 + 0.875);
	if ((numOverflow < 0) || (64L * highRecords > fileSize)) {
	    readError = "Error reading file header, possibly corrupted";
	    return false;
	} // if
	overflowBufferSize = 64 * highRecords;
	int image_format = intGrab(headbuffer, 4);
	// Only format 1 is read; format 2 is reported as unsupported and any other value as
	// corruption.
	switch (image_format) {
	    case 1  :
		break;

	    case 2  :
		readError = "Spiral images not currently supported";
		return false;

	    default :
		readError = "Error reading file header, possibly corrupted";
		return false;
	} // switch
	collectionMode = intGrab(headbuffer, 4);
	switch (collectionMode) {
	    case 0  :
	    case 1  :
		break;

	    default :
		readError = "Error reading file header, possibly corrupted";
		return false;
	} // switch
	intGrab(headbuffer, 4);		// skip remote mode
	// Taken as stored, without scaling.
	detPixel = intGrab(headbuffer, 4);
	intGrab(headbuffer, 4);		// skip binning
	// Wavelength is stored in millionths, so 1541800 gives 1.5418; distance is stored in
	// ten-thousandths.
	lambda = (double) intGrab(headbuffer, 4) / 1000000.0;
	cameraLength = (double) intGrab(headbuffer, 4) / 10000.0;
	String token, value;
	remarks = "";
	// Keyword records are 64 bytes each, starting at 128. Each holds a 14-character keyword, one
	// separator character, then the value. Parsing stops on a null record, at END OF HEADER, or on
	// reaching 4032.
	bufferIndex = 128;
	while (bufferIndex < 4032) {
	    String s = stringGrab(headbuffer, 64, bufferIndex);
	    if (s == null)
		break;
	    token = s.substring(0, 14).trim();
	    value = s.substring(15).trim();
	    if (token.equals("DATE"))
		creationDate = value;
	    else if (token.equals("RESOLUTION"))
		remarks = remarks + "Resolution = " + value;
	    else if (token.equals("CENTER")) {
		// For a value like "X 1150.0 Y 1160.0", the X number is the text between the markers minus
		// the character before Y, and the Y number is the rest.
		int xindex = value.indexOf('X');
		int yindex = value.indexOf('Y');
		fileXCenter = Float.parseFloat(
				value.substring(xindex + 1, yindex - 1).trim());
		fileYCenter = Float.parseFloat(value.substring(yindex + 1).trim());
	    } // else if
	    else if (token.equals("TIME")) {
		countingTime = value;
		countingTime = countingTime + " sec";
	    } // else if
	    else if (token.equals("PROGRAM"))
		progName = value;
	    else if (token.equals("DETECTOR"))
		detDesc = value;
	    else if (token.equals("GENERATOR"))
		remarks = remarks + "Generator:  " + value;
	    else if (token.equals("END OF HEADER"))
		break;
	} // while

	// Assign remaining values
	if (!readInOverflow(in))
	    return false;
	packedBytes = fileSize - overflowBufferSize - HEADERSIZ_345;
	return true;
    } // read345Header()

    /**
     * Reads overflowBufferSize bytes into overflowBuffer. A size of zero or less leaves no buffer
     * and still succeeds.
     */
    protected boolean readInOverflow(DataInputStream in) {
	if (overflowBufferSize > 0) {
	    overflowBuffer = new byte[overflowBufferSize];
		try {
		    dataIn.readFully(overflowBuffer);
		} // try
		catch (IOException ioe) {
		    readError = "Cannot read overflow data, possibly corrupted";
		    return false;
		} // catch
	} // if
	else
	    overflowBuffer = null;
	return true;
    } // readInOverflow()

    public boolean applyOverflow() {
	if (numOverflow <= 0)
	    return true;

	// Place into image
	Point p = new Point();
	// Each entry is 8 bytes: a pixel address, then its value. The address is split by nCols into
	// row j and column i, then shifted by the padding; with 2300 columns, address 4605 gives j =
	// 2, i = 5.
	for (int k = 0; k < numOverflow; k++) {
	    try {
		int address = intGrab(overflowBuffer, 4, 8 * k);
		int j = address / nCols;
		int i = address - j * nCols;
		int value = intGrab(overflowBuffer, 4, 4 + 8 * k);
		// Values are capped at 250000.
		if (value > 250000)
		    value = 250000;
		p.setLocation(i + xpad, j + ypad);
		// The same value goes into both the image data and the statistics copy.
		detData.putPoint(p, value);
		detStat.putPoint(p, value);
	    } // try
	    catch (IndexOutOfBoundsException iobe) {
		readError = "Cannot read overflow data, possibly corrupted";
		overflowBuffer = null;
		return false;
	    } // catch
	} // for

	// Clean up
	overflowBuffer = null;
	return true;
    } // applyOverflow()

    int mapInt(byte buffer[], int position) {
	return standardMapInt(buffer, position);
    } // mapInt()

    /**
     * No size check is made for these formats.
     */
    public boolean checkFileSize() {
	return true;
    } // checkFileSize()

    protected void finalize() {
	cleanup();
    } // finalize()
}
