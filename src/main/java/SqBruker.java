/*
 * Reads detector images stored as a fixed-width text header of 80-character KEY:value lines,
 * followed by a raster and then overflow records. readHeader walks the header blocks and fills
 * inherited fields along with the counters in this class that later decide how overflow data is
 * read. The FORMAT number chooses between 16-byte ASCII overflow records and binary
 * underflow/overflow tables. readOverflow has to run after the header and raster have been read,
 * because it seeks past both using nHeader, nRows, nCols and the bytes per pixel taken from the
 * header. Both overflow paths finish in checkAddBaseline, which rescales the image using the
 * header's LINEAR coefficients and baseline. quickFormatCheck looks only at the first 512 bytes to
 * decide whether a file could be in this format.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Format reader for one file layout; it relies on the inherited image buffers, padding, dimensions
 * and error string, and sets them while reading the header and overflow.
 */
public class SqBruker extends SqFormat {

    //number of primary header blocks
    private int nHeader = 1;

    //format number indicating whether overflows are ascii or binary
    private int formatNumber;

    //header key of the format line
    private String  formatString = "FORMAT";

    //size of buffer for reading header
    private static final int HEADBUFSIZ = 2560;

    //size of buffer for reading file
    private static final int BUFSIZE = 512;

    //size of overflow records
    private static final int OVERSIZE = 16;

    //size of each header line
    private static final int LINEBUFSIZ = 80;

    //number of header lines in each header block
    private static final int NLINE = 32;


    /**
     * Set from FORMAT: 100 means binary tables, 86 means ASCII 16-byte records; readOverflow
     * branches on it.
     */
    private boolean binaryOverflow = false; //indicates binary overflow

    //number of underflow points
    private int nUnderFlow = 0;
    //number of 2-byte overflow points
    private int nTwoByteOverflow = 0;
    //number of 4-byte overflow points
    private int nFourByteOverflow = 0;

    //number of bytes in underflow points
    private int underFlowBytesPerPixel = 1;

    //baseline
    private int baseline = 0;

    //linear coefficients
    private double linearCoefficient = 1.0;
    /**
     * Together with linearCoefficient this forms the LINEAR scaling; the defaults 1.0 and 0.0 with
     * a zero baseline mean checkAddBaseline leaves the data unchanged.
     */
    private double constantCoefficient = 0.0;

    //distance from sample to face
    private double sampleToFace = -1.;

    //distance from face to grid
    private double faceToGrid = 0.0;

    /**
     * Raster reading is the same as in the inherited reader, so this only delegates to readRaster.
     */
    public boolean readBinary(DataInputStream in){
        return readRaster(in);
    }
    
    // Overflow data starts right after the header blocks and the raster,
    // so the file pointer is repositioned there first.
    public boolean readOverflow(DataInputStream in){
        
        //first reset file pointer
        int offset = nHeader*HEADBUFSIZ +
        nRows*nCols * numFormat.getBytesPerPixel();
        if (!resetInputStreamPosition(offset))
            return false;
        in = dataIn;
        if (binaryOverflow) return readBinaryOverflow(in);
        else
            return readAsciiOverflow(in);
    }
    
