package de.dalredor.evaarchiv;

import de.dalredor.evaarchiv.gui.EvaArchiv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Bedienschritte für die Fenstertests: Menüaktionen, Komponenten und modale Dialoge finden.
 */
public final class TestUi {

	public static final KeyStroke MODE = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);
	public static final KeyStroke IMAGE_IMPORT = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);
	public static final KeyStroke SEARCH = KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK);

	private TestUi() {
	}

	/** Führt die Aktion des Menüeintrags mit diesem Tastenkürzel aus (auf dem EDT) */
	public static void menu(KeyStroke accelerator) throws Exception {
		TestProgram.onEdt(() -> {
			for (int m = 0; m < Globals.evaArchiv.getJMenuBar().getMenuCount(); m++) {
				JMenu menu = Globals.evaArchiv.getJMenuBar().getMenu(m);
				for (Component item : menu.getMenuComponents()) {
					if (item instanceof JMenuItem menuItem && accelerator.equals(menuItem.getAccelerator())) {
						menuItem.getAction().actionPerformed(new ActionEvent(menuItem, ActionEvent.ACTION_PERFORMED, ""));
						return null;
					}
				}
			}
			throw new IllegalStateException("Kein Menüeintrag für " + accelerator);
		});
	}

	/** Zurück in die Ansicht "Dokumente einsehen", wie ein Benutzer über das Menü */
	public static void viewMode() throws Exception {
		if (EvaArchiv.archiveMode && EvaArchiv.imageImportMode) {
			menu(IMAGE_IMPORT);
		}
		if (EvaArchiv.archiveMode) {
			menu(MODE);
		}
		if (EvaArchiv.documentSearchMode) {
			menu(SEARCH);
		}
	}

	/** Erste Komponente des Typs unter root, die die Bedingung erfüllt */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> condition) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && condition.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container container) {
				T t = find(container, type, condition);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Ein Aufruf, der einen modalen Dialog öffnet: läuft später auf dem EDT */
	public static void later(Runnable call) {
		SwingUtilities.invokeLater(call);
	}

	/** Wartet auf den sichtbaren Dialog, dessen Titel den Text enthält */
	public static JDialog dialog(String title) throws Exception {
		JDialog[] found = new JDialog[1];
		StringBuilder shown = new StringBuilder();
		try {
			TestProgram.await("Dialog " + title, () -> {
				shown.setLength(0);
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog d && d.isShowing()) {
						if (d.getTitle().contains(title)) {
							found[0] = d;
							return true;
						}
						shown.append(" ").append(d.getTitle());
					}
				}
				return false;
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", sichtbar:" + shown);
		}
		return found[0];
	}

	/** Bestätigt einen Dialog mit seiner Vorgabe-Schaltfläche */
	public static void confirm(String title) throws Exception {
		JDialog d = dialog(title);
		TestProgram.onEdt(() -> {
			d.getRootPane().getDefaultButton().doClick();
			return null;
		});
	}

	/** Die Schaltfläche, deren Aktion unter key (z. B. Action.NAME) den Wert hat */
	public static AbstractButton button(Container root, String key, String value) {
		AbstractButton b = find(root, AbstractButton.class, x -> x.getAction() != null && value.equals(x.getAction().getValue(key)));
		if (b == null) {
			throw new IllegalStateException("Keine Schaltfläche " + value);
		}
		return b;
	}
}
