package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.SwingWorker;

/**
 * Hilfsfunktionen für Dateien und Dateinamen
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * @return Die Dateiendung ohne Punkt in Großbuchstaben (z.B. "PDF"), "" ohne Endung
	 */
	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/**
	 * @param fileName Dateiname, auch mit Pfad
	 * @return Die Dateiendung ohne Punkt in Großbuchstaben (z.B. "TIF"), "" ohne Endung
	 */
	public static String getFileExtension(String fileName) {
		int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		int dot = fileName.lastIndexOf('.');
		return dot > sep ? fileName.substring(dot + 1).toUpperCase() : "";
	}

	/**
	 * @return Der Dateiname ohne Verzeichnis und ohne Endung
	 */
	public static String getFileWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * Prüft, ob der Dateiname Metadaten enthält, wie sie der Bildimport schreibt:
	 * UCI-Buchstabe_Patientennummer_Absender_Dokumentart_Datum_Beschreibung (siehe
	 * ArchivePanel.loadMetadataFromFilename).
	 */
	public static boolean isFileNameWithMetadata(File file) {
		return getFileWithoutExtension(file).matches("[^_]_[0-9]+_[^_]*_[^_]*_[^_]*_.*");
	}

	/**
	 * Kopiert eine Datei und übernimmt das Änderungsdatum. Wird der Worker abgebrochen, wird die
	 * unvollständige Kopie gelöscht.
	 *
	 * @param worker darf null sein
	 * @return true, wenn die Datei vollständig kopiert wurde
	 */
	public static boolean copyFile(File src, File dst, SwingWorker<?, ?> worker) {
		boolean ok = true;
		byte[] buffer = new byte[65536];
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			int n;
			while (ok && (n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
				ok = worker == null || !worker.isCancelled();
			}
		} catch (IOException e) {
			Constants.LOGGER.warning("Die Datei " + src + " kann nicht nach " + dst + " kopiert werden: " + e);
			ok = false;
		}
		if (!ok) {
			dst.delete();
			return false;
		}
		dst.setLastModified(src.lastModified());
		return true;
	}
}
