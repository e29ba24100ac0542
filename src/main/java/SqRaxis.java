/*
 * Reads a two-byte-per-pixel image format for the SqFormat framework. quickFormatCheck checks the
 * first 512 bytes to see whether the device name begins with "R". readHeader parses the 1024-byte
 * header from the open stream, and readBinary then hands the pixels to the shared readRaster.
 * readHeader picks the byte order by testing which endian setting gives plausible record words. It
 * then derives the image size, row padding and descriptive text, and skips the rest of the first
 * record so the stream is left at the pixel data.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SqRaxis extends SqFormat{

	/**
	 * Length of the header block readHeader reads; quickFormatCheck reads only the first half of
	 * it.
	 */
	private static final int HEADERSIZ = 1024;
	private String deviceName, versionName, crystalName, crystalSystem;
	private String collimator, monochro, focus;
	private String cpuName, ipName;

	public boolean readBinary(DataInputStream dataIn) {
		return readRaster(dataIn);
	}
	
	public boolean readOverflow(DataInputStream dataIn) {
		return true;
	}
	
	protected boolean quickFormatCheck() {
		boolean couldBeGood = false;
		InputStream in = null;
		DataInputStream d = null;
		try {
			in = new FileInputStream(fname);
			// Files with fewer than 512 bytes available are rejected without reading. Any read,
			// security or index exception below is swallowed and leaves the result false.
			if (in.available() >= 512) {
				//do a quick format check
				d = new DataInputStream(in);
				byte[] tmpBuffer = new byte[HEADERSIZ/2];
				d.readFully(tmpBuffer);
				deviceName = stringGrab(tmpBuffer, 10, 0);
				versionName = stringGrab(tmpBuffer, 10);
				crystalName = stringGrab(tmpBuffer, 20);
				crystalSystem = stringGrab(tmpBuffer, 12);
				if (deviceName != null && versionName != null) {
					// An empty device name makes substring throw; here that is caught and counts
					// as not this format.
					if (deviceName.substring(0,1).equals("R")) {
						couldBeGood = true;
					}
				}
			}
		}
		catch (IOException | SecurityException |
				StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {};
		// The streams are closed in a separate try, so a failed check still releases the file.
		try {
			if (in != null) in.close();
			if (d != null) d.close();
		}
		catch (IOException e) {};
		return couldBeGood;
	} 
	/**
	 * Header words at offsets 784 and 788: record[0] is used as the byte length of one row record
	 * and record[1] as an upper limit on the row count.
	 */
	int [] record = new int[2];
	protected boolean readHeader(DataInputStream in) {
		byte[] headbuffer = new byte[HEADERSIZ];
		try {
			in.readFully(headbuffer);
		}
		catch (IOException e) {

			readError = "Error reading file header, possibly corrupted";
			return false;
		}
		boolean floatsAreReadable = false;
		numFormat.setBytesPerPixel(2);
		deviceName = stringGrab(headbuffer, 10, 0);
		versionName = stringGrab(headbuffer, 10);
		crystalName = stringGrab(headbuffer, 20);
		crystalSystem = stringGrab(headbuffer, 12);
		if (deviceName != null && versionName != null) {
			if (deviceName.substring(0,1).equals("R")) {
				//now read the rest
				numFormat.setEndian(true);
				record[0] = numFormat.byteToInt(headbuffer, 784, 4);
				record[1] = numFormat.byteToInt(headbuffer, 788, 4);
				//check records to determine endian-ness of the file
				if (!checkRecords()) {
					numFormat.setEndian(false);
					record[0] = numFormat.byteToInt(headbuffer, 784, 4);
					record[1] = numFormat.byteToInt(headbuffer, 788, 4);
					if (!checkRecords()) {
						return false;
					}
					floatsAreReadable = true;
				}
				nCols = numFormat.byteToInt(headbuffer, 768, 4);
				if (!checkLen(nCols)) {
					return false;
				}
				nRows = numFormat.byteToInt(headbuffer, 772, 4);
				if (!checkLen(nRows)) {
					return false;
				}
				creationDate = stringGrab(headbuffer, 12, 256);
				userNameString = stringGrab(headbuffer, 20);
				targetTypeString = stringGrab(headbuffer, 4);
				monochro = stringGrab(headbuffer, 20, 296);
				collimator = stringGrab(headbuffer, 20, 320);
				filterString = stringGrab(headbuffer, 4, 340);
				focus = stringGrab(headbuffer, 10, 356);
				if (floatsAreReadable) {
					// detPixel holds the stored float times 1000; the camera value is kept only
					// when above 1, and is divided by 10.
					detPixel = 1000.0*numFormat.ieeeToFloat(headbuffer, 4, 776);
					float camera = numFormat.ieeeToFloat(headbuffer, 4, 344);
					if (camera > 1) cameraLength = camera/10.0;
					voltageValueString = doubleFormat( numFormat.ieeeToFloat(headbuffer, 4, 348),3) + " kV";
					amperageValueString = doubleFormat( numFormat.ieeeToFloat(headbuffer, 4, 352),3) + " mA";
				}
				cpuName = stringGrab(headbuffer, 10, 812);
				ipName = stringGrab(headbuffer, 10);
				//now adjust for the odd eccentricities of heavily padded data records
				int paddedCol = record[0] / numFormat.getBytesPerPixel();
				if (paddedCol > nCols) {
					nColPad = (paddedCol - nCols);
				}
				if (record[1] < nRows) {
					nRows = record[1]; //most files are fine, but some have short records
				}                    
				//skip whatever of the first record lies beyond the header already read
				int remainder = record[0] - HEADERSIZ;
				if (remainder > 0) {
					byte[] rembuf = new byte[remainder];
					try {
						in.readFully(rembuf);
					}
					catch (IOException e) {
						readError = "Error reading file header, possibly corrupted";
						return false;
					}
				}
				filetype = "Rigaku " + deviceName.trim() + ", Version " + versionName;
				compression = "None";
				// remarks gets one labelled line per non-empty field, while the IP name and
				// monochromator go to their own fields instead.
				String xrayMemo = stringGrab(headbuffer, 80, 366).trim();
				remarks = "";
				if (stringHasContents(cpuName)) remarks = remarks.concat("CPU = " + cpuName.trim() + "\n");
				if (stringHasContents(ipName)) detDesc = "IP = " + ipName.trim();
				if (stringHasContents(crystalName)) remarks = remarks.concat("Crystal = " + crystalName.trim() + "\n");
				if (stringHasContents(crystalSystem)) remarks = remarks.concat("Crystal System = " + crystalSystem.trim() + "\n");
				if (stringHasContents(monochro)) monochromatorString = monochro.trim();
				if (stringHasContents(collimator)) remarks = remarks.concat("Collimator = " + collimator.trim() + "\n");
				if (stringHasContents(focus)) remarks = remarks.concat("Focus = " + focus.trim() + "\n");
				if (stringHasContents(xrayMemo)) remarks = remarks.concat("Xray Memo: " + xrayMemo + "\n");
				return true;
			}
		}
		readError = "Error reading file header, possibly corrupted";
		return false;
	}

	/**
	 * Both words must lie in 1..19999; this is the only test used to choose the byte order.
	 */
	protected boolean checkRecords() {
		//check the "obvious" status fields
		if (record[0] > 0 && record[0] < 20000 &&
				record[1] > 0 && record[1] < 20000) return true;
		return false;
	}

	int mapInt(byte[] buffer, int position) {
		return standardMapInt(buffer, position);
	}

	public boolean checkFileSize() {
		return true;
	}

	public String formatInfoFile() {
		return "ds_fm_raxis.html";
	}

	/**
	 * Releases resources through cleanup when the object is collected.
	 */
	protected void finalize() {
		cleanup();
	}
}
