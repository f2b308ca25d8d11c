// Stand-in für Aspose.Imaging (com.aspose.imaging.fileformats.tiff.TiffFrame), das kein Repository
// anbietet: eine TIFF-Seite mit ihren Metadaten; Seiten aus Dateien werden bei jedem Zugriff
// über ImageIO (TwelveMonkeys) aus der Quelldatei gelesen und nicht im Speicher gehalten.
package com.aspose.imaging.fileformats.tiff;

import com.aspose.imaging.Image;
import com.aspose.imaging.imageoptions.TiffOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.ImageIO;

import org.w3c.dom.NodeList;

public class TiffFrame extends Image
{
	private final Path source;
	private final int index;

	TiffFrame(BufferedImage image, IIOMetadata metadata, Path source, int index)
	{
		this.image = image;
		this.metadata = metadata;
		this.source = source;
		this.index = index;
	}

	public static TiffFrame copyFrame(TiffFrame frame)
	{
		return new TiffFrame(frame.image, frame.metadata, frame.source, frame.index);
	}

	/** Optionen, die die Kompression der Seite beibehalten. */
	public TiffOptions getFrameOptions()
	{
		return new TiffOptions(0);
	}

	@Override
	public BufferedImage bufferedImage()
	{
		if (image != null || source == null)
			return image;
		ImageReader reader = TiffImage.reader();
		try (ImageInputStream in = ImageIO.createImageInputStream(source.toFile()))
		{
			reader.setInput(in);
			return reader.read(index);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			reader.dispose();
		}
	}

	/** dpi aus den Standard-Metadaten (mm je Pixel), 0 wenn nicht angegeben. */
	double resolution(String node)
	{
		if (metadata == null || !metadata.isStandardMetadataFormatSupported())
			return 0;
		NodeList list = ((IIOMetadataNode) metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName)).getElementsByTagName(node);
		if (list.getLength() == 0)
			return 0;
		double mmPerPixel = Double.parseDouble(((IIOMetadataNode) list.item(0)).getAttribute("value"));
		return mmPerPixel > 0 ? Math.round(2540 / mmPerPixel) / 100.0 : 0;	// auf 0,01 dpi gerundet
	}
}
