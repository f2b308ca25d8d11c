/*
 * Shows one image centred in a panel, scaling it first on a background worker when a scale factor
 * other than 1 is given. setImage cancels any pending scale, then either shows the image directly
 * or runs an ImageScaleThread on the shared executor. The worker's done() hands the scaled result
 * back to showImage on the event thread. showImage swaps the current image, sizes the panel to the
 * image or a missing-image icon, and repaints.
 */
package de.dalredor.evaarchiv.viewer;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.imgscalr.Scalr;

public class ViewPanel extends JPanel {
	public ViewPanel(final Viewer viewer, final Color backgroundColor) {
		this.viewer = viewer;
		this.backgroundColorForAlpha = backgroundColor.brighter();
		this.setBackground(backgroundColor);
		showImage(null);
	}

	public void setImage(final BufferedImage bi, final double sf, final boolean hq) {
		// Cancelling first keeps an older, slower scale from replacing a newer image.
		if (imageScaleThread != null && !imageScaleThread.isDone()) {
			imageScaleThread.cancel(true);
			imageScaleThread = null;
		}

		if (bi == null) {
			showImage(null);
		} else if (sf > 0.0 && sf != 1.0) {
			imageScaleThread = new ImageScaleThread(bi, sf, hq);
			Constants.SW_EXECUTOR.execute(imageScaleThread);
		} else {
			showImage(bi);
		}
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(imageWidth, imageHeight);
	}

	@Override
	public void paintComponent(final Graphics g) {
		final Rectangle drawArea = SwingUtilities.calculateInnerArea(this, null);

		// The background is cleared only when the image leaves part of the inner area uncovered.
		if (imageWidth < drawArea.width || imageHeight < drawArea.height) {
			super.paintComponent(g);
		}

		final int xPos = xPos(drawArea, imageWidth);
		final int yPos = yPos(drawArea, imageHeight);

		final var g2d = (Graphics2D) g;

		if (bufferedImage != null) {
			// Transparent pixels are drawn over the brightened background colour.
			g2d.drawImage(bufferedImage, xPos, yPos, backgroundColorForAlpha, null);
		} else if (noImageLoaded != null) {
			noImageLoaded.paintIcon(this, g2d, xPos, yPos);
		}
	}

	private static final ImageIcon noImageLoaded = Icons.getImageIcon("128", "status", "image-missing");
	private final Viewer viewer;
	private final Color backgroundColorForAlpha;
	private int imageWidth;
	private int imageHeight;
	private BufferedImage bufferedImage;
	private ImageScaleThread imageScaleThread;

	private int yPos(final Rectangle drawArea, final int height) {
		// Example: inner height 600, image 400 and inset 0 give 100; a taller image gives a
		// negative value, so the top inset is used instead.
		final int tmpY = (drawArea.height - height) / 2;
		int yPos = drawArea.y;
		if (tmpY > yPos) {
			yPos = tmpY;
		}
		return yPos;
	}

	private int xPos(final Rectangle drawArea, final int width) {
		final int tmpX = (drawArea.width - width) / 2;
		int xPos = drawArea.x;
		if (tmpX > xPos) {
			xPos = tmpX;
		}
		return xPos;
	}

	private void showImage(final BufferedImage bi) {
		// The previous image is flushed before it is replaced.
		if (bufferedImage != null) {
			bufferedImage.flush();
			bufferedImage = null;
		}
		bufferedImage = bi;
		if (bufferedImage != null) {
			this.imageWidth = bufferedImage.getWidth();
			this.imageHeight = bufferedImage.getHeight();
		} else if (noImageLoaded != null) {
			this.imageWidth = noImageLoaded.getIconWidth();
			this.imageHeight = noImageLoaded.getIconHeight();
		} else {
			this.imageWidth = 0;
			this.imageHeight = 0;
		}
		// Revalidating makes the layout pick up the new size.
		setPreferredSize(getPreferredSize());
		revalidate();
		repaint();
		// Showing a result, or the placeholder, ends the full screen busy cursor.
		if (viewer != null && viewer.fullScreenFrame != null) {
			viewer.fullScreenFrame.setBusyCursor(false);
		}
	}

	private class ImageScaleThread extends SwingWorker<BufferedImage, Void> {
		private final BufferedImage bi;
		private final double sf;
		private final boolean hq;

		public ImageScaleThread(final BufferedImage bi, final double sf, final boolean hq) {
			this.bi = bi;
			this.sf = sf;
			this.hq = hq;
		}

		@Override
		protected BufferedImage doInBackground() {
			if (bi != null && !isCancelled()) {
				Scalr.Method scaleMethodHQ = Scalr.Method.AUTOMATIC;

				// Products truncate, e.g. width 1000 at 0.75 gives 750.
				final var targetWidth = (int) (bi.getWidth() * sf);
				final var targetHeight = (int) (bi.getHeight() * sf);

				// quality scaling only for targets below 2000 x 2000 pixels
				if (targetWidth * targetHeight < 2000 * 2000) {
					scaleMethodHQ = Scalr.Method.QUALITY;
				}

				// A 3000 x 2000 target is at least 4,000,000 pixels, so it keeps AUTOMATIC; with
				// hq false SPEED is always used.
				return Scalr.resize(bi, hq ? scaleMethodHQ : Scalr.Method.SPEED, Scalr.Mode.AUTOMATIC, targetWidth,
						targetHeight);
			} else {
				return null;
			}
		}

		@Override
		protected void done() {
			BufferedImage ri = null;
			try {
				// When cancelled, get throws and ri stays null.
				ri = get();
			} catch (CancellationException | InterruptedException e) {
			} catch (final ExecutionException e) {
				Constants.LOGGER.severe(e.toString());
			}

			// A cancelled worker only flushes its result and never shows it.
			if (!this.isCancelled()) {
				showImage(ri);
			} else if (ri != null) {
				ri.flush();
			}
		}
	}
}
