// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.plaf.UIResource;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Table header that sorts on click (through the table's row sorter), paints the model's
 * HeaderStyleModel styles over the look-and-feel renderer, shows ToolTipSupport tips and fits a
 * column on a double click on its right border.
 */
public class SortableTableHeader extends JTableHeader {
	public SortableTableHeader(JTable table) {
		super(table.getColumnModel());
		setTable(table);
	}

	/** Wraps whatever renderer the look and feel installs; a UIResource, so look and feels may replace the inner one. */
	private static final class Styled implements TableCellRenderer, UIResource {
		final TableCellRenderer base;

		Styled(TableCellRenderer base) {
			this.base = base;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = base.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (table != null && column >= 0 && table.getModel() instanceof HeaderStyleModel hm && hm.isHeaderStyleOn()) {
				CellStyle s = hm.getHeaderStyleAt(0, table.convertColumnIndexToModel(column));
				if (s != null) {
					if (s.getHorizontalAlignment() >= 0 && c instanceof JLabel l) {
						l.setHorizontalAlignment(s.getHorizontalAlignment());
					}
					if (s.getBackground() != null) {
						c.setBackground(s.getBackground());
					}
					if (s.getForeground() != null) {
						c.setForeground(s.getForeground());
					}
					if (s.getFont() != null) {
						c.setFont(s.getFont());
					}
					if (s.getBorder() != null && c instanceof JComponent jc) {
						jc.setBorder(s.getBorder());
					}
				}
			}
			return c;
		}
	}

	@Override
	public TableCellRenderer getDefaultRenderer() {
		TableCellRenderer r = super.getDefaultRenderer();
		return r == null || r instanceof Styled ? r : new Styled(r);
	}

	@Override
	public void setDefaultRenderer(TableCellRenderer renderer) {
		super.setDefaultRenderer(renderer instanceof Styled s ? s.base : renderer);
	}

	@Override
	public String getToolTipText(MouseEvent e) {
		int column = columnAtPoint(e.getPoint());
		JTable t = getTable();
		if (t != null && column >= 0 && t.getModel() instanceof ToolTipSupport ts) {
			String tip = ts.getToolTipText(t.convertColumnIndexToModel(column));
			if (tip != null) {
				return tip;
			}
		}
		return super.getToolTipText(e);
	}

	/** The column whose right border lies within 3 pixels of the point, or -1. */
	private int borderColumnAt(Point p) {
		int column = columnAtPoint(p);
		if (column < 0) {
			return -1;
		}
		Rectangle r = getHeaderRect(column);
		if (p.x >= r.x + r.width - 3) {
			return column;
		}
		return p.x <= r.x + 3 ? column - 1 : -1;
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_CLICKED && getTable() instanceof NavigationSortableTable t && t.isColumnAutoResizable()) {
			int column = borderColumnAt(e.getPoint());
			if (column >= 0) {
				if (e.getClickCount() == 2) {
					TableUtils.autoResizeColumn(t, column, true);
				}
				return;
			}
		}
		super.processMouseEvent(e);
	}
}
