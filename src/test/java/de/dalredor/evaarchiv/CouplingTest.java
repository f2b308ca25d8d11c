package de.dalredor.evaarchiv;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.util.Misc;

import evaserver.Store;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Die Kopplung (EVAConnector, Dienst EVADIRECT) mit den Befehlen, die das Programm sendet */
class CouplingTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void licenceCheckGivesDemoMode() {
		assertNotNull(Globals.evaConnector.getEVADirect());
		assertTrue(Globals.serverIsOnline);
		assertTrue(Globals.isDemoMode);
		assertFalse(Misc.isLicenseActive(Misc.License.EPA));
	}

	@Test
	void docTypeSavedLikeTheDialogIsListed() throws Exception {
		// wie DocTypeManagementDialog.setDocTypesOnServer, mit Anführungszeichen im Namen
		DocType docType = new DocType("90^Kopplung \"Test\"^false^false^3^false^^false");
		assertFalse(execute(Globals.UCI, "D SET2^ARCHIV04(\"" + MumpsHelper.escapeQuotationMarks(docType.toString()) + "\")").startsWith("2"));
		Globals.docTypeHashMap.reload(Globals.serverConnect);
		assertEquals("Kopplung \"Test\"", Globals.docTypeHashMap.get(90).getName());
	}

	@Test
	void reloadSenderCommandReachesTheProgramsListener() throws Exception {
		saveSender(new Sender(90, "Absender über die Kopplung", false, false));
		assertNull(Globals.senderHashMap.get(90));
		// wie SenderManagementDialog, aber von einem anderen Programm (andere Zufallskennung)
		Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIV^RELOAD_SENDER^^^^fremd");
		TestProgram.await("Absender neu geladen", () -> Globals.senderHashMap.get(90) != null);
	}

	@Test
	void mergedSendersMoveTheirDocuments() throws Exception {
		saveSender(new Sender(92, "Zielabsender", false, false));
		saveSender(new Sender(93, "Alter Absender", false, false));
		int id = TestProgram.archiveDirectly("1002", 1, "Brief des alten Absenders");
		TestProgram.store().setField(Store.Kind.DOCUMENT, id, Store.DOC_SENDER, "93");
		// wie SenderMergeDialog
		assertEquals("1", execute("EVA", "W $$MergeSenders^ARCHIV06(\"93\",92)"));
		assertEquals("92", TestProgram.store().get(Store.Kind.DOCUMENT, id)[Store.DOC_SENDER]);
		Globals.senderHashMap.reload(Globals.serverConnect);
		assertTrue(Globals.senderHashMap.get(93).isDeleted());
	}

	@Test
	void documentDeletedLikeTheExhaustedDocumentDialog() throws Exception {
		int id = TestProgram.archiveDirectly("1009", 5, "Abgelaufene Überweisung");
		String kill = "D KILLDOC^ARCHIV09(" + id + ",\"" + Globals.archivist.getAcronym() + "\",\"" + Globals.user.getDBIndex() + "\")";
		assertTrue(execute(Globals.UCI, kill).startsWith("0"));
		Vector<String> reply = new Vector<>();
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^1009"));
		assertTrue(reply.stream().noneMatch(s -> s.startsWith(id + "^")));
		assertTrue(execute(Globals.UCI, kill).startsWith("1"));
	}

	@Test
	void unknownRoutineAndOsCommandFail() {
		assertThrows(MumpsExecuteException.class, () -> execute("EVA", "D NIX^NIRGENDS"));
		// wie ExportDocumentDialog (PDF in Bilder umwandeln auf dem Server)
		assertThrows(MumpsExecuteException.class, () -> execute("EVA", "S result=\"\",resultCode=$$EJCX^OS(\"EPA3 convert-to-images 'a' 'b'\",120,.result)"
				+ " D SETVAL^UTIL1($NA(^TMP(\"KOPPLUNG\")),resultCode_$C(31))"));
	}

	private static String execute(String uci, String cmd) throws Exception {
		return Globals.evaConnector.executeCommand(uci, cmd);
	}

	/** wie SenderManagementDialog */
	private static void saveSender(Sender sender) throws Exception {
		assertFalse(execute(Globals.UCI, "D SET2^ARCHIV06(\"" + MumpsHelper.escapeQuotationMarks(sender.toString()) + "\")").startsWith("2"));
	}
}
