/*
 * Draws a grey test image of a Gaussian ring about the beam centre plus one off-ring spot, reads
 * it into the running program once, and checks 1D plots against values computed independently from
 * the program's own Q, 2Theta and Chi conversions. Plots are made and read back through batch
 * files. batch appends a SAVEINSTRUMENTPARAMETERS command, and the file it writes marks that the
 * earlier commands were processed. export runs EXPORTPLOT ASCIITAB and parses the tab-separated
 * rows. All tests share the static frame and image, so several tests put back what they change:
 * antialiasing, the sin 2Theta factor, and imported data.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * 1D plots from a test image: a ring of radius R about the beam centre plus a bright spot further
 * out. The presets, a user plot, the region rules, the intensity factors, import and export are
 * driven through the Plot panel's buttons and batch commands, as a user would.
 */
class PlottingTest {

	/**
	 * BEAMCEN in setUp puts the beam centre on (CX, CY), so every pixel of the ring lies at radius
	 * R and therefore at one Q.
	 */
	static final int N = 256, CX = 128, CY = 128, R = 60;
	/**
	 * The spot lies hypot(60, 60), about 84.9 px, from the centre: outside the ring and inside the
	 * 75 to 95 px band that the pole test searches.
	 */
	static final int SPOTX = 188, SPOTY = 68;

	static dataFrame f;
	static Path dir;
	/**
	 * Counter shared by batch and export, so every command, marker and export file in the temp
	 * directory gets a new name.
	 */
	static int batchNo = 0;
	/**
	 * Kept so the import test can read the image back in and leave the plot as the other tests
	 * expect it.
	 */
	static String[] readImage;

	@BeforeAll
	static void setUp() throws Exception {
		f = TestSupport.startProgram();
		dir = Files.createTempDirectory("plottest");
		BufferedImage im = new BufferedImage(N, N, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < N; x++)
			for (int y = 0; y < N; y++) {
				double r = Math.hypot(x - CX, y - CY);
				// Background 10 plus a ring of height 150 whose exponent reaches -0.5 at r = R ±
				// 1.5. At that distance the ring adds 150·e^-0.5, about 91, which is why the peak
				// tolerances below are 1.5 px wide. The spot adds up to 80, and its centre is far
				// enough from the ring that the ring adds almost nothing there.
				double v = 10 + 150 * Math.exp(-(r - R) * (r - R) / 4.5)
						+ 80 * Math.exp(-(Math.pow(x - SPOTX, 2) + Math.pow(y - SPOTY, 2)) / 18.0);
				// The maximum is about 160, so the rounded value fits the 8-bit grey raster
				// without clipping.
				im.getRaster().setSample(x, y, 0, (int) Math.round(v));
			}
		File png = dir.resolve("ring.png").toFile();
		ImageIO.write(im, "png", png);
		readImage = new String[] {"READFILE 0 \"" + png + "\" \"GrayScale Image\" false", "BEAMCEN 128 128",
			"QRANGE 0.5"};
		batch(readImage);
		assertTrue(f.getSqData().fileReadIn(), "the test image was not read");
	}

	// ------------------------------------------------------------ helpers

	/** Runs the commands as a batch file and waits until it has finished. */
	static void batch(String... commands) throws Exception {
		// SAVEINSTRUMENTPARAMETERS is appended last, so this file appears only once the batch
		// reader has reached the end of the commands before it.
		File done = dir.resolve("done" + (++batchNo) + ".txt").toFile();
		List<String> lines = new ArrayList<>(Arrays.asList(commands));
		lines.add("SAVEINSTRUMENTPARAMETERS \"" + done + "\"");
		File cmd = dir.resolve("cmd" + batchNo + ".txt").toFile();
		// commands are separated by '>'
		Files.write(cmd.toPath(), String.join("\n>", lines).getBytes(StandardCharsets.UTF_8));
		f.startBatchReader(cmd.getPath());
		// Completion is detected by the marker file rather than by the return of startBatchReader,
		// with a limit of 60 s.
		waitFor(done::exists, 60000);
		TestSupport.settle(300);
	}

