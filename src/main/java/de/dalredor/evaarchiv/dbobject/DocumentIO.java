/*
 * Loads one page of an archived document as an image, or as text for PDF pages, from either a
 * local file or a zip entry streamed from the EVA file server. `getBufferedImage` first maps the
 * absolute page number to an entry and a page within that entry. If the document has no entry list
 * yet, `getDocumentEntrys` builds one by counting the pages of every zip entry and reports the
 * result to the server. The entry is then rendered by its extension: PDF with Ghostscript or
 * PDFBox, word-processing and mail files with Aspose Words, spreadsheets with Aspose Cells, DICOM
 * with Aspose Imaging, and everything else with ImageIO. The page rotation is applied last.
 * Callers set `dpi`, `renderSize` and `highQuality` before loading; the optional `SwingWorker` is
 * polled for cancellation throughout and receives progress events.
 */
package de.dalredor.evaarchiv.dbobject;

import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.SheetRender;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.aspose.imaging.Image;
import com.aspose.imaging.extensions.ImageExtensions;
import com.aspose.imaging.fileformats.dicom.DicomImage;
import com.aspose.words.LoadOptions;
import com.aspose.words.PageInfo;
import com.healthmarketscience.rmiio.RemoteInputStreamClient;
import com.twelvemonkeys.imageio.metadata.Entry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Ghostscript;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.swing.SwingWorker;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.apache.pdfbox.text.PDFTextStripper;
import org.imgscalr.Scalr;

public class DocumentIO {
	
	/**
	 * Document whose page count and entry list may be filled in during the first load.
	 */
	private final Document document;
	/**
	 * When null, loading runs synchronously with no progress events and no cancellation. Otherwise
	 * `isCancelled()` is polled between steps and inside image-reader listeners.
	 */
	private SwingWorker worker;
	private final boolean isPrint;
	private final boolean isThumbnail;
	
	/**
	 * Empty when the document has no archive file; entry names are then local file paths read
	 * directly.
	 */
	private final String zipFileName;
	/**
	 * Entry and relative page resolved by the most recent load. Each `getBufferedImage` call
	 * resets them first, so after a failed lookup the getters report "" and 0.
	 */
	private String documentEntryName;
	private int documentEntryPage;
	
	/**
	 * Prefix for every log line; it includes the worker class name when a worker is present.
	 */
	private String simpleThreadName;
	/**
	 * Absolute page used by the no-argument `getBufferedImage()`; it is not range-checked until a
	 * load.
	 */
	private int documentPage;
	
	/**
	 * Instantiates a new document io.
	 *
	 * @param document zu ladendes Dokument
	 * @param worker ruft dessen Fortschrittsbalken auf (null=kein Fortschrittsbalken und ist Synchron)
	 * @param isPrint Ladeinformation für Layout
	 * @param isTumbnail Ladeinformation für Layout
	 */
	public DocumentIO(Document document, SwingWorker worker, boolean isPrint, boolean isTumbnail)
	{
		this.document = document;
		this.worker = worker;
		this.isPrint = isPrint;
		this.isThumbnail=isTumbnail;
		// With an archive file, the zip path groups documents into folders of 1000 by database
		// index. For example, index 12345 gives `<serverEvaarc>/12/<archiveFile>`.
		if (document.getArchiveFile().isEmpty())
		{
			this.zipFileName = "";
		}
		else
		{
			this.zipFileName = Globals.serverEvaarc + "/" + document.getDBIndex() / 1000 + "/" + document.getArchiveFile();
		}
		simpleThreadName=getClass().getSimpleName();
		if (worker!=null) {simpleThreadName=worker.getClass().getSimpleName()+" - "+simpleThreadName;}
		documentEntryName="";
		// The print override of `dpi` that follows the resets works because field initializers,
		// including `dpi = 108`, run before the constructor body.
		documentEntryPage=0;
		// Überschreibe Einstellung neurenderung der Seite
		if (isPrint) {dpi=288;}
	}
	
	public Document getDocument() {
		return document;
	}

	public void setWorker(SwingWorker worker){
		this.worker = worker;
	}
	
	public String getZipFileName() {
		return zipFileName;	
	}

	public String getLastDocumentEntryName() {
		return documentEntryName;	
	}
	
	public int getLastDocumentEntryPage() {
		return documentEntryPage;	
	}
	
	/**
	 * Gets the document page.
	 *
	 * @return Die ausgewählte Seite das Dokument (Absolute Seitennummer)
	 */
	public int getDocumentPage() {
		return documentPage;
	}

	/** Auflösung für gerenderte Bilder */
	private int dpi = 108;
	
	/**
	 * When set, every renderer fits the page into this frame and ignores `dpi`; when null, the
	 * size follows from `dpi`.
	 */
	private Dimension renderSize;
	
	private boolean highQuality;
	
	/**
	 * Read once per instance and passed on every remote zip stream request.
	 */
	private final boolean useRmiCompression = ConfigurationSettings.useRmiStreamCompression(null);
	
	/**
	 * Refreshed from the connector at the start of each archive load and used afterwards for
	 * streams, sizes and closing zip handles.
	 */
	private EVADirectInterface evaDirect;
	
	/** Sperre für das Laden und Rendern von PDF-Dateien */
	private static final ReentrantLock pdfLock = new ReentrantLock();
	
	/**
	 * Setzt die Auflösung in die maßgeblichen Lese-Klassen.
	 *
	 * @param dpi Auflösung
	 */
	public void setDPI(int dpi) {
		this.dpi=dpi;
	}

	/**
	 * Setzt die Rahmengröße für gerenderte Bilder.
	 *
	 * @param renderSize - Rahmengröße
	 */
	public void setRenderSize(Dimension renderSize) {
		this.renderSize=renderSize;
	}

	/**
	 * Setzt die Qualität für resize.
	 *
	 * @param highQuality - true->AUTOMATIC, false->SPEED
	 */
	public void setHighQuality(boolean highQuality) {
		this.highQuality=highQuality;
	}

	/**
	 * Diese methode ist nicht Synchronisiert!
	 *
	 * @param page anzuzeigende absolute Seitennummer (wichtig: nicht relativ zum Eintrag, auch wichtig: momentan nicht beim laden überprüft)
	 */
	public void setDocumentPage(int page) {
		this.documentPage=page;
	}

