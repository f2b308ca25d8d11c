// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import com.jidesoft.combobox.ListExComboBox;

/** Edits a cell with a combo box; choosing an entry ends the edit. */
public class ListComboBoxCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final ListExComboBox comboBox = new ListExComboBox();

	public ListComboBoxCellEditor() {
		comboBox.addActionListener(e -> {
			if (comboBox.isShowing()) {
				stopCellEditing();
			}
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		comboBox.setSelectedItem(value);
		return comboBox;
	}

	@Override
	public Object getCellEditorValue() {
		return comboBox.getSelectedItem();
	}
}
