/*
 * Archives a document for patient number 0 with a unique description, then searches for that text
 * with every combo reset to its first entry and every box unticked. The test passes once the
 * search has ended and documentSearchViewer shows one page, meaning the single hit was selected
 * and displayed. The finally block empties the text field and the table again.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dokumentensuche: ein Dokument ohne Patient (PNR 0) wird gefunden und angezeigt */
class DocumentSearchWithoutPatientTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void documentWithoutPatientIsShownInSearchViewer() throws Exception {
		// System.nanoTime makes the description unique, so documents from earlier runs in the same
		// store cannot add hits.
		String description = "Ohne Patient " + System.nanoTime();
		TestProgram.archiveDirectly("0", 0, description);
		DocumentSearchPanel panel = EvaArchiv.documentSearchPanel;
		try {
			TestProgram.onEdt(() -> {
				panel.enablePanel();
				TestUi.all(panel, JComboBox.class).forEach(c -> c.setSelectedIndex(0));
				TestUi.all(panel, JCheckBox.class).forEach(b -> b.setSelected(false));
				// Of the text fields, the one whose parent is the panel itself is taken as the
				// free-text field.
				TestUi.find(panel, JTextField.class, t -> t.getParent() == panel).setText(description);
				TestUi.button(panel, "Dokumente suchen").doClick();
				return null;
			});
			// ein Treffer wird gleich ausgewählt; dafür braucht die Tabelle den (leeren) Patienten 0
			TestProgram.await("Dokument ohne Patient angezeigt", () -> TestUi.all(panel, AbstractButton.class).stream()
					.anyMatch(b -> "Dokumente suchen".equals(b.getText())) && EvaArchiv.documentSearchViewer.getPages() == 1);
		} finally {
			TestProgram.onEdt(() -> {
				TestUi.find(panel, JTextField.class, t -> t.getParent() == panel).setText("");
				panel.clearTable();
				panel.enablePanel();
				return null;
			});
		}
	}
}
