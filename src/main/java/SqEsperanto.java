/*
 * Reads images whose header is a fixed block of text lines followed by a raster. quickFormatCheck
 * opens the file by name and accepts it when the first 256-byte line begins with the marker word.
 * readHeader then reads 25 lines of 256 bytes each from the stream and dispatches on the first
 * space-separated token of each line. From these it fills the image size, pixel depth, exposure,
 * pixel size, wavelength, date and remarks fields inherited from SqFormat. readBinary then hands
 * the rest of the stream to the inherited raster reader. A short line, malformed number or missing
 * token fails the whole header with one generic message.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * class which reads Esperanto Raster Format files
 */

public class SqEsperanto extends SqFormat
{
    /**
     * Each header line is padded to this many bytes, so line i occupies bytes i*256 up to
     * (i+1)*256 of the header block.
     */
    private final static int HEADERLINESIZE=256;
    private final static int NUMHEADERLINES=25;
    private final static String EsperantoString="ESPERANTO";


    /**
     * reads in binary section, which will be sqRaster of image
     */
    public boolean readBinary(DataInputStream dataIn)
    {
	// Depends on readHeader having set nRows, nCols and 4 bytes per pixel.
	return readRaster(dataIn);
    }


    public boolean readOverflow(DataInputStream in)
    {
	return true;
    }


    /**
     * quick check returns true if the first nine characters of the
     * first header line are 'ESPERANTO'
     */
    protected boolean quickFormatCheck()
    {
	boolean couldBeGood=false;
	InputStream in=null; 
	DataInputStream dataStream = null;
	try{
	    in = new FileInputStream(fname);
	    // Files reporting fewer available bytes than one header line are rejected without reading.
	    if (in.available() >= HEADERLINESIZE)  {
		dataStream = new DataInputStream(in);
		byte[] tmpBuffer = new byte[HEADERLINESIZE];
		dataStream.readFully(tmpBuffer);
		String s = new String(tmpBuffer,"UTF8");
		if (s.substring(0,9).equals(EsperantoString))
		    couldBeGood = true;
	    }
	} catch (IOException e) {
        } catch (SecurityException e) {
        } catch (StringIndexOutOfBoundsException e) {
        } catch (ArrayIndexOutOfBoundsException e) {
	}
	// Both streams are closed whatever the check found; errors on closing are ignored.
	try {
	    if (in != null) in.close();
	    if (dataStream != null) dataStream.close();
	} catch (IOException e) {
	}
	return couldBeGood;
    }

