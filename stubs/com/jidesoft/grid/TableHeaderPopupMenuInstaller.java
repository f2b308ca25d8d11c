// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;

/** Shows a context menu on the table header, filled by the added customizers. */
public class TableHeaderPopupMenuInstaller {
	private final List<AutoResizePopupMenuCustomizer> customizers = new ArrayList<>();

	public TableHeaderPopupMenuInstaller(JTable table) {
		JTableHeader header = table.getTableHeader();
		if (header == null) {
			return;
		}
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				show(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				show(e);
			}

			private void show(MouseEvent e) {
				if (!e.isPopupTrigger() || customizers.isEmpty()) {
					return;
				}
				JPopupMenu menu = new JPopupMenu();
				int column = header.columnAtPoint(e.getPoint());
				for (AutoResizePopupMenuCustomizer c : customizers) {
					c.customize(menu, table, column);
				}
				menu.show(header, e.getX(), e.getY());
			}
		});
	}

	public void addTableHeaderPopupMenuCustomizer(AutoResizePopupMenuCustomizer customizer) {
		customizers.add(customizer);
	}
}
