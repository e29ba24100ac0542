/*
 * Recognises and reads Nonius DIP 2000 imaging-plate files: a square raster of 2-byte big-endian
 * pixels followed by a 1024-byte header at the end of the file. quickFormatCheck and checkFileSize
 * accept only two exact file sizes, and quickFormatCheck also peeks at the header's data-type
 * field. readHeader must run before the raster is read. It sets the pixel format and dimensions,
 * fills the experiment fields from the header, stores dtype for mapInt and rewinds the stream so
 * readBinary starts at the first pixel.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SqNonius reads in the Nonius format.
 */


public class SqNonius extends SqFormat {

	private static final int HEADERSIZ = 1024;
	private int dtype;	//data type, read from file

//	following are used as a heuristic to recognize the format:
	static final int DATASIZE_ONE = 3000; //size in pixels
	/**
	 * Example: 3000*3000 pixels * 2 bytes + 1024 = 18,001,024 bytes, while the 2500 size gives
	 * 12,501,024; any other size is rejected.
	 */
	static final int GOODSIZE_ONE = DATASIZE_ONE*DATASIZE_ONE*2 + HEADERSIZ;

	static final int DATASIZE_TWO = 2500; //size in pixels
	static final int GOODSIZE_TWO = DATASIZE_TWO*DATASIZE_TWO*2 + HEADERSIZ;

	private static final int BUFSIZE = 512;

	protected boolean quickFormatCheck() {
		if (fileSize != GOODSIZE_ONE && fileSize != GOODSIZE_TWO) {
		   return false;
		}
		//heuristic: read the start of the header at the end of the file,
	    //and make sure the data type makes sense
		boolean couldBeGood = false;
		int bufsiz = BUFSIZE;
		InputStream in = null;
		DataInputStream dataIn = null;
		try {
			in = new FileInputStream(fname);
			if (in.available() >= bufsiz) {
			   dataIn = new DataInputStream(in);
			   // bufsiz*2 equals HEADERSIZ, so this skip lands exactly at the start of the
			   // trailing header; the data-type field read next sits at byte 12 of it.
			   dataIn.skipBytes(fileSize - bufsiz*2);
			   byte tmpBuffer[] = new byte[bufsiz];
			   dataIn.readFully(tmpBuffer);
			   if (intGrab(tmpBuffer, 4, 12) >= 0) {
				  couldBeGood = true;
			   } //(else a value that makes no sense, fail it)
			}
		} catch (IOException ie) {
		    couldBeGood = false;
		} catch (SecurityException se) {
		    couldBeGood = false;
		} catch (StringIndexOutOfBoundsException ee) {
	        couldBeGood = false;
		} catch (ArrayIndexOutOfBoundsException aie) {
		    couldBeGood = false;
		}
		// Both streams are closed whatever the outcome; a close error is ignored because the check
		// result is already settled.
		try {
			if (in != null) in.close();
			if (dataIn != null) dataIn.close();
		} catch (IOException e) {
	    }
		return couldBeGood;

	}


	protected boolean readHeader(DataInputStream in) {

		byte headbuffer[] = new byte[HEADERSIZ];

	    filetype = "Nonius DIP 2000 Format";
	    compression = "None";

        numFormat.setBytesPerPixel(2);
        // false selects big-endian order, the same high-byte-first order that mapInt uses to
        // assemble pixels.
        numFormat.setEndian(false);
		if (fileSize == GOODSIZE_ONE) {
		   dataSize = DATASIZE_ONE;
		} else if (fileSize == GOODSIZE_TWO) {
		   dataSize = DATASIZE_TWO;
		} else {
		   readError = "Unrecognized data size";
		   return false;
		}
		nRows = dataSize;
		nCols = dataSize;

		//the header follows the raw data at the end of the file
		int nskipped = 0;
		// The raster fills everything before the last HEADERSIZ bytes, so skipping it leaves the
		// stream at the header.
		int rawBufferSize = fileSize - HEADERSIZ; //fileSize known by SqFormat
		try {
			nskipped = in.skipBytes(rawBufferSize);
			if(nskipped != rawBufferSize) {
				readError = "Error reading file header, possibly corrupted";
                return false;
			}
			in.readFully(headbuffer);
 		} catch (IOException ioe) {
			readError = "Error reading file header, possibly corrupted";
			return false;
		}

		// Kept in a field because mapInt consults it for every negative pixel.
		dtype = intGrab(headbuffer, 4, 12);
		if (dtype < 0) {
		   readError = "Error reading file header, possibly corrupted";
		   return false;
		}

		detPixel = intGrab(headbuffer, 4, 16);

		lambda = numFormat.ieeeToFloat(headbuffer, 4, 120);
		cameraLength = numFormat.ieeeToFloat(headbuffer, 4, 124) / 10.0;
		double exposure = numFormat.ieeeToFloat(headbuffer, 4, 172);
		countingTime = ((Double)exposure).toString() + " sec";
		detDesc = "Nonius Imaging Plate Number " + intGrab(headbuffer, 4, 36);
		cameraLength = 0.1*numFormat.ieeeToFloat(headbuffer, 4, 124);
		voltageValueString = doubleFormat(numFormat.ieeeToFloat(headbuffer, 4, 176), 3);
		amperageValueString = doubleFormat(numFormat.ieeeToFloat(headbuffer, 4, 180), 3);
		remarks = "";
		String filecomments = stringGrab(headbuffer, 80, 40).trim();
		if (stringHasContents(filecomments)) {
		   remarks = filecomments + "\n";
		}
		remarks = remarks.concat("Collimator Diameter = " +
		     doubleFormat(numFormat.ieeeToFloat(headbuffer, 4, 184), 3) + " mm");


		monochromatorString = stringGrab(headbuffer, 32, 128).trim();

	    // The header was read after the whole raster, so the stream must return to offset 0 before
	    // the pixel data can be read.
	    if (! resetInputStreamPosition(0)) {
			readError = "File seek/reopen failed";
			return false;
		}
	    return true;
	}

    int mapInt(byte buffer[], int k) {
	    final int BYTESHIFT = 8;
		final int INTSHIFT = 32768;
		// Two bytes, high byte first, form a signed 16-bit value.
		short readData =(short) (((((int)buffer[k])&0xff)<<8) | (buffer[k+1]&0xff));
		if (readData >= 0) {
		   return (int)readData;
	    } else {
	       //negative values encode intensities beyond the 15-bit range
	       int bigger = (int)readData;
		   // Example: bytes 0xFF 0xFE give -2 and ~(-2) = 1. With dtype above 100 the result is
		   // 1<<5 = 32; otherwise it is 32768 + (1<<8) = 33024.
		   if (dtype > 100) {
		      return (~bigger)<<5;
		   } else {
      	      return (INTSHIFT + ((~bigger)<<BYTESHIFT));
		   }
		}
    }

	public boolean readBinary(DataInputStream dataIn) {
		return readRaster(dataIn);
	}

	/**
	 * Nothing is read for overflow in this format; success is reported without touching the
	 * stream.
	 */
	public boolean readOverflow(DataInputStream dataIn) {
		return true;
	}

	public boolean checkFileSize() {
		if (fileSize != GOODSIZE_ONE && fileSize != GOODSIZE_TWO) {
			return false;
		} else {
			return true;
		}
	}


	public String formatInfoFile() {
		return "ds_fm_nonius.html";
	}

	/**
	 * Calls cleanup when the object is finalized.
	 */
	protected void finalize() {
		cleanup();
	}


}
