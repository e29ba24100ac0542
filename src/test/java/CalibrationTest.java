import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.ToDoubleBiFunction;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The calibration routes of the Calib panel on images made here, with rings at known places: the
 * SAXS and the WAXS fit-calibration wizards driven step by step as a user would, and the
 * parameter optimizer on its own (tilt, held-fixed parameters, cancel).
 */
class CalibrationTest {

	private static final int N = 512;
	private static final double LAMBDA = 1.541838;
	private static final double TKI = 4.0 * Math.PI / LAMBDA;
	private static final String CAL = "Calibration:  ";

	private static dataFrame frame;
	private static File dir;
	private Window last;

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("calibtest").toFile();
		frame = TestSupport.startProgram();
	}

	// ------------------------------------------------------------------ SAXS

	/** One ring of d = 10 (the wizard's default d) about centre (CX, CY), radius R pixels. */
	private static final double CX = 262, CY = 251, R = 140, Q0 = 2 * Math.PI / 10;

	private static double saxsQ(double x, double y) {
		// scale chosen so the ring at radius R has q = Q0: tan(2 theta) = scale * r
		double scale = Math.tan(2 * Math.asin(Q0 / TKI)) / R;
		return TKI * Math.sin(Math.atan(scale * Math.hypot(x - CX, y - CY)) / 2);
	}

	/** The same detector tilted by TILT degrees about an axis at azimuth AZ. */
	private static final double TILT = 10, AZ = 30;
	private static final SqTilt TILTER = new SqTilt(AZ, TILT);

	private static double tiltedQ(double x, double y) {
		Point2D t = TILTER.dotilt(new Point2D.Double(x - CX, y - CY), new Point2D.Double());
		return saxsQ(CX + t.getX(), CY + t.getY());
	}

	private static double expectedSaxsQRange() {
		double scale = Math.tan(2 * Math.asin(Q0 / TKI)) / R;
		return TKI * Math.sin(Math.atan(scale * N / 2.0) / 2);
	}

	@Test
	void saxsFitCalibrationFindsCentreAndDistance() throws Exception {
		open(makeImage("saxs.png", CalibrationTest::saxsQ, new double[] {Q0}, 0.008));
		startWizard("Small-angle mode");
		next(step("Set Number of Rings"));                  // one ring
		next(step("Check if calibration file exists"));     // no file
		next(step("Enter Bragg Ring Parameters"));          // d = 10 for ring 1
		next(step("Set Center"));                           // keep the file's centre as guess
		Window w = step("Determine Approximate Positions of Bragg Rings");
		dragControlPointOntoRing();
		next(w);
		next(step("Bracket Bragg Ring"));
		next(step("Set Fixed Parameters"));
		next(step("Optimizing Parameters"), 300000);        // enabled once the fit is done
		next(step("Check If Defaults"));
		next(step("Save Parameters in File?"));
		click(step("Check if we want to save calibration file"), "Finish", 10000);
		TestSupport.settle(500);

		SqData d = frame.getSqData();
		Point2D c = d.getBeamCen();
		assertEquals(CX, c.getX(), 0.1, "x of beam centre");
		assertEquals(CY, c.getY(), 0.1, "y of beam centre");
		assertEquals(expectedSaxsQRange(), d.getQRange(), 0.001 * expectedSaxsQRange(), "q range");
		// sample-detector distance: tan(2 theta) of the ring = R pixels / L
		double len = d.getDetPixel() * 1e-4 * R / Math.tan(2 * Math.asin(Q0 / TKI));
		assertEquals(len, d.getLen(), 0.001 * len, "sample-detector distance, cm");
		assertTrue(d.getTilt() < 1.0, "no tilt found in an untilted image: " + d.getTilt());
	}

	/** Cancelling the wizard restores the saved values, also under a mask with an empty slot. */
	@Test
	void wizardRestoredUnderAMaskWithAnEmptySlotKeepsTheProgramRunning() throws Exception {
		open(makeImage("cancel.png", CalibrationTest::saxsQ, new double[] {Q0}, 0.008));
		File cmd = new File(dir, "mask.txt");
		Files.writeString(cmd.toPath(), "NMASK 6\n>MASK BOXMASK 4 5 6 20 30\n>APPLYMASK");
		frame.startBatchReader(cmd.getPath());
		long end = System.currentTimeMillis() + 30000;
		while (frame.getSqData().getMask().length != 6 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		startWizard("Small-angle mode");
		click(step("Set Number of Rings"), "Restore", 5000);
		// the program goes on to the next command file
		Files.writeString(cmd.toPath(), "BEAMCEN 100 120");
		frame.startBatchReader(cmd.getPath());
		end = System.currentTimeMillis() + 30000;
		while (frame.getSqData().getBeamCen().getX() != 100 && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertEquals(new Point2D.Double(100, 120), frame.getSqData().getBeamCen());
		assertFalse(frame.getSqData().isAllowedByMask(new java.awt.Point(10, 25)));
		TestSupport.onEdt(() -> frame.restoreMask());
	}

	/** Drags the control point the estimator put on the image onto the ring, as a user does. */
	private void dragControlPointOntoRing() throws Exception {
		SqImage image = frame.getImagePanel();
		int size = image.getImageSize();
		// where SaxsRingPositionEstimator puts the only control point
		double sizeOverFour = size / 4;
		Point2D from = new Point2D.Double(0.5 * 3.0 * sizeOverFour, sizeOverFour);
		SqConversionCalculator cc = frame.getConversionCalculator();
		Point2D guess = frame.getSqData().getBeamCen();
		Point2D dat = cc.imToDatConvert(from);
		double ux = dat.getX() - guess.getX(), uy = dat.getY() - guess.getY();
		double u = Math.hypot(ux, uy);
		Point2D to = cc.datToImConvert(new Point2D.Double(CX + R * ux / u, CY + R * uy / u));
		mouse(image, MouseEvent.MOUSE_PRESSED, from, 0);
		mouse(image, MouseEvent.MOUSE_DRAGGED, to, InputEvent.BUTTON1_DOWN_MASK);
		mouse(image, MouseEvent.MOUSE_RELEASED, to, 0);
		TestSupport.settle(200);
	}

	// ------------------------------------------------------------------ WAXS

	/** Detector rotated 30 degrees to the right, 400 pixels from the sample. */
	private static final double WX = 261, WY = 253, DIST = 400, TTH = 30;

	/** q of pixel (x, y) for the detector above (azimuth 0). */
	private static double waxsQ(double x, double y) {
		double xc = x - WX, yc = y - WY, t = Math.toRadians(TTH);
		double xd = xc * Math.cos(t) + DIST * Math.sin(t);
		double zd = DIST * Math.cos(t) - xc * Math.sin(t);
		return TKI * Math.sin(Math.atan2(Math.hypot(xd, yc), zd) / 2);
	}

	@Test
	void waxsFitCalibrationFindsCentreAndScale() throws Exception {
		// the first and last of three rings run through where SetWaxsScaleWizard puts its handles
		double qa = waxsQ(N / 3, N / 2), qb = waxsQ(2 * (N / 3), N / 2), qm = (qa + qb) / 2;
		File std = new File(dir, "rings.std");
		try (FileWriter fw = new FileWriter(std)) {
			fw.write(String.format(Locale.US, "test standard\n%.6f 100.\n%.6f 100.\n%.6f 100.\n",
					2 * Math.PI / qa, 2 * Math.PI / qm, 2 * Math.PI / qb));
		}
		open(makeImage("waxs.png", CalibrationTest::waxsQ, new double[] {qa, qm, qb},
				2 * (qb - qa) / (N / 3)));
		startWizard("Wide-angle (rotated detector) mode");
		Window w = step("Set Detector 2Theta");
		type(fields(w).get(0), "30");
		next(w);
		w = step("Establish Direction of Detector Rotation");
		click(w, "Detector has been rotated to the right from beam zero", 5000);
		next(w);
		w = step("Set Number of Rings");
		JComboBox<?> rings = TestSupport.find(w, JComboBox.class).get(0);
		TestSupport.onEdt(() -> rings.setSelectedIndex(1));   // three rings
		next(w);
		w = step("Check if calibration file exists");
		click(w, "Yes", 5000);
		next(w);
		TestSupport.chooseFile(std);
		next(step("Enter Bragg Ring Parameters"));          // q from the file
		next(step("Set Approximate Scale"));                // handles already on the rings
		for (int i = 0; i < 3; i++)
			next(step("Bracket Bragg Ring"));
		next(step("Optimizing Parameters"), 300000);
		next(step("Check If Defaults"));
		next(step("Save Parameters in File?"));
		click(step("Check if we want to save calibration file"), "Finish", 10000);
		TestSupport.settle(500);

		SqData d = frame.getSqData();
		assertTrue(d.getWaxsMode());
		double qr = TKI * Math.sin(Math.atan(N / (2 * DIST)) / 2);
		Point2D c = d.getBeamCen();
		assertEquals(WX, c.getX(), 0.5, "x of beam centre");
		assertEquals(WY, c.getY(), 0.5, "y of beam centre");
		assertEquals(qr, d.getQRange(), 0.002 * qr, "q range");
		assertEquals(TTH, d.getDetectorTwoTheta(), 0.1, "detector two-theta");
	}

	// ------------------------------------------------------------------ optimizer alone

	@Test
	void optimizerFindsTiltKeepsHeldParametersAndStopsOnCancel() throws Exception {
		open(makeImage("tilted.png", CalibrationTest::tiltedQ, new double[] {Q0}, 0.008));
		SqCalib calib = frame.getCalibPanel();
		SqData d = frame.getSqData();
		TestSupport.onEdt(() -> {
			d.setWaxsMode(false);
			d.setLambda(LAMBDA);
			d.setTilt(0);
			d.setQRange(expectedSaxsQRange());
			d.setBeamCen(CX - 3, CY + 2);
			// what the ring steps leave: one ring, its q, and a bracket 15 pixels either side
			calib.setNRing(1);
			SqBraggRings br = calib.getBraggRing(0);
			br.setReflectionQ(Q0);
			br.setQLimit(SqLimit.getQLimit(frame, calib));
			SqConversionCalculator cc = frame.getConversionCalculator();
			br.setPoints(new Point2D[] {cc.datToImConvert(new Point2D.Double(CX, CY - R + 15)),
					cc.datToImConvert(new Point2D.Double(CX, CY - R - 15))}, cc);
			// Q-range held fixed (SaxsHeldFixed order: X, Y, Q-range, tilt, azimuth)
			calib.setHeldFixed(new boolean[] {false, false, true, false, false});
		});
		double qr = d.getQRange();
		SqTextArea result = new SqTextArea();
		CalibParameterOptimizer cpo = new SAXSParameterOptimizer(frame, calib, result, new SqProgress());
		cpo.executeOptimizeParameters();      // off the event thread, as the wizard's worker
		assertTrue(cpo.checkIsCalculationDone());
		assertTrue(calib.getGoodnessOfFit() >= 0, "the fit's goodness is kept for the saved parameters");
		Point2D c = d.getBeamCen();
		// tilt and azimuth come in after the centre: the centre is fitted again together with them
		assertEquals(CX, c.getX(), 0.05, "x of beam centre");
		assertEquals(CY, c.getY(), 0.05, "y of beam centre");
		assertEquals(TILT, d.getTilt(), 0.1, "tilt");
		assertEquals(AZ, d.getAzimuth(), 1.0, "tilt azimuth");
		assertEquals(qr, d.getQRange(), 1e-4 * qr, "held Q-range");
		TestSupport.settle(300);
		assertTrue(result.getText().contains("Q-Range held fixed"), result.getText());

		// a cancelled optimisation stops before any fit and is never done
		TestSupport.onEdt(() -> d.setBeamCen(CX - 3, CY + 2));
		cpo = new SAXSParameterOptimizer(frame, calib, new SqTextArea(), new SqProgress());
		cpo.setCancelButtonFlag();
		cpo.executeOptimizeParameters();
		assertFalse(cpo.checkIsCalculationDone());
		assertEquals(CX - 3, d.getBeamCen().getX(), 1e-9);
		cpo.cleanup();
		calib.setHeldFixed(null);
	}

	// ------------------------------------------------------------------ parameters

	/**
	 * A Q range past what the wavelength reaches stops at the 90 degrees the distance is worked out
	 * from; choosing the chi offset mode already in use keeps the offset.
	 */
	@Test
	void unreachableQRangeStopsAtNinetyDegreesAndTheSameChiModeKeepsTheOffset() throws Exception {
		SqData d = frame.getSqData();
		double[] got = new double[2];
		TestSupport.onEdt(() -> {
			double lambda = d.getLambda(), qr = d.getQRange(), chi = d.getChiOffset();
			d.setLambda(LAMBDA);
			d.setQRange(9.0);                    // copper reaches 8.15
			got[0] = d.getQRange();
			d.setChiOffset(30);
			d.setUseFraserChiOffset(false);      // not in Fraser mode already
			got[1] = d.getChiOffset();
			d.setChiOffset(chi);
			d.setLambda(lambda);
			d.setQRange(qr);
		});
		assertEquals(TKI * Math.sin(Math.toRadians(45)), got[0], 1e-3, "q range at two-theta 90");
		assertEquals(30, got[1], 1e-9, "chi offset");
	}

	// ------------------------------------------------------------------ helpers

	/** An 8-bit grey PNG: background 10 plus a Gaussian ring of height 200 at each ring q. */
	private static File makeImage(String name, ToDoubleBiFunction<Double, Double> q,
			double[] rings, double sigmaQ) throws Exception {
		BufferedImage im = new BufferedImage(N, N, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < N; y++)
			for (int x = 0; x < N; x++) {
				double v = 10, qv = q.applyAsDouble((double) x, (double) y);
				for (double qr : rings)
					v += 200 * Math.exp(-(qv - qr) * (qv - qr) / (2 * sigmaQ * sigmaQ));
				im.getRaster().setSample(x, y, 0, (int) Math.round(v));
			}
		File f = new File(dir, name);
		ImageIO.write(im, "png", f);
		return f;
	}

	/** Opens the file as a grey-scale image, with the file's own (not the retained) parameters. */
	private static void open(File f) throws Exception {
		SqData d = frame.getSqData();
		TestSupport.onEdt(() -> {
			frame.setRestoreSelected(false);
			d.setDetectorType("GrayScale Image");
			frame.openFileByName(f.getPath());
		});
		long end = System.currentTimeMillis() + 60000;
		while (!(d.fileReadIn() && f.getPath().equals(d.fileName()))) {
			if (System.currentTimeMillis() > end)
				fail("could not open " + f);
			Thread.sleep(100);
		}
		TestSupport.settle(1000);
	}

	/**
	 * Presses Start of the Calib panel's least-squares calibration wizard and answers its first
	 * steps: the mode, the wavelength and the pixel size (kept).
	 */
	private void startWizard(String mode) throws Exception {
		last = null;
		AbstractButton start = null;
		long end = System.currentTimeMillis() + 20000;
		while (start == null || !start.isEnabled()) {
			if (System.currentTimeMillis() > end)
				fail("calibration wizard cannot be started");
			for (AbstractButton b : TestSupport.find(frame.getCalibPanel(), AbstractButton.class))
				if ("Start".equals(b.getText())
						&& "Click to open new window for the calibration wizard".equals(b.getToolTipText()))
					start = b;
			Thread.sleep(100);
		}
		AbstractButton s = start;
		TestSupport.onEdt(s::doClick);
		Window w = step("Determine Instrumental Mode");
		click(w, mode, 5000);
		next(w);
		w = step("Enter Wavelength");
		type(fields(w).get(0), "1.541838");
		next(w);
		next(step("Enter Pixel Size or Detector Dimensions"));
	}

	/** Waits for the next wizard window with this title (after "Calibration:  "). */
	private Window step(String title) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != last && (CAL + title).equals(titleOf(w))) {
					last = w;
					TestSupport.settle(200);
					return w;
				}
			Thread.sleep(50);
		}
		fail("no wizard step " + title);
		return null;
	}

	private static String titleOf(Window w) {
		if (w instanceof Frame)
			return ((Frame) w).getTitle();
		if (w instanceof Dialog)
			return ((Dialog) w).getTitle();
		return null;
	}

	private static void next(Window w) throws Exception {
		next(w, 10000);
	}

	private static void next(Window w, long millis) throws Exception {
		click(w, "Next", millis);
	}

	/** Clicks the button (or radio button) with this text once it is enabled. */
	private static void click(Window w, String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			for (AbstractButton b : TestSupport.find(w, AbstractButton.class))
				if (text.equals(b.getText()) && b.isShowing() && b.isEnabled()) {
					TestSupport.onEdt(b::doClick);
					return;
				}
			if (System.currentTimeMillis() > end)
				fail("no enabled " + text + " in " + titleOf(w));
			Thread.sleep(100);
		}
	}

	private static List<JTextField> fields(Window w) {
		return TestSupport.find(w, JTextField.class);
	}

	/** Types a value into a field and presses Enter. */
	private static void type(JTextField f, String text) throws Exception {
		TestSupport.onEdt(() -> {
			f.setText(text);
			f.postActionEvent();
		});
	}

	private static void mouse(Component c, int id, Point2D p, int mods) throws Exception {
		TestSupport.onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods,
				(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1)));
	}
}
