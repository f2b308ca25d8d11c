/*
 * Opens document type management with F7, adds a type through the nested DocTypeDialog, checks the
 * list and the apply button, then cancels and declines the confirmation. docTypeDialog scans all
 * windows for a showing DocTypeDialog. The test polls it because that dialog only appears after
 * the queued 'Hinzufügen' click.
 */
package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import java.awt.Window;
import java.awt.event.KeyEvent;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dokumentarten verwalten (F7), ohne zu speichern */
class DocTypeManagementDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	/** Eine neue Dokumentart erscheint in der sortierten Liste und kann übernommen werden */
	@Test
	void newDocTypeIsListedAndMarksTheDialogChanged() throws Exception {
		TestUi.click(KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0));
		JDialog management = TestUi.dialog("Dokumentarten verwalten");
		JTable table = onEdt(() -> TestUi.all(management, JTable.class).get(0));
		// Rows arrive after the dialog is shown, so the test waits for at least one before adding
		// a new type.
		await("Dokumentarten geladen", () -> table.getRowCount() > 0);
		// The click is queued rather than run through onEdt so this thread can go on to look for
		// the dialog it opens.
		SwingUtilities.invokeLater(() -> TestUi.button(management, "Hinzufügen").doClick(0));
		await("Dialog der neuen Dokumentart", () -> docTypeDialog() != null);
		JDialog docType = onEdt(DocTypeManagementDialogTest::docTypeDialog);
		onEdt(() -> {
			TestUi.all(docType, JTextField.class).get(0).setText("Aaa Testart");
			TestUi.button(docType, "OK").doClick(0);
			return null;
		});
		// The leading 'Aaa' puts the new type near the start of the sorted list. The wait ends
		// once any row holds its name.
		await("Neue Dokumentart gelistet", () -> TestUi.row(table, "Aaa Testart") >= 0);
		onEdt(() -> {
			// Equal row counts in view and model show that no row is filtered out of the table.
			assertEquals(table.getModel().getRowCount(), table.getRowCount());
			assertTrue(TestUi.button(management, "Anwenden").isEnabled());
			return null;
		});
		SwingUtilities.invokeLater(() -> TestUi.button(management, "Abbrechen").doClick(0));
		// 'Nein' answers the confirmation raised by cancelling with a change, so the dialog closes
		// without keeping the new type.
		TestUi.answer("Bestätigung erforderlich", "Nein");
		await("Verwaltung geschlossen", () -> !management.isShowing());
	}

	private static JDialog docTypeDialog() {
		for (Window w : Window.getWindows()) {
			// The pattern also requires isShowing, so a hidden DocTypeDialog is skipped. Null
			// means none is currently shown.
			if (w instanceof DocTypeDialog d && d.isShowing()) {
				return d;
			}
		}
		return null;
	}
}
