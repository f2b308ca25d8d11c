// Stand-in für Aspose.Cells (com.aspose.cells.SheetRender), das kein Repository anbietet: jede Seite
// wird als weißes PNG (A4 bzw. gewünschte Größe) mit einem Hinweis ausgegeben.
package com.aspose.cells;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class SheetRender
{
	private final Worksheet worksheet;
	private final ImageOrPrintOptions options;

	public SheetRender(Worksheet worksheet, ImageOrPrintOptions options) throws Exception
	{
		this.worksheet = worksheet;
		this.options = options;
	}

	public int getPageCount() throws Exception
	{
		return worksheet.getPageCount();
	}

	public void toImage(int pageIndex, OutputStream stream) throws Exception
	{
		if (pageIndex < 0 || pageIndex >= getPageCount())
			throw new IllegalArgumentException("Seite " + (pageIndex + 1) + " gibt es nicht");
		// Aspose.Cells renders the sheet's cells; this stub ignores the worksheet and sizes a
		// blank page at 8.27 x 11.69 inches, which is 794 x 1122 pixels at the default 96 dpi.
		int width = options.desiredWidth > 0 ? options.desiredWidth : Math.round(8.27f * options.horizontalResolution);
		int height = options.desiredHeight > 0 ? options.desiredHeight : Math.round(11.69f * options.verticalResolution);
		BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, width / 50)));
		g.drawString("Keine Vorschau verfügbar", width / 10, height / 10);
		g.dispose();
		ImageIO.write(page, "png", stream);
	}
}
