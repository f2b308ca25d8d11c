package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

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
		await("Absender geladen", () -> table.getRowCount() > 1);
		try {
			assertTrue(onEdt(() -> TestUi.button(management, "Zusammenführen").isEnabled()));
		} finally {
			SwingUtilities.invokeLater(() -> TestUi.button(management, "Abbrechen").doClick(0));
			await("Verwaltung geschlossen", () -> !management.isShowing());
		}
	}
}
