package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Kopf- und Fußzeilen: "Anwenden" meldet dem Druckdialog, dass die Vorschau neu zu zeichnen ist */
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
		SwingUtilities.invokeLater(dialog::showDialog);
		JDialog shown = TestUi.dialog("Kopf- und Fußzeilen");
		JTextComponent left1 = TestProgram.onEdt(() -> TestUi.all(shown, JTextComponent.class).get(0));
		String before = TestProgram.onEdt(left1::getText);
		try {
			TestProgram.onEdt(() -> {
				left1.setText(before + " Test");
				TestUi.button(shown, "Anwenden").doClick();
				return null;
			});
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
}
