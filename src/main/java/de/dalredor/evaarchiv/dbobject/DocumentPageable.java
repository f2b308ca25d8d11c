package de.dalredor.evaarchiv.dbobject;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.SwingWorker;

/**
 * Ein Pageable, das für jede Seite eines Dokuments ein DocumentPagePrintable liefert.
 *
 */
public class DocumentPageable implements Pageable {

	private Document document;
	private boolean autoRotate;
	private boolean fitToPrintableArea;
	private SwingWorker worker;

	public DocumentPageable(Document document, boolean autopRotate, boolean fitToPrintableArea, final SwingWorker worker) {
		this.document = document;
		this.autoRotate = autopRotate;
		this.fitToPrintableArea = fitToPrintableArea;
		this.worker = worker;
	}

	/**
	 * Liefert die Seitenanzahl des Druckdokuments.
	 *
	 * @return die Seitenanzahl des Druckdokuments.
	 * @see java.awt.print.Pageable#getNumberOfPages()
	 */
	@Override
	public int getNumberOfPages() {
		// The page count comes from the document alone. No page is loaded to check it.
		return document.getPages();
	}

	/**
	 * Liefert eine Seitenbeschreibung für die
	 * angeforderte Seite.
	 *
	 * @param pageIndex die Seitennummer
	 * @return die Seitenbeschreibung für die angeforderte Seite.
	 * @see java.awt.print.Pageable#getPageFormat(int)
	 */
	@Override
	public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
		// Every page gets a new default PageFormat, whatever page the index names.
		return new PageFormat();
	}

	/**
	 * Liefert ein Printable für die
	 * angeforderte Seite.
	 *
	 * @param pageIndex die Seitennummer (ab 0)
	 * @return das Printable für die angeforderte Seite.
	 * @see java.awt.print.Pageable#getPrintable(int)
	 */
	@Override
	public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
		// Pageable indices start at 0, but DocumentPagePrintable is given a page number starting
		// at 1, so index 0 becomes page 1.
		return new DocumentPagePrintable(document, pageIndex + 1, autoRotate, fitToPrintableArea, worker);
	}

}
