package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;
import de.dalredor.evaarchiv.table.FileTable;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.Action;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Postkorb wechseln im Archivmodus (Patienten 1005, 1008, DEV 2002), Benachrichtigungsfunktion */
class PostboxChangeTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@AfterAll
	static void back() throws Exception {
		TestUi.viewMode();
	}

	/** F4 mit ausgewählter Datei: die Dateien des neuen Postkorbs werden gelistet */
	@Test
	void changingPostboxWithSelectedFileListsTheNewFiles() throws Exception {
		File first = postbox("postkorb-wechsel-1", "seite.png");
		File second = postbox("postkorb-wechsel-2", "a.png", "b.png");
		onEdt(() -> {
			EvaArchiv.changeImportDir(first, false, true, null);
			return null;
		});
		TestUi.click(TestUi.F6);
		if (EvaArchiv.imageImportMode) {
			TestUi.click(TestUi.F12);
		}
		await("Erster Postkorb gelistet", () -> EvaArchiv.fileTable.getRowCount() == 1);
		onEdt(() -> {
			EvaArchiv.fileTable.setRowSelectionInterval(0, 0);
			return null;
		});
		onEdt(() -> {
			EvaArchiv.changeImportDir(second, false, true, null);
			return null;
		});
		await("Zweiter Postkorb gelistet", () -> EvaArchiv.fileTable.getModel().getRowCount() == 2 && EvaArchiv.fileTable.getRowCount() == 2);
		assertEquals(second, EvaArchiv.importDir);
	}

	/** Nach "Postkorb aus der Liste entfernen" legt der Bildimport in den nun gezeigten Postkorb ab */
	@Test
	void removingThePostboxFromTheListMovesTheImportDirToTheShownOne() throws Exception {
		File kept = postbox("postkorb-bleibt");
		File removed = postbox("postkorb-entfernt");
		onEdt(() -> {
			EvaArchiv.changeImportDir(kept, false, true, null);
			EvaArchiv.changeImportDir(removed, false, true, null);
			EvaArchiv.fileTable.new RemovePostboxAction().actionPerformed(null);
			return null;
		});
		assertEquals(kept, Globals.importDirMRU.getFirst());
		assertEquals(kept, EvaArchiv.importDir);
	}

	/** Benachrichtigungsfunktion: die ungelesene Datei dunkelrot, die gelesene danach in den Farben der Tabelle */
	@Test
	void readFileAfterAnUnreadOneShowsTheTableColours() throws Exception {
		File dir = postbox("postkorb-benachrichtigung", "gelesen.png", "neu.png");
		onEdt(() -> {
			EvaArchiv.changeImportDir(dir, false, true, null);
			return null;
		});
		await("Postkorb gelistet", () -> EvaArchiv.fileTable.getRowCount() == 2);
		onEdt(() -> {
			FileTable table = EvaArchiv.fileTable;
			// einschalten, wie der Benutzer am Haken des Menüeintrags sieht (die Einstellung bleibt über Läufe)
			Action toggle = table.new ToggleUseMailboxFunctionAction();
			if (!(Boolean) toggle.getValue(Action.SELECTED_KEY)) {
				toggle.actionPerformed(null);
			}
			int read = TestUi.row(table, "gelesen"), unread = TestUi.row(table, "neu");
			table.setRowSelectionInterval(read, read);
			table.new MarkReadAction().actionPerformed(null);
			table.clearSelection();
			assertNotEquals(table.getForeground(), table.prepareRenderer(table.getCellRenderer(unread, 0), unread, 0).getForeground());
			assertEquals(table.getForeground(), table.prepareRenderer(table.getCellRenderer(read, 0), read, 0).getForeground());
			return null;
		});
	}

	/** Nach dem Entfernen einer Datei aus dem Postkorb zählt die Auswahl die Größe der ausgewählten Datei */
	@Test
	void afterAFileIsRemovedTheSelectedSizeIsThatOfTheSelectedFile() throws Exception {
		File dir = postbox("postkorb-datei-entfernt");
		// verschieden große Dateien
		for (int i = 1; i <= 3; i++) {
			ImageIO.write(new BufferedImage(60 * i, 80 * i, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "seite-" + i + ".png"));
		}
		onEdt(() -> {
			EvaArchiv.changeImportDir(dir, false, true, null);
			return null;
		});
		FileTable table = EvaArchiv.fileTable;
		await("Postkorb gelistet", () -> table.getRowCount() == 3);
		// die Datei der ersten Modellzeile verschwindet, z. B. nach dem Archivieren an einem anderen Platz
		assertTrue(new File(dir, onEdt(() -> table.getModel().getValueAt(0, 0)) + ".png").delete());
		await("Datei entfernt", () -> table.getRowCount() == 2);
		File last = new File(dir, onEdt(() -> table.getModel().getValueAt(1, 0)) + ".png");
		assertEquals(last.length(), (long) onEdt(() -> {
			int row = table.convertRowIndexToView(1);
			table.setRowSelectionInterval(row, row);
			return table.getSelectedFileSize();
		}));
	}

	private static File postbox(String name, String... files) throws Exception {
		File dir = new File(name).getAbsoluteFile();
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		for (String file : files) {
			ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_BYTE_GRAY), "png", new File(dir, file));
		}
		return dir;
	}
}
