/*
 * Reads a DM3 file in two passes. readHeader walks the whole tag tree once and stores it in three
 * maps keyed by slash-joined paths: single numbers, short 16-bit texts, and the position and byte
 * length of each data array. chooseImage then uses those maps to pick the image with the most
 * pixels and set its size, pixel type, value byte order and header fields. readBinary later moves
 * the stream to the recorded offset and reads that image row by row. The byte count kept in
 * position is what makes the recorded offsets line up with the data.
 */
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads Gatan DigitalMicrograph 3 (DM3) files. The file is a tree of tag groups and data tags
 * after a 12-byte header (version 3, length, byte order of the values: 1 little-endian, 0
 * big-endian); the tree's own counts and type lists are big-endian. Each image of the file's
 * ImageList holds ImageData/Data (the pixel array), ImageData/DataType and ImageData/Dimensions
 * (width, height and, for a stack, the number of frames). The largest image is read, so the
 * thumbnail that usually comes first is passed over.
 */
public class SqDm3 extends SqFormat {

	private static final int HEADERSIZ = 12;
	private static final int GROUPTAG = 20;
	private static final int DATATAG = 21;
	private static final int STRUCTTYPE = 15;
	private static final int STRINGTYPE = 18;
	private static final int ARRAYTYPE = 20;
	private static final String IMAGELIST = "/ImageList/";

	/** Stream used while the tag tree is parsed, and the number of bytes taken from it. */
	private DataInputStream tagIn;
	/**
	 * Every read helper below adds to position, so a recorded array offset is exact only if each
	 * tree read goes through readBigInt, readBigShort, readByte, readFully or skip.
	 */
	private long position = 0;
	/**
	 * Applies only to tag values and pixels; the tree's own counts go through DataInputStream,
	 * which is always big-endian.
	 */
	private boolean littleEndianValues = true;

	/** Text and number tags by path ("/ImageList/1/ImageData/DataType" ...). */
	private Map<String, String> textTags = new HashMap<String, String>();
	private Map<String, Double> numberTags = new HashMap<String, Double>();
	/** Data arrays by path: file offset of the first value, and the number of bytes. */
	private Map<String, long[]> arrayTags = new HashMap<String, long[]>();

	/**
	 * Set by chooseImage and used by readBinary to find the first pixel.
	 */
	private long dataOffset = 0;
	/**
	 * Stays -1 when the image has no DataType tag; it chooses the branch in pixelValue.
	 */
	private int dataType = 0;

	public SqDm3() {
	}

	/**
	 * Reads only the first three big-endian ints. Any open or read failure, or fewer than 12 bytes
	 * available, gives false.
	 */
	protected boolean quickFormatCheck() {
		boolean couldBeGood = false;
		InputStream in = null;
		DataInputStream d = null;
		try {
			in = new FileInputStream(fname);
			if (in.available() >= HEADERSIZ) {
				d = new DataInputStream(in);
				int version = d.readInt();
				int rootLength = d.readInt();
				int byteOrder = d.readInt();
				if (version == 3 && rootLength > 0 && (byteOrder == 0 || byteOrder == 1)) {
					couldBeGood = true;
				}
			}
		} catch (IOException | SecurityException e) {
		}
		try {
			if (in != null) in.close();
			if (d != null) d.close();
		} catch (IOException e) {
		}
		return couldBeGood;
	}

	protected boolean readHeader(DataInputStream in) {
		filetype = "Gatan DigitalMicrograph 3";
		compression = "None";
		remarks = "";
		tagIn = new DataInputStream(new BufferedInputStream(in, 65536));
		position = 0;
		try {
			// The root length is read only to keep position in step.
			int version = readBigInt();
			readBigInt();
			int byteOrder = readBigInt();
			if (version != 3 || (byteOrder != 0 && byteOrder != 1)) {
				readError = "Not a DM3 file";
				return false;
			}
			littleEndianValues = (byteOrder == 1);
			// The root path is empty, so every stored path starts with "/", as in
			// "/ImageList/1/ImageData/Data".
			readGroup("", 0);
		} catch (EOFException e) {
			readError = "File smaller than expected";
			return false;
		} catch (IOException e) {
			readError = badHeader;
			return false;
		}
		// Runs only after the whole tree is parsed, because the lookups reach tags anywhere in it.
		return chooseImage();
	}