	static void waitFor(java.util.function.BooleanSupplier c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a condition that is already true
		// returns at once. Otherwise the loop polls every 100 ms and fails with "timed out" once
		// ms have passed.
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/** Columns x, y (and error) of an ASCIITAB export of the plot on screen. */
	static double[][] export() throws Exception {
		File out = dir.resolve("plot" + (++batchNo) + ".txt").toFile();
		batch("EXPORTPLOT \"" + out + "\" ASCIITAB");
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(out.toPath())) {
			// Every non-blank line must consist only of tab-separated numbers, or parseDouble
			// throws and the test fails. So the export must carry no header. Rows may have two or
			// three columns.
			if (line.trim().isEmpty())
				continue;
			String[] w = line.trim().split("\t");
			double[] row = new double[w.length];
			for (int i = 0; i < w.length; i++)
				row[i] = Double.parseDouble(w[i]);
			rows.add(row);
		}
		return rows.toArray(new double[0][]);
	}

	static double peakX(double[][] d) {
		// Checks, as a side effect, that x never decreases down the rows. Some callers use the
		// method only for this check.
		for (int i = 1; i < d.length; i++)
			assertTrue(d[i][0] >= d[i - 1][0], "x decreasing at row " + i);
		int best = 0;
		// The strict > keeps the earliest row among equal maxima.
		for (int i = 1; i < d.length; i++)
			if (d[i][1] > d[best][1])
				best = i;
		return d[best][0];
	}

