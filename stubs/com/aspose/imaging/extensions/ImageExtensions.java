// Stand-in für Aspose.Imaging (com.aspose.imaging.extensions.ImageExtensions), das kein Repository anbietet.
package com.aspose.imaging.extensions;

import com.aspose.imaging.Image;

import java.awt.image.BufferedImage;

public final class ImageExtensions
{
	private ImageExtensions() {}

	public static BufferedImage toJava(Image image)
	{
		return image.bufferedImage();
	}
}
