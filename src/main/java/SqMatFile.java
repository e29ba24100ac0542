import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

//*************************************************************************
/**
*
*
* SqMatFile: routines to read Matlab files
*
*/
public class SqMatFile extends SqFormat
{
	/**
	 * Header block size; both the format check and readHeader read exactly this many bytes before
	 * any data element.
	 */
	private final static int HEADBUFSIZ = 128;
	private SqNumFormat tagFormat;
	private SqNumFormat variableFormat;
	/**
	 * True when the header's byte-order mark (offset 126) is "I"; all tag and numeric decoding
	 * follows this flag.
	 */
	private boolean globalEndian = true;
	/**
	 * Set once one large numeric array has been loaded; every reader stops descending as soon as
	 * it is true.
	 */
	private boolean binaryDataHaveBeenRead = false;
	/**
	 * Set by setUpBinary; while true, each decoded value is passed to addNewPoint.
	 */
	private boolean readingBinaryData = false;
	/**
	 * Holds the value just decoded by readSparseArrayValue.
	 */
	private double currentSparseValue = 0.0;
	
	// minimum size of arrays to download
	private final static int MINIMUMARRAYSIZE = 200;
	
	//***********************************************************************
	/**
	*
	* readBinary: the data are read with the header, so just report the result
	* @param d the inputstream
	* @return true if the binary data have been read
	*
	*/
	public boolean readBinary(DataInputStream d)
	{
		// All data are consumed inside readHeader, so this only reports whether a large array was
		// loaded there.
		return binaryDataHaveBeenRead;
	}
	
	
	//***********************************************************************
	/**
	*
	* readOverflow: read any overflow from the previous block
	* @return success
	*
	*/
	public boolean readOverflow(DataInputStream in)
	{
		// No block structure, so there is never overflow to read.
		return true;
	}
	
	
	//*******************************************************************
	/**
	*
	* quickFormatCheck: quick check if this is Matlab file
	* @return true if maybe SqMatfile
	*
	*/
	protected boolean quickFormatCheck()
	{
		boolean couldBeGood = false;
		InputStream in = null;
		DataInputStream d = null;
		try
		{
			in = new FileInputStream(fname);
			// Files shorter than the 128-byte header are rejected without reading.
			if (in.available() >= HEADBUFSIZ)
			{
				d = new DataInputStream(in);
				byte[] tmpBuffer = new byte[HEADBUFSIZ];
				d.readFully(tmpBuffer);
		
				// see if first 6 bytes are MATLAB
				if ((new String(tmpBuffer, "UTF8")).substring(0, 6).equals("MATLAB"))
				{
					couldBeGood = true;
				}
			}
		} 
		catch (IOException | SecurityException | StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException e)
		{
			// Any read or decode failure leaves couldBeGood false.
			;
		}
		try
		{
			if (in != null) in.close();
			if (d != null) d.close();
		}
		catch (IOException e)
		{
		}
		return couldBeGood;
	}
      
   //******************************************************
   /**
   *
   * readHeader: Matlab has a long header description
   * @param in input stream
   * @return true on no errors
   *
   **/
   protected boolean readHeader(DataInputStream in)
   {
		try
		{
			byte[] headbuffer = new byte[HEADBUFSIZ];
			remarks = "";
			in.readFully(headbuffer);
			String hdString = new String(headbuffer, "UTF8");
		
			// see if first 6 bytes are MATLAB
			if (!hdString.substring(0, 6).equals("MATLAB")) return false;
			tagFormat = new SqNumFormat();
			// Only the descriptive text is searched, leaving out the trailing bytes that hold
			// version and byte-order fields.
			String headerText = hdString.substring(0, 117);
			String createdOn = new String("Created on:");
			int createdIndex = headerText.indexOf(createdOn);
			// Index 0 cannot occur because the text starts with "MATLAB".
			if (createdIndex > 0)
			{
				creationDate = headerText.substring(createdIndex + createdOn.length()).trim();
			}
			filetype = "Matlab File\n";
		
			// see what byte order - endian-ness
			if (hdString.substring(126, 127).equals("I"))
			{
				globalEndian = true;
			}	
			else
			{
				globalEndian = false;
			}
			// numFormat decodes the loaded array; tagFormat and variableFormat decode the element
			// structure; all share the file byte order.
			numFormat.setEndian(globalEndian);	 
			tagFormat.setEndian(globalEndian);
		
			// tag format is always 4 bytes
			tagFormat.setBytesPerPixel(4);
			variableFormat = new SqNumFormat();
			variableFormat.setEndian(globalEndian);
		
			// read in all variable info in the file
			while (in.available() > 0)
			{
				if (!readOneVariable(in))
				{
					readError = "Error reading file header, possibly corrupted";
					return false;
				}
				if (binaryDataHaveBeenRead)
				{
					break;
				}
			}
			// A file whose arrays are all too small to load returns false here with readError
			// unset.
			return binaryDataHaveBeenRead;
		}
		catch (IOException e)
		{
			readError = "Error reading file header, possibly corrupted";
			return false;
		}
	}
    
