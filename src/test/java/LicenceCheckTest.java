/*
 * Clears the program's stored preferences, starts its main method on a separate thread, and polls
 * the showing dialogs every 300 ms for up to a minute, recording each new title in the order seen
 * and clicking OK, Next or Finish to move on, until one titled Activation appears. The checks then
 * need Number Format first, Activation reached, no main frame afterwards and the start thread
 * still running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A first start by a user with no key: the settings dialogs run, then the start stops at the
 * activation dialog and the main window never shows.
 */
class LicenceCheckTest {

	private static AbstractButton button(Container c, String... names) {
		// Only a showing, enabled button counts, so a hidden or greyed button is never clicked.
		return TestSupport.find(c, AbstractButton.class,
				b -> b.isShowing() && b.isEnabled() && List.of(names).contains(b.getText()));
	}

	@Test
	void aFirstStartWithoutAKeyStopsAtTheActivationDialog() throws Exception {
		// Removing the node and flushing makes this run look like a first start with no saved
		// settings or key.
		Preferences.userRoot().node("dataSqueeze").removeNode();
		Preferences.userRoot().flush();
		Thread t = new Thread(() -> dataSqueeze.main(new String[0]));
		// Daemon, because the thread stays blocked at the activation dialog and must not keep the
		// JVM from exiting.
		t.setDaemon(true);
		t.start();
		List<String> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 60000;
		while (!seen.contains("Activation") && System.currentTimeMillis() < end) {
			Thread.sleep(300);
			for (Window w : Window.getWindows()) {
				if (!w.isShowing() || !(w instanceof Dialog))
					continue;
				String title = ((Dialog) w).getTitle();
				if (!seen.contains(title))
					seen.add(title);
				// The Activation dialog is left unclicked; the while condition then ends the
				// polling.
				if (title.equals("Activation"))
					break;
				AbstractButton b = button(w, "OK", "Next", "Finish");
				if (b != null)
					SwingUtilities.invokeAndWait(b::doClick);
			}
		}
		assertEquals("Number Format", seen.get(0), seen.toString());
		assertTrue(seen.contains("Activation"), "the activation dialog asks for a key: " + seen);
		Thread.sleep(1000);
		assertNull(TestSupport.waitForFrame(100), "the main window is not shown");
		// Still alive means main has not returned past the activation step.
		assertTrue(t.isAlive());
	}
}
