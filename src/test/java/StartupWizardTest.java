import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The startup wizard that the start after File > Restore Default Settings runs: its dialogs are
 * answered as a user would, and the settings SqPrefs then stores are checked; and the settings
 * File > Save Current Settings stores, as the next start reads them.
 */
class StartupWizardTest {

	interface Step {
		void run(dataFrame frame, Preferences p) throws Exception;
	}

	@Test
	void startupWizardStoresTheAnswers() throws Exception {
		keepingStoredSettings(this::runWizard);
	}

	/** File > Save Current Settings, then the next start: the distance comes back with its wavelength. */
	@Test
	void savedSettingsGiveBackTheDistance() throws Exception {
		keepingStoredSettings((frame, p) -> {
			Path cmd = Files.createTempFile("settings", ".txt");
			Files.write(cmd, "LAMBDA 1.2>\nLENGTH 12.5".getBytes(StandardCharsets.UTF_8));
			frame.startBatchReader(cmd.toString());
			SqData data = frame.getSqData();
			long end = System.currentTimeMillis() + 20000;
			while (Math.abs(data.getLen() - 12.5) > 1e-9 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			assertEquals(1.2, data.getLambda(), 1e-9);
			TestSupport.onEdt(TestSupport.menuItem(frame, "Save Current Settings")::doClick);
			// the next start of a set-up run: default parameters, then the stored ones
			TestSupport.passLicenceCheck();
			TestSupport.onEdt(() -> {
				data.setDefaults();
				new SqPrefs().getVals(frame);
			});
			assertEquals(1.2, data.getLambda(), 1e-9);
			assertEquals(12.5, data.getLen(), 1e-6);
		});
	}

	private static void keepingStoredSettings(Step step) throws Exception {
		dataFrame frame = TestSupport.startProgram();
		// the stored settings are shared with the other test classes: put them back afterwards
		Preferences p = Preferences.userRoot().node("dataSqueeze");
		Map<String, String> saved = new HashMap<>();
		for (String k : p.keys())
			saved.put(k, p.get(k, null));
		try {
			step.run(frame, p);
		} finally {
			p.clear();
			for (Map.Entry<String, String> e : saved.entrySet())
				p.put(e.getKey(), e.getValue());
			p.flush();
		}
	}

	private void runWizard(dataFrame frame, Preferences p) throws Exception {
		// File > Restore Default Settings stores the request, then quits the program
		new SqPrefs().restartWithDefaults();
		AtomicBoolean done = new AtomicBoolean();
		// the next start reads the settings on the event thread; the modal dialogs keep events flowing
		SwingUtilities.invokeLater(() -> {
			new SqPrefs().getVals(frame);
			done.set(true);
		});

		// the number format comes first, and the fields after it read numbers that way
		Window w = waitFor("Number Format");
		JComboBox<?> box = TestSupport.find(w, JComboBox.class).get(0);
		TestSupport.onEdt(() -> box.setSelectedItem(Locale.GERMANY.getDisplayName()));
		click(w, "OK");

		w = waitFor("Startup: Wavelength");
		type(w, "0,7107");
		click(w, "Next");
		w = waitFor("Startup: Instrument Mode");
		click(w, "Back");                       // back to the wavelength, and change it
		w = waitFor("Startup: Wavelength");
		type(w, "1,5406");
		click(w, "Next");
		w = waitFor("Startup: Instrument Mode");
		click(w, "Wide-angle (rotated detector) mode");
		click(w, "Next");
		w = waitFor("Startup: Detector");
		type(w, "172");
		click(w, "Finish");

		long end = System.currentTimeMillis() + 20000;
		while (!done.get() && System.currentTimeMillis() < end)
			Thread.sleep(100);
		assertTrue(done.get(), "the wizard returned");

		assertEquals("de_DE", p.get("Locale", ""));
		assertEquals(1.5406, p.getDouble("Lambda", 0), 1e-9);
		assertTrue(p.getBoolean("Waxs_Mode", false));
		assertEquals(1, p.getInt("Zoom_Mode", -1), "WAXS follows the data centre");
		assertEquals(172, p.getDouble("Pixel", 0), 1e-9);
		assertTrue(p.getBoolean("Pixel_Set_Last", false));
		assertEquals(1.5406, frame.getSqData().getLambda(), 1e-9);
		assertFalse(p.getBoolean("Use_Defaults", true), "the start after this one reads these settings");
	}

	private static Window waitFor(String title) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			Window w = TestSupport.findWindow(title);
			if (w != null) {
				TestSupport.settle(100);
				return w;
			}
			Thread.sleep(50);
		}
		fail("no dialog " + title);
		return null;
	}

	private static void click(Window w, String text) throws Exception {
		for (AbstractButton b : TestSupport.find(w, AbstractButton.class))
			if (text.equals(b.getText())) {
				TestSupport.onEdt(b::doClick);
				return;
			}
		fail("no " + text + " in " + w);
	}

	private static void type(Window w, String text) throws Exception {
		JTextField f = TestSupport.find(w, JTextField.class).get(0);
		TestSupport.onEdt(() -> f.setText(text));
	}

}
