/*
 * Reads a text file of 2D scattering data in which each line holds qx, qy, a value and optionally
 * a statistical value, and places every point on a pixel grid. quickFormatCheck and readHeader
 * both use testFirstFewLines to check the header and set the shared row and column counts.
 * readHeader reads the file in chunks through readNextChunk and getNextLineToken, which carry a
 * partial line between chunks in lastPartReadString. A first pass estimates the beam center and
 * camera length from the largest q in each quadrant. A second pass maps each point to a pixel with
 * that geometry.
 */
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/** 
 * SqCsvQ class
 * Has methods for reading 2D scattering data from CSV-Q files.
 */


public class SqCsvQ extends SqFormat 
//===============================================================================================
{

  /**
   * Stored in readError when a chunk cannot be read or the text has no lines.
   */
  private static final String BADFILE = "Error reading file";
  /**
   * Largest number of bytes read per chunk; remainingFileSize drops by this amount after every
   * read, so it reaches zero or less once the whole file is consumed.
   */
  private static final int FILESIZECHUNK = 10000000;
  /**
   * Assigned to lambda and used to turn q values into scattering angles.
   */
  static final double CULAMBDA = 1.541838;
  /**
   * Assigned to detPixel; pixel distances are multiplied by it and divided by 10000 for the camera
   * length, matching the 10000.0/detPixel factor used when placing points.
   */
  private static final double DETPIXELSIZE = 75.0;
  private static final int BUFSIZE = 512;

  /**
   * Returns true without reading, because the text data is read inside readHeader.
   */
  public boolean readBinary(DataInputStream unusedDataIn) { 
    return true; 
  };


  public boolean readOverflow(DataInputStream in) { return true; }


  /**
   * Reads exactly BUFSIZE bytes, so a shorter file makes readFully throw, the exception is caught
   * and the check fails; otherwise the text goes to testFirstFewLines.
   */
  protected boolean quickFormatCheck()
  //----------------------------------------
  {
    // Reads file and makes sure it looks like it is the right format

    byte[] readbuffer = new byte[BUFSIZE];
    boolean couldBeGood = false;
    InputStream in = null;
    DataInputStream d = null;
    String readString=null;

    try {
      in = new FileInputStream(fname);
      if (in.available() >= 1) {
	d = new DataInputStream(in);
	d.readFully(readbuffer);
	readString = new String(readbuffer, "UTF8");
	readbuffer = null;
	couldBeGood = true;
      }
    }
    catch (IOException  | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e) {  }
    // Both streams are closed whether or not the read succeeded, and close errors are ignored.
    try {
      if (in != null)  in.close();
      if (d != null)  d.close();
    }
    catch (IOException e) {}


    if (!couldBeGood) return false;
      
    if (!testFirstFewLines(readString))  {
      return false;
    }
    return true;
  }

  /**
   * Accepts the text when its first line is "# 2D Dataset", also with one extra leading character,
   * and the next four lines give Rows and Columns of at least 2 each; nRows and nCols are set as a
   * side effect.
   */
  private boolean testFirstFewLines(String readString)
  //-----------------------------------------
  {
    StringTokenizer lineToken = new StringTokenizer(readString, "\n");
    if (lineToken.hasMoreTokens()) {
    }
    else {
      readError = BADFILE;
      return false;
    }
    String nextLine = null;

    nextLine = lineToken.nextToken().trim();
    String twod = new String("# 2D Dataset");
    
    if (nextLine == null)  return false;    
    if (nextLine.length() < 3) return false;
    if (!nextLine.equals(twod) && !nextLine.substring(1).equals(twod)) {
      return false;
    }
    
    // Get the number of rows and columns
    for (int i = 0; i < 4; i++) {
    	StringTokenizer thisToken = new StringTokenizer(lineToken.nextToken().trim(),":");
    	if (thisToken.countTokens() >= 2) {
    	  String thisRow = thisToken.nextToken().trim();
    	  if (thisRow.equals("# Rows")) nRows = Integer.parseInt(thisToken.nextToken().trim());
    	  else if (thisRow.equals("# Columns")) nCols = Integer.parseInt(thisToken.nextToken().trim()); 
    	}
    }
    
    if (nRows < 2) return false;    
    if (nCols < 2) return false;
    return true;
  }
  
  
  /**
   * Returns up to FILESIZECHUNK bytes as UTF-8 text, or null for a null stream, no bytes
   * available, or an I/O error, which also sets readError.
   */
  private String readNextChunk(DataInputStream in)
  //-----------------------------------------------
  {
    byte[] readbuffer = null;
    String readString = null;

    if (in == null) return null;
    try {
      int navailable = in.available();
      if (navailable <= 0) return null;
      if (navailable > FILESIZECHUNK) readbuffer = new byte[FILESIZECHUNK];
      else readbuffer = new byte[navailable];
      in.readFully(readbuffer);
      readString = new String(readbuffer, "UTF8");
      readbuffer = null;
    }
    catch (IOException e) { readError = BADFILE; return null; }

    return readString;
  }
  
  /**
   * Text from the last newline of the previous chunk onward, kept so that a line split between
   * chunks is rejoined.
   */
  private String lastPartReadString = null;


  /**
   * Example: chunk "a\nb\nc" gives tokens a and b and keeps "\nc"; the next chunk "d\ne" becomes
   * "\ncd\ne", gives token cd and keeps "\ne". A null argument marks end of input: the kept text
   * is tokenized and cleared, and null is returned once nothing is left.
   */
  private StringTokenizer getNextLineToken(String readString)
  //------------------------------------------------
  {

    if (readString == null) {
      readString = lastPartReadString;
      lastPartReadString = null;
      if (readString == null) return null;
      return new StringTokenizer(readString, "\n");
    }
    else {
      if (lastPartReadString != null) readString = lastPartReadString.concat(readString);
    }
    // Keep the trailing partial line for the next chunk
    int lastNewlineIndex =readString.lastIndexOf("\n");
    lastPartReadString = readString.substring(lastNewlineIndex);
    StringTokenizer newToken = new StringTokenizer(readString.substring(0, lastNewlineIndex), "\n");

    return newToken;

  }
  
  /**
   * Intersects the line through pixel pa with slope -qya/qxa and the line through pb with slope
   * -qyb/qxb, since pixel y grows opposite to qy; a zero qx makes a line vertical. Example:
   * pa=(0,0) with q=(-1,1) and pb=(100,0) with q=(1,1) meet at (50,50). When both qx are zero,
   * (0,0) is returned.
   */
  private Point2D.Double getIntersection(double qxa, double qya, Point pa, double qxb, double qyb, Point pb)
  //------------------------------------------------------------------------
  {
    Point2D.Double p = new Point2D.Double(0.0, 0.0);
    if (qxa == 0.0  &&  qxb == 0.0) return p;
    
    if (qxa == 0.0) {
      p.x = pa.x;
      p.y = pb.y +  (pb.x - pa.x) * qyb / qxb;
    }
    else if (qxb == 0.0) {
      p.x = pb.x;
      p.y = pa.y +  (pa.x - pb.x) * qya / qxa;
    }
    else {    
      p.x = (pa.y - pb.y - qyb * pb.x/qxb + qya * pa.x/qxa)/ (qya/qxa - qyb/qxb);
      p.y = pa.y +  (pa.x-p.x) * qya / qxa;
    }
    return p;
  }

  
    
  /**
   * The first pass assumes the largest-q point of each quadrant lies at an image corner, which
   * gives the center and camera length; the second pass reopens the file and maps every data line
   * to a pixel.
   */
  protected boolean readHeader(DataInputStream in)
  //------------------------------------------
  {
    boolean keepGoing;
    double qx, qy, qsq;

    int remainingFileSize = fileSize;

    String readString = readNextChunk(in);
    remainingFileSize -= FILESIZECHUNK;
    if (readString == null) return false;
    
    // Test this is the correct format
    if (!testFirstFewLines(readString)) return false;
    
    // Use the larger dimension as the data size
    if (nRows > nCols)  dataSize = nRows;
    else  dataSize = nCols;
    
    // Find the center of the pattern.  First need a line to start.
    StringTokenizer lineToken = getNextLineToken(readString);
    // The tokenizer starts at the header; the fifth line is the units line.
    if (lineToken.countTokens() < 5) return false;
    for (int i = 0; i < 4; i++) {
    	lineToken.nextToken();
    }
    double qfactor = 1.0;
    String xUnitsString = new StringTokenizer(lineToken.nextToken(), ",").nextToken().trim();
    // Values given in 1/nm are multiplied by 0.1, and every later q is scaled by the same factor.
    if (xUnitsString.equals("# Units: X [1/nm]")) qfactor = 0.1;
    qx = 0.0;
    qy = 0.0;
    keepGoing = true;
    double quadqsq[]= new double[5];
    double qxlim[] = new double[5];
    double qylim[] = new double[5];
    Point[] plim = new Point[5];
    for (int i = 0; i < 5; i++) {
    	// Starts below any real q squared, so the first point of a quadrant always replaces it; an
    	// empty quadrant keeps -1.
    	quadqsq[i] = -1.0;
    	qxlim[i] = 0.0;
    	qylim[i] = 0.0;
    }
    // Corners in pixel coordinates with y downward: quadrant 0 (qx and qy nonnegative) at top
    // right, then top left, bottom left and bottom right; index 4 repeats index 0 so the loop
    // below can pair quadrant 3 with quadrant 0.
    plim[0] = new Point(nCols,     0);
    plim[4] = new Point(nCols,     0);
    plim[1] = new Point(    0,     0);
    plim[2] = new Point(    0, nRows);
    plim[3] = new Point(nCols, nRows);
    int quadrant=0;
    while (keepGoing) {
    	// Refills when the tokens are used up and either bytes remain or a partial line is
    	// pending; the call with a null chunk flushes that last line.
    	if (!lineToken.hasMoreTokens()  &&  (remainingFileSize > 0  ||  lastPartReadString != null)) {
    		readString = readNextChunk(in);
    		remainingFileSize -= FILESIZECHUNK;
    		lineToken = getNextLineToken(readString);
    	}
    	if (lineToken == null)  keepGoing = false;
    	else if (!lineToken.hasMoreTokens()) keepGoing = false;
    	if (keepGoing) {
    		StringTokenizer nextLineToken = new StringTokenizer(lineToken.nextToken().trim(), ",");
    		if (nextLineToken.countTokens() > 2) {
    			qx = qfactor * parseDoubleWithNan(nextLineToken.nextToken().trim());
    			qy = qfactor * parseDoubleWithNan(nextLineToken.nextToken().trim());
    			qsq = qx * qx + qy * qy;
    			// Example: qx=-0.2 and qy=0.1 fall in quadrant 1; a zero qx or qy counts as
    			// nonnegative.
    			if (qx >= 0.0  &&  qy >= 0.0) quadrant = 0;
    			else if (qx < 0.0  &&  qy >= 0.0) quadrant = 1;
    			else if (qx < 0.0  &&  qy < 0.0) quadrant = 2;
    			else  quadrant = 3;
    			if (qsq > quadqsq[quadrant]) {
    				quadqsq[quadrant] = qsq;
    				qxlim[quadrant] = qx;
    				qylim[quadrant] = qy;
    			}
    		}
    	}
    }
    qxlim[4] = qxlim[0]; // This is the one to start with even that is wrong if we 
    qylim[4] = qylim[0]; // have detected the wrong quadrant.  Repeating it makes the algorithm work.
    fileXCenter = 0.0;
    fileYCenter = 0.0;
    // Each adjacent pair of corner lines gives one estimate of the center, and the four estimates
    // are averaged.
    for (int i = 0; i < 4; i++) {
    	Point2D pc = getIntersection(qxlim[i+1], qylim[i+1], plim[i+1], qxlim[i] ,qylim[i], plim[i]);
    	fileXCenter += pc.getX();
    	fileYCenter += pc.getY();
    }
    fileXCenter /= 4.0;
    fileYCenter /= 4.0;
    fileCenterReadIn = true;

    // Determine camera length
    lambda = CULAMBDA;
    detPixel = DETPIXELSIZE;
    double tki = 4.0 * Math.PI / lambda;
    int naverage = 0;
    cameraLength = 0.0;
    // From q = 4π sinθ/λ, θ = asin(qλ/4π), and the length is the corner's distance from the center
    // divided by tan(2θ). A quadrant that kept -1 gives NaN and a q of 0 gives 0, so neither
    // passes theta > 0 or counts in the average.
    for (int i = 0; i < 4; i++) {
    	double theta = Math.asin(Math.sqrt(quadqsq[i]) * lambda/(4.0 * Math.PI));
    	double dpx = plim[i].x-fileXCenter;
    	double dpy = plim[i].y-fileYCenter;
    	double dist = detPixel * Math.sqrt(dpx*dpx + dpy*dpy);
    	double len = 0.0;
    	if (theta > 0.0) {
    		len = dist/10000.0/Math.tan(2.0*theta);
    		cameraLength += len;
    		naverage++;
    	}
    }
    cameraLength /= naverage;

    // Reopen the file to read the data from the start
    InputStream fin = null;
    DataInputStream d = null;
    remainingFileSize = fileSize;
    try {
      fin = new FileInputStream(fname);
      if (fin.available() >= 1) {
    	  d = new DataInputStream(fin);
      }
    }
    catch (IOException | SecurityException | StringIndexOutOfBoundsException e) {  }


    try {
    // The second pass restarts from the beginning of the file.
    readString = readNextChunk(d);
    remainingFileSize -= FILESIZECHUNK;
    lineToken = getNextLineToken(readString);
    if (!newDataArray()) return false;
    addPadding();
    
    // Skips the five header lines that were checked in the first pass.
    for (int i = 0; i < 5; i++)  lineToken.nextToken();
    Point p = new  Point();
    float newDat = 0f;
    float newStatDat = 0f;
    keepGoing = true;
    while(keepGoing) {
      if (!lineToken.hasMoreTokens() &&  (remainingFileSize > 0  ||  lastPartReadString != null)) {
	readString = readNextChunk(d);
	remainingFileSize -= FILESIZECHUNK;
	lineToken = getNextLineToken(readString);
      }
      if (lineToken == null)  keepGoing = false;
      else if (!lineToken.hasMoreTokens()) keepGoing = false;
      if (keepGoing) {
    	  StringTokenizer nextLineToken = new StringTokenizer(lineToken.nextToken().trim(), ",");
    	  int nT = nextLineToken.countTokens();
    	  if (nT > 2) {
    		  qx = qfactor * parseDoubleWithNan(nextLineToken.nextToken().trim());
    		  qy = qfactor * parseDoubleWithNan(nextLineToken.nextToken().trim());
    		  // q/tki equals sinθ, so detrad is the radial pixel distance for this q; the point is
    		  // placed along (qx, -qy) from the center and rounded to the nearest pixel by
    		  // floor(0.5+x). A point with q of 0 keeps (xpad, ypad).
    		  double detrad, qval=Math.sqrt(qx*qx + qy*qy);
    		  p.x = xpad;
    		  p.y = ypad;
    		  if (qval > 0.0) {
    			  try {
    				  detrad = cameraLength*Math.tan(2.0*Math.asin(qval/tki))*10000.0/detPixel; //convert cm->pixels
    				  p.x = (int)Math.floor(0.5+fileXCenter + detrad*qx/qval);
    				  p.y = (int)Math.floor(0.5+fileYCenter - detrad*qy/qval);    
    			  } catch (ArithmeticException e) { }
    		  }
    		  newDat = (float) parseDoubleWithNan(nextLineToken.nextToken().trim());
    		  // A fourth field is passed on as the point's statistical value.
    		  if (nT > 3) {
    			  newStatDat = (float) parseDoubleWithNan(nextLineToken.nextToken().trim());
    			  addNewPoint(p, newDat, newStatDat);
    		  }
    		  else addNewPoint(p, newDat);
    	  }
      }
    }
    
    } finally {
    // Close the input files
    try {
      if (fin != null)  fin.close();
      if (d != null)  d.close();
    }
    catch (IOException e) {}
    }
    fin = null;
    d = null;
    // Clears the pending line so that a later read does not begin with text from this file.
    lastPartReadString = null;
    
    filetype="CSV-Q file";
    asciiData = true;
    
    return true;
  }


  /**
   * "NaN" becomes 0.0; any other text is parsed at float precision.
   */
  private double parseDoubleWithNan(String s)
  //---------------------------------------
  {
	  if (s.equals("NaN")) return 0.0;
	  return Float.parseFloat(s.trim());
  }


  int mapInt(byte[] buffer, int position) { return(standardMapInt(buffer,position)); }
  
  
  public boolean checkFileSize()  {  return true;  }
  
  public String formatInfoFile()  {  return "ds_fm_cvsq.html";  }
  
  /**
   * Calls cleanup when the object is collected.
   */
  protected void finalize() { cleanup(); }

}
// END OF SqCsvQ
