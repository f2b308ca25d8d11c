package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.Ui;

import evaserver.Store;

import java.awt.Dialog;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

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
		UserManagementDialog dialog = TestProgram.onEdt(UserManagementDialog::getInstance);
		SwingUtilities.invokeLater(() -> dialog.enableDialog(Globals.serverConnect));
		TestProgram.await("Dialog offen", dialog::isShowing);
		// Benutzer 302 (Nummer 2) löschen und übernehmen
		confirmed(dialog, "Löschen", "Löschen bitte bestätigen");
		TestProgram.onEdt(() -> { Ui.button(dialog, "Anwenden").doClick(); return null; });
		assertEquals("true", TestProgram.store().get(Store.Kind.USER, 2)[5]);
		assertTrue(Globals.userHashMap.get(2).isDeleted());
		// wiederherstellen und mit OK speichern
		TestProgram.onEdt(() -> { Ui.button(dialog, "Gelöschte Benutzer anzeigen ...").doClick(); return null; });
		confirmed(dialog, "Wiederherstellen", "Bestätigung erforderlich");
		TestProgram.onEdt(() -> {
			Ui.button(dialog, "Benutzer anzeigen ...").doClick();
			Ui.button(dialog, "OK").doClick();
			return null;
		});
		assertFalse(dialog.isShowing());
		assertEquals("false", TestProgram.store().get(Store.Kind.USER, 2)[5]);
		assertFalse(Globals.userHashMap.get(2).isDeleted());
	}

	/** Wählt Benutzer 302, drückt den Knopf und bestätigt die Rückfrage */
	private static void confirmed(UserManagementDialog dialog, String button, String question) throws Exception {
		TestProgram.onEdt(() -> {
			JTable table = Ui.all(dialog, JTable.class).get(0);
			int row = Ui.row(table, "302");
			table.setRowSelectionInterval(row, row);
			return null;
		});
		SwingUtilities.invokeLater(() -> Ui.button(dialog, button).doClick());
		TestProgram.await("Rückfrage " + question, () -> Ui.dialog("EVA Archiv - " + question) != null);
		TestProgram.onEdt(() -> {
			Dialog d = Ui.dialog("EVA Archiv - " + question);
			Ui.button(d, "Ja").doClick();
			return null;
		});
		TestProgram.await("Rückfrage geschlossen", () -> Ui.dialog("EVA Archiv - " + question) == null);
	}
}
