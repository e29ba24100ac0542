import java.io.DataInputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * SqEsrf reads files in European Synchrotron Radiation Facility
 * binary format
 */

public class SqEsrf extends SqFormat {
    /**
     * The header must close with '}' within this many bytes, scanned one byte at a time.
     */
    private final static int ESTIMATEDHEADERSIZE = 8192;
    private int binarySize=0;
    /** number of bytes of the file not yet read */
    private int remainingFileSize=0;

    /** 
     * override standard readBinary; do nothing
     */
    public boolean readBinary(DataInputStream dataIn)
    {
	return true;
    }

    /**
     * override standard readOverflow -- do nothing
     */
    public boolean readOverflow(DataInputStream in)
    {
	return true;
    }

    /** 
     * overrides standard FormatCheck -- always returns true
     */
    protected boolean quickFormatCheck()
    {
	// Any file is accepted here; the header scan in readNextHeader decides.
	return true;
    }

    protected boolean readHeader(DataInputStream in)
    {
	// for ESRF files, header preceeds each raster block.
	// we read in header, then raster blocks, and then
	// do it all over again if there is another frame
	remainingFileSize = fileSize;
	currentFrame = 0;
	nFrames = 1;
	boolean imageHasBeenRead = false;
	this.floatingPointData=true;
	this.disableNegativeDataCheck=true;
	BinaryFileReader bfr = new BinaryStreamingFileReader(in);
	// A remainder of 1023 bytes or fewer ends the loop, since it cannot hold another header.
	while (remainingFileSize > 1023) {
	    if (!readNextHeader(bfr))
		return false;
	    if (!checkFileParms())
		return false;
	    if (binarySize <= 0)
		return false;
	    // Every frame is taken as binarySize plus a 1024-byte header. For example, 2099200 /
	    // (1048576 + 1024) = 2 frames.
	    this.nFrames=fileSize/(binarySize+1024);
	    if (readAllImages) {
		if (!readSingleRaster(bfr,true)) 
		    return false;
		framesAlreadyRead=++currentFrame;
	    } else {
		if (currentFrame == whichImageToRead) {
		    if (!readSingleRaster(bfr,true))
			return false;
		    imageHasBeenRead = true;
		} else {
		    // Unwanted frames still pass through readSingleRaster, so the stream advances past
		    // their raster to the next header.
		    if (!readSingleRaster(bfr,false))
			return false;
		}
		currentFrame++;
	    }
	    remainingFileSize -= binarySize;
	}
	if (readAllImages) {
	    if (currentFrame > 1)
		remarks += "Added "+currentFrame+" images together\n";
	} else  {
	    if (!imageHasBeenRead) {
		readError = "Cannot read in image # "+whichImageToRead+
		    "; file only has "+currentFrame;
		if (currentFrame > 1)
		    readError += " images";
		else 
		    readError += " image";
		return false;
	    }
	    remarks += "Read in only image number "+whichImageToRead;
	}
	bfr.cleanup();
	bfr = null;
	return true;
    }

