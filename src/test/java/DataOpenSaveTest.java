/*
 * Checks, on a generated 16-bit TIFF, that the program opens an image given as its start argument
 * and pads it to a square. It also checks that TIFF and Matlab saves of that data read back to the
 * same values, and that a text file opened by name is refused with the program's message. Both
 * tests share one static temporary directory and run in the declared order.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started with an image as its first argument, the 2D data saved as TIFF and as
 * Matlab and read back, and a file that is no image opened through the file dialog.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataOpenSaveTest {

	@TempDir
	static File dir;

	/**
	 * NX is larger than NY, so the loaded image is padded vertically to NX x NX (see ypad below).
	 */
	private static final int NX = 256, NY = 220;

	private static int value(int x, int y) {
		// The largest value on this grid is value(255, 219) = 1785 + 2847 = 4632, so the modulo
		// never changes a value and each one fits a signed 16-bit short.
		return (x * 7 + y * 13) % 30000;
	}

	/** A little-endian 16-bit TIFF of NX x NY pixels, one strip. */
	private static File writeTiff(File f) throws Exception {
		// Pixel data follow the 8-byte header, the 2-byte entry count, eight 12-byte entries and
		// the 4-byte next-directory offset: dataAt = 8 + 2 + 96 + 4 = 110.
		int entries = 8, dataAt = 8 + 2 + entries * 12 + 4;
		ByteBuffer b = ByteBuffer.allocate(dataAt + 2 * NX * NY).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) entries);
		int[][] tags = {{256, 3, NX}, {257, 3, NY}, {258, 3, 16}, {259, 3, 1}, {273, 4, dataAt}, {277, 3, 1},
				{278, 3, NY}, {279, 4, 2 * NX * NY}};
		for (int[] t : tags) {
			b.putShort((short) t[0]).putShort((short) t[1]).putInt(1);
			// Type 3 entries hold their value as a short padded to four bytes; the type 4 entries,
			// the strip offset and byte count, hold an int.
			if (t[1] == 3)
				b.putShort((short) t[2]).putShort((short) 0);
			else
				b.putInt(t[2]);
		}
		b.putInt(0);
		for (int y = 0; y < NY; y++)
			for (int x = 0; x < NX; x++)
				b.putShort((short) value(x, y));
		Files.write(f.toPath(), b.array());
		return f;
	}

	/**
	 * Polls up to 300 times with a 100 ms settle between, about 30 seconds, and returns false
	 * instead of failing, so the caller's assertion can show the program's error message.
	 */
	private static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 300; i++) {
			TestSupport.settle(100);
			if (done.getAsBoolean())
				return true;
		}
		return false;
	}

	private static SqFormat readBack(SqFormat f, File file) {
		assertTrue(f.readFile(file.getPath(), 0, 1, true), () -> "read back failed: " + f.errorMsg());
		return f;
	}

	@Test
	@Order(1)
	void imageArgumentIsOpenedAndSavedAsTiffAndMatlab() throws Exception {
		File image = writeTiff(new File(dir, "start.tif"));
		dataFrame frame = TestSupport.startProgram(image.getPath());
		SqData sqData = frame.getSqData();
		assertTrue(waitFor(() -> sqData.getFormat() != null && image.getPath().equals(sqData.fileName())),
				() -> "not opened: " + sqData.getErrMesg());
		assertEquals("Tiff", sqData.getDetectorType());
		assertEquals(NX, sqData.getSize());
		// The 220 rows are centred in the 256-pixel square: ypad = (256 - 220) / 2 = 18, so image
		// row 50 is read at y = 68.
		int ypad = (NX - NY) / 2;
		assertEquals(value(100, 50), sqData.getPoint(new Point(100, 50 + ypad)));
		assertEquals(value(255, 219), sqData.getPoint(new Point(255, 219 + ypad)));

		File tif = new File(dir, "saved.tif");
		File mat = new File(dir, "saved.mat");
		String[] results = new String[2];
		TestSupport.onEdt(() -> {
			results[0] = sqData.saveDataAsTiff(tif.getPath());
			results[1] = sqData.saveDataAsMatlab(mat.getPath());
		});
		assertEquals("Data saved in " + tif.getPath(), results[0]);
		assertEquals("Data saved in " + mat.getPath(), results[1]);
		SqFormat t = readBack(new SqTiff(), tif);
		SqFormat m = readBack(new SqMatFile(), mat);
		assertEquals(NX, t.getSize());
		assertEquals(NX, m.getSize());
		Point p = new Point();
		// Samples every fifth row and third column of the whole square, padded rows included,
		// comparing both read-back files with the loaded data.
		for (p.y = 0; p.y < NX; p.y += 5)
			for (p.x = 0; p.x < NX; p.x += 3) {
				float v = sqData.getPoint(p);
				assertEquals(v, t.getPoint(p), "tiff " + p);
				assertEquals(v, m.getPoint(p), "matlab " + p);
			}
	}

	@Test
	@Order(2)
	void fileThatIsNoImageIsRefusedWithTheProgramsMessage() throws Exception {
		File text = new File(dir, "notes.txt");
		Files.write(text.toPath(), "These are notes, not an image.\n".getBytes(StandardCharsets.US_ASCII));
		dataFrame frame = TestSupport.startProgram();
		SqData sqData = frame.getSqData();
		TestSupport.onEdt(() -> frame.openFileByName(text.getPath()));
		String expected = text.getPath() + " does not match any known data format";
		assertTrue(waitFor(() -> expected.equals(sqData.getErrMesg())), () -> sqData.getErrMesg());
		assertEquals(null, sqData.getFormat());
	}
}
