/*
 * These tests drive the program's batch command reader end to end: each writes a synthetic ring
 * image, hands a command file to startBatchReader on a freshly started frame, then polls for the
 * file that the last command writes before checking its contents. The first test calibrates and
 * integrates the ring and locates the peak. The second records GUI actions as a command log and
 * replays it. The third sets statistic bins and grid intervals. Polling is the only
 * synchronisation with the reader, so every command list must end by writing a file.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A command file run through Batch > Batch (Read from Command File), as startBatchReader runs it. */
class BatchCommandTest {

	/** A ring of radius 60 pixels around (128, 128). */
	static File ringImage(File dir) throws Exception {
		BufferedImage img = new BufferedImage(257, 257, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster r = img.getRaster();
		for (int y = 0; y < 257; y++)
			for (int x = 0; x < 257; x++) {
				// d is the signed distance from the 60-pixel circle, so each pixel gets a
				// background of 100 plus a Gaussian ridge: 5100 on the circle, and 100 + 5000·e^-1
				// ≈ 1939 two pixels off it; the peak fits easily in an unsigned short.
				double d = Math.hypot(x - 128, y - 128) - 60;
				r.setSample(x, y, 0, (int) (100 + 5000 * Math.exp(-d * d / 4.0)));
			}
		File image = new File(dir, "ring.tif");
		ImageIO.write(img, "tiff", image);
		return image;
	}

	/** Runs the commands as a command file, '>' between them, and waits for the file the last one writes. */
	static void batch(dataFrame frame, File dir, File last, String... commands) throws Exception {
		File cmd = File.createTempFile("cmd", ".txt", dir);
		// Joining with " >\n" leaves no '>' after the last command, the same layout as the
		// hand-written file in the first test.
		Files.writeString(cmd.toPath(), String.join(" >\n", commands));
		frame.startBatchReader(cmd.getAbsolutePath());
		waitFor(last);
	}

	static void waitFor(File f) throws Exception {
		// Polls every 200 ms for up to two minutes, then settles one second more; if the file
		// never appears, the assertion fails the test.
		long end = System.currentTimeMillis() + 120000;
		while (!f.exists() && System.currentTimeMillis() < end)
			Thread.sleep(200);
		TestSupport.settle(1000);
		assertTrue(f.exists(), f + " was written");
	}

	@Test
	void readsCalibratesPlotsAndExportsTheRingPeak() throws Exception {
		File dir = Files.createTempDirectory("sqbatch").toFile();
		File image = ringImage(dir);
		File out = new File(dir, "plot.txt");
		File commands = new File(dir, "commands.txt");
		Files.writeString(commands.toPath(), "READFILE 0 \"" + image + "\" >\n"
				+ "PIXELSIZE 100 >\nLENGTH 10 >\nLAMBDA 1.0 >\nBEAMCEN 128 128 >\n"
				+ "PLOT false false false TTHETA 1 6 0.05 CHI -180 180 >\n"
				+ "EXPORTPLOT \"" + out + "\" ASCIISPACE\n");

		dataFrame frame = TestSupport.startProgram();
		frame.startBatchReader(commands.getAbsolutePath());
		waitFor(out);

		List<double[]> points = new ArrayList<>();
		for (String line : Files.readAllLines(out.toPath())) {
			// Any line that doesn't begin with two numbers is dropped by the catch below.
			String[] w = line.trim().split("\\s+");
			try {
				points.add(new double[] { Double.parseDouble(w[0]), Double.parseDouble(w[1]) });
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				// header lines
			}
		}
		// Two-theta from 1 to 6 in steps of 0.05 gives about 100 bins.
		assertTrue(points.size() > 50, "about a hundred points, got " + points.size());
		double[] peak = points.get(0);
		for (double[] p : points)
			if (p[1] > peak[1])
				peak = p;
		// 60 pixels of 100 microns at 10 cm: two-theta = atan(0.6 / 10)
		assertEquals(Math.toDegrees(Math.atan(0.06)), peak[0], 0.1);
		// Confirms that the LENGTH command reached the data object, not just the plot.
		assertEquals(10.0, frame.getSqData().getLen(), 1e-9);
	}

	@Test
	void recordedCommandsReplayThePlotAndItsExport() throws Exception {
		File dir = Files.createTempDirectory("sqrecord").toFile();
		File image = ringImage(dir), out = new File(dir, "plot.txt"), recorded = new File(dir, "recorded.txt");
		dataFrame frame = TestSupport.startProgram();
		// Batch > Enable Logging Commands, open the file, Make/Update Plot, File > Save Plot Data As
		for (Object[] step : new Object[][] {{"Enable Logging Commands", recorded}, {"Open Single File", image}}) {
			// invokeLater keeps the test thread free to answer the modal file chooser; a blocking
			// onEdt call would wait on the dialog forever.
			SwingUtilities.invokeLater(TestSupport.menuItem(frame, (String) step[0])::doClick);
			TestSupport.chooseFile((File) step[1]);
			TestSupport.settle(2000);
		}
		TestSupport.onEdt(TestSupport.find(frame.getPlotPanel(), AbstractButton.class,
				b -> "Make/Update Plot".equals(b.getText()))::doClick);
		TestSupport.settle(3000);
		SwingUtilities.invokeLater(TestSupport.menuItem(frame, "Save Plot Data")::doClick);
		TestSupport.chooseFile(out);
		waitFor(out);
		TestSupport.onEdt(TestSupport.menuItem(frame, "Disable Logging Commands")::doClick);
		String exported = Files.readString(out.toPath());
		// Removing the export means the wait below can only be satisfied by the file the replay
		// writes.
		assertTrue(out.delete());

		// Batch > Batch (Read from Command File) on the recording
		frame.startBatchReader(recorded.getAbsolutePath());
		waitFor(out);
		assertEquals(exported, Files.readString(out.toPath()), "the replay makes the same plot and export");
	}

	@Test
	void statisticsBinsAndGridIntervalsFromACommandFile() throws Exception {
		File dir = Files.createTempDirectory("sqstats").toFile();
		File image = ringImage(dir), stats = new File(dir, "stats.txt"), done = new File(dir, "done.txt");
		dataFrame frame = TestSupport.startProgram();
		// a bin count under one is refused like a negative one, so the two bins stay
		batch(frame, dir, stats, "READFILE 0 \"" + image + "\"", "NUMSTATBINS 2", "SETSTATBIN 1 0 100",
				"SETSTATBIN 2 100 2000", "NUMSTATBINS 0", "CALCSTATISTICS true", "SAVESTATISTICS \"" + stats + "\"");
		List<String> rows = Files.readAllLines(stats.toPath());
		// get() throws if no "Low\tHigh" header exists; the bin rows follow it in order.
		int header = rows.indexOf(rows.stream().filter(l -> l.startsWith("Low\tHigh")).findFirst().get());
		assertEquals(List.of("0", "100"), List.of(rows.get(header + 1).split("\t")).subList(0, 2));
		assertEquals(List.of("100", "2000"), List.of(rows.get(header + 2).split("\t")).subList(0, 2));

		// circles every 0.3 in q and spokes every 45 degrees, as the Image tab's "Set intervals" draws them
		batch(frame, dir, done, "BEAMCEN 128 128", "QRANGE 2", "SETGRID Q-CHI", "FORCEGRID true",
				"GRIDINCREMENTS 0.3 -1 45 -1 -1", "SAVEINSTRUMENTPARAMETERS \"" + done + "\"");
		List<Double> labels = new ArrayList<>();
		// Null slots in the label array are skipped.
		for (VectorString v : frame.getImagePanel().vectorString)
			if (v != null)
				labels.add(Double.parseDouble(v.drawString));
		assertTrue(labels.contains(0.3) && labels.contains(0.6) && labels.contains(45.0) && labels.contains(90.0), labels.toString());
		for (double v : labels)
			assertEquals(0, Math.abs(v) < 10 ? Math.abs(v / 0.3 - Math.round(v / 0.3)) : v % 45, 1e-6, labels.toString());
	}
}
