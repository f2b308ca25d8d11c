/*
 * Checks the commands the program sends and receives over the EVA coupling against the server that
 * TestProgram starts. All tests share one running program, started in start(), so they also share
 * its Globals state: the sender and doc type caches, the connector and the current patient. The
 * second-start test puts the patient back in a finally block. Commands go through execute(), which
 * hands a UCI and a command string to Globals.evaConnector. Records are embedded in a quoted
 * argument only after MumpsHelper escapes their quotation marks, and replies are judged by their
 * first character or by the value a W command writes.
 */
package de.dalredor.evaarchiv;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.EVAJavaCouplingInterface.EVADirectListener;
import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.util.Misc;

import evaserver.Store;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Die Kopplung (EVAConnector, Dienst EVADIRECT) mit den Befehlen, die das Programm sendet und empfängt */
class CouplingTest {

	@BeforeAll
	static void start() throws Exception {
		// program() does its work only while Globals.evaArchiv is null, so every test class in the
		// JVM gets the same program and server.
		TestProgram.program();
	}

	@Test
	void licenceCheckGivesDemoMode() {
		assertNotNull(Globals.evaConnector.getEVADirect());
		// The flag is read straight after startup, so the connection made by Main must already be
		// up.
		assertTrue(Globals.serverIsOnline);
		assertTrue(Globals.isDemoMode);
		assertFalse(Misc.isLicenseActive(Misc.License.EPA));
	}

	@Test
	void docTypeSavedLikeTheDialogIsListed() throws Exception {
		// wie DocTypeManagementDialog.setDocTypesOnServer, mit Anführungszeichen im Namen
		DocType docType = new DocType("90^Kopplung \"Test\"^false^false^3^false^^false");
		// The name holds double quotes, and escaping keeps them inside the quoted argument of
		// SET2^ARCHIV04. A reply starting with "2" counts as failure.
		assertFalse(execute(Globals.UCI, "D SET2^ARCHIV04(\"" + MumpsHelper.escapeQuotationMarks(docType.toString()) + "\")").startsWith("2"));
		// The command went past the program, so its cache only sees type 90 after this reload.
		Globals.docTypeHashMap.reload(Globals.serverConnect);
		// The inner quotes come back unchanged, which shows the escaped record survived the round
		// trip.
		assertEquals("Kopplung \"Test\"", Globals.docTypeHashMap.get(90).getName());
	}

	@Test
	void reloadSenderCommandReachesTheProgramsListener() throws Exception {
		saveSender(new Sender(90, "Absender über die Kopplung", false, false));
		// saveSender writes only on the server. The cache still lacks 90 here, so its later
		// appearance can only come from the listener's reload.
		assertNull(Globals.senderHashMap.get(90));
		// wie SenderManagementDialog, aber von einem anderen Programm (andere Zufallskennung)
		Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIV^RELOAD_SENDER^^^^fremd");
		// await checks on the EDT every 100 ms for up to 20 s.
		TestProgram.await("Absender neu geladen", () -> Globals.senderHashMap.get(90) != null);
	}

	@Test
	void mergedSendersMoveTheirDocuments() throws Exception {
		saveSender(new Sender(92, "Zielabsender", false, false));
		saveSender(new Sender(93, "Alter Absender", false, false));
		int id = TestProgram.archiveDirectly("1002", 1, "Brief des alten Absenders");
		// archiveDirectly stores -1 as the sender, so the field is set to 93 in the store to give
		// the merge something to move.
		TestProgram.store().setField(Store.Kind.DOCUMENT, id, Store.DOC_SENDER, "93");
		// wie SenderMergeDialog
		assertEquals("1", execute("EVA", "W $$MergeSenders^ARCHIV06(\"93\",92)"));
		assertEquals("92", TestProgram.store().get(Store.Kind.DOCUMENT, id)[Store.DOC_SENDER]);
		Globals.senderHashMap.reload(Globals.serverConnect);
		// After the merge the old sender is still in the reloaded map, but it is marked deleted
		// rather than removed.
		assertTrue(Globals.senderHashMap.get(93).isDeleted());
	}

