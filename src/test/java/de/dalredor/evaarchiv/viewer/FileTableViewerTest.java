/*
 * Gives the postbox file table a three-page TIFF whose file name carries the metadata for patient
 * 1011. The first test checks that selecting the file fills the archive form. It then deletes the
 * second page and checks that pages one and three remain, telling the pages apart by their widths
 * 100, 200 and 300. The second test checks that a progress dialog whose worker may not be
 * cancelled stays open when the user closes it, and returns the worker's result once the worker
 * ends.
 */
package de.dalredor.evaarchiv.viewer;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.ProgressDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Der Postkorb: Metadaten aus dem Dateinamen und Seite löschen (Patient 1011) */
class FileTableViewerTest {

	private static final File POSTBOX = new File("postbox-1011").getAbsoluteFile();
	/**
	 * The name fields are read back in the first test as patient 1011, sender index 3, document
	 * type 1, date 20240115 and description Befund Knie.
	 */
	private static final File TIFF = new File(POSTBOX, "A_1011_3_1_20240115_Befund Knie#00.tif");

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
		FileUtils.deleteDirectory(POSTBOX);
		// Fresh, empty postbox, so the table can show only this one file.
		POSTBOX.mkdirs();
		// Drei Seiten, an der Breite zu erkennen
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(TIFF)) {
			writer.setOutput(out);
			// In a write sequence each writeToSequence call becomes one page of the same TIFF.
			// prepareWriteSequence must come before the first page and endWriteSequence after the
			// last.
			writer.prepareWriteSequence(null);
			for (int width : new int[] { 100, 200, 300 }) {
				// All pages are blank, 140 pixels high and differ only in width, so widths() can
				// later tell which page was removed.
				writer.writeToSequence(new IIOImage(new BufferedImage(width, 140, BufferedImage.TYPE_BYTE_GRAY), null, null), null);
			}
			writer.endWriteSequence();
		}
		writer.dispose();
	}

	@AfterAll
	static void back() throws Exception {
		// Runs after all tests of the class and returns the main window to view mode for the test
		// classes that follow.
		TestUi.viewMode();
	}

	@Test
	void selectedFileFillsTheFormAndDeletingAPageKeepsTheOthers() throws Exception {
		TestProgram.onEdt(() -> {
			// Points the import folder at the new postbox; this must run on the event thread.
			EvaArchiv.changeImportDir(POSTBOX, false, true, null);
			return null;
		});
		TestUi.click(TestUi.F6);
		// If F6 ended in image import mode, F12 switches that off so the file table of the postbox
		// is used.
		if (EvaArchiv.imageImportMode) {
			TestUi.click(TestUi.F12);
		}
		// erst die Datei dieses Postkorbs, nicht die eines früher gezeigten
		TestProgram.await("Datei im Postkorb", () -> EvaArchiv.fileTable.getRowCount() == 1 && TestUi.row(EvaArchiv.fileTable, "Befund Knie") == 0);
		TestProgram.onEdt(() -> {
			// die einzige Zeile wählt die Tabelle selbst, vielleicht noch vor F6, wo sie keine Metadaten lädt
			EvaArchiv.fileTable.clearSelection();
			// Clearing first makes selecting row 0 a real selection change, so the metadata load
			// runs even if row 0 was already selected.
			EvaArchiv.fileTable.setRowSelectionInterval(0, 0);
			return null;
		});
		// Loading happens in the background; it is finished once the patient is 1011 and the
		// viewer counts 3 pages.
		TestProgram.await("Patient und Seiten", () -> "1011".equals(Globals.patient.nummer) && EvaArchiv.fileTableViewer.getPages() == 3);
		// Metadaten aus dem Dateinamen
		TestProgram.onEdt(() -> {
			// The asserts run on the event thread because they read Swing components. pageForward
			// sits in the same block, so it acts on the state just checked.
			assertEquals(3, EvaArchiv.archivePanel.getSelectedSenderDbIndex());
			assertEquals(1, EvaArchiv.archivePanel.getSelectedDocTypeDbIndex());
			assertEquals("20240115", new SimpleDateFormat("yyyyMMdd").format(EvaArchiv.archivePanel.getSelectedDocDate()));
			assertEquals("Befund Knie", EvaArchiv.archivePanel.getSelectedDescription());
			EvaArchiv.fileTableViewer.pageForward();
			return null;
		});
		// One step forward from the first page must give page 2, so the viewer counts pages from
		// 1.
		TestProgram.await("Seite 2", () -> EvaArchiv.fileTableViewer.page == 2);
		// invokeLater because the delete action opens a modal confirmation; null is passed as the
		// event.
		SwingUtilities.invokeLater(() -> EvaArchiv.fileTableViewer.getDeleteImageAction().actionPerformed(null));
		TestUi.answer("Seite löschen - Bestätigung", "Ja");
		// After deleting, the file is still one table row but has 2 pages.
		TestProgram.await("Zwei Seiten angezeigt", () -> EvaArchiv.fileTable.getRowCount() == 1 && EvaArchiv.fileTableViewer.getPages() == 2);
		// Widths 100 and 300 remain: page 2, 200 pixels wide, is gone, and the others keep their
		// order.
		assertEquals(List.of(100, 300), widths(TIFF));
	}

	@Test
	void closingTheProgressWindowWaitsForAWorkerThatMayNotBeCancelled() throws Exception {
		// wie beim Löschen von Seiten: Abbrechen nicht erlaubt
		CountDownLatch release = new CountDownLatch(1);
		// Imitates a page-deleting worker: it blocks on the latch, so it is still running when the
		// dialog is closed.
		SwingWorker<Void, Void> worker = new SwingWorker<>() {
			@Override
			protected Void doInBackground() throws Exception {
				release.await();
				// The test expects showDialog to return this TRUE, which is fired as property
				// RESULT.
				firePropertyChange("RESULT", null, Boolean.TRUE);
				return null;
			}
		};
		AtomicReference<Object> result = new AtomicReference<>();
		// showDialog blocks while its modal dialog is open, so it is started with invokeLater and
		// its return value is stored in result.
		SwingUtilities.invokeLater(() -> result.set(new ProgressDialog(worker, EvaArchiv.fileTableViewer, null, false, null, true, "Seite löschen", null, "Bitte warten").showDialog()));
		JDialog shown = TestUi.dialog("Fortschritt");
		try {
			// Closing the window while the worker may not be cancelled must leave the dialog
			// showing.
			TestUi.close(shown);
			assertTrue(TestProgram.onEdt(shown::isShowing));
		} finally {
			// The latch is released in finally so the worker ends and the modal dialog closes even
			// if the assertion fails, which keeps later tests from hanging.
			release.countDown();
		}
		TestProgram.await("Ergebnis des Workers", () -> Boolean.TRUE.equals(result.get()));
	}

	private static List<Integer> widths(File file) throws Exception {
		List<Integer> widths = new ArrayList<>();
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// getNumImages(true) reads through the whole file to count the pages, here 3 before
			// the deletion and 2 after.
			for (int i = 0; i < reader.getNumImages(true); i++) {
				widths.add(reader.getWidth(i));
			}
			reader.dispose();
		}
		return widths;
	}
}
