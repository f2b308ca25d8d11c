/*
 * Archives two documents of different types for patient 1010, searches with only the type filter
 * set to EKG, and checks that only the EKG document is listed. The search ends asynchronously, so
 * the test waits until the button reads 'Dokumente suchen' again and the hit is in
 * documentSearchTable. The finally block empties the table, drops the stored 'default_doc_type'
 * preference and re-enables the panel for later tests.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dokumentensuche über DocumentSearchPanel (GET_ARC_DOCUMENT mit zehn Feldern) */
class DocumentSearchPanelTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void searchByDocTypeFindsThatTypeOnly() throws Exception {
		TestProgram.archiveDirectly("1010", 4, "EKG für die Dokumentensuche");
		TestProgram.archiveDirectly("1010", 3, "Röntgenbild für die Dokumentensuche");
		DocumentSearchPanel panel = EvaArchiv.documentSearchPanel;
		try {
			TestProgram.onEdt(() -> {
				panel.enablePanel();
				// nur nach der Dokumentart filtern
				for (JComboBox<?> c : TestUi.all(panel, JComboBox.class)) {
					// The combo whose first item is 'Alle Dokumentarten' gets EKG, and every other
					// combo gets its first entry, so no other field narrows the result.
					c.setSelectedIndex(c.getItemAt(0).equals("Alle Dokumentarten") ? indexOf(c, "EKG") : 0);
				}
				TestUi.all(panel, JCheckBox.class).forEach(b -> b.setSelected(false));
				TestUi.button(panel, "Dokumente suchen").doClick();
				return null;
			});
			// während der Suche trägt der Knopf "Suche abbrechen"
			TestProgram.await("Suche beendet", () -> TestUi.all(panel, AbstractButton.class).stream().anyMatch(b -> "Dokumente suchen".equals(b.getText()))
					&& TestUi.row(EvaArchiv.documentSearchTable, "EKG für die Dokumentensuche") >= 0);
			// A row index of -1 means the X-ray document of the same patient is absent from the
			// results.
			assertEquals(-1, TestProgram.onEdt(() -> TestUi.row(EvaArchiv.documentSearchTable, "Röntgenbild für die Dokumentensuche")));
		} finally {
			TestProgram.onEdt(() -> {
				panel.clearTable();
				// Removing this preference keeps the EKG choice from carrying over as the preset
				// type into other tests.
				Constants.USER_PREFS_DOCUMENT_SEARCH.remove("default_doc_type");
				panel.enablePanel();
				return null;
			});
		}
	}

	private static int indexOf(JComboBox<?> c, String item) {
		for (int i = 0; i < c.getItemCount(); i++) {
			if (c.getItemAt(i).equals(item)) {
				return i;
			}
		}
		// An AssertionError turns a missing item into a test failure instead of passing -1 on to
		// setSelectedIndex.
		throw new AssertionError("Kein Eintrag " + item);
	}
}
