// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.CellEditor;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter.SortKey;
import javax.swing.SortOrder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A JTable that keeps its own model and sorts through a TableRowSorter (header click, sortColumn,
 * resort). Cells are painted with the model's CellStyle (StyleModel), row stripes and overlay
 * painters; cells with an EditorContext get the renderer/editor registered for it.
 * View/model row mapping goes through TableModelWrapperUtils, which finds the table by its model.
 */
public class NavigationSortableTable extends JTable {
	private static final Map<TableModel, WeakReference<NavigationSortableTable>> TABLES =
		Collections.synchronizedMap(new WeakHashMap<>());
	private static final Collator COLLATOR = Collator.getInstance(Locale.GERMAN);

	/** Orders mixed cell values: null and "" first, same-class Comparables and numbers by value, else by text. */
	static final Comparator<Object> VALUE_ORDER = (a, b) -> {
		boolean ea = a == null || "".equals(a), eb = b == null || "".equals(b);
		if (ea || eb) {
			return ea == eb ? 0 : ea ? -1 : 1;
		}
		if (a instanceof String s && b instanceof String t) {
			if (!s.isEmpty() && !t.isEmpty() && s.chars().allMatch(Character::isDigit) && t.chars().allMatch(Character::isDigit)) {
				String u = s.replaceFirst("^0+(?=.)", ""), v = t.replaceFirst("^0+(?=.)", "");
				return u.length() != v.length() ? Integer.compare(u.length(), v.length()) : u.compareTo(v);
			}
			return COLLATOR.compare(s, t);
		}
		if (a instanceof Number m && b instanceof Number n && !(a.getClass() == b.getClass() && a instanceof Comparable)) {
			return Double.compare(m.doubleValue(), n.doubleValue());
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) {
			@SuppressWarnings("unchecked")
			int r = ((Comparable<Object>) a).compareTo(b);
			return r;
		}
		return COLLATOR.compare(a.toString(), b.toString());
	};

	// No field initialisers: JTable's constructor calls setModel before they would run.
	private TableRowSorter<TableModel> sorter;
	private RowStripeTableStyleProvider stripes;
	private boolean stripeFill, fillsRight, noAutoResort, singleColumnSort, columnAutoResizable;
	private RowFilter<TableModel, Integer> shrinkFilter;
	private StyledRenderer styledRenderer;

	public NavigationSortableTable() {
		super();
	}

	static NavigationSortableTable tableOf(TableModel model) {
		WeakReference<NavigationSortableTable> ref = model == null ? null : TABLES.get(model);
		NavigationSortableTable t = ref == null ? null : ref.get();
		return t != null && t.getModel() == model ? t : null;
	}

	@Override
	public void setModel(TableModel model) {
		super.setModel(model);
		TABLES.put(model, new WeakReference<>(this));
		sorter = new TableRowSorter<>(model) {
			@Override
			public Comparator<?> getComparator(int column) {
				return VALUE_ORDER;
			}

			@Override
			protected boolean useToString(int column) {
				return false;
			}
		};
		sorter.setSortsOnUpdates(!noAutoResort);
		sorter.setMaxSortKeys(singleColumnSort ? 1 : 3);
		sorter.setRowFilter(shrinkFilter);
		setRowSorter(sorter);
	}

	/** Sorts by the model column with this name; reset drops the other sort keys. */
	public void sortColumn(String columnName, boolean reset, boolean ascending) {
		TableModel m = getModel();
		for (int c = 0; c < m.getColumnCount(); c++) {
			if (columnName.equals(m.getColumnName(c))) {
				List<SortKey> keys = new ArrayList<>();
				keys.add(new SortKey(c, ascending ? SortOrder.ASCENDING : SortOrder.DESCENDING));
				if (!reset) {
					for (SortKey k : sorter.getSortKeys()) {
						if (k.getColumn() != c && keys.size() < sorter.getMaxSortKeys()) {
							keys.add(k);
						}
					}
				}
				sorter.setSortKeys(keys);
				return;
			}
		}
	}

	public void resort() {
		sorter.sort();
	}

	/** false: changed rows keep their place until resort(). */
	public void setAutoResort(boolean autoResort) {
		noAutoResort = !autoResort;
		sorter.setSortsOnUpdates(autoResort);
	}

