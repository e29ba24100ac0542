/**
 *	SqNumFormat is a parent Class used for other data
 *  type manipulations.
 */

public class SqNumFormat {

    protected static final int LITTLE_ENDIAN = 0;
    protected static final int BIG_ENDIAN =  1;
    private int bytesPerPixel = 1;
    private int bitsPerPixel = 1;
    /**
     * Little-endian until setEndian or setEndianFormat says otherwise.
     */
    private boolean littleEndian = true;  //default intel little-endian format
    private boolean isUnsigned = false;

	public SqNumFormat() {}

	/**
	 * set whether data is stored as unsigned type
	 */

	public void setUnsigned(boolean tf) {
		isUnsigned = tf;
	}

	/**
	 *  getIsUnsigned
	 * @return true if the data is unsigned
	 */

	public boolean getIsUnsigned() {
		return isUnsigned;
	}


	/**
	 * setEndianFormat
	 * @param fm LITTLE_ENDIAN or BIG_ENDIAN
	 */
	public void setEndianFormat(int fm) {
		// Any value other than LITTLE_ENDIAN selects big-endian.
		if( fm == LITTLE_ENDIAN )
			littleEndian =  true;
		else
			littleEndian = false;
	}



	/**
	 * getEndianFormat.
	 * @return LITTLE_ENDIAN or BIG_ENDIAN
	 */
	public int getEndianFormat() {
		if( littleEndian )
			return  LITTLE_ENDIAN ;
		else
			return BIG_ENDIAN;
	}


    public void setEndian( boolean tf) {
		//tf == true means little-endian
		littleEndian = tf;
	}

	public boolean getEndian() {
		return littleEndian;
	}

   public void setBytesPerPixel( int b ) {
		bytesPerPixel = b;
		bitsPerPixel = b*8;
   }

   public void setBitsPerPixel( int b ) {
		// Integer division: 12 bits gives 1 byte per pixel.
		bytesPerPixel = b/8;
		bitsPerPixel = b;
   }



   public int getBytesPerPixel() {
		   return bytesPerPixel;
   }

   public int getBitsPerPixel() {
	return bitsPerPixel;
      }



       public short byteToShort(byte bbuffer[], int k, int nbyte) {
	    short retval = 0;
	    // Any nbyte other than 1 or 2 returns 0. Two bytes are always read little-endian, whatever
	    // the endian setting.
	    if(nbyte == 1) {
		retval = (short)(bbuffer[k]&0xff);
	    } else if(nbyte == 2) {
		retval = arr2short(bbuffer,k);
	    }
	    return retval;
	}


	/**
	   * constructs short from 2 little-endian bytes starting at start
	   */
 	public static short arr2short(byte arr[], int start) {
 		short tmp;

		// Masking stops sign extension. For example, bytes 0x34 0x12 give 0x1234.
		short   low = (short) ((short)arr[start] & 0xFF );
		short  high = (short)(((short)arr[start+1] & 0xFF) << 8);
		tmp = (short)(low | high);
		return tmp;
	}

	/**
	 * constructs int from 2 little-endian bytes starting at start
	 */

	public static int arr2int(byte arr[], int start) {
		// Unsigned 16-bit result: bytes 0xFF 0xFF give 65535, not -1.
		int  low =  ((int)arr[start]   & 0x000000FF);
		int high =  ((int)arr[start+1] & 0x000000FF) << 8;
		return low | high;
	}




          public int byteToInt(byte bbuffer[], int k) {
	  return byteToInt(bbuffer, k, bytesPerPixel);
      }



    /**
     *  byteToInt
     * convert nbyte bytes to int
     * 
     */
    
	public int byteToInt(byte bbuffer[], int k, int nbyte) {
		long rdata = byteToLongForInt(bbuffer,k,nbyte);
		// Keeps the low 32 bits of the result.
		return (int)(rdata & -1);
	}

/**
 * byteToLong reads 4 little-endian bytes as an unsigned value
 * @param bbuffer
 * @param k offset where to start
 * @return the value read
 */
    
