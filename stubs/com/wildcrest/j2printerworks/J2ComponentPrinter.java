// Stand-in für J2PrinterWorks (com.wildcrest.j2printerworks.J2ComponentPrinter), das kein
// Repository anbietet: eine Seite mit einem Bild, das zwischen Kopf- und Fußzeile (je links,
// Mitte, rechts; JLabel oder Text) in den druckbaren Bereich eingepasst und ausgerichtet wird.
package com.wildcrest.j2printerworks;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Prints one page: print lays out the header and footer rows with paintRow, then scales the image
 * to fit the space between them, keeping its aspect ratio, and places it by the two alignments.
 * getNumberOfPages fixes the count at 1 and getPrintable returns this object, so a Pageable caller
 * gets only this page. The page-rule, style and outside-line setters ignore their arguments.
 */
public class J2ComponentPrinter implements Pageable, Printable
{
	PageFormat pageFormat = new PageFormat();	// setzt J2Printer14 beim Hinzufügen
	private final Object[] headers = new Object[3], footers = new Object[3];	// links, Mitte, rechts
	private int horizontalAlignment = SwingConstants.CENTER, verticalAlignment = SwingConstants.CENTER;
	private Image image;

	public void setImage(Image image) { this.image = image; }

	public void setHorizontalAlignment(int alignment) { horizontalAlignment = alignment; }

	public void setVerticalAlignment(int alignment) { verticalAlignment = alignment; }

	/** Die Aufrufer nutzen nur 0/false: keine Umbruchregeln, Trennlinien oder Rahmen. */
	public void setHorizontalPageRule(int rule) {}

	public void setVerticalPageRule(int rule) {}

	public void setHeaderStyle(int style) {}

	public void setFooterStyle(int style) {}

	public void setOutsideLines(boolean lines) {}

	public void setLeftHeader(Object header) { headers[0] = header; }

	public void setCenterHeader(Object header) { headers[1] = header; }

	public void setRightHeader(Object header) { headers[2] = header; }

	public void setLeftFooter(Object footer) { footers[0] = footer; }

	public void setCenterFooter(Object footer) { footers[1] = footer; }

	public void setRightFooter(Object footer) { footers[2] = footer; }

	public void dispose()
	{
		image = null;
		java.util.Arrays.fill(headers, null);
		java.util.Arrays.fill(footers, null);
	}

	@Override
	public int getNumberOfPages() { return 1; }

	@Override
	public PageFormat getPageFormat(int pageIndex) { return pageFormat; }

	@Override
	public Printable getPrintable(int pageIndex) { return this; }

	@Override
	public int print(Graphics graphics, PageFormat format, int pageIndex)
	{
		if (pageIndex > 0)
			return NO_SUCH_PAGE;
		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(format.getImageableX(), format.getImageableY());
		double width = format.getImageableWidth(), height = format.getImageableHeight();
		int top = paintRow(g, headers, width, 0, false);
		int bottom = paintRow(g, footers, width, height, true);
		if (image != null && image.getWidth(null) > 0)
		{
			double areaHeight = height - top - bottom;
			double scale = Math.min(width / image.getWidth(null), areaHeight / image.getHeight(null));
			double w = image.getWidth(null) * scale, h = image.getHeight(null) * scale;
			double x = horizontalAlignment == SwingConstants.LEFT ? 0 : horizontalAlignment == SwingConstants.RIGHT ? width - w : (width - w) / 2;
			double y = top + (verticalAlignment == SwingConstants.TOP ? 0 : verticalAlignment == SwingConstants.BOTTOM ? areaHeight - h : (areaHeight - h) / 2);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.translate(x, y);
			g.scale(scale, scale);
			g.drawImage(image, 0, 0, null);
		}
		g.dispose();
		return PAGE_EXISTS;
	}

	/** Malt eine Zeile (links, Mitte, rechts) oben bzw. am unteren Rand; liefert ihre Höhe samt Abstand. */
	private static int paintRow(Graphics2D g, Object[] cells, double width, double bottomY, boolean atBottom)
	{
		Component[] components = new Component[3];
		int rowHeight = 0;
		for (int i = 0; i < 3; i++)
		{
			if (cells[i] == null || "".equals(cells[i]))
				continue;
			components[i] = cells[i] instanceof Component c ? c : new JLabel(String.valueOf(cells[i]));
			Dimension size = components[i].getPreferredSize();
			components[i].setSize(size);
			rowHeight = Math.max(rowHeight, size.height);
		}
		if (rowHeight == 0)
			return 0;
		int y = atBottom ? (int) bottomY - rowHeight : 0;
		for (int i = 0; i < 3; i++)
		{
			if (components[i] == null)
				continue;
			int w = components[i].getWidth();
			int x = i == 0 ? 0 : i == 1 ? (int) (width - w) / 2 : (int) width - w;
			Graphics cell = g.create(x, y, w, rowHeight);
			components[i].printAll(cell);
			cell.dispose();
		}
		return rowHeight + 6;
	}
}
