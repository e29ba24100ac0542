import java.awt.Point;
import java.io.DataInputStream;

/**
 * Headerless square raster of BPR-byte values.
 */
public abstract class SqBinary extends SqFormat {

  protected static final int BPR = 2;
  protected static final int PRETTYNEG = -8000;
  protected static final int MAXNEG = 100;

  public SqBinary() {
  }

  /**
   * Reads from the saved dataIn stream, then accepts the raster only if its value statistics pass
   * bytesMostlyPositive.
   */
  public boolean readBinary (DataInputStream unusedDataIn) {
    boolean readGood = readRaster (dataIn);
    if (!readGood) {
      readError = "Cannot read binary data, possibly corrupted";
      return false;
    }
    // Set beforehand so that a false result from the statistics check carries its reason.
    readError = "Byte statistics not reasonable";
    return bytesMostlyPositive();
  }  // end read

  /**
   * Returns false once more than MAXNEG values fall below PRETTYNEG. It also returns false when
   * nonzero values above 255 outnumber nonzero values of 255 or less. Zeros count in neither
   * group.
   */
  private boolean bytesMostlyPositive() {
    Point p = new Point();
    int numNeg = 0;
    int numBig = 0;
    int numSmall = 0;
    for (p.y = 0; p.y < nRows; p.y++)
      for (p.x = 0; p.x < nCols; p.x++) {
        float val = detData.getPoint(p);
        if (val < PRETTYNEG) numNeg++;
        // Stops the scan as soon as the negative count passes the limit.
        if (numNeg > MAXNEG) return false;
        if (val != 0) {
          if (val > 255) numBig++;
          else numSmall++;
        }
      }
    if (numBig > numSmall) return false;
    return true;
  }  // end bytesMostlyPositive

  /** This is supposed to read any data located beyond the original data array.
   *  For this format it does nothing.
   */
  public boolean readOverflow (DataInputStream in) {
    return true;
  }  // end readOverflow

  int mapInt (byte[ ] buffer, int position) {
    return standardMapInt (buffer, position);
  }

  /** Check that the file is of the right length.
   * @return Whether the file is of a reasonable square length
   */
  public boolean checkFileSize() {
    // Example: fileSize 2048 gives 1024 values, edge 32, and 32*32*2 = 2048, so it passes.
    // fileSize 2050 gives edge 32 and 2048, so it fails.
    int edge = (int)Math.floor (Math.sqrt (fileSize / BPR));
    int newSize = edge * edge * BPR;
    if (newSize != fileSize) {
      readError = "This is not a square array of " + BPR + "-byte floats";
      return false;
    }
    nRows = edge;
    nCols = edge;
    return true;
  }  // end checkFileSize

  /** This does a quick test to validate if this is the right type of file.
   *  It does a superficial check that doesn't replace reading the file.
   *  If it fails, it will return false and a message with the reason can
   *  be retrieved with errorString. If it passed, it will return true and
   *  the errorString may be set with warning information.
   */
  protected boolean quickFormatCheck () {
    return checkFileSize();
  }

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

}  // end class SqBinary
