/*
 * Reads the old MAR packed image-plate format: the 2400-byte header, then the overflow block, then
 * the packed raster, with overflow values written in afterwards.
 */
import java.io.DataInputStream;

public class SqMarPck extends SqMarIp {

    protected boolean readHeader(DataInputStream in) {
	if (!read300Header(in))
	    return false;
	if (!readInOverflow(in))
	    return false;
	filetype = "Mar pck  Format";
	compression = "Old MAR packing format";
	return true;
    } // readHeader()

    public boolean readBinary(DataInputStream dataIn) {
	return readPackedBinary(dataIn);
    } // readBinary()

    public boolean readOverflow(DataInputStream dataIn) {
	return applyOverflow();
    } // readOverflow()

    public String formatInfoFile() {
	return "ds_fm_marpck.html";
    } // formatInfoFile()
}
