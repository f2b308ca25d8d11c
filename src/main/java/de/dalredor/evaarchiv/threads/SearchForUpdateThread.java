package de.dalredor.evaarchiv.threads;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Version;
import de.dalredor.evaarchiv.logging.ProtocolEntry;
import de.dalredor.evaarchiv.logging.ProtocolPane;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.UpdateFileInfo;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/**
 * SwingWorker-Thread, welcher prüft ob Updates verfügbar sind.
 */
public class SearchForUpdateThread extends SwingWorker<LinkedList<UpdateFileInfo>, ProtocolEntry>
{
	private final String simpleThreadName; // Name für Logging-Einträge
	private final LinkedList<UpdateFileInfo> updateFileList; // Gefüllte Update-Datei-Liste
	private final ProtocolPane protocolPane; // Ziel für Statusmeldungen
	private final String serverEvaext; // Basispfad des Update-Servers
	
	/**
	 * Konstruktor.
	 * 
	 * @param updateFileList Gefüllte Update-Datei-Liste
	 * @param protocolPane Ziel für Statusmeldungen
	 * @param serverEvaext Basispfad des Update-Servers
	 */
	public SearchForUpdateThread(LinkedList<UpdateFileInfo> updateFileList, ProtocolPane protocolPane, String serverEvaext) {
		// updateFileList belongs to the caller. It is only appended to in done(), on the event
		// dispatch thread, and never in the background.
		this.simpleThreadName = getClass().getSimpleName();
		this.updateFileList = updateFileList;
		this.protocolPane = protocolPane;
		this.serverEvaext = serverEvaext;
	}
	
	/**
	 * Implementierung von SwingWorker.process. 
	 * <p>
	 * Gibt die gesammelten Meldungen im Protokoll aus.
	 * </p>
	 */
	@Override
	protected void process(List<ProtocolEntry> protocolEntrys) {
		// Runs on the event dispatch thread with entries batched from publish(). Without a
		// protocolPane the entries are dropped.
		if (null != protocolPane) {
			for (final ProtocolEntry protocolEntry : protocolEntrys) {
				protocolPane.addToProtocol(protocolEntry);
			}
		}
	}

	/**
	 * Implementierung von SwingWorker.done. 
	 * <p>
	 * Befüllen der Updatefile-Liste und schließen der Progressbar
	 * </p>
	 */
	@Override
	protected void done() {
		Constants.LOGGER.fine(simpleThreadName + " " + this.getState());
		// A cancelled worker would only throw from get(), so the result is not read.
		if (this.isCancelled()) {
			if (null != protocolPane) {
				protocolPane.addToProtocol(new ProtocolEntry(Level.WARNING, "Die Suche wurde abgebrochen."));
			}
		} else {
			List<UpdateFileInfo> ufi = null;
			String msg = "Es sind keine Updates vorhanden.";
			try {
				// done() runs after doInBackground, so get() returns at once. A null result from
				// an early error return gives the same "no updates" message as an empty list.
				ufi = this.get(20, TimeUnit.MILLISECONDS); // Worker-Task beenden
			} catch (TimeoutException | InterruptedException ie) {
				Constants.LOGGER.fine(simpleThreadName + " - " + ie.toString());
			} catch (CancellationException ce) {
				// Wird geworfen wenn der Thread gecancelt wurde
			} catch (ExecutionException ee) {
				Constants.LOGGER.severe(simpleThreadName + " - " + ee.toString());
				msg = "Die Suche nach Updates ist fehlgeschlagen.";
			}

			if (null != ufi && !ufi.isEmpty()) {
				updateFileList.addAll(ufi); // Infos über die zu aktualisierenden Programme und Dateien liefern
				msg = "Es sind Updates vorhanden.";
			}
			if (null != protocolPane) {
				protocolPane.addToProtocol(new ProtocolEntry(Level.WARNING, msg));
			}
		}
		// Progress is set to 100 on every path, including cancellation, so a progress display can
		// close.
		setProgress(100);
	}
	
