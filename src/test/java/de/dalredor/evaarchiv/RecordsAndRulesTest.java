/*
 * Unit tests of the parsing and formatting rules, with no server or running program. They cover
 * request framing, version ordering, MRU ordering, and the caret-separated records of doc types,
 * senders, documents, patients, archivists and ISO images. They also cover which file names carry
 * metadata and how log records with a thrown exception are formatted. Where a record is parsed,
 * toString must give back the input text unchanged.
 */
package de.dalredor.evaarchiv;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.dbobject.IsoImage;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.logging.LogFormatter;
import de.dalredor.evaarchiv.net.Protocol;
import de.dalredor.evaarchiv.net.ProtocolException;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.MRUCache;
import de.dalredor.evaarchiv.util.Version;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

/** Regeln, auf denen die Jobs ruhen: Anfrage-Rahmen, Versionsfolge, MRU-Folge, Satzformate. */
class RecordsAndRulesTest {

	@Test
	void requestFraming() throws Exception {
		// The frame is the id, the request code and its name, a six-digit parameter length, and
		// the parameter. Here 000007 is the length of "STARTUP".
		assertEquals("ABC 12 GET_SRV_INFO 000007 STARTUP",
				Protocol.processRequest("ABC", Constants.CLI_REQUEST.GET_SRV_INFO, "STARTUP"));
		// Die Parameterlänge zählt Bytes im EVA-Zeichensatz
		assertTrue(Protocol.processRequest("ABC", Constants.CLI_REQUEST.GET_PAT_SEARCH, "Müller").endsWith(" 000006 Müller"));
		// An id of two characters is rejected.
		assertThrows(ProtocolException.class, () -> Protocol.processRequest("AB", Constants.CLI_REQUEST.PING, ""));
	}

	@Test
	void versionOrderIsNumericPerSegment() {
		// Segments compare as numbers, so 10 > 9 even though "3.10" sorts before "3.9" as text.
		assertTrue(new Version("3.10.0").isGreaterThan(new Version("3.9.13")));
		// The trailing CR LF is ignored, and the extra segment 1 makes the right-hand version
		// greater.
		assertTrue(new Version("256.9.0\r\n").isSmallerThan(new Version("256.9.0.1")));
		// Missing segments count as 0.
		assertEquals(0, new Version("1.2").compareTo(new Version("1.2.0.0")));
	}

	@Test
	void mruKeepsMostRecentlyPutFirstAndEvictsOldest() {
		// Capacity is 2. Putting a again moves it to the front with value 3, and putting c then
		// evicts b, the least recently put.
		MRUCache<String, Integer> mru = new MRUCache<>(2);
		mru.put("a", 1);
		mru.put("b", 2);
		mru.put("a", 3);
		mru.put("c", 4);
		// With false the keys come newest first; with true, oldest first.
		assertEquals(List.of("c", "a"), mru.keyList(false));
		assertEquals(List.of("a", "c"), mru.keyList(true));
		assertNull(mru.get("b"));
		// getFirst gives the value of the most recently put key, c = 4.
		assertEquals(4, mru.getFirst());
	}

	@Test
	void docTypeRecordRoundTrip() {
		// The fields in order are index, name, a flag, a flag, retention period 10, a flag, KDL
		// code and a flag.
		DocType docType = new DocType("7^Befund^false^false^10^true^BEFU^true");
		assertEquals(7, docType.getDBIndex());
		assertEquals("Befund", docType.getName());
		assertEquals(10, docType.getRetentionPeriod());
		assertEquals("BEFU", docType.getKdlCode());
		assertEquals("7^Befund^false^false^10^true^BEFU^true", docType.toString());
		// An index that is not a number becomes -1.
		assertEquals(-1, new DocType("x^Brief").getDBIndex());
	}

	@Test
	void senderRecordRoundTrip() {
		// Satz wie von GET_ARC_SENDER geliefert und mit D SET2^ARCHIV06 zurückgeschrieben
		Sender sender = new Sender("5^Labor Schulz (geschlossen)^true^false");
		assertEquals(5, sender.getDBIndex());
		assertEquals("Labor Schulz (geschlossen)", sender.getName());
		assertTrue(sender.isDeleted());
		assertFalse(sender.isKilled());
		assertEquals("5^Labor Schulz (geschlossen)^true^false", sender.toString());
		// Die Verwaltung erkennt Änderungen am Vergleich mit der Kopie
		Sender copy = sender.clone();
		assertEquals(sender, copy);
		copy.setName("Labor Schulz");
		assertNotEquals(sender, copy);
		// Index -1 stands for "no sender" and gets a fixed name.
		assertEquals("Ohne Absender", new Sender(-1).getName());
		assertEquals(-1, new Sender("x^Name").getDBIndex());
	}

