import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The lattice calculators opened from the Plot panel's lattice box on an imported Q pattern of a
 * body centred cubic cell: the calculated lines of the centred lattices, saved with File > Save
 * Calculated Diffraction Lines, and the Autoindex search on cursors dragged onto the cell's peaks.
 */
class LatticeTest {

	/** The body centred cubic cell of the pattern, and its lines (1 1 0), (2 0 0) ... up to Q = 5. */
	static final double A = 4.0;
	static final int[] NBCC = { 2, 4, 6, 8, 10 };

	static dataFrame f;
	static Path dir;
	static double qLow, qHigh;

	@BeforeAll
	static void setUp() throws Exception {
		f = TestSupport.startProgram();
		dir = Files.createTempDirectory("latticetest");
		List<String> pattern = new ArrayList<>();
		for (int i = 0; i <= 800; i++) {
			double q = 1.0 + i * 0.005, y = 10;
			for (int n : NBCC)
				y += 1000 * Math.exp(-Math.pow(q - 2 * Math.PI / A * Math.sqrt(n), 2) / 2e-4);
			pattern.add(String.format(Locale.US, "%.4f %.4f", q, y));
		}
		File data = dir.resolve("bcc.txt").toFile();
		Files.write(data.toPath(), pattern, StandardCharsets.UTF_8);
		File done = dir.resolve("done.txt").toFile();
		File cmd = dir.resolve("cmd.txt").toFile();
		// batch commands are separated by '>'
		Files.write(cmd.toPath(), Arrays.asList("IMPORT1D \"" + data + "\" Q false false 1.5406 0 -1 en-US >",
				"SAVEINSTRUMENTPARAMETERS \"" + done + "\""), StandardCharsets.UTF_8);
		f.startBatchReader(cmd.getPath());
		waitFor(done::exists, 60000);
		waitFor(() -> f.getPlotImagePanel().getDataForFitting() != null, 30000);
		TestSupport.settle(1500);
		assertEquals("Q", f.getPlotImagePanel().getVariableName());
		qLow = f.getPlotImagePanel().getLowVal();
		qHigh = f.getPlotImagePanel().getHighVal();
	}

	// ------------------------------------------------------------ helpers

