/*
 * Reads an image format with a 4100-byte header for the SqFormat framework. quickFormatCheck
 * accepts a file whose column and row counts, two-byte fields at offsets 42 and 656, both lie in
 * 1..9999. readHeader re-reads these from the stream, takes pixel width and signedness from the
 * data-type code, and gathers comments and file names into remarks. readHeader consumes exactly
 * the header, so readBinary's readRaster starts at the pixels, and mapInt sign-extends signed
 * 16-bit values.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqRoper extends SqFormat {
	private static final int HEADERSIZ = 4100;
	private static final int BUFSIZE = 512;
	protected boolean quickFormatCheck() {
		boolean couldBeGood = false;
		InputStream in = null;
		DataInputStream d = null;
		try {
			in = new FileInputStream(fname);
			// Requires 512 bytes available but reads 1024; a shorter file makes readFully throw,
			// which is caught and leaves the result false.
			if (in.available() >= BUFSIZE) {
				//do a quick format check
				d = new DataInputStream(in);
				byte[] tmpBuffer = new byte[2*BUFSIZE];
				d.readFully(tmpBuffer);
				nCols = intGrab(tmpBuffer, 2, 42);
				nRows = intGrab(tmpBuffer, 2, 656);
				if (nCols > 0 && nCols < 10000 && nRows > 0 && nRows < 10000) {
					couldBeGood = true;
				}
			}
		}
		catch (IOException | SecurityException |
				StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {};
		try {
			if (in != null) in.close();
			if (d != null) d.close();
		}
		catch (IOException e) {};
		return couldBeGood;
	}
	
	protected boolean readHeader(DataInputStream in) {
		byte[] headbuffer = new byte[HEADERSIZ];
		filetype = "Princeton Instruments / Roper Data Format";
		compression = "None";
		remarks = "";
		try {
			in.readFully(headbuffer);
		}
		catch (IOException e) {
			readError = "Error reading file header, possibly corrupted";
			return false;
		}
		numFormat.setEndian(true);
		creationDate = stringGrab(headbuffer, 10, 20);
		nCols = intGrab(headbuffer, 2, 42);
		nRows = intGrab(headbuffer, 2, 656);
		if (nCols > 0 && nCols < 10000 && nRows > 0 && nRows < 10000) {
			nFrames = intGrab(headbuffer, 4, 1446);
			int dataType = intGrab(headbuffer, 2, 108);
			// Code 0 is 4-byte IEEE float, 1 a 4-byte integer, 2 and 3 are 16-bit; any other code
			// fails the read.
			switch (dataType) {
			case 0:
				binaryIEEE = true;
				floatingPointData = true;
				numFormat.setBytesPerPixel(4);
				break;
			case 1:
				numFormat.setBytesPerPixel(4);
				break;
			case 2:
				numFormat.setBytesPerPixel(2);
				break;
			case 3:
				numFormat.setBytesPerPixel(2);
				numFormat.setUnsigned(true);
				break;
			default:
				readError = "unknown data type " + dataType;
				return false;
			}
			lambda = numFormat.ieeeToFloat(headbuffer, 4, 120);
			countingTime = doubleFormat(numFormat.ieeeToFloat(headbuffer, 4, 10), 3) + " sec";
			// Five 80-byte comment slots begin at offsets 200, 280, 360, 440 and 520; blank slots
			// are skipped.
			int startindex = 200;
			for (int i = 0; i < 5; i++) {
				tryAddingComment(headbuffer, 80, startindex);
				startindex += 80;
			}
			progName = "Princeton/Roper Software Version" + stringGrab(headbuffer, 16, 688);
			// The flat field, background and blemish file names are 120-byte fields laid back to
			// back from offset 1632.
			String fffile = stringGrab(headbuffer, 120, 1632).trim();
			if (stringHasContents(fffile)) remarks = remarks.concat("Flat Field File = " + fffile + "\n");
			String bfile = stringGrab(headbuffer, 120, 1752).trim();
			if (stringHasContents(bfile)) remarks = remarks.concat("Background File = " + bfile + "\n");
			String blfile = stringGrab(headbuffer, 120, 1872).trim();
			if (stringHasContents(blfile)) remarks = remarks.concat("Blemish File = " + blfile + "\n");
			
			return true;
		}
		
		readError = "Error reading file header, possibly corrupted";
		return false;
	}
	private void tryAddingComment(byte[] buffer, int numBytes, int startIndex) {
		String s = stringGrab(buffer, numBytes, startIndex);
		if (stringHasContents(s)) remarks = remarks.concat("Comment: " + s.trim() + "\n");
	}
	
	public boolean readBinary(DataInputStream dataIn) {
		return readRaster(dataIn);
	}
	
	public boolean readOverflow(DataInputStream dataIn) {
		return true;
	}
	
	/**
	 * The cast through short turns a 16-bit value read as 65535 into -1; unsigned 16-bit data and
	 * 4-byte data pass through unchanged.
	 */
	public int mapInt(byte[] buffer, int position) {
		// data type 2 is signed 16-bit, data type 3 unsigned
		if (numFormat.getBytesPerPixel() == 2 && !numFormat.getIsUnsigned())
			return (short) standardMapInt(buffer, position);
		return standardMapInt(buffer, position);
	}

	public boolean checkFileSize() {
		return true;
	}

	public String formatInfoFile() {
		return "ds_fm_roper.html";
	}

	protected void finalize() {
		cleanup();
	}
}
