package de.dalredor.evaarchiv.dbobject;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lesen der Seiten archivierter Dokumente über die Kopplung (EVADirectInterface) */
class DocumentIOTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void readsThePageOfAnArchivedDocument() throws Exception {
		int id = TestProgram.archiveDirectly("1010", 1, "Seite über die Kopplung");
		Vector<String> reply = new Vector<>();
		assertEquals(0, Globals.serverConnect.sendRequest(reply, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, "EVA^1010"));
		Document document = reply.stream().filter(s -> !s.isEmpty()).map(Document::new).filter(d -> d.getDBIndex() == id).findFirst().orElseThrow();
		DocumentIO io = new DocumentIO(document, null, false, false);
		BufferedImage page = io.getBufferedImage(1);
		assertNotNull(page);
		assertEquals("1.tif", io.getLastDocumentEntryName());
	}
}
