package de.dalredor.evaarchiv;

import de.dalredor.evaarchiv.gui.EvaArchiv;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Bedienschritte für die Tests: Menüeinträge, Komponenten und modale Dialoge finden und bedienen, wie ein Benutzer sie
 * sieht. Ohne "vom Testthread" nur auf dem EDT aufrufen.
 */
public final class TestUi {

	public static final KeyStroke F6 = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
	public static final KeyStroke F12 = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);
	public static final KeyStroke CTRL_F = KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK);

	private TestUi() {
	}

	/** Der Menüeintrag, den das Tastenkürzel erreicht (nur sichtbare Menüs, wie bei JMenuBar), sonst null */
	public static JMenuItem menuItem(KeyStroke key) {
		for (Component c : Globals.evaArchiv.getJMenuBar().getComponents()) {
			if (c instanceof JMenu menu && menu.isVisible()) {
				for (Component item : menu.getMenuComponents()) {
					if (item instanceof JMenuItem menuItem && key.equals(menuItem.getAccelerator())) {
						return menuItem;
					}
				}
			}
		}
		return null;
	}

	/** Klickt den Menüeintrag des Tastenkürzels (vom Testthread) */
	public static void click(KeyStroke key) throws Exception {
		TestProgram.onEdt(() -> {
			menuItem(key).doClick(0);
			return null;
		});
	}

	/** Schließt das Fenster über seinen Schließknopf in der Titelleiste (vom Testthread) */
	public static void close(Window window) throws Exception {
		TestProgram.onEdt(() -> {
			window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
			return null;
		});
	}

	/** Klickt die Schaltfläche unter root (vom Testthread; öffnet sie einen modalen Dialog: invokeLater) */
	public static void click(Container root, String label) throws Exception {
		TestProgram.onEdt(() -> {
			button(root, label).doClick();
			return null;
		});
	}

	/** Zurück in die Ansicht "Dokumente einsehen", wie ein Benutzer über das Menü (vom Testthread) */
	public static void viewMode() throws Exception {
		if (EvaArchiv.archiveMode && EvaArchiv.imageImportMode) {
			click(F12);
		}
		if (EvaArchiv.archiveMode) {
			click(F6);
		}
		if (EvaArchiv.documentSearchMode) {
			click(CTRL_F);
		}
	}

	/** Drückt die Taste und lässt sie los, als hätte die Komponente den Fokus (vom Testthread, wartet nicht) */
	public static void press(Component c, int modifiers, int keyCode) {
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
				KeyEvent e = new KeyEvent(c, id, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
				KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(c, e);
			}
		});
	}

	/** Alle Komponenten des Typs unter root, in der Reihenfolge des Baums */
	public static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container container) {
				found.addAll(all(container, type));
			}
		}
		return found;
	}

	/** Erste Komponente des Typs unter root, die die Bedingung erfüllt, sonst null */
	public static <T> T find(Container root, Class<T> type, Predicate<T> condition) {
		return all(root, type).stream().filter(condition).findFirst().orElse(null);
	}

	/** Schaltfläche mit der Aufschrift (ohne Leerzeichen außen), dem Tooltip oder dem Namen ihrer Aktion (Symbolleiste) */
	public static AbstractButton button(Container root, String label) {
		AbstractButton b = find(root, AbstractButton.class, x -> label.equals(x.getText() == null ? null : x.getText().trim())
				|| label.equals(x.getToolTipText()) || x.getAction() != null && label.equals(x.getAction().getValue(Action.NAME)));
		if (b == null) {
			throw new AssertionError("Kein Knopf " + label);
		}
		return b;
	}

	/** Zeile der Tabelle, in der eine Zelle den Text enthält, sonst -1 */
	public static int row(JTable t, String text) {
		for (int r = 0; r < t.getRowCount(); r++) {
			for (int c = 0; c < t.getColumnCount(); c++) {
				if (String.valueOf(t.getValueAt(r, c)).contains(text)) {
					return r;
				}
			}
		}
		return -1;
	}

	/** Sichtbarer Dialog, dessen Titel den Text enthält (null: irgendeiner), sonst null */
	public static JDialog shown(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof JDialog d && d.isShowing() && (title == null || String.valueOf(d.getTitle()).contains(title))) {
				return d;
			}
		}
		return null;
	}

	/** Wartet auf den sichtbaren Dialog, dessen Titel den Text enthält (vom Testthread) */
	public static JDialog dialog(String title) throws Exception {
		TestProgram.await("Dialog " + title, () -> shown(title) != null);
		return TestProgram.onEdt(() -> shown(title));
	}

	/** Wartet auf den modalen Dialog, drückt den Knopf und wartet, bis er zu ist (vom Testthread) */
	public static void answer(String title, String button) throws Exception {
		JDialog d = dialog(title);
		AbstractButton target = TestProgram.onEdt(() -> button(d, button));
		SwingUtilities.invokeLater(() -> target.doClick(0));
		TestProgram.await("Dialog geschlossen", () -> shown(title) == null);
	}
}
