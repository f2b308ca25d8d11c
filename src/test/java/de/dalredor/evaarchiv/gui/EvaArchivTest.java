package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Das Hauptfenster, wie Main es startet (unter Xvfb) */
class EvaArchivTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void patientFromCommandFileIsCurrentAndItsDocumentsAreListed() throws Exception {
		assertEquals(TestProgram.CMD_PNR, Globals.patient.nummer);
		TestProgram.await("Dokument der Kommando-Datei gelistet", () -> EvaArchiv.documentTable.getRowCount() == 1);
		assertTrue(Globals.evaArchiv.isShowing());
	}
}
