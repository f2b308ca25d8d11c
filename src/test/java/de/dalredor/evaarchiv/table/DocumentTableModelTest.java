/*
 * Archives a document for patient 1009 straight into the store and reads it back through
 * GET_ARC_DOCUMENT. It changes the description and document type, saves with saveDocument and
 * reads the document again. Both changes must come back, and the archive file reference must stay
 * the same after an edit of an existing number.
 */
package de.dalredor.evaarchiv.table;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.dbobject.Document;

import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Speichern eines geänderten Dokuments (SET_ARC_DOCUMENT mit vorhandener Nummer) */
class DocumentTableModelTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void editedDocumentIsReadBack() throws Exception {
		int id = TestProgram.archiveDirectly("1009", 1, "Vor der Änderung");
		Document document = document("1009", id);
		String archiveFile = document.getArchiveFile();
		document.setDescription("Nach der Änderung");
		document.setDocTypeDbIndex(2);
		// 0 is the success status of the save request.
		assertEquals(0, DocumentTableModel.saveDocument(document));
		Document back = document("1009", id);
		assertEquals("Nach der Änderung", back.getDescription());
		assertEquals(2, back.getDocTypeDbIndex());
		assertEquals(archiveFile, back.getArchiveFile());
	}

	/** Dokument aus der Liste des Patienten (GET_ARC_DOCUMENT UCI^PNR) */
	static Document document(String pnr, int id) {
		Vector<String> reply = new Vector<>();
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^" + pnr));
		// Blank reply lines are skipped before parsing. A missing number fails the test with that
		// number.
		return reply.stream().filter(s -> !s.isEmpty()).map(Document::new).filter(d -> d.getDBIndex() == id).findFirst()
				.orElseThrow(() -> new AssertionError("Dokument " + id + " fehlt"));
	}
}
