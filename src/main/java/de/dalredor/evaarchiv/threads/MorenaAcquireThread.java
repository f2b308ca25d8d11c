package de.dalredor.evaarchiv.threads;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import de.dalredor.evaarchiv.Constants;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

/**
 * Erzeugt ein swingworker-Objekt, welches das TWAIN das projekts Morena für das Bild-einlesen nutzt.
 * <p>
 * Das einlesen erfolgt abhängig von enableTwainDialog mit
 * oder ohne ein vorgeschaltetes Twain-Source-Dialog. Die Auswahl der Twain-Quelle erfolgt über
 * twainSourceName.<br>
 * Mögliche Properties sind:<br>
 * SOURCE_OPEN, SOURCE_OPENED, ACQUIRE_IMAGE, PROCESS_IMAGE, NEW_IMAGE
 * und SOURCE_CLOSED<br>
 * Für eine mögliche Fortschrittsanzeige kann das Fehlen der Properties SOURCE_OPENED oder
 * ACQUIRE_IMAGE interpretiert werden.
 * </p>
 */
public class MorenaAcquireThread extends SwingWorker<Void, Void>
{
	private String simpleThreadName; // Name für Logging-Einträge
	private boolean enableTwainDialog = false;	// Wenn true, wird immer das Source-Dialog angezeigt
	private String twainSourceName = null;
	
	/**
	 * Konstruktor mit Auswahl der Source sowie Option, ob das Source-Dialog
	 * angezeigt werden soll.
	 * 
	 * @param twainSourceName Eindeutige Bezeichnung der Source
	 * @param enableTwainDialog Wenn true, wird immer das Source-Dialog angezeigt
	 */
	public MorenaAcquireThread(String twainSourceName, boolean enableTwainDialog) {
		this.simpleThreadName=this.getClass().getSimpleName();
		this.twainSourceName = twainSourceName;
		this.enableTwainDialog = enableTwainDialog;
	}
	
