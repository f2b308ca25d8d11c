// Stand-in für Aspose.Imaging (com.aspose.imaging.fileformats.tiff.TiffImage), das kein Repository
// anbietet: ein mehrseitiges TIFF als Liste von Seiten (TiffFrame), gelesen und geschrieben über
// ImageIO mit dem TwelveMonkeys-TIFF-Plug-in.
package com.aspose.imaging.fileformats.tiff;

import com.aspose.imaging.Image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class TiffImage extends Image
{
	private final List<TiffFrame> frames = new ArrayList<>();
	private TiffFrame activeFrame;

	public TiffImage(TiffFrame frame)
	{
		addFrame(frame);
	}

	/** Für Image.load: liest die Metadaten aller Seiten; die Bilddaten nur ohne Quelldatei sofort. */
	public static TiffImage read(ImageInputStream in, Path file) throws IOException
	{
		ImageReader reader = reader();
		try
		{
			reader.setInput(in);
			TiffImage tiff = null;
			for (int i = 0, n = reader.getNumImages(true); i < n; i++)
			{
				TiffFrame frame = new TiffFrame(file == null ? reader.read(i) : null, reader.getImageMetadata(i), file, i);
				if (tiff == null)
					tiff = new TiffImage(frame);
				else
					tiff.addFrame(frame);
			}
			if (tiff == null)
				throw new IOException("TIFF-Datei ohne Seiten");
			tiff.path = file;
			return tiff;
		}
		finally
		{
			reader.dispose();
		}
	}

	static ImageReader reader()
	{
		return twelveMonkeys(ImageIO.getImageReadersByFormatName("tiff"));
	}

	public TiffFrame[] getFrames()
	{
		return frames.toArray(new TiffFrame[0]);
	}

	public void addFrame(TiffFrame frame)
	{
		frames.add(frame);
		if (activeFrame == null)
			activeFrame = frame;
	}

	public TiffFrame removeFrame(int index)
	{
		TiffFrame frame = frames.remove(index);
		if (frame == activeFrame)
			activeFrame = frames.isEmpty() ? null : frames.get(0);
		return frame;
	}

	public void setActiveFrame(TiffFrame frame)
	{
		activeFrame = frame;
	}

	/** Auflösung der aktiven Seite in dpi, 0 wenn die Datei keine angibt. */
	public double getHorizontalResolution()
	{
		return activeFrame.resolution("HorizontalPixelSize");
	}

	public double getVerticalResolution()
	{
		return activeFrame.resolution("VerticalPixelSize");
	}

	@Override
	public BufferedImage bufferedImage()
	{
		return activeFrame.bufferedImage();
	}

	@Override
	protected List<TiffFrame> pages()
	{
		return frames;
	}

	@Override
	public void dispose()
	{
		frames.forEach(TiffFrame::dispose);
	}
}