	/**
	 * Gets the text.
	 *
	 * @return Als Text ausgegebene Seite
	 */
	public String getText(int page) {
		// The cast holds because the text path returns only a String or null.
		return (String) this.getBufferedImage(page, true);
	}
	
	
	/**
	 * Gets the buffered image.
	 *
	 * @return Anzuzeigende (Zwischen)Seite
	 */
	public BufferedImage getBufferedImage() {
		return (BufferedImage) this.getBufferedImage(this.documentPage, false);
	}
	
	/**
	 * Gets the buffered image.
	 *
	 * @return Anzuzeigende (Zwischen)Seite
	 */
	public BufferedImage getBufferedImage(int page) {
		return (BufferedImage) this.getBufferedImage(page, false);
	}
	
	/**
	 * Gets the buffered image.
	 *
	 * @return Anzuzeigende (Zwischen)Seite
	 */
	private Object getBufferedImage(int page, boolean getText) {
		
		// The entry fields are reset before any early return, so callers never see a stale entry
		// from a previous page.
		documentEntryName="";
		documentEntryPage=0;
		if (document == null) return null;
		if (worker!=null && worker.isCancelled()) return null;
		if (!document.getArchiveFile().isEmpty()) 
		{
			// Archive documents need the remote interface; without it nothing can be loaded, and
			// null is returned.
			if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null)
			{
				Constants.LOGGER.warning(simpleThreadName + " - Der EVA-Dateiserver ist offline, das Dokument kann nicht geladen werden");
				return null;
			}
			else evaDirect = Globals.evaConnector.getEVADirect();
			// A missing page count or entry list triggers a full scan of the zip, which opens
			// every entry once.
			if (document.getPages()==null || document.getPages() <1 || document.getEntrys()==null || document.getEntrys().isEmpty()) {
				if (!isThumbnail && !isPrint && worker != null && !worker.isCancelled())
				{
					worker.firePropertyChange("GET_PAGE_INFO", null, null);
					Constants.LOGGER.info(simpleThreadName + " - Beim Dokument ID " + document.getDBIndex() + " fehlen die Archiveinträge, diese werden erzeugt");
				}
				final List<DocumentEntry> documentEntrys = new LinkedList<DocumentEntry>();
				// Fills `documentEntrys` in zip order and returns the summed page count; the count
				// is 0 when listing fails.
				Integer numPagesTotal = getDocumentEntrys(documentEntrys);
				if (worker!=null && worker.isCancelled()) return null;
				// An existing page count is kept. Only a missing or non-positive count is replaced
				// by the scanned total.
				if (document.getPages()==null || document.getPages() <1) 
				{
					document.setPages(numPagesTotal);
					if (!isThumbnail && !isPrint && (!documentEntrys.isEmpty()) && Globals.serverIsOnline) {
						// Only interactive loads (not thumbnail or print) persist the results, and
						// only when at least one entry was found and the server is online. The
						// payload is `<dbIndex>^<value>`.
						Globals.serverConnect.sendRequest(null, Constants.CLI_REQUEST.SET_ARC_DOCUMENT_PAGES, document.getDBIndex() + "^" + document.getPages());
					}
				}
				document.setEntrys(documentEntrys);
				if (!isThumbnail && !isPrint && (!documentEntrys.isEmpty()) && Globals.serverIsOnline) {
					Globals.serverConnect.sendRequest(null, Constants.CLI_REQUEST.SET_ARC_DOCUMENT_ENTRYS, document.getDBIndex() + "^" + document.entrysToString());
				}
			}
		}
		// The range check uses the document's page count. For local documents, the pages and
		// entries must already be set, because the scan above runs only for archives.
		if (page<1 || page > document.getPages())
		{
			return null;
		}

		if (!isThumbnail && !isPrint && worker != null && !worker.isCancelled())
		{
			worker.firePropertyChange("LOADING_PAGE", null, page);
		}
		// Walks the entries and counts absolute pages. For example, with entries A (3 pages) and B
		// (2 pages), page 4 makes `i` reach 1, 2 and 3 in A, then 4 at B's first page, so the
		// result is entry B, page 1.
		int i=0;
		for (DocumentEntry documentEntry: document.getEntrys()) 
		{
			if (i==page || (worker!=null && worker.isCancelled())) break;
			
			for (int j=1; j <= documentEntry.getPages(); j++) 
			{
				i++;
				if (i==page || (worker!=null && worker.isCancelled())) 
				{
					documentEntryName=documentEntry.getName();
					documentEntryPage=j;
					break;
				}
			}
		}
		if (worker!=null && worker.isCancelled()) return null;
		
		// No entry matched, for example when the entry page counts sum to less than `getPages()`.
		if (documentEntryName.isEmpty() || documentEntryPage==0) 
		{
			Constants.LOGGER.warning(simpleThreadName + " - Die Seite " + page + " wurde nicht gefunden");
			return null;
		}
		