	/** Picks the largest image of the ImageList and sets the size, type and header values. */
	private boolean chooseImage() {
		String best = null;
		long bestPixels = 0;
		// HashMap order is unspecified, so among images with the same pixel count the strict >
		// keeps whichever comes first.
		for (String path : arrayTags.keySet()) {
			if (!path.startsWith(IMAGELIST) || !path.endsWith("/ImageData/Data")) continue;
			// Cuts "Data" so sibling tags can be appended: "/ImageList/1/ImageData/Data" gives
			// "/ImageList/1/ImageData/".
			String image = path.substring(0, path.length() - "Data".length());
			Double w = numberTags.get(image + "Dimensions/0");
			Double h = numberTags.get(image + "Dimensions/1");
			if (w == null || h == null) continue;
			// A 2048 by 2048 image gives 4194304 pixels.
			long pixels = (long) (w * h);
			if (pixels > bestPixels) {
				bestPixels = pixels;
				best = image;
			}
		}
		if (best == null) {
			readError = "No image found in the DM3 file";
			return false;
		}
		nCols = numberTags.get(best + "Dimensions/0").intValue();
		nRows = numberTags.get(best + "Dimensions/1").intValue();
		if (!checkLen(nCols) || !checkLen(nRows)) return false;
		Double frames = numberTags.get(best + "Dimensions/2");
		nFrames = (frames == null) ? 1 : frames.intValue();
		// A missing, zero or negative third dimension means one frame.
		if (nFrames < 1) nFrames = 1;
		Double type = numberTags.get(best + "DataType");
		dataType = (type == null) ? -1 : type.intValue();
		int bytesPerPixel;
		boolean unsigned = false;
		switch (dataType) {
			case 1: bytesPerPixel = 2; break;                   // signed 16-bit
			case 2: bytesPerPixel = 4; binaryIEEE = true; break; // 32-bit float
			case 6: bytesPerPixel = 1; unsigned = true; break;   // unsigned 8-bit
			case 7: bytesPerPixel = 4; break;                   // signed 32-bit
			case 9: bytesPerPixel = 1; break;                   // signed 8-bit
			case 10: bytesPerPixel = 2; unsigned = true; break;  // unsigned 16-bit
			case 11: bytesPerPixel = 4; unsigned = true; break;  // unsigned 32-bit
			case 12: bytesPerPixel = 8; binaryIEEE = true; binaryDouble = true; break;
			default:
				readError = "Cannot read DM3 images of data type " + dataType;
				return false;
		}
		numFormat.setBytesPerPixel(bytesPerPixel);
		numFormat.setUnsigned(unsigned);
		numFormat.setEndian(littleEndianValues);
		floatingPointData = binaryIEEE;
		disableNegativeDataCheck = true;
		long[] data = arrayTags.get(best + "Data");
		// Needs room for every frame, worked out in long: 4096 × 4096 × 100 frames × 4 bytes is
		// 6710886400, which would overflow an int.
		if (data[1] < (long) nRows * nCols * nFrames * bytesPerPixel) {
			readError = "Image data shorter than its dimensions";
			return false;
		}
		dataOffset = data[0];

		// Removing "ImageData/" gives the image entry, such as "/ImageList/1/", where the Name and
		// ImageTags groups sit.
		String image = best.substring(0, best.length() - "ImageData/".length());
		origName = textTags.get(image + "Name");
		String tags = image + "ImageTags/";
		Double exposure = numberTags.get(tags + "DataBar/Exposure Time (s)");
		if (exposure != null) countingTime = doubleFormat(exposure, 3);
		Double voltage = numberTags.get(tags + "Microscope Info/Voltage");
		// A Voltage tag of 200000 is divided down to 200 before formatting.
		if (voltage != null) voltageValueString = doubleFormat(voltage / 1000.0, 1) + " kV";
		String date = textTags.get(tags + "DataBar/Acquisition Date");
		String time = textTags.get(tags + "DataBar/Acquisition Time");
		if (date != null) creationDate = (time == null) ? date : date + " " + time;
		detDesc = textTags.get(tags + "Acquisition/Device/Name");
		Double scale = numberTags.get(best + "Calibrations/Dimension/0/Scale");
		if (scale != null) {
			String units = textTags.get(best + "Calibrations/Dimension/0/Units");
			appendToRemarks("Pixel scale = ", doubleFormat(scale, 5) + (units == null ? "" : " " + units));
		}
		return true;
	}

