import java.io.DataInputStream;

////////////////////////////////////////////////////////////////////////
//contains details of this file format 
//description of variances in this file type
////////////////////////////////////////////////////////////////////////
 
public class SqXdr extends SqFormat {
	
	
	private static final int BPR = 4;  //bytes per record
	

//========================================================================
// public
//========================================================================

public boolean readBinary(DataInputStream dataIn) {
    return readRaster(dataIn);
}

/**
 * Always succeeds; overflow pixels are handled by readBinary.
 */
public boolean readOverflow(DataInputStream in) {
	// overflow pixels dealt with in readBinary
	return true;
}

//========================================================================
// protected
//========================================================================

protected boolean quickFormatCheck() {
	// rough approx. of whether file is correct format
	return checkFileSize();
}

/**
 * There is no header, so the fixed format values are set here: IEEE 4-byte floats, uncompressed,
 * with the endian flag false.
 */
protected boolean readHeader(DataInputStream in) {
	// !!!! THIS IS A PSEUDO HEADER READ, THERE IS NO HEADER
	
	binaryIEEE = true;  // 4-byte records are IEEE floats
	floatingPointData = true;
    numFormat.setBytesPerPixel( BPR);
    filetype = "XDR File Format";
    compression = "None";
    numFormat.setEndian(false);
    return true;
}

/**
 * Reads the bytes as an integer, not as a float.
 */
int mapInt( byte[] buffer, int position)
{
    // This routine treats the bytes as integers, not floats
    return standardMapInt( buffer, position);
} 

/*========================================================================
 * public
 *========================================================================*/

 public boolean checkFileSize() {
	// make sure file size is correct
	// to be able to determine size, must determine dataSize
	// b/c there is no header giving the size of the data array
	
	int edge = (int)Math.floor(Math.sqrt((double)(fileSize/BPR)));
	
	// quick & dirty sanity check
	int newSize = edge*edge*BPR;  
	// The file must hold a square array of 4-byte values and nothing else. Example: 1048576 bytes
	// gives 262144 values, whose square root is 512, and 512*512*4 matches. 1000 bytes gives edge
	// 15, and 900 is rejected.
	if (newSize == fileSize) {
		nRows = edge;
		nCols = edge;
		dataSize = edge;
		totalArraySize = dataSize*dataSize;
		return true;
	} 
	else {
		readError = "This is not a square array of 4-byte floats";
		return false;
	}
}        

public String formatInfoFile()
{
   return "ds_fm_xdr.html"; 
}
protected void finalize()
{
   cleanup();
}
}