   //******************************************************************
   /**
   *
   * readOneVariable: this is a top level variable, per Mathworks specs
   * @param in input stream
   * @return true on no errors
   *
   */
   private boolean readOneVariable(DataInputStream in) throws IOException
   {
		TagByte tagbyte = new TagByte();
		
   		// read the tag byte
   		readTagByte(in, tagbyte);
		// A zero-length element is treated as corrupt and ends the header loop.
		if (tagbyte.numberOfBytes <= 0) return false;
		
		switch (tagbyte.type)
		{
			case MatDataTypes.miMATRIX: // a regular variable
			if (!readMatrix(in, tagbyte.numberOfBytes)) return false;
			if (binaryDataHaveBeenRead)
			{
				compression = "none";
			}
			return true;
					
			// 15 says it is compressed, need to uncompress and process again
			case MatDataTypes.miCOMPRESSED: 
			byte[] inputBytes = readBytes(in, tagbyte.numberOfBytes);
			DataInputStream inflatedStream = new DataInputStream(new InflaterInputStream(
						new ByteArrayInputStream(inputBytes)));
			boolean result;
			try
			{
				result = readOneVariable(inflatedStream);
			}
			finally
			{
				inflatedStream.close();
			}
			if (binaryDataHaveBeenRead)
			{
				// Runs after the inner miMATRIX set "none", so the compressed label is the one
				// that remains.
				compression = "gzip compression by Matlab";
			}
			return result;
			
			default:
			break;
		}
		// Any other top-level element type is unsupported and stops the header loop.
		return false;
   }

	//******************************************************************
	/**
	*
	* readTagByte: read the tagbyte part of the data element
	* @param in inputStream
	* @param tagbyte the tagbyte structure
	*
	*/
	private void readTagByte(DataInputStream in, TagByte tagbyte) throws IOException
	{
		byte[] fourBuffer = new byte[4];
		byte[] twoBuffer = new byte[2];
		
		// read the tag byte
		in.readFully(fourBuffer);
		
		// if upper number of bytes bits are zero, it is small
		boolean smallElement = false;
		if (globalEndian)
		{
			if (fourBuffer[2] != 0 || fourBuffer[3] != 0) smallElement = true;
		}
		else
		{
			if (fourBuffer[0] != 0 || fourBuffer[1] != 0) smallElement = true;
		}
		tagbyte.smallElement = smallElement;
		
		// set up the type and number of bytes, it is odd so use short encoding
		if (smallElement)
		{
			int typeOffset = globalEndian ? 0 : 2;
			twoBuffer[0] = fourBuffer[typeOffset];
			twoBuffer[1] = fourBuffer[typeOffset + 1];
			tagbyte.type = tagFormat.byteToInt(twoBuffer, 0, 2);
			twoBuffer[0] = fourBuffer[2 - typeOffset];
			twoBuffer[1] = fourBuffer[3 - typeOffset];
			tagbyte.numberOfBytes = tagFormat.byteToInt(twoBuffer, 0, 2);
			tagbyte.offsetRequired = 4;
		}
		else // regular
		{
			tagbyte.type = tagFormat.byteToInt(fourBuffer, 0);
			tagbyte.numberOfBytes = fourByteToInt(in);
			tagbyte.offsetRequired = 8;
		}
		if (tagbyte.numberOfBytes < 0)
		{
			// A size with the sign bit set would make later allocations and loops misbehave.
			throw new IOException("Invalid element size");
		}
				
		// calculate the padding needed to reach 4or8 byte boundary 
		int recordLengthBoundary = 8;
		if (smallElement) recordLengthBoundary = 4;
		int rounded = (tagbyte.numberOfBytes % recordLengthBoundary);
		tagbyte.remainder = 0;
		tagbyte.variableSize = MatDataTypes.sizeOf(tagbyte.type);
		if (rounded != 0)
		{
			tagbyte.remainder = recordLengthBoundary - tagbyte.numberOfBytes % recordLengthBoundary;
		}
	}

