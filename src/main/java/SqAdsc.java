/*
 * Reads SMV-format detector frames (ADSC, Brandeis, Pilatus) into the fields inherited from
 * SqFormat. quickFormatCheck only tests whether the first byte of a full 512-byte block is "{".
 * readHeader parses "KEY=value" entries split on ";" and newline across nHeader blocks, filling
 * the number format, image size, beam centre, wavelength and descriptive strings. readBinary then
 * hands pixel reading to readRaster. nHeader is shared between passes: it starts at 1 and is
 * rewritten by HEADER_BYTES while the first block is parsed, which lengthens the header loop.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
This class extends SqFormat to read ADSC or Brandeis detector files
in SMV format.<br><br>

*/
public class SqAdsc extends SqFormat {
	
	/**
	 * Size of one header block; files shorter than this fail quickFormatCheck.
	 */
	private final static int HEADBUFSIZ = 512;
	
	/**
	 * Header block count; starts at 1 so the first block can be read, then HEADER_BYTES resets it,
	 * and the loop condition re-reads it on each pass.
	 */
	private int nHeader = 1;
	/**
	 * Stays 0 when the header has no DETECTOR_SN; it is appended to detDesc either way.
	 */
	private int detectorSN = 0;
	
	/**
	Creates class which is extension of SqFormat to read ADSC detector frames.
	*/
	public SqAdsc () { 
	}

/**
Reads an ADSC binary frame from the specified stream.
*/

	public boolean readBinary (DataInputStream dataIn) { 
		return readRaster (dataIn);

	}

  // overflow data is not used for this format
  public boolean readOverflow (DataInputStream dataIn) {
    // Reports success without reading anything, so the overflow step never fails for this format.
    return true;
  }
	
	
	/**
	Quickly checks whether the file starts with "{".
	@return	true if the file could be of this format
	*/

	protected boolean quickFormatCheck () {

	boolean couldBeGood = false;		
	InputStream in = null;
	DataInputStream dataIn = null;

	try{
		in = new FileInputStream (fname);
		// A file shorter than one header block is rejected before any bytes are read.
		if (in.available () >= HEADBUFSIZ){
			dataIn = new DataInputStream (in);
			byte tmpBuffer[] = new byte[HEADBUFSIZ];
			dataIn.readFully (tmpBuffer);
			// Looks at file for "{" at start
			String s = new String(tmpBuffer, "UTF8");
			if (s.substring(0,1).equals("{")) couldBeGood = true;
			}
	} catch (IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e){}
		try{
			if (in != null) in.close ();
			if (dataIn != null) dataIn.close ();
			
		} catch (IOException e){}
	return couldBeGood;
	}
	
	
	
	/**
	Reads the header (512 byte blocks) into this instance of SqFormat <br>
	@param	in	pointer to DataInputStream.
	*/