		BufferedImage bi = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		MemoryCacheImageInputStream mciis = null;
		ImageInputStream iis = null;
		ImageReader imageReader = null;
		Process gsProcess = null;
		File pdfTmpFile = null;
		BufferedOutputStream bos =null;
		Graphics2D g2d = null;
		Long zipFileId = null;
		PDDocument pdfDocument = null;
		try
		{
			long before = System.currentTimeMillis();
			String entryString;
			String entryFile = null;
			// For local documents, the entry name is itself the file path. It is read directly and
			// also serves as `entryFile` for the DICOM branch.
			if (document.getArchiveFile().isEmpty()) 
			{
				entryString=documentEntryName;
				if (!isThumbnail && !isPrint && worker!=null && !worker.isCancelled())
				{
					worker.firePropertyChange("ENTRY_SIZE", null, Misc.longBytesToString(new File(entryString).length()));
				}
				bis = new BufferedInputStream(new FileInputStream(entryString));
				entryFile=entryString;
			}
			else
			{
				if (!isThumbnail && !isPrint && worker!=null && !worker.isCancelled())
				{
					worker.firePropertyChange("ARCHIVE_SIZE", null, Misc.longBytesToString(evaDirect.getFileSize(zipFileName)));
					worker.firePropertyChange("ENTRY_SIZE", null, Misc.longBytesToString(evaDirect.getZipEntryCompressedSize(zipFileName, documentEntryName)) + " / " + Misc.longBytesToString(evaDirect.getZipEntrySize(zipFileName, documentEntryName)));
				}
				// Cache path: `cache/<dbIndex/10>/<dbIndex>_<server IP without dots>/<entry>`. For
				// example, index 12345 goes under `cache/1234/12345_...`.
				if (Globals.useDocumentCache)
				{
					File cacDir = new File("cache/"+document.getDBIndex() / 10+"/"+document.getDBIndex()+"_"+Globals.serverIP.replaceAll("\\.", ""));
					File cacheFile = new File(cacDir+"/"+documentEntryName);
					// Rejects entry names whose canonical path escapes the cache directory, such
					// as names containing "../".
					if (!isInsideDirectory(cacDir, cacheFile)) {
						Constants.LOGGER.warning(simpleThreadName + " - Ungültiger Eintragsname " + documentEntryName + " im Archiv " + zipFileName);
						return null;
					}
					// The global cache lock spans the existence check and the download, so two
					// loads of the same entry never write the file concurrently. The lock is
					// interruptible, which raises the `InterruptedException` handled below.
					Globals.documentCacheLock.lockInterruptibly();
					//This section now hold the big documentcache-lock
					try {
						if (worker!=null && worker.isCancelled()) return null;
						if (!cacheFile.exists()) {
							// save zip entry to cache-dir
							boolean incomplete=true;
							try {
								Constants.LOGGER.log(isThumbnail ? Level.FINER : Level.FINE, simpleThreadName + " - Lese Datei " + this.zipFileName + "/" + documentEntryName + "@" + Globals.evaConnector.getServerHostname());
								// The random id names this server-side zip handle; the outer
								// finally block closes it with `closeZipFile`.
								zipFileId = Globals.random.nextLong();
								bis = new BufferedInputStream(RemoteInputStreamClient.wrap(evaDirect.getZipFileInputStream(zipFileName, documentEntryName, useRmiCompression, zipFileId)));

								if (!cacDir.exists() && !cacDir.mkdirs()) {
									Constants.LOGGER.warning(simpleThreadName + " - Das Dokumentencache-Verzeichnis " + cacDir.getAbsolutePath() + " konnte nicht angelegt werden");
									return null;
								}
								int n=0;
								final byte[] buffer = new byte[65536];
								bos = new BufferedOutputStream(new FileOutputStream(cacheFile));
								// Copies in 64 KiB chunks. A cancellation returns mid-copy, and
								// the inner finally block removes the partial file.
								while ((n = bis.read(buffer)) != -1) {
									if (worker!=null && worker.isCancelled()) {
										incomplete=true;
										return null;
									}
									bos.write(buffer, 0, n);
								}
								bos.flush();
								incomplete=false;
								Constants.LOGGER.finer(simpleThreadName + " - Die Datei " + cacheFile.getAbsolutePath() + " wurde im Dokumentencache abgelegt");
							} finally {
								if (bos!=null){
									try{
										bos.close();
										bos=null;
										// A copy stopped by cancellation or a read error leaves a
										// partial file. It is removed here so the next load
										// downloads it again; if deletion fails, it is removed at
										// JVM exit.
										if (incomplete && cacheFile.exists()) {if (!cacheFile.delete()) {cacheFile.deleteOnExit();}}
									}catch (IOException e){
										Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
									}
								}
								if (bis!=null){
									try{bis.close();
									}catch (IOException e){
										Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
									}
								}
							}
						} 
					} finally {
						// The lock is released before the cache file is opened for reading, so
						// rendering does not hold it.
						Globals.documentCacheLock.unlock();
					}
					 // read it locally from cache
					bis = new BufferedInputStream(new FileInputStream(cacheFile));
					entryString=cacheFile.getAbsolutePath();
					entryFile=entryString; 
				} else {
					// Without the cache, the entry is streamed straight from the server, and
					// `entryFile` stays null.
					zipFileId = Globals.random.nextLong();
					entryString=documentEntryName;
					bis = new BufferedInputStream(RemoteInputStreamClient.wrap(evaDirect.getZipFileInputStream(this.zipFileName, entryString, useRmiCompression, zipFileId)));
				}
			}
			// A stream that reports no available bytes at the start is treated as a defective
			// file.
			if (bis.available()<1) 
			{
				if (!isThumbnail) Constants.LOGGER.warning(simpleThreadName + " - Die Datei " + entryString + " ist defekt");
				return null;
			}
			if (worker!=null && worker.isCancelled()) return null;
			Constants.LOGGER.log(isThumbnail ? Level.FINER : Level.FINE, simpleThreadName + " - Lese Datei " + entryString + " - Seite "+ documentEntryPage);
			// Branches below test the extension with `contains`, so for instance "DOCX" takes the
			// "DOC" branch and "XLSX" the "XLS" branch.
			String fileExtension = FileUtil.getFileExtension(entryString);
			if (getText){
				if (fileExtension.contains("PDF"))
				{
					 // The whole entry is buffered in memory. The stripper's start and end page
					 // are both the relative page, so only that page's text is returned, trimmed.
					 pdfDocument = Loader.loadPDF(new RandomAccessReadBuffer(bis));
					 PDFTextStripper pdfStripper = new PDFTextStripper();
					 pdfStripper.setStartPage(documentEntryPage);
					 pdfStripper.setEndPage(documentEntryPage);
					 return pdfStripper.getText(pdfDocument).trim();
				}
				else
				{
					// Text extraction covers PDF only; other types get an explanatory message
					// instead of null.
					return "\nDokumenteninhalt als Text: Die Dateiendung " + fileExtension + " wird nicht unterstüzt.";
				}
			}
			else
			{
				if (fileExtension.contains("PDF"))
				{
					if (Globals.useGhostscript)
					{
						// The PNG readers are looked up before Ghostscript starts, so a missing
						// reader fails fast without spawning a process.
						Iterator<ImageReader> pngImageReaders = ImageIO.getImageReadersByFormatName("PNG");
						if (!pngImageReaders.hasNext()) 
						{
							Constants.LOGGER.warning(simpleThreadName + " - Kein PNG-Imagereader für die Datei " + entryString);
							return null;
						}
						// The base arguments come from `Ghostscript`; here quality, resolution and
						// a single-page range are added. Graphics anti-aliasing is skipped for
						// thumbnails.
						ArrayList<String> gsArgumentList = Ghostscript.getGhostScriptArgumentList();
						if (!isThumbnail) gsArgumentList.add("-dGraphicsAlphaBits=4");
						gsArgumentList.add("-dTextAlphaBits=4");
						gsArgumentList.add("-r"+dpi);
						gsArgumentList.add("-dFirstPage="+documentEntryPage);
						gsArgumentList.add("-dLastPage="+documentEntryPage);
						// Ghostscript needs a file path, so a streamed archive entry is first
						// copied to `tmp/gs<dbIndex>_<entry>`. Cached or local entries are passed
						// by their path instead.
						if (!document.getArchiveFile().isEmpty() && !Globals.useDocumentCache)
						{
							File gsTmpFile = new File("tmp" + Constants.FILE_SEP + "gs" + document.getDBIndex() + "_" + entryString);
							if (!isInsideDirectory(new File("tmp"), gsTmpFile)) {
								Constants.LOGGER.warning(simpleThreadName + " - Ungültiger Eintragsname " + entryString + " im Archiv " + zipFileName);
								return null;
							}
							pdfTmpFile = gsTmpFile;
							pdfLock.lockInterruptibly();
							// This section now hold the pdf render lock for one locale file
							try {
								// An existing temp file is reused, so later loads of the same
								// entry skip the copy. The file is only marked for deletion at
								// exit in the finally block below.
								if (!pdfTmpFile.exists()) {
									Constants.LOGGER.fine(simpleThreadName + " - Erzeuge temporäre PDF-Datei "+pdfTmpFile.getAbsolutePath());
									boolean copied=false;
									try {
										int n=0;
										final byte[] buffer = new byte[65536];
										bos = new BufferedOutputStream(new FileOutputStream(pdfTmpFile));
										while ((n = bis.read(buffer)) != -1)
											bos.write(buffer, 0, n);
										bos.flush();
										copied=true;
									} finally {
										if (bos!=null){
											try{
												bos.close();
												bos=null;
											}catch (IOException e){
												Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
											}
										} 
										// A failed copy must not leave a truncated PDF that later
										// loads would reuse.
										if (!copied && pdfTmpFile.exists()) {if (!pdfTmpFile.delete()) {pdfTmpFile.deleteOnExit();}}
									}
								}
							} finally {
								pdfLock.unlock();
							}
							gsArgumentList.add(pdfTmpFile.getAbsolutePath());
						}
						else 
						{
							gsArgumentList.add(entryString);
						}
						ProcessBuilder processBuilder = new ProcessBuilder(gsArgumentList);
						// The environment is adjusted before `start()`, because changes afterwards
						// do not reach the process.
						Map<String, String> env = processBuilder.environment();
						//put a writable temporary-folder here for Ghostscript
						env.put("TMPDIR", Ghostscript.GS_TMP_DIR);
						if (worker!=null && worker.isCancelled()) return null;
						Constants.LOGGER.fine(simpleThreadName + " - Starte Ghostscript (Auflösung " + dpi + " DPI) ... ");
						gsProcess = processBuilder.start();
						// The rendered page is read from Ghostscript's standard output as a PNG
						// stream.
						mciis = new MemoryCacheImageInputStream(gsProcess.getInputStream());
						if (worker!=null && worker.isCancelled()) return null;
						// Prefers a TwelveMonkeys reader; if none is found, the last reader
						// returned by the iterator is used.
						while (pngImageReaders.hasNext())
						{
							imageReader = pngImageReaders.next();
							if (imageReader.toString().startsWith("com.twelvemonkeys.imageio.")) break;
						}
						if (imageReader==null)
						{
							Constants.LOGGER.warning(simpleThreadName + " - Kein PNG-Imagereader für die Datei " + entryString);
							return null;
						}
						// Interactive loads get progress events; thumbnail and print loads only
						// get abort-on-cancel.
						if (worker!=null)
						{
							if (!isThumbnail && !isPrint)
							{
								imageReader.addIIOReadProgressListener(new ImageReadProgressListener());
							}
							else
							{
								imageReader.addIIOReadProgressListener(new Misc.IIOReadProgressAdapter()	
								{
									public void imageProgress(ImageReader source, float percentageDone) 
									{
										if (worker.isCancelled()) source.abort();
									}
								});
							}
						}
						if (worker!=null && worker.isCancelled()) return null;
						// Input is seek-forward-only with metadata ignored, because only image 0,
						// the single page Ghostscript wrote, is read.
						imageReader.setInput(mciis, true, true);
						bi = imageReader.read(0);
						// Scaling to `renderSize` here happens only with a live worker; a
						// synchronous load returns the image at its `dpi` size.
						if (renderSize!=null && (worker!=null && !worker.isCancelled())) 
						{
							bi = Scalr.resize(bi, highQuality ? Scalr.Method.AUTOMATIC : Scalr.Method.SPEED, Scalr.Mode.AUTOMATIC, renderSize.width, renderSize.height);
						} 
					}
					else
					{
						// PDFBox loading and rendering run entirely under the static `pdfLock`.
						pdfLock.lockInterruptibly();
						// This section now hold the pdf render lock
						try {
							pdfDocument = Loader.loadPDF(new RandomAccessReadBuffer(bis));
							PDFRenderer pdfRenderer = new PDFRenderer(pdfDocument);
							PDPage pdPage = pdfDocument.getPage(documentEntryPage-1);
							RenderDestination renderDestination = isPrint ? RenderDestination.PRINT : RenderDestination.VIEW;
							float scaleFactor;
							// `renderSize` gives a fit-to-frame factor relative to the crop box in
							// points.
							if (renderSize!=null) scaleFactor=(float) Misc.scaleToFit(pdPage.getCropBox().getWidth(), pdPage.getCropBox().getHeight(), renderSize.width, renderSize.height);
							else {
								// Points are 1/72 inch, so the factor is `dpi/72`, capped so
								// neither side exceeds 3508 px. For example, at 600 dpi a 595×842
								// pt page gives 8.33. The width cap lowers it to 3508/595 ≈ 5.90,
								// then the height cap lowers it to 3508/842 ≈ 4.17.
								scaleFactor=(dpi/72f);
								if (pdPage.getCropBox().getWidth() * scaleFactor > 3508f) {
									scaleFactor=3508f/pdPage.getCropBox().getWidth();
								} //max 3508 px width
								if (pdPage.getCropBox().getHeight() * scaleFactor > 3508f) {
									scaleFactor=3508f/pdPage.getCropBox().getHeight();
								} //max 3508 px height
							}
							// The page index is zero-based, hence `documentEntryPage - 1`. PRINT
							// is used as the destination for print loads, VIEW otherwise.
							bi = pdfRenderer.renderImage(documentEntryPage - 1, scaleFactor, ImageType.RGB, renderDestination);
						} finally {
							pdfLock.unlock();
						}
					}
				}
				else if (fileExtension.contains("DOC") || fileExtension.contains("RTF") || fileExtension.contains("HTM") || fileExtension.contains("MHT") || fileExtension.contains("TXT") ||fileExtension.contains("EML") || fileExtension.contains("MSG"))
				{
					com.aspose.words.Document wordDocument;
					if (fileExtension.contains("EML") || fileExtension.contains("MSG")) 
					{
						// Mail is first converted to MHTML and then laid out as a word document,
						// so it paginates like one.
						wordDocument = loadMailAsWordDocument(bis);
					}
					else
					{
						wordDocument = new com.aspose.words.Document(bis);
					}
					// Page sizes are measured at 96 pixels per inch. With `renderSize`, the fit
					// factor comes from the unscaled size; otherwise it is `dpi/96`, e.g. 108/96 =
					// 1.125.
					PageInfo pageInfo = wordDocument.getPageInfo(documentEntryPage-1);
					float scaleFactor;
					if (renderSize!=null) 
					{
						Dimension  pageSize = pageInfo.getSizeInPixels(1, 96);
						scaleFactor=(float) Misc.scaleToFit(pageSize.getWidth(), pageSize.getHeight(), renderSize.getWidth(), renderSize.getHeight());
					}
					else {
						scaleFactor=dpi/96f;
					}
					Dimension  pageSize = pageInfo.getSizeInPixels(scaleFactor, 96);
					// The target image is sized from the scaled page, so the renderer draws
					// exactly into it.
					bi = new BufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_RGB);
					g2d = bi.createGraphics();	
					if (isPrint)
					{
						g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
						g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					}
					else 
					{
						g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
						g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
					}
					// The page is painted white first, because the renderer draws only content
					// onto a blank RGB image.
					g2d.setBackground(Color.WHITE);
					g2d.fillRect(0,0,bi.getWidth(), bi.getHeight());
					if (worker==null || (!worker.isCancelled())) wordDocument.renderToScale(documentEntryPage-1, g2d, 0, 0, scaleFactor);
				}
				else if (fileExtension.contains("XLS"))
				{
					// Spreadsheet pages are rendered to PNG bytes and decoded with ImageIO, so a
					// PNG reader must exist.
					Iterator<ImageReader> pngImageReaders = ImageIO.getImageReadersByFormatName("PNG");
					if (!pngImageReaders.hasNext()) 
					{
						Constants.LOGGER.warning(simpleThreadName + " - Kein PNG-Imagereader für die Datei " + entryString);
						return null;
					}
					ImageOrPrintOptions imgOptions = new ImageOrPrintOptions();
					imgOptions.setImageType(6);
					// Page counting here must match the options used in `getDocumentEntrys`, or
					// relative page numbers drift.
					imgOptions.setAllColumnsInOnePagePerSheet(true);
					if (renderSize!=null) imgOptions.setDesiredSize(renderSize.width, renderSize.height, true);
					else {
						imgOptions.setHorizontalResolution(dpi);
						imgOptions.setVerticalResolution(dpi);
					}
					ByteArrayOutputStream imageOut = new ByteArrayOutputStream();
					int pageCount=0;
					List<Worksheet> worksheets = new ArrayList<Worksheet>();
					// The whole workbook is loaded from the stream, and its sheets are collected
					// into a list for sequential page counting.
					Workbook wb = new Workbook(bis);
					wb.getWorksheets().forEach(ws -> {
						worksheets.add(ws);
					 });
					//extract desired page
					int relativePage=documentEntryPage;
					// Converts the entry page into a sheet-local page. For example, with sheets of
					// 2 and 3 pages, page 4 first leaves `relativePage` at 2, then the second
					// sheet (cumulative 5 ≥ 4) renders its index 1.
					for (Worksheet worksheet: worksheets) {
						try {
							SheetRender sheetRender = new SheetRender(worksheet, imgOptions);
							int relativePageCount = sheetRender.getPageCount();
							pageCount+=relativePageCount;
							if (pageCount<documentEntryPage) {
								relativePage-=relativePageCount;
							} else {
								sheetRender.toImage(relativePage-1, imageOut);
								break;
							}
						} catch (Exception ex) {
							// A sheet that fails is logged and skipped without adding to
							// `pageCount`, so later sheets absorb its pages.
							Constants.LOGGER.warning(simpleThreadName + " - " + ex.getLocalizedMessage());
						}
					}
					// Nothing was written if no sheet reached the requested page.
					if (imageOut.size()<1) return null;
					mciis = new MemoryCacheImageInputStream(new ByteArrayInputStream(imageOut.toByteArray()));
					if (worker!=null && worker.isCancelled()) return null;
					while (pngImageReaders.hasNext())
					{
						imageReader = pngImageReaders.next();
						if (imageReader.toString().startsWith("com.twelvemonkeys.imageio.")) break;
					}
					if (imageReader==null)
					{
						Constants.LOGGER.warning(simpleThreadName + " - Kein PNG-Imagereader für die Datei " + entryString);
						return null;
					}
					if (worker!=null)
					{
						if (!isThumbnail && !isPrint)
						{
							imageReader.addIIOReadProgressListener(new ImageReadProgressListener());
						}
						else
						{
							imageReader.addIIOReadProgressListener(new Misc.IIOReadProgressAdapter()	
							{
								public void imageProgress(ImageReader source, float percentageDone) 
								{
									if (worker.isCancelled()) source.abort();
								}
							});
						}
					}
					if (worker!=null && worker.isCancelled()) return null;
					imageReader.setInput(mciis, true, true);
					bi = imageReader.read(0);
				}
				else if (fileExtension.contains("EML") || fileExtension.contains("MP4"))
				{
					// MP4 entries have no renderer and yield null.
					Constants.LOGGER.fine(simpleThreadName + " - Keine Anzeige für die Datei " + entryString);
					return null;
				}
				else if (fileExtension.contains("DCM"))
				{
					// Uses random-access file reading when the entry exists locally (cache or
					// local document), otherwise the stream. Both paths close the image through
					// try-with-resources.
					if (entryFile!=null)
					{
						try 
						(
							RandomAccessFile raf = new RandomAccessFile(entryFile, "r");
							DicomImage dicomImage = (DicomImage) Image.load(raf);
						)
						{
							Image[] dicomPages = dicomImage.getDicomPages();
							// An out-of-range frame leaves `bi` null instead of throwing.
							if (dicomPages.length > documentEntryPage-1)
							{
								Image dicomPage = dicomPages[documentEntryPage-1];
								if (renderSize!=null) 
								{
									double scaleFactor = Misc.scaleToFit(dicomPage.getWidth(), dicomPage.getHeight(), renderSize.getWidth(), renderSize.getHeight());
									// Resizes the frame in place to fit the frame box before
									// conversion to a Java image.
									dicomPage.resize((int) (dicomPage.getWidth()*scaleFactor), (int) (dicomPage.getHeight()*scaleFactor), highQuality ? 10 : 7);
								}
								bi = ImageExtensions.toJava(dicomPage);
							}
						}
					}
					else
					{
						try (DicomImage dicomImage = (DicomImage) Image.load(bis))
						{
							Image[] dicomPages = dicomImage.getDicomPages();
							if (dicomPages.length > documentEntryPage-1)
							{
								Image dicomPage = dicomPages[documentEntryPage-1];
								if (renderSize!=null) 
								{
									double scaleFactor = Misc.scaleToFit(dicomPage.getWidth(), dicomPage.getHeight(), renderSize.getWidth(), renderSize.getHeight());
									dicomPage.resize((int) (dicomPage.getWidth()*scaleFactor), (int) (dicomPage.getHeight()*scaleFactor), highQuality ? 10 : 7);
								}
								bi = ImageExtensions.toJava(dicomPage);
							}
						}
					}
				}
				else
				{
					// Generic image path. `createImageInputStream` returns null when no ImageIO
					// stream provider handles the input.
					iis = ImageIO.createImageInputStream(bis);
					if (iis==null) 
					{
						Constants.LOGGER.warning(simpleThreadName + " - Kein Imagereader für die Datei " + entryString);
						return null;
					}
					Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
					while (imageReaders.hasNext())
					{
						imageReader = imageReaders.next();
						if (imageReader.toString().startsWith("com.twelvemonkeys.imageio.")) break;
					}
					if (imageReader==null)
					{
						Constants.LOGGER.warning(simpleThreadName + " - Kein Imagereader für die Datei " + entryString);
						return null;
					}
					if (worker!=null)
					{
						if (!isThumbnail && !isPrint)
						{
							imageReader.addIIOReadProgressListener(new ImageReadProgressListener());
						}
						else
						{
							imageReader.addIIOReadProgressListener(new Misc.IIOReadProgressAdapter()	
							{
								public void imageProgress(ImageReader source, float percentageDone) 
								{
									if (worker.isCancelled()) source.abort();
								}
							});
						}
					}
					int xRes=0;
					int yRes=0;
					// TIFF resolution tags XResolution (282) and YResolution (283) are read so
					// non-square pixels can be corrected. Input is set without seek-forward-only
					// so any page index can be accessed.
					if (imageReader.getFormatName().toUpperCase().contains("TIF"))
					{
						imageReader.setInput(iis, false, false);
						IIOMetadata imageMetadata = imageReader.getImageMetadata(documentEntryPage-1);
						// The TwelveMonkeys metadata class is queried directly. Other metadata
						// goes through the standard `TIFFDirectory` conversion.
						if (imageMetadata instanceof TIFFImageMetadata)
						{
							TIFFImageMetadata metadata = (TIFFImageMetadata) imageMetadata; 
							Entry tiffFieldxRes = metadata.getTIFFField(282);
							Entry tiffFieldyRes = metadata.getTIFFField(283);
							if (tiffFieldxRes!=null && tiffFieldyRes!=null)
							{
								try 
								{
									xRes=Integer.parseInt(tiffFieldxRes.getValueAsString());
									yRes=Integer.parseInt(tiffFieldyRes.getValueAsString());
								}
								catch (NumberFormatException e) 
								{
									Constants.LOGGER.log(Level.WARNING, simpleThreadName + " - TIF-Metadaten Felder 282/283 nicht lesbar: " + entryString, e);
								}
							}
						}
						else if (imageMetadata!=null)
						{
							TIFFDirectory ifd = TIFFDirectory.createFromMetadata(imageMetadata);
							if (ifd.containsTIFFField(282) && ifd.containsTIFFField(283)) 
							{
								xRes=ifd.getTIFFField(282).getAsInt(0);
								yRes=ifd.getTIFFField(283).getAsInt(0);
							}
						}
						else
						{
							Constants.LOGGER.warning(simpleThreadName + " - TIF-Metadaten nicht lesbar: " + entryString);
						}
					}
					else 
					{
						imageReader.setInput(iis, false, false);
					}
					if (worker!=null && worker.isCancelled()) return null;
					// Reads the zero-based page within the entry, which is how multi-page TIFF
					// entries select a page.
					bi = imageReader.read(documentEntryPage-1);
					if (bi!=null && (worker==null || !worker.isCancelled()))
					{
						// Sets the alpha byte to 0xFF while keeping the colour channels, so
						// transparent areas show their stored colour. For example, 0x80FF0000
						// becomes 0xFFFF0000.
						if (bi.getColorModel().hasAlpha() && bi.getTransparency() != Transparency.OPAQUE) {
							// make all pixels fully opaque
							for(int x = 0; x < bi.getWidth(); x++) {
							    for(int y = 0; y < bi.getHeight(); y++) {
							    	int argb = bi.getRGB(x, y);
							    	argb |= (0xFF << 24);
							        bi.setRGB(x, y, argb); 
							    }
							}
						}
					}
					// Stretches the lower-resolution axis so the pixels become square. For
					// example, with xRes 200 and yRes 100, a 1000×500 image becomes 1000×1000.
					if (xRes>0 && yRes>0 && xRes!=yRes && bi!=null && (worker==null || !worker.isCancelled()))
					{
						int targetWidth=bi.getWidth();
						int targetHeight=bi.getHeight();
						if (xRes>yRes) 
						{
							targetHeight=(int) Math.round(targetHeight*((double) xRes/yRes));
						}
						else
						{
							targetWidth=(int) Math.round(targetWidth*((double) yRes/xRes));
						}
						bi =  Scalr.resize(bi, Scalr.Method.AUTOMATIC, Scalr.Mode.FIT_EXACT, targetWidth, targetHeight);
					}
					// As in the Ghostscript path, fitting to `renderSize` here requires a live
					// worker.
					if (renderSize!=null && bi!=null && (worker!=null && !worker.isCancelled()))
					{
						bi =  Scalr.resize(bi, highQuality ? Scalr.Method.AUTOMATIC : Scalr.Method.SPEED, Scalr.Mode.AUTOMATIC, renderSize.width, renderSize.height);
					}
				}
			}
			if (!isThumbnail && !isPrint) 
			{
				long after = System.currentTimeMillis();
				Constants.LOGGER.fine(simpleThreadName + " - Das Laden der Seite " + documentEntryPage + " dauerte " + (after-before) + " ms");
			}
		}
		catch (FileNotFoundException e) 
		{
			Constants.LOGGER.log(Level.WARNING, simpleThreadName + " - " + e.toString());
		}
		catch (IOException e) {
			// An interrupt-driven channel close is logged at the finest level only.
			Constants.LOGGER.log(e.getClass().getName().contains("ClosedByInterruptException") ? Level.FINEST : Level.WARNING, simpleThreadName + " - " + e.toString());
		}
		catch (RuntimeException e) {
			Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
		}
		catch (InterruptedException ie) {
			// Interrupted lock waits end the load with null, and the thread's interrupt flag is
			// restored for the caller.
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
		}
		finally 
		{
			
			// Releases every resource that may have been opened, whichever branch ran or failed.
			if (g2d!=null) g2d.dispose();
			if (pdfDocument!=null) try {pdfDocument.close();} catch (IOException e) {Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());}
			if (imageReader!=null) imageReader.dispose();
			if (iis!=null) try {iis.close();} catch (IOException e) {Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());}
			if (mciis!=null) try {mciis.close();} catch (IOException e) {Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());}
			if (bis!=null) try {bis.close();} catch (IOException e) {Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());}
			if (is!=null) try {is.close();} catch (IOException e) {Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());}
			if (bos!=null) try{bos.close();}catch (IOException e){Constants.LOGGER.warning(simpleThreadName+" - "+e.toString());}
			// The server-side zip handle is closed only when one was opened, i.e. when `zipFileId`
			// was assigned.
			if (zipFileId!=null && evaDirect!=null) {
				try {
					evaDirect.closeZipFile(zipFileId);
				}catch (RemoteException e) {
					Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
				}
			}
			// The Ghostscript process is destroyed even after a successful read, and its temporary
			// files are removed.
			if (gsProcess != null) {gsProcess.destroy();Ghostscript.deleteGsTmpFiles();}
			if (pdfTmpFile != null && pdfTmpFile.exists()) {pdfTmpFile.deleteOnExit();}
			// A cancelled load drops any image it produced.
			if (worker!=null && (worker.isCancelled())) 
			{
				if (bi!=null) 
				{
					bi.flush();
					bi=null;
				}
			}
			
		}
		// Rotation comes from the document's per-page setting for the absolute page, and is
		// applied after all scaling.
		if (bi!=null && (worker==null || !worker.isCancelled()))
		{
			switch (document.getPageRotation(page))
			{
			case _90:
				bi = Scalr.rotate(bi, Scalr.Rotation.CW_90);
				break;
			case _180:
				bi = Scalr.rotate(bi, Scalr.Rotation.CW_180);
				break;
			case _270:
				bi = Scalr.rotate(bi, Scalr.Rotation.CW_270);
				break;
			default:
				break;
			}
		}
		if (worker!=null && worker.isCancelled()) 
		{
			if (bi!=null) 
			{
				bi.flush();
			}
			return null;
		}
		return bi;
	}
	
	/**
	 * Lists the zip entries, opens each one over its own server handle, counts its pages with the
	 * same renderer family used for display, and appends a `DocumentEntry` in zip order. Any
	 * exception stops the scan, so later entries are neither added nor counted. A cancellation
	 * also stops it.
	 */
	private Integer getDocumentEntrys(List<DocumentEntry> documentEntrys)
	{
		ArrayList<String> zipEntryNames;
		try 
		{
			// If the name list cannot be fetched, no entries are added and the total is 0.
			zipEntryNames = evaDirect.getZipEntryNames(zipFileName);
		} 
		catch (IllegalStateException | IOException e) 
		{
			Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
			return 0;
		}
			
		Integer numPagesTotal = 0;
		for (String zipEntryName : zipEntryNames)
		{
			if (worker!=null && worker.isCancelled()) break;
			Integer numPages=0;
			// Each entry uses a fresh random handle id, closed in the finally block below whatever
			// the outcome.
			long zipFileId = Globals.random.nextLong();
			try (BufferedInputStream bis = new BufferedInputStream(RemoteInputStreamClient.wrap(evaDirect.getZipFileInputStream(zipFileName, zipEntryName, useRmiCompression, zipFileId)))) 
			{
				String fileExtension = FileUtil.getFileExtension(zipEntryName);
				// This check ignores case, unlike the rendering path.
				if (fileExtension.equalsIgnoreCase("PDF"))
				{
					try (PDDocument pdfDocument = Loader.loadPDF(new RandomAccessReadBuffer(bis))) {
						numPages=pdfDocument.getNumberOfPages();
					}
				}
				else if (fileExtension.contains("DOC") || fileExtension.contains("RTF") || fileExtension.contains("HTM") || fileExtension.contains("MHT") || fileExtension.contains("TXT")) 
				{
					numPages = new com.aspose.words.Document(bis).getPageCount();
				}
				else if (fileExtension.contains("EML") || fileExtension.contains("MSG"))
				{
					numPages = loadMailAsWordDocument(bis).getPageCount();
				}
				else if (fileExtension.contains("XLS"))
				{
					// Uses the same image type and one-page-per-sheet-width options as the
					// spreadsheet rendering path, so counts match.
					ImageOrPrintOptions imgOptions = new ImageOrPrintOptions();
					imgOptions.setImageType(6);
					imgOptions.setAllColumnsInOnePagePerSheet(true);
					List<Worksheet> worksheets = new ArrayList<Worksheet>();
					new Workbook(bis).getWorksheets().forEach(ws -> {
						worksheets.add(ws);
					 });
					for (Worksheet worksheet: worksheets) numPages += new SheetRender(worksheet, imgOptions).getPageCount();
				}
				else if (fileExtension.contains("DCM"))
				{
					try (DicomImage dicomImage = (DicomImage) Image.load(bis)) {
						numPages = dicomImage.getDicomPages().length;
					}
				}
				else
				{
					try (ImageInputStream iis = ImageIO.createImageInputStream(bis))
					{
						if (iis==null) 
						{
							// Thrown as an `IOException`, so the scan stops at this entry.
							throw new IOException("Die Datei " + zipFileName + Constants.FILE_SEP + zipEntryName + " kann nicht eingelesen werden");
						}
						Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
						if (imageReaders.hasNext())
						{
							ImageReader imageReader = imageReaders.next();
							try
							{
								// Seek-forward-only is false here so `getNumImages` and per-index
								// sizes can be queried.
								imageReader.setInput(iis, false, true);
								if (worker!=null)
								{
										imageReader.addIIOReadProgressListener(new Misc.IIOReadProgressAdapter()	
										{
											public void imageProgress(ImageReader source, float percentageDone) 
											{
												if (worker.isCancelled()) source.abort();
											}
										});
								}
								// Passing false lets the reader return -1 instead of scanning the
								// whole file.
								int np = imageReader.getNumImages(false);
								
								if (np==-1)
								{
									// An unknown count is probed up to 999 pages. The loop stops
									// at the first index whose size cannot be read or is empty.
									np=999;
								}
								for (int i=0; i<np; i++)
								{
									if (worker!=null && worker.isCancelled()) break;
									try { 
										if (imageReader.getWidth(i)<1 || imageReader.getHeight(i)<1) break;
									} catch (IOException | IndexOutOfBoundsException ioe) { break;}
									numPages++;
								}
							}
							finally
							{
								imageReader.removeAllIIOReadProgressListeners();
								imageReader.dispose();
							}
						}
					}
				}
				// Entries with no readable pages are still added, with 0 pages, so they never
				// match a page lookup.
				if (numPages<1 ) Constants.LOGGER.warning(simpleThreadName + " - Die Datei " + zipFileName + Constants.FILE_SEP + zipEntryName + " kann nicht eingelesen werden");
				numPagesTotal+=numPages;
				documentEntrys.add(new DocumentEntry(zipEntryName, numPages));
				Constants.LOGGER.finer(simpleThreadName + " - " + zipEntryName + " -> " + numPages + " Seite(n)");
			}
			catch (IOException e) 
			{
				Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
				break;
			}
			catch (IllegalStateException e) 
			{
				Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
				break;
			}
			catch (Exception e) 
			{
				Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
				break;
			}
			finally 
			{
				try {
					// Runs after both success and `break`, so no server handle from this scan
					// stays open.
					evaDirect.closeZipFile(zipFileId);
				} catch (RemoteException e) {
					Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
				}
			}
		}
		Constants.LOGGER.finer(simpleThreadName + " - " + zipFileName + " -> " + numPagesTotal + " Seite(n)");
		return numPagesTotal;
	}

	/**
	 * Converts a mail message (EML, MSG) to MHTML in memory and loads it as a Words document.
	 */
	private static com.aspose.words.Document loadMailAsWordDocument(InputStream bis) throws Exception
	{
		// The whole mail is held in memory twice, as MHTML bytes and as the loaded document. The
		// message is disposed before the document is built.
		MailMessage mailMessage = MailMessage.load(bis);
		ByteArrayOutputStream emlStream = new ByteArrayOutputStream();
		mailMessage.save(emlStream, SaveOptions.getDefaultMhtml());
		mailMessage.dispose();
		LoadOptions loadOptions = new LoadOptions();
		loadOptions.setLoadFormat(com.aspose.words.LoadFormat.MHTML);
		return new com.aspose.words.Document(new ByteArrayInputStream(emlStream.toByteArray()), loadOptions);
	}

	private static boolean isInsideDirectory(File baseDir, File file) throws IOException
	{
		// A separator is appended to the base path so a sibling such as "cache10" does not pass as
		// inside "cache1".
		String basePath = baseDir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Registered only when a worker exists; it aborts the read on cancellation and forwards
	 * whole-percent progress.
	 */
	private class ImageReadProgressListener extends Misc.IIOReadProgressAdapter	
	{
		/**
		 * Last progress reported; events are sent only when the rounded value increases and stays
		 * at most 100.
		 */
		int oldProgress=0;
		
		@Override
		public void imageStarted(ImageReader source, int imageIndex) 
		{
			if (worker.isCancelled()) source.abort();
		}
		
		@Override
		public void imageProgress(ImageReader source, float percentageDone) 
		{
			if (worker.isCancelled()) source.abort();
			else if (!isThumbnail && !isPrint)
			{
				int progress = Math.round(percentageDone);
				if (progress < 101 && progress > oldProgress)
				{
					worker.firePropertyChange("PAGE_PROGRESS", oldProgress, progress);
					oldProgress = progress;
				}
			}
		}
	}

}
