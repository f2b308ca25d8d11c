// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

public interface ColumnIdentifierTableModel extends TableModel {
	Object getColumnIdentifier(int columnIndex);
}
