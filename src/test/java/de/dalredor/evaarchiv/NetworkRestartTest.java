/*
 * Tests the two paths that rebuild the program's server connection. In the first, the settings
 * dialog detects and saves a different screen number (EIO). In the second, a new DBEventThread
 * heartbeat loses the server and reconnects once it returns. Both change shared global state (user
 * preferences, serverPort1, dbEventThread, serverConnect) and restore it in finally blocks, so the
 * other tests in the JVM still reach the main server.
 */
package de.dalredor.evaarchiv;

import static de.dalredor.evaarchiv.TestProgram.await;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.threads.DBEventThread;

import evaserver.EvaServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Neustart des Netzwerks: nach geänderter Bildschirmnummer im Einstellungsdialog und im Herzschlag des DBEventThread */
class NetworkRestartTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void detectedEioIsSavedAndRestartsTheNetwork() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// The preference node is exported to bytes so that the finally block can restore it
		// exactly.
		Constants.USER_PREFS.exportNode(saved);
		// Gespeichert sind dieser Rechner mit dem Ersatz-Server und eine fremde Bildschirmnummer
		Constants.USER_PREFS.put("server_ip", "127.0.0.1");
		Constants.USER_PREFS.putInt("server_port_1", Globals.serverPort1);
		Constants.USER_PREFS.putInt("server_port_2", Globals.serverPort2);
		// A saved EIO of 999 differs from TestProgram.EIO (301), so automatic detection has a
		// value to replace.
		Constants.USER_PREFS.put("eva_eio", "999");
		ServerConnect before = Globals.serverConnect;
		try {
			JMenuItem settings = TestProgram.onEdt(() -> TestUi.find(Globals.evaArchiv.getJMenuBar().getMenu(0).getPopupMenu(), JMenuItem.class,
					i -> "Einstellungen".equals(i.getText())));
			// invokeLater is used because the dialog is modal, and a click through invokeAndWait
			// would block the test thread until the dialog closed.
			SwingUtilities.invokeLater(() -> settings.doClick(0));
			JDialog dialog = TestUi.dialog("Einstellungen");
			SwingUtilities.invokeLater(() -> TestUi.button(dialog, "Automatisch ermitteln ...").doClick(0));
			TestUi.answer("Einstellungen", "OK");
			assertEquals(TestProgram.EIO, Constants.USER_PREFS.get("eva_eio", ""));
			// A new ServerConnect object shows that the network was restarted.
			assertNotSame(before, Globals.serverConnect);
			assertTrue(Globals.serverIsOnline);
		} finally {
			// Clearing first removes keys that were added during the test and do not exist in the
			// export.
			Constants.USER_PREFS.clear();
			Preferences.importPreferences(new ByteArrayInputStream(saved.toByteArray()));
		}
	}

	@Test
	void heartbeatShowsJobCountAndReconnectsWhenTheServerIsBack() throws Exception {
		int port;
		// Port 0 picks a free loopback port. The socket closes at the end of the try block, so
		// nothing listens on that port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		int mainPort = Globals.serverPort1;
		ServerConnect before = Globals.serverConnect;
		// Ein Herzschlag gegen einen Server, der gerade nicht läuft
		restartHeartbeat(port);
		try {
			// With no server on the port, the heartbeat marks the label's tooltip as interrupted.
			await("getrennt", () -> EvaArchiv.dbInfoLabel.getToolTipText().contains("unterbrochen"));
			// Der Server kommt mit demselben Archiv zurück
			String jobs = String.valueOf(TestProgram.store().getLastDocumentIndex());
			Properties settings = new Properties();
			settings.setProperty("port", String.valueOf(port));
			settings.setProperty("baseDir", TestProgram.store().getBaseDir().getPath());
			settings.setProperty("dataDir", TestProgram.store().getDataDir().getPath());
			// The new server uses the same port and the same base and data directories, so it
			// serves the same archive.
			EvaServer.start(settings);
			// Der Herzschlag fragt alle 30 s
			Thread.sleep(25_000);
			await("wieder verbunden", () -> jobs.equals(EvaArchiv.dbInfoLabel.getText()) && Globals.serverConnect != before);
		} finally {
			restartHeartbeat(mainPort);
			// Returning to the main port alone does not replace serverConnect, so the network is
			// started again here.
			Globals.startNetwork();
		}
	}

	/** Neuer DBEventThread wie nach einer Änderung im Einstellungsdialog */
	private static void restartHeartbeat(int port) {
		// The old thread is interrupted so that two heartbeats do not run at once.
		Globals.dbEventThread.interrupt();
		// The port is set before the new thread is created and started.
		Globals.serverPort1 = port;
		Globals.dbEventThread = new DBEventThread();
		Globals.dbEventThread.start();
	}
}