    /**
     * Each record is 16 bytes: the pixel value is in characters 0 to 8 and the linear pixel index
     * is in the remaining 7; numOverflow records are read in order and any I/O or number error
     * stops reading with readError set.
     */
    public boolean readAsciiOverflow(DataInputStream in){
        
        byte[] overBuffer = new byte[OVERSIZE];
        Point p = new Point();
        
        //Read ascii overflow data
        for (int n=0; n<numOverflow; n++){
            try{ in.readFully(overBuffer);
            } catch (IOException e){
                readError = "Cannot read overflow data, possibly corrupted";
                return false;
            }
            String overString = new String(overBuffer);
            int datapoint, position;
            try{
                // Surrounding spaces are trimmed before parsing, so right-aligned numbers in the
                // fixed-width fields parse correctly.
                datapoint = Integer.parseInt(
                                overString.substring(0,9).trim());
                position = Integer.parseInt(overString.substring(9).trim());
            } catch (NumberFormatException nfee) {
                readError = "Cannot read overflow data, possibly corrupted";
                return false;
            }
            if (position<0 || position>=dataSize*dataSize) {
                readError = " overflow indices outside range";
                return false;
            }
            // The linear index is row-major. Example: position 1030 with nCols 512 gives row j = 2
            // and column i = 1030 - 1024 = 6, and padding then shifts it into the padded buffer.
            int j = position/nCols;
            int i = position - j*nCols;
            p.setLocation(i + xpad, j + ypad);
            // The value goes into both the image and the statistics buffers so they stay
            // consistent.
            detData.putPoint(p, datapoint);
            detStat.putPoint(p, datapoint);
        }
        // Scaling runs after every overflow value is in place, so substituted values are rescaled
        // as well.
        checkAddBaseline();

        //return success
        return true;
    }
    
    
    /**
     * Three tables follow the raster in this order: underflow, 2-byte overflow, 4-byte overflow.
     * Each table is padded to a 16-byte boundary, and entries are consumed in raster order as
     * marker pixels are met.
     */
    public boolean readBinaryOverflow(DataInputStream in){
        
        //starting new block -- get arrays of under and overflow points.
        int[] underFlowArray = grabArray(nUnderFlow, underFlowBytesPerPixel, in);
        // grabArray also returns null for a count of zero, so null is only treated as a failure
        // when entries were expected.
        if (nUnderFlow>0 && underFlowArray==null) return false;
        int[] twoByteOverflowArray = grabArray(nTwoByteOverflow, 2, in);
        if (nTwoByteOverflow>0 && twoByteOverflowArray==null) return false;
        int[] fourByteOverflowArray = grabArray(nFourByteOverflow, 4, in);
        if (nFourByteOverflow>0 && fourByteOverflowArray==null) return false;
        
        //points to overflow points and overflow arrays
        int underindex = 0;
        int twobyteindex = 0;
        int fourbyteindex = 0;
        
        //now read the image and fill in under and overflow points
        Point p = new Point();
        for (p.y=ypad; p.y<dataSize-ypad; p.y++){
            for (p.x=xpad; p.x<dataSize-xpad; p.x++){
                // The stored value is rounded to the nearest integer before it is compared with
                // the marker values 255, 65535 and 0.
                int val = (int) (detData.getPoint(p)+0.5);
                // The checks are chained: a 255 pixel takes the next 2-byte entry, and if that
                // entry is 65535 it then takes the next 4-byte entry. Example: raster 255, 2-byte
                // entry 65535, 4-byte entry 70000 gives 70000.
                if (nTwoByteOverflow>0 && val==255){
                    // Running out of table entries before all marker pixels are replaced means the
                    // counts in the header do not match the data, so reading stops.
                    if (twobyteindex>=nTwoByteOverflow) {
                        readError = "Cannot read overflow data, possibly corrupted";
                        return false;
                    }
                    val = twoByteOverflowArray[twobyteindex++];
                }
                if (nFourByteOverflow>0 && val==65535){
                    if (fourbyteindex>=nFourByteOverflow) {
                        readError = "Cannot read overflow data, possibly corrupted";
                        return false;
                    }
                    val = fourByteOverflowArray[fourbyteindex++];
                }
                // This comes last so a zero pixel that was not replaced by an overflow entry takes
                // the next underflow entry.
                if (nUnderFlow>0 && val==0){
                    if (underindex>=nUnderFlow) {
                        readError = "Cannot read overflow data, possibly corrupted";
                        return false;
                    }
                    val = underFlowArray[underindex++];
                }
                if (val != -1) val += baseline; //add baseline to all but true under flows
                // Every pixel is rewritten, including ones that were not markers, so the baseline
                // offset reaches the whole image.
                addNewPoint(p, val);
            }
        }
        checkAddBaseline();
        return true;
    }