    /**
     * readNextHeader reads the header of the next frame and sets the
     * image parameters found in it.
     */
    private boolean readNextHeader(BinaryFileReader bfr)
    {
	String hdString;
	String key,val,linebuf;
	byte[] headbuffer = new byte[ESTIMATEDHEADERSIZE];
	int headersize = ESTIMATEDHEADERSIZE;
	byte b;
	int byteoffset=0;
	int startingIndex=0;
	compression="None";
	String prefixString=null;
	String suffixString=null;
	
	try {
	    //There may be some junk values preceeding the true header,
	    //so we read in the header and check for the { that signals the
	    //start of the header, and stop at the closing }.
	    readError = "Error reading file header, possibly corrupted";
	    for  (byteoffset=0; byteoffset<headersize; byteoffset++) {
		// The scan stops if it runs past the file size.
		if (byteoffset > fileSize)
		    return false;
		b = bfr.getByte();
		// Bytes up to and including '{' are stored but excluded by startingIndex when the string
		// is built.
		if (b == (byte) '{')
		    startingIndex = byteoffset;
		if (b == (byte) '}')
		    break;
		headbuffer[byteoffset]=b;
	    }
	    //Skip the byte following the header
	    bfr.getByte();
	    int headerStringLength = byteoffset - startingIndex - 1;
	    // If no '}' appears within 8192 bytes, the header fails.
	    if (byteoffset == headersize)
		return false;
	    hdString = new String(headbuffer,startingIndex+1,
				  headerStringLength,"UTF8");
	    remarks = "";
	    StringTokenizer st = new StringTokenizer(hdString,"\n");
	    while (st.hasMoreTokens()){
		linebuf = st.nextToken();
		// Splitting on '=' keeps only the text up to the next '=' in the value.
		StringTokenizer keyVal = new StringTokenizer(linebuf,"=");
		if (keyVal.countTokens() < 2)
		    continue;
		key = keyVal.nextToken().trim();
		val = keyVal.nextToken().trim();
		// check for comments in files
		int semiColonIndex = val.indexOf(';');
		// A ';' at index 0 is not treated as a comment.
		if (semiColonIndex > 0)
		    val = val.substring(0, semiColonIndex).trim();

		if (key.equals("ByteOrder")) {
		    // Any value other than HighByteFirst calls setEndian(true).
		    if (val.equals("HighByteFirst"))
			this.numFormat.setEndian(false);
		    else 
			this.numFormat.setEndian(true);
		} else if (key.equals("DataType")) {
		    if (val.equals("SignedInteger"))
			binaryIEEE=false;
		    else if (val.equals("UnsignedShort") ||
			     val.equals("UnsignedByte") ||
			     val.equals("UnsignedInteger") ||
			     val.equals("UnsignedLong")) {
			numFormat.setUnsigned(true);
			binaryIEEE=false;
		    } else if (val.equals("FloatValue")) {
			binaryIEEE=true;
		    } else if (val.equals("DoubleValue")) {
			binaryDouble=true;
		    } else {
			readError ="Cannot handle data of type "+val +
			    ", contact support";
			return false;
		    }
		} else if (key.equals("Dim_2")) {
		    // Dim_2 gives the rows and Dim_1 the columns.
		    this.nRows=Integer.parseInt(val);
		    if (!checkLen(nRows))
			return false;
		} else if (key.equals("Dim_1")) {
		    this.nCols=Integer.parseInt(val);
		    if (!checkLen(nCols))
			return false;
		} else if (key.equals("Size")) {
		    // only the first Size value found is used;
		    // EDF_BinarySize always overrides it
		    if (binarySize == 0)
			binarySize=Integer.parseInt(val);
		} else if (key.equals("EDF_BinarySize")) {
		    binarySize=Integer.parseInt(val);
		} else if (key.equals("count_time")||
			   key.equals("Exposure_sec")||
			   key.equals("ExposureTime")) {
		    // "Na" marks a missing time, which leaves countingTime unchanged.
		    if (!val.trim().equals("Na"))
			countingTime=new String(val.trim());
		} else if (key.equals("title")||key.equals("Title")) {
		    remarks += "Title = "+val+"\n";
		} else if (key.equals("Comment")) {
		    remarks +="Comment: "+val+"\n";
		} else if (key.equals("Temperature"))
		    remarks +="Temperature = "+val+" C"+"\n";
		else if (key.equals("Thickness")) 
		    remarks +="Thickness = "+val+"\n";
		else if (key.equals("Concentration")) 
		    remarks +="Concentration = "+val+"\n";
		else if (key.equals("Force")) 
		    remarks +="Force = "+val+"\n";
		else if (key.equals("Velocity")) 
		    remarks +="Velocity = "+val+"\n";
		else if (key.equals("Stretch")) 
		    remarks +="Stretch = "+val+"\n";
		else if (key.equals("Software")) {
		    progName = new String(val.trim());
		} else if (key.equals("SaxsDataVersion")) {
		    progName = "Saxs Data "+new String(val.trim());
		} else if (key.equals("Date")|| key.equals("time")||
			   key.equals("Time")||
			   key.equals("Experiment_date")) {
		    creationDate=new String(val.trim());
		} else if (key.equals("SampleName")) {
		    sampleNameString=val;
		} else if (key.equals("Center_1")) {
		    fileXCenter = getCenterVal(val) + xpad;	// later frames are not padded again
		} else if (key.equals("Center_2")) {
		    fileYCenter = getCenterVal(val) + ypad;
		} else if (key.equals("prefix")) {
		    prefixString = val;
		} else if (key.equals("suffix")) {
		    suffixString = val;
		} else if (key.equals("Psize_1")||key.equals("Psize_2")||
			   key.equals("PSize_1")||key.equals("PSize_2")) {
		    // Only the first space-separated token is parsed, so a unit suffix is dropped. For
		    // example, "7.5e-05 m" gives 75 microns.
		    String[] splitStrings = val.split(" ");
		    //convert pixel size from m to microns
		    detPixel = Double.parseDouble(splitStrings[0])*1e6;
		} else if (key.equals("SampleDistance")) {
		    String[] splitStrings = val.split(" ");
		    //convert camera length from m to cm
		    cameraLength = Double.parseDouble(splitStrings[0]) * 100;
		} else if (key.equals("WaveLength")) {
		    String[] splitStrings = val.split(" ");
		    //convert lambda from m to Angstroms
		    lambda = Double.parseDouble(splitStrings[0]) * 1e10;
		} else if (key.equals("Compression")) {
		    if (val.equals("NoSpecificValue")||val.equals("None"))
			compression="None";
		    else {
			readError = "Compression of type "+val+
			    " not yet supported";
			return false;
		    }
		}
	    }
	} catch (IOException e) {
	    return false;
	} catch (IndexOutOfBoundsException iobe) {
	    return false;
	} catch (NumberFormatException nfee) {
	    return false;
	} 
	if (nRows > 0 && nCols > 0) {
	    // Bytes per pixel comes from the raster size. For example, 1048576 / 512 / 512 = 4.
	    numFormat.setBytesPerPixel(binarySize/nRows/nCols);
	    if (prefixString != null && suffixString != null)
		origName=prefixString.trim() + suffixString.trim();
	    readError = null;
	    filetype = "ESRF data file";
	    // reduce remaining size remaining to be read by number of bytes we 
	    // have read
	    this.remainingFileSize -= (byteoffset+1);
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Only the text before the first space is parsed, as a float widened to double.
     */
    private double getCenterVal(String val)
    {
	int endline = val.indexOf(" ");
	String vval = val;
	if (endline > 0)
	    vval = val.substring(0,endline).trim();
	return Float.parseFloat(vval);
    }

    /**
     * mapInt for ESRF can be done with standard mapInt
     */
    int mapInt(byte[] buffer,int position)
    {
	return standardMapInt(buffer,position);
    }


    /** no file size check; always returns true */
    public boolean checkFileSize()
    {
	return true;
    }

    public String formatInfoFile()
    {
	return "ds_fm_esrf.html";
    }

    protected void finalize()
    {
	cleanup();
    }
}
