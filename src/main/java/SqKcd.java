import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * <br>
 * <br>
 * This class contains code to read a Bruker-Nonius
 * KappaCCD detector file.
 */
public class SqKcd extends SqFormat {

	/** Size of buffer to read in initial part of file, where header is located */
	private static final int HEADBUFSIZ=4100;
	
	/** K alpha 1 wavelength parameter */
	private double alpha1 = -1;
	
	/** K alpha 2 wavelength parameter */
	private double alpha2 = -1;
	
	/** K alpha 1 / K alpha 2 intensity ratio */
	private double oneTwoRatio=-1;
	
	// Methods
	public boolean readBinary(DataInputStream dataIn) {
	
		if(packedBytes>0) {
			if(!readPackedBinary(dataIn))
			    return false;
		}
		else {
			if(!readRaster(dataIn))
			    return false;
		}
        return true;
	}
	
	public boolean readOverflow(DataInputStream in) {
		
		return true;
		
	}
	
	protected boolean quickFormatCheck() {
		
		return true;
		
	}

	protected boolean readHeader(DataInputStream in) {
		
		// Pixel data starts right after the fixed 4100-byte header, so later reads skip exactly
		// this many bytes.
		headBufferSeek = HEADBUFSIZ;
		byte[] headbuffer = new byte[HEADBUFSIZ];
		int  nrepeat = 0;
		int  nreadout = 0;
		String hdString;
		// Reset so a header without a "Number of repeats" line is rejected by the frame-count
		// check below.
		nFrames = 0;
        // Stays 1 unless the data type names a "u" size; the frame seek distance below uses this
        // value.
        int bytePerPixel = 1;
		
		// Read the image header. If this fails, it is not one of our files
		try{ in.readFully(headbuffer); }
		    catch(IOException e) { 
		    	readError="Error reading file header, possibly corrupted";
		        return false;
		    }
		    
		// This buffer is (supposedly) a series of lines of text.
		// First lets try to make a string out of it...
		try{ hdString = new String(headbuffer, "UTF8");}
		    catch(UnsupportedEncodingException uee) {
		        readError="Error reading file header, possibly corrupted";
		        return false;
		    }
		    
		// Start with the assumption that everything noted here
		// is to be taken verbatim. Anything else gets relegated
		// to the remarks.
		remarks="";
		    
		// Now go through it, line by line, looking for significant items
        StringTokenizer st = new StringTokenizer(hdString,"\n");
        compression = "None";
        
        try {
		    while (st.hasMoreTokens()) {
		    	String linebuf = st.nextToken();
		        StringTokenizer keyVal= new StringTokenizer(linebuf,"=");
		        // Lines with no '=' or nothing after it are skipped. Text after a second '=' is
		        // dropped from the value.
		        if(keyVal.countTokens() < 2)
		            continue;
		        String key = keyVal.nextToken().trim();
		        String val = keyVal.nextToken().trim();
		        if(key.equals("Date"))
		            creationDate=val;
		        else if(key.equals("Data type")) {
		        	// 'u' is tested before 'w', so a value containing both is read as an unpacked
		        	// raster.
		        	int uindex = val.indexOf('u');
		        	int windex = val.indexOf('w');
		        	if(uindex >= 0)	{
		        		String uString = val.substring(uindex+1).trim();
		        		// Bits to bytes, e.g. "u16" gives 16/8 = 2. Any non-numeric text after the
		        		// 'u' rejects the whole header.
		        		bytePerPixel = Integer.parseInt(uString)/8 ;
		                numFormat.setBytesPerPixel(bytePerPixel);
		        		allowedToSeek = true;
		        	}
		        	else if(windex >= 0) {
		        		// Everything after the header is treated as packed data, and readBinary
		        		// takes the packed path whenever this is above zero.
		        		packedBytes = fileSize - HEADBUFSIZ;
		        		compression = "Packed in CCP4 Format";
		        		numFormat.setBytesPerPixel(2);
		        		// Packed frames have no fixed byte length, so frames are not located by
		        		// seeking.
		        		allowedToSeek = false;
		        	}
		        }
		        else if(key.equals("X dimension")) {		        	
		            nCols=Integer.parseInt(val.trim());
		        }
		        else if(key.equals("Y dimension")) {		        	
		            nRows=Integer.parseInt(val.trim());
		        }
		        else if(key.equals("Number of repeats")) {		        	
		            nrepeat=Integer.parseInt(val.trim());
		            // The first frame plus its repeats, e.g. 3 repeats gives 4 frames.
		            nFrames = 1+nrepeat;
		        }
		        else if(key.equals("Number of readouts")) {
		        	nreadout=Integer.parseInt(val.trim());
		            // Reports the repeat and frame counts only if the repeats line came earlier in
		            // the header; otherwise it shows 0.
		            remarks=remarks.concat((nrepeat)+" repeats and "
		            		                +nreadout
		            		                +" readouts gives "
		            		                +(nFrames)
		            		                +" total saved frames\n");
		        }
		        else if(key.equals("pixel X-size (um)")||key.equals("pixel Y-size (um)"))
		            detPixel=Double.parseDouble(val.trim());
		        else if(key.equals("Exposure time"))
		        	countingTime=val.trim()+" seconds";
		        else if(key.equals("Alpha1"))
		        	alpha1=Double.parseDouble(val.trim());
		        else if(key.equals("Alpha2"))
		        	alpha2=Double.parseDouble(val.trim());
		        else if(key.equals("Alpha1/Alpha2 ratio"))
		        	oneTwoRatio=Double.parseDouble(val.trim());
		        else if(key.equals("Dx start"))
		        	cameraLength=Double.parseDouble(val.trim())/10.0;
		        else if(key.equals("Target material"))
		        	targetTypeString=val.trim();
		        else if(key.equals("HV voltage"))
		        	voltageValueString=val.trim()+ " kV";
		        else if(key.equals("MA current"))
		        	amperageValueString=val.trim()+" mA";
		        else if(key.equals("ID"))
		        	userNameString = val.trim();
		        else if(key.equals("Detector ID"))
		        	detDesc=key+" "+val.trim();
		        else if(key.equals("Integration time")||
		        		key.equals("Beam catcher diameter")||
		        		key.equals("Detector gain (ADU/count)")||
		        		key.equals("Beam catcher distance")||
		        		key.equals("Polarisation direction")) 
		            remarks =remarks.concat(linebuf+"\n");
		    }
        }
       
        catch(IndexOutOfBoundsException iobe) {
        	readError="Error reading file header, possibly corrupted";
        	return false;
        }
        
        catch(NumberFormatException nfee){
        	readError="Error reading file header, possibly corrupted";
        	return false;
        }
        
        // If both K alphas and ratio supplied, compute wavelength.
        // If not, leave it unchanged
        if(alpha1>0. && alpha2>0. && oneTwoRatio > 0.) {
        	// Ratio-weighted mean of the two lines, e.g. ratio 2, 1.5406 and 1.5444 gives 4.6256/3
        	// ≈ 1.5419.
        	lambda = (oneTwoRatio*alpha1+alpha2)/(1.+oneTwoRatio);
        }
        
	    // Calculate seek distance between frames
	    frameSeek=nRows*nCols*bytePerPixel;
	    
	    // If we didn't find nframe info, give up!
	    if(nFrames <= 0) {
	      	readError="Error reading file header, possibly corrupted";
	        return false;	
	    }
	    
	    filetype = "Bruker-Nonius Kcd CCD file";
		
		return true;
	}

	int mapInt(byte[] buffer, int position) 
	{
		return standardMapInt(buffer, position);
	}
	
	public boolean checkFileSize() {
		return true;
	}
	
	public String formatInfoFile() {
		return new String("ds_fm_kcd.html");
	}

/** Finalize any open resources.*/
 protected void finalize() {
	 cleanup();
 }
 

}
