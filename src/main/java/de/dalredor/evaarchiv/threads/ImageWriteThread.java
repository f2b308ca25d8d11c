/*
 * A SwingWorker that writes a list of images as the pages of one multi-page TIFF file through an
 * ImageIO writer. It reports progress from 0 to 100, and done fires RESULT with true or false. An
 * existing file, a null argument or an empty list yields false without writing. A progress
 * listener combines the number of finished pages with the current page's percentage, and a warning
 * listener forwards writer warnings as WARNING events. Any incomplete file is deleted.
 */
package de.dalredor.evaarchiv.threads;

import static de.dalredor.evaarchiv.Constants.LOGGER;

import de.dalredor.evaarchiv.util.Misc;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.event.IIOWriteProgressListener;
import javax.imageio.event.IIOWriteWarningListener;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.SwingWorker;

public class ImageWriteThread extends SwingWorker<Boolean, Void> {
	private String simpleThreadName;

	private File file;
	private List<BufferedImage> images;

	public ImageWriteThread(File file, List<BufferedImage> images, String compressionType, float compressionQuality) {
		this.simpleThreadName = this.getClass().getSimpleName();
		LOGGER.fine(simpleThreadName + " - " + getState());
		this.file = file;
		this.images = images;
		this.compressionType = compressionType;
		this.compressionQuality = compressionQuality;
	}

	@Override
	protected Boolean doInBackground() throws Exception {
		LOGGER.fine(simpleThreadName + " - " + getState());
		this.setProgress(0);
		// An existing file is never overwritten; the method returns false instead.
		if (file != null && !file.exists() && images != null) {
			numSubImages = images.size();
			if (numSubImages < 1) {
				return false;
			}
			return saveImageAsTiff();
		}
		return false;
	}

	@Override
	protected void done() {
		LOGGER.fine(simpleThreadName + " - " + getState());
		if (!isCancelled()) {
			// Progress reaches 100 after success and after failure alike, unless the task was
			// cancelled.
			this.setProgress(100);
		}
		boolean result = false;
		try {
			result = this.get();
		} catch (CancellationException e) {
		} catch (InterruptedException e) {
			LOGGER.fine(simpleThreadName + " - " + e.toString());
		} catch (ExecutionException e) {
			LOGGER.severe(simpleThreadName + " - " + e.toString());
		}
		// RESULT is false when get threw or the task was cancelled.
		this.firePropertyChange("RESULT", null, result);
	}

	/**
	 * This is set from images.size() and counts null entries too, although those are never
	 * written.
	 */
	private int numSubImages = 1;
	private int subImageNum = 0;
	private String compressionType;
	private float compressionQuality = 0.90f;

	private IIOWriteWarningListener writeWarningListener = new IIOWriteWarningListener() {
		@Override
		public void warningOccurred(ImageWriter source, int imageIndex, String warning) {
			LOGGER.warning(simpleThreadName + " - " + warning);
			firePropertyChange("WARNING", null, warning);
		}
	};

	private IIOWriteProgressListener writeProgressListener = new Misc.IIOWriteProgressAdapter() {

		@Override
		public void imageProgress(ImageWriter source, float percentageDone) {
			if (isCancelled()) {
				source.abort();
				return;
			}
			// Fortschritt innerhalb der Sub-Bilder einbeziehen
			int progress = (subImageNum * 100 / numSubImages) + (int) Math.round((double) percentageDone / numSubImages);
			if (progress > -1 && progress < 101 && progress > getProgress()) {
				setProgress(progress);
			}
		}

		@Override
		public void imageComplete(ImageWriter source) {
			// The writer calls this once per finished page, which moves the base of the progress
			// formula to the next page.
			subImageNum++;
		}

	};// IIOWriteProgressAdapter //

	/**
	 * Writes all images into one multi-page TIFF file.
	 * 
	 * @return true if file successfully saved, else false
	 */
	private boolean saveImageAsTiff() {
		ImageWriter imageWriter = null;
		// with compression the TwelveMonkeys writer is preferred, otherwise the last one found is used
		Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName("TIF");
		while (imageWriters.hasNext()) {
			imageWriter = imageWriters.next();
			if (Objects.equals(compressionType, "Keine")) {
				continue;
			}
			if (imageWriter.toString().startsWith("com.twelvemonkeys.imageio.")) {
				break;
			}
		}
		// imageWriter is null only when no TIF writer is registered at all.
		if (imageWriter == null) {
			LOGGER.warning(simpleThreadName + " - Kein Image-Writer für TIF");
			return false;
		}
		int imageCount = 0;
		boolean written = false;
		// createImageOutputStream returns null when no provider handles the file. That case throws
		// below, gets caught, and the file is removed in finally.
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(file)) {
			if (ios != null) {
				ImageWriteParam writeParam = imageWriter.getDefaultWriteParam();
				writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

				// only set the compression type if the writer supports it
				String[] compressionTypes = writeParam.getCompressionTypes();
				if (compressionTypes != null && Arrays.asList(compressionTypes).contains(compressionType)) {
					writeParam.setCompressionType(compressionType);
					// fall back to 0.9 for an invalid quality
					if (compressionQuality > 0 && compressionQuality <= 1) {
						writeParam.setCompressionQuality(compressionQuality);
					} else {
						writeParam.setCompressionQuality(0.9f);
					}
				}
				imageWriter.addIIOWriteProgressListener(writeProgressListener);
				imageWriter.addIIOWriteWarningListener(writeWarningListener);
				imageWriter.setOutput(ios);
				// No stream metadata is passed to the sequence.
				imageWriter.prepareWriteSequence(null);
				for (BufferedImage bi : images) {
					if (isCancelled()) {
						// The following isCancelled check returns false, and finally deletes the
						// partial file.
						imageWriter.reset();
						break;
					}
					if (imageWriter.getOutput() == null) {
						break;
					}
					// Skipped entries are not counted. For example, 3 images with one null leave
					// imageCount at 2, so finally deletes the file and false is returned.
					if (bi == null) {
						continue;
					}
					imageWriter.writeToSequence(new IIOImage(bi, null, null), writeParam);
					imageCount++;
				}
				if (isCancelled()) {
					return false;
				}
				imageWriter.endWriteSequence();
				written = true;
			} else {
				throw new IOException(simpleThreadName + " - " + "Kein Image-Writer für TIF");
			}
		} catch (IOException e) {
			LOGGER.warning(e.toString());
		} finally {
			// This never meets a null imageWriter, because that case returned before the try.
			imageWriter.dispose();
			// Deletes the file after a cancel, whenever the sequence was not completed or fewer
			// images were written than given, including after an IOException.
			if (isCancelled() || !written || imageCount != images.size()) {
				// Resetting written makes the method return false for every deleted file.
				written = false;
				// remove an incomplete file
				LOGGER.log(Level.FINE, simpleThreadName, new Object[] { "Delete", file.getAbsolutePath() });
				file.delete();
			}
		}// finally //
		return written;
	}

}// ImageWriteThread //
