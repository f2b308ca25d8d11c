/*
 * Archives two documents for patient 1009: one of a type kept for one year and one of a type kept
 * for ten. Both are backdated to two years ago in the store. A search in ExhaustedDocumentDialog
 * must then list only the document whose retention has run out. The dialog is shown through
 * enableDialog, searched, and closed in finally, after which the test waits until it is gone.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import evaserver.Store;

import java.awt.Dimension;
import java.time.LocalDateTime;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Suche nach Dokumenten mit abgelaufener Aufbewahrungsfrist (GET_ARC_DOCUMENT UCI^#) */
class ExhaustedDocumentDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void findsDocumentsPastTheirDocTypesRetention() throws Exception {
		// Store.horolog yields the date in the store's own format, which setField then writes as
		// the document date.
		String twoYearsAgo = Store.horolog(LocalDateTime.now().minusYears(2));
		// Überweisung: 1 Jahr aufbewahren, Arztbrief: 10 Jahre
		int expired = TestProgram.archiveDirectly("1009", 5, "Überweisung mit abgelaufener Frist");
		int kept = TestProgram.archiveDirectly("1009", 1, "Arztbrief mit laufender Frist");
		for (int id : new int[] { expired, kept }) {
			// Both documents get the same date, so only the retention of their type decides the
			// result: two years exceeds one year but not ten.
			TestProgram.store().setField(Store.Kind.DOCUMENT, id, Store.DOC_DATE, twoYearsAgo);
		}
		ExhaustedDocumentDialog dialog = TestProgram.onEdt(() -> ExhaustedDocumentDialog.getInstance(new Dimension(900, 600)));
		// enableDialog is queued instead of run through onEdt, so this thread does not wait on it
		// and polls isShowing instead.
		SwingUtilities.invokeLater(dialog::enableDialog);
		try {
			TestProgram.await("Dialog offen", dialog::isShowing);
			TestProgram.onEdt(() -> { TestUi.button(dialog, "Dokumente suchen").doClick(); return null; });
			JTable table = TestProgram.onEdt(() -> TestUi.all(dialog, JTable.class).get(0));
			// The search ends asynchronously; the button text 'Dokumente suchen' together with the
			// expired document's row marks its end.
			TestProgram.await("Suche beendet", () -> TestUi.all(dialog, AbstractButton.class).stream().anyMatch(b -> "Dokumente suchen".equals(b.getText()))
					&& TestUi.row(table, "Überweisung mit abgelaufener Frist") >= 0);
			assertEquals(-1, TestProgram.onEdt(() -> TestUi.row(table, "Arztbrief mit laufender Frist")));
		} finally {
			// Closing in finally keeps the dialog from staying open when an assertion fails.
			TestUi.close(dialog);
		}
		TestProgram.await("Dialog geschlossen", () -> !dialog.isShowing());
	}
}
