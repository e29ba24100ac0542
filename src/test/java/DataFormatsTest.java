/*
 * Builds small detector image files in memory, writes them to a JUnit temporary directory and
 * reads each one back through its SqFormat reader, then compares pixels and header-derived values
 * with what was written. All tests share one path: bytes are laid out with ByteBuffer or
 * ByteArrayOutputStream, write stores them, read calls readFile and fails with the reader's own
 * error message, and px or assertImage look pixels up shifted by the reader's x and y padding.
 * Hand-written encoders build the layouts: a TIFF IFD entry writer, an LZW encoder, Matlab element
 * writers and the Dm3 tag-tree builder. The last test checks that malformed files are refused and
 * that the reason is reported.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntToDoubleFunction;
import java.util.zip.Deflater;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each detector format family read the way SqData.tryDet reads a file: a new reader of the type,
 * readFile with the quick format check on, then pixels and header values. The files are written
 * here, byte by byte, following each format's layout.
 */
class DataFormatsTest {

	/**
	 * JUnit injects a new empty directory for each test, so file names such as "plain.tif" never
	 * collide between tests.
	 */
	@TempDir
	File dir;

	/**
	 * Must be static because JUnit calls it once before any test; every test then runs under the
	 * same en_US LocalNumber setting.
	 */
	@BeforeAll
	static void numbersInUsForm() {
		new LocalNumber().setLocale("en_US");
	}

	/**
	 * Writes the bytes as the whole file content and returns the File, so a test can pass the
	 * result straight to read.
	 */
	private File write(String name, byte[] bytes) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/**
	 * The message supplier runs only on failure, so errorMsg is read only after readFile has
	 * returned false; the reader is returned so one expression can read and check it.
	 */
	private static SqFormat read(SqFormat format, File f) {
		assertTrue(format.readFile(f.getPath(), 0, 1, false), () -> "read failed: " + format.errorMsg());
		return format;
	}

	/** Pixel (x, y) of the file, which the reader centres in its square array. */
	private static float px(SqFormat f, int x, int y) {
		// The pads are added because the reader stores a non-square image centred in a square
		// array; for a 5 x 3 file the y pad is (5 - 3) / 2 = 1, so file pixel (2, 1) is at array
		// point (2, 2).
		return f.getPoint(new Point(x + f.getXPad(), y + f.getYPad()));
	}

