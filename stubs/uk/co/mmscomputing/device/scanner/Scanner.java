// Stand-in für den Scanner des mmsc-Scanner-SDK (uk.co.mmscomputing), das kein Repository anbietet:
// ein Gerät gibt es hier nicht; angeboten wird eine Test-Quelle, deren Einlesevorgang auf einem
// eigenen Thread die TWAIN-Zustände 3..7 durchläuft und eine erzeugte Testseite (weiße A4-Seite,
// 150 dpi, mit Quellname und Uhrzeit) als ACQUIRED-Ereignis an die Listener gibt.
package uk.co.mmscomputing.device.scanner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scanner implements ScannerDevice
{
	private static final Scanner DEVICE = new Scanner();
	private static final String NAME = "Test-Scanner (Stand-in)";

	private final List<ScannerListener> listeners = new CopyOnWriteArrayList<>();
	private volatile boolean cancel;
	private Thread thread;

	private Scanner() {}

	public static Scanner getDevice()
	{
		return DEVICE;
	}

	public boolean isAPIInstalled()
	{
		return true;
	}

	public synchronized boolean isBusy()
	{
		return thread != null && thread.isAlive();
	}

	public String[] getDeviceNames() throws ScannerIOException
	{
		return new String[] { NAME };
	}

	public void select(String name) throws ScannerIOException
	{
		if (!NAME.equals(name))
			throw new ScannerIOException("Gerät " + name + " ist nicht vorhanden");
	}

	public void addListener(ScannerListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ScannerListener listener)
	{
		listeners.remove(listener);
	}

	/** Startet den Einlesevorgang und kehrt sofort zurück; die Ereignisse kommen vom Scan-Thread. */
	public synchronized void acquire() throws ScannerIOException
	{
		if (isBusy())
			throw new ScannerIOException("Der Scanner ist in Verwendung");
		cancel = false;
		thread = new Thread(this::scan, "Scanner-Stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/** true: keine (weiteren) Seiten übertragen. */
	public void setCancel(boolean cancel) throws ScannerIOException
	{
		this.cancel = cancel;
	}

	/** Die Test-Quelle hat keinen Dialog. */
	@Override
	public void setShowUserInterface(boolean show) throws ScannerIOException {}

	/** Wartet, bis ein laufender Einlesevorgang beendet ist. */
	public void waitToExit()
	{
		Thread t;
		synchronized (this)
		{
			t = thread;
		}
		if (t == null || t == Thread.currentThread())
			return;
		try
		{
			t.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	private void scan()
	{
		state(3, 4);
		fire(ScannerIOMetadata.NEGOTIATE, new ScannerIOMetadata(this, 4, 4, null, null, null));
		state(4, 5);
		state(5, 6);
		if (!cancel)
		{
			state(6, 7);
			fire(ScannerIOMetadata.ACQUIRED, new ScannerIOMetadata(this, 7, 7, page(), null, null));
			state(7, 6);
		}
		state(6, 5);
		state(5, 4);
		state(4, 3);
	}

	private void state(int lastState, int state)
	{
		fire(ScannerIOMetadata.STATECHANGE, new ScannerIOMetadata(this, lastState, state, null, null, null));
	}

	private void fire(ScannerIOMetadata.Type type, ScannerIOMetadata metadata)
	{
		for (ScannerListener listener : listeners)
			listener.update(type, metadata);
	}

	private static BufferedImage page()
	{
		BufferedImage page = new BufferedImage(1240, 1754, BufferedImage.TYPE_INT_RGB);	// A4 bei 150 dpi
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
		g.drawString("Testseite " + NAME + " - " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()), 120, 200);
		g.dispose();
		return page;
	}
}
