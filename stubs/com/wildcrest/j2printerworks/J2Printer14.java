// Stand-in für J2PrinterWorks (com.wildcrest.j2printerworks.J2Printer14), das kein Repository
// anbietet: Drucker, Seitenformat, Ränder und Druck auf java.awt.print.PrinterJob und javax.print.
// Einheiten wie bei den Aufrufern: Papiermaße und Mindestränder in Punkt (1/72"), Ränder in Zoll;
// Ränder, Papiermaße und Mindestränder gelten in der eingestellten Ausrichtung.
package com.wildcrest.j2printerworks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.SheetCollate;

import de.dalredor.evaarchiv.util.PrintUtil;

public class J2Printer14
{
	private String printerName;
	private PrinterJob printerJob;
	private PrintRequestAttributeSet attributes = new HashPrintRequestAttributeSet();
	private PageFormat pageFormat = new PageFormat();
	private final List<Pageable> pageables = new ArrayList<>();
	private final List<BufferedImage> pageImages = new ArrayList<>();
	private String jobName;
	private int copies = 1;
	private boolean collate, monochrome, separatePrintThread = true, printDialogUsed = true, crossPlatformDialogs = true;

	/** Der Lizenzschlüssel des Aufrufers wird angenommen, aber nicht geprüft. */
	public J2Printer14(String licenseKey) {}

