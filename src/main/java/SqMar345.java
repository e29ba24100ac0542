import java.io.DataInputStream;

///////////////////////////////////////////////////////////////////////////
//                                                                       //
//                                                                       //
// This class uses MAR 345 image plate data format to read MAR 345 data  //
// files.
//                                                                       //
//                                                                       //
///////////////////////////////////////////////////////////////////////////

public class SqMar345 extends SqMarIp {

	/**
	 * Sets the descriptive file type and compression before parsing the header.
	 */
	protected boolean readHeader(DataInputStream in) {

		filetype = "Mar 345 Format";
		compression="New MAR packing format";

		return read345Header(in);
	}

	// reads the binary byte data from the image
	public boolean readBinary(DataInputStream dataIn) {
		// Pixel data is stored in packed form, so there is no fixed-size check on the file.
		return readPackedBinary( dataIn );
	}

	// don't need to send overflow info
	// it's already been read
	public boolean readOverflow(DataInputStream dataIn) {
		return applyOverflow();
	}

	public String formatInfoFile() {
		return "ds_fm_mar345.html";
	}
}
