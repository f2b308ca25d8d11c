// Stand-in für Aspose.Words (com.aspose.words.Document), das kein Repository anbietet: DOC/DOCX/RTF/
// HTML/MHTML/TXT werden hier nicht gesetzt; jedes Dokument ist eine leere weiße A4-Seite mit einem
// Hinweis, damit solche Dateien gelistet, angezeigt und archiviert werden können.
package com.aspose.words;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.InputStream;

public class Document
{
	public Document(InputStream stream) throws Exception
	{
		this(stream, new LoadOptions());
	}

	public Document(InputStream stream, LoadOptions options) throws Exception
	{
		if (stream == null)
			throw new IllegalArgumentException("stream");
	}

	public int getPageCount() throws Exception
	{
		return 1;
	}

	public PageInfo getPageInfo(int pageIndex) throws Exception
	{
		if (pageIndex < 0 || pageIndex >= getPageCount())
			throw new IllegalArgumentException("Seite " + (pageIndex + 1) + " gibt es nicht");
		return new PageInfo(595.3f, 841.9f);
	}

	/** Malt die Seite (weiß, mit Hinweis) bei (x, y) in Punkt × scale; liefert den Maßstab. */
	public float renderToScale(int pageIndex, Graphics2D graphics, float x, float y, float scale) throws Exception
	{
		PageInfo page = getPageInfo(pageIndex);
		Graphics2D g = (Graphics2D) graphics.create();
		g.translate(x, y);
		g.scale(scale * 96 / 72, scale * 96 / 72);
		g.setColor(Color.WHITE);
		g.fill(new java.awt.geom.Rectangle2D.Float(0, 0, page.getWidthInPoints(), page.getHeightInPoints()));
		g.setColor(Color.GRAY);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.drawString("Keine Vorschau verfügbar", 72, 72);
		g.dispose();
		return scale;
	}
}