	public void setMultiColumnSortable(boolean multiColumnSortable) {
		singleColumnSort = !multiColumnSortable;
		sorter.setMaxSortKeys(multiColumnSortable ? 3 : 1);
		if (!multiColumnSortable && sorter.getSortKeys().size() > 1) {
			sorter.setSortKeys(sorter.getSortKeys().subList(0, 1));
		}
	}

	/** Hides rows none of whose columns (view indices, null = all) contain the text; null text shows all. */
	void setShrinkFilter(String text, int[] columns, boolean caseSensitive) {
		if (text == null || text.isEmpty()) {
			shrinkFilter = null;
		} else {
			String needle = caseSensitive ? text : text.toLowerCase(Locale.ROOT);
			int[] cols = new int[columns == null ? getColumnCount() : columns.length];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = convertColumnIndexToModel(columns == null ? i : columns[i]);
			}
			shrinkFilter = new RowFilter<>() {
				@Override
				public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
					for (int c : cols) {
						Object v = c < 0 ? null : entry.getValue(c);
						if (v != null && (caseSensitive ? v.toString() : v.toString().toLowerCase(Locale.ROOT)).contains(needle)) {
							return true;
						}
					}
					return false;
				}
			};
		}
		sorter.setRowFilter(shrinkFilter);
	}

	public void scrollRowToVisible(int row) {
		if (row >= 0 && row < getRowCount()) {
			scrollRectToVisible(getCellRect(row, 0, true));
		}
	}

	public void setTableStyleProvider(RowStripeTableStyleProvider provider) {
		stripes = provider;
		repaint();
	}

	/** The model's own StyleModel styles the cells, so the provider adds nothing. */
	public void setCellStyleProvider(ColumnCellStyleProvider provider) {}

	/** Continue the row stripes below the last row. */
	public void setFillsViewportWithStripe(boolean fill) {
		stripeFill = fill;
	}

	/** Continue the row stripes right of the last column. */
	public void setFillsRight(boolean fill) {
		fillsRight = fill;
	}

	/** Double click on a header column border fits the column to its content. */
	public void setColumnAutoResizable(boolean autoResizable) {
		columnAutoResizable = autoResizable;
	}

	boolean isColumnAutoResizable() {
		return columnAutoResizable;
	}

	// Switches of the JIDE table that change nothing here: no sort numbers are shown, the table
	// already fills the viewport (setFillsViewportHeight), the selection is never extended, columns
	// are resized in the header only, rows keep the fixed row height, painting is not cached.
	public void setShowSortOrderNumber(boolean show) {}
	public void setFillsBottom(boolean fill) {}
	public void setFillsSelection(boolean fill) {}
	public void setColumnResizable(boolean resizable) {}
	public void setRowAutoResizes(boolean autoResizes) {}
	public void setOptimized(boolean optimized) {}

	/** The style of the model cell behind a view cell, or null. */
	CellStyle styleAt(int row, int column) {
		if (getModel() instanceof StyleModel sm && sm.isCellStyleOn() && row >= 0 && column >= 0) {
			return sm.getCellStyleAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
		}
		return null;
	}

	private EditorContext contextAt(int row, int column) {
		if (getModel() instanceof ContextSensitiveTableModel cm && row >= 0 && column >= 0) {
			return cm.getEditorContextAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
		}
		return null;
	}

	private Class<?> cellClassAt(int row, int column) {
		Class<?> c = ((ContextSensitiveTableModel) getModel()).getCellClassAt(convertRowIndexToModel(row), convertColumnIndexToModel(column));
		return c != null ? c : getColumnClass(column);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		EditorContext context = contextAt(row, column);
		if (context != null) {
			TableCellRenderer r = CellRendererManager.getRenderer(cellClassAt(row, column), context);
			if (r != null) {
				return r;
			}
		}
		TableColumn tc = getColumnModel().getColumn(column);
		if (tc.getCellRenderer() != null) {
			return tc.getCellRenderer();
		}
		if (styledRenderer == null) {
			styledRenderer = new StyledRenderer();
		}
		return styledRenderer;
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		EditorContext context = contextAt(row, column);
		if (context != null) {
			CellEditor e = CellEditorManager.getEditor(cellClassAt(row, column), context);
			if (e instanceof TableCellEditor te) {
				return te;
			}
		}
		return super.getCellEditor(row, column);
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		if (renderer instanceof DefaultTableCellRenderer d) {
			// Farben der vorigen Zelle (Stil, Streifen) nicht übernehmen: sonst die der Tabelle
			d.setForeground(null);
			d.setBackground(null);
		}
		Component c = super.prepareRenderer(renderer, row, column);
		boolean selected = isCellSelected(row, column);
		if (!selected && stripes != null && !(c instanceof AbstractButton)) {
			Color stripe = stripes.colorAt(row);
			if (stripe != null) {
				c.setBackground(stripe);
			}
		}
		CellStyle s = styleAt(row, column);
		if (s != null) {
			Color fg = selected ? s.getSelectionForeground() : s.getForeground();
			Color bg = selected ? s.getSelectionBackground() : s.getBackground();
			if (fg != null) {
				c.setForeground(fg);
			}
			if (bg != null) {
				c.setBackground(bg);
			}
			if (s.getFont() != null) {
				c.setFont(s.getFont());
			}
			if (c instanceof JLabel l) {
				if (s.getText() != null) {
					l.setText(s.getText());
				}
				if (s.getIcon() != null) {
					l.setIcon(s.getIcon());
				}
			}
			if (s.getHorizontalAlignment() >= 0) {
				if (c instanceof JLabel l) {
					l.setHorizontalAlignment(s.getHorizontalAlignment());
				} else if (c instanceof AbstractButton b) {
					b.setHorizontalAlignment(s.getHorizontalAlignment());
				}
			}
			if (c instanceof JComponent jc) {
				jc.setToolTipText(s.getToolTipText());
			}
		} else if (c instanceof JComponent jc && renderer == styledRenderer) {
			jc.setToolTipText(null);
		}
		return c;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Rectangle clip = g.getClipBounds();
		if (clip == null) {
			clip = getVisibleRect();
		}
		int rows = getRowCount(), h = Math.max(1, getRowHeight());
		int width = getColumnModel().getTotalColumnWidth();
		if (stripes != null) {
			int y = rows == 0 ? 0 : getCellRect(rows - 1, 0, true).y + getCellRect(rows - 1, 0, true).height;
			if (fillsRight && width < getWidth()) {
				for (int r = Math.max(0, rowAtPoint(clip.getLocation())); r >= 0 && r < rows; r++) {
					Rectangle cell = getCellRect(r, 0, true);
					if (cell.y > clip.y + clip.height) {
						break;
					}
					g.setColor(stripes.colorAt(r));
					g.fillRect(width, cell.y, getWidth() - width, cell.height);
				}
			}
			if (stripeFill) {
				for (int r = rows; y < clip.y + clip.height; r++, y += h) {
					if (y + h >= clip.y) {
						g.setColor(stripes.colorAt(r));
						g.fillRect(0, y, getWidth(), h);
					}
				}
			}
		}
		int r0 = rowAtPoint(clip.getLocation());
		int c0 = Math.max(0, columnAtPoint(clip.getLocation()));
		int c1 = columnAtPoint(new java.awt.Point(clip.x + clip.width - 1, clip.y));
		for (int r = Math.max(0, r0); r0 >= 0 && r < rows; r++) {
			Rectangle rowRect = getCellRect(r, 0, true);
			if (rowRect.y > clip.y + clip.height) {
				break;
			}
			for (int c = c0; c <= (c1 < 0 ? getColumnCount() - 1 : c1); c++) {
				CellStyle s = styleAt(r, c);
				CellPainter p = s == null ? null : s.getOverlayCellPainter();
				if (p != null) {
					p.paint(g, this, r, c, getCellRect(r, c, false), getValueAt(r, c));
				}
			}
		}
	}

	/** Default cell renderer: text, or the value itself when it is an Icon. */
	private static final class StyledRenderer extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value instanceof Icon ? null : value, isSelected, hasFocus, row, column);
			setIcon(value instanceof Icon i ? i : null);
			setHorizontalAlignment(LEADING);
			return this;
		}
	}
}