	/**
	 * Implementierung von SwingWorker.doInBackground. 
	 * <p>
	 * Liest Informationen der Updateserver und entscheidet, ob Updates 
	 * vorhanden sind
	 * </p>
	 */
	@Override
	protected LinkedList<UpdateFileInfo> doInBackground() { 
		Constants.LOGGER.fine(simpleThreadName + " " + this.getState());
		setProgress(0);
		publish(new ProtocolEntry(Level.INFO, "Updates werden gesucht…"));

		// Pfad zu den Dateien auf dem Update-Server
		File updateSourceDir = new File(serverEvaext + "EVAJTA");
		publish(new ProtocolEntry(Level.CONFIG, "Update-Verzeichnis: " + updateSourceDir));
		
		// Prüfen ob die verlinkte Update-Source vorhanden ist
		if (!updateSourceDir.canRead()) {
			publish(new ProtocolEntry(Level.SEVERE, "Auf das Update-Verzeichnis " + updateSourceDir + " kann nicht zugegriffen werden."));
			return null;
		}

		setProgress(10);
		
		// Versionsdatei die auf dem Update-Server liegt
		File versionInfoFileRemote = new File(updateSourceDir + "/evaarchiv.ver");
		publish(new ProtocolEntry(Level.INFO, "Lese entfernte Version-Info-Datei\n " + versionInfoFileRemote + "…"));
		// null means the file could not be read, and an empty set means it has no entries. Both
		// abort the search.
		Properties updateProperties = Misc.getProperties(versionInfoFileRemote);
		if (null == updateProperties) {
			publish(new ProtocolEntry(Level.SEVERE, "Die Version-Info-Datei konnte nicht gelesen werden."));
			return null;
		} else if (updateProperties.isEmpty()) {
			publish(new ProtocolEntry(Level.SEVERE, "Die Version-Info-Datei enthält keine verwertbaren Einträge."));
			return null;
		}

		setProgress(20);
		
		// Versionsinfo-Datei die bereits vorhanden ist
		File versionInfoFileLocal = new File("evaarchiv.ver");
		publish(new ProtocolEntry(Level.INFO, "Lese lokale Version-Info-Datei " + versionInfoFileLocal + "…"));
		Properties versionProperties = Misc.getProperties(versionInfoFileLocal);
		if (null == versionProperties) {
			versionProperties = new Properties();
		}
		// A missing local file is not an error; every section then falls back to its defaults.
		if (versionProperties.isEmpty()) {
			publish(new ProtocolEntry(Level.INFO, "Die lokale Version-Info-Datei ist nicht vorhanden."));
		}

		publish(new ProtocolEntry(Level.INFO, "Version-Infos werden ausgewertet…"));
		LinkedList<UpdateFileInfo> obsFileList = new LinkedList<>();
		LinkedList<UpdateFileInfo> updFileList = new LinkedList<>();
		// Alle Abschnitte auswerten
		for (String key : updateProperties.stringPropertyNames()) {
			// Keys without a dot name sections, whose values are read from "<section>.version",
			// ".file", ".dir" and ".directReplace". stringPropertyNames() has no defined order, so
			// sections are processed in arbitrary order.
			if (null != key && !key.isEmpty() && !key.contains(".")) {	// Schlüssel mit Punkt sind Einträge eines Abschnitts
				// Adds 10 per section while below 80. Starting at 20, the sixth section reaches
				// 80, and further sections leave it there.
				int progress = getProgress();
				if (progress < 80) {
					progress += 10;
					setProgress(progress);
				}
				
				String updateVersionString = updateProperties.getProperty(key + ".version", "");
				String updateFile = updateProperties.getProperty(key + ".file", "");
				
				// Keine Update-Version-Info: Alles weitere macht keinen Sinn - Fehlenden Abschnitt melden und weitermachen
				if (updateVersionString.isEmpty()) {
					publish(new ProtocolEntry(Level.WARNING, " - Abschnitt " + key + ":"));
					publish(new ProtocolEntry(Level.WARNING, "   Keine Version-Info vorhanden."));
					continue;
				} 

				// Keine lokale Version-Info dann auf "0.0.0" zurückfallen
				String localVersionString = versionProperties.getProperty(key + ".version", "0.0.0");
				String localFile = versionProperties.getProperty(key + ".file", "");

				if (key.equals("EVAArchiv")) {
					localVersionString = Version.getVersion();
				} else if(key.equals("EVAArchivJre")) {
					// Removes "0_" from the JVM version, e.g. "1.8.0_292" becomes "1.8.292".
					// Versions without "0_", such as "17.0.2", stay unchanged.
					localVersionString = System.getProperty("java.version").replace("0_", "");
				}

				// Keine Info über den Dateinamen des Updates: Alles weitere macht keinen Sinn - Fehler melden und weitermachen
				if(updateFile.isEmpty()) {
					publish(new ProtocolEntry(Level.WARNING, " - Abschnitt " + key + ":"));
					publish(new ProtocolEntry(Level.WARNING, "   Keine Updatedatei-Info vorhanden."));
					continue;
				}
								
				de.dalredor.evaarchiv.util.Version localVersion = new de.dalredor.evaarchiv.util.Version(localVersionString);
				de.dalredor.evaarchiv.util.Version updateVersion = new de.dalredor.evaarchiv.util.Version(updateVersionString);
				
				String protocolEntry = "   Update-Datei " + updateFile + "  Version " + updateVersionString + "\n   Lokale Datei " + localFile + "  Version " + localVersionString;
				// compareTo(...) < 1 means the update version is at most the local one, so no
				// entry is added.
				if(updateVersion.compareTo(localVersion) < 1) {	// Lokal vorhandene Version ist größer gleich Update-Version
					if(Constants.LOGGER.isLoggable(Level.CONFIG)) {
						publish(new ProtocolEntry(Level.CONFIG, " - Abschnitt " + key + ":"));
						publish(new ProtocolEntry(Level.CONFIG, protocolEntry));
						publish(new ProtocolEntry(Level.CONFIG, "   -> Kein Update vorhanden."));
					}
				} else {	// Lokal vorhandene Version ist kleiner Update-Version
					publish(new ProtocolEntry(Level.CONFIG, " - Abschnitt " + key + ":"));
					publish(new ProtocolEntry(Level.CONFIG, protocolEntry));
					publish(new ProtocolEntry(Level.WARNING, "   -> Update auf Version " + updateVersionString + " verfügbar."));
					
					String updateDir = updateProperties.getProperty(key + ".dir", "");
					// Boolean.valueOf(String) is true only for "true", ignoring case; a missing or
					// other value means false.
					Boolean directOverride = Boolean.valueOf(updateProperties.getProperty(key + ".directReplace", "false"));

					// The source file is resolved inside the EVAJTA directory. The target is the
					// section's "dir" value, which is empty if not set.
					updFileList.add(new UpdateFileInfo(new File(updateSourceDir + "/" + updateFile), new File(updateDir), directOverride, Boolean.valueOf(false)));
				}
			}
		}
		
		// Beim herunterladen immer auch die EVAArchiv-Version-Info-Datei mit laden
		if(!updFileList.isEmpty()) {
			updFileList.add(new UpdateFileInfo(versionInfoFileRemote, new File(System.getProperty("user.dir")), Boolean.valueOf(false), Boolean.valueOf(false)));
			updFileList.addAll(obsFileList);
		}
		// Returns an empty list, never null, once the version files were read; done() treats both
		// alike.
		return updFileList;
	}
}
