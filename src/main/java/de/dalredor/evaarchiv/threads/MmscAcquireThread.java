package de.dalredor.evaarchiv.threads;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.util.ImageOps;

import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingWorker;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;

/**
 * Erzeugt ein swingworker-Objekt, welches das TWAIN der MMSC-Library für das Bild-einlesen nutzt.
 * <p>
 * Das einlesen erfolgt abhängig von enableTwainDialog mit
 * oder ohne ein vorgeschaltetes Twain-Source-Dialog. Die Auswahl der Twain-Quelle erfolgt über
 * twainSourceName.<br>
 * Mögliche Properties sind:<br>
 * SOURCE_OPEN, SOURCE_OPENED, ACQUIRE_IMAGE, PROCESS_IMAGE, NEW_IMAGE, DEVICE_OFFLINE, SOURCE_CLOSE
 * und SOURCE_CLOSED<br>
 * Für eine mögliche Fortschrittsanzeige kann das Fehlen der Properties SOURCE_OPENED oder
 * ACQUIRE_IMAGE interpretiert werden.
 * </p>
 */
public class MmscAcquireThread extends SwingWorker<Void, Void> implements ScannerListener
{
	private String simpleThreadName; // Name für Logging-Einträge
	private boolean enableTwainDialog = false;	// Wenn true, wird immer das Source-Dialog angezeigt
	private String twainSourceName = null;
	private Scanner scanner = null;	// Twain-Manager

	/**
	 * Konstruktor mit Auswahl der Source sowie Option, ob das Source-Dialog
	 * angezeigt werden soll.
	 * 
    * @param twainSourceName Eindeutige Bezeichnung der Source
	 * @param enableTwainDialog Wenn true, wird immer das Source-Dialog angezeigt
	 */
	public MmscAcquireThread(String twainSourceName, boolean enableTwainDialog) {
		this.simpleThreadName=this.getClass().getSimpleName();
		this.twainSourceName = twainSourceName;
		this.enableTwainDialog = enableTwainDialog;
	}
	
	/**
	 * Einlesen des Bildes. 
	 * <p>
	 * Wird enableTwainDialog=true verwendet, so wird immer ein TWAIN-
	 * Source-Dialog dargestellt.
	 * </p>
	 * 
	 * @return immer null
	 */
	@Override
	public Void doInBackground()
	{
		// Both values are null, yet the event is still delivered: PropertyChangeSupport suppresses
		// only equal non-null old and new values. SwingWorker notifies listeners on the event
		// dispatch thread.
		firePropertyChange("SOURCE_OPEN", null, null);
		Constants.LOGGER.fine(simpleThreadName + " - " + this.getState());
		scanner=Scanner.getDevice();
		
		if (scanner == null) {
			// cancel(false) only marks the worker cancelled and does not interrupt this thread.
			// The check below then ends the run, and done() receives a CancellationException.
			this.cancel(false);	//Nicht unterbrechen
			Constants.LOGGER.warning(simpleThreadName + " - Es sind keine Scanner vorhanden");
		}
		else if (!scanner.isAPIInstalled()) {
			this.cancel(false);	//Nicht unterbrechen
			Constants.LOGGER.warning(simpleThreadName + " - Das Scanner-API ist nicht installiert");
		}
		else if (scanner.isBusy()) {
			this.cancel(false);	//Nicht unterbrechen
			Constants.LOGGER.warning(simpleThreadName + " - Der Scanner ist in Verwendung");
		}
		
		// Returning before the try keeps the finally block, which calls methods on scanner, from
		// running when scanner is null. SOURCE_CLOSED is still fired, so listeners always see the
		// close.
		if (this.isCancelled()) {
			firePropertyChange("SOURCE_CLOSED", null, null);
			return null;
		}
		
		try {
			String[] deviceList = scanner.getDeviceNames();
				
			// If no name equals twainSourceName, select() is never called and acquire() runs
			// without a source chosen here.
			for (String device : deviceList) {
				if (device.equals(twainSourceName)) {
					scanner.select(device);
					break;
				}
			}
			
			// The listener is registered before acquire() so that update() receives every event
			// acquire() triggers.
			scanner.addListener(this);	// Listener registrieren
			scanner.acquire();
			Constants.LOGGER.fine(simpleThreadName + " - Waiting for Metadata is finished");
			// Warten, bis update() den Worker abbricht
			while(!this.isCancelled()) {
				Thread.sleep(1000);
			}			
			return null;
		}
		catch (InterruptedException ie) {
			Constants.LOGGER.fine(simpleThreadName + " - " + ie.toString());
			return null;
		}
		catch (ScannerIOException iox) {
			Constants.LOGGER.warning(simpleThreadName + " - " + iox.toString());
			return null;
		}
		finally {	// Letzte Möglichkeit Ressourcen freizugeben
			// Runs after a normal return, an interruption and a ScannerIOException alike. The
			// listener is removed so late events no longer reach this worker. SOURCE_CLOSE and
			// SOURCE_CLOSED bracket the teardown.
			firePropertyChange("SOURCE_CLOSE", null, null);
			scanner.removeListener(this);
			scanner.waitToExit();
			firePropertyChange("SOURCE_CLOSED", null, null);
		}
	}
	