	/**
	 * Recursive. A depth above 64 throws, so deeply nested input ends the read instead of
	 * recursing further.
	 */
	private void readGroup(String path, int depth) throws IOException {
		if (depth > 64) throw new IOException("Tag groups nested too deeply");
		readByte(); // sorted
		readByte(); // open
		int nTags = readBigInt();
		if (nTags < 0) throw new IOException("Negative tag count");
		for (int i = 0; i < nTags; i++) {
			int tagType = readByte() & 0xff;
			int labelLength = readBigShort();
			byte[] label = new byte[labelLength];
			readFully(label);
			// An unlabeled tag takes its index in the group as its name, which is how ImageList
			// entries become "/ImageList/0", "/ImageList/1" and so on.
			String name = path + "/" + (labelLength == 0 ? String.valueOf(i) : new String(label, "ISO-8859-1"));
			if (tagType == GROUPTAG) {
				readGroup(name, depth + 1);
			} else if (tagType == DATATAG) {
				readDataTag(name);
			} else {
				throw new IOException("Unknown tag type " + tagType);
			}
		}
	}

	/**
	 * After the "%%%%" mark comes the info count and then the info ints, with info[0] as the type.
	 * One info int means a single value, which goes into numberTags. Strings and structs are
	 * skipped. Arrays are recorded, and short 16-bit arrays are also kept as text.
	 */
	private void readDataTag(String name) throws IOException {
		byte[] mark = new byte[4];
		readFully(mark);
		if (mark[0] != '%' || mark[1] != '%' || mark[2] != '%' || mark[3] != '%') {
			throw new IOException("Bad data tag");
		}
		int nInfo = readBigInt();
		// Keeps the info array at 100000 entries or fewer.
		if (nInfo < 1 || nInfo > 100000) throw new IOException("Bad data tag");
		int[] info = new int[nInfo];
		for (int k = 0; k < nInfo; k++) info[k] = readBigInt();
		int type = info[0];
		if (nInfo == 1) {
			numberTags.put(name, readValue(type));
		} else if (type == STRINGTYPE) {
			// info[1] is read as unsigned, so a length with the top bit set does not become a
			// negative skip.
			skip(info[1] & 0xffffffffL);
		} else if (type == STRUCTTYPE) {
			skip(structSize(info, 1));
		} else if (type == ARRAYTYPE) {
			int elementType = info[1];
			if (elementType == STRUCTTYPE) {
				// For an array of structs, the bytes skipped are one struct's size times the
				// element count, which is the last info int.
				skip(structSize(info, 2) * (info[nInfo - 1] & 0xffffffffL));
				return;
			}
			long count = info[2] & 0xffffffffL;
			long nBytes = count * sizeOf(elementType);
			// All info ints have been read at this point, so position is the offset of the first
			// array value.
			arrayTags.put(name, new long[] {position, nBytes});
			// Reading the text consumes the array. The arrayTags entry still points to its start,
			// so a small 16-bit image can be read back from the file.
			if (elementType == 4 && count < 1024) {
				// short texts are stored as arrays of 16-bit characters; a small 16-bit image too
				StringBuilder sb = new StringBuilder();
				for (long k = 0; k < count; k++) sb.append((char) readValue(4).intValue());
				textTags.put(name, sb.toString());
			} else {
				skip(nBytes);
			}
		} else {
			throw new IOException("Unknown data tag type " + type);
		}
	}

	/** Bytes of one struct whose info starts at info[start] (name length, field count, pairs). */
	private long structSize(int[] info, int start) throws IOException {
		// From info[start] come the name length, the field count, and then a name length and a
		// type for each field, so field k's type sits at start + 3 + 2k. For two floats with start
		// 1, info[4] and info[6] give 4 + 4 = 8 bytes.
		int nFields = info[start + 1];
		long size = 0;
		for (int k = 0; k < nFields; k++) {
			size += sizeOf(info[start + 3 + 2 * k]);
		}
		return size;
	}

	private static int sizeOf(int type) throws IOException {
		switch (type) {
			case 8: case 9: case 10: return 1;
			case 2: case 4: return 2;
			case 3: case 5: case 6: return 4;
			case 7: case 11: case 12: return 8;
			default: throw new IOException("Unknown value type " + type);
		}
	}

