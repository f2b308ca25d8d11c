// Stand-in für Aspose.Imaging (com.aspose.imaging.Image), das kein Repository anbietet: Laden und
// Speichern von (mehrseitigen) TIFF-Dateien über ImageIO mit dem TwelveMonkeys-TIFF-Plug-in;
// DICOM-Dateien werden nur erkannt (siehe DicomImage). Fehler sind ungeprüfte Ausnahmen.
package com.aspose.imaging;

import com.aspose.imaging.fileformats.dicom.DicomImage;
import com.aspose.imaging.fileformats.tiff.TiffImage;
import com.aspose.imaging.imageoptions.TiffOptions;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public abstract class Image implements AutoCloseable
{
	protected BufferedImage image;	// Bilddaten, sofern im Speicher
	protected IIOMetadata metadata;	// TIFF-Metadaten der Quelle (Auflösung, Kompression, ...)
	protected Path path;	// Quelldatei für save()

	public static Image load(String file)
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(new File(file)))
		{
			return load(in, Path.of(file));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static Image load(RandomAccessFile file)
	{
		try
		{
			return load(ImageIO.createImageInputStream(file), null);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static Image load(InputStream stream)
	{
		try (ImageInputStream in = ImageIO.createImageInputStream(stream))
		{
			return load(in, null);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	/** DICOM an der Kennung "DICM" (Byte 128), sonst TIFF; Bilder aus Dateien werden erst bei Bedarf gelesen. */
	private static Image load(ImageInputStream in, Path file) throws IOException
	{
		if (in == null)
			throw new IOException("Bild kann nicht gelesen werden");
		byte[] head = new byte[132];
		in.mark();
		int n = 0, k;
		while (n < head.length && (k = in.read(head, n, head.length - n)) > 0)
			n += k;
		in.reset();
		if (n == head.length && "DICM".equals(new String(head, 128, 4, StandardCharsets.ISO_8859_1)))
			return new DicomImage();
		return TiffImage.read(in, file);
	}

	/** Bevorzugt das TwelveMonkeys-Plug-in. */
	protected static <T> T twelveMonkeys(Iterator<T> plugins)
	{
		T found = null;
		while (plugins.hasNext())
		{
			found = plugins.next();
			if (found.getClass().getName().startsWith("com.twelvemonkeys."))
				break;
		}
		if (found == null)
			throw new IllegalStateException("Kein TIFF-Plug-in für ImageIO vorhanden");
		return found;
	}

	/** Die Bilddaten (TIFF-Seiten werden bei Bedarf aus der Datei gelesen). */
	public BufferedImage bufferedImage()
	{
		return image;
	}

	/** Die Seiten, die save() schreibt. */
	protected List<? extends Image> pages()
	{
		return List.of(this);
	}

	public int getWidth() { return bufferedImage().getWidth(); }

	public int getHeight() { return bufferedImage().getHeight(); }

	public int getBitsPerPixel() { return bufferedImage().getColorModel().getPixelSize(); }

	public boolean hasAlpha() { return bufferedImage().getColorModel().hasAlpha(); }

	/** Skaliert das Bild; resizeType 10 (hohe Qualität beim Aufrufer) bikubisch, sonst bilinear. */
	public void resize(int width, int height, int resizeType)
	{
		BufferedImage source = bufferedImage();
		BufferedImage scaled = new BufferedImage(width, height, source.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, resizeType == 10 ? RenderingHints.VALUE_INTERPOLATION_BICUBIC : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(source, 0, 0, width, height, null);
		g.dispose();
		image = scaled;
		metadata = null;
	}

	/** Schreibt das Bild in die Datei zurück, aus der es geladen wurde. */
	public void save()
	{
		if (path == null)
			throw new IllegalStateException("Das Bild wurde nicht aus einer Datei geladen");
		save(path.toString(), null);
	}

	/** Schreibt alle Seiten als TIFF (über eine temporäre Datei daneben); ohne Vorgabe bleibt die Kompression der Quelle. */
	public void save(String file, TiffOptions options)
	{
		Path target = Path.of(file).toAbsolutePath();
		ImageWriter writer = twelveMonkeys(ImageIO.getImageWritersByFormatName("tiff"));
		try
		{
			Path tmp = Files.createTempFile(target.getParent(), "aspose", ".tif");
			try (ImageOutputStream out = ImageIO.createImageOutputStream(tmp.toFile()))
			{
				writer.setOutput(out);
				writer.prepareWriteSequence(null);
				for (Image page : pages())
				{
					BufferedImage bi = page.bufferedImage();
					ImageWriteParam param = writer.getDefaultWriteParam();
					int compression = options == null ? 0 : options.getCompression();
					if (compression != 0)
					{
						param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
						param.setCompressionType(compression == 8 && bi.getColorModel().getPixelSize() == 1 ? "CCITT T.6" : "LZW");
					}
					writer.writeToSequence(new IIOImage(bi, null, page.metadata), param);
				}
				writer.endWriteSequence();
			}
			catch (IOException | RuntimeException e)
			{
				Files.deleteIfExists(tmp);
				throw e;
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		finally
		{
			writer.dispose();
		}
	}

	public void dispose()
	{
		image = null;
	}

	@Override
	public void close()
	{
		dispose();
	}
}
