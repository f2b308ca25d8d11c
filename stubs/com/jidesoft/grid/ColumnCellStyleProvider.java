// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

/** Marks a table whose model supplies the cell styles; NavigationSortableTable reads StyleModel itself. */
public class ColumnCellStyleProvider {
	public ColumnCellStyleProvider(TableModel model) {
	}
}
