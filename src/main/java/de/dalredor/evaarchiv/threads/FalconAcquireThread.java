/*
 * A SwingWorker that asks the Falcon to save its image to tmp/falconacquire.bmp and reads the file
 * back. It may stamp patient name and birth date onto the image, then plays a notify sound and
 * fires the image as NEW_IMAGE. SOURCE_OPEN and SOURCE_CLOSED bracket the work, and SOURCE_CLOSED
 * is fired even when saving or reading fails. done only retrieves the result so that failures get
 * logged.
 */
package de.dalredor.evaarchiv.threads;

import static de.dalredor.evaarchiv.Constants.FILE_SEP;
import static de.dalredor.evaarchiv.Constants.LOGGER;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.falcon.Falcon;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ImageOps;
import de.dalredor.evaarchiv.util.Sound;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.SwingWorker;

/**
 * Use from the AWT Event Dispatch Thread.
 * <p>
 * Reads the bitmap saved by the falcon and fires it as a "NEW_IMAGE" property change.
 * </p>
 */
public class FalconAcquireThread extends SwingWorker<Void, Void> {
	private String simpleThreadName;
	private Falcon falcon;

	public FalconAcquireThread(Falcon falcon) {
		this.simpleThreadName = this.getClass().getSimpleName();
		LOGGER.fine(simpleThreadName + " - " + getState());
		this.falcon = falcon;
	}

	@Override
	public Void doInBackground() {
		LOGGER.fine(simpleThreadName + " - " + getState());
		this.firePropertyChange("SOURCE_OPEN", null, null);
		File bmpFile = new File("tmp" + FILE_SEP + "falconacquire.bmp");
		// If saveImage returns false, nothing is read and only SOURCE_CLOSED follows.
		if (falcon.saveImage(bmpFile)) {
			BufferedImage bi;
			try {
				bi = ImageIO.read(bmpFile);
				// ImageIO.read returns null when no registered reader handles the file; then no
				// image is fired.
				if (bi != null) {
					// Globals.patient must not be null here. Objects.equals tolerates a null
					// nummer, and a nummer of "0" suppresses the overlay.
					if (ConfigurationSettings.overlayPatientInfo(null)
							&& !Objects.equals(Globals.patient.nummer, "0")) {
						bi = ImageOps.overlayInformation(bi, Globals.patient.name + ", " + Globals.patient.vorname,
								Globals.patient.getGebDatString());
					}
					Sound.play(Sound.NAME.notify);
					this.firePropertyChange("NEW_IMAGE", null, bi);
				}
			} catch (IOException e) {
				LOGGER.fine(simpleThreadName + " - Fehler beim Einlesen der Datei " + bmpFile.getAbsolutePath());
			}
		}
		this.firePropertyChange("SOURCE_CLOSED", null, null);
		return null;
	}

	@Override
	protected void done() {
		LOGGER.fine(simpleThreadName + " " + getState());
		try {
			// get rethrows a failure of doInBackground as ExecutionException, whose cause is
			// logged when present.
			this.get();
		} catch (CancellationException e) {
			// squelch
		} catch (InterruptedException e) {
			LOGGER.fine(simpleThreadName + " - " + e.toString());
		} catch (ExecutionException e) {
			LOGGER.severe(simpleThreadName + " - " + (e.getCause() == null ? e.toString() : e.getCause().toString()));
		}
	}

}// class FalconAcquireThread //
