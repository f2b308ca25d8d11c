// Stand-in für das Bild der Morena-Bibliothek (TWAIN-Scanner-SDK), die kein Repository anbietet:
// ein Gerät gibt es hier nicht; jede Quelle liefert pro Einlesevorgang eine erzeugte Testseite
// (weiße A4-Seite, 150 dpi, mit Quellname und Uhrzeit), der nächste Abruf meldet IMAGEABORTED.
package SK.gnome.morena;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.WeakHashMap;

public class MorenaImage implements ImageProducer
{
	private static final Set<TwainSource> DELIVERED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private static final ColorModel RGB = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
	/**
	 * Size is fixed whatever the source, whereas an image scanned through the real Morena library
	 * takes its width and height from the scan.
	 */
	private final int width = 1240, height = 1754;	// A4 bei 150 dpi
	private final int status;
	private final MemoryImageSource producer;

	/** Blockiert, bis die Quelle ein Bild geliefert hat (hier: sofort). */
	public MorenaImage(TwainSource source) throws TwainException
	{
		if (source == null)
			throw new TwainException("Keine Twain-Quelle ausgewählt");
		if (!DELIVERED.add(source))	// Seite dieses Vorgangs ist schon geliefert: Dialog/Vorlage "geschlossen"
		{
			status = ImageConsumer.IMAGEABORTED;
			producer = null;
			return;
		}
		BufferedImage page = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
		g.drawString("Testseite " + source + " - " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), 120, 200);
		g.dispose();
		int[] pixels = ((DataBufferInt) page.getRaster().getDataBuffer()).getData();
		producer = new MemoryImageSource(width, height, RGB, pixels, 0, width);
		status = ImageConsumer.STATICIMAGEDONE;
	}

	public int getStatus() { return status; }

	public int getWidth() { return width; }

	public int getHeight() { return height; }

	public int getPixelSize() { return RGB.getPixelSize(); }

	public ColorModel getColorModel() { return RGB; }

	@Override
	public void addConsumer(ImageConsumer ic) { if (producer != null) producer.addConsumer(ic); }

	@Override
	public boolean isConsumer(ImageConsumer ic) { return producer != null && producer.isConsumer(ic); }

	@Override
	public void removeConsumer(ImageConsumer ic) { if (producer != null) producer.removeConsumer(ic); }

	@Override
	public void startProduction(ImageConsumer ic)
	{
		if (producer != null)
			producer.startProduction(ic);
		else
			ic.imageComplete(ImageConsumer.IMAGEABORTED);
	}

	@Override
	public void requestTopDownLeftRightResend(ImageConsumer ic) { if (producer != null) producer.requestTopDownLeftRightResend(ic); }
}