    /**
     * Returns immediately when the scaling is the identity. A linear factor within 0.001 of 0.1
     * with no constant is stored as a float to keep tenths, for example 1234 with baseline 0
     * becomes 123.4. Any other combination is truncated to int, for example linear 2, constant 5,
     * value 100, baseline 64 gives 2*100 + 5 - 64 = 141.
     */
    private void checkAddBaseline(){
        if (linearCoefficient==1.0 && constantCoefficient==0.0 && 
            baseline==0) return;
        
        //Data in 0.1 count/pixel format.  Just scale to count/pixel
        boolean near0pt1 = false;
        if (Math.abs(linearCoefficient-0.1)<0.001 && 
            constantCoefficient == 0.0) near0pt1 = true;
        
        Point p = new Point();
        for (p.y=ypad; p.y<dataSize-ypad; p.y++){
            for (p.x=xpad; p.x<dataSize-xpad; p.x++){
                if (near0pt1) {
                    addNewPoint(p, (float) (0.1*detData.getPoint(p)-baseline)); 
                } else {
                    addNewPoint(p, (int) 
                      (linearCoefficient*detData.getPoint(p)+constantCoefficient-baseline));
                }
            }
        }
    }
    
    /**
     * Reads nitems values of npixels bytes each from a block rounded up to 16 bytes, and returns
     * null when the count is zero or a read or sanity check fails.
     */
    private int[] grabArray(int nitems, int npixels, DataInputStream in){
        if (nitems>0){
            // Computed in long so a large count cannot overflow int. Example: 5 entries of 2 bytes
            // is 10 bytes, which rounds up to 16; 9 entries of 2 bytes is 18 bytes, which rounds
            // up to 32.
            long bufferLength = (((long) nitems*npixels+OVERSIZE-1)/OVERSIZE)*OVERSIZE;
            // A table cannot hold more entries than there are pixels, and the Java array must fit
            // within an int size.
            if (npixels<=0 || nitems>(long) nRows*nCols ||
                bufferLength>Integer.MAX_VALUE){
                readError = "Cannot read overflow data, possibly corrupted";
                return null;
            }
            // The padding bytes are read so the stream lands at the start of the next table, but
            // they are never converted.
            int array[] = new int[nitems];
            int bufferSize = (int) bufferLength;
            byte bufferByte[] = new byte[bufferSize];
            try{ in.readFully(bufferByte);
            } catch (IOException e){
                readError = "Cannot read overflow data, possibly corrupted";
                return null;
            }
            //initialize the numFormat object to convert bytes to integers
            SqNumFormat arraywNumberFormat = new SqNumFormat();
            arraywNumberFormat.setBytesPerPixel(npixels);
            for (int i=0; i<nitems; i++){
                array[i] = arraywNumberFormat.byteToInt(bufferByte, 
                    npixels*i);
            }
            return array;
        }else{ 
            return null;
        }
    }
    
    
    //quick check of the header keys at fixed positions
    protected boolean quickFormatCheck(){
        
        // Any exception, or a file shorter than 512 bytes, leaves this false.
        boolean couldBeGood = false;
        InputStream in=null;
        DataInputStream d=null;
        try {
            //create input stream
            in = new FileInputStream(fname);
            // available() is used as the size test; 512 bytes covers the three key positions at
            // offsets 0, 80 and 160.
            if (in.available()>=BUFSIZE) {
                d=new DataInputStream(in);
                
                //read first 512 bytes of file
                byte tmpBuffer[] = new byte[BUFSIZE];
                d.readFully(tmpBuffer);
                String s = new String(tmpBuffer, "UTF8");
                
                //check format and version numbers
                if (s.substring(0,6).equals(formatString) && 
                    s.substring(80,87).equals("VERSION") &&
                    s.substring(160,167).equals("HDRBLKS"))
                    couldBeGood = true;
            }
            
        } catch (IOException ie) { // inability to read is not format-specific
            couldBeGood = false;
        } catch (SecurityException se) {
            couldBeGood = false;
        } catch (StringIndexOutOfBoundsException ie) {
            couldBeGood = false;
        } catch (ArrayIndexOutOfBoundsException ie) {
            couldBeGood = false;
        } 
        // close DataInputStream and base stream.      
        try {
            // Closing happens outside the try so it runs whether or not the check succeeded; close
            // errors are ignored.
            if (in!=null) in.close();
            if (d!=null) d.close();
        } catch (IOException e) {
        }
        return couldBeGood;
    }


