// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/** Paints over a cell after its renderer; cellRect is the cell in table coordinates. */
public interface CellPainter {
	void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value);
}