	@Override
	public Void doInBackground()
	{
		// Notify: Source wird geöffnet
		firePropertyChange("SOURCE_OPEN", null, null);
		Constants.LOGGER.fine(simpleThreadName + " - " + this.getState());
		
		Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
		TwainSource twainSource = null;
		MorenaImage morenaImage;
		
		try
		{
			// Sources are matched by toString() equality with twainSourceName and the first match
			// wins. A null or empty list leaves twainSource null.
			TwainSource[] twainSources = TwainManager.listSources();
			if (null!=twainSources && twainSources.length > 0) {
				for (TwainSource source : twainSources) {
					if (source.toString().equals(twainSourceName)) {
						twainSource = source;
						break;
					}
				}
			}
			
			// Without a matching source the worker cancels itself and the loop breaks at its first
			// check. The finally block still closes TwainManager, and SOURCE_CLOSED is still
			// fired. SOURCE_OPENED is fired only when a source was found.
			if(twainSource==null) {
				this.cancel(false);
			}
			else {
				firePropertyChange("SOURCE_OPENED", null, null);
				twainSource.setVisible(enableTwainDialog);
			}		
			do {
				// Bilder anfordern, bis abgebrochen wird oder keine weiteren Bilder kommen
				if(this.isCancelled()) {
					break;
				}
				Constants.LOGGER.info(simpleThreadName + " - Bild wird von Twain-Quelle angefordert...");
				firePropertyChange("ACQUIRE_IMAGE", null, null);
				morenaImage = new MorenaImage(twainSource);
				// Cancellation is checked again after the image is created, so a cancel during
				// acquisition discards the result without PROCESS_IMAGE or NEW_IMAGE.
				if(this.isCancelled()) {
					break;
				}
				int morenaImageStatus = morenaImage.getStatus();
				if (morenaImageStatus == ImageConsumer.STATICIMAGEDONE) {
					Constants.LOGGER.fine(simpleThreadName + " - Status: STATICIMAGEDONE");
					Constants.LOGGER.info(simpleThreadName + " - Empfangenes Bild: " + morenaImage.getWidth() + " x " + morenaImage.getHeight() + " x " + morenaImage.getPixelSize() + " - " + String.valueOf(morenaImage.getColorModel()));
					firePropertyChange("PROCESS_IMAGE", null, null); 
					Image image = defaultToolkit.createImage(morenaImage);
					// The target type follows the pixel size: 1 gives TYPE_BYTE_INDEXED, 8 gives
					// TYPE_BYTE_GRAY, and any other size (e.g. 24) gives TYPE_INT_RGB.
					int imageType = BufferedImage.TYPE_INT_RGB;
					if(morenaImage.getPixelSize() == 1) {
						imageType = BufferedImage.TYPE_BYTE_INDEXED;
					} else if(morenaImage.getPixelSize() == 8) {
						imageType = BufferedImage.TYPE_BYTE_GRAY;
					}
					BufferedImage bufferedImage = new BufferedImage(morenaImage.getWidth(), morenaImage.getHeight(), imageType);
					Graphics2D g2 = bufferedImage.createGraphics();
					g2.drawImage(image, 0, 0, null);
					// The BufferedImage is handed over before flush() and dispose(). Both calls
					// release only the Toolkit image and the graphics context, not the published
					// image.
					firePropertyChange("NEW_IMAGE", null, bufferedImage);
					image.flush();
					g2.dispose();
					// With the dialog enabled this condition is always false. The loop then keeps
					// requesting images until cancellation, IMAGEABORTED or IMAGEERROR.
					if(	(!enableTwainDialog && twainSourceName.equals("Video DataSource"))	// Videoquelle ohne Dialog: nur ein Bild
					||	(!enableTwainDialog && (!TwainSource.class.isInstance(twainSource) || !twainSource.hasMoreImages())))	// Die Source kann mehrere Bilder besitzen und es sind keine Bilder mehr vorhanden
					{
						break;
					}
				}
				else if (morenaImageStatus == ImageConsumer.IMAGEABORTED) {
					Constants.LOGGER.warning(simpleThreadName + " - Status: IMAGEABORTED");
					break;
				}
				else if (morenaImageStatus == ImageConsumer.IMAGEERROR) {
					Constants.LOGGER.warning(simpleThreadName + " - Status: IMAGEERROR");
					break;
				}
			} while(true);	//	loop muss bei weiterem ImageStatus-Wert überdacht werden!
		}
		catch (TwainException t) {
			Constants.LOGGER.warning(simpleThreadName + " - " + t.toString());
		}
		catch (java.lang.OutOfMemoryError oom) {
			Constants.LOGGER.warning(simpleThreadName + " - " + oom.toString());
		}
		finally {
			// Hides the source and closes TwainManager on every exit from the try. Teardown errors
			// are only logged, so they cannot prevent SOURCE_CLOSED.
			try {
				if (null != twainSource) {
					twainSource.setVisible(false);
				}
				TwainManager.close();
				Constants.LOGGER.info(simpleThreadName + " - Twain-Manager geschlossen");
			}
			catch (Exception ex) {
				Constants.LOGGER.warning(simpleThreadName + " - " + ex.toString());
			}
		}
		// Reached after normal completion and after the two caught types; any other exception
		// skips this event.
		firePropertyChange("SOURCE_CLOSED", null, null);
		return null;
	}
	
	@Override
	protected void done()
	{
		Constants.LOGGER.info(simpleThreadName + " " + this.getState());
		try {
			// done() follows the finished background task, so get() returns at once.
			// CancellationException is the expected result when no source matched.
			this.get(20, TimeUnit.MILLISECONDS);	// Worker-Task beenden
		}
		catch (TimeoutException 
				| InterruptedException ie)
		{
			Constants.LOGGER.fine(simpleThreadName + " - " + ie.toString());
		}
		catch (CancellationException ce)
		{
			// Wird geworfen wenn der Thread gecancelt wurde
		}
		catch (ExecutionException ee)
		{
			Constants.LOGGER.severe(simpleThreadName + " - " + (ee.getCause()==null ? ee.toString() : ee.getCause().toString()));
		}
	}
}
