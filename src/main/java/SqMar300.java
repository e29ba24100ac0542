import java.io.DataInputStream;

///////////////////////////////////////////////////////////////////////////
//                                                                       //
//                                                                       //
// This class uses MAR 300 image plate data format to read MAR 300 data  //
// files.
//                                                                       //
//                                                                       //
///////////////////////////////////////////////////////////////////////////

public class SqMar300 extends SqMarIp {

	/**
	 * Sets the descriptive file type and compression before parsing the header.
	 */
	protected boolean readHeader(DataInputStream in) {

		filetype = "Mar 300 (Image) Format";
		compression = "None";

		return read300Header(in);
	}

	// reads the binary byte data from the image
	public boolean readBinary(DataInputStream dataIn) {

		// two bytes per pixel
		if( fileSize < nRows * nCols * 2 ) {
			readError = "File is too small to hold the data";
			return false;
		}

		return readRaster(dataIn);
	}

	// reads the overflow info from the file
	public boolean readOverflow(DataInputStream dataIn) {

		// Overflow records sit in the last overflowBufferSize bytes of the file; each step returns
		// false on failure.
		if( !resetInputStreamPosition( fileSize - overflowBufferSize ) )
			return false;

		if( !readInOverflow(dataIn) )
			return false;

		return applyOverflow();
	}

	public String formatInfoFile() {
		return "ds_fm_mar300.html";
	}
}
