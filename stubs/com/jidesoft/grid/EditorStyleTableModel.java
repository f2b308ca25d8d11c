// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

public interface EditorStyleTableModel {
	int getEditorStyleAt(int rowIndex, int columnIndex);
}
