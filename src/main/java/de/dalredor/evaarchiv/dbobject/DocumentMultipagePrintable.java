/*
 * Prints several document page images onto each physical sheet, laid out in a grid of cells. The
 * caller supplies a map from 1-based sheet number to the DocumentIO objects for that sheet, and
 * the printing system calls print with a 0-based sheet index. Each image may be rotated to match
 * its cell's orientation; it is then scaled to fit, centered in its cell and optionally outlined.
 * The SwingWorker gets a "SHEET" progress event per image and is handed to each DocumentIO so a
 * cancel can interrupt loading.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Map;

import javax.swing.SwingWorker;

import org.imgscalr.Scalr;

public class DocumentMultipagePrintable implements Printable {

	public DocumentMultipagePrintable(Map<Integer,ArrayList<DocumentIO>> sheet2docPagesMap,
									  int pagesPerSheet, boolean printPageOutlines,
									  boolean fitImageableArea, boolean autoRotate,
									  SwingWorker worker) {
		this.sheet2docPagesMap = sheet2docPagesMap;
		this.pagesPerSheet = pagesPerSheet;
		this.printPageOutlines = printPageOutlines;
		this.fitImageableArea = fitImageableArea;
		this.autoRotate = autoRotate;
		this.worker = worker;
	}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int sheet) throws PrinterException {

		if (sheet < 0 || sheet > sheet2docPagesMap.size()) {
			return NO_SUCH_PAGE;
		}

		// Map keys are 1-based, so sheet index 0 reads key 1.
		ArrayList<DocumentIO> docPageList = sheet2docPagesMap.get(sheet+1);
		if (docPageList == null || docPageList.isEmpty()) {
			return NO_SUCH_PAGE;
		}

		Dimension dimension;
		// Sets columns by rows for each supported count, for example 6 gives a 3 by 2 grid. Any
		// other count prints one image per sheet.
		switch (pagesPerSheet) {
			case 1:
			default:
				dimension = new Dimension(1, 1);
				break;
			case 2:
				dimension = new Dimension(2, 1);
				break;
			case 4:
				dimension = new Dimension(2, 2);
				break;
			case 6:
				dimension = new Dimension(3, 2);
				break;
			case 8:
				dimension = new Dimension(4, 2);
				break;
			case 9:
				dimension = new Dimension(3, 3);
				break;
			case 16:
				dimension = new Dimension(4, 4);
				break;
		}

		Dimension chunks = dimension;

		// When the page is taller than it is wide, measured from the imageable origin, the grid is
		// swapped, so 3 by 2 becomes 2 columns by 3 rows.
		if ((pageFormat.getWidth() - pageFormat.getImageableX()) <
				(pageFormat.getHeight() - pageFormat.getImageableY())) {
			chunks = new Dimension((int) chunks.getHeight(), (int) chunks.getWidth());
		}

		// With an imageable area of 500 by 700 and a 2 by 3 grid, each cell is 250 by about 233.3.
		double chunkWidth = pageFormat.getImageableWidth() / chunks.getWidth();
		double chunkHeight = pageFormat.getImageableHeight() / chunks.getHeight();

		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		int relativePage = 0;

		for (DocumentIO documentIO : docPageList) {

			if (documentIO == null) {
				return NO_SUCH_PAGE;
			}

			if (worker != null && !worker.isCancelled()) {
				worker.firePropertyChange("SHEET", null, (sheet+1));
			}

			documentIO.setWorker(worker); // for cancel interruption

			BufferedImage bufferedImage = documentIO.getBufferedImage();

			// An image that does not load is skipped without taking a cell, so the next image
			// moves into that position.
			if (bufferedImage == null) {
				continue;
			}

			int imageWidth = bufferedImage.getWidth();
			int imageHeight = bufferedImage.getHeight();

			// Rotating by 270 degrees clockwise turns a landscape image into a portrait cell, or
			// the reverse.
			if (autoRotate) {
				if ((imageWidth > imageHeight && chunkWidth < chunkHeight) ||
						(imageHeight > imageWidth && chunkHeight < chunkWidth)) {
					bufferedImage = Scalr.rotate(bufferedImage, Scalr.Rotation.CW_270);
					imageWidth = bufferedImage.getWidth();
					imageHeight = bufferedImage.getHeight();
				}
			}

			double scaleFactor = Misc.scaleToFit(imageWidth, imageHeight, (int) chunkWidth, (int) chunkHeight);

			// Capping the factor at 1.0 means images are only shrunk to fit, never enlarged.
			if (!fitImageableArea) {
				scaleFactor = Math.min(scaleFactor, 1.0d);
			}

			double imageWidthScale = imageWidth * scaleFactor;
			double imageHeightScale = imageHeight * scaleFactor;

			// Cells fill row by row: image 4 in a 3-column grid lands in column 1, row 1.
			int colIndex = (int) Math.floor(relativePage % chunks.getWidth());
			int rowIndex = (int) Math.floor(relativePage / chunks.getWidth());

			double chunkLeft = colIndex * chunkWidth;
			double chunkTop = rowIndex * chunkHeight;

			double leftPos = chunkLeft + pageFormat.getImageableX();
			double topPos = chunkTop + pageFormat.getImageableY();

			double centerOffsetLeft = (chunkWidth - imageWidthScale) / 2;
			double centerOffsetTop = (chunkHeight - imageHeightScale) / 2;

			g2d.drawImage(bufferedImage, (int) (leftPos + centerOffsetLeft),
					(int) (topPos + centerOffsetTop), (int) imageWidthScale,
					(int) imageHeightScale, null);

			if (pagesPerSheet > 1 && printPageOutlines) {
				g2d.setColor(Color.black);
				g2d.drawRect((int) leftPos, (int) topPos, (int) chunkWidth, (int) chunkHeight);
			}

			bufferedImage.flush();

			relativePage++;
		}

		g2d.dispose();

		return PAGE_EXISTS;
	}

	private Map<Integer,ArrayList<DocumentIO>> sheet2docPagesMap;
	private int pagesPerSheet;
	private boolean printPageOutlines;
	private boolean fitImageableArea;
	private boolean autoRotate;
	private SwingWorker worker;
}