	static AbstractButton button(Container c, String text) {
		// Returns the first button whose text matches exactly.
		return TestSupport.find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Clicks a button and waits for the program's poll to act on it. */
	static void click(Container c, String text) throws Exception {
		AbstractButton b = button(c, text);
		assertNotNull(b, text);
		TestSupport.onEdt(b::doClick);
		TestSupport.settle(1500);
	}

	/**
	 * Q of the pixel r to the right of the centre along x. Because the ring is circular, this
	 * stands for the Q at radius r in any direction.
	 */
	static double q(double r) {
		return f.getSqData().getQ(new Point2D.Double(CX + r, CY));
	}

	static double tth(double r) {
		return f.getSqData().getTtheta(new Point2D.Double(CX + r, CY));
	}

	static String num(double v) {
		// Locale.US fixes '.' as the decimal sign in batch commands, whatever the default locale
		// is.
		return String.format(Locale.US, "%.6f", v);
	}

	// ------------------------------------------------------------ presets

	@Test
	void powderPorodAndGuinierPresetsPeakAtTheRing() throws Exception {
		SqPlot plot = f.getPlotPanel();
		click(plot, "Powder");
		double[][] powder = export();
		assertEquals("Q", f.getPlotImagePanel().getVariableName());
		// The tolerance is the Q spanned by 1.5 px at the ring.
		assertEquals(q(R), peakX(powder), q(R + 1.5) - q(R));

		click(plot, "Porod");
		double[][] porod = export();
		assertEquals(powder.length, porod.length);
		for (int i = 0; i < porod.length; i++) {
			assertEquals(powder[i][0], porod[i][0], 1e-9);
			// Porod multiplies each powder value by Q^4. For example, Q = 0.2 and I = 100 give
			// 0.16. The tolerance is 1e-3 absolute plus 0.1 % relative.
			double expected = powder[i][1] * Math.pow(powder[i][0], 4);
			assertEquals(expected, porod[i][1], 1e-3 + 1e-3 * Math.abs(expected), "bin " + i);
		}

		click(plot, "Guinier");
		double[][] guinier = export();
		assertEquals("Q^2", f.getPlotImagePanel().getVariableName());
		assertTrue(f.getPlotPanel().isYAxisLog());
		// On the Q^2 axis the ring sits at q(R)², with the tolerance also squared.
		assertEquals(q(R) * q(R), peakX(guinier), q(R + 1.5) * q(R + 1.5) - q(R) * q(R));
		double maxLog = Double.NEGATIVE_INFINITY, maxLin = Double.NEGATIVE_INFINITY;
		for (double[] row : guinier)
			maxLog = Math.max(maxLog, row[1]);
		for (double[] row : powder)
			maxLin = Math.max(maxLin, row[1]);
		// With the log y axis the exported Guinier values are log10 of the counts. For example, a
		// powder maximum of 100 means a Guinier maximum of about 2.
		assertEquals(Math.log10(maxLin), maxLog, 0.05);
	}

	@Test
	void polePresetPeaksAtTheSpotsAzimuth() throws Exception {
		// Locates the spot in the data, computes its azimuth, and expects the Pole preset's peak
		// within 5 degrees of it.
		SqData sd = f.getSqData();
		// the spot's place in the data, whichever way the image was read in
		Point spot = new Point();
		double best = -1;
		Point p = new Point();
		for (p.x = 0; p.x < N; p.x++)
			for (p.y = 0; p.y < N; p.y++) {
				double r = Math.hypot(p.x - CX, p.y - CY);
				// The 75 to 95 px band skips the ring at 60 px, so the brightest pixel found is
				// the spot.
				if (r > 75 && r < 95 && sd.getPoint(p) > best) {
					best = sd.getPoint(p);
					spot.setLocation(p);
				}
			}
		double chi = Math.toDegrees(sd.getChi(new Point2D.Double(spot.x, spot.y)));
		// Brings Chi into [0, 360): -30 % 360 is -30, plus 360 is 330, and 330 % 360 stays 330.
		chi = ((chi % 360) + 360) % 360;

		click(f.getPlotPanel(), "Pole");
		double[][] pole = export();
		assertEquals("Chi", f.getPlotImagePanel().getVariableName());
		double diff = Math.abs(peakX(pole) - chi);
		// The difference is measured around the circle, so peaks at 358 and 2 degrees are 4
		// degrees apart.
		assertTrue(Math.min(diff, 360 - diff) < 5, "pole peak " + peakX(pole) + " spot " + chi);
	}

	// ------------------------------------------------------------ user plot

	@Test
	void userPlotStoresAndRemakesATwoThetaPlot() throws Exception {
		// A 2Theta window from 20 px inside to 20 px outside the ring, split into 100 steps.
		double a = tth(R - 20), b = tth(R + 20);
		batch("PLOT false false false TTHETA " + num(a) + " " + num(b) + " " + num((b - a) / 100)
				+ " CHI 0 360 5");
		SqPlot plot = f.getPlotPanel();
		click(plot, "User-Defined");
		java.awt.Window users = TestSupport.findWindow("User Defined Plots");
		assertNotNull(users);
		// Set stores the plot currently shown in custom slot 0. That plot is the TTHETA plot from
		// the batch above.
		click(users, "Set");
		assertTrue(plot.getCustomString(0).contains("TTHETA"), plot.getCustomString(0));

		// Switches to another plot first, so the Plot button must actually remake the stored
		// 2Theta plot.
		click(plot, "Powder");
		assertEquals("Q", f.getPlotImagePanel().getVariableName());
		click(users, "Plot");
		double[][] d = export();
		assertEquals("2Theta", f.getPlotImagePanel().getVariableName());
		// The bins must stay inside [a, b], allowing 1e-3 of rounding at each end.
		assertTrue(d[0][0] >= a - 1e-3 && d[d.length - 1][0] <= b + 1e-3);
		assertEquals(tth(R), peakX(d), tth(R + 1.5) - tth(R));
	}

	// ------------------------------------------------------------ region rules

	/** What the plot should sum: every allowed pixel (or quarter pixel) in the Q and Chi window. */
	static double expectedSum(double qa, double qb, double dq, double ca, double cb, boolean alias) {
		// Recomputes the region sum independently. A pixel counts only if the mask allows it and
		// the Q of its centre falls in one of the nbin bins. Each sample point (the centre, or
		// four quarter-pixel points when alias is set) then counts if its Q and Chi lie inside
		// both windows.
		SqData sd = f.getSqData();
		// With qa = 0.2, qb = 0.3 and dq = 0.005 this gives 20 bins.
		long nbin = Math.round((qb - qa) / dq);
		// Chi is unwrapped into [branch, branch + 360]. For ca = 10 and cb = 100, branch =
		// min(100, 10) = 10, so Chi is compared on [10, 370]. For ca = -5 and cb = 95 the range
		// becomes [-5, 355].
		double branch = Math.min(Math.max(0, cb), ca);
		double sum = 0;
		Point p = new Point();
		double[][] sub = alias ? new double[][] {{-.25, .25}, {.25, .25}, {-.25, -.25}, {.25, -.25}}
				: new double[][] {{0, 0}};
		for (p.x = 0; p.x < N; p.x++)
			for (p.y = 0; p.y < N; p.y++) {
				if (!sd.isAllowedByMask(p))
					continue;
				// Casting truncates toward zero, so a centre up to one bin below qa still gives k
				// = 0. The Q test on the sample points then decides whether such a pixel adds
				// anything.
				int k = (int) ((sd.getQ(new Point2D.Double(p.x, p.y)) - qa) / dq);
				if (k < 0 || k >= nbin)
					continue;
				int in = 0;
				for (double[] s : sub) {
					Point2D.Double sp = new Point2D.Double(p.x + s[0], p.y + s[1]);
					double qv = sd.getQ(sp);
					double chi = Math.toDegrees(sd.getChi(sp));
					while (chi - branch > 360)
						chi -= 360;
					while (chi - branch < 0)
						chi += 360;
					if (qv >= qa && qv <= qb && chi >= ca && chi <= cb)
						in++;
				}
				// Each pixel adds its value weighted by the share of its sample points inside the
				// window. With 3 of 4 quarter points inside, it adds 0.75 of its value.
				sum += sd.getPoint(p) * in / sub.length;
			}
		return sum;
	}

	static double summed(double[][] d) {
		double s = 0;
		for (double[] row : d)
			s += row[1];
		return s;
	}

	@Test
	void regionSumsExactlyThePixelsInTheQChiWindowThatTheMaskAllows() throws Exception {
		double qa = 0.2, qb = 0.3, dq = 0.005, ca = 10, cb = 100;
		String plotCommand = "PLOT false false true Q 0.2 0.3 0.005 CHI 10 100 5";

		batch(plotCommand);
		double open = expectedSum(qa, qb, dq, ca, cb, false);
		assertTrue(open > 0);
		// The plot's counted total and the sum of the exported y values must both match the
		// independent sum within a relative 1e-6.
		assertEquals(open, f.getPlotImagePanel().countsInRange(), 1e-6 * open);
		assertEquals(open, summed(export()), 1e-6 * open);

		// a box about a pixel in the middle of the window
		Point mid = new Point();
		SqData sd = f.getSqData();
		// Looks for a pixel near the middle of the window, at Q 0.25 ± 0.005 and Chi 55 ± 5. The
		// last match found is kept.
		for (int x = 0; x < N; x++)
			for (int y = 0; y < N; y++) {
				Point2D.Double c = new Point2D.Double(x, y);
				double chi = ((Math.toDegrees(sd.getChi(c)) % 360) + 360) % 360;
				if (Math.abs(sd.getQ(c) - 0.25) < 0.005 && Math.abs(chi - 55) < 5)
					mid.setLocation(x, y);
			}
		// Masks a square from mid - 8 to mid + 8 on both axes. The sum must drop but stay
		// positive, showing the mask removes only part of the window.
		batch("NMASK 5", "MASK BOXMASK 4 " + (mid.x - 8) + " " + (mid.y - 8) + " " + (mid.x + 8) + " "
				+ (mid.y + 8), "APPLYMASK", plotCommand);
		double masked = expectedSum(qa, qb, dq, ca, cb, false);
		assertTrue(masked < open && masked > 0);
		assertEquals(masked, summed(export()), 1e-6 * masked);

		batch("NMASK 4", "APPLYMASK", "SETANTIALIAS true", plotCommand);
		// With antialiasing on, the expected sum uses the quarter-pixel sampling. Antialiasing is
		// turned off afterwards so that later plots use whole pixels again.
		double aliased = expectedSum(qa, qb, dq, ca, cb, true);
		assertEquals(aliased, f.getPlotImagePanel().countsInRange(), 1e-6 * aliased);
		batch("SETANTIALIAS false");
	}

	@Test
	void exportWritesOnlyThePointsOfThePlotOnScreen() throws Exception {
		// The narrow plot follows a wide one, so the export must reflect only the plot made last.
		batch("PLOT false false false Q 0.05 0.45 0.001 CHI 0 360 5");
		// bins finer than the pixels over a narrow wedge: most are empty and are not plotted
		batch("PLOT false false false Q 0.2 0.3 0.0001 CHI 0 10 5");
		// 0.1 / 0.0001 makes 1000 bins. Fewer than 1000 rows, and as many as getPointsToPlot,
		// shows that empty bins are left out of the export.
		double[][] d = export();
		assertEquals(f.getPlotImagePanel().getPointsToPlot(), d.length);
		assertTrue(d.length > 2 && d.length < 1000);
		for (double[] row : d)
			assertTrue(row[0] >= 0.2 && row[0] <= 0.3, "x = " + row[0]);
		peakX(d);
	}

	// ------------------------------------------------------------ appearance

	@Test
	void sinTwoThetaFactorAndMarkersChangeThePlot() throws Exception {
		// Each factored bin must equal the plain bin times sin 2Theta at its Q. For example,
		// 2Theta = 30° gives a factor of 0.5, so 100 becomes 50. The tolerance is 2e-3 plus 2 %.
		batch("PLOT false false false Q 0.05 0.45 0.01 CHI 0 360 5");
		double[][] plain = export();
		batch("MULTIPLYSINTTHETA true", "PLOT false false false Q 0.05 0.45 0.01 CHI 0 360 5");
		double[][] factored = export();
		// The factor is switched off before the assertions, so it is off again even if one of them
		// fails.
		batch("MULTIPLYSINTTHETA false");
		assertEquals(plain.length, factored.length);
		SqData sd = f.getSqData();
		for (int i = 0; i < plain.length; i++) {
			double s = Math.sin(Math.toRadians(sd.qToTtheta(plain[i][0])));
			assertEquals(plain[i][1] * s, factored[i][1], 2e-3 + 0.02 * plain[i][1] * s, "bin " + i);
		}

		SqPlotImage pi = f.getPlotImagePanel();
		batch("AXISRANGE X 0.1 0.4 0.05", "SETMARKERINDEX 0");
		// The baseline is the line alone, with marker index 0 on a fixed x range.
		int lineOnly = darkPixels((BufferedImage) pi.getCurrentImage());
		batch("SETMARKERINDEX 3", "SETMARKERTYPE filled_square");
		// the markers keep the axis range set before them
		assertEquals(0.1, pi.getXTickVal().getMinVal(), 1e-9);
		// SETMARKERTYPE filled_square must select marker type index 2.
		assertEquals(2, f.getPlotPanel().getMarkerTypeIndex());
		int withMarkers = darkPixels((BufferedImage) pi.getCurrentImage());
		// The markers must add more than 100 dark pixels to the line.
		assertTrue(withMarkers > lineOnly + 100, withMarkers + " " + lineOnly);

		// back to no markers through the advanced features window
		click(f.getPlotPanel(), "Advanced Features");
		java.awt.Window adv = TestSupport.findWindow("Advanced Plot Features");
		assertNotNull(adv);
		// The marker size box is found by its "Large" entry, and selecting index 0 then Apply must
		// return to the line-only drawing within 20 pixels.
		javax.swing.JComboBox<?> sizes = combo(adv, "Large");
		TestSupport.onEdt(() -> sizes.setSelectedIndex(0));
		click(adv, "Apply");
		assertEquals(lineOnly, darkPixels((BufferedImage) pi.getCurrentImage()), 20);
		assertEquals(0, f.getPlotPanel().getMarkerIndex());
	}

	/** AXISRANGE takes the axis name in either case: a lower-case x sets the plot's x range, not its y range. */
	@Test
	void lowercaseAxisRangeSetsTheXRangeAndLeavesTheYRange() throws Exception {
		batch("PLOT false false false Q 0.05 0.45 0.01 CHI 0 360 5");
		// The y range is recorded before AXISRANGE so the test can show that it is left unchanged.
		VariableRange y = f.getPlotImagePanel().getPlotVariables().yVariable;
		double yMin = y.minVal, yMax = y.maxVal;
		batch("AXISRANGE x 0.1 0.4 0.05");
		SqPlotVariables pv = f.getPlotImagePanel().getPlotVariables();
		assertEquals(0.1, pv.xVariable.minVal, 1e-9, "x range start");
		assertEquals(0.4, pv.xVariable.maxVal, 1e-9, "x range end");
		assertEquals(yMin, pv.yVariable.minVal, 1e-9, "y range start");
		assertEquals(yMax, pv.yVariable.maxVal, 1e-9, "y range end");
	}

	/** The ticks of an axis that spans zero lie on whole multiples of the tick step. */
	@Test
	void ticksOfAChiAxisAcrossZeroLieOnMultiplesOfTheStep() throws Exception {
		batch("PLOT false false false CHI -5 95 1 Q 0.05 0.45 0.01");
		TickVal x = f.getPlotImagePanel().getXTickVal();
		StringBuilder ticks = new StringBuilder();
		for (int i = 0; i < x.getN(); i++)
			ticks.append(' ').append(x.getV(i));
		for (int i = 0; i < x.getN(); i++) {
			// Every tick divided by the step must be a whole number within 1e-6. With a step of
			// 10, ticks such as 0 and 10 pass while -5 and 5 would not.
			double steps = x.getV(i) / x.getDeltaVal();
			assertEquals(Math.rint(steps), steps, 1e-6, "tick " + i + " of" + ticks);
		}
	}

	static javax.swing.JComboBox<?> combo(Container c, Object item) {
		// Returns the first combo box that holds an item equal to item, or null if none does.
		for (javax.swing.JComboBox<?> b : TestSupport.find(c, javax.swing.JComboBox.class))
			for (int i = 0; i < b.getItemCount(); i++)
				if (item.equals(b.getItemAt(i)))
					return b;
		return null;
	}

	static int darkPixels(BufferedImage im) {
		int n = 0;
		for (int x = 0; x < im.getWidth(); x++)
			for (int y = 0; y < im.getHeight(); y++)
				if ((im.getRGB(x, y) & 0xff) < 128)
					n++;
		return n;
	}

	// ------------------------------------------------------------ import

	@Test
	void importReadsNumbersSortsThemAndSkipsText() throws Exception {
		File data = dir.resolve("oned.txt").toFile();
		// The file mixes a comment line, a header, three rows out of order and a row in exponent
		// notation without an error column. The import must skip the text lines and sort the rest
		// by x.
		Files.write(data.toPath(), Arrays.asList("# made by the test", "Q, Counts, Err",
				"0.30, 5.0, 0.5", "0.10, 1.0, 0.1", "0.20, 4.0, 0.2", "4.0E-01, 2.0E+00"));
		// File > Import 1D Data: choose the file, then Import in the importer's window
		f.setImportDataFlag(true);
		// A one-element array lets the polling lambda hand the chooser it found back to this
		// method.
		javax.swing.JFileChooser[] chooser = new javax.swing.JFileChooser[1];
		// Setting the import flag opens a file chooser, which is waited for as a showing dialog.
		waitFor(() -> (chooser[0] = showingChooser()) != null, 20000);
		TestSupport.onEdt(() -> {
			chooser[0].setSelectedFile(data);
			chooser[0].approveSelection();
		});
		waitFor(() -> TestSupport.findWindow("Import 1D Data") != null, 20000);
		try {
			click(TestSupport.findWindow("Import 1D Data"), "Import");
			checkImports(data);
		} finally {
			// imported data stay on the plot until an image is read again
			batch(readImage);
		}
	}

	static javax.swing.JFileChooser showingChooser() {
		// Only showing dialogs are searched, so choosers in hidden windows are ignored.
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w.isShowing() && w instanceof java.awt.Dialog) {
				javax.swing.JFileChooser c = chooserIn(w);
				if (c != null)
					return c;
			}
		return null;
	}

