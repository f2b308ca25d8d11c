// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

/** A table model that gives a style per header cell (model column). */
public interface HeaderStyleModel {
	CellStyle getHeaderStyleAt(int rowIndex, int columnIndex);

	boolean isHeaderStyleOn();
}