	//******************************************************************
	/**
	*
	* readMatrix: read a standard array or sparse
	* @param in the inputstream
	* @param maxbytes maximum number of bytes
	* @return succeess
	*
	*/
	private boolean readMatrix(DataInputStream in, int maxbytes) throws IOException
	{
		SqNumFormat variableFormat = new SqNumFormat();
		variableFormat.setEndian(globalEndian);
		ArrayField arrayField = new ArrayField();
		// The array flags, dimensions and name subelements appear in this order and must be
		// consumed in this order.
		if (!readArrayField(in, arrayField)) 
		{
			return false;
		}
		DimensionField dimensionField = new DimensionField();
		if (!readDimensionField(in, dimensionField)) 
		{
			return false;
		}
		String arrayNameString = readArrayName(in);
		 
		// handle by matrix class
		switch (arrayField.matrixClass)
		{
			case MatArrayTypes.mxCELL_CLASS:
			return readCell(in, arrayField, dimensionField);

			case MatArrayTypes.mxOBJECT_CLASS:
			case MatArrayTypes.mxSTRUCT_CLASS:
			return readObjectOrStruct(in, arrayField, dimensionField);

			case MatArrayTypes.mxSPARSE_CLASS:
			return readSparse(in, arrayField, arrayNameString, dimensionField);

			default: 
			// regular array
			if (!readArray(in, arrayField, dimensionField, arrayNameString, false)) return false;
			// Once the real part has been loaded, the imaginary part is left unread.
			if (binaryDataHaveBeenRead) return true;
			
			// read imaginary part if need be
			if (arrayField.isComplex())
			{
				if (!readArray(in, arrayField, dimensionField, arrayNameString, true)) return false;
			}
		}
		return true;
	}

