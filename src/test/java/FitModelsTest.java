import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fits of a 1D plot made from a known curve, through the batch fit commands as a user would run
 * them, and of a plot made from an image through the Fit tab, its window and the menus; and the
 * rules of the size-dispersion and orientation averages that the shape models rest on, checked
 * against independent sums.
 */
class FitModelsTest {

	@TempDir
	Path dir;
	dataFrame f;

	// ------------------------------------------------------------ the fit path

	/**
	 * Lorentzian + Gaussian + constant, the Gaussian's delta being its half width at half maximum;
	 * the constant has more digits than the fit window shows.
	 */
	static double curve(double x) {
		double l = 0.3 - x;
		double g = (x - 0.5) / 0.03;
		return 100 * 0.02 * 0.02 / (l * l + 0.02 * 0.02) + 50 * Math.exp(-Math.log(2) * g * g) + 10.0012345;
	}

	@Test
	void batchFitRecoversTheParametersOfAKnownCurveAndTheEnvironmentRestoresThem() throws Exception {
		f = TestSupport.startProgram();
		int n = 201;
		dataArray data = new dataArray(n);
		for (int i = 0; i < n; i++) {
			dataPoint p = data.dp[i];
			p.x = 0.1 + 0.6 * i / (n - 1);
			p.y = p.yoriginal = curve(p.x);
			p.w = 1;
			p.err = 1;
			p.count = 1;
		}
		// what an import of a 1D file ends in: the plot of these data
		TestSupport.onEdt(() -> f.getPlotImagePanel().insertExternalData(data, "Q", true, "known curve"));
		TestSupport.settle(300);

		Path parms = dir.resolve("parms.txt");
		Path env = dir.resolve("env.txt");
		runBatch(parms, "NMODELS 3", "SETMODEL 1 Lorentzian", "SETMODEL 2 Gaussian", "SETMODEL 3 Polynomial",
				"CONSTRUCTMODEL",
				"SETFITPARAMETER 1 1 true 80", "SETFITPARAMETER 1 2 true 0.31", "SETFITPARAMETER 1 3 true 0.025",
				"SETFITPARAMETER 2 1 true 40", "SETFITPARAMETER 2 2 true 0.49", "SETFITPARAMETER 2 3 true 0.035",
				"SETFITPARAMETER 3 1 true 8", "SETFITPARAMETER 3 2 false 0", "SETFITPARAMETER 3 3 false 0",
				"SETFITPARAMETER 3 4 false 0", "SETFITPARAMETER 3 5 false 0.4",
				"DOFIT false true",
				"SAVEFITENVIRONMENT \"" + env + "\"",
				"SAVEFITPARAMETERS \"" + parms + "\" true");
		Map<String, Double> fitted = readRow(parms);
		assertEquals(100, fitted.get("Lor(1): Ampl"), 0.1);
		assertEquals(0.3, fitted.get("Lor(1): Pos"), 1e-4);
		assertEquals(0.02, Math.abs(fitted.get("Lor(1): Kappa")), 2e-5);
		assertEquals(50, fitted.get("Gauss(2): Ampl"), 0.05);
		assertEquals(0.5, fitted.get("Gauss(2): Pos"), 1e-4);
		assertEquals(0.03, Math.abs(fitted.get("Gauss(2): Delta")), 3e-5);
		assertEquals(10, fitted.get("Poly(3): Const"), 0.01);
		// the derived areas follow the fitted peaks
		assertEquals(Math.PI * 100 * 0.02, fitted.get("Lor(1): Area"), 0.01);
		assertEquals(2.128934039 * 50 * 0.03, fitted.get("Gauss(2): Area"), 0.01);
		// the plot holds the model and its three sub-functions
		dataPoint p = f.getPlotImagePanel().getDataForFitting().dp[50];
		assertEquals(curve(p.x), p.m, 1e-3);
		assertEquals(10, p.submodel[2], 0.01);

		// spoil the model, then the saved environment gives back the fitted one
		Path again = dir.resolve("again.txt"), env2 = dir.resolve("env2.txt");
		runBatch(again, "NMODELS 1", "SETMODEL 1 \"Power Law\"", "CONSTRUCTMODEL",
				"RESTOREFITENVIRONMENT \"" + env + "\"", "SAVEFITENVIRONMENT \"" + env2 + "\"",
				"APPLYFIT false",
				"SAVEFITPARAMETERS \"" + again + "\" true");
		Map<String, Double> restored = readRow(again);
		for (String name : new String[] { "Lor(1): Pos", "Lor(1): Kappa", "Gauss(2): Ampl", "Poly(3): Const" })
			assertEquals(fitted.get(name), restored.get(name), 1e-5 * Math.abs(fitted.get(name)), name);
		assertEquals(curve(p.x), f.getPlotImagePanel().getDataForFitting().dp[50].m, 1e-3);
		// restored in full, not cut to the digits the fit window shows
		String c = Files.readAllLines(env2).stream().filter(l -> l.startsWith("SETFITPARAMETER 3 1 ")).findFirst().get();
		assertEquals(10.0012345, Double.parseDouble(c.replace(">", "").trim().split(" ")[4]), 1e-8);
	}

