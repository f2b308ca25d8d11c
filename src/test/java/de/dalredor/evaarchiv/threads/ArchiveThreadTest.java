/*
 * Archives a TIFF for patient 1002 through a running ArchiveThread, the way the archive panel
 * does. It checks the result in three ways: the document table lists it, the source file is
 * deleted, and a new Store opened on the same directories still has the record and its archive
 * file. The current patient is saved first and restored in the finally block. The thread is
 * interrupted and joined there so it does not outlive the test.
 */
package de.dalredor.evaarchiv.threads;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.util.Misc;

import evaserver.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Archivieren über ArchiveThread, wie ArchivePanel es tut */
class ArchiveThreadTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void archivedDocumentIsListedAndKeptOverServerRestart() throws Exception {
		Patient before = Globals.patient;
		Vector<String> reply = new Vector<>();
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_PAT_OBJECT, "EVA 1002"));
		Patient patient = new Patient(reply.firstElement());
		File tif = new File("archivthread-1002.tif").getAbsoluteFile();
		ImageIO.write(new BufferedImage(100, 140, BufferedImage.TYPE_BYTE_GRAY), "tiff", tif);
		Document document = new Document(-1, "EVA", "1002", Globals.user.getDBIndex(), 1, Misc.dateTo$h(new Date(), true), 0, "", "", 1, "",
				"Arztbrief über ArchiveThread", new ArrayList<>(List.of(new DocumentEntry(tif.getPath(), 1))), Globals.archivist.getAcronym(),
				"", "", "", "", "", "", "");
		ArchiveThread thread = new ArchiveThread(5);
		thread.start();
		try {
			// The patient is made current so that the document table can list the new document.
			TestProgram.onEdt(() -> Globals.changePatient(patient, true, false, "", false));
			// true only means insertDocument accepted the document. Archiving goes on afterwards
			// on the thread, so the table is polled.
			assertTrue(TestProgram.onEdt(() -> thread.insertDocument(document)));
			TestProgram.await("archiviertes Dokument gelistet", () -> TestUi.row(EvaArchiv.documentTable, "Arztbrief über ArchiveThread") >= 0);
		} finally {
			thread.interrupt();
			// Waits up to five seconds for the thread to end before the source file and store are
			// checked.
			thread.join(5000);
			TestProgram.onEdt(() -> Globals.changePatient(before, true, false, "", false));
		}
		assertFalse(tif.exists(), "Quelldatei gelöscht");
		// Ein neuer Store auf demselben Basisverzeichnis (Neustart des Servers) kennt das Dokument noch
		Store old = TestProgram.store();
		// A second Store reads only what is on disk, so finding the record here shows it was
		// written and not just kept in memory.
		Store restarted = new Store(old.getBaseDir(), old.getDataDir());
		String[] record = restarted.rows(Store.Kind.DOCUMENT).stream().filter(d -> d[Store.DOC_DESCRIPTION].equals("Arztbrief über ArchiveThread"))
				.findFirst().orElseThrow();
		assertEquals("1002", record[Store.DOC_PNR]);
		// Field 0 holds the document number, which together with the file field locates the
		// archive file.
		assertTrue(restarted.archiveFile(Integer.parseInt(record[0]), record[Store.DOC_FILE]).isFile());
	}
}
