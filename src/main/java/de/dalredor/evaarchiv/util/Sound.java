/*
 * Plays one of a fixed set of WAV sounds from the classpath without blocking. The enum constant's
 * name picks the file, so renaming a constant changes which resource is loaded.
 */
package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Level;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

public class Sound {

	public enum NAME {
		message, positive, notify, error
	};

	public static void play(final NAME name) {
		URL wavURL = Misc.getURL("/sounds/" + name + ".wav");
		if (wavURL != null) {
			try {
				final Clip clip = AudioSystem.getClip();
				try (AudioInputStream stream = AudioSystem.getAudioInputStream(wavURL)) {
					clip.open(stream);
				}
				// Registered before start so the STOP at the end of playback is not missed;
				// closing the clip then frees its audio line.
				clip.addLineListener(new LineListener() {
					@Override
					public void update(final LineEvent event) {
						if (event.getType() == LineEvent.Type.STOP) {
							clip.close();
						}
					}
				});
				clip.start();
			} catch (RuntimeException | IOException | LineUnavailableException | UnsupportedAudioFileException  e) {
				// Failures are only logged, never thrown, so callers cannot tell whether the sound
				// played.
				Constants.LOGGER.log(Level.CONFIG, "Klang " + name + " nicht abspielbar: " + e.getLocalizedMessage());
			}
		}
	}

}