	//******************************************************************
	/**
	*
	* readSparse: read a sparse matlab array
	* @param in the import stream
	* @param arrayField input array
	* @param arrayNameString name
	* @param dimensionField the dimensions
	* @return success
	*
	*/
	private boolean readSparse(DataInputStream in, ArrayField arrayField, String arrayNameString,
			 DimensionField dimensionField) throws IOException
	{				  
		int j;
		TagByte tagbyte = new TagByte();
		// For sparse arrays the word after the flags holds nzmax, the maximum number of nonzero
		// entries.
		int nzmax = arrayField.secondHalf;
		if (nzmax < 0) return false;

		// read irvalues
		readTagByte(in, tagbyte);
		// The product is taken as long so a huge nzmax cannot wrap around and pass the size check.
		if (tagbyte.variableSize <= 0 || (long) nzmax * tagbyte.variableSize > tagbyte.numberOfBytes) return false;
		int[] irvalues = new int[nzmax];
		byte[] variableBuffer = new byte[tagbyte.variableSize];
		for (int i = 0; i < nzmax; ++i)
		{
			in.readFully(variableBuffer);
			irvalues[i] = variableFormat.byteToInt(variableBuffer, 0, tagbyte.variableSize);
		}
		readRemainder(in, tagbyte.remainder);
				
		// read jcvalues		
		int njvalues = dimensionField.dimensionArray[1] + 1;
		if (njvalues <= 0) return false;
		readTagByte(in, tagbyte);
		// Column index entries are read with the same element size as the row indices.
		if ((long) njvalues * variableBuffer.length > tagbyte.numberOfBytes) return false;
		int[] jcvalues = new int[njvalues];
		for (int i = 0; i < njvalues; ++i)
		{
			in.readFully(variableBuffer);
			jcvalues[i] = variableFormat.byteToInt(variableBuffer, 0, tagbyte.variableSize);
		}
		readRemainder(in, tagbyte.remainder);
		
		// read real values. Since these could be shorts or whatever, just push them into a double
		// works for short ints, but could loose precision of ints or longs, whatever
		int totalNumberValues = jcvalues[njvalues - 1];
		if (totalNumberValues < 0 || totalNumberValues > nzmax) return false;
		readTagByte(in, tagbyte);
		double[] realVal = new double[totalNumberValues];
		double[] imVal = new double[totalNumberValues];
		for (int i = 0; i < totalNumberValues; ++i)
		{
			 if (!readSparseArrayValue(in, arrayField, tagbyte)) return false;
			 realVal[i] = currentSparseValue;
		}
		readRemainder(in, tagbyte.remainder);
				
		// get imaginary part, if any
		if (arrayField.isComplex())
		{
			TagByte imTagbyte = new TagByte();
			readTagByte(in, imTagbyte);
			for (int i = 0; i < totalNumberValues; ++i)
			{
				 if (!readSparseArrayValue(in, arrayField, imTagbyte)) return false;
				 imVal[i] = currentSparseValue;
			}
			readRemainder(in, imTagbyte.remainder);
		}
		
		// setup binary array for large arrays only
		if (dimensionField.dimensionArray[0] > MINIMUMARRAYSIZE && dimensionField.dimensionArray[1] > MINIMUMARRAYSIZE) 
		{
			if (MatDataTypes.isNumeric(tagbyte.type) && !arrayField.isLogical())
			{
				if (!setUpBinary(dimensionField, MatDataTypes.isUnsigned(tagbyte.type),
					MatDataTypes.isFloating(tagbyte.type), tagbyte.variableSize)) return false;
			}
		}
		int ivalue = 0;
		int arrayIndex = 0;
		
	  	if (cancelOpenFlag) return false;	
		Point p = new Point();
		for (j = 0; j < njvalues - 1; ++j)
		{
  			// Column j holds the entries from jcvalues[j] up to jcvalues[j + 1].
  			int numberOfI = jcvalues[j + 1] - jcvalues[j];
  			int maxIValue = ivalue + numberOfI;
  			// Keeps every row index lookup inside irvalues.
  			if (maxIValue > nzmax) return false;
  			
  			for ( ; ivalue < maxIValue; ++ivalue)
  			{
    			if (arrayIndex >= totalNumberValues) return false;
    			// A row index outside the first dimension is rejected before it becomes a point.
    			if (irvalues[ivalue] < 0 || irvalues[ivalue] >= dimensionField.dimensionArray[0]) return false;
    			// The matrix row index maps to x and the column to y, matching nCols = dim0 in
    			// setUpBinary.
    			p.x = xpad + irvalues[ivalue];
    			p.y = ypad + j;
    	
    			// keep track of min and max values as you read them
    			// this goes into the Sq format, otherwise it is done at the
    			// end
    			if (readingBinaryData) 
    			{
    				addNewPoint(p, (float)realVal[arrayIndex]);
    			}
    			++arrayIndex;
  			}
		}
	
		if (readingBinaryData) binaryDataHaveBeenRead = true;
		return true;
	}				
   
