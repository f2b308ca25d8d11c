// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.table.DefaultTableCellRenderer;

/** Renderer registered for a context; shows the value as text. */
public class ContextSensitiveCellRenderer extends DefaultTableCellRenderer {
}
