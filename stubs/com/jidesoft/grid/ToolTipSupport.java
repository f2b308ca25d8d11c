// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

/** A table model that gives header tool tips per model column. */
public interface ToolTipSupport {
	String getToolTipText(int columnIndex);
}
