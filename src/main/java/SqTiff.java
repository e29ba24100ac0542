/*
 * Reads TIFF images into the SqFormat data model. readHeader checks the byte-order mark and magic
 * number, then walks the chain of image file directories through readIFD. readIFD fills in the
 * image size, bit depth, compression, strip tables and metadata text, including Ganesha XML
 * parameters found in the Artist tag. readBinary then either passes one uncompressed block to
 * readRaster or calls readStrips. readStrips reads each strip with the reader for its bit depth,
 * decompresses LZW or PackBits where that depth allows it, and places the values row by row with
 * addNewPoint. The readers share the RandomAccessFile raf and seek back to where they started, so
 * header parsing must finish before readBinary runs.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class SqTiff extends SqFormat
{
	/**
	 * Pixel offset taken from a single-valued STRIP_OFFSETS entry; it stays -1 when the tag is
	 * absent, and readHeader rejects that unless the file is read as strips.
	 */
	private int data_offset = -1;
	
	// tiff TAG_ID's
	static final int NEW_SUBFILE_TYPE=254;
	static final int IMAGE_WIDTH=256;
	static final int IMAGE_LENGTH=257;
	static final int BITS_PER_SAMPLE=258;
	static final int COMPRESSION=259;
	static final int PHOTO_INTERP=262;
	static final int IMAGE_DESCRIPTION=270;
	static final int SCANNER_MODEL=272;
	static final int STRIP_OFFSETS=273;
	static final int ORIENTATION=274;
	static final int SAMPLES_PER_PIXEL=277;
	static final int ROWS_PER_STRIP=278;
	static final int STRIP_BYTE_COUNT=279;
	static final int X_RESOLUTION=282;
	static final int Y_RESOLUTION=283;
	static final int PLANAR_CONFIGURATION=284;
	static final int RESOLUTION_UNIT=296;
	static final int SOFTWARE=305;
	static final int DATE_TIME=306;
	static final int ARTIST=315;
	static final int COLOR_MAP=320;
	static final int SAMPLE_FORMAT=339;

	// compression
	static final int NOCOMPRESSION=0;
	/**
	 * TIFF Compression tag value for LZW; the two constants below cover the horizontal-predictor
	 * variant and the Predictor tag id that selects it.
	 */
	static final int LZWCOMPRESSION=5;
        /**
         * Also accepted directly as a Compression tag value, and set by readIFD when PREDICTOR is
         * 2 on an LZW image; readers then undo the row-wise differencing after decoding.
         */
        public static final int LZW_WITH_DIFFERENCING=3;
        public static final int PREDICTOR=317;
        
	/**
	 * TIFF Compression tag value for PackBits (32773 decimal).
	 */
	static final int PACKBITSCOMPRESSION = 0x8005;
        /**
         * Read by every strip reader to choose raw, LZW or PackBits handling; readIFD overwrites
         * it only for the compressed types it accepts.
         */
        private int compressionType = NOCOMPRESSION;

	// Compression Constants
	private static final int CLEAR_CODE = 256;
	/**
	 * Together with CLEAR_CODE these are the two reserved LZW codes: 256 resets the symbol table
	 * and 257 ends the stream, so the first free table entry is 258.
	 */
	private static final int EOI_CODE = 257;


	/**
	 * Both flags are set while readIFD parses tags and are used only to extend the filetype string
	 * in readHeader.
	 */
	private boolean chessEnhancements = false;
	private boolean ganeshaEnhancements = false;
	
	
	// New Tiff Tags
	
	// Universal TIFF Tags
	static final int FILL_ORDER = 266;
	static final int DOCUMENT_NAME = 269;
	static final int MAKE = 271;
	static final int MIN_SAMPLE_VALUE = 280;
	static final int MAX_SAMPLE_VALUE = 281;
	
	// Chess Tiff Tags
	static final int NUM_EXPOSURE_TAG = 36865;
	static final int NUM_BACKGROUND_TAG = 36866;
	static final int EXPOSURE_TIME_TAG = 36867;
	static final int BACKGROUND_TIME_TAG = 36868;
	static final int SUB_BPP_TAG = 36873;
	static final int SUB_WIDE_TAG = 36874;
	static final int SUB_HIGH_TAG = 36875;
	static final int BLACK_LEVEL_TAG = 36876;
	static final int DARK_CURRENT_TAG = 36877;
	static final int READ_NOISE_TAG = 36878;
	static final int DARK_CURRENT_NOISE_TAG = 36879;
	static final int BEAM_MONITOR_TAG = 36880;
	static final int USER_VARIABLES_TAG = 37120;
	
	static final int CAMERA_INFO = 36870;
	
	// Data type values
	static final int UNSIGNED  =1;
	static final int SIGNED    =2;
	static final int FLOATING_POINT=3;
	/**
	 * SHORT and LONG are TIFF field types, whereas FLOATING_POINT is a SampleFormat value; SHORT
	 * and FLOATING_POINT share the number 3 but are compared against different fields.
	 */
	static final int SHORT=3;
	static final int LONG=4;
	
                        
        /**
         * Hold one entry per strip; readHeader requires the two arrays to have equal, non-zero
         * length whenever readDataAsStrips is true.
         */
        protected  int[] stripOffsets ;
	protected  int[] stripByteCounts ;
	/**
	 * Set when either strip tag holds more than one value; it selects readStrips instead of the
	 * single-block readRaster path.
	 */
	protected boolean readDataAsStrips = false;

	// separator for notes field in tiff header
	// \r\n is 0d0a - same as windows so appropriate characters show up
	static final String newLineString = "\r\n";

	// Overrides the method in SqFormat
	public boolean readBinary( DataInputStream dataIn )
	{
		
		
		// The single-block path has no decompression, so a compressed image stored as one block is
		// refused here.
		if ( !readDataAsStrips  ) {
			if ( compressionType != NOCOMPRESSION ) {
				readError = "Cannot decompress file";
				return false;
			}
			if ( !readRaster( dataIn ) ) return false;
			return true;
		} else {		
			return readStrips();
		}

	}
	
	/**
	 * Taken from ROWS_PER_STRIP; it is used only to work out how many bytes PackBits decoding may
	 * produce for one strip.
	 */
	protected int rowsPerStrip = 1;
	
	/**
	 * Fills the data array strip by strip, wrapping to a new row every nCols values, and turns
	 * read failures into readingException results.
	 */
	private boolean readStrips ( ) {
		
		// stripOffsets and stripByteCounts have one entry per strip
		
		
		if ( !newDataArray() ) return false;
		// Padding is applied before placement, so the first value goes to (xpad, ypad) rather than
		// (0, 0).
		addPadding();

		int [] nextStrip = null;
		float [] floatStrip = null;
		Point p = new Point();
		// Only depths with a matching reader below pass this check; 32 bits is accepted only for
		// IEEE float samples.
		int bitsPerPixel = numFormat.getBitsPerPixel();
		// not general, but should catch most errors
		if ( !(bitsPerPixel == 8 || bitsPerPixel == 12 || 
				bitsPerPixel == 16 || bitsPerPixel == 24 ||
				( binaryIEEE && bitsPerPixel == 32 ) ) ) {
			readError = "Invalid number of bits per point";
			return false;
		}
		p.y = ypad;
		// Progress runs from 5 upward, with one step per fractionSize strips. For example, 1000
		// strips with binaryProgressFraction 105 gives fractionSize 10, so strip 500 reports 55.
		// The clamp to 1 keeps the division valid when there are fewer strips than steps.
		int fractionSize = stripOffsets.length/(binaryProgressFraction-5);
		if ( fractionSize <= 0 ) fractionSize = 1;
		String IoError = "IO Error";
		try {
	    // slices in rows
	    int j;
	    for ( j = 0; j < stripOffsets.length ; j++ ) {
	    	// Progress is updated only on every tenth strip.
	    	if ( (j%10) == 0 ) setProgressVal (5 + j/fractionSize );
	    	// read one strip
	    	if ( binaryIEEE ) {
	    		floatStrip = readFloatArray( stripByteCounts[j], 
	    				stripOffsets[j] );
	    	}
	    	else {
	    		if ( bitsPerPixel == 8 ) {
	    			nextStrip = readByteArray( stripByteCounts[j], 
	    					stripOffsets[j] );
	    		}
	    		else if (  bitsPerPixel == 12 ) {
	    			nextStrip = read12BitArray( stripByteCounts[j], stripOffsets[j] );
	    		}
	    		else if ( bitsPerPixel == 16 ) {
	    			nextStrip = readShortArray( stripByteCounts[j], 
	    					stripOffsets[j] );
	    			
	    		}
	    		else {
	    			// The 24-bit case reads whole bytesPerPixel-wide integers in the file's byte
	    			// order.
	    			nextStrip = readPixelArray( stripByteCounts[j], 
	    					numFormat.getBytesPerPixel(),
	    					stripOffsets[j] );
	    		}
	    	}
	    	// ii counts columns within the current row, so a strip holding several rows wraps to
	    	// the next row after nCols values.
	    	int ii = 0;
	    	p.x = xpad;
	    	int stripLength = binaryIEEE ? floatStrip.length : nextStrip.length;
			for ( int i=0; i < stripLength; i++ ) {
				if ( ii >= nCols ) {
					p.y ++;
					p.x = xpad;
					ii = 0;
				}
				if ( binaryIEEE ) {
					addNewPoint( p, floatStrip[i] );
				}
				else {
					addNewPoint( p, (float)nextStrip[i] );
				}
				p.x++;
				ii++;
			}
			// Moves to the next row after each strip. Because wrapping happens only when the next
			// value arrives, an 8-value strip with nCols 4 leaves p.y on the second row, and this
			// increment starts the next strip on the third.
			p.y ++;
	    }
	    
		} catch (EOFException eofException ) {
			// End of file and other I/O failures, including the extent and compression errors
			// thrown by the readers, are all reported with the same generic message.
			return readingException( IoError );
		}
		catch (IOException e) {
			return readingException( IoError );
		} catch (ArrayIndexOutOfBoundsException e) {
			return readingException(" readStripsArrayIndexOutOfBoundsException");
		}

		return true;
	}

	/**
	 * TIFF has no overflow section, so this always reports success without reading anything.
	 */
	public boolean readOverflow( DataInputStream in )
	{
		// Not needed	
		return true;
	}
	
	// Overrides the method in SqFormat
	protected boolean quickFormatCheck () {
		
		// Tests only the first two bytes for the "II" or "MM" byte-order mark.
		// RandomAccessFile.readShort is big-endian, which is why the marks are compared as
		// 'I'*0x100+'I'. Any I/O failure leaves the result false.
		boolean couldBeGood = false;
                try {
                    RandomAccessFile raf =
                            new RandomAccessFile( fname, "r");
                    try {
                    int byteOrder = raf.readShort();
                    if ( byteOrder == 'I'*0x100+'I' || 
							byteOrder == 'M'*0x100+'M' ) {
                        couldBeGood = true;
                    }
                    } finally {
                        raf.close();
                    }
                } catch ( IOException e ) {
                }
		return couldBeGood;
	}

	
	// Overrides the method in SqFormat
	protected boolean readHeader( DataInputStream in )
	{
		// Cleared first because readIFD and the Ganesha and description parsers append to remarks.
		remarks = "";
		// All tag and strip reads go through raf. The stream in is used only at the end of this
		// method, to skip past the header.
		if ( !openRandomAccess() ) return false;
		try {
			// byte order
			
			int byteOrder = raf.readShort();
			// The byte order has to be set before any numFormat-based read, because every helper
			// below converts bytes with it.
			if ( byteOrder == 'I'*0x100+'I' ) {
				numFormat.setEndian( true );
			}
			else if ( byteOrder == 'M'*0x100+'M' ) {
				numFormat.setEndian( false );
			} else {
				readError = "Error reading file header, possibly" +
                                        " corrupted bad byte order flag";
				return false;
			}
			// magic number and offset
			int magicNumber = readShort();
			
			int offset = readInt();
			if ( magicNumber != 42 || offset < 0 ) {
				readError = "Error reading file header, possibly" +
                                        " corrupted bad magic number or offset";
				return false;
			}

			// Each IFD is followed by the 4-byte offset of the next one, and an offset of 0 ends
			// the chain. Tags in later IFDs overwrite values set by earlier ones, so the last IFD
			// that sets a field wins.
			while (offset > 0 ) {
				raf.seek( offset );
				readIFD();
				offset = readInt();
			}
			
			// error confirmation
 		   if ( nCols <= 0 || nRows <= 0 ) {
			   readError = "Error reading file header, " +
			   "possibly corrupted bad rows or columns";
			   return false;
		   }
		   // In the single-block path the pixel data must start strictly inside the file.
		   if ( !readDataAsStrips && ( data_offset <= 0 || 
					data_offset >= fileSize ) ) {
                           readError = "Error reading file header, " +
                                   "possibly corrupted bad data offset";
                           return false;
		   }
		   // The strip path needs both tables present, non-empty and of equal length, because
		   // readStrips indexes them together by strip number.
		   if ( readDataAsStrips && (stripOffsets == null  || 
				   	stripByteCounts == null ||
				   	stripOffsets.length < 1 ||
				   	stripByteCounts.length < 1 ||
				   	stripOffsets.length != stripByteCounts.length) ) {
			   readError = "Error reading file header, " +
			   "possibly corruptedBad rastering data";
                           return false;
		   }
                   
                   
                   
		   byte headbuffer[];
		   // Consumes the first data_offset bytes of in so that the stream is positioned at the
		   // pixel block when readBinary hands it to readRaster.
		   if ( !readDataAsStrips ) {
			   headbuffer = new byte[data_offset];
			   in.readFully( headbuffer );
		   }
		   
		} catch (IOException e) {
			readError = "Error reading file header, possibly"
				+" corrupted Io Exception "+e;
			return false;
		}

		filetype = "TIFF format";
		// The enhancement flags are final only after every IFD has been read, which is why the
		// type string is built here.
		if ( chessEnhancements ) {
			filetype = filetype.concat( " with CHESS enhancements" );
		}
		if ( ganeshaEnhancements ) {
			filetype = filetype.concat( " with Ganesha enhancements" );
		}
		return true;

	}
	/**
	 * Reads nbyte bytes at raf's current position and converts them to an int with the current
	 * byte order, advancing raf by nbyte. The caller's position is not restored.
	 */
	private int readNByte( int nbyte ) throws IOException
	{
		try {
			byte[] nByteBuffer = new byte[nbyte];
			raf.readFully( nByteBuffer );
				int retval = numFormat.byteToInt( nByteBuffer, 0, nbyte);
				return retval;
		} catch (IOException e ) {
			throw e;
		}
	}

	/**
	 * Two-byte integer in file byte order; readShort, readInt and readByte all delegate to
	 * readNByte.
	 */
	private int readShort() throws IOException
	{
		try {
			 return readNByte( 2 );
		} catch (IOException e) {
			throw e;
		}

	}
	
	private int readInt() throws IOException
	{
		try {
			 return readNByte( 4 );
		} catch (IOException e) {
			throw e;
		}
	}

        private int readByte() throws IOException
	{
		try {
			 return readNByte( 1 );
		} catch (IOException e) {
			throw e;
		}

	}


	/**
	 * Reads four bytes and decodes them as an IEEE single-precision float through numFormat,
	 * advancing raf by four.
	 */
	private float readFloat() throws IOException
	{
		try {
			byte fourByteBuffer[] = new byte[4];
			raf.readFully( fourByteBuffer );
			float retval = numFormat.ieeeToFloat( fourByteBuffer, 0 );
			return retval;
		} catch (IOException e ) {
			throw e;
		}
	}


	/**
	 * TIFF ASCII counts include the terminating NUL, so one byte is dropped; for example, a count
	 * of 6 for "hello" reads 5 bytes. The method returns null when the offset is past the file end
	 * or the count is 1 or less, and it restores raf's position so the IFD scan can continue.
	 */
	private String readString(  int count, int offset ) throws IOException
	{
		if ( offset > randomAccessFileLength ) return null;
		try {
			--count;
			if ( count <= 0 ) return null;
			checkExtent( count, offset );
                        
			byte bytes[] = new byte[count];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			raf.readFully( bytes );
			raf.seek( saveLoc );
			return new String( bytes ).trim();
		} catch (IOException e ) {
			throw e;
		}
	}

	/**
	 * Count is byteCount/bpp; the callers in this class pass the tag's entry count with bpp 1, so
	 * count equals the number of 4-byte entries. The extent check uses 4 bytes per entry for that
	 * reason.
	 */
	private int[] readIntArray( int byteCount, int bpp, int offset ) throws IOException
	{
		int count = byteCount/bpp;
		try {
			if ( count <= 0 ) return null;
			checkExtent( 4L*count, offset );
			
			int [] values = new int[count];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			for ( int j = 0; j < count; j++ ) values[j] = readInt();
			raf.seek( saveLoc );
			return values;
		} catch (IOException e ) {
			throw e;
		}

	}
	
	  private float[] readFloatArray( int byteCount,int offset ) throws IOException
	  {
		// Floating-point strips are read only uncompressed; a compressed float image ends the read
		// with an IOException.
		if ( compressionType == LZWCOMPRESSION 
				|| compressionType == LZW_WITH_DIFFERENCING
				|| compressionType == PACKBITSCOMPRESSION ) {
		readError = "Compressed floating point files not currently supported";
			throw new IOException( readError);
		}

		// For example, a 4096-byte strip of 32-bit samples gives 1024 floats.
		int count = byteCount/numFormat.getBytesPerPixel();
		try { 
			if ( count <= 0 ) return null;
			checkExtent( 4L*count, offset );
			float[] values  = new float[ count];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			for ( int j = 0; j < count; j++ ){
				values[j] = readFloat( );
			}
			raf.seek( saveLoc );
			return values;
		} catch (IOException e) {
			throw e;
		}

	 }

	/**
	 * Unpacks 12-bit pixels, two per three bytes, after optional decompression. Bytes AB CD EF
	 * become 0xABC and 0xDEF. Each row starts on a byte boundary: when a row ends after the first
	 * pixel of a pair, i advances by only 2, and the unused low nibble of the middle byte is
	 * skipped.
	 */
	private int[] read12BitArray( int byteCount, int offset ) throws IOException
	{
		try {
			checkExtent( byteCount, offset );
			byte [] byteBuffer = new byte[byteCount];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			raf.readFully( byteBuffer );
			if ( compressionType == LZWCOMPRESSION 
					|| compressionType == LZW_WITH_DIFFERENCING
					|| compressionType == PACKBITSCOMPRESSION ) {
				byteBuffer = uncompress( byteBuffer );
			}
			
			int length = byteBuffer.length;
			// The pixel count is cut to whole rows. For example, 300 bytes give 200 pixels, and
			// with nCols 150 only 150 are kept.
			int npixels = (2*length)/3;
			npixels = npixels - npixels%nCols;
			int [] values = new int[npixels];
			int i = 0;
			for ( int index = 0, j = 0; index < length/3 && j < npixels; 
				index++ ) {
				values[j++] = (byteBuffer[i  ]&255)*16+((byteBuffer[i+1]>>4)&15);
				if ( j%nCols == 0 ) {
					i += 2;
					continue;
				}
			        if ( j >= npixels ) break;
				values[j++] = (byteBuffer[i+1]&15)*256+(byteBuffer[i+2]&255);
				i+=3;
			}
			int last = 0;
			// Undoes horizontal differencing by adding the previous value in the same row,
			// resetting at each row end. With nCols 3, stored values 10, 2, 3 become 10, 12, 15.
			if ( compressionType == LZW_WITH_DIFFERENCING ) {
				for ( int b = 0; b < npixels; b++ ) {
			
					values[b] += last;
					last = (b%nCols == nCols-1)?0:values[b];
				}
			}
			raf.seek( saveLoc );
			return values;
		} catch (IOException e) {
			throw e;
		}
	}
	/**
	 * Reads 2-byte samples. The count comes from bytesPerPixel while the extent check uses 2 bytes
	 * each, and compressed 16-bit data is refused.
	 */
	private int[] readShortArray( int byteCount, int offset ) throws IOException
	{
		if ( compressionType == LZWCOMPRESSION 
				|| compressionType == LZW_WITH_DIFFERENCING
				|| compressionType == PACKBITSCOMPRESSION ) {
		readError = "Compressed 16-bit files not currently supported";
			throw new IOException( readError);
		}

		int count = byteCount/numFormat.getBytesPerPixel();
		try {
			if ( count <= 0) return null;
			checkExtent( 2L*count, offset );
			int[] values = new int[count];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			for ( int j = 0; j < count; j++ ) values[j]=readShort();
			raf.seek( saveLoc );
			return values;
		} catch ( IOException e) {
			throw e;
		}
      }

	 private  int[] readByteArray( int byteCount,int offset ) throws IOException
	 {
                // Compressed 8-bit strips take a separate path that decodes the whole strip at
                // once.
                if ( compressionType == LZWCOMPRESSION || compressionType == LZW_WITH_DIFFERENCING
                || compressionType == PACKBITSCOMPRESSION) {
                    return readCompressedByteArray ( byteCount, offset );
                }
		int count = byteCount;
		try {
			if ( count <= 0) return null;
			checkExtent( count, offset );
			int[] values = new int[count];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			// Each byte goes through readNByte, which returns it as an int formed from that single
			// byte.
			for ( int j = 0; j < count; j++ ) values[j]=readByte();
			raf.seek( saveLoc );
			return values;
		} catch (IOException e) {
			throw e;
		}

	}



     /**
      * Reads the raw strip, decompresses it, cuts the result to whole rows of nCols bytes, and,
      * for the differencing variant, adds each byte to the previous one in its row modulo 256.
      * With nCols 4, decoded bytes 0x10, 0x01, 0xFF, 0x02 become 16, 17, 16, 18.
      */
     private  int[] readCompressedByteArray( int byteCount,int offset ) throws IOException
	 {
        try {
			if ( byteCount <= 0 ) return null;
			checkExtent( byteCount, offset );
			byte [] byteBuffer = new byte[byteCount];
			long saveLoc = raf.getFilePointer();
			raf.seek( offset );
			raf.readFully( byteBuffer );
			byteBuffer = uncompress( byteBuffer );			
			int length = byteBuffer.length;
			length = length - length%nCols;
			int[] values = new int[ length];
			int last = 0;
			if ( compressionType == LZW_WITH_DIFFERENCING ) {
				for ( int b = 0; b < length; b++ ) {
					values[b] = (byteBuffer[b]+last)&255;
					last = (b%nCols == nCols-1)?0:values[b];
				}
			}
			else {
				for ( int b = 0; b < length; b++ ) {
					// Masking with 255 turns Java's signed bytes into values from 0 to 255.
					values[b] = byteBuffer[b]&255;		
				}
                    }
		
		
			raf.seek( saveLoc );
			return values;
        }
      	catch (IOException e) {
			throw e;
		}
      }
	
	/**
	 * Reads bpp-byte unsigned integers, for example 3 bytes per 24-bit pixel, in the file's byte
	 * order.
	 */
	private int[] readPixelArray( int byteCount, int bpp, int offset ) throws IOException
	{
		int count = byteCount/bpp;
		if ( count <= 0 ) return null;
		checkExtent( (long)bpp*count, offset );
		int [] values = new int[count];
		long saveLoc = raf.getFilePointer();
		raf.seek( offset );
		for ( int j = 0; j < count; j++ ) values[j] = readNByte( bpp );
		raf.seek( saveLoc );
		return values;
	}

	/**
	 * Reads an array of SHORT tag values. The offset argument is ignored for one or two values
	 * because they sit in the 4-byte value field readIFD has just consumed, so raf is stepped back
	 * 4 bytes from its current position.
	 */
	private int[] readShortTagArray( int count, int offset ) throws IOException
	{
		// two shorts fit inside the 4-byte value field just read
		if ( count <= 2 ) offset = (int)raf.getFilePointer() - 4;
		checkExtent( 2L*count, offset );
		int [] values = new int[count];
		long saveLoc = raf.getFilePointer();
		raf.seek( offset );
		for ( int j = 0; j < count; j++ ) values[j] = readShort();
		raf.seek( saveLoc );
		return values;
	}

	/**
	 * Long arithmetic keeps offset+byteCount from overflowing. For example, offset 1000 with 200
	 * bytes in a 1100-byte file throws before any array is allocated.
	 */
	private void checkExtent( long byteCount, long offset ) throws IOException
	{
		if ( byteCount < 0 || offset < 0 || offset + byteCount > randomAccessFileLength ) {
			throw new IOException( "Data extends beyond end of file" );
		}
	}

	byte[] uncompress( byte[] input ) {
		// PackBits output is capped at one strip's expected size,
		// rowsPerStrip*nCols*bytesPerPixel; for example, 16 rows of 1024 one-byte pixels allows
		// 16384 bytes. All other compression goes to the LZW decoder.
		if ( compressionType == PACKBITSCOMPRESSION ) return packBitsUncompress(input, rowsPerStrip*nCols*numFormat.getBytesPerPixel() );
		else return lzwUncompress(input );   
	}

	// TIFF LZW decoder; the code width grows from 9 to 12 bits as the table fills
	public byte[] lzwUncompress( byte[] input ) {
    	// Null or empty input is returned unchanged, not decoded.
    	if ( input == null || input.length == 0 ) {
                return input;
            }
            // Entries 0 to 255 are filled only when a CLEAR_CODE arrives. A stream whose first
            // code is not a clear code stops at the oldCode check below and yields an empty
            // result.
            byte[][] symbolTable = new byte[4096][1];
            
            int bitsToRead = 9;
            int nextSymbol = 258;
            int oldCode = -1;
            ByteVector out  = new ByteVector( 8192);
            BitBuffer bb = new BitBuffer ( input );

            
            byte[] byteBuffer1 = new byte[16];
            byte[] byteBuffer2 = new byte[16];
            while( true ) {
            	int code = bb.getBits( bitsToRead);
            	// Both the end-of-information code and -1 from the bit reader end decoding.
            	if( code == EOI_CODE || code == -1 ) break;
            	if( code == CLEAR_CODE ) {
            		for( int i = 0; i < 256; ++i ) {
                        symbolTable[i][0] = (byte)i;
                    }
                    nextSymbol = 258;
                    bitsToRead = 9;
                    code = bb.getBits( bitsToRead );
                    if( code == EOI_CODE  || code == -1) break;
                    out.add(symbolTable[code]);
                    oldCode = code;
            	} else {
                    // Decoding stops on a code beyond the next free table slot, or on a non-clear
                    // code with no previous code.
                    if( oldCode < 0 || code > nextSymbol ) break;
                    // For a known code, the decoder emits its string and adds a new entry made of
                    // the previous string plus the first byte of this one.
                    if( code < nextSymbol ) {
                        out.add(symbolTable[code]);
                        ByteVector bv1 = new ByteVector(byteBuffer1);
                        bv1.add(symbolTable[oldCode]);
                        bv1.add(symbolTable[code][0]);
                        if( nextSymbol < symbolTable.length ) {
                            symbolTable[nextSymbol] =
                                bv1.toByteArray();
                        }
                        
                        oldCode = code;
                        ++nextSymbol;
                    }
                    else {
                        ByteVector bv2 = new ByteVector(byteBuffer2);
                        bv2.add(symbolTable[oldCode]);
                        bv2.add(symbolTable[oldCode][0]);
                        byte[] out2 = bv2.toByteArray();
                        out.add(out2);        
                        symbolTable[nextSymbol] = out2;
                        oldCode = code;
                        ++nextSymbol;
                    }

                    // The code width grows one entry before the table reaches 512, 1024 and 2048.
                    // For example, after entry 510 is added, nextSymbol becomes 511 and the next
                    // code is read with 10 bits.
                    if( nextSymbol == 511 ) {
                        bitsToRead = 10;
                    }
                    if( nextSymbol == 1023 ) {
                        bitsToRead = 11;
                    }
                    if( nextSymbol == 2047 ) {
                        bitsToRead = 12;
                    }
                }
            }
            return out.toByteArray();
        }

        /**
         * Decodes PackBits runs. A header n from 0 to 127 copies the next n+1 bytes, so 02 a b c
         * yields abc. A header from -1 to -127 repeats the next byte 1-n times, so FE x yields
         * xxx. A header of -128 is skipped. Decoding stops once expected bytes are produced or the
         * input ends.
         */
        public byte[] packBitsUncompress( byte[] input,int expected ) {
            ByteVector output = new ByteVector(1024);
            int index = 0;
            while( output.size() < expected &&  index < input.length ) {
                byte n = input[index++];
               if ( n >= 0 ) {
                    byte b[] = new byte[n+1];
                    for ( int i = 0; i < n+1; i++ ) {
                        b[i] = input[index++];
                    }
                    output.add(b );
                    b = null;
                }
               else if ( n != -128 ) {
                   int len = (-n) + 1;
                   byte inp = input[index++];
                   for ( int i = 0; i < len; i ++ ) output.add(inp);
               }
            }
            return output.toByteArray();
        }
        
	/**
	 * Parses one IFD: a 2-byte entry count, then 12-byte entries of tag, field type, count and a
	 * 4-byte value or offset. It leaves raf just past the last entry so readHeader can read the
	 * next-IFD offset.
	 */
	private void readIFD( ) throws IOException
	{
	
		// The default of 1 applies only to the summary log; numFormat's bit depth changes only
		// when a BITS_PER_SAMPLE tag is seen.
		int bitDepth = 1;
		String software = null;
		
		try {
			int nEntries = readShort();
			if ( nEntries < 1 ) return;
			for ( int i=0; i < nEntries; i++ ) {
				boolean isArray  = false;
				int tag = readShort();
				int fieldType = readShort();
				int count = readInt();
				int value = 0;
				// A single SHORT sits in the first two bytes of the value field and the other two
				// are skipped. With more than one value the field is treated as an offset, and
				// isArray records that.
				if ( fieldType == SHORT && count == 1 ) {
					value = readShort();
					readShort(); // pad
				}
				else if ( count > 1 ) {
					value = readInt();
					isArray = true;
				} else {
					  value = readInt();
				}
				switch (tag) {
					case IMAGE_WIDTH: nCols = value; break;
					case IMAGE_LENGTH: nRows = value; break;
					case BITS_PER_SAMPLE: 
						if ( count == 1 ) {
							bitDepth = value;
						} else if ( count == 3 ) {
							// For three samples the field points to three shorts, and only the
							// first sets the depth, so all samples are read at that depth.
							long saveLoc = raf.getFilePointer();
							raf.seek( value );
							bitDepth = readShort();
							raf.seek( saveLoc );
						}
						numFormat.setBitsPerPixel( bitDepth );
						// Depths above 16 bits are marked unsigned.
						if ( bitDepth > 16 ) numFormat.setUnsigned( true );
						break;
					case COMPRESSION:
					  switch (value) {
			                    // Uncompressed data jumps straight to the next entry, so
			                    // compressionType keeps its earlier value.
			                    case 1:
			                      // uncompressed: compressionType is left unchanged
			                      compression = "None";
			                      continue;
			                    case LZW_WITH_DIFFERENCING:
			                      compression = "LZW Compression with Differencing";
			                    case LZWCOMPRESSION:
			                      compression = "LZW Compression";
			                      break;
			                    case PACKBITSCOMPRESSION:
			                      compression = "Pack Bits Compression";
			                      break;
			                    // Any other compression value ends header parsing with this
			                    // message.
			                    default:
									readError = 
										"Cannot read tiff files with this compression type";
									throw new IOException( readError );
			                  }
			                  compressionType = value;
					  break;
					case IMAGE_DESCRIPTION: {
						String imageDesc = readString( count, value );
						if ( imageDesc != null ) parseImageDesc( imageDesc );
					}
					break;
 				case SCANNER_MODEL: detDesc = readString( count, value ); break;
					case MAKE: {
						String manufacturer = readString( count, value );
						if ( manufacturer != null ) remarks +=  
							manufacturer + newLineString;
					}
					break;
					case SOFTWARE:
						software = readString( count, value );
						if ( software != null ) progName = " Created by " + software;
						break;
					case ARTIST:
						{
							String artistString = readString( count, value );
							// An Artist string in Ganesha XML form is parsed into parameters; any
							// other string becomes the user name.
							if ( ! testIsGanesha( artistString ) ) {
							
								userNameString =  artistString;
							} 
						} break;
					case DATE_TIME: 
					creationDate = readString( count, value )+newLineString; break;
					case STRIP_OFFSETS: 
						// A multi-valued tag switches reading to strips; a single value is the
						// offset of one contiguous pixel block.
						if ( isArray ) {
							stripOffsets = 
								( fieldType == SHORT ) ? readShortTagArray( count, value ) :
								readIntArray( count, 1, value );
                                                readDataAsStrips = true;
						} else {
							data_offset = value;
						}
						break;
					case SAMPLES_PER_PIXEL: // This tag is usually defaulted
						// Only single-sample images are read, so colour or multi-channel data ends
						// the header parse here.
						if ( value != 1 ) {
							readError = "Unsupported Number of Samples Per Pixel";
							throw new IOException( readError );
						}
						break;
					case PREDICTOR:
						// TIFF entries are sorted by tag number, so COMPRESSION (259) is seen
						// before PREDICTOR (317) and the LZW type is already set when this test
						// runs.
						if ( value == 2 && compressionType == LZWCOMPRESSION )
							compressionType = LZW_WITH_DIFFERENCING;
					     break;
					case ROWS_PER_STRIP: rowsPerStrip = value; break;
					case STRIP_BYTE_COUNT: 
						// A single STRIP_BYTE_COUNT value is ignored; the single-block path does
						// not use it.
						if ( isArray ) {
							stripByteCounts = 
								( fieldType == SHORT ) ? readShortTagArray( count, value ) :
								readIntArray( count, 1, value );
							readDataAsStrips = true;
						}
						break;
					case RESOLUTION_UNIT:
						// nothing to do
						break;
					case SAMPLE_FORMAT:
						// A SampleFormat of IEEE float sends readStrips to the float reader.
						if ( value == FLOATING_POINT ) {
							floatingPointData = true;
							binaryIEEE = true;
						}
						break;
					case MIN_SAMPLE_VALUE:
						// nothing to do
						break;
					case MAX_SAMPLE_VALUE:
						// nothing to do
						break;
						
					// Chess Enhancements
					case NUM_EXPOSURE_TAG:
					case NUM_BACKGROUND_TAG:
					case EXPOSURE_TIME_TAG:
					case BACKGROUND_TIME_TAG:
					case SUB_BPP_TAG:
					case SUB_WIDE_TAG:
					case SUB_HIGH_TAG:
					case BLACK_LEVEL_TAG:
					case DARK_CURRENT_TAG:
					case READ_NOISE_TAG:
					case DARK_CURRENT_NOISE_TAG:
					case BEAM_MONITOR_TAG:
						// this is not really true but is included in the file type
						chessEnhancements = true;
						break;
					case CAMERA_INFO: {
						// write into the notes
						chessEnhancements = true;
						String cameraInfo = readString( count, value );
						if ( cameraInfo != null ) {
							// Bare newlines are widened to CR LF to match newLineString in the
							// remarks.
							cameraInfo = cameraInfo.replaceAll("\n", "\r\n");
							remarks +=  cameraInfo + newLineString;
						}
					}
					break;
					case USER_VARIABLES_TAG: {
						chessEnhancements = true;
						// write into the notes
						int [] user_variables = 
							readIntArray( count, 1, value );
						// At least eight values are needed; they are printed in four lines pairing
						// I0 with I4 through I3 with I7.
						if ( user_variables != null && user_variables.length >= 8 ) {
							for ( int j = 0; j < 4; j++ ) {
								remarks += "I"+j+" = "+user_variables[j]+
									"           I"+(j+4)+" = "+user_variables[j+4]+newLineString;
							}
						}

					}
					break;
					default:
						break;
				}

			}
                        } catch (IOException e) {
				throw e;
			}
                        String lzwstr = "LZW Compression";
                        // Once all entries are read, the compression text is rewritten with a line
                        // ending for each compressed type; uncompressed files keep the text set
                        // from the tag.
                        switch ( compressionType ) {
                            case LZW_WITH_DIFFERENCING:
                                compression = lzwstr+" with differencing"+newLineString;
                                break;
                            case LZWCOMPRESSION:
                                compression = lzwstr+newLineString;
                                break;
                            case PACKBITSCOMPRESSION:
                                compression = "Pack bits compression" + newLineString;                            
                      }

	}

	/**
	 * Detects an Artist string beginning with "<?xml" and splits it on angle brackets. For <param
	 * name="wavelength">1.54</param> the tokens are param name="wavelength", 1.54 and /param, so
	 * the key is wavelength and the value is 1.54. The Ganesha flag is set as soon as there are
	 * three tokens, even if a later number fails to parse and false is returned.
	 */
	private boolean testIsGanesha( String artistString ) {
		if ( artistString == null ) return false;
		if ( artistString.length() < 5 ) return false;
		if ( ! artistString.substring( 0, 5 ).equals("<?xml" ) ) return false;
		// have come thus far - use string tokenizer to sort out parameters
		
		StringTokenizer entries = 
			new StringTokenizer( artistString, "><" );
		if ( entries.countTokens() < 3 ) return false;
		ganeshaEnhancements = true;
		while ( entries.hasMoreTokens() ) {
			String thisEntry = entries.nextToken();
			if ( thisEntry.length() < 10 ) continue;
			if ( !thisEntry.substring( 0, 10 ).equals( "param name" ) ) continue;
			int firstIndex = thisEntry.indexOf( "\"" );
			int lastIndex = thisEntry.lastIndexOf( "\"" );
			// The key is the text between the first and last double quote; a token without a
			// quoted pair is skipped.
			if ( firstIndex < 0 || lastIndex <= firstIndex ) continue;
			String key = thisEntry.substring( firstIndex+1, lastIndex );
			if ( !entries.hasMoreTokens() ) continue;
			String val = entries.nextToken();
			try {
				parseGaneshaEntries( key, val );
			}  catch (IndexOutOfBoundsException iobe ) {
				readError = "Error reading file header, possibly corrupted";
				return false;
                        } catch (NumberFormatException nfee ) {
                                readError = "Error reading file header, possibly corrupted";
				return false;

			}
		}
		return true;
	}
	/**
	 * Maps Ganesha parameters to header fields or remark lines; unknown keys are ignored. An empty
	 * element yields the token /param as its value, which is skipped.
	 */
	private void parseGaneshaEntries ( String key, String val ) {
		if ( key == null || val == null ) return;
		if ( val.equals( "/param" ) ) return;
		if ( key.equals( "det_pixel_size" ) ){
                    StringTokenizer sizeToken = new StringTokenizer( val, " " );
                    if ( sizeToken.countTokens() >= 2 ) {
                        // Only the first of the two size tokens is used, scaled by 1e6; for
                        // example, "0.000172 0.000172" gives about 172.
                        detPixel = Float.parseFloat( sizeToken.nextToken().trim() )*1.E6;
                    }
                    return;
		}
		if ( key.equals( "det_thickness" ) ) {
			remarks += "Detector thickness = "+val+"\n";
			return;
		}
		if ( key.equals( "det_exposure_time" ) ) {
			countingTime = new String( val );
			return;
		}
		if ( key.equals( "det_tau" ) ) {
			remarks += "Detector tau = "+val+"\n";
			return;
		}
		if ( key.equals( "det_count_cutoff" ) ) {
			remarks += "Detector count cutoff = "+val+"\n";
			return;
		}
		if ( key.equals( "det_threshold_setting" ) ) {
			remarks += "Detector threshold setting = "+val+"\n";
			return;
		}
		if ( key.equals( "det_n_excluded_pixels" ) ) {
			remarks += "Detector # excluded pixels = "+val+"\n";
			return;
		}
		if ( key.equals( "det_excluded_pixels" ) ) {
			remarks += "Detector excluded pixels = "+val+"\n";
			return;
		}
		if ( key.equals( "det_flat_field" ) ) {
			remarks += "Detector flat field = "+val+"\n";
			return;
		}
		if ( key.equals( "det_trim_directory" ) ) {
			remarks += "Detector trim directory = "+val+"\n";
			return;
		}
		if ( key.equals( "detectortype" ) ) {
			detDesc = new String( val );
			return;
		}
		if ( key.equals( "start_timestamp" ) ) {
			creationDate = new String( val );
			return;
		}
		if ( key.equals( "beamcenter_actual" ) ) {
                    StringTokenizer centerToken = new StringTokenizer( val, " " );
			// The first token of the beam centre is stored as Y and the second as X.
			fileYCenter = Float.parseFloat( centerToken.nextToken().trim() );
			fileXCenter = Float.parseFloat( centerToken.nextToken().trim() );
			return;
		}
		if ( key.equals( "calibrationtype" ) ){
			remarks += "Calibration type = "+val+"\n";
			return;
		}
		if ( key.equals( "wavelength" ) ) {
			lambda = Float.parseFloat( val.trim() );
			return;
		}
		if ( key.equals( "detector_dist" ) ) {
			// The distance value is divided by 10; for example, 1500 gives 150.
			cameraLength = Float.parseFloat( val.trim() )/10.;
			return;
		}
		if ( key.equals( "saxsconf_det_offx" ) ) {
			remarks +=  "Detector X Offset = "+val+"\n";
			return;
		}
		if ( key.equals( "saxsconf_det_offy" ) ) {
			remarks += "Detector Y Offset = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_transfact" ) ) {
			remarks += "Sample Transmission Factor = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_ypos" ) ) {
			remarks += "Sample Y Position = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_zpos" ) ) {
			remarks += "Sample Z Position = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_angle1" ) ) {
			remarks += "Sample Angle 1 = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_angle2" ) ) {
			remarks +="Sample Angle 2 = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_angle3" ) ) {
			remarks +="Sample Angle 3 = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_temp" ) ) {
			remarks +="Sample Temperature = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_pressure" ) ) {
			remarks +="Sample Pressure = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_strain" ) ) {
			remarks +="Sample Strain = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_stress" ) ) {
			remarks +="Sample Stress = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_shear_rate" ) ) {
			remarks +="Sample Shear Rate = "+val+"\n";
			return;
		}
		if ( key.equals( "sample_concentation" ) ) {
			remarks +="Sample Concentration = "+val+"\n";
			return;
		}
		if ( key.equals( "source_type" ) ) {
			targetTypeString = new String( val );
			return;
		}
		if ( key.equals( "source_kV" ) ) {
			voltageValueString = new String( val );
			return;
		}
		if ( key.equals( "source_ma" ) ) {
			amperageValueString = new String( val );
			return;
		}
		if ( key.equals( "zinger_removal" ) ) {
			remarks += "Zinger removal = "+val+"\n";
			return;
		}
		if ( key.equals( "data_added_constant" ) ) {
			remarks += "Data added constant = "+val+"\n";
			return;
		}
		if ( key.equals( "data_multiplied_constant" ) ) {
			remarks += "Data multiplied constant = "+val+"\n";
			return;
		}
		if ( key.equals( "Meas.Description" ) ) {
			remarks += "Measurement Description = "+val+"\n";
			return;
		}
	
	}
	// parse the image description
	private void parseImageDesc( String imageDesc ) {
		// Each line drops its first two characters and is then split at blanks into a key and a
		// value.
		StringTokenizer st = new StringTokenizer( imageDesc, "\n" );
		while ( st.hasMoreTokens() ) {
			String linebuf = st.nextToken();
			// A line shorter than three characters ends the whole parse, not just that line.
			if ( linebuf == null || linebuf.length() < 3 ) return;
			// split at blank
			StringTokenizer stLine = 
				new StringTokenizer( linebuf.substring( 2 ), " " );
			if ( stLine.countTokens() < 2 ) continue;
			try {
				String token = stLine.nextToken().trim();
				String valString = stLine.nextToken().trim();
				if ( token.equals( "Pixel_size" ) ) {
					// have for instance 39e-6 m 39e-6 m
					// keep only the integer part before the 'e'
					int pos = valString.indexOf( 'e' );
					if ( pos > 0 ) {
						detPixel = 
							Integer.parseInt( valString.substring( 0, pos ));
					}
				}
				else if ( token.equals( "Exposure_time" ) ||
						token.equals( "Exposure_period" )) {
					countingTime = new String ( valString );
				} else {
					// Lines that are not recognised are appended to remarks as they stand.
					remarks = remarks.concat( linebuf.substring( 2 )+
							"\n");
				}
			}
			catch( IndexOutOfBoundsException iobe ) {}
			catch( NumberFormatException nfee ) {}
		}
	
	}
	
	int mapInt( byte [] buffer, int position )
	{ 
		// Delegates unchanged to the standard mapping inherited from SqFormat.
		int val = standardMapInt( buffer, position );
		return val;
	}

	/**
	 * TIFF files are not size-checked, so this always reports success.
	 */
	public boolean checkFileSize () {
		return true;
	}
	public String formatInfoFile () {
		// Name of the help page describing this format.
		return "ds_fm_tiff.html";
	}
	protected void finalize() {
		// Releases file resources through cleanup when the object is finalised.
		cleanup();
	}
}
