/*
 * Each test writes a small gray PNG into a temporary folder, opens it through a command file in
 * one main window started once for the class, then drives one tool: the mask editor, mask commands
 * and mask files, the polar image, smoothing, rotation, the grid shapes or movie saving. Results
 * of a command file are not read at once but polled with waitFor until the window's data show
 * them, then asserted. The window and its masks persist between tests, so several tests end with
 * restoreMask to put the base mask set back.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mask editor, mask files, polar image, smoothing and movie, each through the main window as
 * a user (or a command file) drives them.
 */
class MaskToolsTest {
	/**
	 * Side of every test image in pixels; the points checked below are picked inside it.
	 */
	private static final int SIZE = 64;
	/**
	 * Shared by all tests, so each test starts from whatever file and masks the previous one left.
	 */
	private static dataFrame f;

	/**
	 * Static, so JUnit makes one folder for the whole class and removes it afterwards.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		f = TestSupport.startProgram();
	}

	/**
	 * Polls every 100 ms through settle and fails with the waited-for name after 30 seconds.
	 */
	private static void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			TestSupport.settle(100);
		}
	}

	/** Command files separate their commands with '>'. */
	private static void runBatch(String... lines) throws Exception {
		// A new uniquely named file per call, so a command file still being read is never
		// overwritten.
		Path p = Files.createTempFile(dir, "commands", ".txt");
		// All commands go into one line list element, joined by '>' and a line break.
		Files.write(p, Arrays.asList(String.join(">\n", lines)));
		f.startBatchReader(p.toString());
	}

	private static String open(String name, IntBinaryOperator gray) throws Exception {
		return open(name, gray, false);
	}

	/**
	 * Writes a gray PNG (the program reads red+green+blue, so 3 * gray) and opens it, with the
	 * user's values and masks kept (as the Open tab does by default) or the file's own.
	 */
	private static String open(String name, IntBinaryOperator gray, boolean userValues) throws Exception {
		// One byte sample per pixel, set at column x and row y, so gray(x, y) is the pixel at x,
		// y; a gray of 250 reads back as 750.
		BufferedImage im = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < SIZE; x++)
			for (int y = 0; y < SIZE; y++)
				im.getRaster().setSample(x, y, 0, gray.applyAsInt(x, y));
		File file = dir.resolve(name).toFile();
		ImageIO.write(im, "png", file);
		// The boolean is appended as the text true or false, the last argument of READFILE.
		runBatch("READFILE 0 \"" + file + "\" \"GrayScale Image\" " + userValues);
		// The name check makes sure the new file, not the one open before, is loaded; gotData
		// makes sure the image panel has its pixels.
		waitFor("file " + name, () -> file.toString().equals(f.getSqData().fileName()) && f.getImagePanel().gotData());
		TestSupport.settle(500);
		return file.toString();
	}

	private static void mouse(SqImage image, int id, Point2D at) throws Exception {
		// Button 1 held in the modifiers so drag handlers see a left-button drag.
		TestSupport.onEdt(() -> image.dispatchEvent(new MouseEvent(image, id, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, (int) Math.round(at.getX()), (int) Math.round(at.getY()), 1, false,
				MouseEvent.BUTTON1)));
		// Gives the program time to handle each event before the next one is sent.
		TestSupport.settle(200);
	}

	/**
	 * Null entries of the mask array are skipped.
	 */
	private static boolean hasMask(String name) {
		for (SqMask m : f.getSqData().getMask())
			if (m != null && m.getMaskName().equals(name))
				return true;
		return false;
	}

	@Test
	void boxMadeInTheEditorIsLeftOutOfALinePlot() throws Exception {
		open("flat.png", (x, y) -> 100);
		TestSupport.onEdt(() -> f.editMask());
		waitFor("mask editor", () -> TestSupport.findWindow("Mask Editor") != null);
		Window editor = TestSupport.findWindow("Mask Editor");
		// The first combo box found in the editor is taken as its new-mask chooser.
		JComboBox<?> newMask = TestSupport.find(editor, JComboBox.class, x -> true);
		assertTrue(TestSupport.find(editor, javax.swing.JScrollPane.class, x -> true).getWidth() > 0,
				"the editor's rows are laid out");
		TestSupport.onEdt(() -> newMask.setSelectedIndex(4)); // Exclude Points Inside Box
		waitFor("box mask", () -> hasMask("BOXMASK"));
		TestSupport.settle(500);
		// Drag the box's far corner (end point 5, after the four edges) from 48,48 to 40,40.
		SqImage image = f.getImagePanel();
		Point2D corner = image.getSelectionShape().getEndPoints()[5];
		SqConversionCalculator cc = image.getConversionCalculator();
		Point2D target = cc.datToImConvert(new Point2D.Double(40, 40));
		// Checks the corner starts at data x 48 before dragging; datToImConvert gives the screen
		// position of data pixel 40, 40.
		assertEquals(48.0, cc.imToDatConvert(corner).getX(), 0.5);
		mouse(image, MouseEvent.MOUSE_PRESSED, corner);
		mouse(image, MouseEvent.MOUSE_DRAGGED, target);
		mouse(image, MouseEvent.MOUSE_RELEASED, target);
		// (45, 30) is inside the old box but outside the dragged one, so its being allowed shows
		// the drag took effect.
		waitFor("dragged box", () -> f.getSqData().isAllowedByMask(new Point(45, 30)));
		AbstractButton done = TestSupport.find(TestSupport.findWindow("Mask Editor"), AbstractButton.class, b -> "Done".equals(b.getText()));
		TestSupport.onEdt(done::doClick);
		waitFor("editor closed", () -> TestSupport.findWindow("Mask Editor") == null);
		// The box now covers 16..40 of 64; the line runs along row 32 from x 0 to 63.
		assertFalse(f.getSqData().isAllowedByMask(new Point(30, 30)));
		assertTrue(f.getSqData().isAllowedByMask(new Point(10, 30)));
		runBatch("PLOT false false false LINEX 0 63 0.1 LINEY 32 32 2");
		waitFor("plot", () -> {
			dataArray d = f.getPlotImagePanel().getDataForFitting();
			// A non-empty first bin is taken as the sign the plot's data are filled.
			return d != null && d.dp[0].count > 0;
		});
		dataPoint[] dp = f.getPlotImagePanel().getDataForFitting().dp;
		// Bins at both ends must have counts; bins 2 and 6, next to the box edges, are not
		// checked.
		for (int k : new int[] { 0, 1, 7, 8, 9 })
			assertTrue(dp[k].count > 0, "bin " + k);
		for (int k = 3; k <= 5; k++)
			assertEquals(0.0, dp[k].count, "bin " + k);
	}

	@Test
	void masksSavedAndImportedAreTheSame() throws Exception {
		open("masks.png", (x, y) -> 50);
		runBatch("NMASK 7", "MASK BOXMASK 4 5 6 20 30", "MASK INSIDECIRCLEMASK 5 30 30 8",
				"MASK MAXXMASK 2 50", "MASK QUADRILATERALMASK 6 10 10 40 12 44 40 8 30", "APPLYMASK");
		// Waits on the quadrilateral because it is the last mask the command file sets.
		waitFor("masks applied", () -> hasMask("QUADRILATERALMASK"));
		SqMask[] made = f.getSqData().getMask();
		String file = dir.resolve("mask.txt").toString();
		SqMaskEditor editor = f.getMaskEditor();
		editor.saveMask(file, made);
		// Names and values are copied before restoreMask so the comparison relies on nothing from
		// the old mask objects.
		String[] names = new String[made.length];
		double[][] values = new double[made.length][];
		for (int i = 0; i < made.length; i++) {
			names[i] = made[i].getMaskName();
			values[i] = made[i].getValues();
		}
		TestSupport.onEdt(() -> f.restoreMask());
		// After restoreMask only the base set remains, so every further mask must come from the
		// import.
		assertEquals(SqMaskEditor.INITIALSIZE, f.getSqData().getMask().length);
		runBatch("IMPORTMASK \"" + file + "\"");
		waitFor("import", () -> hasMask("QUADRILATERALMASK"));
		SqMask[] imported = f.getSqData().getMask();
		assertEquals(made.length, imported.length);
		for (int i = 0; i < made.length; i++) {
			assertEquals(names[i], imported[i].getMaskName());
			// Compared as printed arrays, so each value must come back with the same digits.
			assertEquals(Arrays.toString(values[i]), Arrays.toString(imported[i].getValues()));
		}
		assertFalse(f.getSqData().isAllowedByMask(new Point(10, 25)));
		assertFalse(f.getSqData().isAllowedByMask(new Point(55, 5)));
		TestSupport.onEdt(() -> f.restoreMask());
	}

	/** The pixel array saved from a wide image, padded above and below, imports back as the same mask. */
	@Test
	void maskArraySavedFromAWideImageImportsBack() throws Exception {
		File png = dir.resolve("wide.png").toFile();
		// 64 wide and 48 tall, all black.
		ImageIO.write(new BufferedImage(SIZE, SIZE - 16, BufferedImage.TYPE_BYTE_GRAY), "png", png);
		runBatch("READFILE 0 \"" + png + "\" \"GrayScale Image\" false", "NMASK 5", "MASK BOXMASK 4 5 10 20 30",
				"APPLYMASK");
		waitFor("box mask", () -> png.toString().equals(f.getSqData().fileName()) && hasMask("BOXMASK"));
		String file = dir.resolve("array.txt").toString();
		// Writes the mask as a per-pixel array, which imports as a single pixel-array mask.
		f.getMaskEditor().saveMaskAsArray(file, f.getSqData().getMask());
		TestSupport.onEdt(() -> f.restoreMask());
		runBatch("IMPORTMASK \"" + file + "\"");
		waitFor("import", () -> hasMask(SqMask.getPixelArrayMask().getMaskName()));
		assertFalse(f.getSqData().isAllowedByMask(new Point(10, 25)));
		// (40, 25) lies outside the box, so it must stay allowed after the round trip.
		assertTrue(f.getSqData().isAllowedByMask(new Point(40, 25)));
		TestSupport.onEdt(() -> f.restoreMask());
	}

	/**
	 * A hand-written mask file need not list the four boundary masks: four boxes are four masks,
	 * and a value range keeps its radius round a bright pixel.
	 */
	@Test
	void maskFileOfFourBoxesAndAValueRangeImportsThemAll() throws Exception {
		// Every pixel reads 150 except (30, 20), which reads 765.
		open("fourboxes.png", (x, y) -> x == 30 && y == 20 ? 255 : 50);
		Path file = dir.resolve("boxes.txt");
		Files.write(file, Arrays.asList("BOXMASK\t5\t6\t20\t30\t", "BOXMASK\t40\t5\t50\t15\t",
				"BOXMASK\t40\t40\t50\t50\t", "BOXMASK\t5\t45\t15\t55\t", "VALRANGEMASK\t0\t500\t1.5\t"));
		runBatch("IMPORTMASK \"" + file + "\"");
		// Four boxes plus the value range make five masks on top of the base set, though the file
		// lists no boundary masks.
		waitFor("masks imported", () -> f.getSqData().getMask().length == SqMaskEditor.INITIALSIZE + 5);
		for (Point p : new Point[] { new Point(10, 25), new Point(45, 10), new Point(45, 45), new Point(10, 50) })
			assertFalse(f.getSqData().isAllowedByMask(p), "box at " + p);
		// (30, 30) lies outside all four boxes and reads 150.
		assertTrue(f.getSqData().isAllowedByMask(new Point(30, 30)));
		assertFalse(f.getSqData().isAllowedByMask(new Point(30, 20)), "bright pixel");
		// (31, 21) is about 1.41 pixels from the bright pixel and masked, while (32, 20), 2 pixels
		// away, is allowed below, which fits the range's 1.5.
		assertFalse(f.getSqData().isAllowedByMask(new Point(31, 21)), "diagonal to the bright pixel");
		assertTrue(f.getSqData().isAllowedByMask(new Point(32, 20)));
		TestSupport.onEdt(() -> f.restoreMask());
	}

	@Test
	void polarImagePutsARingOnOneRadius() throws Exception {
		// A ring of radius 20 pixels round the image center.
		open("ring.png", (x, y) -> Math.abs(Math.hypot(x - SIZE / 2, y - SIZE / 2) - 20) < 1.0 ? 255 : 0);
		SqData data = f.getSqData();
		// ringQ is the Q on the ring 20 pixels right of center; highQ, at 30 pixels, is the polar
		// image's upper Q limit.
		double ringQ = data.getQ(new Point(SIZE / 2 + 20, SIZE / 2));
		double highQ = data.getQ(new Point(SIZE / 2 + 30, SIZE / 2));
		// Locale.US keeps a decimal point in the number whatever the default locale.
		runBatch("MAKEPOLARIMAGE q 0 0 " + String.format(java.util.Locale.US, "%.6f", highQ));
		waitFor("polar image", () -> f.polarImageExists());
		SqPolarImage polar = f.getPolarImage();
		int n = polar.getImageSize();
		float[] buffer = polar.floatImageBuffer;
		int brightest = 0;
		double best = -1;
		double[] rowMean = new double[n];
		// The buffer is row-major, n by n; each row is one radial value, so rowMean averages a row
		// over all angles and the largest mean marks the ring.
		for (int j = 0; j < n; j++) {
			for (int i = 0; i < n; i++)
				rowMean[j] += buffer[j * n + i] / n;
			if (rowMean[j] > best) {
				best = rowMean[j];
				brightest = j;
			}
		}
		// The ring is bright all round at one radius and nothing lies far from it.
		assertEquals(ringQ, polar.getRadialFromImageY(brightest), 0.06 * highQ);
		int bright = 0;
		for (int i = 0; i < n; i++) {
			double col = 0;
			// For each column, the brightest value within n/32 rows either side of the ring row.
			for (int j = Math.max(0, brightest - n / 32); j <= Math.min(n - 1, brightest + n / 32); j++)
				col = Math.max(col, buffer[j * n + i]);
			// A column counts as lit when that value exceeds 20% of the ring row's mean.
			if (col > 0.2 * best)
				bright++;
		}
		assertTrue(bright > 0.9 * n, "ring seen round the circle: " + bright + " of " + n);
		// Rows more than 20% of highQ from the ring must average under 5% of the ring row.
		for (int j = 0; j < n; j++)
			if (Math.abs(polar.getRadialFromImageY(j) - ringQ) > 0.2 * highQ)
				assertTrue(rowMean[j] < 0.05 * best, "row " + j);
	}

	@Test
	void smoothingSpreadsASpikeOverItsFourNeighbours() throws Exception {
		open("spike.png", (x, y) -> (x == 20 && y == 30) ? 250 : 0);
		SqData data = f.getSqData();
		// The spike's gray 250 reads as 750.
		assertEquals(750.0, data.getPoint(new Point(20, 30)), 1e-3);
		AbstractButton smooth = TestSupport.find(f.getManip(), AbstractButton.class, b -> "Smooth".equals(b.getText()));
		assertNotNull(smooth);
		TestSupport.onEdt(smooth::doClick);
		// Falling below 700 shows smoothing has run.
		waitFor("smoothing", () -> data.getPoint(new Point(20, 30)) < 700);
		// Each pixel becomes the mean of itself and its four neighbours.
		assertEquals(150.0, data.getPoint(new Point(20, 30)), 1e-3);
		assertEquals(150.0, data.getPoint(new Point(21, 30)), 1e-3);
		assertEquals(150.0, data.getPoint(new Point(20, 29)), 1e-3);
		// A diagonal neighbour and a pixel two away keep 0.
		assertEquals(0.0, data.getPoint(new Point(21, 31)), 1e-3);
		assertEquals(0.0, data.getPoint(new Point(22, 30)), 1e-3);
	}

	/** The masks stay through opens with the user's values, before and after the turn. */
	@Test
	void rotatingTheImageTurnsTheMasksACommandFileSet() throws Exception {
		// The spot reads 600 and the background 30.
		IntBinaryOperator spot = (x, y) -> (x == 10 && y == 20) ? 200 : 10;
		open("turn.png", spot);
		runBatch("NMASK 5", "MASK BOXMASK 4 5 15 12 25", "APPLYMASK");
		waitFor("box", () -> hasMask("BOXMASK"));
		// Opened with user values, so the box set by the command file is kept and still covers the
		// spot.
		open("turn2.png", spot, true);
		assertFalse(f.getSqData().isAllowedByMask(new Point(10, 20)));
		AbstractButton rotate = TestSupport.find(f.getManip(), AbstractButton.class, b -> "Rotate".equals(b.getText()));
		TestSupport.onEdt(rotate::doClick);
		// The data turn (x, y) to (y, SIZE - 1 - x), and the box turns with them.
		waitFor("rotation", () -> f.getSqData().getPoint(new Point(20, SIZE - 11)) > 500);
		waitFor("rotated box", () -> hasMask("BOXMASK") && !f.getSqData().isAllowedByMask(new Point(20, SIZE - 11)));
		// The old spot position now lies outside the turned box.
		assertTrue(f.getSqData().isAllowedByMask(new Point(10, 20)));
		open("turn3.png", spot, true);
		// A further open with user values keeps the turned box.
		assertFalse(f.getSqData().isAllowedByMask(new Point(20, SIZE - 11)));
		assertTrue(f.getSqData().isAllowedByMask(new Point(10, 20)));
		TestSupport.onEdt(() -> f.restoreMask());
	}

	/** Each grid line, as the grid panel builds it, keeps its chi, qx or qy all along the image. */
	@Test
	void gridLinesKeepTheirChiQxOrQy() throws Exception {
		open("grid.png", (x, y) -> 80);
		SqImage image = f.getImagePanel();
		SqConversionCalculator cc = image.getConversionCalculator();
		// qEdge is the Q at the right edge of the middle row, so the lines reach the image edge.
		double qEdge = f.getSqData().getQ(new Point(SIZE - 1, SIZE / 2));
		PolarShape[] lines = { new PolarRadius(30, 0.2 * qEdge, qEdge), new XYSeg(0.3 * qEdge, -qEdge, qEdge, SqGrid.QXMODE),
				new XYSeg(-0.3 * qEdge, -qEdge, qEdge, SqGrid.QYMODE) };
		for (int k = 0; k < lines.length; k++) {
			int points = 0;
			double[] c = new double[6];
			// Only the first coordinate pair of each path segment is checked.
			for (PathIterator it = lines[k].getPathIterator(image); !it.isDone(); it.next(), points++) {
				it.currentSegment(c);
				Point2D at = new Point2D.Double(c[0], c[1]);
				if (k == 0) {
					// Chi within 0.5 of 30, and Q no more than 1% past the edge.
					assertEquals(30, cc.ijToQChi(at).getY(), 0.5, "chi at " + at);
					assertTrue(cc.ijToQChi(at).getX() < 1.01 * qEdge, "q at " + at);
				} else
					assertEquals(k == 1 ? 0.3 * qEdge : -0.3 * qEdge, k == 1 ? cc.ijToQxQy(at).getX() : cc.ijToQxQy(at).getY(),
							0.01 * qEdge, "line " + k + " at " + at);
			}
			// More than 10 points, so each line is checked along its length and not at a few ends.
			assertTrue(points > 10, "line " + k + " has " + points + " points");
		}
	}

	@Test
	void savedMovieIsAnAviOfJpegFrames() throws Exception {
		// A horizontal gradient, so the frames are not blank.
		open("movie.png", (x, y) -> (x * 4) % 256);
		File avi = dir.resolve("movie.avi").toFile();
		runBatch("INITIALIZEMOVIE", "ADDMOVIEFRAME", "ADDMOVIEFRAME", "ADDMOVIEFRAME",
				"SAVEMOVIE 200 \"" + avi + "\"");
		waitFor("movie", () -> {
			try {
				byte[] head = Files.readAllBytes(avi.toPath());
				// The RIFF size at offset 4 equals the file length less 8 only once the whole file
				// is written; a read error while the file is still missing counts as not done.
				return head.length > 12 && ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN).getInt(4) == head.length - 8;
			} catch (java.io.IOException e) {
				return false;
			}
		});
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(avi.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", fourcc(b, 0));
		assertEquals(b.limit() - 8, b.getInt(4));
		assertEquals("AVI ", fourcc(b, 8));
		// Offset 48 is the total-frames field of the avih header: 12 bytes of RIFF header, 12 of
		// the hdrl LIST, 8 of the avih chunk header and four 4-byte fields before it.
		assertEquals(3, b.getInt(48)); // avih total frames
		int frames = 0;
		int size = f.getFalseColorImageSize();
		// Walks the RIFF chunks: a LIST is entered by skipping its id, size and type, 12 bytes;
		// any other chunk is skipped whole, its data padded to an even length.
		for (int pos = 12; pos + 8 <= b.limit();) {
			String id = fourcc(b, pos);
			int len = b.getInt(pos + 4);
			if (id.equals("LIST")) {
				pos += 12;
				continue;
			}
			// 00dc chunks hold stream 0's frames; each must decode as an image through ImageIO.
			if (id.equals("00dc")) {
				BufferedImage frame = ImageIO.read(new ByteArrayInputStream(b.array(), pos + 8, len));
				assertNotNull(frame, "frame " + frames + " is a JPEG");
				// Each frame is as wide as the false-color image.
				assertEquals(size, frame.getWidth());
				frames++;
			}
			pos += 8 + len + (len & 1);
		}
		assertEquals(3, frames);
	}

	@Test
	void movieSavedIntoAMissingFolderReportsTheFailure() throws Exception {
		open("unsaved.png", (x, y) -> (y * 4) % 256);
		// The parent folder is never made, so the save cannot write.
		File avi = dir.resolve("no such folder").resolve("movie.avi").toFile();
		runBatch("INITIALIZEMOVIE", "ADDMOVIEFRAME", "SAVEMOVIE 200 \"" + avi + "\"");
		waitFor("Save Movie Failed in the log",
				() -> TestSupport.find(f.getContentPane(), SqLog.class).get(0).getText().contains("Save Movie Failed"));
		assertFalse(avi.exists());
	}

	private static String fourcc(ByteBuffer b, int pos) {
		// Reads four ASCII bytes straight from the backing array, leaving the buffer's position
		// unchanged.
		return new String(b.array(), pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
	}
}
