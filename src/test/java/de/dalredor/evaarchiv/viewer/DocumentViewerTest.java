/*
 * Archives one document for patient 1010 once for the class and waits until the document viewer
 * shows it. The tests then press the viewer's buttons and answer its dialogs as a user would. Each
 * test checks effects outside the UI: the document record in the store, files in an export folder,
 * an encrypted zip with index.html, and the temporary folder used before e-mail. All tests share
 * the static id and the viewer state left by show(). So a change one test makes to the document,
 * such as the saved rotation, stays in place for the tests that run after it.
 */
package de.dalredor.evaarchiv.viewer;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.FormStampDialog;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.Misc.ExportIndexCreationResult;

import evaserver.Store;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Aktionen des Dokumentbetrachters am angezeigten Dokument: Drehung speichern, Export, E-Mail (Patient 1010) */
class DocumentViewerTest {

	/**
	 * Folder of the document inside the exported patient folder; the archive id is appended. For
	 * id 42 this gives Zimmermann_Paul_1010_EVA/Befund_im_Betrachter_42, with the spaces of the
	 * description turned into underscores.
	 */
	private static final String DOCUMENT_DIR = "Zimmermann_Paul_1010_EVA/Befund_im_Betrachter_";

	/**
	 * Archive id of the document created in show(); tests use it to read its store record and to
	 * build export paths.
	 */
	private static int id;

	@BeforeAll
	static void show() throws Exception {
		TestProgram.program();
		// Archives the document for patient 1010 directly, without the UI, and returns its new id.
		id = TestProgram.archiveDirectly("1010", 1, "Befund im Betrachter");
		// The file name from the store record is later looked for in the progress bar text. This
		// shows that the viewer has loaded this document and not one shown earlier.
		String zip = TestProgram.store().get(Store.Kind.DOCUMENT, id)[Store.DOC_FILE];
		onEdt(() -> {
			// Changing patient and document must run on the event thread. onEdt waits for the
			// lambda and returns its value, which is unused here.
			Globals.changePatientPlusDocument(TestProgram.patient("1010"), true, id, "", false);
			return null;
		});
		await("Seite des Dokuments angezeigt", () -> TestUi.find(EvaArchiv.documentViewer, JProgressBar.class,
				b -> String.valueOf(b.getString()).contains(zip)) != null);
	}

	@Test
	void pageRotationIsSavedOnTheServer() throws Exception {
		TestUi.click(EvaArchiv.documentViewer, "Rechts drehen");
		// invokeLater because the save opens a modal confirmation that would block this thread;
		// answer() confirms it with Ja. Afterwards field 13 of the record must read 1<_90 for the
		// turned page 1.
		SwingUtilities.invokeLater(() -> TestUi.button(EvaArchiv.documentViewer, "Bilddrehung speichern").doClick());
		TestUi.answer("Bestätigung erforderlich", "Ja");
		// Feld 13: Seite<Drehung
		await("Drehung gespeichert", () -> "1<_90".equals(TestProgram.store().get(Store.Kind.DOCUMENT, id)[13]));
	}

	@Test
	void documentIsExportedIntoAFolderAndIntoAPasswordProtectedZipWithIndex() throws Exception {
		// Praxisstempel für die Index-Datei
		Globals.evaConnector.executeCommand("EVA", "S ^PRM(\"ARCHIV\",\"FORMSTAMP\",1)=\"Praxis$&123456789$&LANR$&987654321$&Praxis Dr. Roth$%Domstraße 1\"");
		// Plain folder export first: the page must land as a tif in the document's folder named
		// after the id.
		File folder = export("export-ordner", false);
		assertTrue(new File(folder, DOCUMENT_DIR + id + "/Befund_im_Betrachter_1.tif").isFile());

		// The second export zips with the password geheim and adds an index file; the emptied
		// target folder must then hold exactly one file, the zip.
		File zipFolder = export("export-zip", true);
		File[] zips = zipFolder.listFiles();
		assertEquals(1, zips.length);
		// zip4j needs the password to read entries of the encrypted zip. The index is decoded as
		// UTF-8 and must contain the stamp text set above and the document description.
		try (ZipFile zip = new ZipFile(zips[0], "geheim".toCharArray())) {
			assertTrue(zip.isEncrypted());
			assertNotNull(zip.getFileHeader(DOCUMENT_DIR + id + "/Befund_im_Betrachter_1.tif"));
			try (InputStream in = zip.getInputStream(zip.getFileHeader("Zimmermann_Paul_1010_EVA/index.html"))) {
				String index = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(index.contains("Praxis Dr. Roth") && index.contains("Befund im Betrachter"), index);
			}
		}
	}

