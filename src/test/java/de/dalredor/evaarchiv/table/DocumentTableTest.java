/*
 * Checks the main window's document table using patient 1007's three documents and a lab report
 * for patient 1011. The setup archives three documents and backdates them by 100, 10 and 50 days.
 * Sorted by date with the newest first, the table therefore shows recent, middle, old. The first
 * test preselects the middle document, moves the selection, re-sorts by description and expects
 * the same document to stay selected. It then sorts by date again and acknowledges the message
 * from the mail action. The second test preselects the lab report, releases the space key and
 * expects the store to record it as read.
 */
package de.dalredor.evaarchiv.table;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.gui.EvaArchiv;

import evaserver.Store;

import java.awt.event.KeyEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Die Dokumententabelle des Hauptfensters: Sortierung, Auswahl und Lesebestätigung (Patienten 1007, 1011) */
class DocumentTableTest {

	/**
	 * Database indexes of the three backdated documents, set once in start.
	 */
	private static int old, recent, middle;

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
		old = archive("Befund alt", 100);
		recent = archive("Befund neu", 10);
		middle = archive("Befund mittel", 50);
	}

	private static int archive(String description, int daysAgo) throws Exception {
		int dbIndex = TestProgram.archiveDirectly("1007", 1, description);
		// Keeps the part of the horolog value before the comma and sets the part after it to 0.
		TestProgram.store().setField(Store.Kind.DOCUMENT, dbIndex, Store.DOC_DATE,
				Store.horolog(LocalDate.now().minusDays(daysAgo).atStartOfDay()).split(",")[0] + ",0");
		return dbIndex;
	}

	@Test
	void sortedByDateTheSelectionStaysOnItsDocument() throws Exception {
		DocumentTable table = EvaArchiv.documentTable;
		// Wie ARCHIVD aus EVA: Patient mit vorgewähltem Dokument
		TestProgram.onEdt(() -> {
			Vector<String> reply = new Vector<>();
			Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_PAT_OBJECT, "EVA 1007");
			Globals.changePatientPlusDocument(new Patient(reply.firstElement()), true, middle, "", false);
			return null;
		});
		// Three rows with one selected means the table has loaded and the preselection has been
		// applied.
		TestProgram.await("Dokument vorgewählt", () -> table.getRowCount() == 3 && table.getSelectedRowCount() == 1);
		// Neueste zuerst: neu, mittel, alt
		TestProgram.onEdt(() -> {
			// Newest first puts middle (50 days ago) at row 1, between recent (10 days) and old
			// (100 days).
			assertEquals(1, table.getSelectedRow());
			assertEquals(List.of(middle), dbIndexes(table.getSelectedDocuments()));
			// Column 3 of the view holds the description.
			assertEquals("Befund mittel", table.getValueAt(1, 3));
			// Moves the selection from row 1 to row 2, the oldest document.
			table.selectNextRow();
			assertEquals(List.of(old), dbIndexes(table.getSelectedDocuments()));
			// Nach Beschreibung sortiert bleibt dasselbe Dokument ausgewählt
			table.sortColumn("Beschreibung", true, true);
			assertEquals(0, table.getSelectedRow());
			assertEquals(List.of(old), dbIndexes(table.getSelectedDocuments()));
			table.sortColumn("Datum", true, false);
			return null;
		});
		// E-Mail: das Dokument wird exportiert, dann meldet das Programm die nicht aktive Funktion
		SwingUtilities.invokeLater(() -> EvaArchiv.evaMailAction.actionPerformed(null));
		TestUi.answer("EVA-Mail nicht aktiv", "OK");
	}

	@Test
	void spaceMarksTheSelectedDocumentRead() throws Exception {
		// Laborbefund: Dokumentart mit Lesebestätigung
		int labReport = TestProgram.archiveDirectly("1011", 2, "Laborwerte");
		DocumentTable table = EvaArchiv.documentTable;
		TestProgram.onEdt(() -> {
			Vector<String> reply = new Vector<>();
			Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_PAT_OBJECT, "EVA 1011");
			Globals.changePatientPlusDocument(new Patient(reply.firstElement()), true, labReport, "", false);
			return null;
		});
		TestProgram.await("Laborbefund vorgewählt", () -> dbIndexes(table.getSelectedDocuments()).equals(List.of(labReport)));
		TestProgram.onEdt(() -> {
			// Only a KEY_RELEASED event is sent, so the table must act on the release of the space
			// key.
			table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' '));
			return null;
		});
		// The read field is empty until the document is marked, so any non-empty value counts as
		// marked.
		TestProgram.await("als gelesen gespeichert", () -> !TestProgram.store().get(Store.Kind.DOCUMENT, labReport)[Store.DOC_READ].isEmpty());
	}

	private static List<Integer> dbIndexes(List<Document> documents) {
		// Returns the indexes in selection order, which the List.of comparisons depend on.
		return documents.stream().map(Document::getDBIndex).toList();
	}
}