   //******************************************************************
   /**
   *
   * readSparseArrayValue: read one number from a sparse array
   * @param in call from which stream
   * @param arrayField the array field info
   * @param tagbyte tagbyte info
   *
   */
	private boolean readSparseArrayValue(DataInputStream in, ArrayField arrayField, TagByte tagbyte) throws IOException									  {
		int variableSize = tagbyte.variableSize;
		byte[] variableBuffer = new byte[variableSize];
		// Signedness follows the value's data type, not the matrix class.
		variableFormat.setUnsigned(MatDataTypes.isUnsigned(tagbyte.type));
		
		// read in the variable, push it into both integer and float placeholders	
		in.readFully(variableBuffer);
		int iv;
		double dv;
		float fv;
		int sv;

		switch (tagbyte.type)
		{
			case MatDataTypes.miUINT8:
			case MatDataTypes.miINT8:
			sv = variableFormat.byteToShort(variableBuffer, 0, 1);
			currentSparseValue = sv;
			break;

			case MatDataTypes.miUINT16:
			case MatDataTypes.miINT16:
			case MatDataTypes.miUINT32:
			case MatDataTypes.miINT32:
			case MatDataTypes.miUINT64:
			case MatDataTypes.miINT64:
			iv = variableFormat.byteToInt(variableBuffer, 0, variableSize);
			currentSparseValue = iv;
			break;
				
			case MatDataTypes.miSINGLE:
			fv = 0;
			if (variableSize == 4)
				fv = variableFormat.ieeeToFloat(variableBuffer, variableSize, 0);
			else
				fv = variableFormat.byteToInt(variableBuffer, 0, variableSize);
			currentSparseValue = fv;
			break;
				 
			case MatDataTypes.miDOUBLE:
			dv = 0;
			if (variableSize == 8)
				dv = variableFormat.ieeeToDouble(variableBuffer, 0);
			else
				dv = variableFormat.byteToInt(variableBuffer, 0, variableSize);
			currentSparseValue = dv;
			break;

			default:
			return false;
		}
		return true;
	}
	   	
	//******************************************************************
	/**
	*
	* readCell: read a cell structure (usually not a tightly sized object)
	* @param in inputstream
	* @param arrayField arrayfield variable
	* @param dimensionField dimension field
	* @return ok
	*
	*/
	private boolean readCell(DataInputStream in, ArrayField arrayField, DimensionField dimensionField) throws IOException
	{
		// Each cell is itself a complete top-level-style element, read recursively; only the first
		// two dimensions are walked.
		for (int j = 0; j < dimensionField.dimensionArray[0]; ++j)
		{
			for (int i = 0; i < dimensionField.dimensionArray[1]; ++i)
			{
				if (!readOneVariable(in)) return false;
				// Stops at the first cell that loaded a large array.
				if (binaryDataHaveBeenRead) return true;
			}
		}
		return true;
	}
	
	//******************************************************************
	/**
	*
	* readObjectOrStruct acutally read one object or struct
	* @param in input stream
	* @param arrayField the ArrayField object we are feeding off of
	* @param dimensionField the dimension field
	* @return okay
	*
	*/
	private boolean readObjectOrStruct(DataInputStream in, ArrayField arrayField, DimensionField dimensionField) throws IOException
	{
		if (arrayField.matrixClass == MatArrayTypes.mxOBJECT_CLASS)
		{
			readArrayName(in);
		}
		int fieldNameLength = readFieldNameLength(in);
		String[] fieldNames = readFieldNames(in, fieldNameLength);
		if (fieldNames == null) return false;		
		if (fieldNames.length <= 0) return false;
		// Reads one nested element per field name, for every element of the array.
		for (int k = 0; k < dimensionField.dimensionArray[0]; ++k)
		{
			for (int m = 0; m < dimensionField.dimensionArray[1]; ++m)
			{
				for (int i = 0; i < fieldNames.length; ++i)
				{
					if (!readOneVariable(in)) return false;
					if (binaryDataHaveBeenRead) return true;
				}
			}
		}
		return true;
	}
      