	/**
	 * A ring of an image, plotted with the Plot panel's Powder button, fitted from the Fit tab: a
	 * Gaussian on a constant, Construct Model, the start typed into the fit window, Fit; then the
	 * parameters through Edit > Copy Fit Parameters and File > Save Fitting Parameters, and Revert.
	 */
	@Test
	void fitTabFitsARingOfAnImageAndTheMenusCopyAndSaveTheParameters() throws Exception {
		f = TestSupport.startProgram();
		BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < 256; x++)
			for (int y = 0; y < 256; y++) {
				double r = Math.hypot(x - 128, y - 128);
				im.getRaster().setSample(x, y, 0, (int) Math.round(10 + 150 * Math.exp(-(r - 60) * (r - 60) / 18)));
			}
		File png = dir.resolve("ring.png").toFile();
		ImageIO.write(im, "png", png);
		Path read = dir.resolve("read.txt");
		runBatch(read, "READFILE 0 \"" + png + "\" \"GrayScale Image\" false", "BEAMCEN 128 128", "QRANGE 0.5",
				"SAVEINSTRUMENTPARAMETERS \"" + read + "\"");
		click(f.getPlotPanel(), "Powder");
		double ring = f.getSqData().getQ(new Point2D.Double(188, 128));

		SqFitPanel panel = f.getFitPanel();
		List<JComboBox> combos = TestSupport.find(panel, JComboBox.class);
		TestSupport.onEdt(() -> {
			combos.get(0).setSelectedIndex(1);
			combos.get(1).setSelectedItem("Gaussian");
			combos.get(2).setSelectedItem("Polynomial");
		});
		click(panel, "Construct Model");
		Window fit = TestSupport.findWindow("Least Squares Fit");
		// vary the Gaussian's Ampl, Pos and Delta and the constant; start at the ring
		List<JCheckBox> vary = TestSupport.find(fit, JCheckBox.class);
		List<SqNumField> values = TestSupport.find(fit, SqNumField.class).stream().filter(t -> t.isEditable()).toList();
		TestSupport.onEdt(() -> {
			for (int i = 0; i < 4; i++)
				vary.get(i).doClick();
			values.get(1).setText(String.format(Locale.US, "%.4f", ring));
			values.get(2).setText("0.005");
		});
		click(fit, "Fit");
		JMenuItem copy = TestSupport.menuItem(f, "Copy Fit Parameters"), save = TestSupport.menuItem(f, "Save Fitting Parameters");
		assertTrue(copy.isEnabled() && save.isEnabled(), "a fit enables copying and saving its parameters");

		TestSupport.onEdt(copy::doClick);
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		File out = dir.resolve("saved_fitp.txt").toFile();
		SwingUtilities.invokeLater(save::doClick);
		TestSupport.chooseFile(out);
		waitFor(() -> out.length() > 0);
		String pos = null;
		for (String line : Files.readAllLines(out.toPath()))
			if (line.startsWith("Gauss(1): Pos\t"))
				pos = line;
		assertTrue(copied.contains(pos + "\n"), "the copied and the saved parameters agree");
		String[] w = pos.split("\t");
		assertEquals("yes", w[2]);
		assertEquals(ring, Double.parseDouble(w[1]), 0.002);

