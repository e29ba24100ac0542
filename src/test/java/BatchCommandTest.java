import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A command file run through Batch > Batch (Read from Command File), as startBatchReader runs it. */
class BatchCommandTest {

	@Test
	void readsCalibratesPlotsAndExportsTheRingPeak() throws Exception {
		File dir = Files.createTempDirectory("sqbatch").toFile();
		// a ring of radius 60 pixels around (128, 128)
		BufferedImage img = new BufferedImage(257, 257, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = img.getRaster();
		for (int y = 0; y < 257; y++)
			for (int x = 0; x < 257; x++) {
				double d = Math.hypot(x - 128, y - 128) - 60;
				r.setSample(x, y, 0, (int) (100 + 5000 * Math.exp(-d * d / 4.0)));
			}
		File image = new File(dir, "ring.tif");
		ImageIO.write(img, "tiff", image);
		File out = new File(dir, "plot.txt");
		File commands = new File(dir, "commands.txt");
		Files.writeString(commands.toPath(), "READFILE 0 \"" + image + "\" >\n"
				+ "PIXELSIZE 100 >\nLENGTH 10 >\nLAMBDA 1.0 >\nBEAMCEN 128 128 >\n"
				+ "PLOT false false false TTHETA 1 6 0.05 CHI -180 180 >\n"
				+ "EXPORTPLOT \"" + out + "\" ASCIISPACE\n");

		dataFrame frame = TestSupport.startProgram();
		frame.startBatchReader(commands.getAbsolutePath());
		long end = System.currentTimeMillis() + 120000;
		while (!out.exists() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		TestSupport.settle(1000);
		assertTrue(out.exists(), "the plot was exported");

		List<double[]> points = new ArrayList<>();
		for (String line : Files.readAllLines(out.toPath())) {
			String[] w = line.trim().split("\\s+");
			try {
				points.add(new double[] { Double.parseDouble(w[0]), Double.parseDouble(w[1]) });
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				// header lines
			}
		}
		assertTrue(points.size() > 50, "about a hundred points, got " + points.size());
		double[] peak = points.get(0);
		for (double[] p : points)
			if (p[1] > peak[1])
				peak = p;
		// 60 pixels of 100 microns at 10 cm: two-theta = atan(0.6 / 10)
		assertEquals(Math.toDegrees(Math.atan(0.06)), peak[0], 0.1);
		assertEquals(10.0, frame.getSqData().getLen(), 1e-9);
	}
}
