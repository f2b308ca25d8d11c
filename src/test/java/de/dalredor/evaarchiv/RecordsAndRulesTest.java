package de.dalredor.evaarchiv;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.net.Protocol;
import de.dalredor.evaarchiv.net.ProtocolException;
import de.dalredor.evaarchiv.util.MRUCache;
import de.dalredor.evaarchiv.util.Version;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Regeln, auf denen die Jobs ruhen: Anfrage-Rahmen, Versionsfolge, MRU-Folge, Satzformate. */
class RecordsAndRulesTest {

	@Test
	void requestFraming() throws Exception {
		assertEquals("ABC 12 GET_SRV_INFO 000007 STARTUP",
				Protocol.processRequest("ABC", Constants.CLI_REQUEST.GET_SRV_INFO, "STARTUP"));
		// Die Parameterlänge zählt Bytes im EVA-Zeichensatz
		assertTrue(Protocol.processRequest("ABC", Constants.CLI_REQUEST.GET_PAT_SEARCH, "Müller").endsWith(" 000006 Müller"));
		assertThrows(ProtocolException.class, () -> Protocol.processRequest("AB", Constants.CLI_REQUEST.PING, ""));
	}

	@Test
	void versionOrderIsNumericPerSegment() {
		assertTrue(new Version("3.10.0").isGreaterThan(new Version("3.9.13")));
		assertTrue(new Version("256.9.0\r\n").isSmallerThan(new Version("256.9.0.1")));
		assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0.0")));
	}

	@Test
	void mruKeepsMostRecentlyPutFirstAndEvictsOldest() {
		MRUCache<String, Integer> mru = new MRUCache<>(2);
		mru.put("a", 1);
		mru.put("b", 2);
		mru.put("a", 3);
		mru.put("c", 4);
		assertEquals(List.of("c", "a"), mru.keyList(false));
		assertEquals(List.of("a", "c"), mru.keyList(true));
		assertNull(mru.get("b"));
		assertEquals(4, mru.getFirst());
	}

	@Test
	void docTypeRecordRoundTrip() {
		DocType docType = new DocType("7^Befund^false^false^10^true^BEFU^true");
		assertEquals(7, docType.getDBIndex());
		assertEquals("Befund", docType.getName());
		assertEquals(10, docType.getRetentionPeriod());
		assertEquals("BEFU", docType.getKdlCode());
		assertEquals("7^Befund^false^false^10^true^BEFU^true", docType.toString());
		assertEquals(-1, new DocType("x^Brief").getDBIndex());
	}
}
