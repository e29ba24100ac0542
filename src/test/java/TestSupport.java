import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the program the way dataSqueeze.main does, behind its licence check: the check's state is
 * put where a registered run would have it (SqPrefs' own static fields and stored settings), so no
 * key is made and the main code is not changed.
 */
final class TestSupport {

	private static dataFrame started;

	static {
		if (System.getProperty("java.util.prefs.userRoot") == null) {
			File prefs = new File(System.getProperty("java.io.tmpdir"), "sqtest-prefs");
			prefs.mkdirs();
			System.setProperty("java.util.prefs.userRoot", prefs.getAbsolutePath());
		}
		// the start's version check asks this machine, where nothing serves it, not the maker's site
		if (System.getProperty("sq.versionUrl") == null)
			System.setProperty("sq.versionUrl", "http://localhost:9/version.txt");
	}

	private TestSupport() {
	}

	static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** What a registered, already set-up run has: key accepted, agreement read, settings stored. */
	static void passLicenceCheck() throws Exception {
		Preferences p = Preferences.userRoot().node("dataSqueeze");
		p.putBoolean("Use_Defaults", false);
		p.putBoolean("Agreement_Read", true);
		p.flush();
		setStatic(SqPrefs.class, "alreadyStarted", true);
		setStatic(SqPrefs.class, "useDefaults", false);
		setStatic(SqPrefs.class, "accessMode", 3);
		setStatic(SqPrefs.class, "numLoc", Locale.US);
		setStatic(SqPrefs.class, "currentProgramVersion", new ProgramVersion());
	}

	/** Starts the program as dataSqueeze.main does (one per JVM) and returns its main window. */
	static synchronized dataFrame startProgram(String... args) throws Exception {
		if (started != null)
			return started;
		passLicenceCheck();
		Thread t = new Thread(() -> dataSqueeze.main(args), "dataSqueeze-main");
		t.setDaemon(true);
		t.start();
		started = waitForFrame(60000);
		if (started == null)
			throw new IllegalStateException("the main window did not open");
		return started;
	}

	static dataFrame waitForFrame(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		dataFrame[] found = new dataFrame[1];
		while (System.currentTimeMillis() < end) {
			// looked at on the event thread, which sees the window as the program built it
			onEdt(() -> {
				for (Frame f : Frame.getFrames())
					if (f instanceof dataFrame && f.isShowing() && ((dataFrame) f).getJMenuBar() != null)
						found[0] = (dataFrame) f;
			});
			if (found[0] != null)
				return found[0];
			Thread.sleep(100);
		}
		return null;
	}

	/** Runs r on the event thread and waits for it. */
	static void onEdt(Runnable r) throws Exception {
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeAndWait(r);
	}

	/** Waits until the program's polling and the event queue have handled what is pending. */
	static void settle(long millis) throws Exception {
		Thread.sleep(millis);
		onEdt(() -> { });
	}

	/** Every component of the type inside c, depth first. */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				found.addAll(find((Container) k, type));
		}
		return found;
	}

	/** The first component of the type inside c that p accepts, or null. */
	static <T> T find(Container c, Class<T> type, Predicate<T> p) {
		return find(c, type).stream().filter(p).findFirst().orElse(null);
	}

	/** The first showing window whose title is the given one, or null. */
	static Window findWindow(String title) {
		for (Window w : Window.getWindows()) {
			if (!w.isShowing())
				continue;
			if (w instanceof Frame && title.equals(((Frame) w).getTitle()))
				return w;
			if (w instanceof java.awt.Dialog && title.equals(((java.awt.Dialog) w).getTitle()))
				return w;
		}
		return null;
	}

	/** The main window's menu item whose text starts with the given text, or null. */
	static JMenuItem menuItem(dataFrame frame, String text) {
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++)
			for (Component m : frame.getJMenuBar().getMenu(i).getMenuComponents())
				if (m instanceof JMenuItem && ((JMenuItem) m).getText().startsWith(text))
					return (JMenuItem) m;
		return null;
	}

	/** Waits for the program's file dialog and picks the file in it. */
	static void chooseFile(File f) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					for (JFileChooser fc : find(w, JFileChooser.class)) {
						onEdt(() -> {
							fc.setSelectedFile(f);
							fc.approveSelection();
						});
						return;
					}
			Thread.sleep(100);
		}
		throw new IllegalStateException("no file dialog");
	}

	/** Clicks the button of that text inside c and waits for the program's poll to act on it. */
	static void click(Container c, String text) throws Exception {
		AbstractButton b = find(c, AbstractButton.class, x -> text.equals(x.getText()));
		if (b == null)
			throw new IllegalStateException("no button " + text);
		onEdt(b::doClick);
		settle(1000);
	}
}