		// Revert goes back to the values the fit started from
		click(fit, "Revert");
		assertEquals(ring, values.get(1).getDoubVal(0), 1e-4);
	}

	private static void click(Container c, String text) throws Exception {
		AbstractButton b = TestSupport.find(c, AbstractButton.class, x -> text.equals(x.getText()));
		TestSupport.onEdt(b::doClick);
		TestSupport.settle(1500);
	}

	/** Runs the commands as one batch file, '>' between them, and waits for the file it writes last. */
	private void runBatch(Path last, String... commands) throws Exception {
		Path cmd = Files.createTempFile(dir, "cmd", ".txt");
		Files.write(cmd, String.join(">\n", commands).getBytes(StandardCharsets.UTF_8));
		f.startBatchReader(cmd.toString());
		waitFor(() -> Files.exists(last));
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
		TestSupport.settle(300);
	}

	/** The header row and the value row of a SAVEFITPARAMETERS file written in rows. */
	private static Map<String, Double> readRow(Path file) throws Exception {
		List<String> lines = Files.readAllLines(file);
		String[] names = lines.get(0).split("\t");
		String[] values = lines.get(1).split("\t");
		Map<String, Double> m = new HashMap<>();
		for (int i = 1; i < names.length; i += 2)
			m.put(names[i], Double.parseDouble(values[i]));
		return m;
	}

	// ------------------------------------------------------------ the averaging rules

	private static double value(fitModel m, double x) {
		dataPoint p = new dataPoint();
		p.x = x;
		return m.model(p, false);
	}

	/**
	 * The dispersion is log-normal with the given mean radius and standard deviation, both for
	 * narrow spreads (Hermite rule) and for wide ones (Simpson in log r).
	 */
	@Test
	void radiusDispersionIsALogNormalAverageWithTheGivenMeanAndSigma() {
		RayleighModel m = new RayleighModel();
		double radius = 20, sigma = 4;
		m.setParmValue(0, 1);
		m.setParmValue(1, radius);
		m.setParmValue(2, sigma);
		double s2 = Math.log(1 + sigma * sigma / (radius * radius));
		double mu = Math.log(radius) - s2 / 2;
		for (double q : new double[] { 0.1, 0.5 }) {
			double sum = 0, norm = 0;
			int n = 100000;
			for (int i = 0; i < n; i++) {
				double y = mu + 8 * Math.sqrt(s2) * (2.0 * (i + 0.5) / n - 1);
				double w = Math.exp(-(y - mu) * (y - mu) / (2 * s2));
				norm += w;
				sum += w * StructuralFitModel.rayleigh2(q * Math.exp(y));
			}
			double expected = sum / norm;
			assertEquals(expected, value(m, q), 1e-4 * expected, "q = " + q);
		}
	}

	/** Orientation averages: a prolate ellipsoid, and cylinders in their thin-rod and thin-disk limits. */
	@Test
	void orientationAveragesMatchTheirClosedForms() {
		EllipsoidModel e = new EllipsoidModel();
		e.setParmValue(0, 1);
		e.setParmValue(1, 10);
		e.setParmValue(2, 2);
		e.setParmValue(3, 0);
		for (double q : new double[] { 0.1, 0.3 }) {
			double sum = 0;
			int n = 20000;
			for (int i = 0; i < n; i++) {
				double mu = (i + 0.5) / n;
				sum += StructuralFitModel.rayleigh2(q * 10 * Math.sqrt(1 + 3 * mu * mu));
			}
			assertEquals(sum / n, value(e, q), 1e-4 * sum / n, "ellipsoid q = " + q);
		}

		CylinderModel c = new CylinderModel();
		c.setParmValue(0, 1);
		c.setParmValue(1, 0.01);
		c.setParmValue(2, 50);
		c.setParmValue(3, 0);
		RodModel rod = new RodModel();
		rod.setParmValue(0, 1);
		rod.setParmValue(1, 50);
		double c0 = value(c, 1e-6);
		for (double q : new double[] { 0.05, 0.5 })
			assertEquals(value(rod, q), value(c, q) / c0, 1e-4, "rod q = " + q);

		c.setParmValue(1, 20);
		c.setParmValue(2, 0.01);
		DiskModel disk = new DiskModel();
		disk.setParmValue(0, 1);
		disk.setParmValue(1, 20);
		c0 = value(c, 1e-6);
		for (double q : new double[] { 0.05, 0.2 })
			assertEquals(value(disk, q), value(c, q) / c0, 1e-4, "disk q = " + q);
	}

	/** J_n across the power series, the asymptotic expansion and the recurrence. */
	@Test
	void besselFunctionsMatchTabulatedValues() {
		assertEquals(-0.2459357645, Bessel.getValue(10, 0), 1e-9);
		assertEquals(0.2051040386, Bessel.getValue(15, 1), 1e-9);
		assertEquals(0.1292112288, Bessel.getValue(30, 3), 1e-9);
		assertEquals(0.0519940492, Bessel.getValue(25, 20), 1e-9);
		assertEquals(-0.4400505857, Bessel.getValue(-1, 1), 1e-9);
		assertEquals(0.4400505857, Bessel.besselOneXOverX(1), 1e-9);
		assertEquals(1.8411837813, Bessel.getGoodScalePosition(1), 1e-8);
	}
}
