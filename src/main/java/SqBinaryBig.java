import java.io.DataInputStream;

public class SqBinaryBig extends SqBinary {

  public SqBinaryBig() {
  }

  /** Read the header.
   *
   * @param in The data input channel. This is always the original
   * channel and must be saved by an object until the file is read in.
   */
  protected boolean readHeader (DataInputStream in) {
    // Two bytes per pixel, matching BPR in SqBinary.
    numFormat.setBytesPerPixel (2); 
    filetype = "Big-Endian Binary File Format";
    compression = "None";
    // * Big-endian
    numFormat.setEndianFormat (1);
    return true;
  }  // end readHeader

  /** Return here the file that contains information on this file format.
   *  @return A string with a relative-lookup file (i.e. in the HTML directory)
   *  elaborating upon this file format.
   */
  public String formatInfoFile() {
    return "ds_fm_binary.html";
  }  // end formatInfoFile

  protected void finalize() {
    cleanup();
  }

}  // end SqBinaryBig.java