    /**
     * Reads nHeader blocks of 2560 bytes as 32 lines of 80 characters each. Every line with a
     * colon is split into key and value and matched against known keys to fill this class's and
     * inherited fields. Any parse or index error returns false with readError set; otherwise it
     * builds the filetype text and remarks.
     */
    protected boolean readHeader(DataInputStream in){
        
        byte headbuffer[] = new byte[HEADBUFSIZ];
        int versionNumber = 0;
        String sampleName = null;
        String targetType = null;
        String darkFile = null;
        String dataFileType = null;
        String correctionFile = null;
        String warpFile = null;
        String siteName = null;
        String modelName = null;
        remarks = "";
        boolean foundFirstTitleLine = false;
        
        // nHeader is re-read on every iteration, so a HDRBLKS value found in block 0 decides how
        // many blocks follow.
        for (int j=0; j<nHeader; j++){
            
            try{ in.readFully(headbuffer);
            } catch (IOException e){
                readError = "Error reading file header, possibly corrupted";
                return false;
            }
            
            String hdString;
            try{
                hdString = new String(headbuffer, "UTF8");
            }catch (UnsupportedEncodingException uee){
                readError = "Error reading file header, possibly corrupted";
                return false;
            }
            
            //check first line
            if (j==0){
                // Only the first block has to start with the three fixed keys; later blocks are
                // parsed line by line without this check.
                if (!hdString.substring(0,6).equals(formatString) ||
                    !hdString.substring(80,87).equals("VERSION") ||
                    !hdString.substring(160,167).equals("HDRBLKS")){
                    readError = "Error reading file header, possibly corrupted";
                    return false;
                }
            }
            
            //now extract information from each header line
            for (int i=0; i<NLINE; i++){
                try {
                    String linebuf = hdString.substring(i*LINEBUFSIZ, (i+1)*
                        LINEBUFSIZ);
                    if (linebuf == null) break;
                    // Only the text up to the second colon becomes the value, so keys whose values
                    // contain colons reparse the whole line with filenameFromLine.
                    StringTokenizer keyVal = new StringTokenizer(linebuf, ":");
                    if (keyVal.countTokens()<2) continue;
                    
                    String key = keyVal.nextToken().trim();
                    String val = keyVal.nextToken().trim();

                    if (key.equals(formatString)){
                        formatNumber = Integer.parseInt(val);
                        switch (formatNumber){
                            case 100: binaryOverflow = true; break;
                            case 86: binaryOverflow = false; break;
                            default:
                              readError = "Error reading file header, possibly corrupted";
                              return false;
                        }   
                        continue;
                    }
                    if (key.equals("TITLE")) {
                        //look for a title for this file
                        if (!foundFirstTitleLine)
                            appendToRemarks("Title: ", val);
                        foundFirstTitleLine = true;
                        continue;
                    }
                    if (key.equals("HDRBLKS")) {
                        nHeader = Integer.parseInt(val);
                        // HDRBLKS counts 512-byte blocks, and each read here is 5 of them.
                        // Example: 15 gives nHeader 3, so three 2560-byte blocks are read.
                        nHeader /= 5;
                        continue;
                    }
                    if (key.equals("MINIMUM")) {
                        minimumValue = Integer.parseInt(val);
                        continue;
                    }
                    if (key.equals("MAXIMUM")) {
                        maximumValue = Integer.parseInt(val);
                        continue;
                    }
                    if (key.equals("NPIXELB")) {
                        StringTokenizer pixelToken = new StringTokenizer(val, " ");
                        int nPixelToken = pixelToken.countTokens();
                        // The first token is the raster's bytes per pixel; an optional second
                        // token is the underflow entry width.
                        numFormat.setBytesPerPixel(
                            Integer.parseInt(pixelToken.nextToken().trim()));
                        if (nPixelToken >= 2){
                            underFlowBytesPerPixel = 
                                Integer.parseInt(pixelToken.nextToken().trim());                        }
                        continue;
                    }
                    if (key.equals("NOVERFL")) {
                        StringTokenizer overflowToken = new StringTokenizer(val, " ");
                        int nOverflowToken = overflowToken.countTokens();
                        // One token is a plain overflow count for ASCII records. Three or more
                        // give underflow, 2-byte and 4-byte counts. Example: "10 3 1" sets
                        // nUnderFlow 10 and numOverflow 10 + 3 + 1 = 14. A non-positive underflow
                        // count is left out of the total.
                        if (nOverflowToken == 1)
                            numOverflow = Integer.parseInt(val);
                        else if (nOverflowToken >= 3){
                            numOverflow = 0;
                            nUnderFlow =     
                                Integer.parseInt(overflowToken.nextToken().trim());
                            if (nUnderFlow > 0) numOverflow = nUnderFlow;
                            String twoByte = overflowToken.nextToken().trim();
                            nTwoByteOverflow = Integer.parseInt(twoByte);
                            String fourByte = overflowToken.nextToken().trim();
                            nFourByteOverflow = Integer.parseInt(fourByte);
                            numOverflow += nTwoByteOverflow + nFourByteOverflow;
                            overflowDescriptionString = twoByte + 
                                " 2-byte overflow points, " + fourByte + 
                                " 4-byte overflow points";
                            if (nUnderFlow > 0) overflowDescriptionString = 
                                overflowDescriptionString.concat(", " +
                                nUnderFlow + " 2-byte underflow points");
                        }
                        continue;
                    }
                    if (key.equals("NEXP")) {
                        StringTokenizer baselineToken = new StringTokenizer(val, " ");
                        int nBaselineToken = baselineToken.countTokens();
                        // Needs at least three tokens: the exposure count, a skipped token, and
                        // the baseline. Example: "1 0 64" sets baseline 64 and adds no remark,
                        // because the count is not above 1.
                        if (nBaselineToken >= 3){
                            String nexpString = baselineToken.nextToken().trim();
                            if (Integer.parseInt(nexpString) > 1){
                                appendToRemarks("Number of Exposures =  ", nexpString);
                            }
                            baselineToken.nextToken(); //plusminus
                            baseline = Integer.parseInt(baselineToken.nextToken().trim());
                        }
                        continue;
                    }
                    if (key.equals("NOVER64")) {
                        StringTokenizer over64token = new StringTokenizer(val, " ");
                        if (over64token.countTokens() < 1) continue;
                        String overString = over64token.nextToken().trim();
                        // A remark is added only when at least one saturated pixel is reported.
                        if (Integer.parseInt(overString) >=1)
                            appendToRemarks("Number of Saturated Pixels =  ", 
                                overString);
                        continue;
                    }
                    if (key.equals("CENTER")) {
                        StringTokenizer centerToken = new StringTokenizer(val, " ");
                        if (centerToken.countTokens() < 2) continue;
                        fileXCenter = Float.parseFloat(centerToken.nextToken().trim());
                        fileYCenter = Float.parseFloat(centerToken.nextToken().trim());
                        continue;
                    }
                    if (key.equals("VERSION")) {
                        versionNumber = Integer.parseInt(val);
                        continue;
                    }
                    if (key.equals("FILENAM")) {
                        // Parsed from the whole line so that colons inside a path or a time are
                        // kept.
                        origName = filenameFromLine(linebuf);
                        continue;
                    }
                    if (key.equals("CREATED")) {
                        creationDate = filenameFromLine(linebuf);
                        continue;
                    }
                    if (key.equals("PROGRAM")) {
                        progName = new String(val);
                        continue;
                    }
                    if (key.equals("USER")) {
                        userNameString = new String(val);
                        continue;
                    }
                    if (key.equals("SAMPLE")) {
                        sampleNameString = new String(val);
                        continue;
                    }
                    if (key.equals("DETTYPE")) {

                        StringTokenizer detectorToken = new StringTokenizer(val, " ");
                        int nDetectorToken = detectorToken.countTokens();
                        detDesc = detectorToken.nextToken();
                        
                        // The table gives a default pixels per cm for known detector names;
                        // unknown names keep 1.0 unless the line supplies a value.
                        double pixelspercm = 1.0;
                        if (detDesc.equals("MULTIWIRE")) pixelspercm = 47.5;
                        else if (detDesc.equals("CCD-PXL-2K")) pixelspercm = 56.02;
                        else if (detDesc.equals("CCD-PXL-ARR")) pixelspercm = 32.0;
                        else if (detDesc.equals("CCD-PXL-L6500N") || 
                            detDesc.equals("CCD-PXL-L6500F") ||
                            detDesc.equals("CCD-PXL-KAF1500")) pixelspercm = 51.2;
                        else if (detDesc.equals("CCD-PXL-L6000"))  pixelspercm = 56.02;
                        else if (detDesc.equals("CCD-PXL-KAF2") ||
                            detDesc.equals("CCD-PXL-KAF") ||
                            detDesc.equals("CCD-PXL-MSPD")  ||
                            detDesc.equals("CCD-PXL"))  pixelspercm = 81.92;
                        else if (detDesc.equals("CCD-LDI"))   pixelspercm = 83.333;
                        else if (detDesc.equals("PXC-VANTEC"))  pixelspercm = 36.765;
                        
                        //pixels/cm given in some header formats
                        //CMTOGRID value is also given in some formats.  If so, 
                        //assume that it applies to distance to phosphor (i.e.,
                        //in addition to value given in "DISTANC" description)
                        if (nDetectorToken > 1){
                            
                            //look for detector dependent subvalues
                            String newLine = linebuf.substring(8);
                            // The first 8 characters are the key and its colon, so the tokens here
                            // are the detector name followed by up to two extra values.
                            StringTokenizer newLineToken = new StringTokenizer(newLine, " ");
                            int newLineTokenCount = newLineToken.countTokens();

                            // At most the tokens at positions 1 and 2 are examined, after skipping
                            // the detector name.
                            for (int ntoken=0; ntoken<3 && ntoken<newLineTokenCount &&
                                ntoken<newLineTokenCount; ntoken++){
                                String subval = newLineToken.nextToken().trim();
                                if (ntoken==0) continue; //already have detector type
                                StringTokenizer subValToken = new StringTokenizer(subval, ":");
                                // Tagged values may come in either position. Untagged values are
                                // read by position: the first is pixels per cm and the second is
                                // added to the face-to-grid distance.
                                if (subValToken.countTokens()>1){
                                    String subsubkey = subValToken.nextToken().trim();
                                    String subsubval = subValToken.nextToken().trim();
                                    if (subsubkey.equals("CMTOGRID")){
                                        faceToGrid += Double.parseDouble(subsubval.trim());
                                    } else if (subsubkey.equals("PIXPERCM")){
                                        pixelspercm = Double.parseDouble(subsubval.trim());
                                    }
                                    
                                //no keywords, just numerical values
                                } else {
                                    if (ntoken==1){
                                        pixelspercm = Double.parseDouble(subval.trim());
                                    } else {
                                        faceToGrid += Double.parseDouble(subval.trim());
                                    }
                                }
                            }
                        }
                        // Converts pixels per cm to micrometres per pixel, since 1 cm is 10000
                        // micrometres. Example: 81.92 pixels per cm gives about 122.07.
                        detPixel = 10000. / pixelspercm;
                        continue;
                    }
                    
                    if (key.equals("TYPE")) {
                        dataFileType = new String(val);
                        continue;
                    }
                    if (key.equals("TARGET")) {
                        targetTypeString = new String(val);
                        continue;
                    }
                    if (key.equals("DARK")) {
                        darkFile = filenameFromLine(linebuf);
                        continue;
                    }
                    if (key.equals("CUMULAT")) {
                        // Unit suffixes are added here, so these inherited strings hold display
                        // text rather than numbers.
                        countingTime = new String(val) + " sec";
                        continue;
                    }
                    if (key.equals("SOURCEK")) {
                        voltageValueString = new String(val) + " kV";
                        continue;
                    }
                    if (key.equals("SOURCEM")) {
                        amperageValueString = new String(val) + " mA";
                        continue;
                    }
                    if (key.equals("FILTER")) {
                        filterString = new String(val);
                        continue;
                    }
                    if (key.equals("CORRECT")) {
                        correctionFile = new String(val);
                        continue;
                    }
                    if (key.equals("WARPFIL")) {
                        warpFile = new String(val);
                        continue;
                    }
                    if (key.equals("SITE")) {
                        siteName = new String(val);
                        continue;
                    }
                    if (key.equals("MODEL")) {
                        modelName = new String(val);
                        continue;
                    }
                    if (key.equals("DISTANC")) {
                        StringTokenizer distanceToken = new StringTokenizer(val, " ");
                        int nDistanceToken = distanceToken.countTokens();
                        if (nDistanceToken >= 1)
                            sampleToFace = Double.parseDouble(distanceToken.nextToken().trim());
                        if (nDistanceToken >= 2)
                            faceToGrid += Double.parseDouble(distanceToken.nextToken().trim());
                        continue;
                    }
                    if (key.equals("LINEAR")) {
                        StringTokenizer linearToken = new StringTokenizer(val, " ");
                        // Both coefficients are replaced only when both are present; otherwise the
                        // identity defaults stay in place.
                        if (linearToken.countTokens()>=2){
                            linearCoefficient = Double.parseDouble(linearToken.nextToken().trim());
                            constantCoefficient = Double.parseDouble(linearToken.nextToken().trim());
                        }
                        continue;
                    }
                    if (key.equals("WAVELEN")) {
                        StringTokenizer waveToken = new StringTokenizer(val, " ");
                        if (waveToken.countTokens()<1) continue;
                        lambda = Float.parseFloat(waveToken.nextToken().trim());
                        continue;
                    }
                    if (key.equals("NROWS")) {
                        StringTokenizer rowToken = new StringTokenizer(val, " ");
                        // The dimensions are validated by checkLen as soon as they are parsed, and
                        // the whole header read fails if it rejects them.
                        nRows =  Integer.parseInt(rowToken.nextToken().trim());
                        if (!checkLen(nRows)) return false;
                        continue;
                    }
                    if (key.equals("NCOLS")) {
                        StringTokenizer colToken = new StringTokenizer(val, " ");
                        nCols =  Integer.parseInt(colToken.nextToken().trim());
                        if (!checkLen(nCols)) return false;
                        continue;
                    }
                } catch (IndexOutOfBoundsException iobe){
                    readError = "Error reading file header, possibly corrupted";
                    return false;
                } catch (NumberFormatException nfee){
                    readError = "Error reading file header, possibly corrupted";
                    return false;    
                }
            }
        }
        
        // Example: DISTANC "6.0 0.8" with no DETTYPE offset gives cameraLength 6.8. When no
        // positive distance was read, cameraLength is left as it was.
        if (sampleToFace>0.) cameraLength = sampleToFace+faceToGrid;

        // The format is always reported as uncompressed.
        compression = "None";

        //fill various string values
        filetype = appendIfPossible("Bruker-Siemens format for wire, CCD," 
            + " VANTEC detectors,\n   version "
            + versionNumber+", format number "+formatNumber,
            ", Data type = ", dataFileType, "\n");
        appendToRemarks("Sample Name = ", sampleName);
        appendToRemarks("Site = ", siteName);
        appendToRemarks("Model = ", modelName);
        if (faceToGrid != 0.) appendToRemarks("Face to grid/phosphor distance = ", 
            doubleFormat(faceToGrid, 2));
        appendToRemarks("Dark Current File = ", darkFile);
        appendToRemarks("Correction File = ", correctionFile);
        appendToRemarks("Unwarping File = ", warpFile);
        appendToRemarks("Target Type = ", targetType);
        appendToRemarks("Dark File = ", darkFile);
        return true;
    }
    
