/*
 * Opens the sender management with F8 and exercises merging without saving. The first test waits
 * until more than one sender is loaded and expects the merge button to be enabled. The second adds
 * two senders straight to the store and opens the merge dialog. It picks one sender as the target,
 * marks the other for merging and confirms. It then expects the store to flag the merged sender
 * and the target picker to no longer list it. Buttons that open modal dialogs are clicked through
 * invokeLater so the test thread can answer those dialogs. The finally blocks close every opened
 * dialog and wait until it is hidden.
 */
package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import evaserver.Store;

import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Absender verwalten (F8), ohne zu speichern */
class SenderManagementDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	/** Zusammenführen richtet sich nach den aktiven Absendern, nicht nach den (wenigen) gelöschten */
	@Test
	void mergeIsOfferedWithTwoActiveSenders() throws Exception {
		TestUi.click(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		JDialog management = TestUi.dialog("Absender verwalten");
		JTable table = onEdt(() -> TestUi.all(management, JTable.class).get(0));
		// Rows arrive after the dialog appears, so the test waits for at least two senders before
		// it checks the merge button.
		await("Absender geladen", () -> table.getRowCount() > 1);
		try {
			assertTrue(onEdt(() -> TestUi.button(management, "Zusammenführen").isEnabled()));
		} finally {
			SwingUtilities.invokeLater(() -> TestUi.button(management, "Abbrechen").doClick(0));
			await("Verwaltung geschlossen", () -> !management.isShowing());
		}
	}

	/** Nach dem Zusammenführen bietet die Auswahl des Ziels den zusammengeführten Absender nicht mehr an */
	@Test
	void mergedSenderIsNoLongerOfferedAsTarget() throws Exception {
		// Sender records are caret-separated. The third field (index 2) starts as false, and the
		// assertion below expects it to read true once sender 97 is merged into 96.
		TestProgram.store().put(Store.Kind.SENDER, "96^Zielabsender Test^false^false");
		TestProgram.store().put(Store.Kind.SENDER, "97^Alter Absender Test^false^false");
		TestUi.click(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0));
		JDialog management = TestUi.dialog("Absender verwalten");
		// Waits for the new sender by its name, since the table fills after the dialog is shown.
		await("Absender geladen", () -> TestUi.row(TestUi.all(management, JTable.class).get(0), "Alter Absender Test") > -1);
		SwingUtilities.invokeLater(() -> TestUi.button(management, "Zusammenführen").doClick(0));
		JDialog merge = TestUi.dialog("Absender zusammenführen");
		String choose = "Sender auswählen, in den zusammengeführt wird";
		try {
			SwingUtilities.invokeLater(() -> TestUi.button(merge, choose).doClick(0));
			JDialog picker = TestUi.dialog("Absender auswählen");
			onEdt(() -> {
				select(picker, "Zielabsender Test");
				TestUi.button(picker, "Auswählen").doClick(0);
				return null;
			});
			onEdt(() -> {
				select(merge, "Alter Absender Test");
				// The button is looked up by its exact HTML label, including the line break and
				// shortcut text.
				TestUi.button(merge, "<html>Sender zum Zusammenführen markieren<br>Alt + E</html>").doClick(0);
				return null;
			});
			SwingUtilities.invokeLater(() -> TestUi.button(merge, "Zusammenführen").doClick(0));
			// The merge asks for confirmation, which must be answered with Ja before anything
			// changes.
			TestUi.answer("EVA Archiv - Absender zusammenführen", "Ja");
			// An empty second table in the merge dialog is taken as the sign that the merge has
			// finished.
			await("zusammengeführt", () -> TestUi.all(merge, JTable.class).get(1).getRowCount() == 0);
			assertEquals("true", TestProgram.store().get(Store.Kind.SENDER, 97)[2]);
			SwingUtilities.invokeLater(() -> TestUi.button(merge, choose).doClick(0));
			JDialog again = TestUi.dialog("Absender auswählen");
			// TestUi.row gives -1 when the name is absent. The row is read before cancelling, and
			// the assertion comes after the picker is closed, so a failure does not leave the
			// picker open.
			int offered = onEdt(() -> TestUi.row(TestUi.all(again, JTable.class).get(0), "Alter Absender Test"));
			TestUi.click(again, "Abbrechen");
			assertEquals(-1, offered);
		} finally {
			SwingUtilities.invokeLater(() -> TestUi.button(merge, "Schließen").doClick(0));
			await("Zusammenführen geschlossen", () -> !merge.isShowing());
			SwingUtilities.invokeLater(() -> TestUi.button(management, "Abbrechen").doClick(0));
			await("Verwaltung geschlossen", () -> !management.isShowing());
		}
	}

	/** Wählt in der ersten Tabelle des Dialogs die Zeile mit dem Namen */
	private static void select(JDialog dialog, String name) {
		JTable table = TestUi.all(dialog, JTable.class).get(0);
		// If the name is absent, row is -1 and setRowSelectionInterval throws, which fails the
		// test at the step that could not find its sender.
		int row = TestUi.row(table, name);
		table.setRowSelectionInterval(row, row);
	}
}
