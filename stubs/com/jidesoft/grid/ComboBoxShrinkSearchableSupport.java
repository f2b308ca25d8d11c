// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.util.Locale;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.event.SearchableEvent;

/**
 * While the search popup is open, the combo box lists only the entries that contain the search
 * text; the full model comes back (with the chosen entry selected) when the search ends.
 */
public class ComboBoxShrinkSearchableSupport {
	private ComboBoxModel<Object> fullModel;

	@SuppressWarnings("unchecked")
	public ComboBoxShrinkSearchableSupport(Searchable searchable) {
		searchable.addSearchableListener(e -> {
			if (!(searchable.getComponent() instanceof JComboBox<?> c)) {
				return;
			}
			if (e.getID() == SearchableEvent.SEARCHABLE_MODEL_CHANGE) {
				return; // our own model swaps
			}
			JComboBox<Object> combo = (JComboBox<Object>) c;
			String text = e.getSearchingText();
			if (e.getID() == SearchableEvent.SEARCHABLE_END || text == null || text.isEmpty()) {
				if (fullModel != null) {
					Object selected = combo.getSelectedItem();
					ComboBoxModel<Object> full = fullModel;
					fullModel = null;
					combo.setModel(full);
					combo.setSelectedItem(selected);
				}
				return;
			}
			if (fullModel == null) {
				fullModel = combo.getModel();
			}
			String needle = searchable.isCaseSensitive() ? text : text.toLowerCase(Locale.ROOT);
			DefaultComboBoxModel<Object> shown = new DefaultComboBoxModel<>();
			for (int i = 0; i < fullModel.getSize(); i++) {
				Object o = fullModel.getElementAt(i);
				String s = searchable.convertToString(o);
				if (s != null && (searchable.isCaseSensitive() ? s : s.toLowerCase(Locale.ROOT)).contains(needle)) {
					shown.addElement(o);
				}
			}
			if (shown.getSize() > 0) {
				shown.setSelectedItem(combo.getSelectedItem());
				combo.setModel(shown);
			}
		});
	}
}