	public static void setBusyCursor(Component component, boolean on)
	{
		component.setCursor(on ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}

	// --- Drucker ---

	public String[] getAllPrinterNames()
	{
		return Arrays.stream(PrintServiceLookup.lookupPrintServices(null, null)).map(PrintService::getName).toArray(String[]::new);
	}

	/** NullPointerException, wenn kein Standarddrucker eingerichtet ist (so werten es die Aufrufer aus). */
	public String getDefaultPrinterName()
	{
		return PrintServiceLookup.lookupDefaultPrintService().getName();
	}

	public String getPrinter()
	{
		return printerName != null ? printerName : getPrinterJob().getPrintService().getName();
	}

	public void setPrinter(String name)
	{
		printerName = name;
		if (printerJob != null)
			selectService(printerJob);
	}

	public PrinterJob getPrinterJob()
	{
		if (printerJob == null)
		{
			printerJob = PrinterJob.getPrinterJob();
			selectService(printerJob);
		}
		return printerJob;
	}

	public void setPrinterJob(PrinterJob job)
	{
		printerJob = job;
	}

	private void selectService(PrinterJob job)
	{
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
			if (service.getName().equals(printerName))
				try
				{
					job.setPrintService(service);
				}
				catch (PrinterException e)
				{
					throw new IllegalStateException(e);
				}
	}

	public PrintRequestAttributeSet getPrintRequestAttributeSet() { return attributes; }

	public void setPrintRequestAttributeSet(PrintRequestAttributeSet set) { attributes = new HashPrintRequestAttributeSet(set); }

	/** Die Dialoge des JDK-PrinterJob haben keinen wählbaren Elternrahmen. */
	public void setParentFrame(Frame frame) {}

	public void setPrintDialogUsed(boolean used) { printDialogUsed = used; }

	public void setCrossPlatformDialogs(boolean crossPlatform) { crossPlatformDialogs = crossPlatform; }

	public void setSeparatePrintThread(boolean separate) { separatePrintThread = separate; }

	public void setJobName(String name) { jobName = name; }

	public int getCopies() { return copies; }

	public void setCopies(int copies) { this.copies = copies; }

	public boolean getCollate() { return collate; }

	public void setCollate(boolean collate) { this.collate = collate; }

	public void setPageImagesMonochrome(boolean monochrome) { this.monochrome = monochrome; }

	/** Kopf- und Fußzeilen des Druckers selbst gibt es im Stand-in nicht (nur über J2ComponentPrinter). */
	public void clearHeaders() {}

	public void clearFooters() {}

	// --- Seitenformat ---

	public PageFormat getPageFormat() { return (PageFormat) pageFormat.clone(); }

	public void setPageFormat(PageFormat format) { pageFormat = (PageFormat) format.clone(); }

	public int getOrientation() { return pageFormat.getOrientation(); }

	public void setOrientation(int orientation) { pageFormat.setOrientation(orientation); }

	public double getPaperWidth() { return pageFormat.getWidth(); }

	public double getPaperHeight() { return pageFormat.getHeight(); }

	public void setPaperSize(double width, double height)
	{
		double[] m = margins(pageFormat);
		Paper paper = pageFormat.getPaper();
		if (pageFormat.getOrientation() == PageFormat.PORTRAIT)
			paper.setSize(width, height);
		else
			paper.setSize(height, width);
		pageFormat.setPaper(paper);
		setMarginPoints(m[0], m[1], m[2], m[3]);
	}

	public String[] getMediaSizes()
	{
		return PrintUtil.getMediaSizes(getPrinterJob().getPrintService()).toArray(new String[0]);
	}

	/** Papier nach Anzeigename (wie PrintUtil.mediaSizeNameMap), sofern der Drucker es anbietet. */
	public void setMediaSize(String name)
	{
		Object values = getPrinterJob().getPrintService().getSupportedAttributeValues(Media.class, null, null);
		for (Media media : values instanceof Media[] ? (Media[]) values : new Media[0])
		{
			MediaSize size = media instanceof MediaSizeName ? MediaSize.getMediaSizeForName((MediaSizeName) media) : null;
			if (size != null && name != null && name.equals(PrintUtil.mediaSizeNameMap.get(media.toString().replace(' ', '-').replace('#', 'n'))))
			{
				attributes.add(media);
				double w = size.getX(MediaSize.INCH) * 72, h = size.getY(MediaSize.INCH) * 72;
				setPaperSize(pageFormat.getOrientation() == PageFormat.PORTRAIT ? w : h, pageFormat.getOrientation() == PageFormat.PORTRAIT ? h : w);
				return;
			}
		}
	}

	public double getLeftMargin() { return margins(pageFormat)[0] / 72; }

	public double getRightMargin() { return margins(pageFormat)[1] / 72; }

	public double getTopMargin() { return margins(pageFormat)[2] / 72; }

	public double getBottomMargin() { return margins(pageFormat)[3] / 72; }

	public void setLeftMargin(double inch) { setMargins(inch, getRightMargin(), getTopMargin(), getBottomMargin()); }

	public void setRightMargin(double inch) { setMargins(getLeftMargin(), inch, getTopMargin(), getBottomMargin()); }

	public void setTopMargin(double inch) { setMargins(getLeftMargin(), getRightMargin(), inch, getBottomMargin()); }

	public void setBottomMargin(double inch) { setMargins(getLeftMargin(), getRightMargin(), getTopMargin(), inch); }

	public void setMargins(double left, double right, double top, double bottom)
	{
		setMarginPoints(left * 72, right * 72, top * 72, bottom * 72);
	}

	public double getMinimumLeftMargin(int orientation) { return minimumMargins(orientation)[0]; }

	public double getMinimumRightMargin(int orientation) { return minimumMargins(orientation)[1]; }

	public double getMinimumTopMargin(int orientation) { return minimumMargins(orientation)[2]; }

	public double getMinimumBottomMargin(int orientation) { return minimumMargins(orientation)[3]; }

	/** Ränder links, rechts, oben, unten in Punkt, in der Ausrichtung des Formats. */
	private static double[] margins(PageFormat f)
	{
		return new double[] { f.getImageableX(), f.getWidth() - f.getImageableX() - f.getImageableWidth(),
				f.getImageableY(), f.getHeight() - f.getImageableY() - f.getImageableHeight() };
	}

	/** Setzt die Ränder (Punkt, ausgerichtet) als druckbaren Bereich des Papiers (Hochformat). */
	private void setMarginPoints(double l, double r, double t, double b)
	{
		double[] m = switch (pageFormat.getOrientation())	// Papierränder links, rechts, oben, unten
		{
			case PageFormat.LANDSCAPE -> new double[] { t, b, r, l };
			case PageFormat.REVERSE_LANDSCAPE -> new double[] { b, t, l, r };
			default -> new double[] { l, r, t, b };
		};
		Paper paper = pageFormat.getPaper();
		paper.setImageableArea(m[0], m[2], paper.getWidth() - m[0] - m[1], paper.getHeight() - m[2] - m[3]);
		pageFormat.setPaper(paper);
	}

	/** Mindestränder des Druckers: randloses Format vom PrinterJob auf den druckbaren Bereich begrenzen lassen. */
	private double[] minimumMargins(int orientation)
	{
		PageFormat f = (PageFormat) pageFormat.clone();
		Paper paper = f.getPaper();
		paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
		f.setPaper(paper);
		f.setOrientation(orientation);
		return margins(getPrinterJob().validatePage(f));
	}

	public void showPageSetupDialog()
	{
		PrinterJob job = getPrinterJob();
		PageFormat result = crossPlatformDialogs ? job.pageDialog(attributes) : job.pageDialog(pageFormat);
		if (result != null)
			pageFormat = result;
	}

	// --- Seiten und Druck ---

	public void setPageable(Pageable pageable)
	{
		pageables.clear();
		addPageable(pageable);
	}

	public void addPageable(Pageable pageable)
	{
		if (pageable instanceof J2ComponentPrinter componentPrinter)
			componentPrinter.pageFormat = getPageFormat();
		pageables.add(pageable);
	}

	public void clearPageable() { pageables.clear(); }

	private Book allPages()
	{
		Book book = new Book();
		for (Pageable pageable : pageables)
			for (int i = 0; i < pageable.getNumberOfPages(); i++)
				book.append(pageable.getPrintable(i), pageable.getPageFormat(i));
		return book;
	}

	/** Seitenbild (Seite ab 1) der gesetzten Seiten bei 72 dpi. */
	public BufferedImage getPageImage(int page)
	{
		return getPageImage(allPages(), page, 1.0, 0, false);
	}

	/** Ganze Seite (Seite ab 1) als Bild; scale 1.0 = 72 dpi. Die beiden letzten Werte nutzen die Aufrufer nur mit 0/false. */
	public BufferedImage getPageImage(Pageable pageable, int page, double scale, int rotation, boolean option)
	{
		PageFormat f = pageable.getPageFormat(page - 1);
		BufferedImage image = new BufferedImage((int) Math.ceil(f.getWidth() * scale), (int) Math.ceil(f.getHeight() * scale),
				monochrome ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(scale, scale);
		try
		{
			pageable.getPrintable(page - 1).print(g, f, page - 1);
		}
		catch (PrinterException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			g.dispose();
		}
		pageImages.add(image);
		return image;
	}

	public void disposePageImageBuffers()
	{
		pageImages.forEach(BufferedImage::flush);
		pageImages.clear();
	}

	public void print()
	{
		print(allPages());
	}

	/** Sendet die Seiten an den gewählten Drucker, je nach Einstellung in eigenem Thread. */
	public void print(Pageable pageable)
	{
		PrinterJob job = getPrinterJob();
		PrintRequestAttributeSet set = new HashPrintRequestAttributeSet(attributes);
		set.add(new Copies(copies));
		set.add(collate ? SheetCollate.COLLATED : SheetCollate.UNCOLLATED);
		if (jobName != null)
		{
			set.add(new JobName(jobName, null));
			job.setJobName(jobName);
		}
		job.setPageable(pageable);
		Runnable printing = () -> {
			try
			{
				if (!printDialogUsed || job.printDialog(set))
					job.print(set);
			}
			catch (PrinterException e)
			{
				throw new IllegalStateException(e);
			}
		};
		if (separatePrintThread)
			new Thread(printing, "J2Printer14-Druck").start();
		else
			printing.run();
	}

	public void cancelPrinting()
	{
		if (printerJob != null)
			printerJob.cancel();
	}
}