	@Test
	void eMailIsRefusedWhileEvaMailIsNotAllowed() throws Exception {
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		FileFilter autoexport = f -> f.getName().startsWith("evaarchiv_autoexport_");
		// Snapshot of the autoexport folders already in the temp directory. The wait below passes
		// once no new folder is left, so folders from other runs do not matter.
		List<File> before = List.of(tmp.listFiles(autoexport));
		// Das Dokument wird erst in einen temporären Ordner exportiert
		SwingUtilities.invokeLater(() -> TestUi.button(EvaArchiv.documentViewer, "Dokument per E-Mail versenden").doClick());
		// With EVA-Mail not allowed the program shows this message; confirming it must lead to the
		// temporary export being deleted.
		TestUi.answer("EVA-Mail nicht aktiv", "OK");
		// Ohne Versand wird der temporäre Ordner wieder gelöscht
		await("Temporärer Ordner gelöscht", () -> before.containsAll(List.of(tmp.listFiles(autoexport))));
	}

	@Test
	void indexOfAPatientFolderWithADocumentUnknownToTheArchiveIsIncomplete() throws Exception {
		File patientDir = new File("index-unvollstaendig/Zimmermann_Paul_1010_EVA").getAbsoluteFile();
		// The parent is wiped first, so only the document folder created here is present.
		FileUtils.deleteDirectory(patientDir.getParentFile());
		// Per the test's name, the document in this folder is unknown to the archive, so the index
		// cannot describe it.
		File documentDir = new File(patientDir, "Befund_999999");
		documentDir.mkdirs();
		FileUtils.touch(new File(documentDir, "Befund_1.tif"));
		// A stamp built in code takes the place of the dialog choice that export() makes.
		FormStampDialog.FormStamp stamp = new FormStampDialog.FormStamp();
		stamp.setText("Praxis Dr. Roth");
		// Die Zeile des Dokuments fehlt im Index
		assertEquals(ExportIndexCreationResult.INCOMPLETE, Misc.createExportIndexFile(patientDir.getPath(), true, stamp));
	}

	/** Exportiert über den Dialog in einen leeren Ordner (zuletzt benutzter Exportordner) und schließt ihn */
	private static File export(String name, boolean zipWithPasswordAndIndex) throws Exception {
		File dir = new File(name).getAbsoluteFile();
		// Deleting and recreating leaves the folder empty, so the caller can count exactly the
		// files the export wrote.
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		// Puts the folder first in the recently used list and drops the second entry, so the
		// dialog offers this folder as the target.
		Constants.USER_PREFS.put("export_dir_mru_0", dir.getPath());
		Constants.USER_PREFS.remove("export_dir_mru_1");
		// invokeLater because the button opens a modal dialog, which is then found by its title.
		SwingUtilities.invokeLater(() -> TestUi.button(EvaArchiv.documentViewer, "Dokument exportieren").doClick());
		JDialog dialog = TestUi.dialog("Dokumente exportieren");
		if (zipWithPasswordAndIndex) {
			// Options are set on the event thread in one block. Choosing the index file asks for a
			// form stamp, which is answered with Auswählen right after.
			onEdt(() -> {
				TestUi.button(dialog, "Exportierte Dokumente zippen").doClick();
				TestUi.button(dialog, "Passwort benutzen:").doClick();
				// Any password field matches, and the first one found gets the password.
				TestUi.find(dialog, JPasswordField.class, f -> true).setText("geheim");
				TestUi.button(dialog, "Index-Datei erstellen").doClick();
				return null;
			});
			TestUi.answer("Formularstempel auswählen", "Auswählen");
		}
		TestUi.click(dialog, "Exportieren");
		// A button labelled Schließen is taken as the sign that the export is done.
		await("Export abgeschlossen", () -> TestUi.find(dialog, AbstractButton.class, b -> "Schließen".equals(b.getText())) != null);
		TestUi.click(dialog, "Schließen");
		return dir;
	}
}
