import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TiffSaverUtility {

	protected boolean isLittleEndian = true;

	/**
	 * Written first by the two save methods that use it; the code comment there calls this header
	 * big-endian.
	 */
	protected static final String littleEndianIdentifier = "4d4d002a";
	protected static final String bigEndianIdentifier = "49492a00";
	protected static final String fourteenDirectoryEntries = "000e";
	protected static final String widthTag = "0100000300000001";
	protected static final String heightTag = "0101000300000001";
	protected static final String compressionTag = "010300030000000100010000";
	protected static final String stripOffsetTag = "011100040000000100000008";
	protected static final String orientationTag = "011200030000000100010000";
	protected static final String rowsPerStripTag = "0116000300000001";
	protected static final String stripByteCountTag = "0117000400000001"; 
	protected static final String planarConfigurationTag = "011c00030000000100010000";
	protected static final String endOfDirectoryTag = "00000000";

	public boolean saveImageAsTiff(FileOutputStream stream, BufferedImage image) {
		if (image == null) return false;
		if (stream == null) return false;
		BufferedOutputStream bStream = new BufferedOutputStream(stream);
		int nx = image.getWidth();
		int ny = image.getHeight();
		if ((nx <= 0) || (ny <= 0)) return false;
		int [] rgbarray = image.getRGB(0,0,nx,ny,null,0,nx);
		try {
			writeHexString(bStream,littleEndianIdentifier);
			//TIFF header with Motorola (big-endian) byte order
			int baseOffset = nx * ny * 3;
			writeOffset(bStream, baseOffset + 8);
			int k = 0;
			// Each pixel is written as red, green, blue bytes; the alpha byte of the ARGB int is
			// dropped.
			for (int j = 0; j < ny; j++) {
				for (int i = 0; i < nx; i++) {
					bStream.write((rgbarray[k] >> 16) & 0xff);
					bStream.write((rgbarray[k] >> 8) & 0xff);
					bStream.write(rgbarray[k] & 0xff);
					k++;
				}
			}
			writeHexString(bStream,fourteenDirectoryEntries); //*** Start the tag list
			//The offset above points to this tag list, after the data
			writeShortEntry(bStream, widthTag, nx);
			writeShortEntry(bStream, heightTag, ny);
			writeHexString(bStream,"0102000300000003"); // We're making 8 bit images with 3 values representing each pixel
			// Directory size: 2-byte count + 14 entries of 12 bytes + 4-byte terminator = 174
			// bytes, so the trailing arrays start at baseOffset + 8 + 174 = baseOffset + 182.
			writeOffset(bStream, baseOffset + 182);      // Value embedded below (8,8,8)
			writeHexString(bStream, compressionTag);
			writeHexString(bStream,"010600030000000100020000");	//RGB data
			writeHexString(bStream, stripOffsetTag);
			writeHexString(bStream, orientationTag);    //1 = top left
			writeHexString(bStream,"011500030000000100030000");  //3 components/pixel
			writeShortEntry(bStream,rowsPerStripTag,ny);
			writeHexString(bStream, stripByteCountTag);  
			writeOffset(bStream, baseOffset);  //length of strip
			writeHexString(bStream,"0118000300000003");  //min values
  			// Each trailing array holds three 2-byte values, 6 bytes, so the arrays sit at +182,
  			// +188, +194 and +200.
  			writeOffset(bStream, baseOffset + 188);      //Offset to 0,0,0 value
			writeHexString(bStream,"0119000300000003");  //max values
			writeOffset(bStream, baseOffset + 194);      //Offset to 255,255,255 value
  			writeHexString(bStream, planarConfigurationTag); 
			writeHexString(bStream,"0153000300000003");  //sample format
			writeOffset(bStream, baseOffset + 200);      //Offset to Unsigned Integer sample
	

			// Adding or removing an entry changes the count and all the +182..+200 offsets
			// together.
			writeHexString(bStream, endOfDirectoryTag);  //That's all the directory entries
			//next hold the bit depth data
			writeHexString(bStream,"000800080008");		//8 bits stored in RGB (white) order
			writeHexString(bStream,"000000000000");		//minimum value is zero
			writeHexString(bStream,"00ff00ff00ff");		//maximum is 255 
			writeHexString(bStream,"000100010001");		//unsigned integer format

			bStream.flush();
			bStream.close();
			stream.close();
		} catch (Exception e) {
			try {stream.close();} catch (IOException ce) {}
			return false;
		}
		return true;
	}

	public String saveDataAsTiff(String fname, SqData sqdata) {
		if (!sqdata.testFileReadable()) return "No file open";
		int nx = sqdata.getSize();
		// The image is written as nx by nx; getSize supplies both dimensions.
		if (nx <= 0) return "]]]Invalid file size";
		if (fname == null) return "]]]Bad output file name";
		String returnString = "Data saved in " + fname;
		int divideVal = 1;
		double maxVal = sqdata.maxVal();
		// Halves until the maximum fits below 32768; e.g. a maximum of 100000 gives 50000, then
		// 25000, so divideVal is 4.
		while (maxVal >= 32768.) {
			divideVal *= 2;
			maxVal /= 2.0;
		}
		if (divideVal != 1) returnString = "]]]Warning:  data divided by " + divideVal + " to remain in integer range";
		try (FileOutputStream outputStream = new FileOutputStream(fname)) {
			BufferedOutputStream bStream = new BufferedOutputStream(outputStream, 8192);
			int ny = nx;
			writeHexString(bStream,littleEndianIdentifier);
			//TIFF header with Motorola (big-endian) byte order
			int baseOffset = nx * ny * 2;
			writeOffset(bStream, baseOffset + 8);
			Point p = new Point();
			p.y = 0;
			while (p.y < ny) {
				p.x = 0;
				while (p.x < nx) {
					// Values are clamped to 0..32767 after division and written high byte first.
					int val = (int)sqdata.getPoint(p) / divideVal;
					if (val < 0) val = 0;
					if (val > 32767) val = 32767;
					bStream.write((val >> 8) & 0xff);
					bStream.write(val & 0xff);
					p.x++;
				}
				p.y++;
			}
			writeHexString(bStream,fourteenDirectoryEntries); //*** Start the tag list
			//The offset above points to this tag list, after the data
			writeShortEntry(bStream,widthTag, nx);
			writeShortEntry(bStream,heightTag, ny);
			writeShortEntry(bStream,"0102000300000001",16); // We're making 16 bit images with black & white grayscale
			writeHexString(bStream,compressionTag);
			writeHexString(bStream,"010600030000000100010000");	//Black & White
			writeHexString(bStream,stripOffsetTag); //Image is one strip, starting at offset 8
			writeHexString(bStream,orientationTag);    //1 = top left
			writeHexString(bStream,"011500030000000100010000");  //1 component/pixel
			writeShortEntry(bStream,rowsPerStripTag,ny);
			writeHexString(bStream,stripByteCountTag);  
			writeOffset(bStream, baseOffset);  //length of strip
			writeShortEntry(bStream,"0118000300000001",0);  //min value is zero
			writeShortEntry(bStream,"0119000300000001",65535);  //max value is 2^16 - 1
			writeHexString(bStream,planarConfigurationTag); 
			writeShortEntry(bStream,"0153000300000001",1); //unsigned integer samples
	

			writeHexString(bStream,endOfDirectoryTag);  //That's all the directory entries


			bStream.flush();
			outputStream.flush();
			bStream.close();
			outputStream.close();
		} catch (SecurityException s) {return "No permission to open " + fname;}
		catch (java.io.IOException e) {return "Error writing data to " + fname;}
		return returnString;
	}

	/**
	 * Writes a String in Hexadecimal format (String must be even number of characters)
	 *
	 * @param  str to write to stream
	 * @exception  IOException on error
	 */
	protected void writeHexString(BufferedOutputStream stream, String str) throws IOException {
		// Each pair of hex digits becomes one byte, first digit high nibble; e.g. "4d" gives 0x4d.
		// An odd trailing digit is ignored.
		int byteLen = str.length() / 2;
		byte [] buffer = new byte[byteLen];
		for (int i = 0; i < byteLen; i++) {
			int blow = Byte.parseByte(str.substring(i * 2, i * 2 + 1), 16);
			int bhigh = Byte.parseByte(str.substring(i * 2 + 1, i * 2 + 2), 16);
			buffer[i] = (byte) ((blow << 4 | bhigh));
		}

		stream.write(buffer);
	}

	/**
	 * Writes the bytes of a String to the stream
	 *
	 * @param  str to write to stream
	 * @exception  IOException on error
	 */
	protected void writeString(BufferedOutputStream stream, String str) throws IOException {
		stream.write(str.getBytes());
	}

	/**
	 * Writes the four bytes of a 32 bit integer value to the BufferedOutputStream
	 *
	 * @param  offset to use
	 * @exception  IOException on error
	 */
	protected void writeOffset(BufferedOutputStream stream, int offset) throws IOException {
		// When isLittleEndian is true the most significant byte goes first; e.g. 0x00003A98 writes
		// 00 00 3A 98.
		if (isLittleEndian) {
			stream.write((offset & 0xFF000000) / 16777216);
			stream.write((offset & 0x00FF0000) / 65536);
			stream.write((offset & 0x0000FF00) / 256);
			stream.write(offset & 0x000000FF);
		} else {
			stream.write(offset & 0x000000FF);
			stream.write((offset & 0x0000FF00) / 256);
			stream.write((offset & 0x00FF0000) / 65536);
			stream.write((offset & 0xFF000000) / 16777216);
		}
	}

	/**
	 * Writes a directory entry with a 2-byte data value to the BufferedOutputStream
	 *
	 * @param  tag to use
	 * @param  n value to use
	 * @exception  IOException on error
	 */
	protected void writeShortEntry(BufferedOutputStream bStream, String tag, int n) throws IOException {
		writeHexString(bStream, tag);
		if (isLittleEndian) {
			bStream.write((n & 0x0000ff00) / 256);
			bStream.write(n & 0x000000ff);
		} else {
			bStream.write(n & 0x000000ff);
			bStream.write((n & 0x0000ff00) / 256);
		}

		//Pad out to offset length, introducing trailing zeroes on unused bytes
		writeHexString(bStream, "0000");
	}

	/**
	 * Writes only the area inside the xpad and ypad borders, e.g. size 1024 with xpad 12 gives nx
	 * = 1000.
	 */
	public void saveFlatField(String fname,MappedData cordata, int size, int xpad, int ypad) {
		int nx = size - 2*xpad;
		int ny = size - 2* ypad;
		if (fname == null) return;
		// Restored when this save ends, so later saves through the same object keep their byte
		// order.
		boolean keepEndian = isLittleEndian;
		isLittleEndian = false;
		try (FileOutputStream outputStream = new FileOutputStream(fname)) {
			BufferedOutputStream bStream = new BufferedOutputStream(outputStream, 8192);
			writeHexString(bStream,bigEndianIdentifier);
			//TIFF header with Intel (little-endian) byte order
			int baseOffset = nx * ny * 4;
			writeOffset(bStream, baseOffset + 8);
			Point p = new Point();
			p.y = ypad;
			while (p.y < size - ypad) {
				p.x = xpad;
				while (p.x < size - xpad) {
					// Float bits are written low byte first to match this low-byte-first header.
					int keepInt = Float.floatToIntBits(cordata.getPoint(p));
					bStream.write(keepInt & 255);
					bStream.write((keepInt >> 8) & 255);
					bStream.write((keepInt >> 16) & 255);
					bStream.write((keepInt >>24) & 255);
					p.x++;
				}
				p.y++;
			}
			// Twelve directory entries, count written low byte first.
			writeHexString(bStream,"0c00"); //*** Start the tag list
			//The offset above points to this tag list, after the data
			writeShortEntry(bStream,"0001030001000000", nx);
			writeShortEntry(bStream,"0101030001000000", ny);
			writeShortEntry(bStream,"0201030001000000",32); // We're making 32 bit float data
			writeHexString(bStream,"030103000100000001000000");
			writeHexString(bStream,"060103000100000001000000");
			writeHexString(bStream,"110104000100000008000000"); //strip offset
			writeHexString(bStream,"1501030001000000010001000");
			writeShortEntry(bStream,"1601030001000000",ny);
			writeHexString(bStream,"1701040001000000");
			writeOffset(bStream, baseOffset);  //length of strip
			writeHexString(bStream,"1c0103000100000001000000");
			writeHexString(bStream,"3101020014000000");
			// String follows the 2-byte count, 12 entries of 12 bytes and the 4-byte terminator.
			writeOffset(bStream, baseOffset + 8 + 150);
			writeShortEntry(bStream,"5301030001000000",3);  //floating point samples
			writeHexString(bStream,endOfDirectoryTag);  //That's all the directory entries
			//Now write the software name string
			writeString(bStream,"TVX TIFF v 1.3      ");
			bStream.flush();
			outputStream.flush();
			bStream.close();
			outputStream.close();
		} catch (SecurityException s) {System.err.println("No permission to open " + fname);}
		catch (java.io.IOException e) {System.err.println("Error writing data to " + fname);}
		finally {isLittleEndian = keepEndian;}

	}
}
