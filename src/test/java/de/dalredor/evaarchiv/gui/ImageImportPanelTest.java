/*
 * Exercises the image import view (F12). Pages come in through the Morena or mmsc interface, are
 * edited in ImageImportViewer, and are then stored as a multi-page TIFF in a postbox directory or
 * archived with the ePA option. scan clicks the interface, waits until the source combo and
 * acquire button are ready, and acquires one page at a time until the viewer holds the requested
 * count. After each test all images are deleted and view mode is restored, so an unsaved page
 * cannot block the next test's mode switch.
 */
package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;
import de.dalredor.evaarchiv.viewer.ImageImportViewer;
import de.dalredor.evaarchiv.viewer.MemImage;

import evaserver.Store;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Der Bildimport: einlesen (Morena/TWAIN und mmsc), Seiten bearbeiten, im Postkorb ablegen, archivieren (Patienten 1011, 1007) */
class ImageImportPanelTest {

	/**
	 * The source name the combo must show and the acquire button's text, both of which scan waits
	 * for.
	 */
	private static final String SCANNER = "Test-Scanner (Stand-in)";
	private static final String ACQUIRE = "Von Bildquelle einlesen";

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@AfterEach
	void back() throws Exception {
		onEdt(() -> {
			// Images are deleted before TestUi.viewMode so leaving image import raises no question
			// about unsaved pages.
			EvaArchiv.importImageViewer.deleteAllImages();
			return null;
		});
		TestUi.viewMode();
	}

	@Test
	void scannedPageArrivesInTheImportViewer() throws Exception {
		TestUi.click(TestUi.F12);
		assertTrue(EvaArchiv.archiveMode && EvaArchiv.imageImportMode);
		// Morena adds page 1 and mmsc then page 2, since scan counts on from the pages already in
		// the viewer.
		scan("Morena", 1);
		scan("mmsc", 2);
	}

	@Test
	void capturedPagesAreDeletedFlaggedAndRotated() throws Exception {
		TestUi.click(TestUi.F12);
		scan("Morena", 4);
		ImageImportViewer viewer = EvaArchiv.importImageViewer;
		// This copy of the page list, taken before editing, lets the assertions name original
		// pages by their first index.
		List<MemImage> pages = onEdt(() -> new ArrayList<>(viewer.getImages().getMemImages()));
		// Seite 2 löschen (Entf)
		onEdt(() -> {
			viewer.firstPage();
			viewer.pageForward();
			return null;
		});
		SwingUtilities.invokeLater(() -> TestUi.button(viewer, "Löschen").doClick());
		TestUi.answer("Bestätigung erforderlich", "Ja");
		// Vorschaubilder der Seiten 1 und 4 mit der Leertaste kennzeichnen, dann Umschalt+Entf
		JList<?> thumbnails = onEdt(() -> TestUi.find(viewer, JList.class, l -> true));
		onEdt(() -> {
			// After page 2 is deleted the list holds original pages 1, 3 and 4, so indices 0 and 2
			// are pages 1 and 4.
			thumbnails.setSelectedIndices(new int[] { 0, 2 });
			return null;
		});
		deleteSelectedAsFlagged(thumbnails);
		// Die verbliebene Seite 3 wird angezeigt und rechts gedreht
		TestUi.click(viewer, "Rechts drehen");
		onEdt(() -> {
			// Only original page 3 remains. The assertions check the rotation flag and the image
			// width, so the pixel data itself must be turned.
			assertEquals(List.of(pages.get(2)), viewer.getImages().getMemImages());
			assertEquals(Constants.ROTATION._90, pages.get(2).getRotation());
			assertEquals(1754, pages.get(2).getImage().getWidth());
			return null;
		});
	}