    //Bruker data uses the standard integer mapping
    int mapInt(byte[] buffer, int position){
        // Delegates to the inherited standard byte-to-int mapping.
        return standardMapInt(buffer, position);
    }

    /**
     * Reports every file size as acceptable.
     */
    public boolean checkFileSize() {
        return true;
    }
    
    /**
     * Rejoins every colon-separated part after the key, restoring single colons between them.
     * Example: "FILENAM:C:\data\x" gives "C:\data\x". Parts are not trimmed, and repeated colons
     * collapse because the tokenizer skips empty tokens. Returns null when the line has no colon.
     */
    private String filenameFromLine(String currentLine){
        StringTokenizer stringToken = new StringTokenizer(currentLine, ":");
        int nStringTokens = stringToken.countTokens();
        if (nStringTokens < 2) return null;
        stringToken.nextToken(); //get rid of first header
        String fileName = new String("");
        for (int idt=1; idt<nStringTokens; idt++){
            //interior colons are apparently not escaped, so append them
            //as needed
            fileName = fileName.concat(stringToken.nextToken());
            if (idt<nStringTokens-1) fileName = fileName.concat(":");
        }
        return fileName;
    }

    public String formatInfoFile(){
        // Names the help page for this format.
        return "ds_fm_bruksiem.html";
    }

    //release resources when finalize is called by the garbage collector
    protected void finalize(){
        // Resources are released through the inherited cleanup when the object is collected.
        cleanup();
    }
}