	@Test
	void documentDeletedLikeTheExhaustedDocumentDialog() throws Exception {
		int id = TestProgram.archiveDirectly("1009", 5, "Abgelaufene Überweisung");
		// The arguments are the document number, the archivist's acronym and the user's DB index.
		String kill = "D KILLDOC^ARCHIV09(" + id + ",\"" + Globals.archivist.getAcronym() + "\",\"" + Globals.user.getDBIndex() + "\")";
		assertTrue(execute(Globals.UCI, kill).startsWith("0"));
		Vector<String> reply = new Vector<>();
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^1009"));
		// The prefix includes the caret, so document 12 would not match a line for document 123.
		assertTrue(reply.stream().noneMatch(s -> s.startsWith(id + "^")));
		// Killing the same document a second time gives a reply starting with "1" instead of "0".
		assertTrue(execute(Globals.UCI, kill).startsWith("1"));
	}

	@Test
	void unknownRoutineAndOsCommandFail() {
		// An unknown routine surfaces as MumpsExecuteException, not as reply text.
		assertThrows(MumpsExecuteException.class, () -> execute("EVA", "D NIX^NIRGENDS"));
		// wie ExportDocumentDialog (PDF in Bilder umwandeln auf dem Server)
		assertThrows(MumpsExecuteException.class, () -> execute("EVA", "S result=\"\",resultCode=$$EJCX^OS(\"EPA3 convert-to-images 'a' 'b'\",120,.result)"
				+ " D SETVAL^UTIL1($NA(^TMP(\"KOPPLUNG\")),resultCode_$C(31))"));
	}

	@Test
	void secondStartForwardsFreshCommandFileAndExitsWith2() throws Exception {
		Patient before = Globals.patient;
		File cmd = new File(Constants.PAT_COMMAND_FILE_NAME);
		Files.writeString(cmd.toPath(), "ARCHIV^EVA^1006", StandardCharsets.ISO_8859_1);
		// The same port is passed twice, just as program() passes it to Main.
		String port = String.valueOf(TestProgram.server().getPort());
		// Zweiter Start in einer eigenen JVM im selben Arbeitsverzeichnis: dieses Programm hält die Sperrdatei
		Process starter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"), "-cp", System.getProperty("java.class.path"),
				Starter.class.getName(), "127.0.0.1", port, port, TestProgram.EIO, "false").redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
		try {
			// waitFor returns false if the process is still running after 60 s.
			assertTrue(starter.waitFor(60, TimeUnit.SECONDS));
			assertEquals(2, starter.exitValue());
			// The second start consumes the command file.
			assertFalse(cmd.exists());
			// The running program switches to patient 1006, so the file's command was forwarded to
			// it.
			TestProgram.await("Patient der Kommando-Datei", () -> "1006".equals(Globals.patient.nummer));
		} finally {
			starter.destroy();
			// The earlier patient is restored on the EDT so that later tests start from the same
			// patient.
			TestProgram.onEdt(() -> Globals.changePatient(before, true, false, "", false));
		}
	}

	@Test
	void serverMessagesReachTheUser() throws Exception {
		// wie die Kopplung sie dem Listener zustellt, den das Programm angemeldet hat
		Field field = Globals.class.getDeclaredField("evaDirectListener");
		field.setAccessible(true);
		// The field is static, so get takes null as its instance.
		EVADirectListener listener = (EVADirectListener) field.get(null);
		listener.showMessage("Datensicherung um 22 Uhr");
		assertEquals("Datensicherung um 22 Uhr", shownMessage());
		listener.informAboutShutdown();
		assertTrue(shownMessage().startsWith("Der EVA-Server fährt herunter"));
	}

	/** Text der Nachricht vom Server, die dann mit OK geschlossen wird */
	private static String shownMessage() throws Exception {
		// The dialog opens asynchronously, so dialog() waits until it is showing.
		JDialog dialog = TestUi.dialog("Nachricht vom EVA-Server");
		String message = TestProgram.onEdt(() -> String.valueOf(TestUi.find(dialog, JOptionPane.class, p -> true).getMessage()));
		// answer waits until the dialog is closed, so the next call finds a new dialog rather than
		// this one.
		TestUi.answer("Nachricht vom EVA-Server", "OK");
		return message;
	}

	private static String execute(String uci, String cmd) throws Exception {
		return Globals.evaConnector.executeCommand(uci, cmd);
	}

	/** wie SenderManagementDialog */
	private static void saveSender(Sender sender) throws Exception {
		// A reply starting with "2" counts as failure, as in the doc type test.
		assertFalse(execute(Globals.UCI, "D SET2^ARCHIV06(\"" + MumpsHelper.escapeQuotationMarks(sender.toString()) + "\")").startsWith("2"));
	}
}
