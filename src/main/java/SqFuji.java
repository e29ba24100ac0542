import java.awt.Point;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
* 	SqFuji is an extension of SqFormat for unscrambling the Fuji
* 	Image Plate format.  The file suffix must be either .img (the data file)
*	or .inf (the header file).  If .img is entered, the .inf file with
*	the same prefix is located and read first.  If the .inf file with
*	the same prefix cannot be located, reasonable guesses are made
*	for nRows, nCols, resolution
*/
public class SqFuji extends SqFormat
{private int xresolution = 100, yresolution = 100;
/**
 * These defaults stand when no .inf file is read.
 */
private int pixelDepth = 16;	
private int numberOfBytes = 2;
private int pixelSensitivity = 30000;
private String imageFileNamefromInf;
private String imageFileNamefromDialog;
private float pixelLatitude = (float)5.;
private boolean infFileExists = false;

public boolean readBinary(DataInputStream dataIn)
	{binaryProgressFraction = 50;
	finalProgressFraction = 85;
	int intermediateProgressFraction = 65;
	if (!readRaster(dataIn)) return false;
	setProgressVal(binaryProgressFraction);
	// The lookup table has one entry per possible raw value: 256 for one-byte pixels, 65536 for
	// two.
	int powerArraySize = 256;
	if (numberOfBytes>1) powerArraySize = 65536;
	int divideTerm = powerArraySize-1;
	//bad form for profiles here; these are arbitrary
	double prefactor = 1000*(xresolution*yresolution/10000.)*(4000./pixelSensitivity)/
					Math.pow(10., pixelLatitude/2.);
	float[] convarray = new float[powerArraySize]; //fewer operations in array	
	for (int i=0; i<powerArraySize; i++)
		convarray[i] = (float)(prefactor*Math.pow(10., ((double)pixelLatitude*i)/divideTerm));

	setProgressVal(intermediateProgressFraction);
	Point p = new Point();
	for (p.y=0; p.y<dataSize; p.y++) //screen of nCols etc in rest should be ok
		{for (p.x=0; p.x<dataSize; p.x++)
		    {int k = (int)detData.getPoint(p);
			// A raw value outside the table aborts the whole read.
			if (k>=powerArraySize || k<0)
				{readError = "Bad data format";
				return false;
				}		    
		    detData.putPoint(p, convarray[k]);
			}//end for p.x	
		// Progress is updated every 100 rows, moving from the intermediate to the final fraction.
		if (p.y%100==0)	setProgressVal(intermediateProgressFraction + 
			((finalProgressFraction - intermediateProgressFraction)*p.y)/dataSize);
		}//end for p.y
	String periodNewLine = ".\n";
	if (infFileExists)
	{remarks = "Read IP parameters from .inf file.\n";
	if (!imageFileNamefromInf.equals(imageFileNamefromDialog))
		remarks = remarks.concat("Warning:   image file name in .inf file = "+imageFileNamefromInf + "\n    "+
			"does not agree with .img file read.\n");
	}
	else remarks = "No .inf file; guessed at IP parameters.\n";
	remarks = remarks.concat("Resolution = ");
	remarks = remarks.concat(integerFormat(xresolution) + " X " + 
		integerFormat(yresolution) + periodNewLine);
	remarks = remarks.concat("Pixel depth = "+integerFormat(pixelDepth)+periodNewLine);
	remarks = remarks.concat("Sensitivity = "+integerFormat(pixelSensitivity)+periodNewLine);
	remarks = remarks.concat("Latitude = "+doubleFormat((double)pixelLatitude,2)+periodNewLine);
	
	return true;
	}//end readBinary

public boolean readOverflow(DataInputStream dataIn) {return true;}

private int startLine = 0;
private int endLine = 0;

protected boolean quickFormatCheck()
	//if we can recognize the file type w/o opening, this would be the
	//place to do so; the format is recognized by .inf or .img suffix
	{return true;}	
	
protected boolean readHeader(DataInputStream in)
	{nRows = -1;
	nCols = -1;
	int dotIndex = fname.lastIndexOf('.');	
	String prefixName = fname;	
	String suffixName = null;	
	String sufstr = " suffix for Fuji file; this is neither a .inf nor a .img file";
	String nosufString = ("No" + sufstr);			
	// A dot in position 0, or no dot at all, is treated as having no suffix.
	if (dotIndex<fname.length() && dotIndex>0)
		{prefixName = fname.substring(0,dotIndex);
		suffixName = fname.substring(dotIndex+1);
		// Directory is stripped so the name can be compared with the one stored in the .inf file.
		char sep = (System.getProperty("file.separator")).charAt(0);
		int sind = prefixName.lastIndexOf(sep);
		imageFileNamefromDialog = prefixName.substring(sind+1);
		}
	else 
		{readError = nosufString;
		return false;
		}
	if (suffixName==null || prefixName==null)
		{readError = nosufString;
		return false;
		}
	//next get geometry from inf file -- both method (.inf or .img file) lead
	//to readInfFile call
	if (suffixName.equals("inf"))//read inf file + reopen .img file
		{if (!readInfFile(in)) return false;
		if (!closeInputStream()) return false;
		fname = prefixName + ".img";
		if (!openInputStream())
			{readError = "Could not open .img file";
			return false;
			}
		}
	else if (suffixName.equals("img"))
		{//first save the dataIn, fileSize values for the .img file
		// Opening the .inf file replaces the stream and file size, so the .img values are saved
		// and restored afterwards.
		DataInputStream trueImageStream = dataIn;
		int trueFileSize = fileSize;
		//next see if we can open the .inf file with the same prefix/directory
		String infFileName = prefixName + ".inf";				
		if (openInputStream(infFileName))//get stream and stem(directory etc.)
			{//now read values into this object
			// A failed .inf read is not fatal here; whatever was parsed stays, and the size check
			// below decides.
			readInfFile(dataIn);
			closeInputStream(dataIn, infFileName);
			} 
		//now reconstruct .img file related quantities			
		dataIn = trueImageStream;
		fileSize = trueFileSize;		
		}
	else
		{readError="Bad"+sufstr;
		return false;
		}		
	// When the header disagrees with the real file size, only the listed plate sizes are accepted;
	// any other size fails.
	int believedFileSize = nRows * nCols * numberOfBytes;
	if (fileSize != believedFileSize)
		{if (fileSize == 2560*2048*2)
			{nRows=2560; nCols=2048; numberOfBytes = 2;}
		else if (fileSize == 24073400)
			{nRows=2560; nCols=4700;}
		else if (fileSize == 2500*2000*2)
			{nRows=2500; nCols=2000; numberOfBytes=2; }
		else
			{readError = "Incorrect File Size";
			return false;
			}
		}
	numFormat.setBytesPerPixel(numberOfBytes);
    numFormat.setEndian(false);
	filetype = "Fuji Image Plate Format";
	compression = "None";
	// Set because readBinary() replaces each raw value with a float from the lookup table.
	floatingPointData = true;
	return true;
	}//end readHeader() 
	
private boolean readInfFile(DataInputStream in)
	{byte[] readbuffer = new byte[fileSize];
	String readString;
	String linebuf;
	String badfile = "Error reading .inf file";
	try {in.readFully(readbuffer);}
	catch (IOException e) {readError=badfile; return false;} 		
	try {readString = new String(readbuffer, "UTF8");
		readbuffer = null;}
	catch (UnsupportedEncodingException uee)
		{readError = badfile; return false;}
	try
		{//reset buffer offsets			
		// Offsets are shared fields used by getNextLine(), so they must restart for each file.
		startLine = 0;
		endLine = 0;			
		//format is parameter name followed by value
		linebuf = getNextLine(readString); //should be BAS_IMAGE_FILE
		// The first line must be exactly BAS_IMAGE_FILE.
		if (!linebuf.equals("BAS_IMAGE_FILE"))
			{readError = ".inf file not really a BAS Image File";
			return false;
			}
		imageFileNamefromInf = getNextLine(readString); //IP Filename  .img
		if (imageFileNamefromInf==null)
			{readError = "No image file name in .inf file";
			return false;
			}
		origName = imageFileNamefromInf;
		linebuf = getNextLine(readString);//serial number
		linebuf = getNextLine(readString);//xresolution
		xresolution = Integer.parseInt(linebuf);
		linebuf = getNextLine(readString);//yresolution
		yresolution = Integer.parseInt(linebuf);
		if (xresolution < 0 || yresolution < 0)
			{readError = badfile;
			return false;
			}		
		// E.g. resolutions 100 and 50 give sqrt(5000) ≈ 70.7.
		detPixel = Math.sqrt(xresolution*yresolution); //geometric mean
		linebuf = getNextLine(readString);//pixeldepth
		pixelDepth = Integer.parseInt(linebuf);
		// Only 8- and 16-bit depths are accepted, giving 1 or 2 bytes per pixel.
		if (pixelDepth == 8) numberOfBytes = 1;
		else if (pixelDepth == 16) numberOfBytes = 2;
		else
			{readError = "illegal pixel depth" + pixelDepth;
			return false;
			}
		linebuf = getNextLine(readString);//nCols
		nCols = Integer.parseInt(linebuf);
		linebuf = getNextLine(readString);//nRows
		nRows = Integer.parseInt(linebuf);
		linebuf = getNextLine(readString);//pixel sens			
		pixelSensitivity = Integer.parseInt(linebuf);
		if (nCols < 0 || nRows < 0 || pixelSensitivity < 0)
			{readError = badfile;
			return false;
			}		
		linebuf = getNextLine(readString);//pixel lat
		pixelLatitude = Float.parseFloat(linebuf);
		linebuf = getNextLine(readString);//creation date
		creationDate = linebuf;		
		}//end try for readString
			catch (NullPointerException e) 
		{readError = badfile; return false;}
		catch (NumberFormatException nfee)
			{readError = badfile; return false;}
	// Set only after every field has parsed, so a partial read leaves it false.
	infFileExists = true;
	return true;
	}//end readInfFile()
	
/**
 * Lines end at the next \r, or at \n if there is none. E.g. "A\r\nB\r\n" gives "A", then "\nB"
 * trimmed to "B". A last line with no terminator returns null.
 */
private String getNextLine(String inputString)
//with each call to getNextLine(), offset is updated 
//to point to beginning of next line at end of current line.
		{try 
			{endLine = inputString.indexOf('\r', startLine);
			if (endLine<0) endLine = inputString.indexOf('\n', startLine);
			if (endLine<0) return null;
			if (endLine<startLine) return null;//trouble
			String linebuf = inputString.substring(startLine,endLine).trim();	
			startLine = endLine + 1;
			return linebuf;
			}//end try
		catch (NullPointerException e) 
			{return null;}
		}//end getNextLine

int mapInt(byte[] buffer, int position) 
	{return standardMapInt(buffer,position);}
	
public boolean checkFileSize()
	{return true;}              

public String formatInfoFile()
	{return "ds_fm_fuji.html";}

boolean cleandone = false;
protected void finalize()
	{cleanup();}
}
