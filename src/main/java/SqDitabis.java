import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class SqDitabis extends SqFormat {
	
	private static final int HEADBUFSIZ = 2048;
	
	public SqDitabis() {
	}

	/**
	 * The whole read succeeds only if the raster read does; the header is not read here.
	 */
	public boolean readBinary(DataInputStream dataIn) {
		if (!readRaster(dataIn) ) {
			return false;
		}

		return true;
	}

	public boolean readOverflow(DataInputStream in) {return true;}
	protected boolean quickFormatCheck() {return true;}
	/**
	 * Parses the ASCII header in 2048-byte blocks of newline-separated KEY = VALUE lines, filling
	 * format fields and remarks. Any short read, bad number or missing CREATED makes it return
	 * false with readError set.
	 */
	protected boolean readHeader(DataInputStream in) {
		// one wrinkle is that this format allows for adding more header data
		// as long as it is in ASCII!!
	    
	    remarks = "";
	    
	    // possibly add remarks depending on file suffix
	    //
	    // ipl and iph - image data from the first and second channel
	    // ipr - reflected light data
	    // ipc - combined image data from both channels
	    
	    String suffix = FileNamer.getSuffix(fname);
	    if (suffix != null) {
	    	suffix = suffix.toLowerCase();
	    	String imagedata = "Image Data";
	    	
		    if ( suffix.equals("ipl") ) {
		         remarks = imagedata+ " First Channel\n";
		    }  else if (suffix.equals("iph")) {
		    	 remarks = imagedata+" Second Channel\n";
		    }  else if (suffix.equals("ipr")) {
		    	 remarks ="Reflected Light Data\n";
		    } else if (suffix.equals("ipc")) {
		    	remarks = imagedata+", Both Channels Combined\n";
		    }
	    }
	    
	    String hdString="";
	    byte[] headbuffer = new byte[HEADBUFSIZ]; 
	    int buffersize = HEADBUFSIZ;
	    
	    int numberHeaderBuffers = 1;
	    // read large header of some number of buffers max 2kbytes each
	    // but maybe dynamic
	    for (int nheader = 0; nheader < numberHeaderBuffers; nheader++) {
	    	try {
	    		// Always reads the whole buffer (2048 bytes at first), so a file shorter than that fails here.
	    		in.readFully(headbuffer);
	    	} catch (IOException e) {
	    		readError = "Error reading file header, possibly corrupted";
	        	return false;
	    	}

	    	try {
	    		hdString = new String(headbuffer,"UTF8");
	    	} catch (UnsupportedEncodingException uee) {
	    		readError = "Error reading file header, possibly corrupted";
	        	return false;
	    	}

	    	// Blank lines yield no token, so they are skipped.
	    	StringTokenizer st = new StringTokenizer(hdString,"\n");
	    	while (st.hasMoreTokens()) {
	    		String linebuf = st.nextToken();
	    		if (linebuf == null) break;

	    		//if line starts with comment then add to remarks
	    		if (linebuf.length() >= 8 && linebuf.substring(0,7).equals("COMMENT")) {
	    			remarks = remarks + "\n" + linebuf.substring(7);
	    		}

	     		StringTokenizer keyVal = new StringTokenizer(linebuf,"=");
	    		// Lines without "=" are skipped. Only the first two "=" pieces are used, so a
	    		// value containing "=" is cut at it.
	    		if (keyVal.countTokens() < 2) continue;
	    		String key = keyVal.nextToken().trim();
	    		String val = keyVal.nextToken().trim();

	    		try {
	    			if (key.equals("CREATED")) {
	    				creationDate = val;  //already a string

	    			} else if (key.equals("HEADER")) {
	    				// HEADER tells total size of header.  If it is larger
	    				//  than the buffer then an additional buffer must be read
	    				int trueHeaderSize = Integer.parseInt(val.trim());
	    				// Raising numberHeaderBuffers extends the enclosing for loop, so the rest
	    				// of the header is read after this block.
	    				if (trueHeaderSize > buffersize) {
	    					numberHeaderBuffers++;
	    					headbuffer = new byte[trueHeaderSize-buffersize];
	    					buffersize = trueHeaderSize;
	    				}

	    			} else if (key.equals("YPIXEL")) {  
	    				nCols = Integer.parseInt(val.trim());
	    			} else if (key.equals("XPIXEL")) {
	    				nRows = Integer.parseInt(val.trim());

	    			} else if (key.equals("BYTE PER PIXEL")) {
	    				numFormat.setBytesPerPixel(Integer.parseInt(val.trim()) );

	    			//ditabis private fields resolution parameter == detector pixel size
	    			} else if (key.equals("XRESOLUTION") ||
	    					key.equals("YRESOLUTION") ) {
	    				// Only the number before the first space is kept, e.g. "100 x" gives
	    				// 100.0. Whichever resolution key comes last sets detPixel.
	    				String[] splitStrings = val.split(" ");
	    				detPixel = Double.parseDouble(splitStrings[0]);
	    				if (key.equals("XRESOLUTION")) {
	    					addRemark("X-Resolution", val); 
	    				} else if (key.equals("YRESOLUTION")) {
	    					addRemark("Y-Resolution", val);
	    				}

	    			//other keys:
	    			} else if (key.equals("MAGNIFICATION")) {
	    				addRemark("Magnification",val);

	    			} else if (key.equals("FORMAT")) {
	    				//EXAMPLE "BIG"
	    				addRemark("Format",val); 

	    			} else if (key.equals("LASER")) {
	    				addRemark("Laser",val);

		    		} else if (key.equals("GAIN")) {
	    				addRemark("Gain",val);
	    			}

	    		} catch (IndexOutOfBoundsException iobe) {
	    			readError = "Error reading file header, possibly corrupted";
	    			return false;
	    		} catch (NumberFormatException nfee) {
	    			readError = "Error reading file header, possibly corrupted";
	    			return false;
	    		}

	    	}

	    	// Note that not all the Ditabis private fields are displayed;
	    	//  some are ignored.
	    	if (creationDate == null) {
	    		readError = "Error reading file header, possibly corrupted";
	    		return false;
	    	}


	    }
	    
	    filetype = "Ditabis Image Plate";
	    compression = "None";
		return true;
	}
	
	private void addRemark(String prefix, String val) {
		// Each remark ends in a newline, so remarks read as one line per entry.
		remarks = remarks.concat(prefix+" =  "+val+"\n");
	}


	int mapInt(byte[] buffer, int position) {return standardMapInt(buffer,position);}
	public boolean checkFileSize() {return true;}
	public String formatInfoFile() {
		return "ds_fm_ditabis.html";
	}
	protected void finalize() { cleanup();}	

}