	/**
	 * Types 4 and 5 are read as unsigned, and 8 and 10 as unsigned bytes. Types 11 and 12 fall
	 * through to getLong.
	 */
	private Double readValue(int type) throws IOException {
		byte[] b = new byte[sizeOf(type)];
		readFully(b);
		ByteBuffer bb = ByteBuffer.wrap(b).order(littleEndianValues ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		switch (type) {
			case 2: return (double) bb.getShort();
			case 3: return (double) bb.getInt();
			case 4: return (double) (bb.getShort() & 0xffff);
			case 5: return (double) (bb.getInt() & 0xffffffffL);
			case 6: return (double) bb.getFloat();
			case 7: return bb.getDouble();
			case 8: case 10: return (double) (b[0] & 0xff);
			case 9: return (double) b[0];
			default: return (double) bb.getLong();
		}
	}

	private int readBigInt() throws IOException {
		position += 4;
		return tagIn.readInt();
	}

	private int readBigShort() throws IOException {
		position += 2;
		return tagIn.readUnsignedShort();
	}

	private byte readByte() throws IOException {
		position += 1;
		return tagIn.readByte();
	}

	private void readFully(byte[] b) throws IOException {
		tagIn.readFully(b);
		position += b.length;
	}

	/**
	 * InputStream.skip may return 0 before the end of the stream. Reading one byte then either
	 * moves on or throws EOFException, so a short file ends the loop.
	 */
	private void skip(long n) throws IOException {
		long left = n;
		while (left > 0) {
			long k = tagIn.skip(left);
			if (k <= 0) {
				tagIn.readByte();
				k = 1;
			}
			left -= k;
		}
		position += n;
	}

	/** Reads the chosen image's frames: all summed, or only the one asked for. */
	public boolean readBinary(DataInputStream unused) {
		// A single requested frame past the last one fails before any reading.
		if (!readAllImages && whichImageToRead >= nFrames) {
			readError = notEnoughImagesError();
			return false;
		}
		if (!resetInputStreamPosition((int) dataOffset)) {
			readError = badBinary;
			return false;
		}
		if (!newDataArray()) return false;
		addPadding();
		int bytesPerPixel = numFormat.getBytesPerPixel();
		// One row buffer is refilled for every row. bb wraps it, so pixelValue reads the current
		// row through absolute indexes.
		byte[] row = new byte[nCols * bytesPerPixel];
		ByteBuffer bb = ByteBuffer.wrap(row).order(littleEndianValues ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		DataInputStream din = new DataInputStream(new BufferedInputStream(dataIn, 65536));
		Point p = new Point();
		try {
			// Frames that are not kept are still read so the stream passes over them. When one
			// frame is asked for, the loop stops right after it.
			for (currentFrame = 0; currentFrame < nFrames; currentFrame++) {
				boolean keep = readAllImages || currentFrame == whichImageToRead;
				if (readAllImages) framesAlreadyRead = currentFrame;
				for (int j = 0; j < nRows; j++) {
					if (j % 100 == 0) {
						// Progress moves from openProgressFraction to binaryProgressFraction in
						// step with the rows read across all frames. The cancel flag is checked
						// every 100 rows.
						setProgressVal(openProgressFraction + (binaryProgressFraction - openProgressFraction)
							* (currentFrame * nRows + j) / (nFrames * nRows));
						if (cancelOpenFlag) return false;
					}
					din.readFully(row);
					if (!keep) continue;
					// xpad and ypad move each pixel past the padding that addPadding added.
					p.y = ypad + j;
					for (int i = 0; i < nCols; i++) {
						p.x = xpad + i;
						addNewPoint(p, pixelValue(bb, i * bytesPerPixel));
					}
				}
				if (!readAllImages && keep) break;
			}
		} catch (EOFException e) {
			return readingException("File smaller than expected");
		} catch (IOException e) {
			return readingException(badBinary);
		}
		return true;
	}

	private float pixelValue(ByteBuffer bb, int k) {
		switch (dataType) {
			case 1: return bb.getShort(k);
			case 2: return bb.getFloat(k);
			case 6: return bb.get(k) & 0xff;
			case 7: return bb.getInt(k);
			case 9: return bb.get(k);
			case 10: return bb.getShort(k) & 0xffff;
			// Unsigned 32-bit values go through long to float, so values above 2^24 lose their low
			// digits.
			case 11: return bb.getInt(k) & 0xffffffffL;
			default: return (float) bb.getDouble(k);
		}
	}

	public boolean readOverflow(DataInputStream in) {
		return true;
	}

	int mapInt(byte[] buffer, int position) {
		return standardMapInt(buffer, position);
	}

	public boolean checkFileSize() {
		return true;
	}

	public String formatInfoFile() {
		return "ds_fm_dm3.html";
	}

	protected void finalize() {
		cleanup();
	}
}
