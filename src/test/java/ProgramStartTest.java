/*
 * Writes a 64 x 64 16-bit TIFF, starts the program with its path as the argument, and polls up to
 * 30 s for the file to be read. The test then checks the loaded data, the image panel, the title
 * and the recent-file list.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The program started as dataSqueeze.main starts it, with an image file as its argument. */
class ProgramStartTest {

	/** A 64 x 64 16-bit TIFF: background 10, one bright pixel of 4000 at (20, 30). */
	static File writeImage(File dir) throws Exception {
		// A 16-bit raster is needed so that 4000 fits; an 8-bit one would stop at 255.
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = img.getRaster();
		for (int y = 0; y < 64; y++)
			for (int x = 0; x < 64; x++)
				r.setSample(x, y, 0, 10);
		r.setSample(20, 30, 0, 4000);
		File f = new File(dir, "start.tif");
		ImageIO.write(img, "tiff", f);
		return f;
	}

	@Test
	void startsWithTheImageOfItsArgumentLoadedAndShown() throws Exception {
		File image = writeImage(Files.createTempDirectory("sqstart").toFile());
		dataFrame frame = TestSupport.startProgram(image.getAbsolutePath());
		long end = System.currentTimeMillis() + 30000;
		// The loop stops either when the data are in or when time runs out. The assertion below
		// then reports a timeout.
		while (!frame.getSqData().fileReadIn() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		TestSupport.settle(500);
		SqData data = frame.getSqData();
		assertTrue(data.fileReadIn());
		assertEquals(64, data.getSize());
		// The maximum must be exactly 4000, showing the 16-bit values are read unscaled.
		assertEquals(4000.0, data.maxVal(), 1e-6);
		assertTrue(frame.getImagePanel().gotData(), "the image panel shows the data");
		assertTrue(frame.getTitle().endsWith("start.tif"), frame.getTitle());
		assertTrue(frame.isShowing());
		assertTrue(frame.getRecentFileNameArray()[0].endsWith("start.tif"), "listed under Open Recent");
	}
}