	//******************************************************************
	/**
	*
	* readArray actually read one array
	* @param in input stream
	* @param arrayField the ArrayField object we are feeding off of
	* @param dimensionField the dimension field
	* @param fieldName of this array
	* @param isImaginary true if reading the imaginary part
	* @return okay
	*
	*/
	private boolean readArray(DataInputStream in, ArrayField arrayField, DimensionField dimensionField, String fieldName, boolean isImaginary)	throws IOException
	{
		float newDat = 0.0f;
		TagByte tagbyte = new TagByte();
		readTagByte(in, tagbyte);
		int variableSize = tagbyte.variableSize;
		byte[] variableBuffer = new byte[variableSize];
		// Signedness and byte size follow the element's stored data type.
		variableFormat.setUnsigned(MatDataTypes.isUnsigned(tagbyte.type));
		byte[] characterClassbuffer = new byte[1];
		
		// setup binary array for regular size arrays only
		if (dimensionField.dimensionArray[0] > MINIMUMARRAYSIZE && dimensionField.dimensionArray[1] > MINIMUMARRAYSIZE) 
		{
			// Only the real part of a numeric, non-logical array is loaded.
			if (MatArrayTypes.isNumeric(arrayField.matrixClass) && !isImaginary && !arrayField.isLogical())
			{
				if (!setUpBinary(dimensionField, MatDataTypes.isUnsigned(tagbyte.type),
					MatDataTypes.isFloating(tagbyte.type), variableSize)) return false;
			}
		}
	  	if (cancelOpenFlag) return false;
		if (arrayField.matrixClass == MatArrayTypes.mxCHAR_CLASS)
		{
			if (dimensionField.totalArraySize < 0) return false;
			characterClassbuffer = new byte[dimensionField.totalArraySize];
		}
		Point p = new Point();
		int fractionSize = dimensionField.dimensionArray[1] / (binaryProgressFraction - 5);
		// Keeps the divisor nonzero for arrays with fewer columns than progress steps.
		if (fractionSize <= 0) fractionSize = 1;
		for (int j = 0; j < dimensionField.dimensionArray[1]; ++j)
		{
			// Progress and cancellation are checked every 100 columns.
			if (j % 100 == 0) 
			{
				setProgressVal(5 + j / fractionSize);
				// check for cancel here
				if (cancelOpenFlag) return false;
			}
			
			// Data are column-major, so the row index i varies fastest; i maps to x and j to y.
			for (int i = 0; i < dimensionField.dimensionArray[0]; ++i)
			{
				p.x = xpad + i;
				p.y = ypad + j;
				in.readFully(variableBuffer);
	
				switch (arrayField.matrixClass)
				{
					case MatArrayTypes.mxCHAR_CLASS:
					if (i < characterClassbuffer.length && variableBuffer.length > 0)
						characterClassbuffer[i] = variableBuffer[0];
					break;
					
					case MatArrayTypes.mxINT8_CLASS:
					case MatArrayTypes.mxUINT8_CLASS:
					newDat = variableFormat.byteToShort(variableBuffer, 0, 1);
					break;
					
					case MatArrayTypes.mxINT16_CLASS:
					case MatArrayTypes.mxUINT16_CLASS:
					case MatArrayTypes.mxINT32_CLASS:
					case MatArrayTypes.mxUINT32_CLASS:
					case MatArrayTypes.mxINT64_CLASS:
					case MatArrayTypes.mxUINT64_CLASS:
					newDat = variableFormat.byteToInt(variableBuffer, 0, variableSize);
					break;
					
					case MatArrayTypes.mxSINGLE_CLASS:
					if (variableSize == 4)
						newDat = variableFormat.ieeeToFloat(variableBuffer, variableSize, 0);
					else
						newDat = variableFormat.byteToInt(variableBuffer, 0, variableSize);
					break;
					
					case MatArrayTypes.mxDOUBLE_CLASS:
					if (variableSize == 8)
						newDat = (float) variableFormat.ieeeToDouble(variableBuffer, 0);
					else
						newDat = variableFormat.byteToInt(variableBuffer, 0, variableSize);
					break;
				}
				// keep track of min and max values as you read them, this goes into the
				//Sq formats, otherwise it is done at the end
				if (readingBinaryData) addNewPoint(p, newDat);
			}
		}
		// Padding is skipped once, after the whole data block.
		readRemainder(in, tagbyte.remainder);
		if (readingBinaryData) binaryDataHaveBeenRead = true;
		return true;
	}

