package de.dalredor.evaarchiv.dbobject;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import de.dalredor.EVAJavaCouplingInterface.EVADirectInterface;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.ConfigurationSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * Diese Klasse lädt die Einträge eines Dokuments vom EVA-Dateiserver
 * in den lokalen Dokumentencache (Verzeichnis cache) und liefert die Cache-Dateien.
 * Bereits im Cache vorhandene Einträge werden nicht erneut geladen.
 */
public class DocumentShowExtIO {
	private final Document document;
	private SwingWorker worker;


	/**
	 * Erzeugt ein DocumentShowExtIO Objekt
	 *
	 * @param document Das Dokument, dessen Einträge geladen werden.
	 * @param worker Der Worker, der das Dokument lädt.
	 */
	public DocumentShowExtIO(Document document, final SwingWorker worker) {
		this.document = document;
		this.worker = worker;
	}

	
	/**
	 * Lädt alle Einträge des Dokuments in den Dokumentencache, soweit sie dort
	 * noch nicht liegen.
	 *
	 * @return Liste der Cache-Dateien der Einträge oder null bei Abbruch bzw. Fehler
	 */
	public List<File> getCachedFiles() {
		if (document == null || (worker != null && worker.isCancelled()))
			return null;

		String threadname = this.getClass().getSimpleName();
		if (worker != null)
			threadname = worker.getClass().getSimpleName() + " - " + threadname;

		if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
			Constants.LOGGER.warning(threadname + " - Der EVA-Dateiserver ist offline, das Dokument kann nicht geladen werden");
			return null;
		}

		final   EVADirectInterface eva = Globals.evaConnector.getEVADirect();
		boolean useRmiCompression = ConfigurationSettings.useRmiStreamCompression(null);
		BufferedInputStream   bis = null; // Lesestream vom Dateiserver
		BufferedOutputStream  bos = null; // Schreibstream auf die Cachedatei
		List<DocumentEntry>   documentEntrys = document.getEntrys();
		List<File>            cachedfiles = new ArrayList<>();
		String                zipFile = Globals.serverEvaarc + "/" +
								(document.getDBIndex() / 1000) + "/" + document.getArchiveFile();

		try {
			// cache/<DBIndex/10>/<DBIndex>_<Server-IP ohne Punkte>
			File cacDir = new File("cache" + "/" + (document.getDBIndex() / 10) + "/"
					+ document.getDBIndex() + "_" + Globals.serverIP.replaceAll("\\.", ""));

			for (DocumentEntry documentEntry : documentEntrys) {

				String entryName = documentEntry.getName();
				// The lock is held for each entry, across the download, until the finally below.
				// If the thread is interrupted while waiting, the loop ends and the files
				// collected so far are returned, unless the worker is cancelled.
				Globals.documentCacheLock.lockInterruptibly();

				File cacheFile = new File(cacDir + "/" + entryName);			 // Cache-Dokument
				try {

					if (worker != null && worker.isCancelled())
						return null;
					// Entry names come from the document. A name such as "../x" that resolves
					// outside cacDir rejects the whole document with null.
					if (!isInsideDirectory(cacDir, cacheFile)) {
						Constants.LOGGER.warning(threadname + " - Der Eintrag " + entryName + " liegt außerhalb des Dokumentencache-Verzeichnisses " + cacDir.getAbsolutePath());
						return null;
					}
					// Existence alone counts as cached. Size and content are not checked, so a
					// partly written file must never stay behind.
					if (!cacheFile.exists()) // Datei noch nicht im Cache
					{
						boolean incomplete = true;
						Long    eva_handle = null;
						try {
							Constants.LOGGER.log(Level.FINER, threadname + " - Lese Datei " + zipFile + "/" + entryName + '@' + Globals.evaConnector.getServerHostname());
							// The random handle identifies this read on the file server. The
							// finally block closes it with closeZipFile even when streaming fails.
							eva_handle = Globals.random.nextLong();
							bis = new BufferedInputStream(RemoteInputStreamClient.wrap(eva.getZipFileInputStream(zipFile, entryName, useRmiCompression, eva_handle)));

							// The directory is created only after the remote stream has opened, so
							// only when at least one entry really has to be downloaded.
							if (!cacDir.exists() &&  // Verzeichnis noch nicht vorhanden
									!cacDir.mkdirs()) {   // und nicht anlegbar
								Constants.LOGGER.warning(threadname + " - Das Dokumentencache-Verzeichnis " + cacDir.getAbsolutePath() + " konnte nicht angelegt werden");
								return null;
							}
							byte[] buffer = new byte[64 * 1024];
							bos = new BufferedOutputStream(new FileOutputStream(cacheFile));

							for (int numBytes = 0; (numBytes = bis.read(buffer)) != -1;)
							{
								if (worker != null && worker.isCancelled()) {
									// The flag makes the finally block delete the partial cache
									// file, so a later call does not take it as cached.
									incomplete = true;
									return null;
								}
								bos.write(buffer, 0, numBytes);
							}
							bos.flush();
							incomplete = false;
							cachedfiles.add(cacheFile);
							Constants.LOGGER.finer(threadname + " - Die Datei " + cacheFile.getAbsolutePath() + " wurde im Dokumentencache abgelegt");
						} finally {
							if (bos != null)  // Schreibstream auf Cachedatei schließen, unvollständige Datei löschen
								try {
									bos.close();
								} catch (IOException e) {
									Constants.LOGGER.warning(threadname + " - " + e.toString());
								} finally {
									if (incomplete && cacheFile.exists())
										if (!cacheFile.delete())
											cacheFile.deleteOnExit();
								}

							if (bis != null) // Lesestream vom Dateiserver schließen
								try {
									bis.close();
								} catch (IOException e) {
									Constants.LOGGER.warning(threadname + " - " + e.toString());
								}
							if (eva_handle != null)
								try {
									eva.closeZipFile(eva_handle);
								} catch (RemoteException e) {
									Constants.LOGGER.warning(threadname + " - " + e.toString());
								}

						}
					} else // Datei schon im Cache
					{
						cachedfiles.add(cacheFile);
					}
				} finally {
					Globals.documentCacheLock.unlock();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// After an I/O error the loop stops and the files collected so far are returned, not
			// null.
			Constants.LOGGER.warning(threadname + " - " + e.toString());
		}

		// Checked once more so that a cancel during the last entry yields null rather than a
		// partial list.
		if (worker != null && worker.isCancelled())
			return null;

		return cachedfiles;
	}

	/**
	 * Prüft, ob die Datei innerhalb des Verzeichnisses liegt.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// The separator is appended so that a sibling such as cache/1/123_x does not pass as
		// inside cache/1/12.
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
}
