/*
 * Checks that quitting asks for confirmation only when the user quits. The setup switches the
 * ask-before-shutdown preference on. The first test clicks the Alt+F4 menu item, answers Nein and
 * expects the main frame to still be showing. The second calls disableFrame from a plain thread
 * and expects true within ten seconds. A timeout means a question appeared, which is answered Nein
 * before the test fails. The finally block re-enables mode switching and the frame, so later tests
 * find it usable.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Beenden: Rückfrage nur, wenn der Benutzer beendet, nicht beim Befehl ARCHIV^SSD des Servers */
class ShutDownTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
		Constants.USER_PREFS.putBoolean("ask_before_shutdown", true);
	}

	@Test
	void userIsAskedBeforeExit() throws Exception {
		// Queued because the click opens a modal question that holds the event thread until it is
		// answered.
		SwingUtilities.invokeLater(() -> TestUi.menuItem(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK)).doClick(0));
		TestUi.answer("Bestätigung erforderlich", "Nein");
		assertTrue(TestProgram.onEdt(() -> Globals.evaArchiv.isShowing()));
	}

	@Test
	void serverShutDownClosesTheFrameWithoutQuestion() throws Exception {
		// wie Globals.shutDown(0) auf dem Zustellthread der Kopplung
		FutureTask<Boolean> disable = new FutureTask<>(() -> Globals.evaArchiv.disableFrame());
		// Runs off the event thread, as a server command would. The FutureTask lets the test wait
		// with a timeout instead of hanging on an unanswered question.
		new Thread(disable).start();
		try {
			assertTrue(disable.get(10, TimeUnit.SECONDS));
		} catch (TimeoutException e) {
			TestUi.answer("Bestätigung erforderlich", "Nein");
			fail("Rückfrage beim Beenden durch den Server");
		} finally {
			EvaArchiv.switchModeAllowed = true;
			TestProgram.onEdt(() -> {
				Globals.evaArchiv.enableFrame();
				return null;
			});
		}
	}
}
