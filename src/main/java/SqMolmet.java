/*
 * Reads MolMet files by scanning the text header in chunks, taking key=value lines and bracketed
 * section markers to learn the format (csv, asc or dat), the square image size and some metadata.
 * For csv and asc, the pixel values come as text after the [CDAT0] marker and are stored while the
 * header is still being parsed. For dat, header parsing stops early, and readBinary later seeks to
 * the raster at the end of the file and flips it vertically. readHeader and parseTheseStrings
 * share the mode flags and the point p, so readHeader resets them when the same object is reused.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

//Parses a mpafmt="csv" or ="asc" or ="dat" files from MolMet Corp

public class SqMolmet extends SqFormat
{
  /**
   * Set by the mpafmt key. It chooses how lines after [CDAT0] are handled and whether readBinary
   * does any work.
   */
  private boolean csvmode = false;
  private boolean ascmode = false;
  private boolean binarymode = false;
  /**
   * Bytes per pixel in the binary raster, used to find the raster's start by counting back from
   * the end of the file.
   */
  private static final int BINARY_BYTES = 4;
  private static final String BADFILE = "Error reading file";
  /**
   * The header is read in buffers of at most this many bytes.
   */
  private static final int FILESIZECHUNK = 1000000;

  //members needed per read session
  private boolean foundcdat0 = false;
  /**
   * The first-line key=value check must run only once per read, not once per chunk.
   */
  private boolean readAtLeastOneLine = false;
  /**
   * Current pixel position, kept across chunks because asc data gives values in sequence with no
   * coordinates.
   */
  private Point p = new Point(0,0);

  /**
   * Makes a second readHeader on the same object clear the per-read state first.
   */
  private boolean alreadyUsedClass = false;
  private static final int BUFSIZE = 512;

  public boolean readOverflow(DataInputStream in) { return true; }

  protected boolean quickFormatCheck()
  {
    // A file passes if at least BUFSIZE bytes are available and can be read; the decoded string is
    // thrown away and the content is not examined.
    boolean couldBeGood = false;

    InputStream in = null;
    DataInputStream d = null;
    try {
      in = new FileInputStream(fname);
      if (in.available() >= BUFSIZE) {
	d = new DataInputStream(in);
	byte tmpBuffer[] = new byte[BUFSIZE];
	d.readFully(tmpBuffer);
	new String(tmpBuffer,"UTF8");
	couldBeGood = true;
      }
    }
    catch (IOException ioe) { }
    catch (SecurityException sece) { }
    catch (StringIndexOutOfBoundsException siobe) { }
    catch (ArrayIndexOutOfBoundsException aioobe) { }
    try {
      if (in != null) in.close();
      if (d != null) d.close();
    } catch (IOException ioe) { }
    return couldBeGood;
  }


  protected boolean readHeader(DataInputStream in)
  {
    if (alreadyUsedClass) {
      csvmode = false;
      ascmode = false;
      binarymode = false;
      foundcdat0 = false;
      readAtLeastOneLine = false;
    }
    alreadyUsedClass = true;

    String readString = null;
    String lastPartString = null;
    boolean isStuffRemaining = false;
    // Bytes still to read. Example: a 2,500,000-byte file is read as chunks of 1,000,000,
    // 1,000,000 and 500,000, with isStuffRemaining true for the first two.
    int remainingFileSize = fileSize;

    byte readbuffer[] = null;
    //assume unless told otherwise
    remarks = "Y-pixel numbering reversed from original data--y increases going DOWN";
    numFormat.setBytesPerPixel(4);
    compression = "None";


    while (remainingFileSize > 0) {
      if (remainingFileSize > FILESIZECHUNK) {
	readbuffer = new byte[FILESIZECHUNK];
	remainingFileSize -= FILESIZECHUNK;
	isStuffRemaining = true;
      }
      else {
	readbuffer = new byte [remainingFileSize];
	remainingFileSize = 0;
	isStuffRemaining = false;
      }

      try { in.readFully(readbuffer); }
      catch (IOException ioe) { readError = BADFILE; return false; }

      try { readString = new String(readbuffer, "UTF8"); } //Local function; could theoretically read in multibyte chars, why not?
      catch (UnsupportedEncodingException uee) { readError = BADFILE; return false; }

      readbuffer = null;

      //reconstruct any split lines from prior read
      if (lastPartString != null) {
	// A line cut off at the end of the previous chunk is joined back onto the front of this one.
	readString = lastPartString.concat(readString);
      }

      //find the last newline; chop everything after to parse next time
      if (isStuffRemaining) {
	// The text after the last newline is held back for the next chunk. If no newline is found
	// after index 0, the whole chunk is parsed and nothing is carried over.
	int lastNewline = readString.lastIndexOf("\n");
	if (lastNewline > 0) {
	  lastPartString = readString.substring(lastNewline + 1);
	  readString = readString.substring(0,lastNewline);
	}
	else {
	  lastPartString = null;
	}
      }

      if (!parseTheseStrings(readString)) return false;
      // Binary pixel data is not text, so chunk reading stops once dat format is known; readBinary
      // repositions the stream itself.
      if (binarymode) break;
    }

    return true;
  }

  private boolean parseTheseStrings(String readString)
  {
    // StringTokenizer skips empty tokens, so blank lines never reach the loop, and a chunk made
    // only of newlines fails the check below.
    StringTokenizer lineToken = new StringTokenizer(readString,"\n");
    String linebuf;
    if (!lineToken.hasMoreTokens()) {
      readError = BADFILE;
      return false;
    }
    //the first line had better tell us at least one thing
    if (!readAtLeastOneLine) {
      // The first line must contain an '=' separating at least two parts, or the file is rejected.
      linebuf = lineToken.nextToken().trim();
      StringTokenizer keyVal = new StringTokenizer(linebuf,"=");
      if (keyVal.countTokens() < 2) {
	readError = BADFILE;
	return false;
      }
      readAtLeastOneLine = true;
    }
    while (lineToken.hasMoreTokens()) {
      try {
	linebuf = lineToken.nextToken().trim();
	//this has to show up before containing <mpafmt>
	//[CDAT0] sample array Format: (M0045_o5_03.csv)
	//[CDAT0] sample array Format: (M0099_x_03.asc)
	//[CDAT0] sample array Format: (M0004_aa_02.dat)
	if (foundcdat0) { //divert control flow: only handling special stuff; don't care to parse anything else from header
	  if (binarymode) { //stop immediately
	    break;
	  }
	  // asc gives one value per line in row order. p moves right and wraps to the next row with y
	  // decreasing. Example: with nCols 3, p starts at (-1,2); the first value goes to (0,2), and
	  // the fourth wraps to (0,1).
	  if (ascmode) {
	    p.x++;
	    if (p.x >= nCols) {
	      p.x = 0;
	      p.y--;
	    }
	    doPoint(p, Integer.parseInt(linebuf.trim()));
	  }
	  else if (isNumerical(linebuf)) {
	    // csv lines are tab-separated x, y, value, and y is flipped. Example: with dataSize 256, a
	    // file y of 0 is stored at 255. Lines not starting with a digit are skipped.
	    if (csvmode) {
	      StringTokenizer tabToken;
	      tabToken = new StringTokenizer(linebuf,"\t");
	      if (tabToken.countTokens() >= 3) {
		p.x = Integer.parseInt(tabToken.nextToken().trim());
		p.y = (dataSize-1) - Integer.parseInt(tabToken.nextToken().trim());
		doPoint(p, Integer.parseInt(tabToken.nextToken().trim()));
	      }
	    }
	  }
	  continue;
	}
	//now that's otherwise divert and ignore anything else after [CDAT0]
	if (!stringHasContents(linebuf)) continue;

	// Only the first two '=' tokens are used, so "a=b=c" gives key "a" and value "b".
	StringTokenizer keyVal = new StringTokenizer(linebuf,"=");
	if (keyVal.countTokens() >= 2) {
	  String key = keyVal.nextToken().trim();
	  String val = keyVal.nextToken().trim();
	  String molecularMetrology = "Molecular Metrology ";
	  if (key.equals("cmline0")) {
	    creationDate = new String(val);
	  }
	  else if (key.equals("realtime")) {
	    countingTime = new String(val);
	  }
	  else if (key.equals("mpafmt")) {
	    if (val.equals("csv")) {
	      csvmode = true;
	      filetype = molecularMetrology + "CSV File";
	    }
	    else if (val.equals("asc")) {
	      ascmode = true;
	      filetype = molecularMetrology + "Ascii File";
	    }
	    else if (val.equals("dat")) {
	      binarymode = true;
	      filetype = molecularMetrology + "Binary Data File";
	    }
	    else {
	      readError = "Unknown MPA format: " + val;
	      return false;
	    }
	  }
	}
	else if (!linebuf.substring(0,1).equals("[")) {
	  continue;
	}
	else {
	  // Characters 1 to 5 name the section. A line shorter than 6 characters throws
	  // IndexOutOfBoundsException, which the catch below turns into a header error.
	  String commandString = linebuf.substring(1,6);
	  if (commandString.equals("CDAT0")) {
	    foundcdat0 = true;
	    newDataArray();
	    if (ascmode) {
	      // asc filling starts one step left of the top row, so the first increment lands on (0,
	      // dataSize-1).
	      p.y = dataSize - 1;
	      p.x = -1;
	    }
	    else if (csvmode) {
	      // Every csv pixel is first stored as zero, so pixels the file does not list still exist.
	      for (p.x=0; p.x<dataSize; p.x++) {
		for (p.y=0; p.y<dataSize; p.y++) {
		  addNewPoint(p,0);
		}
	      }
	    }
	  }
	  else if (commandString.equals("DATA0")) {
	    //Get the data size
	    nRows = Integer.parseInt(linebuf.substring(7,linebuf.indexOf(']')).trim());
	    // The size is read from position 7 up to the first ']' and used for rows, columns and
	    // dataSize, so the image is treated as square.
	    nCols = nRows;
	    dataSize = nRows;
	    if (binarymode) {
	      // For binary files nothing after the size is needed, since the pixels follow as raw
	      // bytes.
	      break;
	    }
	  }
	}
      }
      catch (IndexOutOfBoundsException iobe) {
	readError = "Error reading file header, possibly corrupted";
	return false;
      }
      catch (NumberFormatException nfee) {
	readError = "Error reading file header, possibly corrupted";
	return false;
      }
    }

    return true;
  }


  private boolean isNumerical(String s)
  {
    // Only the first byte is checked, so a leading minus sign or any other non-digit makes the
    // line non-numerical.
    if (s==null) return false;
    if (s.length() < 1) return false;
    byte b[] = s.getBytes();
    switch ((int) b[0]) {
    case '1':
    case '2':
    case '3':
    case '4':
    case '5':
    case '6':
    case '7':
    case '8':
    case '9':
    case '0':
      return true;
    default:
      return false;
    }
  }

  private void doPoint(Point pp, int z)
  {
    //update progress as the data comes in
    if (((pp.x == 0) && ((pp.y % 50)==0))) {
      setProgressVal(5 + ((binaryProgressFraction-5) * (nCols - pp.y))/nCols);
    }
    addNewPoint(pp,z);
  }

  int mapInt(byte buffer[], int position)
  {
    return standardMapInt(buffer,position);
  }

  public boolean checkFileSize() { return true; }

  public boolean readBinary(DataInputStream unused)
  {
    if (!binarymode) return true;

    // The raster sits at the end of the file. Example: a 512-square image needs 1,048,576 bytes,
    // so a 1,050,000-byte file puts it at offset 1,424. A non-positive offset means the file
    // cannot hold a header plus the raster.
    int imageOffset = fileSize - BINARY_BYTES*dataSize*dataSize;

    if (imageOffset <= 0) {
      readError = BADFILE;
      return false;
    }

    if (!resetInputStreamPosition(imageOffset)) {
      readError = BADFILE;
      return false;
    }

    if (!readRaster(dataIn)) return false;

    Point p1 = new Point(); //temporary points
    Point p2 = new Point();

    // Rows y and nRows-1-y are swapped for the top half, in both the data and the stat arrays.
    // With an odd nRows the middle row stays put. This gives the downward y that the default
    // remarks describe.
    int xmax = nRows;
    int ymax = nRows/2;

    float oldval;
    dataExist = true;

    for (p1.y=0; p1.y<ymax; p1.y++) {
      for (p1.x=0; p1.x<xmax; p1.x++) {
	oldval = getPoint(p1);
	p2.setLocation(p1.x,(nRows - 1) - p1.y);
	putPoint(p1,getPoint(p2));
	putPoint(p2,oldval);
	oldval = getStatPoint(p1);
	putStatPoint(p1,getStatPoint(p2));
	putStatPoint(p2,oldval);
      }
    }

    return true;
  }


  public String formatInfoFile() { return "ds_fm_molmet.html"; }

  protected void finalize()
  {
    p = null;
    cleanup();
  }

}