	@Test
	void deletingAFlaggedPageBehindTheShownPageKeepsTheShownPage() throws Exception {
		TestUi.click(TestUi.F12);
		scan("Morena", 3);
		ImageImportViewer viewer = EvaArchiv.importImageViewer;
		List<MemImage> pages = onEdt(() -> new ArrayList<>(viewer.getImages().getMemImages()));
		// Seite 2 anzeigen, Seite 3 kennzeichnen und mit Umschalt+Entf löschen
		JList<?> thumbnails = onEdt(() -> TestUi.find(viewer, JList.class, l -> true));
		onEdt(() -> {
			// Page 2 is shown while only thumbnail 3 is selected, so the deletion must not move
			// the shown page.
			viewer.firstPage();
			viewer.pageForward();
			thumbnails.setSelectedIndex(2);
			return null;
		});
		deleteSelectedAsFlagged(thumbnails);
		// Seite 2 bleibt angezeigt und wird rechts gedreht
		TestUi.click(viewer, "Rechts drehen");
		onEdt(() -> {
			// Pages 1 and 2 remain, and the rotation lands on page 2, which shows it stayed the
			// shown page.
			assertEquals(List.of(pages.get(0), pages.get(1)), viewer.getImages().getMemImages());
			assertEquals(Constants.ROTATION._90, pages.get(1).getRotation());
			return null;
		});
	}

	@Test
	void capturedPagesAreSavedToThePostboxAsTiffNamedFromPatientAndForm() throws Exception {
		File postbox = new File("postkorb-bildimport").getAbsoluteFile();
		// The directory is recreated empty so only this test's TIFF can appear in it.
		FileUtils.deleteDirectory(postbox);
		postbox.mkdirs();
		onEdt(() -> {
			EvaArchiv.changeImportDir(postbox, false, true, null);
			// Patient 1011 supplies the patient number in the expected file name.
			return Globals.changePatient(TestProgram.patient("1011"), true, false, "", false);
		});
		TestUi.click(TestUi.F12);
		scan("mmsc", 2);
		onEdt(() -> {
			ArchivePanel form = EvaArchiv.archivePanel;
			select(form, "EKG");
			select(form, "Radiologie am Markt");
			// The document date set here reappears in yyyyMMdd form as the fifth field of the file
			// name.
			TestUi.find(form, JSpinner.class, s -> true).setValue(new SimpleDateFormat("yyyyMMdd").parse("20240115"));
			// The colon in the description turns into a hyphen in the expected file name.
			form.getDescriptionArea().setText("Knie: links");
			return null;
		});
		SwingUtilities.invokeLater(() -> TestUi.button(EvaArchiv.imageImportPanel, "Bild im Postkorb ablegen").doClick());
		// UCI ohne "EV", Patient, Absender 3, Dokumentart 4, Datum, Beschreibung ohne Doppelpunkt, Zähler
		File tiff = new File(postbox, "A_1011_3_4_20240115_Knie- links#00.tif");
		// Waiting also for an empty viewer shows the pages left the viewer once the file was
		// written.
		await("Datei im Postkorb", () -> tiff.isFile() && EvaArchiv.importImageViewer.getPages() == 0);
		try (ImageInputStream in = ImageIO.createImageInputStream(tiff)) {
			ImageReader reader = ImageIO.getImageReaders(in).next();
			reader.setInput(in);
			// getNumImages(true) counts all frames, so 2 means both scanned pages went into one
			// multi-page file.
			assertEquals(2, reader.getNumImages(true));
			reader.dispose();
		}
	}

	/** Ohne Postkorb lässt sich der Bildimport mit nicht gespeicherter Seite nach der Fehlermeldung verlassen */
	@Test
	void unsavedPageWithoutPostboxStillLetsTheUserLeave() throws Exception {
		File importDir = EvaArchiv.importDir;
		TestUi.click(TestUi.F12);
		scan("Morena", 1);
		// A null importDir leaves no postbox to save to. The field is static, so finally restores
		// it.
		EvaArchiv.importDir = null;
		try {
			SwingUtilities.invokeLater(() -> TestUi.menuItem(TestUi.F12).doClick());
			// 'Ja' chooses to save the page; saving fails, and after 'OK' on the error the view
			// still switches to the postbox table.
			TestUi.answer("Bestätigung erforderlich", "Ja");
			TestUi.answer("Fehler beim Speichern", "OK");
			await("Postkorb angezeigt", () -> !EvaArchiv.imageImportMode && EvaArchiv.fileTable.isShowing());
		} finally {
			EvaArchiv.importDir = importDir;
		}
	}

