package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import javax.swing.JComboBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Der Bildimport: eingescannte Seiten kommen im Betrachter an (Morena/TWAIN und mmsc) */
class ImageImportPanelTest {

	private static final String SCANNER = "Test-Scanner (Stand-in)";

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@AfterAll
	static void back() throws Exception {
		TestProgram.onEdt(() -> {
			EvaArchiv.importImageViewer.deleteAllImages();
			return null;
		});
		TestUi.viewMode();
	}

	@Test
	void scannedPageArrivesInTheImportViewer() throws Exception {
		TestUi.click(TestUi.F12);
		assertTrue(EvaArchiv.archiveMode && EvaArchiv.imageImportMode);
		int pages = 0;
		for (String scannerInterface : new String[] { "Morena", "mmsc" }) {
			TestProgram.onEdt(() -> {
				TestUi.button(EvaArchiv.imageImportPanel, scannerInterface).doClick();
				return null;
			});
			TestProgram.await("Quelle von " + scannerInterface, () -> {
				JComboBox<?> sources = TestUi.find(EvaArchiv.imageImportPanel, JComboBox.class, c -> SCANNER.equals(c.getSelectedItem()));
				return sources != null && TestUi.button(EvaArchiv.imageImportPanel, "Von Bildquelle einlesen").isEnabled();
			});
			TestProgram.onEdt(() -> {
				TestUi.button(EvaArchiv.imageImportPanel, "Von Bildquelle einlesen").doClick();
				return null;
			});
			int expected = ++pages;
			TestProgram.await("Seite von " + scannerInterface, () -> EvaArchiv.importImageViewer.getPages() == expected);
		}
	}
}