	protected boolean readHeader (DataInputStream in) {

		byte headbuffer[] = new byte[HEADBUFSIZ];
		
		double xPhysicalUnits = -1;
		double yPhysicalUnits = -1;
		
		detDesc = "";
		
		for (int i=0 ; i<nHeader ; i++){
			try{
			in.readFully(headbuffer);
			} catch (IOException e){
				readError = "Error reading file header, possibly corrupted";
				return false;
			}
			
			String hdString;
			try{
				hdString = new String(headbuffer, "UTF8");
				if (i == 0 && !hdString.substring(0,1).equals("{")) {
					readError = "Error reading file header, possibly corrupted";
					return false;
				}
				// strip off first line so as not to confuse things
				if (i == 0) hdString = hdString.substring (hdString.indexOf("\n"));
				} catch (java.io.UnsupportedEncodingException uee) { 
				readError = "Error reading file header, possibly corrupted";
					return false;
				} catch (StringIndexOutOfBoundsException soie)	{
					readError = "Error reading file header, possibly corrupted";
					return false;
				}
			
			// Each "KEY=value;" entry becomes one token; tokens without "=" are skipped below, and
			// only the text before a second "=" is kept as the value.
			java.util.StringTokenizer st = new java.util.StringTokenizer (hdString, ";\n");
			if (i == 0) remarks = "";
			while (st.hasMoreTokens()){
				String linebuf = st.nextToken();

				java.util.StringTokenizer stLine = new java.util.StringTokenizer (linebuf, "=");
				if (stLine.countTokens() < 2) continue;

				try{
					String token = stLine.nextToken().trim();
					String valString = stLine.nextToken ().trim();
					
					
					
					if (token == null || valString == null) continue;

					// Integer division by the block size, e.g. 1024 gives 2, so one more block is
					// read.
					if (token.equals("HEADER_BYTES")) nHeader = Integer.parseInt (valString)/HEADBUFSIZ;
					else if (token.equals("COMPRESSION")){
  					  if (!valString.equals("None")){
					      readError = "Unrecognized c "+valString;
				          return false;					  
					  }
					} else if (token.equals("BYTE_ORDER")){
						// Any value other than "little_endian" selects big-endian.
						if (valString.equals("little_endian")) numFormat.setEndian(true);
						else numFormat.setEndian(false);
					} else if (token.equals("DETECTOR_TYPE")){
						detDesc = detDesc.concat("Detector Type = "+valString+" ");
					} else if (token.equals("PILT_DETECTOR_IDENTIFICATION")){
						detDesc = detDesc.concat(valString+" ");
					} else if (token.equals("TYPE") || token.equals("Data_type")){
						if (valString.equals("unsigned_short")) {
							numFormat.setBytesPerPixel (2);
							numFormat.setUnsigned (true);
						} else if (valString.equals("long int")){
							   numFormat.setBytesPerPixel (4);
							   // leave signed
						} else {
						readError = "Unrecognized data type "+valString;
					      return false;						
						
						}
					} else if (token.equals("SIZE2")){
						// SIZE2 gives rows and SIZE1 gives columns; a failed checkLen aborts the
						// whole header.
						nRows = Integer.parseInt (valString);
						if (!checkLen (nRows)) return false;
					} else if (token.equals("SIZE1")){
						nCols = Integer.parseInt (valString);
						if (!checkLen (nCols)) return false;
					} else if (token.equals("DETECTOR_SN")){
						detectorSN = Integer.parseInt (valString);			
					} else if (token.equals("DATE")){
						creationDate = valString;
					} else if (token.equals("DTREK_DATE_TIME")){
  					  creationDate = valString;
  					} else if (token.equals("FILENAME")){
  						origName = valString;
					} else if (token.equals("TIME")){
						// Stored as text, e.g. "1.5" becomes "1.5 seconds".
						float countTime = Float.parseFloat(valString);
						countingTime = countTime + " seconds";					
					} else if (token.equals("OSC_RANGE")){
					    remarks = remarks.concat ("Oscillation Range = "+valString)+"\n";
					} else if (token.equals("PHI")){
					    remarks = remarks.concat ("Phi = "+valString+"\n");
					} else if (token.equals("OSC_START")){
					    remarks = remarks.concat ("Oscillation Start = "+valString+"\n");
					} else if (token.equals("AXIS")){
					    remarks = remarks.concat ("Axis = "+valString+"\n");
  					} else if (token.equals("WAVELENGTH") || token.equals("SCAN_WAVELENGTH")){
						lambda = Float.parseFloat(valString);
					} else if (token.equals("CCD_IMAGE_SATURATION")){
						saturationString = valString;
					} else if (token.equals("BEAM_CENTER_X")){
					    xPhysicalUnits = Double.parseDouble (valString);
					} else if (token.equals("BEAM_CENTER_Y")){
					    yPhysicalUnits = Double.parseDouble (valString);
					} else if (token.equals("PIXEL_SIZE")){
						// Only the first space-separated field is used, e.g. "0.1 mm" gives 0.1.
						String []splitStrings = valString.split(" ");
						detPixel = Double.parseDouble (splitStrings[0]);
  					} else if (token.equals("DISTANCE")){
  					  // Divided by ten, e.g. 100 becomes 10.
  					  cameraLength = Double.parseDouble (valString)/10.;
					} 
				} catch (IndexOutOfBoundsException iobe){
					readError = "Error reading file header, possibly corrupted";
					return false; 
				} catch (NumberFormatException nfee) {
					readError = "Error reading file header, possibly corrupted";
					return false;
				}

			}
		}
		
 		// set fileXCenter, fileYCenter from the beam center in physical units
 		if (detPixel > 0. && xPhysicalUnits > 0. && yPhysicalUnits > 0.){
 		  fileXCenter = xPhysicalUnits/detPixel;
 		  fileYCenter = nRows - yPhysicalUnits/detPixel;
 		}

		// scale pixel size by 1000
		if (detPixel >0) detPixel *=1000.;
		
		filetype = "SMV format (ADSC, Brandeis, Pilatus detectors)";
		compression = "None";
		
		detDesc = detDesc.concat("Detector number "+detectorSN);
		
		return true;
	}
	
	public double getLambda () {
		return lambda;
	}
	
  int mapInt (byte []buffer, int position){
    return standardMapInt (buffer, position);
  }
    
public String formatInfoFile () {
  return "ds_fm_adsc.html";
}
	
/**
Checks to see if file can contain more data than in computer's memory.
@return true
*/
public boolean checkFileSize () {
    return true;
}


	
	boolean cleandone = false;
	/**
	 * Runs cleanup when the object is finalized.
	 */
	protected void finalize(){
        cleanup();
    }
  
}
