// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;

/** Header menu entries that fit one column or all columns to their content. */
public class AutoResizePopupMenuCustomizer {
	void customize(JPopupMenu menu, JTable table, int column) {
		JMenuItem one = new JMenuItem("Spaltenbreite anpassen");
		one.setEnabled(column >= 0);
		one.addActionListener(e -> TableUtils.autoResizeColumn(table, column, true));
		JMenuItem all = new JMenuItem("Alle Spaltenbreiten anpassen");
		all.addActionListener(e -> {
			for (int c = 0; c < table.getColumnCount(); c++) {
				TableUtils.autoResizeColumn(table, c, true);
			}
		});
		menu.add(one);
		menu.add(all);
	}
}
