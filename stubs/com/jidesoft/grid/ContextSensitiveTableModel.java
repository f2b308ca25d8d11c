// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.table.TableModel;

import com.jidesoft.converter.ConverterContext;

/** A table model whose cells name their own class and editor context (model indices). */
public interface ContextSensitiveTableModel extends TableModel {
	ConverterContext getConverterContextAt(int rowIndex, int columnIndex);

	EditorContext getEditorContextAt(int rowIndex, int columnIndex);

	Class<?> getCellClassAt(int rowIndex, int columnIndex);
}
