// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/** Column width helpers. */
public class TableUtils {
	private static final int EXTRA_WIDTH = 4;

	/** Pixels autoResizeColumn adds to the widest content of a column. */
	public static int getAutoResizeExtraWidth() {
		return EXTRA_WIDTH;
	}

	/** Fits a view column to its widest cell (and header); returns the new width. */
	public static int autoResizeColumn(JTable table, int column, boolean considerHeader) {
		if (column < 0 || column >= table.getColumnCount()) {
			return -1;
		}
		TableColumn tc = table.getColumnModel().getColumn(column);
		int width = 0;
		JTableHeader header = table.getTableHeader();
		if (considerHeader && header != null) {
			TableCellRenderer hr = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() : header.getDefaultRenderer();
			if (hr != null) {
				width = hr.getTableCellRendererComponent(table, tc.getHeaderValue(), false, false, -1, column).getPreferredSize().width;
			}
		}
		for (int row = 0; row < table.getRowCount(); row++) {
			Component c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			width = Math.max(width, c.getPreferredSize().width);
		}
		width += EXTRA_WIDTH + table.getIntercellSpacing().width;
		tc.setPreferredWidth(width);
		tc.setWidth(width);
		table.doLayout();
		return width;
	}
}
