// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.border.Border;

/**
 * Look of one cell. Null (or -1 for the alignment) means "keep the table default"; a non-null text,
 * also "", replaces the shown value. Models reuse one instance, so readers copy what they need at once.
 */
public class CellStyle {
	private Color background, foreground, selectionBackground, selectionForeground;
	private Font font;
	private Border border;
	private int horizontalAlignment = -1;
	private Icon icon;
	private String text, toolTipText;
	private CellPainter overlayCellPainter;

	public Color getBackground() { return background; }
	public void setBackground(Color c) { background = c; }
	public Color getForeground() { return foreground; }
	public void setForeground(Color c) { foreground = c; }
	public Color getSelectionBackground() { return selectionBackground; }
	public void setSelectionBackground(Color c) { selectionBackground = c; }
	public Color getSelectionForeground() { return selectionForeground; }
	public void setSelectionForeground(Color c) { selectionForeground = c; }
	public Font getFont() { return font; }
	public void setFont(Font f) { font = f; }
	public Border getBorder() { return border; }
	public void setBorder(Border b) { border = b; }
	public int getHorizontalAlignment() { return horizontalAlignment; }
	public void setHorizontalAlignment(int a) { horizontalAlignment = a; }
	public Icon getIcon() { return icon; }
	public void setIcon(Icon i) { icon = i; }
	public String getText() { return text; }
	public void setText(String t) { text = t; }
	public String getToolTipText() { return toolTipText; }
	public void setToolTipText(String t) { toolTipText = t; }
	public CellPainter getOverlayCellPainter() { return overlayCellPainter; }
	public void setOverlayCellPainter(CellPainter p) { overlayCellPainter = p; }
}