    /**
     * reads in header from Esperanto Raster File
     * returns true if it seems to have been read OK
     */
    protected  boolean readHeader(DataInputStream in)
    {
	String hdString;
	String key,linebuf;
	// 256 * 25 = 6400 bytes, read in one piece before any parsing.
	int headersize = HEADERLINESIZE*NUMHEADERLINES;
	int i;
	byte[] headbuffer = new byte[headersize];

	try {
	    // readFully throws EOFException, an IOException, when fewer than 6400 bytes remain, which
	    // fails the header.
	    in.readFully(headbuffer);
	} catch (IOException e) {
	    readError =  "Error reading file header, possibly corrupted";
	    return false;
	}
	try {
	    hdString= new String(headbuffer,"UTF8");
	} catch (UnsupportedEncodingException uee) {
	    readError =  "Error reading file header, possibly corrupted";
	    return false;
	}

	String gridpattern,startingangles,endingangles;
	String alphaone,alphatwo,alphaonetwo,lengths,beta;
	String factor,montype,xpixelsize,ypixelsize,factordesc,xbString,ybString;
	int xBin,yBin;
	remarks = "";

	for (i=0; i<NUMHEADERLINES; i++) {
	    try {
		linebuf=hdString.substring(i*HEADERLINESIZE,
					   (i+1)*HEADERLINESIZE);
		
		if (linebuf==null)
		    return true;

		StringTokenizer keyVals = new StringTokenizer(linebuf," ");
		// Blank or single-word lines carry no value and are skipped.
		if (keyVals.countTokens() < 2)
		    continue;
		key = keyVals.nextToken().trim();
		// The first line must start with the marker word, or the file is treated as corrupted.
		if (i==0) {
		    if (!key.equals(EsperantoString)) {
			readError =  "Error reading file header, possibly corrupted";
			return false;
		    } 	
		}

		if (key.equals(EsperantoString)) {
		    filetype = appendIfPossible("","Esperanto Format 1"," " ,"\n");
		    
		} else if (key.equals("IMAGE")) {
		    // Token order is columns, rows, x binning, y binning, pixel type; "IMAGE 1024 512 1 1
		    // \"4BYTE_LONG\"" gives 1024 columns, 512 rows and 4-byte pixels.
		    nCols=Integer.parseInt(keyVals.nextToken().trim());
		    nRows=Integer.parseInt(keyVals.nextToken().trim());
		    // set binning parameters
		    xbString=keyVals.nextToken().trim();
		    ybString=keyVals.nextToken().trim();
		    xBin = Integer.parseInt(xbString);
		    yBin = Integer.parseInt(ybString);
		    if ((xBin != 1) || (yBin != 1)) {
			xbString = "x"+ybString;
		    }

		    // Only the quoted 4-byte long type is accepted; any other pixel type fails the header.
		    if (keyVals.nextToken().trim().equals("\"4BYTE_LONG\""))
			numFormat.setBytesPerPixel(4);
		    else {
			readError =  "Error reading file header, possibly corrupted";
			return false;
		    }
		} else if (key.equals("SPECIAL_CCD_1")) {
		    remarks=appendIfPossible(remarks,"Gain = ",
					     keyVals.nextToken().trim()," " +
					     "electrons/ADU\n");
		} else if (key.equals("SPECIAL_CCD_2")) {
		} else if (key.equals("SPECIAL_CCD_3")) {
		} else if (key.equals("SPECIAL_CCD_4")) {
		} else if (key.equals("SPECIAL_CCD_5")) {
		} else if (key.equals("TIME")) {
		    countingTime=keyVals.nextToken().trim()+" sec";
		} else if (key.equals("MONITOR") || key.equals("ABSTORUN")) {
		} else if (key.equals("PIXELSIZE")) {
		    xpixelsize=keyVals.nextToken().trim();
		    ypixelsize=keyVals.nextToken().trim();
		    // The first pixel size is scaled by 1000, so 0.06 becomes 60.
		    detPixel=1000.0*Double.parseDouble(xpixelsize);
		    remarks=appendIfPossible(remarks,"X Pixel Size = ",
					     xpixelsize,"\n");
		    remarks=appendIfPossible(remarks,"Y Pixel Size = ",
					     ypixelsize,"\n");
		} else if (key.equals("TIMESTAMP")) {

		    // The offset skips the keyword at the start of the line; the rest of the padded line
		    // is kept with quotes removed.
		    creationDate=removeQuotes(linebuf,10);
		} else if (key.equals("GRIDPATTERN")) {
		    gridpattern=removeQuotes(linebuf,12);
		    remarks=appendIfPossible(remarks,
					     "Grid Pattern File = ",
					     gridpattern,"\n");
		} else if (key.equals("STARTANGLESINDEG")) {
		    startingangles=removeQuotes(linebuf,16);
		    remarks=appendIfPossible(remarks,
					     "Goniometer Starting Angle = ",
					     startingangles,"\n");
		} else if (key.equals("ENDANGLESINDEG")) {
		    endingangles=removeQuotes(linebuf,14);
		    remarks=appendIfPossible(remarks,
					     "Goniometer Ending Angle = ",
					     endingangles,"\n");
		} else if (key.equals("GONIOMODEL_1")) {
		} else if (key.equals("GONIOMODEL_2")) {
		} else if (key.equals("WAVELENGTH")) {
		    // Four tokens are required; a missing one throws NoSuchElementException and fails the
		    // header.
		    alphaone=keyVals.nextToken().trim();
		    alphatwo=keyVals.nextToken().trim();
		    alphaonetwo=keyVals.nextToken().trim();
		    beta=keyVals.nextToken().trim();
		    lengths=" Alpha1 = "+alphaone+" Alpha2 = "+
			alphatwo+" Alpha12 = "+alphaonetwo+" Beta = "+beta;
		    // Only the third value is used as the wavelength; "WAVELENGTH 1.5406 1.5444 1.5418
		    // 1.3922" gives lambda 1.5418.
		    lambda = Float.parseFloat(alphaonetwo);
		    remarks=appendIfPossible(remarks,"Wavelengths: ",
					     lengths,"\n");
		    remarks=appendIfPossible(remarks,"Wavelength Used = ",
					     alphaonetwo,"\n");
		} else if (key.equals("MONOCHROMATOR")) {
		    factor=keyVals.nextToken().trim();
		    montype=keyVals.nextToken().trim();
		    // A synchrotron source reports its factor as prepolarization; any other type reports
		    // it as a D-value.
		    if (montype.equals("SYNCHROTRON"))
			factordesc=montype+" Prepolarization = "+factor;
		    else
			factordesc=montype+" D-value = "+factor;
		    remarks=appendIfPossible(remarks,"Monochromator type = ",
					     factordesc,"\n");
		} else if (key.equals("HISTORY")) {
		    String history=removeQuotes(linebuf,8);
		    remarks=appendIfPossible(remarks,
					     "Image Processing History = ",
					     history,"\n");
		}
	    } catch (IndexOutOfBoundsException iobe) {
		// Any of these three exceptions aborts the whole header rather than skipping the bad line.
		readError = "Error reading file header, possibly corrupted";
		return false;
	    } catch (NumberFormatException nfee) {
		readError = "Error reading file header, possibly corrupted";
		return false;
	    } catch (NoSuchElementException nsee) {
		readError = "Error reading file header, possibly corrupted";
		return false;
	    } 
	}
	// Keys not matched above are ignored, so unknown lines do not cause a failure.
	return true;
    }


    /**
     * Returns the text from startindex to the end of the line with every double quote removed; an
     * index past the line end throws IndexOutOfBoundsException, which readHeader catches.
     */
    private String removeQuotes(String startString,int startindex)
    {
	// remove all quotes from the rest of the line
	return startString.substring(startindex).replace("\"", "");
    }


    /**
     * mapInt for Esperanto can be done with standard mapInt
     */
    int mapInt(byte[] buffer,int position)
    {
	// Delegates to the inherited standardMapInt decoder.
	return standardMapInt(buffer,position);
    }


    /** no file size check; always returns true */
    public boolean checkFileSize()
    {
	return true;
    }

    public String formatInfoFile()
    {
	// Returns the name of an HTML page for this format.
	return "ds_fm_esperanto.html";
    }

    protected void finalize()
    {
	// Releases inherited resources through cleanup when the object is collected.
	cleanup();
    }
}
