// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/** Hides table columns (by model index) and shows them again at their old place. */
public class TableColumnChooser {
	private static final String HIDDEN = "TableColumnChooser.hidden";

	@SuppressWarnings("unchecked")
	private static Map<Integer, TableColumn> hidden(JTable table) {
		Object o = table.getClientProperty(HIDDEN);
		if (!(o instanceof Map)) {
			o = new TreeMap<Integer, TableColumn>();
			table.putClientProperty(HIDDEN, o);
		}
		return (Map<Integer, TableColumn>) o;
	}

	public static void hideColumns(JTable table, int[] modelColumns) {
		TableColumnModel cm = table.getColumnModel();
		for (int modelColumn : modelColumns) {
			for (int i = 0; i < cm.getColumnCount(); i++) {
				TableColumn tc = cm.getColumn(i);
				if (tc.getModelIndex() == modelColumn) {
					hidden(table).put(modelColumn, tc);
					cm.removeColumn(tc);
					break;
				}
			}
		}
	}

	public static void showAllColumns(JTable table) {
		TableColumnModel cm = table.getColumnModel();
		Map<Integer, TableColumn> hidden = hidden(table);
		for (TableColumn tc : hidden.values()) {
			cm.addColumn(tc);
			int to = 0;
			while (to < cm.getColumnCount() - 1 && cm.getColumn(to).getModelIndex() < tc.getModelIndex()) {
				to++;
			}
			cm.moveColumn(cm.getColumnCount() - 1, to);
		}
		hidden.clear();
	}
}
