import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Window;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

/** Without a key the start stops at the activation dialog and the main window never shows. */
class LicenceCheckTest {

	@Test
	void aStartWithoutAKeyStaysBehindTheActivationDialog() throws Exception {
		// settings stored, agreement read, but no access key: only the check's own state is left as
		// a new user has it
		Preferences p = Preferences.userRoot().node("dataSqueeze");
		p.putBoolean("Use_Defaults", false);
		p.putBoolean("Agreement_Read", true);
		p.remove("Access_Key");
		p.flush();
		TestSupport.setStatic(SqPrefs.class, "alreadyStarted", true);
		TestSupport.setStatic(SqPrefs.class, "useDefaults", false);
		TestSupport.setStatic(SqPrefs.class, "numLoc", java.util.Locale.US);
		Thread t = new Thread(() -> dataSqueeze.main(new String[0]));
		t.setDaemon(true);
		t.start();
		Window dialog = null;
		long end = System.currentTimeMillis() + 60000;
		while (dialog == null && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			dialog = TestSupport.findWindow("Activation");
		}
		assertNotNull(dialog, "the activation dialog asks for a key");
		Thread.sleep(1000);
		assertNull(TestSupport.waitForFrame(100), "the main window is not shown");
		assertFalse(t.getState() == Thread.State.TERMINATED);
	}
}