	static javax.swing.JFileChooser chooserIn(Container c) {
		return TestSupport.find(c, javax.swing.JFileChooser.class, x -> true);
	}

	void checkImports(File data) throws Exception {
		double[][] d = export();
		assertEquals("Q", f.getPlotImagePanel().getVariableName());
		assertEquals(4, d.length);
		// The row given without an error gets sqrt of its count as its error: sqrt(2), about
		// 1.414.
		double[][] want = {{0.1, 1, 0.1}, {0.2, 4, 0.2}, {0.3, 5, 0.5}, {0.4, 2, Math.sqrt(2)}};
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 3; j++)
				assertEquals(want[i][j], d[i][j], 1e-4, "row " + i + " column " + j);

		File comma = dir.resolve("komma.txt").toFile();
		// German number format: ',' is the decimal sign and ';' separates the columns.
		Files.write(comma.toPath(), Arrays.asList("10,5;100,25", "12,5;300", "11,5;200", "13,5;50"));
		// The wavelength is written with a '.' decimal even though the file's data use de-DE.
		String lambda = String.format(Locale.US, "%.6f", f.getSqData().getLambda());
		batch("IMPORT1D \"" + comma + "\" 2Theta false false " + lambda + " 1 2 de-DE");
		d = export();
		assertEquals("2Theta", f.getPlotImagePanel().getVariableName());
		// Only the rows at 11.5 and 12.5 may come back, in x order. The file's rows at 10.5 and
		// 13.5 must not.
		assertEquals(2, d.length);
		assertEquals(11.5, d[0][0], 1e-9);
		assertEquals(200, d[0][1], 1e-9);
		assertEquals(12.5, d[1][0], 1e-9);
		assertEquals(300, d[1][1], 1e-9);
	}

	// ------------------------------------------------------------ windows menu

	/** After two plots, Windows > Plot still selects the Plot tab, and the plot window has its own entry. */
	@Test
	void windowsMenuKeepsThePlotTabAndListsThePlotWindow() throws Exception {
		// After two plots, the Windows menu must still have a "Plot" entry for the tab and an
		// entry containing ": Plot " for the plot window.
		click(f.getPlotPanel(), "Make/Update Plot");
		click(f.getPlotPanel(), "Make/Update Plot");
		JMenu windows = null;
		for (int i = 0; i < f.getJMenuBar().getMenuCount(); i++)
			if ("Windows".equals(f.getJMenuBar().getMenu(i).getText()))
				windows = f.getJMenuBar().getMenu(i);
		JTabbedPane tabs = TestSupport.find(f.getContentPane(), JTabbedPane.class).get(0);
		JMenuItem tab = null, window = null;
		for (int i = 0; i < windows.getItemCount(); i++) {
			JMenuItem item = windows.getItem(i);
			if (item != null && item.getText().equals("Plot"))
				tab = item;
			if (item != null && item.getText().contains(": Plot "))
				window = item;
		}
		assertNotNull(tab, "the Plot tab's entry");
		// Tab 0 is selected first, so clicking the "Plot" entry has to change the selection.
		TestSupport.onEdt(() -> tabs.setSelectedIndex(0));
		TestSupport.onEdt(tab::doClick);
		assertEquals(f.getPlotPanel(), tabs.getSelectedComponent());
		Window plotWindow = TestSupport.findWindow(window.getText());
		// The plot window is hidden, so its menu entry has to show and activate it again.
		TestSupport.onEdt(() -> plotWindow.setVisible(false));
		TestSupport.onEdt(window::doClick);
		waitFor(() -> plotWindow.isShowing() && plotWindow.isActive(), 5000);
	}
}
