/*
 * Saves users through the user management dialog and reads them back from the replacement server's
 * store. The tests act on user 302, held in the store as record 2, and on user 999, held as record
 * 5. One test deletes and restores 302, checking the text flag at field index 5 and the in-memory
 * user map after Apply and after OK. One checks that cancelling a password change keeps field
 * index 3 of user 999. The last blocks the store's write and expects the dialog to stay open.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import evaserver.Store;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Benutzer speichern mit der Anfrage des UserManagementDialog (SET_ARC_USER) und zurücklesen */
class UserManagementDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void deletedUserIsSavedAndRestored() throws Exception {
		UserManagementDialog dialog = open();
		// Benutzer 302 (Nummer 2) löschen und übernehmen
		confirmed(dialog, "Löschen", "Löschen bitte bestätigen");
		// Apply saves without closing the dialog, so the same dialog can go on to restore the
		// user.
		TestProgram.onEdt(() -> { TestUi.button(dialog, "Anwenden").doClick(); return null; });
		assertEquals("true", TestProgram.store().get(Store.Kind.USER, 2)[5]);
		// The in-memory user map must follow the store, not only the stored record.
		assertTrue(Globals.userHashMap.get(2).isDeleted());
		// wiederherstellen und mit OK speichern
		TestProgram.onEdt(() -> { TestUi.button(dialog, "Gelöschte Benutzer anzeigen ...").doClick(); return null; });
		// The deleted-users view was opened first so that user 302 can be selected there for
		// restoring.
		confirmed(dialog, "Wiederherstellen", "Bestätigung erforderlich");
		TestProgram.onEdt(() -> {
			TestUi.button(dialog, "Benutzer anzeigen ...").doClick();
			TestUi.button(dialog, "OK").doClick();
			return null;
		});
		// OK closes the dialog only after a save that succeeds, as the rejected-save test shows.
		assertFalse(dialog.isShowing());
		assertEquals("false", TestProgram.store().get(Store.Kind.USER, 2)[5]);
		assertFalse(Globals.userHashMap.get(2).isDeleted());
	}

	@Test
	void cancelledPasswordChangeKeepsPassword() throws Exception {
		UserManagementDialog dialog = open();
		// Verwaltung (999) bearbeiten, "Passwort ändern..." abbrechen, dann OK in beiden Dialogen
		select(dialog, "999");
		SwingUtilities.invokeLater(() -> TestUi.button(dialog, "Bearbeiten").doClick());
		JDialog userDialog = TestUi.dialog("EVA Archiv - Benutzer verwalten");
		SwingUtilities.invokeLater(() -> TestUi.button(userDialog, "Passwort ändern...").doClick());
		TestUi.answer("Passwort ändern", "Abbrechen");
		TestProgram.onEdt(() -> { TestUi.button(userDialog, "OK").doClick(); return null; });
		TestProgram.onEdt(() -> { TestUi.button(dialog, "OK").doClick(); return null; });
		assertFalse(dialog.isShowing());
		// The stored value must be the unchanged "verwaltung", showing that OK in both dialogs
		// kept the password after the change was cancelled.
		assertEquals("verwaltung", TestProgram.store().get(Store.Kind.USER, 5)[3]);
	}

	/** Lehnt der Server die Daten ab, bleibt die Verwaltung mit den ungespeicherten Änderungen offen */
	@Test
	void rejectedSaveKeepsDialogOpen() throws Exception {
		UserManagementDialog dialog = open();
		confirmed(dialog, "Löschen", "Löschen bitte bestätigen");
		// ein Verzeichnis statt der Zwischendatei: der Ersatz-Server kann die Benutzer nicht schreiben
		File blocker = new File(TestProgram.store().getBaseDir(), Store.Kind.USER.file + ".tmp");
		assertTrue(new File(blocker, "belegt").mkdirs());
		try {
			SwingUtilities.invokeLater(() -> TestUi.button(dialog, "OK").doClick());
			// The error message is acknowledged with OK. After that, the dialog must still be
			// showing with its changes.
			TestUi.answer("EVA Archiv - Benutzer verwalten", "OK");
			assertTrue(TestProgram.onEdt(dialog::isShowing));
		} finally {
			FileUtils.deleteDirectory(blocker);
			// Only a dialog that stayed open needs closing. Cancelling then asks for confirmation,
			// which is answered Nein.
			if (TestProgram.onEdt(dialog::isShowing)) {
				SwingUtilities.invokeLater(() -> TestUi.button(dialog, "Abbrechen").doClick());
				TestUi.answer("Bestätigung erforderlich", "Nein");
			}
		}
	}

	/** Öffnet die Benutzerverwaltung */
	private static UserManagementDialog open() throws Exception {
		UserManagementDialog dialog = TestProgram.onEdt(UserManagementDialog::getInstance);
		// Queued without waiting. The await then polls until the dialog shows.
		SwingUtilities.invokeLater(() -> dialog.enableDialog(Globals.serverConnect));
		TestProgram.await("Dialog offen", dialog::isShowing);
		return dialog;
	}

	/** Wählt den Benutzer mit der Kennung */
	private static void select(UserManagementDialog dialog, String id) throws Exception {
		TestProgram.onEdt(() -> {
			JTable table = TestUi.all(dialog, JTable.class).get(0);
			int row = TestUi.row(table, id);
			table.setRowSelectionInterval(row, row);
			return null;
		});
	}

	/** Wählt Benutzer 302, drückt den Knopf und bestätigt die Rückfrage */
	private static void confirmed(UserManagementDialog dialog, String button, String question) throws Exception {
		// Always user 302, the user that both deleting tests act on.
		select(dialog, "302");
		SwingUtilities.invokeLater(() -> TestUi.button(dialog, button).doClick());
		TestUi.answer(question, "Ja");
	}
}
