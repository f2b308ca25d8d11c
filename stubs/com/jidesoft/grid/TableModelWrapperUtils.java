// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/** Maps rows between the view of the NavigationSortableTable showing a model and the model itself. */
public class TableModelWrapperUtils {
	/** Model row of a view row; -1 if the row is not shown. */
	public static int getActualRowAt(TableModel model, int row) {
		NavigationSortableTable t = NavigationSortableTable.tableOf(model);
		if (t == null) {
			return row;
		}
		return row < 0 || row >= t.getRowCount() ? -1 : t.convertRowIndexToModel(row);
	}

	/** View row of a model row; -1 if it is filtered out or not (yet) known to the view. */
	public static int getRowAt(TableModel model, int actualRow) {
		NavigationSortableTable t = NavigationSortableTable.tableOf(model);
		if (t == null) {
			return actualRow;
		}
		if (actualRow < 0 || actualRow >= model.getRowCount()) {
			return -1;
		}
		try {
			return t.convertRowIndexToView(actualRow);
		} catch (IndexOutOfBoundsException e) {
			return -1;
		}
	}

	/** Model column of a view column. */
	public static int getActualColumnAt(TableModel model, int column) {
		NavigationSortableTable t = NavigationSortableTable.tableOf(model);
		if (t == null || column < 0) {
			return column;
		}
		return column < t.getColumnCount() ? t.convertColumnIndexToModel(column) : -1;
	}
}
