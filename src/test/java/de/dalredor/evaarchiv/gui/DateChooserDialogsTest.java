/*
 * Drives the date chooser dialogs of the archive form (reached with F6) and of the document search
 * (Ctrl+F) in the running program, and checks that paging forward month by month stops at an upper
 * bound. Each test opens a dialog through the action behind its button. It then pages with the
 * chooser's PAGE_DOWN action until the selection stops moving or a page limit is hit, confirms
 * with the "choose" action and compares the resulting day. The program starts once before all
 * tests and goes back to view mode after each one.
 */
package de.dalredor.evaarchiv.gui;

import static org.junit.jupiter.api.Assertions.*;

import de.dalredor.evaarchiv.TestProgram;
import de.dalredor.evaarchiv.TestUi;

import com.jidesoft.combobox.DateChooserPanel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Die Datumsdialoge halten die Auswahl in ihren Grenzen */
class DateChooserDialogsTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.program();
	}

	@AfterEach
	void back() throws Exception {
		TestUi.viewMode();
	}

	@Test
	void documentDateOfTheArchivePanelEndsToday() throws Exception {
		TestUi.click(TestUi.F6);
		// Monatsweise vorblättern, bis sich die Auswahl nicht mehr ändert
		Date chosen = choose(EvaArchiv.archivePanel, "Öffnet einen Dialog zur Auswahl des Dokumentdatums (Alt+T)", "Dokumentdatum", 3000);
		// The limit of 3000 pages only caps the loop, because choose stops as soon as a PAGE_DOWN
		// leaves the selection unchanged. Landing on today therefore shows today is the upper
		// bound.
		assertEquals(LocalDate.now(), day(chosen));
		assertEquals(LocalDate.now(), day(EvaArchiv.archivePanel.getSelectedDocDate()));
	}

	@Test
	void dateFromOfTheSearchEndsWithLastMonth() throws Exception {
		TestUi.click(TestUi.CTRL_F);
		DocumentSearchPanel panel = EvaArchiv.documentSearchPanel;
		TestProgram.onEdt(() -> {
			// The field combo is found by its item 2 and the range combo by its item 6, so their
			// place in the panel does not matter.
			TestUi.find(panel, JComboBox.class, c -> c.getItemAt(2).equals("Dokumentdatum")).setSelectedIndex(2);
			TestUi.find(panel, JComboBox.class, c -> c.getItemCount() > 6 && "Letzten Monat".equals(c.getItemAt(6))).setSelectedItem("Letzten Monat");
			return null;
		});
		// Example: on the 15th of a month this gives the 1st minus one day, the last day of the
		// previous month, which the test expects as the bound for 'von'.
		LocalDate endOfLastMonth = LocalDate.now().withDayOfMonth(1).minusDays(1);
		choose(panel, "Öffnet einen Dialog zur Auswahl des Datums 'von' (Alt+W)", "Dokumentdatum von", 2);
		Date from = TestProgram.onEdt(() -> (Date) TestUi.find(panel, JSpinner.class,
				s -> "Das Datum 'von' im Format DD.MM.JJJJ".equals(s.getToolTipText())).getValue());
		assertEquals(endOfLastMonth, day(from));
	}

	/** Öffnet den Dialog über seine Schaltfläche, blättert monatsweise vor und wählt den Tag */
	private static Date choose(java.awt.Container panel, String button, String title, int months) throws Exception {
		Action open = TestUi.button(panel, button).getAction();
		// The action is queued on the event thread so this thread stays free to wait for the
		// dialog with TestUi.dialog.
		SwingUtilities.invokeLater(() -> open.actionPerformed(null));
		JDialog dialog = TestUi.dialog(title);
		Date chosen = TestProgram.onEdt(() -> {
			DateChooserPanel chooser = TestUi.find(dialog, DateChooserPanel.class, c -> true);
			Date last = null;
			// The loop ends after months steps, or once a step leaves the date equal to the one
			// read before it. On the first pass last is null, so a positive months always gives at
			// least one step.
			for (int i = 0; i < months && !Objects.equals(last, chooser.getSelectedDate()); i++) {
				last = chooser.getSelectedDate();
				chooser.getActionMap().get("PAGE_DOWN").actionPerformed(null);
			}
			chooser.getActionMap().get("choose").actionPerformed(null);
			return chooser.getSelectedDate();
		});
		// The dialog closes after the choice, so the caller only asserts on the panel once the
		// dialog is hidden.
		TestProgram.await("Dialog geschlossen", () -> !dialog.isShowing());
		return chosen;
	}

	private static LocalDate day(Date date) {
		// The conversion uses the system time zone so the day matches LocalDate.now() in the
		// assertions.
		return LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault());
	}
}
