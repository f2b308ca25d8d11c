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

/**
 * Ein Dokument, das druckfähig ist (Seite für Seite).
 *
 */
public class DocumentPrintable implements Printable {

	private Document document;
	private boolean autoRotate;
	private boolean fitToPrintableArea;
	private SwingWorker worker;
	private DocumentIO documentIO;

	/**
	 * Das Objekt wird mit dem Dokument und den Druckoptionen initialisiert.
	 * Zu jeder Seite wird beim Drucken ein BufferedImage geladen und ausgedruckt.
	 *
	 * @param document      Das Dokument, das ausgedruckt werden soll.
	 * @param autoRotate       Ob die Seiten beim Drucken automatisch an die Orientierung des Papiers angepasst werden dürfen
	 * @param fitToPrintableArea       Ob die Seiten beim Drucken vergrößert werden dürfen
	 * @param worker       Der Worker, der das Dokument lädt
	 */
	public DocumentPrintable(Document document, boolean autoRotate, boolean fitToPrintableArea, final SwingWorker worker) {
		this.document = document;
		this.autoRotate = autoRotate;
		this.fitToPrintableArea = fitToPrintableArea;
		this.worker = worker;
	}

	/**
	 * Druckt die angeforderte Seite.
	 *
	 * @param graphics 		Graphisches Gerät für die Druckseite
	 * @param pageFormat		Beschreibung des Ausgabebereichs der Druckseite.
	 * @param pageIndex		Index der Druckseite.
	 * @return Druckbar oder nicht.
	 * @see java.awt.print.Printable#print(java.awt.Graphics,
	 *      java.awt.print.PageFormat, int)
	 */
	@Override
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {

		// The DocumentIO is created on the first print call and reused for every later call,
		// because print runs once per page and can run more than once for the same page.
		if (this.documentIO == null)
			this.documentIO = new DocumentIO(document, worker,true, false);

		if (!(worker == null) && (!worker.isCancelled())) {
			// Reports progress as property "PAGE", with the zero-based index as old value and the
			// page count as new value. Nothing is reported once the worker is cancelled.
			worker.firePropertyChange("PAGE", pageIndex, document.getPages());

		}

		// Bild der Seite holen
		BufferedImage bufferedImage = documentIO.getBufferedImage(pageIndex + 1);
		// The print system takes NO_SUCH_PAGE as the end of the document, so a page that cannot be
		// loaded also stops all later pages.
		if (bufferedImage == null) // Seite nicht verfügbar
			return NO_SUCH_PAGE;

		// Grafische Werte holen
		double pageWidth = pageFormat.getImageableWidth();
		double pageHeight = pageFormat.getImageableHeight();
		int imageWidth = bufferedImage.getWidth();
		int imageHeight = bufferedImage.getHeight();

		// Passt die Orientierung des Bildes nicht zu der des Druckbereichs,
		// wird das Bild um 270 Grad gedreht.
		if ((autoRotate &&
					((imageWidth > imageHeight && pageWidth < pageHeight) ||
							(imageHeight > imageWidth && pageHeight < pageWidth)))) {
			bufferedImage = Scalr.rotate(bufferedImage, Scalr.Rotation.CW_270);
			// A 270 degree turn swaps the sides, so width and height must be read again before
			// scaling.
			imageWidth = bufferedImage.getWidth();
			imageHeight = bufferedImage.getHeight();
		}

		// Faktor, mit dem das Bild in den Druckbereich passt
		double factor = Misc.scaleToFit(imageWidth, imageHeight, pageWidth, pageHeight);

		if (!fitToPrintableArea) {
			// Ohne fitToPrintableArea wird nur verkleinert, nie vergrößert.
			factor = Math.min(factor, 1.0);
		}

		if (factor != 1.0) // bei 1,0 wird nicht skaliert
		{
			// The cast truncates. For example, 2480 x 3508 at factor 0.2 gives 496 x 701, not
			// 701.6.
			imageWidth = (int) (imageWidth * factor);
			imageHeight = (int) (imageHeight * factor);
		}

		// Print right now
		Graphics2D g2D = (Graphics2D) graphics;

		g2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// linke und obere Ränder des Druck-Papiers berücksichtigen und das Bild zentrieren
		g2D.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
		// The image is centred in the printable area. With a width of 468 and an image width of
		// 400, it moves 34 to the right.
		g2D.translate((pageWidth - imageWidth) / 2, (pageHeight - imageHeight) / 2);

		g2D.drawImage(bufferedImage, 0, 0, imageWidth, imageHeight, null);

		// Return ok
		bufferedImage.flush();
		g2D.dispose();
		return Printable.PAGE_EXISTS;

	}


}