	/**
	 * Values written through this buffer are little-endian; a plain ByteBuffer.allocate, as used
	 * for the big-endian files, keeps Java's default big-endian order.
	 */
	private static ByteBuffer le(int n) {
		return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Every pixel k = x + nx y of the nx x ny file holds v(k). */
	private static void assertImage(SqFormat f, int nx, int ny, IntToDoubleFunction v) {
		// getSize is checked against the width only; every file tested here is at least as wide as
		// it is tall, so the square side equals nx.
		assertEquals(nx, f.getSize());
		for (int k = 0; k < nx * ny; k++)
			assertEquals((float) v.applyAsDouble(k), px(f, k % nx, k / nx), "pixel " + k % nx + "," + k / nx);
	}

	// ------------------------------------------------------------------ TIFF

	/** One 12-byte IFD entry: tag, type, count and value (a short value sits in the first 2 bytes). */
	private static void entry(ByteBuffer b, int tag, int type, int count, int value) {
		// Tag and type are 2 bytes each and the count is 4 bytes, giving the 12-byte entry
		// together with the 4-byte value field.
		b.putShort((short) tag).putShort((short) type).putInt(count);
		// A single SHORT value sits in the first two bytes of the value field and the other two
		// are zero; every other value, including an offset, fills all four bytes.
		if (type == 3 && count == 1)
			b.putShort((short) value).putShort((short) 0);
		else
			b.putInt(value);
	}

	@Test
	void tiffPlainSixteenBitAndLzwStrips() throws Exception {
		// 5 x 3 unsigned 16-bit, one strip, with a description giving pixel size and exposure
		byte[] desc = "# Pixel_size 172e-6 m x 172e-6 m\n# Exposure_time 1.5 s\n\0".getBytes(StandardCharsets.US_ASCII);
		// Entries start after the 8-byte header: 8 + 2-byte count + 9 entries of 12 + 4-byte
		// next-IFD offset = 122, so the description starts at 122 and the pixels follow it.
		int ifd = 8, descAt = ifd + 2 + 9 * 12 + 4, dataAt = descAt + desc.length;
		// The 30 extra bytes are 15 pixels of 2 bytes each.
		ByteBuffer b = le(dataAt + 30);
		// "II" with 42 marks a little-endian TIFF, matching the buffer's order; the IFD offset is
		// 8, right after this header.
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(ifd);
		b.putShort((short) 9);
		// Entries appear in ascending tag order, as TIFF requires: width 5, height 3, 16 bits, no
		// compression, description, strip offset, one sample, 3 rows per strip and a 30-byte
		// strip.
		entry(b, 256, 3, 1, 5);
		entry(b, 257, 3, 1, 3);
		entry(b, 258, 3, 1, 16);
		entry(b, 259, 3, 1, 1);
		entry(b, 270, 2, desc.length, descAt);
		entry(b, 273, 4, 1, dataAt);
		entry(b, 277, 3, 1, 1);
		entry(b, 278, 3, 1, 3);
		entry(b, 279, 4, 1, 30);
		// The zero next-IFD offset ends the directory, so the reader sees one image.
		b.putInt(0).put(desc);
		// Pixel k is 10 k, except k = 7 (x 2, y 1), which is 40000; that value is above 32767, so
		// it reads back correctly only if the samples are treated as unsigned.
		for (int k = 0; k < 15; k++)
			b.putShort((short) (k == 7 ? 40000 : 10 * k));
		SqFormat t = read(new SqTiff(), write("plain.tif", b.array()));
		assertEquals(5, t.getSize());
		assertEquals(1, t.getYPad());
		assertEquals(10f, px(t, 1, 0));
		assertEquals(40000f, px(t, 2, 1));
		assertEquals(140f, px(t, 4, 2));
		// Point (0, 0) of the square array lies in the padding row above the 3 file rows, so it
		// holds 0.
		assertEquals(0f, t.getPoint(new Point(0, 0)), "padding row");
		// The description's 172e-6 m pixel comes back as 172, so the reader reports pixel size in
		// micrometres.
		assertEquals(172.0, t.getDetPixel());
		assertEquals("1.5", t.getCountingTime());

		// 6 x 4 unsigned 8-bit in two LZW strips of two rows, big-endian
		int[] pixels = {0, 1, 2, 3, 200, 255, 7, 7, 7, 7, 7, 7, 9, 8, 9, 8, 9, 8, 130, 0, 130, 0, 130, 0};
		byte[][] strips = new byte[2][];
		for (int s = 0; s < 2; s++) {
			// Each strip holds two rows of six bytes, 12 raw pixels, which are compressed one
			// strip at a time.
			byte[] raw = new byte[12];
			for (int k = 0; k < 12; k++)
				raw[k] = (byte) pixels[12 * s + k];
			strips[s] = lzw(raw);
		}
		// The 8-entry IFD ends at 8 + 2 + 96 + 4 = 110; two 4-byte offsets fill 110 to 117, two
		// 4-byte counts fill 118 to 125, and the strips start at 126.
		int offsetsAt = 8 + 2 + 8 * 12 + 4, countsAt = offsetsAt + 8, stripAt = countsAt + 8;
		ByteBuffer m = ByteBuffer.allocate(stripAt + strips[0].length + strips[1].length);
		// "MM" marks big-endian, matching the default order of this plain ByteBuffer.
		m.put((byte) 'M').put((byte) 'M').putShort((short) 42).putInt(8);
		m.putShort((short) 8);
		entry(m, 256, 3, 1, 6);
		entry(m, 257, 3, 1, 4);
		entry(m, 258, 3, 1, 8);
		// Compression 5 is LZW, and rows per strip is 2.
		entry(m, 259, 3, 1, 5);
		// With a count of 2, the value field points to the offset array at offsetsAt instead of
		// holding the values.
		entry(m, 273, 4, 2, offsetsAt);
		entry(m, 277, 3, 1, 1);
		entry(m, 278, 3, 1, 2);
		entry(m, 279, 4, 2, countsAt);
		m.putInt(0);
		m.putInt(stripAt).putInt(stripAt + strips[0].length);
		m.putInt(strips[0].length).putInt(strips[1].length);
		m.put(strips[0]).put(strips[1]);
		SqFormat z = read(new SqTiff(), write("lzw.tif", m.array()));
		assertEquals(6, z.getSize());
		for (int k = 0; k < 24; k++)
			assertEquals(pixels[k], px(z, k % 6, k / 6), "pixel " + k);
	}

	@Test
	void tiffFloatWithInlineShortStripsAndTwelveBitRows() throws Exception {
		// 4 x 2 32-bit float, one row per strip; the two SHORT strip offsets and counts sit in the entries
		int dataAt = 8 + 2 + 9 * 12 + 4;
		ByteBuffer b = le(dataAt + 32);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		b.putShort((short) 9);
		entry(b, 256, 3, 1, 4);
		entry(b, 257, 3, 1, 2);
		entry(b, 258, 3, 1, 32);
		entry(b, 259, 3, 1, 1);
		// Two SHORT values fit the 4-byte value field; written as a little-endian int, the low
		// half (dataAt = 122) comes first and the high half (138) second. Each row is 4 floats of
		// 4 bytes, so each strip starts 16 bytes after the last.
		entry(b, 273, 3, 2, dataAt | (dataAt + 16) << 16);
		entry(b, 277, 3, 1, 1);
		entry(b, 278, 3, 1, 1);
		entry(b, 279, 3, 2, 16 | 16 << 16);
		// Sample format 3 marks IEEE floating-point samples, which is what makes the 32-bit
		// samples read as floats rather than integers.
		entry(b, 339, 3, 1, 3);
		b.putInt(0);
		for (int k = 0; k < 8; k++)
			b.putFloat(k == 5 ? 2.5e5f : k * 0.25f - 1);
		assertImage(read(new SqTiff(), write("float.tif", b.array())), 4, 2, k -> k == 5 ? 2.5e5f : k * 0.25f - 1);

		// 4 x 2 12-bit, one row of three packed pairs per strip
		int[] pixels = {100, 4095, 2748, 7, 0, 1, 2048, 3000};
		// Same layout as the LZW file: the IFD ends at 110, offsets at 110, counts at 118, and the
		// 12 data bytes from 126.
		int offsetsAt = 8 + 2 + 8 * 12 + 4, countsAt = offsetsAt + 8, stripAt = countsAt + 8;
		ByteBuffer t = le(stripAt + 12);
		t.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8);
		t.putShort((short) 8);
		entry(t, 256, 3, 1, 4);
		entry(t, 257, 3, 1, 2);
		entry(t, 258, 3, 1, 12);
		entry(t, 259, 3, 1, 1);
		entry(t, 273, 4, 2, offsetsAt);
		entry(t, 277, 3, 1, 1);
		entry(t, 278, 3, 1, 1);
		entry(t, 279, 4, 2, countsAt);
		// Each row of 4 twelve-bit pixels packs into 6 bytes, so the strips start at stripAt and
		// stripAt + 6 and both counts are 6.
		t.putInt(0).putInt(stripAt).putInt(stripAt + 6).putInt(6).putInt(6);
		// Two 12-bit pixels fill three bytes, most significant bits first: for 100 and 4095 the
		// bytes are 100 >> 4 = 6, (4 << 4) | 15 = 79 and 255.
		for (int k = 0; k < 8; k += 2)
			t.put((byte) (pixels[k] >> 4)).put((byte) ((pixels[k] & 15) << 4 | pixels[k + 1] >> 8))
					.put((byte) pixels[k + 1]);
		assertImage(read(new SqTiff(), write("twelve.tif", t.array())), 4, 2, k -> pixels[k]);
	}

