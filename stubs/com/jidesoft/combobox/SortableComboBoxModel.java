// Stand-in for the JIDE combobox library (com.jidesoft.combobox), which no registry serves; written from the program's callers.
package com.jidesoft.combobox;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/** Copy of a combo box model whose entries sort() orders (stable) by the comparator. */
public class SortableComboBoxModel<E> extends DefaultComboBoxModel<E> {
	private Comparator<? super E> comparator;

	public SortableComboBoxModel(ComboBoxModel<E> model) {
		for (int i = 0; i < model.getSize(); i++) {
			addElement(model.getElementAt(i));
		}
		setSelectedItem(model.getSelectedItem());
	}

	public void setComparator(Comparator<? super E> comparator) {
		this.comparator = comparator;
	}

	public void sort() {
		Object selected = getSelectedItem();
		List<E> list = new ArrayList<>(getSize());
		for (int i = 0; i < getSize(); i++) {
			list.add(getElementAt(i));
		}
		Collator collator = Collator.getInstance();
		list.sort(comparator != null ? comparator : (a, b) -> collator.compare(String.valueOf(a), String.valueOf(b)));
		removeAllElements();
		addAll(list);
		setSelectedItem(selected);
	}
}
