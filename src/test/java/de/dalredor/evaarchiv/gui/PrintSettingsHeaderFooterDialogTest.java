/*
 * Checks the header and footer settings dialog and the font chooser it uses. The first test
 * registers for the UPDATE_PREVIEW property change the way the print dialog does. It edits the
 * first text field, presses Apply and expects exactly one event, then restores the text and closes
 * with OK. The font tests run the chooser's showDialog through invokeLater and collect its return
 * value in an AtomicReference. A family and size that the lists do not offer must come back
 * unchanged, and closing the window must give null.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kopf- und Fußzeilen: "Anwenden" meldet dem Druckdialog, dass die Vorschau neu zu zeichnen ist; die Schriftauswahl */
class PrintSettingsHeaderFooterDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@Test
	void applyTellsThePrintDialogToUpdateThePreview() throws Exception {
		AtomicInteger updates = new AtomicInteger();
		PrintSettingsHeaderFooterDialog dialog = TestProgram.onEdt(() -> new PrintSettingsHeaderFooterDialog(Globals.evaArchiv));
		// so hängt sich PrintDialog an
		dialog.addPropertyChangeListener("UPDATE_PREVIEW", e -> updates.incrementAndGet());
		// Queued so the test thread can find the shown dialog by its title and drive it.
		SwingUtilities.invokeLater(dialog::showDialog);
		JDialog shown = TestUi.dialog("Kopf- und Fußzeilen");
		JTextComponent left1 = TestProgram.onEdt(() -> TestUi.all(shown, JTextComponent.class).get(0));
		// The old text is kept so the finally block can put it back before OK is pressed.
		String before = TestProgram.onEdt(left1::getText);
		try {
			TestProgram.onEdt(() -> {
				left1.setText(before + " Test");
				TestUi.button(shown, "Anwenden").doClick();
				return null;
			});
			// Read right after onEdt returns: the listener runs on the event thread during
			// doClick, so the count is final here. A value of 0 would mean the preview is not told
			// to redraw, and 2 would mean Apply fired the change twice.
			assertEquals(1, updates.get());
		} finally {
			TestProgram.onEdt(() -> {
				left1.setText(before);
				TestUi.button(shown, "OK").doClick();
				return null;
			});
			TestProgram.await("Dialog geschlossen", () -> !shown.isShowing());
		}
	}

	@Test
	void fontChooserKeepsAFamilyAndSizeThatItsListsLack() throws Exception {
		SimpleAttributeSet in = new SimpleAttributeSet();
		StyleConstants.setFontFamily(in, "Nicht installiert");
		StyleConstants.setFontSize(in, 11);
		AtomicReference<SimpleAttributeSet> result = new AtomicReference<>();
		// The reference stays null until showDialog returns, which is what the await below polls.
		SwingUtilities.invokeLater(() -> result.set(new FontChooserDialog(Globals.evaArchiv, in, "").showDialog()));
		TestUi.answer("Schriftart wählen", "OK");
		TestProgram.await("Auswahl", () -> result.get() != null);
		assertEquals("Nicht installiert", StyleConstants.getFontFamily(result.get()));
		assertEquals(11, StyleConstants.getFontSize(result.get()));
	}

	@Test
	void fontChooserClosedByItsWindowGivesNoChoice() throws Exception {
		// Starts with a non-null marker so the await can tell a null result from no result yet.
		AtomicReference<Object> result = new AtomicReference<>("offen");
		SwingUtilities.invokeLater(() -> result.set(new FontChooserDialog(Globals.evaArchiv, new SimpleAttributeSet(), "").showDialog()));
		JDialog shown = TestUi.dialog("Schriftart wählen");
		TestUi.close(shown);
		TestProgram.await("Auswahl verworfen", () -> result.get() == null);
	}
}
