package de.dalredor.evaarchiv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;

/** Hilfe für die Tests: findet Bedienelemente in Fenstern, wie ein Benutzer sie sieht (nur auf dem EDT) */
public final class Ui {

	private Ui() {
	}

	/** Alle Komponenten der Klasse im Container */
	public static <T> List<T> all(Container c, Class<T> type) {
		List<T> l = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				l.add(type.cast(child));
			}
			if (child instanceof Container cc) {
				l.addAll(all(cc, type));
			}
		}
		return l;
	}

	/** Knopf mit der Aufschrift (ohne Leerzeichen außen) */
	public static AbstractButton button(Container c, String text) {
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText() == null ? null : b.getText().trim())).findFirst()
				.orElseThrow(() -> new AssertionError("Kein Knopf " + text));
	}

	/** Sichtbarer Dialog, dessen Titel so beginnt, oder null */
	public static Dialog dialog(String titleStart) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Dialog d && d.isShowing() && d.getTitle() != null && d.getTitle().startsWith(titleStart)) {
				return d;
			}
		}
		return null;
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
}