	//*******************************************************************
	/**
	*
	* setUpBinary: setup binary array
	* @return succeess
	*
	*/
	private boolean setUpBinary(DimensionField dimensionField, boolean isUnsigned, 
			boolean isFloating, int variableSize)
	{
		numFormat.setBytesPerPixel(variableSize);
		numFormat.setUnsigned(isUnsigned); 
		if (isFloating) binaryIEEE = floatingPointData = true;
		// Rows and columns are swapped against the matrix dimensions because matrix rows run along
		// x.
		nRows = dimensionField.dimensionArray[1];
		nCols = dimensionField.dimensionArray[0];
		// From here on, readers feed values to addNewPoint, even if a later step fails.
		readingBinaryData = true;
		if (!checkFileParms()) return false;
		if (!newDataArray()) return false;
		// The padding needs dataSize from checkFileParms and the arrays it zeroes.
		addPadding();
		return true;
	}

	//**********************************************************************
	/**
	*
	* readFieldNameLength: read off the format of an object or structure
	* @return fieldNameLength
	*
	*/
	private int readFieldNameLength(DataInputStream in) throws IOException
	{
		TagByte tagbyte = new TagByte();		
		readTagByte(in, tagbyte);
		// A length of -1 makes readFieldNames return null.
		if (tagbyte.type != MatDataTypes.miINT32) return -1;
		// The field name length is a small element, so its value is the 4 bytes that follow the
		// tag.
		int fieldNameLength = fourByteToInt(in);
		return fieldNameLength;
	}
	
	//**********************************************************
	/**
	*
	* readArrayName: a char array
	* @param in inputstream
	* @return stringvalue
	*
	*/
	private String readArrayName(DataInputStream in) throws IOException							
	{
		byte[] arrayNameBytes;
		TagByte tagbyte = new TagByte();
		
		readTagByte(in, tagbyte);
		String arrayNameString;
		// A name of the wrong type yields a placeholder; its data bytes are not consumed.
		if (tagbyte.type != MatDataTypes.miINT8)
		{
			arrayNameString = "BAD ARRAY NAME";
			return arrayNameString;
		}
        int numberOfCharacters = tagbyte.numberOfBytes;
        arrayNameBytes = readBytes(in, numberOfCharacters);
        arrayNameString = new String(arrayNameBytes, "UTF8");
		readRemainder(in, tagbyte.remainder);
		return arrayNameString;
	}

	//**********************************************************************
	/**
	*
	* readFieldNames: read off the field names of an object or structure
	* @param fieldNameLength length of each field name
	* @return the field names, or null if there are none
	*
	*/
	private String[] readFieldNames(DataInputStream in, int fieldNameLength) throws IOException
	{
		TagByte tagbyte = new TagByte();
		readTagByte(in, tagbyte);
		// The tag has been consumed before this check, even when the result is null.
		if (fieldNameLength <= 0) return null;
		int numberOfFields = tagbyte.numberOfBytes / fieldNameLength;
		if (numberOfFields <= 0) return null;
		String[] fieldStrings = new String[numberOfFields];
		byte[] inputBuffer = new byte[fieldNameLength];
		for (int i = 0; i < numberOfFields; ++i)
		{
			in.readFully(inputBuffer);
			fieldStrings[i] = new String(inputBuffer, "UTF8");
		}
		
		// field names are padded to 8 bytes
		int numberComplement = tagbyte.numberOfBytes % 8;
		if (numberComplement != 0)
		{
			in.readFully(new byte[8 - numberComplement]);
		}
		return fieldStrings;
	}

	//******************************************************************
	/**
	*
	* readArrayField: array field format
	* @param in inputstream
	* @param field arrayField
	* @return success on reading a proper array field
	*
	*/
	private boolean readArrayField(DataInputStream in, ArrayField field) throws IOException
	{
		TagByte tagbyte = new TagByte();
		readTagByte(in, tagbyte);
		// The flags subelement is always 8 bytes of miUINT32: a flags word, then a second word.
		if (tagbyte.numberOfBytes != 8) return false;
		if (tagbyte.type != MatDataTypes.miUINT32) return false;
		// Class and flags are read as unsigned single bytes.
		variableFormat.setUnsigned(true);
		// The class byte is the lowest-addressed byte in little-endian order; in big-endian order
		// it comes last, after 2 unused bytes.
		if (globalEndian)
		{
			field.matrixClass = oneByteToInt(in);
			field.matrixFlags = oneByteToInt(in);
			readRemainder(in, 2);
		}
		else
		{
			readRemainder(in, 2);
			field.matrixFlags = oneByteToInt(in);
			field.matrixClass = oneByteToInt(in);
		}
		// nzmax for sparse arrays.
		field.secondHalf = fourByteToInt(in);

		return true;
	}	

