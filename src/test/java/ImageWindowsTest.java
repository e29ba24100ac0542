/*
 * Drives the image windows of one program on one two-ring TIFF made once in start, through command
 * files (batch), menu items (menu) and components found in the window tree. It then checks zoom
 * values, drawn pixel colours, log text and which windows exist. The frame, directory, image and
 * batch counter are static and shared, so each test sees what earlier ones left. Only the
 * file-reading test is ordered, and JUnit's order annotation runs the unordered tests after it, so
 * they all work on the image it reads.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The image windows on a 512 x 512 TIFF of two rings (radius 100 and 160 pixels about 256, 256):
 * Fourier transform, 3D image, zoom, display switch, image size and contours, driven through the
 * main window's menus, tabs and command files.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImageWindowsTest {

	static dataFrame f;
	static Path dir;
	static File tiff;
	/**
	 * Gives each batch call its own file names; the third call, for example, writes cmd3.txt and
	 * waits for done3.txt.
	 */
	static int batchNo;

	@BeforeAll
	static void start() throws Exception {
		f = TestSupport.startProgram();
		dir = Files.createTempDirectory("imagewindows");
		BufferedImage img = new BufferedImage(512, 512, BufferedImage.TYPE_USHORT_GRAY);
		for (int y = 0; y < 512; y++)
			for (int x = 0; x < 512; x++) {
				double r = Math.hypot(x - 256, y - 256);
				// Each ring is a Gaussian in radius about 1000 high, falling to 1/e at sqrt(32) ≈
				// 5.7 pixels from its radius, on a floor of 10; at r = 100 the sample is about
				// 1010.
				img.getRaster().setSample(x, y, 0, (int) (10 + 1000 * Math.exp(-(r - 100) * (r - 100) / 32)
						+ 1000 * Math.exp(-(r - 160) * (r - 160) / 32)));
			}
		tiff = dir.resolve("rings.tif").toFile();
		ImageIO.write(img, "tiff", tiff);
	}

	/** Runs the commands as a command file, '>' between them, and waits for the file written last. */
	static void batch(String... commands) throws Exception {
		File done = dir.resolve("done" + (++batchNo) + ".txt").toFile();
		File cmd = dir.resolve("cmd" + batchNo + ".txt").toFile();
		// The appended SAVEINSTRUMENTPARAMETERS writes the marker file, so waiting for it waits
		// for the commands before it; a failed command stops the file, and the wait then times
		// out.
		Files.writeString(cmd.toPath(), String.join("\n>", commands) + "\n>SAVEINSTRUMENTPARAMETERS \"" + done + "\"");
		f.startBatchReader(cmd.getPath());
		waitFor(done::exists);
	}

	/**
	 * Fails once a 60-second deadline passes; after the condition holds it settles another 500 ms
	 * before returning.
	 */
	static void waitFor(BooleanSupplier c) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
		TestSupport.settle(500);
	}

	static void menu(String text) throws Exception {
		TestSupport.onEdt(TestSupport.menuItem(f, text)::doClick);
		TestSupport.settle(1500);
	}

	/** The image component in the showing window of that title, once it is there. */
	static <T> T shown(String title, Class<T> type) throws Exception {
		// The window can appear after the triggering click returns, so this waits for it before
		// taking the first component of the type inside it.
		waitFor(() -> TestSupport.findWindow(title) != null);
		return TestSupport.find((Container) TestSupport.findWindow(title), type).get(0);
	}

	static String log() {
		return TestSupport.find(f.getContentPane(), SqLog.class).get(0).getText();
	}

	@Test
	@Order(1)
	void flatFieldCalculationWaitsForAnOpenFile() throws Exception {
		assertFalse(TestSupport.menuItem(f, "Flat Field Calculation").isEnabled());
		batch("READFILE 0 \"" + tiff + "\"");
		assertTrue(f.getSqData().fileReadIn());
		assertTrue(TestSupport.menuItem(f, "Flat Field Calculation").isEnabled());
	}

	@Test
	void halfSizeFourierTransformAnd3DImageAtHalfZoom() throws Exception {
		SqImageFourierTransform ft = TestSupport.find(f.getManip(), SqImageFourierTransform.class).get(0);
		JComboBox<?> zoom = TestSupport.find(ft, JComboBox.class).get(0);
		TestSupport.onEdt(() -> zoom.setSelectedItem("Magnification = 0.5"));
		TestSupport.click(ft, "Perform FT");
		SqFtImage ftImage = shown("Fourier Transform Image", SqFtImage.class);
		assertEquals(0.5, ftImage.zoomVal);
		assertTrue(ftImage.gotData());

		menu("Zoom Out");
		assertEquals(0.5, f.getImagePanel().zoomVal);
		TestSupport.click(f.getAppearancePanel(), "Make/Refresh Display");
		assertEquals(0.5, shown("3D Image", SqThreeDImage.class).zoomVal);
		menu("Zoom In");
		assertEquals(1.0, f.getImagePanel().zoomVal, "one step in from 0.5");
	}

	/** The main window's image as it is drawn. */
	static BufferedImage shownImage() {
		int size = f.getImagePanel().getImageSize();
		BufferedImage shown = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Wrapping the scaled image in an ImageIcon loads it fully before it is drawn into the RGB
		// buffer whose pixels the tests read.
		shown.getGraphics().drawImage(new ImageIcon(f.getImagePanel().getScaledImage()).getImage(), 0, 0, null);
		return shown;
	}

	/** The colour drawn that many pixels right of the middle of the shown image. */
	static int shownRight(int offset) {
		int size = f.getImagePanel().getImageSize();
		return shownImage().getRGB(size / 2 + offset, size / 2) & 0xffffff;
	}

	@Test
	void zoomCommandTakesAListedHalfAndRefusesAnUnlistedValue() throws Exception {
		batch("ZOOM 0.5");
		assertEquals(0.5, f.getImagePanel().zoomVal);
		// At zoom 0.5 the radius-100 ring is drawn 50 pixels out, and 100 drawn pixels mean radius
		// 200, past both rings, so that pixel matches the middle; at zoom 1 the same 100 pixels
		// fall on the ring.
		int middle = shownRight(0);
		assertNotEquals(middle, shownRight(50), "the ring of radius 100 is drawn at 50");
		assertEquals(middle, shownRight(100));
		batch("ZOOM 1");
		assertEquals(1.0, f.getImagePanel().zoomVal);
		assertNotEquals(middle, shownRight(100));

		// This file has no marker command; the wait is on the usage line in the log, and the zoom
		// must stay at the 1.0 set above.
		File cmd = dir.resolve("zoom3.txt").toFile();
		Files.writeString(cmd.toPath(), "ZOOM 3");
		f.startBatchReader(cmd.getPath());
		waitFor(() -> log().contains("Usage: ZOOM"));
		assertTrue(log().contains("zoom value must be one of 0.5, 1.0, 2.0"), log());
		assertEquals(1.0, f.getImagePanel().zoomVal);
	}

	@Test
	void replaced3DImageLeavesLevelsApplyWorkingAndABadSizeKeepsIt() throws Exception {
		// Running MAKE3DIMAGE twice replaces the 3D image window before Levels and the contour
		// window's Apply are clicked.
		batch("MAKE3DIMAGE 512", "MAKE3DIMAGE 512");
		SqThreeDImage current = shown("3D Image", SqThreeDImage.class);
		TestSupport.click(f.getAppearancePanel(), "Levels");
		// an exception from a listener of the shared button fails the click
		TestSupport.click((Container) TestSupport.findWindow("Contour"), "Apply");

		File cmd = dir.resolve("bad3d.txt").toFile();
		File after = dir.resolve("after.txt").toFile();
		Files.writeString(cmd.toPath(), "MAKE3DIMAGE abc\n>SAVEINSTRUMENTPARAMETERS \"" + after + "\"");
		f.startBatchReader(cmd.getPath());
		// Either the usage message or the marker file ends the wait, so the asserts below decide
		// which happened.
		waitFor(() -> log().contains("MAKE3DIMAGE") || after.exists());
		assertTrue(log().contains("Usage: MAKE3DIMAGE"), log());
		// the polling goes on to the next command file
		batch("BEAMCEN 256 256");
		assertFalse(after.exists(), "the failed command stopped its file");
		assertSame(current, shown("3D Image", SqThreeDImage.class));
	}

	/** A zoom centre set by command is not taken for the beam centre when the window is reopened in beam mode. */
	@Test
	void zoomWindowAppliedInBeamModeKeepsTheBeamCentre() throws Exception {
		batch("BEAMCEN 256 256");
		TestSupport.click(f.getAppearancePanel(), "Zoom");
		// Apply in beam mode first, then set a zoom centre by command; reopening and applying
		// again must leave the beam centre at 256, 256.
		TestSupport.click((Container) TestSupport.findWindow("Zoom"), "Beam (Q=0) Center");
		TestSupport.click((Container) TestSupport.findWindow("Zoom"), "Apply");
		batch("ZOOMCEN 200 220");
		TestSupport.click(f.getAppearancePanel(), "Zoom");
		TestSupport.click((Container) TestSupport.findWindow("Zoom"), "Apply");
		assertEquals(new java.awt.geom.Point2D.Double(256, 256), f.getSqData().getBeamCen());
		TestSupport.click((Container) TestSupport.findWindow("Zoom"), "Close");
	}

	/** The top of colour map 0 is its light blue end (the saturated yellow of entry 127 halved, plus blue). */
	@Test
	void brightestEntryOfColourMapZeroIsLightBlue() throws Exception {
		batch("SETCOLOR 0");
		java.awt.image.IndexColorModel map = f.getImagePanel().geticm();
		assertEquals(127, map.getRed(255), "red");
		assertEquals(127, map.getGreen(255), "green");
		assertEquals(254, map.getBlue(255), "blue");
	}

	@Test
	void displaySwitchImageSizeAndContourColours() throws Exception {
		SqAppear appear = f.getAppearancePanel();
		JCheckBox disable = TestSupport.find(appear, JCheckBox.class,
				b -> b.getToolTipText() != null && b.getToolTipText().startsWith("If checked, false color image"));
		TestSupport.onEdt(disable::doClick);
		TestSupport.settle(1500);
		assertTrue(f.isShowing() && TestSupport.find(f.getContentPane(), JTabbedPane.class).get(0).isShowing());
		assertFalse(f.getImagePanel().isVisible());
		TestSupport.onEdt(disable::doClick);
		TestSupport.settle(1500);
		assertTrue(f.getImagePanel().getImageEnabled() && f.getImagePanel().isShowing());
		assertTrue(log().contains("Re-Enable False Color Image Display"), log());

		// The colour combo box is picked out by its first item; Bluish is expected to read back as
		// colour map 4 below, through both resizes.
		JComboBox<?> colours = TestSupport.find(appear, JComboBox.class, c -> "Reddish".equals(c.getItemAt(0)));
		TestSupport.onEdt(() -> colours.setSelectedItem("Bluish"));
		TestSupport.settle(1500);
		int size = f.getImagePanel().getImageSize();
		menu("Bigger Image");
		assertNotEquals(size, f.getImagePanel().getImageSize());
		assertEquals(4, f.getImagePanel().getColorImage(), "the chosen colour map stays");
		menu("Smaller Image");
		assertEquals(size, f.getImagePanel().getImageSize());

		// Levels 100, 500 and 900 lie between the floor of 10 and the ring peaks near 1010, so
		// each is crossed on both sides of both rings and drawn in pure red, green or blue.
		batch("NCONTOUR 3", "SETCONTOUR 1 100 255 0 0", "SETCONTOUR 2 500 0 255 0", "SETCONTOUR 3 900 0 0 255",
				"CONTOURSCALE");
		BufferedImage shown = shownImage();
		int[] count = new int[3];
		int[] rgb = {0xff0000, 0x00ff00, 0x0000ff};
		// Counts the pixels exactly equal to each contour colour over the whole shown image; more
		// than 100 of each shows every level was drawn.
		for (int x = 0; x < size; x++)
			for (int y = 0; y < size; y++)
				for (int i = 0; i < 3; i++)
					if ((shown.getRGB(x, y) & 0xffffff) == rgb[i])
						count[i]++;
		for (int i = 0; i < 3; i++)
			assertTrue(count[i] > 100, "contour " + (i + 1) + " drawn in its colour: " + count[i]);
		// Leaves the shared frame on the linear scale for whichever tests run afterwards.
		batch("LINEARSCALE");
	}
}
