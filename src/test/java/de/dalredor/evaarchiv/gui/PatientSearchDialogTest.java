/*
 * Drives the patient search dialog with a search text and checks that exactly one matching patient
 * row comes back. Each test builds a fresh dialog on the event thread and starts the search
 * without waiting for it. It then polls until the progress bar text reports completion and reads
 * the first table of the dialog. The finally block closes and disposes the dialog, so the next
 * test never finds an old one.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import java.awt.event.WindowEvent;

import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Patientensuche über den Leser des PatientSearchDialog (GET_PAT_SEARCH) */
class PatientSearchDialogTest {

	/**
	 * Starts the shared test program once for all tests in the class.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void searchByNameFindsThePatient() throws Exception {
		assertFindsOnly("Berg", "Elisabeth");
	}

	/** Vierstelliges Geburtsjahr vergleicht das ganze Jahr (Weber, 14.03.1975) */
	@Test
	void searchByBirthDateWithFourDigitYearFindsThePatient() throws Exception {
		assertFindsOnly("14.03.1975", "Klaus-Dieter");
	}

	/**
	 * Passes only if the search gives one row and that row holds firstName: a row count of 1 plus
	 * a row index of 0 means the single row is the expected patient.
	 */
	private static void assertFindsOnly(String text, String firstName) throws Exception {
		PatientSearchDialog dialog = TestProgram.onEdt(() -> new PatientSearchDialog(null));
		// Queued rather than awaited, so the test thread is free to poll while the search runs.
		SwingUtilities.invokeLater(() -> dialog.enableDialog("EVA", text));
		try {
			// String.valueOf turns a null progress string into "null", so contains never fails on
			// null before the bar has any text.
			TestProgram.await("Suche abgeschlossen", () -> dialog.isShowing()
					&& String.valueOf(TestUi.all(dialog, JProgressBar.class).get(0).getString()).contains("abgeschlossen"));
			JTable table = TestProgram.onEdt(() -> TestUi.all(dialog, JTable.class).get(0));
			assertEquals(1, TestProgram.onEdt(table::getRowCount));
			assertTrue(TestProgram.onEdt(() -> TestUi.row(table, firstName)) == 0);
		} finally {
			TestProgram.onEdt(() -> {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
				dialog.dispose();
				return null;
			});
		}
	}
}
