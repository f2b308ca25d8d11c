/*
 * Prints one fixed page of a document as one printed page. The first call creates a DocumentIO for
 * the document and stores it, and later calls reuse it to fetch the image of documentPage,
 * whatever pageIndex is passed. The image may be rotated to match the paper orientation, is scaled
 * to the imageable area and drawn centered. Before loading, the worker receives a "PAGE" event
 * carrying the page number and the document's page count.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.util.Misc;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

import javax.swing.SwingWorker;

import org.imgscalr.Scalr;

public class DocumentPagePrintable implements Printable {

	public DocumentPagePrintable(Document document, int documentPage, boolean autoRotate,
								 boolean fitToPrintableArea, SwingWorker worker) {

		this.document = document;
		this.documentPage = documentPage;
		this.autoRotate = autoRotate;
		this.fitToPrintableArea = fitToPrintableArea;
		this.worker = worker;
	}

	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

		// Stored in the field because the printing system may call print more than once for the
		// same page.
		if (documentIO == null) {
			documentIO = new DocumentIO(document, worker, true, false);
		}

		if (worker != null && !worker.isCancelled()) {
			worker.firePropertyChange("PAGE", documentPage, document.getPages());
		}

		BufferedImage bufferedImage = documentIO.getBufferedImage(documentPage);

		// A missing image ends the job with NO_SUCH_PAGE.
		if (bufferedImage == null) {
			return NO_SUCH_PAGE;
		}

		double pageWidth = pageFormat.getImageableWidth();
		double pageHeight = pageFormat.getImageableHeight();

		int imageWidth = bufferedImage.getWidth();
		int imageHeight = bufferedImage.getHeight();

		if (autoRotate) {
			if ((imageWidth > imageHeight && pageWidth < pageHeight) ||
					(imageHeight > imageWidth && pageHeight < pageWidth)) {
				bufferedImage = Scalr.rotate(bufferedImage, Scalr.Rotation.CW_270);
				imageWidth = bufferedImage.getWidth();
				imageHeight = bufferedImage.getHeight();
			}
		}

		double scaleFactor = Misc.scaleToFit(imageWidth, imageHeight, pageWidth, pageHeight);

		// Capping the factor at 1.0 means the image is only shrunk to fit the area, never
		// enlarged.
		if (!fitToPrintableArea) {
			scaleFactor = Math.min(scaleFactor, 1.0d);
		}

		if (scaleFactor != 1.0d) {
			// With a factor of 0.25, a 2000 by 2800 image is drawn at 500 by 700.
			imageWidth = (int) (imageWidth * scaleFactor);
			imageHeight = (int) (imageHeight * scaleFactor);
		}

		Graphics2D g2d = (Graphics2D) graphics;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Moves to the imageable origin, then by half the spare space. A 400-wide image in a
		// 500-wide area is offset by 50.
		g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		g2d.translate((pageWidth - imageWidth) / 2, (pageHeight - imageHeight) / 2);

		g2d.drawImage(bufferedImage, 0, 0, imageWidth, imageHeight, null);

		bufferedImage.flush();
		g2d.dispose();

		return PAGE_EXISTS;
	}

	private Document document;
	private int documentPage;
	private boolean autoRotate;
	private boolean fitToPrintableArea;
	private SwingWorker worker;
	private DocumentIO documentIO;
}
