package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;

public class ImageOps {

	/**
	 * Converts a BufferedImage of TYPE_CUSTOM to TYPE_INT_ARGB or
	 * TYPE_INT_RGB, depending on the transparency of the source.
	 *
	 * @param srcImg BufferedImage to convert
	 *
	 * @return Converted BufferedImage or original, if it is not TYPE_CUSTOM
	 */
	public static BufferedImage typeCustom2Int(BufferedImage srcImg) {
		// A null image, or one that is not TYPE_CUSTOM, is returned as the same instance.
		if ((srcImg != null) && (srcImg.getType() == BufferedImage.TYPE_CUSTOM)) {
			int w = srcImg.getWidth();
			int h = srcImg.getHeight();
			int t = (srcImg.getTransparency() == Transparency.OPAQUE
					? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			BufferedImage dstImg = new BufferedImage(w, h, t);
			Graphics2D g2 = dstImg.createGraphics();
			g2.drawImage(srcImg, 0, 0, w, h, null);
			g2.dispose();
			srcImg.flush();
			return dstImg;
		} else {
			return srcImg;
		}
	}

	/**
	 * Scaling with AffineTransformOp.
	 *
	 * @param srcImg BufferedImage, data will be read from.
	 * @param scaleFactor Factor for scaling
	 * @param highQuality boolean value. If true, TYPE_BILINEAR will be used for
	 * scaling (slower, more memory), otherwise TYPE_NEAREST_NEIGHBOR.
	 *
	 * @return Scaled BufferedImage (new BufferedImage)
	 */
	public static BufferedImage scaleImage(BufferedImage srcImg, double scaleFactor, boolean highQuality) {
		// A factor of 0 yields null. A factor of 1 returns the same instance, not a copy.
		if ((srcImg == null) || (scaleFactor == 0)) {
			return null;
		} else if (scaleFactor == 1) {
			return srcImg;
		} else {
			AffineTransform at = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
			AffineTransformOp ato = new AffineTransformOp(at, (highQuality
					? AffineTransformOp.TYPE_BILINEAR
					: AffineTransformOp.TYPE_NEAREST_NEIGHBOR));
			// With a null destination, filter creates the target image sized to the scaled bounds.
			return ato.filter(srcImg, null);
		}
	}

	/**
	 * Scaling with Destination-altering method (drawImage())
	 *
	 * @param srcImg BufferedImage, data will be read from.
	 * @param scaleFactor Factor for scaling
	 * @param highQuality boolean value. If true, VALUE_INTERPOLATION_BICUBIC is
	 * used for RenderingHints, otherwise
	 * VALUE_INTERPOLATION_NEAREST_NEIGHBOR.
	 *
	 * @return Scaled BufferedImage (new BufferedImage)
	 */
	public static BufferedImage scaleImageD(BufferedImage srcImg, double scaleFactor, boolean highQuality) {
		if ((srcImg == null) || (scaleFactor == 0)) {
			return null;
		} else if (scaleFactor == 1) {
			return srcImg;
		} else {
			// Dimensions truncate toward zero. For example, 101 px × 0.5 = 50 px.
			int w = (int) (srcImg.getWidth() * scaleFactor);
			int h = (int) (srcImg.getHeight() * scaleFactor);
			int t = (srcImg.getTransparency() == Transparency.OPAQUE
					? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			BufferedImage destImg = new BufferedImage(w, h, t);
			Graphics2D g2 = destImg.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, (highQuality
					? RenderingHints.VALUE_INTERPOLATION_BICUBIC
					: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR));
			g2.drawImage(srcImg, 0, 0, w, h, null);
			g2.dispose();
			srcImg.flush();
			return destImg;
		}
	}

	/**
	 * Scaling with medium quality and possibly short coping-times
	 *
	 * @param srcImg BufferedImage, data will be read from.
	 * @param scaleFactor Factor for scaling
	 * @param highQuality boolean value. If true, the size is halved step by step
	 * with bicubic interpolation.
	 *
	 * @return Scaled BufferedImage (new BufferedImage)
	 */
	public static BufferedImage scaleImageQ(BufferedImage srcImg, double scaleFactor, boolean highQuality) {
		if ((srcImg == null) || (scaleFactor == 0)) {
			return null;
		} else if (scaleFactor == 1) {
			return srcImg;
		} else {
			// Vorbereitung
			int t = (srcImg.getTransparency() == Transparency.OPAQUE
					? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			// Zielgroesse ermitteln
			int w = srcImg.getWidth();
			int h = srcImg.getHeight();
			// The target sizes truncate the same way as in scaleImageD.
			int targetWidth = (int) (w * scaleFactor);
			int targetHeight = (int) (h * scaleFactor);
			// Zwischengroesse
			if (highQuality) {
				w = srcImg.getWidth();
				if (w < targetWidth) {
					w = targetWidth;
				}
				h = srcImg.getHeight();
				if (h < targetHeight) {
					h = targetHeight;
				}
			} else {
				// Low quality draws straight to the target size in one pass.
				w = targetWidth;
				h = targetHeight;
			}
			// Schleife zur Berechnung
			BufferedImage retImg = srcImg;
			BufferedImage tmpImg = null;
			do {
				if (highQuality && (w > targetWidth)) {
					w >>= 1;
					if (w < targetWidth) {
						w = targetWidth;
					}
				}
				if (highQuality && (h > targetHeight)) {
					h >>= 1;
					if (h < targetHeight) {
						h = targetHeight;
					}
				}
				if (tmpImg != null) {
					tmpImg.flush();
				}
				tmpImg = new BufferedImage(w, h, t);
				Graphics2D g2 = tmpImg.createGraphics();
				if (highQuality) {
					g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				}
				g2.drawImage(retImg, 0, 0, w, h, null);
				g2.dispose();
				retImg = tmpImg;
			} while ((w != targetWidth) || (h != targetHeight));
			return retImg;
		}
	}

	/**
	 * Umwandlung in Graustufen
	 *
	 * @param srcImg Quellbild
	 *
	 * @return Konvertiertes Bild
	 */
	public static BufferedImage convertToGrayscale(BufferedImage srcImg) {
		if (srcImg == null) {
			return null;
		} else {
			// Passing a null destination makes filter allocate a new gray image.
			BufferedImageOp bio = new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null);
			return bio.filter(srcImg, null);
		}
	}

	/**
	 * Rotation (clockwise)
	 *
	 * @param srcImg BufferedImage, data will be read from.
	 * @param rotation ROTATION definition (_0 returns original)
	 *
	 * @return Rotated BufferedImage (new BufferedImage)
	 */
	public static BufferedImage rotateImageClockwise(BufferedImage srcImg, Constants.ROTATION rotation) {
		// rotation must not be null.
		if (srcImg == null) {
			return null;
		} else if (rotation.equals(Constants.ROTATION._0)) {
			return srcImg;
		} else {
			int w = srcImg.getWidth();
			int h = srcImg.getHeight();
			int t = (srcImg.getTransparency() == Transparency.OPAQUE
					? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
			// The destination has width and height swapped, except for a rotation by 180 degrees.
			BufferedImage destImg = (rotation.equals(Constants.ROTATION._180)
					? new BufferedImage(w, h, t) : new BufferedImage(h, w, t));
			Graphics2D g2 = destImg.createGraphics();
			switch (rotation) {
				case _90:
					// Rotates about the source centre, then offsets the drawing so the rotated
					// centre lands on the destination centre. For w=400 and h=200, the 200×400
					// target gets an offset of (100, 100).
					g2.rotate(0.5 * Math.PI, w / 2d, h / 2d);
					g2.drawImage(srcImg, null, (w / 2) - (destImg.getWidth() / 2), -((h / 2) - (destImg.getHeight() / 2)));
					break;
				case _180:
					g2.rotate(Math.PI, w / 2d, h / 2d);
					g2.drawImage(srcImg, null, (w / 2) - (destImg.getWidth() / 2), (h / 2) - (destImg.getHeight() / 2));
					break;
				case _270:
					g2.rotate(-0.5 * Math.PI, w / 2d, h / 2d);
					g2.drawImage(srcImg, null, -((w / 2) - (destImg.getWidth() / 2)), (h / 2) - (destImg.getHeight() / 2));
					break;
				// Any other rotation value returns the source unchanged.
				default:
					destImg.flush();
					return srcImg;
			}
			g2.dispose();
			return destImg;
		}
	}

	/**
	 * Ergänzt das übergebene Bild um zusätzliche Informationen (Patientenname
	 * und Geburtsdatum), welche unterhalb des Bildes angebracht werden
	 *
	 * @param bufferedImage Bild, welches ergänzt werden soll.
	 * @param patientName Name des Patienten
	 * @param patientBirthDate Geburtsdatum des Patienten
	 *
	 * @return Ergänztes Bild (Neues BufferedImage)
	 */
	public static BufferedImage overlayInformation(BufferedImage bufferedImage, String patientName, String patientBirthDate) {
		// bufferedImage must not be null.
		int width = bufferedImage.getWidth();
		int height = bufferedImage.getHeight();

		Graphics2D originalGraphic = bufferedImage.createGraphics();
		// Font aus Grafik holen
		Font font = originalGraphic.getFont();
		FontMetrics fontMetrics;
		//Schriftgröße ermitteln
		fontMetrics = originalGraphic.getFontMetrics(font);
		// First grows the font, then shrinks it, so that a final 'W' is at most 3% of the width.
		// For example, at width 1000 a 'W' is at most 30 px.
		while (fontMetrics.charWidth('W') < (width * 3 / 100)) {
			font = font.deriveFont(font.getSize2D() + 1);
			fontMetrics = originalGraphic.getFontMetrics(font);
		}
		while (fontMetrics.charWidth('W') > (width * 3 / 100)) {
			font = font.deriveFont(font.getSize2D() - 1);
			fontMetrics = originalGraphic.getFontMetrics(font);
		}
		// Adds one text line plus leading below the image. New pixels start as zero, so this strip
		// is black for RGB and transparent for ARGB; the text is drawn in white.
		BufferedImage newImage = new BufferedImage(width, height + fontMetrics.getHeight() + fontMetrics.getLeading(), (bufferedImage.getTransparency() == Transparency.OPAQUE
				? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB));
		Graphics2D graphics = newImage.createGraphics();
		graphics.drawImage(bufferedImage, 0, 0, null);

		graphics.setColor(Color.WHITE);
		graphics.setFont(font);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (patientName != null) {
			boolean showPoints = false;
			int birthDateWidth = (patientBirthDate != null) ? fontMetrics.stringWidth(patientBirthDate) : 0;
			// Removes characters until the name, the date and two '@' widths of gap fit within the
			// width. At least one character is always kept.
			while ((patientName.length() > 1) && (fontMetrics.stringWidth(patientName) + birthDateWidth + (2 * fontMetrics.charWidth('@')) > width)) {
				patientName = patientName.substring(0, patientName.length() - 1);
				showPoints = true;
			}
			if (showPoints) {
				patientName += "…";
			}
			// The name is left-aligned, and the date is right-aligned with the same half-'i'
			// margin. The baseline sits so that descenders end at the bottom edge.
			graphics.drawString(patientName, (fontMetrics.charWidth('i') / 2), height + fontMetrics.getHeight() - fontMetrics.getDescent());
		}
		if (patientBirthDate != null) {
			graphics.drawString(patientBirthDate, width - fontMetrics.stringWidth(patientBirthDate) - (fontMetrics.charWidth('i') / 2), height + fontMetrics.getHeight() - fontMetrics.getDescent());
		}
		graphics.dispose();
		return newImage;
	}
}