	//******************************************************************
	/**
	*
	* readDimensionField: dimensional layout. This can be rank 2 or rank N
	* @param in input stream
	* @param field the dimension field element
	* @return success on reading a proper dimension field
	*
	*/
	private boolean readDimensionField(DataInputStream in, DimensionField field) throws IOException
	{
		TagByte tagbyte = new TagByte();
		readTagByte(in, tagbyte);
		if (tagbyte.type != MatDataTypes.miINT32) return false;
		variableFormat.setUnsigned(false);
		// Each dimension is a 4-byte int32.
		field.numberOfDimensions = tagbyte.numberOfBytes / 4;
		if (!field.isGoodDimensionSize()) return false;
		field.newDimensionArray();
		// Only the first two dimensions are read; readRemainder then skips only the padding.
		field.dimensionArray[0] = fourByteToInt(in);
		field.dimensionArray[1] = fourByteToInt(in);
		field.setArraySize();

		readRemainder(in, tagbyte.remainder);
		return true;
	}
				

	//******************************************************************
	/**
	*
	* fourByteToInt: change a four byte to int using the global formatter
	* @param in the inputstream
	* @return value from the stream
	*
	*/
	private int fourByteToInt(DataInputStream in) throws IOException                                                    
	{
		byte[] fourbuffer = new byte[4];
		in.readFully(fourbuffer);
		// Uses the 4-byte tag formatter, so the result follows the file byte order.
		return tagFormat.byteToInt(fourbuffer, 0);
	}

	//******************************************************************
	/**
	*
	* oneByteToInt: change one byte to int using the variable formatter
	* @param in the inputstream
	* @return value from the stream
	*
	*/
	private int oneByteToInt(DataInputStream in) throws IOException                                                    
	{
		byte[] oneBuffer = new byte[1];
		in.readFully(oneBuffer);
		// Signedness comes from variableFormat's current setting.
		return variableFormat.byteToShort(oneBuffer, 0, 1);
	}


	//**********************************************************************
	/**
	*
	* readRemainder: read off any remaining bytes to keep the record boundary
	*
	*/
	private void readRemainder(DataInputStream in, int bytesToRead) throws IOException
	{
			if (bytesToRead <= 0) return;
			byte[] byteBuffer = new byte[bytesToRead];
			in.readFully(byteBuffer);
	}

	//**********************************************************************
	/**
	*
	* readBytes: read the given number of bytes, growing the buffer as data arrive
	*
	*/
	private byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		// Growing in 8 KB chunks keeps a large declared length from allocating everything before
		// the bytes exist. A length of 0 returns an empty array.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0)
		{
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			// A stream that ends early fails instead of returning a short array.
			if (n < 0) throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	//*******************************************************************
	/** 
	 *
	 * mapInt: just call standard version
	 *
	 */
	int mapInt(byte[] buffer, int position)
	{
		return standardMapInt(buffer, position);
	}
	

	//*******************************************************************
	/**
	*
	* checkFileSize: check to see if the file size is correct for this format.
	* @return true if filesize valid
	*
	*/
	public boolean checkFileSize()
	{
		// Size is not checked for this format.
		return true;
	}

	//**************************************************************************
	/** 
	*
	*  formatInfofile: we have an html file for each format
	*
	*/
	public String formatInfoFile()
	{
		return "ds_fm_matlab.html";
	}
	
		//*******************************************************************
	/**
	 *
	 * finalize: clean up this mess
	 *
	 */
	protected void finalize()
	{
		// Releases resources through cleanup when the object is collected.
		cleanup();
	}

}
