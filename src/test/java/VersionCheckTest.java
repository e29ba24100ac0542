import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Help > Check For Updates against the stand-in version server (stubs/VersionServer), reached
 * through the sq.versionUrl setting: what ProgramVersion reports and which dialog the main window
 * shows for a newer version, the same version and an unreachable server.
 */
class VersionCheckTest {

	private static final String[] TITLES = { "New Version Available", "Version Check", "Check Failed" };

	/** Points the check at the server and forgets the address read earlier in this run. */
	private static void useServer(int port) throws Exception {
		System.setProperty("sq.versionUrl", "http://localhost:" + port + "/version.txt");
		TestSupport.setStatic(ProgramVersion.class, "haveWeReadWebsite", false);
	}

	/** Runs Check For Updates as the Help menu does and returns the title of the dialog it shows. */
	private static String checkForUpdatesDialog() throws Exception {
		dataFrame f = TestSupport.startProgram();
		SwingUtilities.invokeLater(f::checkForUpdates);
		for (int i = 0; i < 200; i++) {
			for (String t : TITLES) {
				Window w = TestSupport.findWindow(t);
				if (w != null) {
					TestSupport.onEdt(w::dispose);
					return t;
				}
			}
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	void newerVersionIsReported() throws Exception {
		int major = ProgramVersion.getMajorVersion() + 1;
		HttpServer server = VersionServer.start(0, "" + major, "0", "0", "Test release");
		try {
			useServer(server.getAddress().getPort());
			assertEquals("New Version Available", checkForUpdatesDialog());
			ProgramVersion pv = new ProgramVersion();
			assertTrue(pv.testNewerVersionExists());
			assertTrue(pv.getIsNewestVersionAccessible());
			assertEquals(major + ".0.0", ProgramVersion.getNewestVersionName());
			assertEquals("Test release", pv.getNewestComment());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void sameVersionIsCurrent() throws Exception {
		HttpServer server = VersionServer.start(0, "" + ProgramVersion.getMajorVersion(),
				"" + ProgramVersion.getMinorVersion(), "" + ProgramVersion.getSubVersion(), null);
		try {
			useServer(server.getAddress().getPort());
			assertEquals("Version Check", checkForUpdatesDialog());
			ProgramVersion pv = new ProgramVersion();
			assertFalse(pv.testNewerVersionExists());
			assertTrue(pv.getIsNewestVersionAccessible());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void unreachableServerFails() throws Exception {
		HttpServer server = VersionServer.start(0, "9", "9", "9", null);
		int port = server.getAddress().getPort();
		server.stop(0);
		useServer(port);
		assertEquals("Check Failed", checkForUpdatesDialog());
		ProgramVersion pv = new ProgramVersion();
		assertFalse(pv.testNewerVersionExists());
		assertFalse(pv.getIsNewestVersionAccessible());
	}
}