	@Test
	void ctrlVPastesCopiedPage() throws Exception {
		TestUi.click(TestUi.F12);
		scan("Morena", 1);
		// Die Seite über "Kopieren" in die Zwischenablage, dann Strg+V in der Miniaturansicht
		TestUi.click(EvaArchiv.importImageViewer, "Die angezeigte Seite in die Zwischenablage kopieren");
		// The paste button turns on once the clipboard holds the page, so Ctrl+V is pressed only
		// after that.
		await("Einfügen möglich", () -> TestUi.button(EvaArchiv.importImageViewer, "Inhalt der Zwischenablage einfügen").isEnabled());
		TestUi.press(onEdt(() -> TestUi.find(EvaArchiv.importImageViewer, JList.class, l -> true)), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_V);
		await("Seite eingefügt", () -> EvaArchiv.importImageViewer.getPages() == 2);
	}

	@Test
	void epaTickAtArchivingQueuesTheDocumentOnTheServer() throws Exception {
		// 1007 hat eine ePA mit Zugriff
		onEdt(() -> Globals.changePatient(TestProgram.patient("1007"), true, false, "", false));
		TestUi.click(TestUi.F12);
		scan("Morena", 1);
		onEdt(() -> {
			EvaArchiv.archivePanel.getDescriptionArea().setText("Befund für die ePA");
			TestUi.find(EvaArchiv.archivePanel, JCheckBox.class, b -> b.getText().equals("In die ePA hochladen")).setSelected(true);
			return null;
		});
		// Archiving asks for confirmation, which this thread answers with 'Ja', so the click is
		// queued.
		SwingUtilities.invokeLater(() -> TestUi.button(EvaArchiv.archivePanel, "Archivieren").doClick());
		TestUi.answer("Bestätigung erforderlich", "Ja");
		await("Dokument archiviert", () -> archived("Befund für die ePA") != null);
		String[] document = archived("Befund für die ePA");
		// Die anderen Tests zählen die Dokumente von 1007
		TestProgram.store().deleteDocument(Integer.parseInt(document[0]));
		// The row was read before the store entry was deleted, so its ePA field can still be
		// checked.
		assertEquals("queued", document[Store.DOC_EPA]);
	}

	/** Wählt die Schnittstelle und liest mit dem Test-Scanner ein, bis der Bildimport so viele Seiten hat */
	private static void scan(String scannerInterface, int pages) throws Exception {
		TestUi.click(EvaArchiv.imageImportPanel, scannerInterface);
		// Counting starts after the pages already present, so asking for 2 after 1 acquires
		// exactly one more page. When the viewer already holds enough pages, nothing is acquired.
		for (int page = onEdt(EvaArchiv.importImageViewer::getPages) + 1; page <= pages; page++) {
			await("Quelle von " + scannerInterface, () -> TestUi.find(EvaArchiv.imageImportPanel, JComboBox.class, c -> SCANNER.equals(c.getSelectedItem())) != null
					&& TestUi.find(EvaArchiv.imageImportPanel, AbstractButton.class, b -> ACQUIRE.equals(b.getText()) && b.isEnabled()) != null);
			TestUi.click(EvaArchiv.imageImportPanel, ACQUIRE);
			// expected is a fresh local per pass because the lambda cannot capture the changing
			// loop variable.
			int expected = page;
			await("Seite " + page + " von " + scannerInterface, () -> EvaArchiv.importImageViewer.getPages() == expected);
		}
	}

	/** Kennzeichnet die ausgewählten Vorschaubilder mit der Leertaste und löscht sie mit Umschalt+Entf */
	private static void deleteSelectedAsFlagged(JList<?> thumbnails) throws Exception {
		TestUi.press(thumbnails, 0, KeyEvent.VK_SPACE);
		TestUi.press(thumbnails, InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_DELETE);
		TestUi.answer("Bestätigung erforderlich", "Ja");
	}

	/** Wählt den Eintrag in der Auswahlliste, die ihn enthält */
	private static void select(ArchivePanel form, String item) {
		// The combo is chosen by whether its items contain the text, so 'EKG' and the sender name
		// each reach their own combo.
		TestUi.find(form, JComboBox.class, c -> IntStream.range(0, c.getItemCount()).anyMatch(i -> item.equals(c.getItemAt(i)))).setSelectedItem(item);
	}

	private static String[] archived(String description) throws Exception {
		// Returns the first stored document row with exactly this description, or null while none
		// exists, which the archiving wait polls.
		return TestProgram.store().rows(Store.Kind.DOCUMENT).stream().filter(d -> d[Store.DOC_DESCRIPTION].equals(description)).findFirst().orElse(null);
	}
}
