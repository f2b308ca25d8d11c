// Stand-in für Aspose.Words (com.aspose.words.PageInfo), das kein Repository anbietet: Seitengröße in Punkt.
package com.aspose.words;

import java.awt.Dimension;

public class PageInfo
{
	private final float width, height;

	PageInfo(float width, float height)
	{
		this.width = width;
		this.height = height;
	}

	float getWidthInPoints() { return width; }

	float getHeightInPoints() { return height; }

	/** Seitengröße in Pixeln bei dpi und Maßstab. */
	public Dimension getSizeInPixels(float scale, float dpi)
	{
		return new Dimension(Math.round(width / 72 * dpi * scale), Math.round(height / 72 * dpi * scale));
	}
}
