/*
 * Reads a raster image whose text header opens with "{" and fills 512-byte blocks of KEY=VALUE
 * entries separated by semicolons or newlines. quickFormatCheck only peeks at the first character.
 * readHeader parses the blocks into inherited fields and rejects unsupported files. readBinary
 * then hands the stream to readRaster for two-byte pixels.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class SqRaxPlus extends SqFormat {

	private static final int HEADBUFSIZ=512;
	/**
	 * Number of header blocks to read; HEADER_BYTES raises it while the header loop is still
	 * checking it.
	 */
	private int nHeader=1;

	public boolean readBinary(DataInputStream dataIn) {
		return readRaster(dataIn);
	}
	public boolean readOverflow(DataInputStream dataIn) {
		return true;
	}

	//simple check -- could easily break OK
	protected boolean quickFormatCheck(){
		// Any I/O, security or indexing failure is swallowed and leaves the answer false; a file
		// with fewer than 512 bytes available is rejected without reading.
		boolean couldBeGood=false;
		InputStream in=null;
		DataInputStream d=null;
		try{
		    in = new FileInputStream(fname);
		    if(in.available()>=HEADBUFSIZ){
			d=new DataInputStream(in);
			byte[] tmpBuffer=new byte[HEADBUFSIZ];
			d.readFully(tmpBuffer);
			String s=new String(tmpBuffer, "UTF8");
			// Only the first character is checked, so any file opening with "{" passes.
			if(s.substring(0,1).equals("{")) couldBeGood=true;
		    }
		}catch(IOException|SecurityException|StringIndexOutOfBoundsException|ArrayIndexOutOfBoundsException e){
		} 
		try{
			if(in!=null) in.close();
			if(d!=null) d.close();
		}catch(IOException e){
		}
		return couldBeGood;
	}

	protected boolean readHeader(DataInputStream in){
		byte [] headbuffer=new byte[HEADBUFSIZ];
		String hdString;
		int j;
		numFormat.setBytesPerPixel(2);

		for(j=0; j<nHeader; j++){
		    //read header
		    try{
			in.readFully(headbuffer);
		    }catch(IOException e){
			readError="Error reading file header, possibly corrupted";
			return false;
		    }

		    try{
			hdString=new String(headbuffer, "UTF8");

			// Only the first block must begin with "{"; its opening line is then dropped before
			// parsing.
			if(j==0 && !hdString.substring(0,1).equals("{")){
			    readError="Error reading file header, possibly corrupted";
			    return false;
			}

			//get rid of the first line, which only opens the header
			if(j==0) hdString=hdString.substring(hdString.indexOf("\n"));

		    }catch(UnsupportedEncodingException uee){
			readError="Error reading file header, possibly corrupted";
			return false;
		    }catch(StringIndexOutOfBoundsException soie){
			readError="Error reading file header, possibly corrupted";
			return false;
		    }

		    // Remarks are cleared only for the first block, so later blocks keep appending.
		    if(j==0) remarks="";
		    StringTokenizer st = new StringTokenizer(hdString,";\n");
		    try{
			while(st.hasMoreTokens()){
			    String linebuf=st.nextToken();
				// Splitting on "=" keeps only the text up to a second "=", and entries without
				// both a key and a value are skipped.
				StringTokenizer stLine = new StringTokenizer(linebuf,"=");
				if(stLine.countTokens() < 2)continue;
				String token = stLine.nextToken().trim();
				String valString = stLine.nextToken().trim();
				if(token == null || valString == null){
					token = "none";
					valString = "none";
				}
				// A plain WAVELENGTH key rejects the file; the wavelength is taken only from
				// SCAN_WAVELENGTH.
				if(token.equals("WAVELENGTH")){
				    readError="Error reading file header, possibly corrupted";
				    return false;
					
				}else if(token.equals("HEADER_BYTES")){
				    // Integer division gives whole blocks, e.g. 2048 header bytes yields 4, so the
				    // outer loop reads three more blocks.
				    nHeader=Integer.parseInt(valString)/HEADBUFSIZ;
				}else if(token.equals("BYTE_ORDER")){
				    if(valString.equals("little_endian")) numFormat.setEndian(true);
				    else numFormat.setEndian(false);
				}else if(token.equals("SIZE1")){
				    nRows=Integer.parseInt(valString);
					if(!checkLen(nRows)) return false;
				}else if(token.equals("SIZE2")){
				    nCols=Integer.parseInt(valString);
					if(!checkLen(nCols)) return false;
				}else if(token.equals("RX_CREATE_DATE")){
				    creationDate=valString;
				}else if(token.equals("RX_SPATIAL_BEAM_POSITION")){
					// Expects at least two space-separated numbers, read as x then y; with fewer,
					// the entry is ignored.
					StringTokenizer cVals = new StringTokenizer(valString," ");
					if(cVals.countTokens() < 2) continue;
						String xString = cVals.nextToken().trim();
						String yString = cVals.nextToken().trim();
						fileXCenter = Float.parseFloat(xString.trim());
						fileYCenter = Float.parseFloat(yString.trim());
				}else if(token.equals("SCAN_WAVELENGTH")){
					lambda = Float.parseFloat(valString);
				}else if(token.equals("RX_GONIO_VALUES")){
						StringTokenizer gVals = new StringTokenizer(valString," ");
						if(gVals.countTokens() < 6) continue;
				    //skip to the sixth value
				    for(int i = 0; i < 5; i++) gVals.nextToken();
						String detString = gVals.nextToken().trim();
						cameraLength = Float.parseFloat(detString.trim())/10.;
				}else if(token.equals("COMPRESSION")){
				    // Only a value of None is accepted; any other compression fails the read.
				    if(valString.trim().equals("None")) continue;
				    readError="Error reading file header, possibly corrupted";
				    return false;
				}else if(token.equals("DTREK_DATE_TIME")){
				    creationDate=valString.trim();
				}else if(token.equals("DTREK_VERSION")){
					progName = valString.trim();
				}else if(token.equals("FILENAME")){
					origName = valString.trim();
				}else if(token.equals("OPTICS_COLLIMATOR")){
					remarks = remarks.concat("Collimator: "+valString.trim());
				}else if(token.equals("OPTICS_FILTER")){
					remarks = remarks.concat("Filter: "+valString.trim());
				}else if(token.equals("OPTICS_TYPE")){
					remarks = remarks.concat("Optics Type: "+valString.trim());
				}else if(token.equals("SOURCE_AMPERAGE")){
					amperageValueString = valString.trim()+" mA";
				}else if(token.equals("SOURCE_VOLTAGE")){
					voltageValueString = valString.trim()+" kV";
				}
			}

		    }catch(java.lang.IndexOutOfBoundsException iobe){
			readError="Error reading file header, possibly corrupted";
			return false;
		    
		    }catch(java.lang.NumberFormatException nfee){
			readError="Error reading file header, possibly corrupted";
			return false;
		    }

		}

		filetype = "RaxisIV++ Format";
		compression = "None";

		return true;
	}

	int mapInt(byte [] buffer, int position) {
		return standardMapInt(buffer, position);
	}

	//for explanation:
	public String formatInfoFile(){
		return "ds_fm_raxpl.html";
	}
	public boolean checkFileSize() {return true; }

	//release resources on garbage collection
	boolean cleandone=false;
	protected void finalize(){
		cleanup();
	}

}