	static void waitFor(java.util.function.BooleanSupplier c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(100);
		}
	}

	/** Chooses a lattice in the Plot panel's lattice box and returns the calculator window it opens. */
	static LatticeCalculator open(String item, String title) throws Exception {
		@SuppressWarnings("unchecked")
		JComboBox<String> box = TestSupport.find(f.getPlotPanel(), JComboBox.class, b -> ((JComboBox<?>) b).getItemCount() == 22);
		assertNotNull(box, "lattice box");
		TestSupport.onEdt(() -> box.setSelectedItem(item));
		waitFor(() -> TestSupport.findWindow(title) != null, 20000);
		TestSupport.settle(1500);
		return (LatticeCalculator) TestSupport.findWindow(title);
	}

	/** Types a value into the calculator's field of that variable and presses Enter. */
	static void type(LatticeCalculator lc, String name, double v) throws Exception {
		SqNumField field = TestSupport.find(lc, SqNumField.class, t -> ("Value of " + name).equals(t.getToolTipText()));
		assertNotNull(field, name);
		TestSupport.onEdt(() -> {
			field.setText(String.format(Locale.US, "%.4f", v));
			field.postActionEvent();
		});
		TestSupport.settle(1500);
	}

	/** Saves the lines through the File menu and returns the (h k l, Q) rows of the file. */
	static List<double[]> saveLines(String name) throws Exception {
		File out = dir.resolve(name + "_lines.txt").toFile();
		SwingUtilities.invokeLater(TestSupport.menuItem(f, "Save Calculated Diffraction Lines")::doClick);
		TestSupport.chooseFile(out);
		waitFor(() -> out.length() > 0, 20000);
		TestSupport.settle(500);
		List<double[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(out.toPath())) {
			if (!line.startsWith("(") || line.startsWith("(H"))
				continue;
			String[] w = line.split("\t");
			String[] hkl = w[0].trim().replace("(", "").replace(")", "").split(" ");
			rows.add(new double[] { Integer.parseInt(hkl[0]), Integer.parseInt(hkl[1]), Integer.parseInt(hkl[2]),
					Double.parseDouble(w[1]) });
		}
		return rows;
	}

	/** |Q| of h k l for cell a, b, c with angle beta between a and c (alpha = gamma = 90). */
	static double q(double h, double k, double l, double a, double b, double c, double betaDeg) {
		double s = Math.sin(Math.toRadians(betaDeg)), co = Math.cos(Math.toRadians(betaDeg));
		double q2 = (h * h / (a * a) + l * l / (c * c) - 2 * h * l * co / (a * c)) / (s * s) + k * k / (b * b);
		return 2 * Math.PI * Math.sqrt(q2);
	}

	/** The |Q| of the reflections of a cell that the rule allows, between lo and hi. */
	static List<Double> lines(double a, double b, double c, double beta, boolean hPlusK, double lo, double hi) {
		List<Double> s = new ArrayList<>();
		for (int h = -20; h <= 20; h++)
			for (int k = -20; k <= 20; k++)
				for (int l = -20; l <= 20; l++) {
					if ((h == 0 && k == 0 && l == 0) || (hPlusK ? h + k : h + k + l) % 2 != 0)
						continue;
					double q = q(h, k, l, a, b, c, beta);
					if (q >= lo && q <= hi)
						s.add(q);
				}
		return s;
	}

	static boolean near(List<Double> list, double q, double tol) {
		for (double x : list)
			if (Math.abs(x - q) <= tol)
				return true;
		return false;
	}

	/**
	 * Each row obeys the rule and sits at the |Q| of its indices; every allowed line well inside
	 * the plot is in the file (lines closer than the plot's 0.1% merge) and nothing else is.
	 */
	static void checkLines(List<double[]> rows, double a, double b, double c, double beta, boolean hPlusK) {
		assertTrue(rows.size() > 3, "too few lines: " + rows.size());
		List<Double> inFile = new ArrayList<>();
		for (double[] r : rows) {
			int sum = (int) (hPlusK ? r[0] + r[1] : r[0] + r[1] + r[2]);
			assertEquals(0, sum % 2, "forbidden line " + Arrays.toString(r));
			assertEquals(q(r[0], r[1], r[2], a, b, c, beta), r[3], 2e-4, Arrays.toString(r));
			inFile.add(r[3]);
		}
		double margin = 0.01 * (qHigh - qLow);
		double merge = 0.001 * (qLow + qHigh) + 2e-4;
		for (double q : lines(a, b, c, beta, hPlusK, qLow + margin, qHigh - margin))
			assertTrue(near(inFile, q, merge), "missing line at " + q);
	}

	// ------------------------------------------------------------ tests

	@Test
	void centredLatticesDrawOnlyTheirAllowedLinesAndSaveThem() throws Exception {
		LatticeCalculator lc = open("Body-Centered-Cubic", "Calculate Peak Positions For Body Centered Cubic  Lattice");
		type(lc, "a", A);
		List<double[]> bcc = saveLines("bcc");
		checkLines(bcc, A, A, A, 90, false);
		assertEquals(NBCC.length, bcc.size());

		lc = open("Body-Centered Orhothombic", "Calculate Peak Positions For Body Centered Orthorhombic  Lattice");
		type(lc, "a", A);
		type(lc, "b", 5.2);
		type(lc, "c", 3.2);
		checkLines(saveLines("bco"), A, 5.2, 3.2, 90, false);

		lc = open("Centered Monoclinic", "Calculate Peak Positions For Centered Monoclinic  Lattice");
		type(lc, "a", A);
		type(lc, "b", 5.2);
		type(lc, "c", 3.2);
		checkLines(saveLines("cm"), A, 5.2, 3.2, 80, true);
	}

	@Test
	void autoindexFindsTheBodyCentredCubicCell() throws Exception {
		LatticeCalculator lc = open("Body-Centered-Cubic", "Calculate Peak Positions For Body Centered Cubic  Lattice");
		type(lc, "a", 7.0);
		TestSupport.click(lc, "Autoindex");
		Window auto = TestSupport.findWindow("Autoindex");
		assertNotNull(auto, "Autoindex window");
		// three cursors, put on the peaks (1 1 0), (2 0 0) and (2 1 1)
		@SuppressWarnings("unchecked")
		JComboBox<String> peaks = TestSupport.find(auto, JComboBox.class, b -> "2".equals(String.valueOf(((JComboBox<?>) b).getItemAt(0)).trim()));
		TestSupport.onEdt(() -> peaks.setSelectedIndex(1));
		TestSupport.settle(500);
		SqPlotImage plot = f.getPlotImagePanel();
		List<PlotControlPoint> cursors = new ArrayList<>(plot.getDataForFitting().indexPointList);
		assertEquals(3, cursors.size());
		// screen x is linear in Q on this plot: take the scale from the first two cursors
		PlotControlPoint p0 = cursors.get(0), p1 = cursors.get(1);
		double x0 = p0.getX(), q0 = p0.getQValue();
		double slope = (p1.getX() - x0) / (p1.getQValue() - q0);
		double[] target = new double[3];
		// the last first, so no cursor is dropped onto one not yet moved
		for (int i = 2; i >= 0; i--) {
			PlotControlPoint p = cursors.get(i);
			target[i] = 2 * Math.PI / A * Math.sqrt(NBCC[i]);
			int x = (int) Math.round(x0 + (target[i] - q0) * slope), y = (int) Math.round(p.getY());
			mouse(plot, MouseEvent.MOUSE_PRESSED, (int) Math.round(p.getX()), y);
			mouse(plot, MouseEvent.MOUSE_DRAGGED, x, y);
			TestSupport.settle(800);
			mouse(plot, MouseEvent.MOUSE_RELEASED, x, y);
			TestSupport.settle(500);
		}
		for (int i = 0; i < 3; i++)
			assertEquals(target[i], cursors.get(i).getQValue(), 0.004 * target[i], "cursor " + i);
		TestSupport.click(auto, "Start");
		JTextArea result = TestSupport.find(auto, JTextArea.class, t -> true);
		waitFor(() -> result.getText().startsWith("Autoindexing Succeeded") || result.getText().startsWith("No Solution"),
				120000);
		assertTrue(result.getText().startsWith("Autoindexing Succeeded"), result.getText());
		assertEquals(A, lc.getLatticeA().getValue(), 0.01 * A);
		assertEquals(A, lc.getLatticeC().getValue(), 0.01 * A);
	}

	static void mouse(Component c, int id, int x, int y) throws Exception {
		TestSupport.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
	}
}