	/** TIFF LZW: 9-bit codes, most significant bit first, starting with a clear code. */
	private static byte[] lzw(byte[] in) {
		// Single-byte strings are the first 256 codes; a Java char holds 0 to 255, so each byte
		// maps to one char key.
		Map<String, Integer> table = new HashMap<>();
		for (int i = 0; i < 256; i++)
			table.put(String.valueOf((char) i), i);
		// Codes 256 (clear) and 257 (end of information) are reserved, so new strings start at
		// 258. With 12 input bytes at most 12 codes are added, far below 512, so 9-bit codes
		// always suffice.
		int next = 258;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long bits = 0;
		int nbits = 0;
		// Room for the clear code, at most one code per input byte and the end code, plus one
		// spare.
		int[] codes = new int[in.length + 3];
		int n = 0;
		codes[n++] = 256;
		String w = "";
		for (byte x : in) {
			// The byte is masked to 0..255 so negative Java bytes become the same char keys used
			// in the table.
			String wc = w + (char) (x & 255);
			// Greedy LZW: the current string w grows while it is still in the table; on the first
			// miss, w's code is emitted, the extended string gets the next code, and a new string
			// starts from the current byte.
			if (table.containsKey(wc)) {
				w = wc;
			} else {
				codes[n++] = table.get(w);
				table.put(wc, next++);
				w = String.valueOf((char) (x & 255));
			}
		}
		// Flushes the string still pending when the input ends; it is non-empty for any non-empty
		// input.
		codes[n++] = table.get(w);
		codes[n++] = 257;
		for (int k = 0; k < n; k++) {
			// Older bits shift out of the long, but only the low nbits (never more than 16) are
			// read, so nothing needed is lost.
			bits = (bits << 9) | codes[k];
			nbits += 9;
			while (nbits >= 8) {
				// Emits the top 8 of the pending bits, most significant first, as TIFF LZW
				// expects.
				out.write((int) (bits >> (nbits - 8)) & 255);
				nbits -= 8;
			}
		}
		// The last partial byte is padded with zero bits on the right.
		if (nbits > 0)
			out.write((int) (bits << (8 - nbits)) & 255);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ ESRF (EDF)

	@Test
	void edfFloatFrameWithHeaderValues() throws Exception {
		// Each "key = value ;" line is a header field; Size 60 is 15 floats of 4 bytes in the 5 x
		// 3 frame.
		String header = "{\nHeaderID = EH:000001:000000:000000 ;\nByteOrder = LowByteFirst ;\n"
				+ "DataType = FloatValue ;\nDim_1 = 5 ;\nDim_2 = 3 ;\nSize = 60 ;\nTitle = water ;\n"
				+ "Center_1 = 1.5 ;\nCenter_2 = 0.5 ;\nPSize_1 = 7.5e-05 m ;\nWaveLength = 1.5e-10 m ;\n"
				+ "SampleDistance = 1.2 m ;\nExposureTime = 10 ;\n";
		StringBuilder h = new StringBuilder(header);
		// The header is padded with spaces to 1022 characters so that "}\n" ends it at exactly
		// 1024 bytes, where the data begins.
		while (h.length() < 1022)
			h.append(' ');
		h.append("}\n");
		ByteBuffer b = le(1024 + 60);
		b.put(h.toString().getBytes(StandardCharsets.US_ASCII));
		for (int k = 0; k < 15; k++)
			b.putFloat(k == 4 ? -3.25f : k == 10 ? 1.5e6f : k * 0.5f);
		SqFormat e = read(new SqEsrf(), write("frame.edf", b.array()));
		assertEquals(5, e.getSize());
		assertEquals(-3.25f, px(e, 4, 0));
		assertEquals(1.5e6f, px(e, 0, 2));
		assertEquals(3.5f, px(e, 2, 1));
		// The header's metres come back converted: 7.5e-05 m becomes 75 micrometres, 1.5e-10 m
		// becomes 1.5 angstrom, and 1.2 m becomes 120 cm.
		assertEquals(75.0, e.getDetPixel(), 1e-9);
		assertEquals(1.5, e.getLambda(), 1e-9);
		assertEquals(120.0, e.getCameraLength(), 1e-9);
		assertEquals("10", e.getCountingTime());
		// the header centre is shifted by the row padding
		assertEquals(1.5, e.getCen().getX(), 1e-9);
		// Center_2 0.5 plus the one-row pad of a 5 x 3 image gives 1.5, while Center_1 has no
		// column pad and stays 1.5.
		assertEquals(1.5, e.getCen().getY(), 1e-9);
	}

	@Test
	void edfTwoFramesSummedWithStatisticsAndCentre() throws Exception {
		// two 5 x 3 frames, each with its full header; frame f holds k + 10 f
		ByteBuffer b = le(2 * (1024 + 60));
		// Each frame carries a complete 1024-byte header and its own 60 bytes of data, one after
		// the other.
		for (int f = 0; f < 2; f++) {
			StringBuilder h = new StringBuilder("{\nHeaderID = EH:00000" + (f + 1) + ":000000:000000 ;\n"
					+ "Image = " + (f + 1) + " ;\nByteOrder = LowByteFirst ;\nDataType = FloatValue ;\n"
					+ "Dim_1 = 5 ;\nDim_2 = 3 ;\nSize = 60 ;\nCenter_1 = 1.5 ;\nCenter_2 = 0.5 ;\n");
			while (h.length() < 1022)
				h.append(' ');
			h.append("}\n");
			b.put(h.toString().getBytes(StandardCharsets.US_ASCII));
			for (int k = 0; k < 15; k++)
				b.putFloat(k + 10 * f);
		}
		SqFormat e = read(new SqEsrf(), write("frames.edf", b.array()));
		// The two frames add up: k + (k + 10) = 2 k + 10.
		assertImage(e, 5, 3, k -> 2 * k + 10);
		// Pixel (2, 1) is k = 7, and 2 * 7 + 10 = 24, so the statistic array also holds the sum of
		// both frames.
		assertEquals(24f, e.getStatPoint(new Point(2 + e.getXPad(), 1 + e.getYPad())), "statistic of both frames");
		assertEquals(1.5, e.getCen().getX(), 1e-9);
		// Each frame's header gives Center_2 0.5, and the result is 1.5, not 2.5: the one-row pad
		// is added only once.
		assertEquals(1.5, e.getCen().getY(), 1e-9, "centre shifted by the row padding once");
	}

	// ------------------------------------------------------------------ CBF

	@Test
	void cbfByteOffsetPackedWithEscapes() throws Exception {
		// 12 x 10 pixels, the first ones needing 1-, 2- and 4-byte differences
		int[] values = new int[120];
		// The first values force every encoding: 0 to 10 is a 1-byte step, 10 to 1010 a 2-byte
		// step, 1010 to 101010 a 4-byte step, and 100000 to -2 and -2 to 32767 are 4-byte steps as
		// well.
		int[] first = {0, 10, 1010, 101010, 101005, 100005, 100000, -2, 32767, 40000, 5, 5, 6, 7, 8};
		for (int k = 0; k < 120; k++)
			values[k] = k < first.length ? first[k] : 3 * k;
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		int last = 0;
		for (int v : values) {
			// Each value is stored as its difference from the previous one, starting from 0.
			int d = v - last;
			last = v;
			// -128 is excluded because 0x80 is the escape byte; likewise the 2-byte range excludes
			// -32768, whose bytes are the 4-byte escape.
			if (d > -128 && d < 128) {
				packed.write(d);
			} else if (d > -32768 && d < 32768) {
				// Escape, then the difference as a little-endian 16-bit value; 1000 becomes 0x80,
				// 0xE8, 0x03.
				packed.write(0x80);
				packed.write(d & 255);
				packed.write((d >> 8) & 255);
			} else {
				// The 0x80 escape, then the 16-bit escape 0x8000 written low byte first, then a
				// little-endian 32-bit difference.
				packed.write(0x80);
				packed.write(0x00);
				packed.write(0x80);
				for (int s = 0; s < 32; s += 8)
					packed.write((d >> s) & 255);
			}
		}
		byte[] data = packed.toByteArray();
		// Beam_xy (2.50, 0.50) on a 12 x 10 image becomes the centre (2.5, 1.5) after the one-row
		// pad, and the 0.2500 m distance becomes 25 cm.
		String head = "###CBF: VERSION 1.5\r\n# Detector: PILATUS 100K, S/N 1-0001\r\n"
				+ "# 2009/Feb/17 14:20:25.000\r\n# Pixel_size 172e-6 m x 172e-6 m\r\n"
				+ "# Exposure_time 1.0000000 s\r\n# Wavelength 1.0000 A\r\n# Detector_distance 0.2500 m\r\n"
				+ "# Beam_xy (2.50, 0.50) pixels\r\n\r\n_array_data.data\r\n;\r\n--CIF-BINARY-FORMAT-SECTION--\r\n"
				+ "Content-Type: application/octet-stream;\r\n     conversions=\"x-CBF_BYTE_OFFSET\"\r\n"
				+ "Content-Transfer-Encoding: BINARY\r\nX-Binary-Size: " + data.length + "\r\nX-Binary-ID: 1\r\n"
				+ "X-Binary-Element-Type: \"signed 32-bit integer\"\r\nX-Binary-Element-Byte-Order: LITTLE_ENDIAN\r\n"
				+ "X-Binary-Number-of-Elements: 120\r\nX-Binary-Size-Fastest-Dimension: 12\r\n"
				+ "X-Binary-Size-Second-Dimension: 10\r\nX-Binary-Size-Padding: 4095\r\n\r\n";
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(head.getBytes(StandardCharsets.US_ASCII));
		file.write(new byte[] {0x0C, 0x1A, 0x04, (byte) 0xD5});
		file.write(data);
		// The declared 4095 bytes of padding follow the packed data, before the closing boundary.
		file.write(new byte[4095]);
		file.write("\r\n--CIF-BINARY-FORMAT-SECTION----\r\n;\r\n".getBytes(StandardCharsets.US_ASCII));
		SqFormat c = read(new SqCBF(), write("image.cbf", file.toByteArray()));
		assertEquals(12, c.getSize());
		for (int k = 0; k < values.length; k++)
			assertEquals(values[k], px(c, k % 12, k / 12), "pixel " + k);
		assertEquals(172.0, c.getDetPixel(), 1e-9);
		assertEquals(1.0, c.getLambda(), 1e-9);
		assertEquals(25.0, c.getCameraLength(), 1e-9, "0.25 m in cm");
		assertEquals(2.5, c.getCen().getX(), 1e-9);
		assertEquals(1.5, c.getCen().getY(), 1e-9);
		assertEquals("2009/Feb/17 14:20:25.000", c.getCreationDate());
	}

	@Test
	void cbfSecondOfTwoPaddedFrames() throws Exception {
		// two 12 x 10 frames, each followed by its padding and end marker; frame f holds k + 50 f
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		for (int f = 0; f < 2; f++) {
			// With a 1-byte difference for each of the 120 pixels, the first byte sets pixel 0 to
			// 50 f and each later 1 adds one, so pixel k is k + 50 f.
			byte[] data = new byte[120];
			java.util.Arrays.fill(data, (byte) 1);
			data[0] = (byte) (50 * f);
			// Only the first frame has the version line; each frame gets its own data block name
			// and binary ID.
			String head = (f == 0 ? "###CBF: VERSION 1.5\r\n" : "") + "data_frame_" + (f + 1) + "\r\n\r\n"
					+ "_array_data.data\r\n;\r\n--CIF-BINARY-FORMAT-SECTION--\r\n"
					+ "Content-Type: application/octet-stream;\r\n     conversions=\"x-CBF_BYTE_OFFSET\"\r\n"
					+ "Content-Transfer-Encoding: BINARY\r\nX-Binary-Size: 120\r\nX-Binary-ID: " + (f + 1) + "\r\n"
					+ "X-Binary-Element-Type: \"signed 32-bit integer\"\r\nX-Binary-Element-Byte-Order: LITTLE_ENDIAN\r\n"
					+ "X-Binary-Number-of-Elements: 120\r\nX-Binary-Size-Fastest-Dimension: 12\r\n"
					+ "X-Binary-Size-Second-Dimension: 10\r\nX-Binary-Size-Padding: 4095\r\n\r\n";
			file.write(head.getBytes(StandardCharsets.US_ASCII));
			file.write(new byte[] {0x0C, 0x1A, 0x04, (byte) 0xD5});
			file.write(data);
			file.write(new byte[4095]);
			file.write("\r\n--CIF-BINARY-FORMAT-SECTION----\r\n;\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		SqFormat c = new SqCBF();
		// Image numbers count from 0 here, so 1 picks the second frame, whose pixels are k + 50;
		// frame 0 would give k.
		c.setImageNumber(1);
		assertImage(read(c, write("frames.cbf", file.toByteArray())), 12, 10, k -> 50 + k);
	}

	// ------------------------------------------------------------------ HDF5

	@Test
	void hdf5LargeDatasetAndNamedValue() throws Exception {
		int nx = 120, ny = 100;
		// The first index is read as x, as the assertions show: an int[120][100] array gives size
		// 120 and a (120 - 100) / 2 = 10 row pad.
		int[][] data = new int[nx][ny];
		for (int x = 0; x < nx; x++)
			for (int y = 0; y < ny; y++)
				data[x][y] = x * 1000 + y;
		File f = new File(dir, "image.h5");
		try (io.jhdf.WritableHdfFile w = io.jhdf.HdfFile.write(f.toPath())) {
			io.jhdf.api.WritableGroup entry = w.putGroup("entry");
			entry.putDataset("data", data);
			// The wavelength is stored as a one-element string dataset with a long_name attribute,
			// and it reads back as 1.54.
			entry.putDataset("wavelength", new String[] {"1.54"}).putAttribute("long_name", "wavelength");
		}
		SqFormat h = read(new SqHDF5(), f);
		assertEquals(nx, h.getSize());
		assertEquals(10, h.getYPad());
		assertEquals(3007f, px(h, 3, 7));
		assertEquals(119099f, px(h, 119, 99));
		assertEquals(1.54, h.getLambda(), 1e-6);
	}

	@Test
	void hdf5ThreeDimensionalDoublesWithoutNameAttribute() throws Exception {
		// two 120 x 100 slices of doubles, summed into one image
		double[][][] data = new double[2][120][100];
		// Slice k adds k, so the sum is 2 (1000 x + y) + 1: pixel (3, 7) gives 2 * 3007 + 1 =
		// 6015.
		for (int k = 0; k < 2; k++)
			for (int x = 0; x < 120; x++)
				for (int y = 0; y < 100; y++)
					data[k][x][y] = x * 1000 + y + k;
		File f = new File(dir, "stack.h5");
		try (io.jhdf.WritableHdfFile w = io.jhdf.HdfFile.write(f.toPath())) {
			w.putGroup("entry").putDataset("data", data);
		}
		SqFormat h = read(new SqHDF5(), f);
		assertEquals(120, h.getSize());
		assertEquals(6015f, px(h, 3, 7));
		assertEquals(238199f, px(h, 119, 99));
	}

	// ------------------------------------------------------------------ Matlab

	/** An 8-byte tag and its data, padded to 8 bytes. */
	private static void element(ByteArrayOutputStream out, int type, byte[] data) {
		// Overload for the little-endian compressed file.
		element(out, ByteOrder.LITTLE_ENDIAN, type, data);
	}

	private static void element(ByteArrayOutputStream out, ByteOrder order, int type, byte[] data) {
		// The 8-byte tag is the data type and the byte count, in the requested order.
		ByteBuffer b = ByteBuffer.allocate(8).order(order).putInt(type).putInt(data.length);
		out.writeBytes(b.array());
		out.writeBytes(data);
		// Padding rounds the element to a multiple of 8: a 3-byte name gets 5 zero bytes, and 8
		// bytes of data get none.
		out.writeBytes(new byte[(8 - data.length % 8) % 8]);
	}

	/**
	 * The array flags (class, then 0), the dimensions nx by ny, the name and the real data, all
	 * wrapped as one miMATRIX element whose byte count covers the whole.
	 */
	private static byte[] matrix(int matrixClass, int nx, int ny, String name, int dataType, byte[] values) {
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		element(m, MatDataTypes.miUINT32, le(8).putInt(matrixClass).putInt(0).array());
		element(m, MatDataTypes.miINT32, le(8).putInt(nx).putInt(ny).array());
		element(m, MatDataTypes.miINT8, name.getBytes(StandardCharsets.US_ASCII));
		element(m, dataType, values);
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		element(whole, MatDataTypes.miMATRIX, m.toByteArray());
		return whole.toByteArray();
	}

	@Test
	void matlabCompressedNonSquareUint16() throws Exception {
		int nx = 210, ny = 203;
		ByteBuffer v = le(2 * nx * ny);
		for (int j = 0; j < ny; j++)
			for (int i = 0; i < nx; i++)
				v.putShort((short) (i == 5 && j == 6 ? 65000 : i * 7 + j * 3));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// The text field is 116 bytes, filled with spaces after the text; the 8 zero bytes after
		// it are the subsystem field.
		byte[] text = new byte[116];
		byte[] t = "MATLAB 5.0 MAT-file, Created on: Mon Jan 5 10:00:00 2015".getBytes(StandardCharsets.US_ASCII);
		java.util.Arrays.fill(text, (byte) ' ');
		System.arraycopy(t, 0, text, 0, t.length);
		file.writeBytes(text);
		file.writeBytes(new byte[8]);
		// The version 0x0100 is followed by "IM" as bytes; a reader finding that order knows the
		// file is little-endian.
		file.writeBytes(le(4).putShort((short) 0x0100).put((byte) 'I').put((byte) 'M').array());
		// a 1 x 1 double that is too small to be the image comes first
		file.writeBytes(matrix(MatArrayTypes.mxDOUBLE_CLASS, 1, 1, "lam", MatDataTypes.miDOUBLE, le(8).putDouble(1.54).array()));
		// The image is 210 wide and 203 high, so the pad is (210 - 203) / 2 = 3 rows; pixel (i, j)
		// is 7 i + 3 j, except (5, 6), which is 65000.
		byte[] image = matrix(MatArrayTypes.mxUINT16_CLASS, nx, ny, "img", MatDataTypes.miUINT16, v.array());
		// A default Deflater produces zlib-wrapped data; the loop drains it in 64 KiB pieces until
		// finished.
		Deflater deflater = new Deflater();
		deflater.setInput(image);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		element(file, MatDataTypes.miCOMPRESSED, z.toByteArray());
		SqFormat mf = read(new SqMatFile(), write("image.mat", file.toByteArray()));
		assertEquals(nx, mf.getSize());
		assertEquals(3, mf.getYPad());
		assertEquals(65000f, px(mf, 5, 6));
		assertEquals(7f * 209 + 3 * 202, px(mf, 209, 202));
		assertEquals(3f, px(mf, 0, 1));
		assertEquals("Mon Jan 5 10:00:00 2015", mf.getCreationDate());
	}

	@Test
	void matlabBigEndianWithShortName() throws Exception {
		// a big-endian file; the 3-character name sits in a small element of a 4-byte tag
		int nx = 210, ny = 203;
		ByteBuffer v = ByteBuffer.allocate(2 * nx * ny);
		for (int k = 0; k < nx * ny; k++)
			v.putShort((short) (k == 6 * nx + 5 ? 65000 : k % 1000));
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		element(m, ByteOrder.BIG_ENDIAN, MatDataTypes.miUINT32,
				ByteBuffer.allocate(8).putInt(MatArrayTypes.mxUINT16_CLASS).putInt(0).array());
		element(m, ByteOrder.BIG_ENDIAN, MatDataTypes.miINT32, ByteBuffer.allocate(8).putInt(nx).putInt(ny).array());
		// Small data element: the byte count 3 sits in the high half of the first word and the
		// type in the low half, and "img" with one zero byte fills the second word.
		m.writeBytes(ByteBuffer.allocate(8).putInt(3 << 16 | MatDataTypes.miINT8).put("img".getBytes(StandardCharsets.US_ASCII)).array());
		element(m, ByteOrder.BIG_ENDIAN, MatDataTypes.miUINT16, v.array());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[] text = new byte[116];
		java.util.Arrays.fill(text, (byte) ' ');
		byte[] t = "MATLAB 5.0 MAT-file, Platform: SOL2".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(t, 0, text, 0, t.length);
		file.writeBytes(text);
		file.writeBytes(new byte[8]);
		// Written big-endian, the version comes out as bytes 0x01 0x00 and then "MI", the reverse
		// of the little-endian file.
		file.writeBytes(ByteBuffer.allocate(4).putShort((short) 0x0100).put((byte) 'M').put((byte) 'I').array());
		element(file, ByteOrder.BIG_ENDIAN, MatDataTypes.miMATRIX, m.toByteArray());
		assertImage(read(new SqMatFile(), write("big.mat", file.toByteArray())), nx, ny,
				k -> k == 6 * nx + 5 ? 65000 : k % 1000);
	}

	// ------------------------------------------------------------------ Gatan DM3

	/** Writes DM3 tag trees: big-endian structure, little-endian values. */
	private static final class Dm3 {
		/**
		 * The tree is built in call order; the group counts must match the number of children that
		 * follow, as nothing here checks them.
		 */
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		/**
		 * Group tag: the label, two flag bytes, then a big-endian count of the tags that follow.
		 */
		Dm3 group(String label, int nTags) {
			tag(20, label);
			out.write(0);
			out.write(1);
			out.writeBytes(ByteBuffer.allocate(4).putInt(nTags).array());
			return this;
		}

		private void tag(int type, String label) {
			out.write(type);
			// The label length is a big-endian 2-byte value; an empty label, as used for list
			// items, writes just the length 0.
			out.writeBytes(ByteBuffer.allocate(2).putShort((short) label.length()).array());
			out.writeBytes(label.getBytes(StandardCharsets.ISO_8859_1));
		}

		private void info(int... info) {
			// Data tag marker "%%%%", then the number of info words and the words themselves, all
			// big-endian.
			out.writeBytes("%%%%".getBytes(StandardCharsets.US_ASCII));
			ByteBuffer b = ByteBuffer.allocate(4 + 4 * info.length).putInt(info.length);
			for (int i : info)
				b.putInt(i);
			out.writeBytes(b.array());
		}

		Dm3 longValue(String label, int v) {
			tag(21, label);
			info(3);
			out.writeBytes(le(4).putInt(v).array());
			return this;
		}

		Dm3 doubleValue(String label, double v) {
			tag(21, label);
			info(7);
			out.writeBytes(le(8).putDouble(v).array());
			return this;
		}

		Dm3 text(String label, String s) {
			tag(21, label);
			// The info words are the array marker 20, element type 4 and the character count; each
			// character is written as 2 little-endian bytes.
			info(20, 4, s.length());
			ByteBuffer b = le(2 * s.length());
			for (char ch : s.toCharArray())
				b.putChar(ch);
			out.writeBytes(b.array());
			return this;
		}

		Dm3 array(String label, int elementType, int count, byte[] data) {
			tag(21, label);
			info(20, elementType, count);
			out.writeBytes(data);
			return this;
		}

		byte[] file() {
			// File header: version 3, the length field (the tag content plus 8), and 1 as the
			// byte-order word.
			ByteBuffer b = ByteBuffer.allocate(12).putInt(3).putInt(out.size() + 8).putInt(1);
			ByteArrayOutputStream f = new ByteArrayOutputStream();
			f.writeBytes(b.array());
			// The root group's two flag bytes and a count of 1 come before the tags, and 8 zero
			// bytes close the file.
			f.write(0);
			f.write(1);
			f.writeBytes(ByteBuffer.allocate(4).putInt(1).array());
			f.writeBytes(out.toByteArray());
			f.writeBytes(new byte[8]);
			return f.toByteArray();
		}
	}

	@Test
	void dm3LargestImageSignedSixteenBit() throws Exception {
		// 6 x 4 signed pixels k, except k = 8 (x 2, y 1), which is -300, and k = 23 (x 5, y 3),
		// which is 1234.
		ByteBuffer pixels = le(2 * 6 * 4);
		for (int k = 0; k < 24; k++)
			pixels.putShort((short) (k == 8 ? -300 : k == 23 ? 1234 : k));
		Dm3 d = new Dm3();
		// Two images: the reader must pick the 6 x 4 one (24 pixels) over the 4 x 4 thumbnail (16
		// pixels).
		d.group("ImageList", 2);
		// the thumbnail: 4 x 4 unsigned bytes
		d.group("", 1).group("ImageData", 3).array("Data", 10, 16, new byte[16]).longValue("DataType", 6)
				.group("Dimensions", 2).longValue("", 4).longValue("", 4);
		// the image: 6 x 4 signed 16-bit
		d.group("", 3).group("ImageData", 4).group("Calibrations", 1).group("Dimension", 1).group("", 2)
				.doubleValue("Scale", 0.05).text("Units", "nm")
				.array("Data", 2, 24, pixels.array()).longValue("DataType", 1)
				.group("Dimensions", 2).longValue("", 6).longValue("", 4);
		// The exposure 0.5 comes back as "0.500".
		d.group("ImageTags", 1).group("DataBar", 1).doubleValue("Exposure Time (s)", 0.5);
		d.text("Name", "sample1");
		SqFormat g = read(new SqDm3(), write("image.dm3", d.file()));
		assertEquals(6, g.getSize());
		assertEquals(1, g.getYPad());
		assertEquals(-300f, px(g, 2, 1));
		assertEquals(1234f, px(g, 5, 3));
		assertEquals(7f, px(g, 1, 1));
		assertEquals("0.500", g.getCountingTime());
	}

	@Test
	void dm3SmallUnsignedSixteenBitImage() throws Exception {
		// 30 x 30 unsigned 16-bit: fewer than 1024 values, stored as a short text would be
		ByteBuffer pixels = le(2 * 900);
		for (int k = 0; k < 900; k++)
			pixels.putShort((short) (k == 899 ? 60000 : k + 1));
		Dm3 d = new Dm3();
		// Pixel k is k + 1, except the last, which is 60000; that is above 32767, so it checks
		// that the samples are read as unsigned.
		d.group("ImageList", 1).group("", 1).group("ImageData", 3).array("Data", 4, 900, pixels.array())
				.longValue("DataType", 10).group("Dimensions", 2).longValue("", 30).longValue("", 30);
		assertImage(read(new SqDm3(), write("small.dm3", d.file())), 30, 30, k -> k == 899 ? 60000 : k + 1);
	}

	// ------------------------------------------------------------------ SBIG

	@Test
	void sbigCompressedRows() throws Exception {
		// Lines end in "\n\r"; the header is zero-filled to 2048 bytes, and the pixel rows follow.
		String header = "ST-7 Compressed Image\n\rFile_version = 3\n\rData_version = 1\n\rExposure = 150\n\r"
				+ "Width = 6\n\rHeight = 3\n\rDate = 12/26/98\n\rTime = 21:07:35\n\rObserver = Jane\n\r"
				+ "X_pixel_size = 0.0090\n\rFilter = Red\n\rEnd\n\r";
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		byte[] h = new byte[2048];
		byte[] hb = header.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(hb, 0, h, 0, hb.length);
		f.writeBytes(h);
		// row 0 stored plainly
		f.writeBytes(le(2).putShort((short) 12).array());
		ByteBuffer raw = le(12);
		// Pixel i is 100 i, except pixel 5, which gets 60000 more: 60500.
		for (int i = 0; i < 6; i++)
			raw.putShort((short) (100 * i + 60000 * (i / 5)));
		f.writeBytes(raw.array());
		// row 1: 1000, +5, -3, escape to 40000, +127, -1
		f.writeBytes(le(2).putShort((short) 9).array());
		// The first two bytes give the start value 1000, little-endian; each later byte is a
		// signed step, and 0x80 escapes to a raw 2-byte value (40000) that the following steps
		// build on.
		f.writeBytes(new byte[] {(byte) 0xE8, 0x03, 5, -3, (byte) 0x80, 0x40, (byte) 0x9C, 127, -1});
		// row 2: 7 then five +1 steps
		f.writeBytes(le(2).putShort((short) 7).array());
		f.writeBytes(new byte[] {7, 0, 1, 1, 1, 1, 1});
		SqFormat s = read(new SqSbig(), write("image.st7", f.toByteArray()));
		assertEquals(6, s.getSize());
		float[][] expect = {{0, 100, 200, 300, 400, 60500}, {1000, 1005, 1002, 40000, 40127, 40126},
				{7, 8, 9, 10, 11, 12}};
		for (int j = 0; j < 3; j++)
			for (int i = 0; i < 6; i++)
				assertEquals(expect[j][i], px(s, i, j), "pixel " + i + "," + j);
		// X_pixel_size 0.0090 comes back as 9 micrometres, and Exposure 150 as "1.50".
		assertEquals(9.0, s.getDetPixel(), 1e-9);
		assertEquals("1.50", s.getCountingTime());
		assertEquals("Jane", s.getUserName());
		assertEquals("Red", s.getFilter());
		assertEquals("12/26/98 21:07:35", s.getCreationDate());
	}

	// ------------------------------------------------------------------ R-Axis, SPE, MAR 300, Bruker

	@Test
	void raxisRecordsLongerThanARow() throws Exception {
		// 100 x 80 big-endian 16-bit; the header and each row fill a 2048-byte record
		ByteBuffer b = ByteBuffer.allocate(2048 * 81);
		// Width 100 and height 80 go at offsets 768 and 772, and 2048 and 80 at 784 and 788; the
		// 2048-byte header is followed by 80 records.
		b.put("R-AXIS    IV".getBytes(StandardCharsets.US_ASCII));
		b.putInt(768, 100).putInt(772, 80).putInt(784, 2048).putInt(788, 80);
		// Row r starts at record r + 1; only its first 200 bytes hold pixels, and the rest of the
		// 2048-byte record is zero.
		for (int k = 0; k < 8000; k++)
			b.putShort(2048 * (1 + k / 100) + 2 * (k % 100), (short) (k + 1));
		assertImage(read(new SqRaxis(), write("image.img", b.array())), 100, 80, k -> k + 1);
	}

	@Test
	void speFloatAndSignedSixteenBit() throws Exception {
		// 100 x 80, data type 0 (float) and 2 (signed 16-bit) after the 4100-byte header
		for (int type : new int[] {0, 2}) {
			ByteBuffer b = le(4100 + (type == 0 ? 4 : 2) * 8000);
			// Width at byte 42, height at 656, 1 at 1446, and the data type at 108.
			b.putShort(42, (short) 100).putShort(656, (short) 80).putInt(1446, 1).putShort(108, (short) type);
			b.position(4100);
			for (int k = 0; k < 8000; k++)
				if (type == 0)
					b.putFloat(k + 1.25f);
				else
					b.putShort((short) (k - 5));
			assertImage(read(new SqRoper(), write(type + ".spe", b.array())), 100, 80,
					type == 0 ? k -> k + 1.25 : k -> k - 5);
		}
	}

	@Test
	void overflowRecordsOnNonSquareImages() throws Exception {
		// 100 x 80 16-bit; three pixels hold 65535 and their values are in overflow records
		int[] over = {5, 4321, 7999};
		// Pixels 5, 4321 and 7999 are 100000 + k; every other pixel is k + 1, at most 8000.
		IntToDoubleFunction v = k -> k == 5 || k == 4321 || k == 7999 ? 100000 + k : k + 1;
		// MAR 300: a 2400-byte header, the raster, one 2400-byte record of (address, value) pairs
		ByteBuffer m = le(2400 + 16000 + 2400);
		// Width, height, the 2400-byte header length and 3 overflows, plus 1 at offset 20.
		m.putInt(0, 100).putInt(4, 80).putInt(8, 2400).putInt(16, 3).putInt(20, 1);
		// Bruker format 86: a 2560-byte header of 80-character lines, the raster, 16-character records
		ByteBuffer b = le(2560 + 16000 + 48);
		for (String line : new String[] {"FORMAT :86", "VERSION:11", "HDRBLKS:5", "NOVERFL:3", "NPIXELB:2",
				"NROWS  :80", "NCOLS  :100"})
			b.put(String.format("%-80s", line).getBytes(StandardCharsets.US_ASCII));
		for (int k = 0; k < 8000; k++) {
			// Values above 16 bits are clamped to 65535, so the raster holds 0xFFFF at the three
			// overflow pixels and the readers must take those values from the overflow records.
			short raw = (short) Math.min(v.applyAsDouble(k), 65535);
			m.putShort(2400 + 2 * k, raw);
			b.putShort(2560 + 2 * k, raw);
		}
		b.position(2560 + 16000);
		for (int n = 0; n < 3; n++) {
			// Each MAR record is an 8-byte pair, pixel address then value, starting right after
			// the raster at 2400 + 16000 = 18400.
			m.putInt(18400 + 8 * n, over[n]).putInt(18404 + 8 * n, 100000 + over[n]);
			// Each Bruker record is 16 characters, the value right-aligned in 9 and the pixel
			// address in 7; three records fill the 48 bytes.
			b.put(String.format("%9d%7d", 100000 + over[n], over[n]).getBytes(StandardCharsets.US_ASCII));
		}
		assertImage(read(new SqMar300(), write("image.mar300", m.array())), 100, 80, v);
		assertImage(read(new SqBruker(), write("image.gfrm", b.array())), 100, 80, v);
	}

	// ------------------------------------------------------------------ errors

	@Test
	void truncatedFilesAreRefusedWithTheReason() throws Exception {
		// an SBIG header promising more rows than the file holds
		byte[] h = new byte[2048 + 10];
		// The header asks for 3 rows of 6 pixels, but only 10 bytes follow it.
		byte[] hb = "ST-7 Image\n\rWidth = 6\n\rHeight = 3\n\rEnd\n\r".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(hb, 0, h, 0, hb.length);
		SqFormat s = new SqSbig();
		assertFalse(s.readFile(write("short.st7", h).getPath(), 0, 1, false));
		assertEquals("Wrong file size", s.errorMsg());
		// a text file is no TIFF
		SqFormat t = new SqTiff();
		// Plain text has no TIFF header, so the read fails and the message starts with "Error
		// reading file header".
		assertFalse(t.readFile(write("notes.tif", "just some words".getBytes(StandardCharsets.US_ASCII)).getPath(), 0, 1, true));
		assertTrue(t.errorMsg().startsWith("Error reading file header"), t.errorMsg());
	}
}