	@Override
	protected void done()
	{
		Constants.LOGGER.fine(simpleThreadName + " - " + this.getState());
		try {
			// done() runs after doInBackground has finished, so get() returns at once and the
			// timeout only bounds the call. A cancelled worker always throws CancellationException
			// here, which is the usual outcome of a completed scan.
			this.get(20, TimeUnit.MILLISECONDS);	// Worker-Task beenden
		}
		catch (TimeoutException
				| InterruptedException te)
		{
			Constants.LOGGER.fine(simpleThreadName + " - " + te.toString());
		}
		catch (CancellationException ce)
		{
			// Wird geworfen wenn der Thread gecancelt wurde
		}
		catch (ExecutionException ee) {
			// Logs the cause where present, since the wrapper's text only repeats it.
			Constants.LOGGER.severe(simpleThreadName + " - " + (ee.getCause() == null ? ee.toString() : ee.getCause().toString()));
		}
	}
	
	/**
	 * Implementierung des ScannerListener::update(). 
	 * <p>
	 * Diese Methode wird von MMSC aufgerufen, um auf Status-Änderungen
	 * während des Scanvorgangs zu reagieren.
	 * </p>
	 * <p>
	 * Wird enableTwainDialog=true verwendet, so wird immer ein TWAIN-
	 * Source-Dialog dargestellt.
	 * </p>
	 * <p>
	 * Sobald metadata.isFinished erfüllt ist, wird das Ende des Acquire
	 * per Cancel des SwingWorkers umgesetzt; spätere Events werden ignoriert.
	 * </p>
	 * 
	 * @param type Enthält die weitergehende Info zum Metadaten-Ereignis
	 * @param metadata Enthält die eigentlichen Metadaten und das Bild
	 */
	@Override
	public void update(ScannerIOMetadata.Type type, ScannerIOMetadata metadata)
	{
		// After cancel() every further event is ignored, including ones the library still delivers
		// during teardown.
		if(this.isCancelled()) {
			return;
		}
		
		if(type.equals(ScannerIOMetadata.NEGOTIATE)) {
			Constants.LOGGER.fine(simpleThreadName + " - NEGOTIATE");
			try {	// Das Source-Dialog
				ScannerDevice sd=metadata.getDevice();
				// Applies enableTwainDialog to the device before acquisition starts.
				sd.setShowUserInterface(this.enableTwainDialog);
				if( !enableTwainDialog
				&&	twainSourceName.equals("Video DataSource"))
				{
					// Only for "Video DataSource" without dialog. The cancel flag is cleared here
					// and set again after the first ACQUIRED image, so one frame is taken per run.
					scanner.setCancel(false);
				}
			} catch(ScannerIOException iox) {
				Constants.LOGGER.warning(iox.toString());
			}
		} else if(type.equals(ScannerIOMetadata.ACQUIRED)) {
			Constants.LOGGER.fine(simpleThreadName + " - ACQUIRED");
			BufferedImage bi = metadata.getImage();
			Constants.LOGGER.info(simpleThreadName + " - Empfangenes Bild: " + bi.getWidth() + " x " + bi.getHeight() + " x " + bi.getColorModel().getPixelSize() + " - " + bi.getColorModel());
			// TYPE_CUSTOM images are converted before publishing, so NEW_IMAGE never carries a
			// TYPE_CUSTOM image.
			if(bi.getType() == BufferedImage.TYPE_CUSTOM) {
				Constants.LOGGER.warning(simpleThreadName + " - TYPE_CUSTOM");
				bi = ImageOps.typeCustom2Int(bi);
			}
			firePropertyChange("NEW_IMAGE", null, bi);
			if(!enableTwainDialog && twainSourceName.equals("Video DataSource")) {
				try {
					scanner.setCancel(true);
				}
				catch(ScannerIOException iox) {
					Constants.LOGGER.warning(iox.toString());
				}
			}
		} else if(type.equals(ScannerIOMetadata.STATECHANGE)) {
			// Alle Statusänderungen loggen
			int lastState = metadata.getLastState();
			int state = metadata.getState();
			Constants.LOGGER.fine(simpleThreadName + " - STATECHANGE: " + lastState + " - > " + state + " - " + metadata.getStateStr());
			// TWAIN-Zustände als Zahlenwerte
			if(lastState == 3 && state == 4) {
				firePropertyChange("SOURCE_OPENED", null, null);
			} else if(lastState == 4 && state == 5) {
				Constants.LOGGER.info(simpleThreadName + " - Bild wird von Twain-Quelle angefordert...");
				firePropertyChange("ACQUIRE_IMAGE", null, null);
			} else if(lastState == 6 && state == 7) {
				firePropertyChange("PROCESS_IMAGE", null, null);
			}
			
			// cancel(true) both marks the end and interrupts the one-second sleep in
			// doInBackground.
			if(metadata.isFinished()) {
				Constants.LOGGER.fine(simpleThreadName + " - Metadata is finished");
                this.cancel(true);	// beendet die Warteschleife und unterbricht die Pause darin
			}
		} else if(type.equals(ScannerIOMetadata.EXCEPTION)) {
			Constants.LOGGER.warning(simpleThreadName + " - EXCEPTION: " + metadata.getException().getMessage());
			
			// Gerät ist nicht erreichbar: melden und abbrechen
			if(metadata.getException().getMessage().contains("is not online")) {
				firePropertyChange("DEVICE_OFFLINE", null, null);
				this.cancel(true);	// beendet die Warteschleife
			}
		} else if(type.equals(ScannerIOMetadata.INFO)) {
			Constants.LOGGER.info(simpleThreadName + " - INFO:" + metadata.getInfo());
		} else if(type.equals(ScannerIOMetadata.MEMORY)) {
			Constants.LOGGER.info(simpleThreadName + " - MEMORY");
		}
	}
}
