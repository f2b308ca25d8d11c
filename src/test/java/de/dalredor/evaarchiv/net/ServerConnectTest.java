/*
 * Sends requests through the program's server connection to the replacement server, the way the
 * program does, and checks status codes and replies. sendRequest returns 0 on success and 9 for an
 * error reply. It fills a Vector whose non-empty lines parse into objects. One test writes an ISO
 * file, sets its status as the management dialog does and reads it back. Another opens a
 * connection from an interrupted thread.
 */
package de.dalredor.evaarchiv.net;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.dbobject.IsoImage;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Anfragen über ServerConnect an den Ersatz-Server, wie das Programm sie stellt */
class ServerConnectTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void errorReplyGivesStatus9() {
		// Antwort "9 ...": ungültige Dokumentanfrage bzw. Änderung eines unbekannten Dokuments
		Vector<String> reply = new Vector<>();
		// Non-numeric fields give 9. An update of document 999999, which does not exist, also
		// gives 9. A valid request still returns 0 afterwards, so the errors leave the connection
		// usable.
		assertEquals(9, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^x^y"));
		// A null reply is passed where no answer lines are read.
		assertEquals(9, Globals.serverConnect.sendRequest(null, Constants.CLI_REQUEST.SET_ARC_DOCUMENT, "999999^EVA^1002^1^1^60000,0^-1"));
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_JOB_NUM, ""));
	}

	@Test
	void isoImageStatusSetLikeTheDialogIsReadBack() throws Exception {
		// An ISO file named 4711 in the ISO directory is listed with index 4711 and status 0.
		Files.write(new File(TestProgram.store().getIsoDir(), "4711.iso").toPath(), new byte[2048]);
		assertEquals(0, isoImage(4711).getStatus());
		// Anfrage wie IsoImageManagementDialog.setStatus: Nummer^Status^Benutzer^Kürzel
		assertEquals(0, Globals.serverConnect.sendRequest(null, Constants.CLI_REQUEST.SET_ARC_ISO_IMAGE, "4711^1^301^DR"));
		assertEquals(1, isoImage(4711).getStatus());
	}

	@Test
	void interruptedCallerGetsAnEmptyReplyAndKeepsTheInterrupt() {
		// z. B. ein abgebrochener Hintergrund-Job, der noch eine Verbindung aufbaut
		Thread.currentThread().interrupt();
		ServerConnect serverConnect = new ServerConnect(Constants.LOGGER, Globals.EIO, Globals.serverIP, Globals.serverPort1, 5000);
		// interrupted() both checks and clears the flag, so the test thread is not left
		// interrupted for later tests.
		assertTrue(Thread.interrupted());
		assertEquals("", serverConnect.getServerString());
	}

	private static IsoImage isoImage(int id) {
		Vector<String> reply = new Vector<>();
		// The "*" argument lists all ISO images. Blank lines are skipped before parsing, and a
		// missing index becomes a test failure that names the number.
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_ISO_IMAGE, "*"));
		return reply.stream().filter(s -> !s.isEmpty()).map(IsoImage::new).filter(i -> i.getDBIndex() == id).findFirst()
				.orElseThrow(() -> new AssertionError("ISO-Abbild " + id + " fehlt"));
	}
}
