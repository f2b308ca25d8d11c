/*
 * Takes a single frame from a webcam in a background worker and hands it to listeners through
 * property changes: SOURCE_OPEN, then NEW_IMAGE with the image, then SOURCE_CLOSED. If the capture
 * throws, done logs the cause and fires DEVICE_OFFLINE followed by SOURCE_CLOSED, so listeners see
 * SOURCE_CLOSED on both paths.
 */
package de.dalredor.evaarchiv.threads;

import com.github.sarxos.webcam.Webcam;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ImageOps;
import de.dalredor.evaarchiv.util.Sound;

import java.awt.image.BufferedImage;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Worker: Überträgt ein Bild von der übergebenen Kamera
 * <br>Property change events: SOURCE_OPEN, NEW_IMAGE, SOURCE_CLOSED, bei Fehler DEVICE_OFFLINE
 */
public class WebcamAcquireThread extends SwingWorker<Void, Void>
{
    private String simpleThreadName = this.getClass().getSimpleName();
    private Webcam webcam;

    public WebcamAcquireThread(Webcam webcam)
    {
        Constants.LOGGER.fine(simpleThreadName + " - " + this.getState());
        this.webcam = webcam;
    }


    @Override
    public Void doInBackground()
    {
        Constants.LOGGER.fine(simpleThreadName + " - " + this.getState());
        firePropertyChange("SOURCE_OPEN", null, null);
        // SOURCE_OPEN has already been fired, so a null webcam still ends in the DEVICE_OFFLINE
        // and SOURCE_CLOSED events from done.
        if (webcam == null)
        {
            throw new IllegalArgumentException("Webcam == null");
        }
        // Opens the camera only if needed, and this worker never closes it.
        if (!webcam.isOpen())
        {
            webcam.open();
        }
        BufferedImage bi = webcam.getImage();
        // The patient's name and birth date are drawn onto the image only when the setting is on
        // and a patient other than number "0" is loaded.
        if (ConfigurationSettings.overlayPatientInfo(null) && !Objects.equals(Globals.patient.nummer, "0"))
        {
            bi = ImageOps.overlayInformation(bi, Globals.patient.name + ", " + Globals.patient.vorname, Globals.patient.getGebDatString());
        }
        Sound.play(Sound.NAME.notify);
        firePropertyChange("NEW_IMAGE", null, bi);
        firePropertyChange("SOURCE_CLOSED", null, null);
        return null;
    }

    @Override
    protected void done()
    {
        Constants.LOGGER.fine(simpleThreadName + " " + this.getState());
        try
        {
            get();
        }
        catch (CancellationException e)
        {
            // Abbruch ist kein Fehler
        }
        catch (InterruptedException e)
        {
            Constants.LOGGER.fine(simpleThreadName + " - " + e.toString());
        }
        catch (ExecutionException e)
        {
            // Logs the exception that doInBackground threw when one is wrapped, otherwise the
            // wrapper itself.
            Constants.LOGGER.severe(simpleThreadName + " - " + (e.getCause() == null ? e.toString() : e.getCause().toString()));
            firePropertyChange("DEVICE_OFFLINE", null, null);
            firePropertyChange("SOURCE_CLOSED", null, null);
        }
    }
}
