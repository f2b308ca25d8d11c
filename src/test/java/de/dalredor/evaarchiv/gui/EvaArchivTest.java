/*
 * Drives the main window of the running program through its menu keys, through commands sent over
 * the connector, and through direct calls, and checks modes, visible components and enabled
 * actions. All tests share one program instance and the static state in EvaArchiv and Globals.
 * Each test therefore returns to view mode, and inViewMode asserts after every test that neither
 * archive nor search mode is on and no dialog is open. Only the first test carries an order, which
 * makes it run before the others change the current patient. showPatientWithTwoDocuments archives
 * two documents for 1004 once per class and brings up that patient with an ARCHIV command.
 */
package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.TestProgram.await;
import static de.dalredor.evaarchiv.TestProgram.onEdt;
import static de.dalredor.evaarchiv.TestUi.*;
import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.Patient;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Das Hauptfenster, wie Main es startet (unter Xvfb); Patienten 1003, 1001, 1004 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvaArchivTest {

	/**
	 * The menu binding for this key shows which action the arrow keys drive in each view.
	 */
	private static final KeyStroke DOWN = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0);

	/**
	 * Set once the two documents for 1004 exist, so later calls in this class do not archive them
	 * again.
	 */
	private static boolean documents1004;

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	/** Jeder Test hinterlässt die Ansicht "Dokumente einsehen" ohne offenen Dialog */
	@AfterEach
	void inViewMode() throws Exception {
		assertFalse(EvaArchiv.archiveMode || EvaArchiv.documentSearchMode, "Ansicht nicht zurückgesetzt");
		assertNull(onEdt(() -> shown(null)), "Dialog offen geblieben");
	}

	@Test
	@Order(1)
	void patientFromCommandFileIsCurrentAndItsDocumentsAreListed() throws Exception {
		// The program was started with a command file naming CMD_PNR, so that patient is current
		// before any other test switches patients.
		assertEquals(TestProgram.CMD_PNR, Globals.patient.nummer);
		await("Dokument der Kommando-Datei gelistet", () -> EvaArchiv.documentTable.getRowCount() == 1);
		// Selecting the only row and reading its database index ties the listed row to the
		// document from the command file. Clearing the selection afterwards lets later tests start
		// with none.
		assertEquals(TestProgram.cmdDocument(), (int) onEdt(() -> {
			EvaArchiv.documentTable.setRowSelectionInterval(0, 0);
			int dbIndex = EvaArchiv.documentTable.getSelectedDocuments().get(0).getDBIndex();
			EvaArchiv.documentTable.clearSelection();
			return dbIndex;
		}));
		assertTrue(Globals.evaArchiv.isShowing());
	}

	@Test
	void f6SwitchesToArchiveViewAndBack() throws Exception {
		click(F6);
		try {
			assertTrue(EvaArchiv.archiveMode);
			// F6 kehrt in die zuletzt gezeigte Unteransicht (Postkorb oder Bildimport) zurück
			assertTrue(onEdt(() -> (EvaArchiv.imageImportMode ? EvaArchiv.imageImportPanel : EvaArchiv.fileTable).isShowing()
					&& EvaArchiv.archivePanel.isShowing() && !EvaArchiv.documentTable.isShowing()));
			assertTrue(EvaArchiv.archivePanel.archiveThread.isAlive());
			assertEquals("Dokumente einsehen", onEdt(() -> menuItem(F6).getText()));
			// Pfeiltasten wirken auf den Postkorb (im Bildimport auf nichts), die Dokumentaktionen ruhen
			assertSame(EvaArchiv.imageImportMode ? null : EvaArchiv.nextFileAction, onEdt(() -> {
				JMenuItem item = menuItem(DOWN);
				return item == null ? null : item.getAction();
			}));
			assertFalse(EvaArchiv.editDocumentAction.isEnabled());
		} finally {
			// Pressing F6 in finally returns to view mode even when an assertion fails, which
			// keeps the inViewMode check from failing.
			click(F6);
		}
		assertFalse(EvaArchiv.archiveMode);
		assertTrue(onEdt(() -> EvaArchiv.documentTable.isShowing() && !EvaArchiv.archivePanel.isShowing()));
		assertEquals("Dokumente archivieren", onEdt(() -> menuItem(F6).getText()));
		assertSame(EvaArchiv.nextDocumentAction, onEdt(() -> menuItem(DOWN).getAction()));
	}

	@Test
	void modeSwitchIsRefusedWhileArchiving() throws Exception {
		// With switchModeAllowed false, both F6 and Ctrl+F must leave view mode untouched.
		EvaArchiv.switchModeAllowed = false;
		try {
			click(F6);
			click(CTRL_F);
			assertFalse(EvaArchiv.archiveMode || EvaArchiv.documentSearchMode);
			assertTrue(onEdt(() -> EvaArchiv.documentTable.isShowing()));
		} finally {
			// The flag is static and is reset in finally, since left false it would block mode
			// switches in all later tests.
			EvaArchiv.switchModeAllowed = true;
		}
	}

	@Test
	void f12ShowsImageImportAndSwitchesBackToPostbox() throws Exception {
		click(F12);
		assertTrue(EvaArchiv.archiveMode && EvaArchiv.imageImportMode);
		assertTrue(onEdt(() -> EvaArchiv.imageImportPanel.isShowing() && EvaArchiv.importImageViewer.isShowing()
				&& EvaArchiv.archivePanel.isShowing() && !EvaArchiv.fileTable.isShowing()));
		assertEquals("Postkorb anzeigen", onEdt(() -> menuItem(F12).getText()));

		click(F12);
		assertTrue(EvaArchiv.archiveMode);
		assertFalse(EvaArchiv.imageImportMode);
		assertTrue(onEdt(() -> EvaArchiv.fileTable.isShowing() && EvaArchiv.fileTableViewer.isShowing() && !EvaArchiv.imageImportPanel.isShowing()));
		assertEquals("Bildimport anzeigen", onEdt(() -> menuItem(F12).getText()));
		// F6 leaves archive mode from the postbox view so the after-each check holds.
		click(F6);
	}

	@Test
	void ctrlFShowsDocumentSearchAndBack() throws Exception {
		click(CTRL_F);
		assertTrue(EvaArchiv.documentSearchMode);
		assertFalse(EvaArchiv.archiveMode);
		assertTrue(onEdt(() -> EvaArchiv.documentSearchPanel.isShowing() && EvaArchiv.documentSearchTable.isShowing()
				&& !EvaArchiv.documentTable.isShowing() && menuItem(CTRL_F).isSelected()));

		click(CTRL_F);
		assertFalse(EvaArchiv.documentSearchMode);
		assertTrue(onEdt(() -> EvaArchiv.documentTable.isShowing() && !menuItem(CTRL_F).isSelected()));
	}

	/** Ein Patientenwechsel in der Archivansicht zeigt sich nach dem Weg über die Suche in der Dokumentliste */
	@Test
	void patientChangedInArchiveViewIsListedAfterSearchView() throws Exception {
		// Switching to 1004 first makes the later change back to CMD_PNR a real patient change.
		showPatientWithTwoDocuments();
		Patient patient = TestProgram.patient(TestProgram.CMD_PNR);
		click(F6);
		// The patient changes while the archive view is shown. The two Ctrl+F presses then pass
		// through the search view back to the document list, which must now list CMD_PNR's
		// document.
		onEdt(() -> Globals.changePatient(patient, true, false, "", false));
		click(CTRL_F);
		click(CTRL_F);
		await("Dokument von " + TestProgram.CMD_PNR + " gelistet", () -> row(EvaArchiv.documentTable, "Befund aus der Kommando-Datei") >= 0);
	}

	@Test
	void altEDoesNotOpenSettings() throws Exception {
		// Alt+E gehört den Dokumentaktionen (ePA, automedic); ohne Lizenz sind sie gesperrt
		press(EvaArchiv.documentTable, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_E);
		JDialog settings = onEdt(() -> shown("Einstellungen"));
		// An opened settings dialog is closed before the assertion, so a failing test does not
		// leave it open for inViewMode and later tests.
		if (settings != null) {
			answer("Einstellungen", "Abbrechen");
		}
		assertNull(settings, "Alt+E öffnet die Einstellungen");
	}

	@Test
	void archivdCommandShowsPatientWithDocumentSelected() throws Exception {
		TestProgram.archiveDirectly("1001", 1, "Laborbefund");
		// wanted is the database index returned for the second document, and the command passes it
		// after the patient number.
		int wanted = TestProgram.archiveDirectly("1001", 1, "Röntgenbefund");
		// Auch aus der Archivansicht heraus
		click(F6);
		send("ARCHIVD^EVA^1001^" + wanted);
		// Handling the command is asynchronous: it must end in view mode with both documents of
		// 1001 listed and exactly one row selected.
		await("Dokument ausgewählt", () -> "1001".equals(Globals.patient.nummer) && EvaArchiv.documentTable.getRowCount() == 2
				&& EvaArchiv.documentTable.getSelectedDocuments().size() == 1);
		assertEquals(wanted, (int) onEdt(() -> EvaArchiv.documentTable.getSelectedDocuments().get(0).getDBIndex()));
		assertFalse(EvaArchiv.archiveMode);
		// With one document selected, editing is enabled.
		assertTrue(EvaArchiv.editDocumentAction.isEnabled());
	}

	@Test
	void archivToFrontRaisesWindowAndSwitchesArchivist() throws Exception {
		Archivist before = Globals.archivist;
		onEdt(() -> {
			// Hiding the window first means isShowing can only turn true again through the
			// command.
			Globals.evaArchiv.setVisible(false);
			return null;
		});
		try {
			// The last field of the command is the archivist acronym, which then also prefixes the
			// window title.
			send("ARCHIV_TO_FRONT^EVA^1001^^MW");
			await("Fenster vorn", () -> Globals.evaArchiv.isShowing());
			assertEquals("MW", Globals.archivist.getAcronym());
			assertTrue(Globals.evaArchiv.getTitle().startsWith("MW - "));
		} finally {
			onEdt(() -> {
				// The former archivist is restored because Globals.archivist is shared by all
				// tests.
				Globals.changeArchivist(before);
				Globals.evaArchiv.setVisible(true);
				return null;
			});
		}
	}

	@Test
	void changeImportDirSetsPostboxAndListsItsFiles() throws Exception {
		File dir = new File("postkorb-evaarchivtest").getAbsoluteFile();
		Files.createDirectories(dir.toPath());
		// There are two PNG images and one text file, and the postbox table is expected to list
		// only the two images.
		for (String name : new String[] {"scan1.png", "scan2.png"}) {
			ImageIO.write(new BufferedImage(50, 70, BufferedImage.TYPE_BYTE_GRAY), "png", new File(dir, name));
		}
		Files.writeString(new File(dir, "notiz.txt").toPath(), "kein Bild");
		onEdt(() -> {
			EvaArchiv.changeImportDir(dir, false, true, null);
			return null;
		});
		assertEquals(dir, EvaArchiv.importDir);
		// The first combo of the postbox panel must show the new directory as its selection.
		assertEquals(dir, onEdt(() -> all(EvaArchiv.postboxPanel, JComboBox.class).get(0).getSelectedItem()));
		click(F6);
		try {
			await("Postkorb gelistet", () -> EvaArchiv.fileTable.getRowCount() == 2);
		} finally {
			click(F6);
		}
	}

	@Test
	void documentActionsFollowSelectionOfActiveTable() throws Exception {
		showPatientWithTwoDocuments();
		onEdt(() -> {
			EvaArchiv.documentTable.clearSelection();
			return null;
		});
		// With no row selected, edit, export and print are all disabled.
		assertFalse(EvaArchiv.editDocumentAction.isEnabled() || EvaArchiv.exportDocumentAction.isEnabled() || EvaArchiv.printAction.isEnabled());
		onEdt(() -> {
			EvaArchiv.documentTable.setRowSelectionInterval(0, 0);
			return null;
		});
		assertTrue(EvaArchiv.editDocumentAction.isEnabled() && EvaArchiv.exportDocumentAction.isEnabled() && EvaArchiv.printAction.isEnabled());
		onEdt(() -> {
			// With two rows selected, editing turns off while export stays on, as the next two
			// assertions check.
			EvaArchiv.documentTable.setRowSelectionInterval(0, 1);
			return null;
		});
		assertFalse(EvaArchiv.editDocumentAction.isEnabled());
		assertTrue(EvaArchiv.exportDocumentAction.isEnabled());

		// In der Suche zählt deren leere Tabelle, nicht die Auswahl in documentTable
		click(CTRL_F);
		try {
			assertFalse(EvaArchiv.editDocumentAction.isEnabled() || EvaArchiv.exportDocumentAction.isEnabled() || EvaArchiv.printAction.isEnabled());
		} finally {
			click(CTRL_F);
		}
		// Back in view mode the actions follow the two-row selection kept in documentTable again.
		assertTrue(EvaArchiv.exportDocumentAction.isEnabled());
	}

	@Test
	void previousAndNextDocumentMoveSelectionInDocumentTable() throws Exception {
		showPatientWithTwoDocuments();
		// The expected values are 0, 1, 0, 1. From no selection, next picks row 0 and then row 1,
		// a third next wraps to row 0, and previous from row 0 wraps back to row 1.
		assertEquals(List.of(0, 1, 0, 1), onEdt(() -> {
			EvaArchiv.documentTable.clearSelection();
			EvaArchiv.nextDocumentAction.actionPerformed(null);
			int first = EvaArchiv.documentTable.getSelectedRow();
			EvaArchiv.nextDocumentAction.actionPerformed(null);
			int second = EvaArchiv.documentTable.getSelectedRow();
			EvaArchiv.nextDocumentAction.actionPerformed(null);
			int wrapped = EvaArchiv.documentTable.getSelectedRow();
			EvaArchiv.previousDocumentAction.actionPerformed(null);
			return List.of(first, second, wrapped, EvaArchiv.documentTable.getSelectedRow());
		}));
		assertTrue(EvaArchiv.nextDocumentAction.isEnabled() && EvaArchiv.previousDocumentAction.isEnabled());
	}

	@Test
	void showExtDocumentWithoutSingleDocumentDoesNothing() throws Exception {
		showPatientWithTwoDocuments();
		// The null call is queued so anything it opens would be seen by the check for open dialogs
		// below.
		SwingUtilities.invokeLater(() -> EvaArchiv.showExtDocument(null));
		onEdt(() -> {
			EvaArchiv.documentTable.setRowSelectionInterval(0, 1);
			return null;
		});
		// Die Aktion gibt bei zwei ausgewählten Dokumenten null weiter
		SwingUtilities.invokeLater(() -> EvaArchiv.showExtDocumentAction.actionPerformed(null));
		// No dialog and a default cursor together show that neither call left anything behind.
		assertNull(onEdt(() -> shown(null)));
		assertEquals(Cursor.DEFAULT_CURSOR, (int) onEdt(() -> Globals.evaArchiv.getCursor().getType()));
	}

	@Test
	void unsavedScannedPageVetoesLeavingImageImportAndShutdown() throws Exception {
		// The current value is kept as a string, null when unset, so restore can bring back the
		// exact former state.
		String ask = Constants.USER_PREFS.get("ask_before_shutdown", null);
		// With the shutdown question off, closing is expected to show only the confirmation about
		// the unsaved page.
		Constants.USER_PREFS.putBoolean("ask_before_shutdown", false);
		click(F12);
		try {
			// Eine Seite, wie sie der Scanner-Thread liefert
			onEdt(() -> {
				// A NEW_IMAGE property change with the image as new value puts one unsaved page
				// into the viewer.
				EvaArchiv.importImageViewer.propertyChange(new PropertyChangeEvent(this, "NEW_IMAGE", null, new BufferedImage(100, 140, BufferedImage.TYPE_INT_RGB)));
				return null;
			});
			assertEquals(1, (int) onEdt(() -> EvaArchiv.importImageViewer.getPages()));

			// The click is queued because this thread must answer the confirmation it raises.
			SwingUtilities.invokeLater(() -> menuItem(F12).doClick());
			answer("Bestätigung erforderlich", "Abbrechen");
			assertTrue(onEdt(() -> EvaArchiv.archiveMode && EvaArchiv.imageImportMode && EvaArchiv.imageImportPanel.isShowing()));
			// Der Bildimport bleibt bedienbar
			await("Einlesen möglich", () -> button(EvaArchiv.imageImportPanel, "Von Bildquelle einlesen").isEnabled());

			// disableFrame runs on a pool thread so this thread can answer its confirmation. A
			// result of false means the window stays open.
			CompletableFuture<Boolean> closing = CompletableFuture.supplyAsync(() -> Globals.evaArchiv.disableFrame());
			answer("Bestätigung erforderlich", "Abbrechen");
			// The 20-second limit keeps the test from hanging if disableFrame never returns.
			assertFalse(closing.get(20, TimeUnit.SECONDS));
			assertTrue(onEdt(() -> Globals.evaArchiv.isShowing() && EvaArchiv.imageImportPanel.isShowing() && EvaArchiv.switchModeAllowed));
		} finally {
			onEdt(() -> {
				// Deleting the page first lets the F12 and F6 below leave image import without
				// another confirmation.
				EvaArchiv.importImageViewer.deleteAllImages();
				return null;
			});
			click(F12);
			click(F6);
			restore("ask_before_shutdown", ask);
		}
	}

	/*
	 * Hilfen
	 */

	/** Patient 1004 mit zwei Dokumenten über das ARCHIV-Kommando des EVA-Clients */
	private static void showPatientWithTwoDocuments() throws Exception {
		if (!documents1004) {
			TestProgram.archiveDirectly("1004", 1, "Arztbrief");
			TestProgram.archiveDirectly("1004", 1, "Befundbericht");
			documents1004 = true;
		}
		if (!"1004".equals(Globals.patient.nummer)) {
			// The command is sent only when 1004 is not current already. The wait also requires
			// the selection model to be settled, so callers changing the selection do not race the
			// listing.
			send("ARCHIV^EVA^1004");
		}
		await("Dokumente von 1004 gelistet", () -> "1004".equals(Globals.patient.nummer) && EvaArchiv.documentTable.getRowCount() == 2
				&& !EvaArchiv.documentTable.getSelectionModel().getValueIsAdjusting());
	}

	/** Sendet ein Kommando wie der EVA-Client über den Kopplungsdienst an dieses Programm */
	private static void send(String command) throws Exception {
		Globals.evaConnector.sendCommandToListener("EVAArchiv-" + TestProgram.EIO + ".*", command);
	}

	private static void restore(String key, String value) {
		// A null value means the key was unset before the test, so it is removed instead of being
		// stored.
		if (value == null) {
			Constants.USER_PREFS.remove(key);
		} else {
			Constants.USER_PREFS.put(key, value);
		}
	}
}