    public long byteToLong(byte bbuffer[], int k) {
        return arr2long(bbuffer, k);
    }

    
/**
 * constructs an unsigned value from 4 little-endian bytes
 * @param arr
 * @param start
 * @return the value read
 */
  private long arr2long(byte arr[], int start) {	  	  
        // Unsigned 32-bit result: four 0xFF bytes give 4294967295.
        int len = 4;

	  int i = 0;	  
      int cnt = 0;
    	  byte[]b = new byte[len]; 
      for( i = start; i < start + len; i++) {
    		  b[cnt] = arr[i];
    		  cnt++;
      }
      long accum=0;     
	  i= 0;
	  for ( int shiftBy = 0; shiftBy < 4*8; shiftBy += 8 ) {
		  accum |=  ( (long)(b[i] & 0xff) ) << shiftBy; 
		  i++;
	  }
		return accum;
	  }
	
	

   /**
    * byteToLongForInt  (when size of byte array restricts to int range)
    * 
    * @param bbuffer
    * @param k
    * @param nbyte
    * @return the value read
    */
	private long byteToLongForInt(byte bbuffer[], int k, int nbyte) {
		long mask;  //default
		int shift;  //default
		// The value is split in two halves that are read recursively and joined. For example, 2
		// bytes split into 1+1 bytes (mask 0xff, shift 8), and 4 bytes into 2+2 (mask 0xffff,
		// shift 16).
		int firstlength = nbyte/2;
		int secondlength = nbyte/2;
    	switch(nbyte) {
    	  case 3:       		  
    	            if( littleEndian ) {
    	            	firstlength = 2; secondlength = 1;
    	            	shift = 16; mask = 0xffff;
    	            } else {
    	            	firstlength = 1; secondlength = 2;
    	            	mask = 0xffff; shift = 16;
    	            }    	            	
    	            break;
          case 4:     		      		  
        	    	mask = 0xffff; shift = 16;
        	        break;          
          case 8: 
        	    	{
        	    		long mask1 = 0x7fffffff;  int i = 32;
        	    	}
        	    	//falls through to the default mask and shift
          default: mask = 0xff; shift = 8;    	    	
    	}

    	// Base case of the recursion; mask is 0xff here, so the byte is read as unsigned.
    	if(nbyte == 1) {
		     return bbuffer[k]&mask;
    	}
    	// For example, bytes 01 02 03 04 give 0x04030201 in little-endian and 0x01020304 in
    	// big-endian.
    	if( littleEndian) {
    		return  (byteToLongForInt(bbuffer,k,firstlength)&mask)
    		                    | ((byteToLongForInt(bbuffer, k+firstlength,secondlength)&mask)<<shift);
    	} else {
    		return ((byteToLongForInt(bbuffer, k, firstlength)&mask) << shift)
    		| (byteToLongForInt(bbuffer, k+firstlength, secondlength)&mask);
    	}	
	}


    public float ieeeToFloat(byte bbuffer[], int k) {
	int intv = byteToInt(bbuffer,k);
	return Float.intBitsToFloat(intv);
    }


    


    /**
     * The byte count comes before the offset, as in ieeeToFloat(buf, 4, 120). The integer bits are
     * read in the current byte order, then taken as a float.
     */
    public float ieeeToFloat(byte bbuffer[], int nbyte, int k) {
	int intv = byteToInt(bbuffer,k, nbyte);
	return Float.intBitsToFloat(intv);
    }



     public double ieeeToDouble(byte bbuffer[], int k) {
	   return arr2double(bbuffer, k);	   
	   }   

    
    
     /**
      * nbyte is not used; this always reads 8 little-endian bytes.
      */
     public double ieeeToDouble(byte bbuffer[], int nbyte, int k) {
	   return arr2double( bbuffer, k);
	}
    
    


  	  /**
 	   * constructs double from 8 little-endian bytes starting at start
 	   */
 	protected static double arr2double(byte arr[],int start)	{
 		int i = 0;		 
        int len = 8;
 		
        int cnt = 0;
	    byte[] b = new byte[len];
 		for(i = start; i < start + len; i++ ) {
   			b[cnt] = arr[i];
   			cnt++;
   		}
 		
 		 long accum = 0;
 		  i= 0;
 		  // Byte 0 is the lowest-order byte, whatever the endian setting.
 		  for ( int shiftBy = 0; shiftBy < 64; shiftBy += 8 ) {
 		        //(need to get it from 'int' into 'long')
 		        accum |= ( (long)(b[i] & 0xff) ) << shiftBy;
 		        i++;
 		    }
 		
 		return Double.longBitsToDouble(accum);
 		
 	}
 
}
