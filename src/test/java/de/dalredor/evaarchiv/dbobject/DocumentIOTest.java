/*
 * Reads the pages of archived documents through DocumentIO, using the program and server started
 * by TestProgram. Each document is stored directly in the server's Store. It is then fetched back
 * with GET_ARC_DOCUMENT for patient 1010 and built into a Document from the reply line, so
 * DocumentIO works on the same record the program would receive. The tests cover a TIFF page, a
 * stored rotation, a rendered RTF page and the page count rebuilt for a spreadsheet.
 */
package de.dalredor.evaarchiv.dbobject;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;

import evaserver.Store;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lesen der Seiten archivierter Dokumente über die Kopplung (EVADirectInterface) */
class DocumentIOTest {

	@BeforeAll
	static void start() throws Exception {
		// The program must be running, because Globals.serverConnect is used to fetch the records.
		TestProgram.program();
	}

	@Test
	void readsThePageOfAnArchivedDocument() throws Exception {
		int id = TestProgram.archiveDirectly("1010", 1, "Seite über die Kopplung");
		Vector<String> reply = new Vector<>();
		// Status 0 means the request succeeded; the reply holds one record per document of patient
		// 1010.
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^1010"));
		// Empty reply lines are skipped before parsing, and only the record with the new id is
		// kept.
		Document document = reply.stream().filter(s -> !s.isEmpty()).map(Document::new).filter(d -> d.getDBIndex() == id).findFirst().orElseThrow();
		DocumentIO io = new DocumentIO(document, null, false, false);
		BufferedImage page = io.getBufferedImage(1);
		assertNotNull(page);
		// archiveDirectly puts a single entry named 1.tif into the zip.
		assertEquals("1.tif", io.getLastDocumentEntryName());
	}

	@Test
	void turnsThePageByItsStoredRotationWithoutWorker() throws Exception {
		Document document = document(TestProgram.archiveDirectly("1010", 1, "Gedrehte Seite"));
		// The rotation is set only on the local Document, not on the server.
		document.setPageRotation(1, Constants.ROTATION._90);
		BufferedImage page = new DocumentIO(document, null, true, false).getBufferedImage(1);
		// The page stored as 200 × 280 comes back as 280 × 200 after a 90° turn.
		assertEquals(280, page.getWidth());
		assertEquals(200, page.getHeight());
	}

	@Test
	void rendersTheWordPageWithoutWorker() throws Exception {
		// The entry's content is just the bytes of its own name, with 1 page and the entry list
		// "brief.rtf<1".
		Document document = document(archive("brief.rtf", "1", "brief.rtf<1"));
		BufferedImage page = new DocumentIO(document, null, true, false).getBufferedImage(1);
		boolean drawn = false;
		for (int x = 0; x < page.getWidth() && !drawn; x++)
			for (int y = 0; y < page.getHeight() && !drawn; y++)
				drawn = (page.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
		assertTrue(drawn, "Die Seite ist leer");
	}

	@Test
	void countsTheSpreadsheetPagesWhenRebuildingTheEntries() throws Exception {
		// Page count 0 and an empty entry list force DocumentIO to rebuild the entries.
		Document document = document(archive("tabelle.xls", "0", ""));
		assertNotNull(new DocumentIO(document, null, false, false).getBufferedImage(1));
		assertEquals(1, document.getPages());
		// The rebuilt page count is also written back to the store.
		assertEquals("1", TestProgram.store().get(Store.Kind.DOCUMENT, document.getDBIndex())[Store.DOC_PAGES]);
	}

	/** Legt ein Dokument mit einem Eintrag direkt im Ersatz-Server ab und gibt seine Nummer */
	private static int archive(String entry, String pages, String entrys) throws Exception {
		Store store = TestProgram.store();
		String zipName = TestProgram.EIO + "_" + System.nanoTime() + ".zip";
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(new File(store.getTmpDir(), zipName).toPath()))) {
			// The zip holds one entry under the given name.
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(entry.getBytes(StandardCharsets.ISO_8859_1));
			zip.closeEntry();
		}
		// The fields follow archiveDirectly, but the entry name is also used as the description.
		return store.archiveDocument("-1^EVA^1010^1^1^" + Store.horolog(LocalDateTime.now()).split(",")[0]
				+ ",0^-1^^" + zipName + "^" + pages + "^^" + entry + "^" + entrys + "^^DR^^^^^^^");
	}

	private static Document document(int id) {
		Vector<String> reply = new Vector<>();
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^1010"));
		// orElseThrow fails the test if the reply has no record with this id.
		return reply.stream().filter(s -> !s.isEmpty()).map(Document::new).filter(d -> d.getDBIndex() == id).findFirst().orElseThrow();
	}
}