	@Test
	void documentRecordEntriesRotationsAndRoundTrip() {
		// Die 22 Felder, wie sie der Server liefert und wiederbekommt
		String record = "12^EVA^1007^0^3^67000,0^2^67000,3600^301_12.zip^5^ab12^Befund Knie^1.TIF<3>2.PDF<2^2<_90>5<_270^DR^MW^^^0^1^N^1";
		Document document = new Document(record);
		assertEquals(List.of(new DocumentEntry("1.TIF", 3), new DocumentEntry("2.PDF", 2)), document.getEntrys());
		assertEquals("67000,0", document.getDocDate());
		assertEquals(2, document.getSenderDbIndex());
		assertEquals("Befund Knie", document.getDescription());
		assertEquals("1", document.getIsGenomeTest());
		assertEquals("1", document.getEpaStatus());
		assertEquals(Constants.ROTATION._270, document.getPageRotation(5));
		// Page 3 has no stored rotation and reads as _0.
		assertEquals(Constants.ROTATION._0, document.getPageRotation(3));
		assertFalse(document.pageRotationsHasChanged());
		// Parsing alone leaves the changed flag false and the text unchanged.
		assertEquals(record, document.toString());
		// Seite 4 des Dokuments ist Seite 1 des zweiten Eintrags; _0 nimmt die Drehung zurück
		document.setPageRotation(4, Constants.ROTATION._180);
		document.setPageRotation(2, Constants.ROTATION._0);
		assertEquals(Map.of(1, Constants.ROTATION._180), document.getEntrys().get(1).getPageRotations());
		assertTrue(document.getEntrys().get(0).getPageRotations().isEmpty());
		assertTrue(document.pageRotationsHasChanged());
		// In the written record, page 4 now carries _180 and page 2 is gone.
		assertTrue(document.toString().contains("^1.TIF<3>2.PDF<2^4<_180>5<_270^DR^"));
		// Das Trennzeichen und Zeilenumbrüche verlassen die Beschreibung
		document.setDescription(" a\r\nb^c ");
		// The line break becomes one space, the caret is removed and the outer spaces are trimmed,
		// so " a\r\nb^c " becomes "a bc".
		assertEquals("a bc", document.getDescription());
	}

	@Test
	void patientRecordCarersAndBirthDate() {
		// The carer field is split on "$&$&" into carer, carer colours and second carer.
		Patient patient = new Patient("EVA^1003^Weber^Klaus-Dieter^^^49015^^KR^1^^DR$&$&1,2$&$&MW^14.03.1975^^Bonner Straße 187^50968 Köln^^^");
		assertEquals("DR", patient.betreuer);
		assertEquals("1,2", patient.betreuerFarben);
		assertEquals("MW", patient.betreuer2);
		assertEquals("50968 Köln", patient.ort);
		// The date given as TT.MM.JJJJ is turned into JJJJMMTT.
		assertEquals("19750314", patient.getGeburtsdatumJJJJMMTT());
		// Ohne TT.MM.JJJJ wird das interne Datum ($H) umgerechnet
		assertEquals("19750314", new Patient("EVA^1003^Weber^Klaus-Dieter^^^49015").getGeburtsdatumJJJJMMTT());
		// Patient number 0 gives the text used when no patient is selected.
		assertTrue(new Patient("DEV^0").toString().startsWith("Es ist kein Patient aufgerufen"));
	}

	@Test
	void archivistFlagsAndIsoImageBadNumbers() {
		// Nur "J" setzt die Kennzeichen, geschrieben wird J/N
		Archivist archivist = new Archivist("EVA^DR^^Dr. Roth^^^^J^j");
		// Only the upper-case "J" sets a flag; the lower-case "j" leaves the author flag false.
		assertTrue(archivist.isAttendant());
		assertFalse(archivist.isAuthor());
		// toString writes the flags as J/N, so "j" comes back as "N".
		assertEquals("EVA^DR^^Dr. Roth^^^^J^N", archivist.toString());
		// Unlesbare Zahlen werden -1, fehlende Felder behalten die Vorgabe
		IsoImage iso = new IsoImage("4^1^^ab^x^100^67000,1");
		// A number field that is empty or not numeric reads as -1.
		assertEquals(-1, iso.getNumFiles());
		assertEquals(-1L, iso.getSize());
		assertEquals(100L, iso.getSizeFiles());
		assertEquals("67000,1", iso.getTimestampArchive());
		// The record has no eighth field, so this timestamp keeps its empty default.
		assertEquals("", iso.getTimestampInvalid());
	}

	@Test
	void onlyFileNamesOfTheImageImportCarryMetadata() {
		// UCI-Buchstabe_Patient_Absender_Dokumentart_Datum_Beschreibung, wie ImageImportPanel.saveImage schreibt
		assertTrue(FileUtil.isFileNameWithMetadata(new File("A_1011_-1_5_20240115_Knie links#00.tif")));
		// Sender, type and date may be empty.
		assertTrue(FileUtil.isFileNameWithMetadata(new File("V_2001____Scan.pdf")));
		// Without the underscore-separated fields the name carries no metadata.
		assertFalse(FileUtil.isFileNameWithMetadata(new File("Scan_0001.tif")));
		// A first part of three letters is rejected.
		assertFalse(FileUtil.isFileNameWithMetadata(new File("EVA_1011_3_Befund_20240115_Knie.tif")));
		// A patient part that is not a number is rejected.
		assertFalse(FileUtil.isFileNameWithMetadata(new File("A_Weber_3_Befund_20240115_Knie.tif")));
	}

	@Test
	void exceptionWithoutMessageTextIsLogged() {
		// z. B. LOGGER.log(Level.WARNING, e.getMessage(), e) mit einer NullPointerException
		LogRecord record = new LogRecord(Level.WARNING, null);
		record.setThrown(new NullPointerException());
		// The record's message is null, yet the output still names the exception class.
		assertTrue(new LogFormatter(false, false).format(record).contains("java.lang.NullPointerException"));
	}
}
