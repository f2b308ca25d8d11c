/*
 * Background daemon at minimum priority that checks the local "cache" directory every 60 seconds
 * and trims it in two ways. If free disk space minus cache size falls below a fixed byte
 * threshold, or the cache exceeds the configured maximum, the oldest subdirectory is deleted, one
 * per pass. When a database connector is available, it compares the global delete timestamp with
 * this client's last clean timestamp; if a delete came later, it sends the local directory names
 * to the server in batches, deletes the directories the server returns while holding
 * Globals.documentCacheLock, and records the clean time. Interruption ends the loop.
 */
package de.dalredor.evaarchiv.threads;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Misc;

import java.io.File;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.DirectoryFileFilter;

// Loescht alte, lokale Verzeichnisse, wenn die Cachegroesse zu gross wird.
// Nutzt dabei Globals.documentCacheLock.
public class CleanCacheThread extends Thread {

    public CleanCacheThread() {
        setUncaughtExceptionHandler(new ThreadUncaughtExceptionHandler(Constants.LOGGER));
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        simpleThreadName = getClass().getSimpleName();
    }

    public void run() {
        Constants.LOGGER.log(Level.INFO, simpleThreadName, getState());

        File cacDir = new File("cache");
        // Wird alle 60 Sekunden geprueft.
        long waitTime = 60 * 1000;
        long used;
        long free;
        // The configured size is in units of 2^30 bytes, e.g. 5 gives 5368709120; the cast makes
        // the multiplication run in long, since 2 * 1073741824 would already overflow int.
        long maxCacheSize = (long)ConfigurationSettings.maxDocumentCacheSize(null) * 1073741824;
        long minFreeSize = 10073741824L;

        try {
            while (!isInterrupted()) {
                // Sleeping first means the first check happens one minute after start; an
                // interrupt during the sleep throws and leaves the loop.
                Thread.sleep(waitTime);
                Constants.LOGGER.log(Level.FINER, simpleThreadName, "Prüfe " + cacDir);
                if (!cacDir.exists()) {
                    // A missing cache directory also skips the database reconciliation for this
                    // pass.
                    continue;
                }

                used = FileUtils.sizeOfDirectory(cacDir);
                free = cacDir.getFreeSpace();

                // Genügend freier Speicher auf dem Datenträger?
                // Ist das Cacheverzeichnis größer als max. zulässig?
                if ((free - used) < minFreeSize ||
                        used > maxCacheSize) {
                    // Dann den ältesten Eintrag suchen und löschen.
                    File[] files = cacDir.listFiles((java.io.FileFilter) DirectoryFileFilter.DIRECTORY);
                    if (files != null && files.length > 0) {
                        // Ascending by last-modified time, so files[0] is the oldest; only one
                        // directory goes per pass, so a large excess takes several minutes to
                        // clear.
                        Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
                        File dirToDelete = files[0];
                        // tryLock skips the deletion for this pass instead of waiting while
                        // another holder has the cache lock.
                        if (Globals.documentCacheLock.tryLock()) {
                            try {
                                Constants.LOGGER.log(Level.FINE,
                                        "Cache ist voll (" + Misc.longBytesToString(used) + " > " +
                                                Misc.longBytesToString(maxCacheSize) + "), lösche " + dirToDelete);
                                FileUtils.deleteQuietly(dirToDelete);
                            } finally {
                                Globals.documentCacheLock.unlock();
                            }
                        }
                    }
                }

                if (isInterrupted()) {
                    break;
                }

                // Mit dem Delete-Flag der MUMPS-Datenbank den Inhalt abgleichen.
                // Z.B.: In ^PRM("ARCHIV","DELETE")=$H, ^PRM("ARCHIV","DELETE","<EIO>")=$H
                if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
                    continue;
                }

                String cmd;
                try {
                    // Both stored values are read in one call and joined with "^"; an undefined
                    // node yields an empty piece.
                    cmd = "W $G(^PRM(\"ARCHIV\",\"DELETE\"))_\"^\"_$G(^PRM(\"ARCHIV\",\"DELETE\",\"" + Globals.EIO + "\"))";
                    String[] result = Globals.evaConnector.executeCommand("EVA", cmd).split("\\^");

                    long lastDeleteRun = 0;
                    // An empty or missing first piece leaves lastDeleteRun at 0, which ends this
                    // pass.
                    if (result.length > 0 && !result[0].isEmpty()) {
                        lastDeleteRun = Misc.$hToDate(result[0]).getTime();
                    }
                    // Noch kein Loeschen aktiv gewesen?
                    if (lastDeleteRun < 1) {
                        continue;
                    }

                    long lastCleanRun = 0;
                    if (result.length > 1 && !result[1].isEmpty()) {
                        lastCleanRun = Misc.$hToDate(result[1]).getTime();
                    }
                    // Seit dem letzten Loeschen schon bereinigt?
                    if (lastCleanRun >= lastDeleteRun) {
                        continue;
                    }

                    File[] files = cacDir.listFiles((java.io.FileFilter) DirectoryFileFilter.DIRECTORY);
                    if (files != null && files.length > 0) {
                        Constants.LOGGER.log(Level.INFO, "Der lokale Dokumentencache wird bereinigt");
                        // Names are appended with a trailing "^"; a batch is sent once it exceeds
                        // 1000 characters or after the last directory, so 36-character names give
                        // 28 per batch (28 * 37 = 1036).
                        StringBuilder sb = new StringBuilder(1010);
                        int count = 0, deleted = 0;
                        // Die Liste der lokal vorhandenen Dokumentenverzeichnisse in Bloecken
                        // an den Server schicken; dieser liefert die Ordner, die geloescht werden koennen.
                        for (File file : files) {
                            sb.append(file.getName()).append("^");
                            count++;
                            if (count >= files.length || sb.length() > 1000) {
                                // Returning here skips writing the client stamp, so the whole
                                // clean is repeated after a restart.
                                if (isInterrupted()) {
                                    return;
                                }
                                // Serveranforderung
                                cmd = "W $$CHKDEL^ARCHIV09(\"" + sb + "\")";
                                // The reply is split on "^" into directory names under the cache
                                // directory; empty pieces are skipped below.
                                result = Globals.evaConnector.executeCommand(Globals.UCI, cmd).split("\\^");
                                // Ab hier lokal löschen.
                                if (result.length > 0) {
                                    // Unlike the size check, this waits for the lock, so deletion
                                    // proceeds once other holders release it.
                                    Globals.documentCacheLock.lock();
                                    try {
                                        for (String id : result) {
                                            if (id.isEmpty()) {
                                                continue;
                                            }
                                            File dirToDelete = new File(cacDir + "/" + id);
                                            if (dirToDelete.exists()) {
                                                FileUtils.deleteQuietly(dirToDelete);
                                                deleted++;
                                            }
                                        }
                                    } finally {
                                        Globals.documentCacheLock.unlock();
                                    }
                                }
                                // Clears the buffer so the next batch starts empty.
                                sb.setLength(0);
                            }
                        } // for
                        // Zeitpunkt der Bereinigung fuer diesen Client vermerken.
                        cmd = "S ^PRM(\"ARCHIV\",\"DELETE\",\"" + Globals.EIO + "\")=$H";
                        Globals.evaConnector.executeCommand("EVA", cmd);
                        Constants.LOGGER.log(Level.INFO, "Der lokale Dokumentencache wurde bereinigt, " + deleted + " Ordner gelöscht");
                    }
                } catch (RemoteException | MumpsExecuteException e1) {
                    // On a remote or database error the stamp is not written, so the clean is
                    // retried on the next pass.
                    Constants.LOGGER.log(Level.WARNING, e1.getLocalizedMessage(), e1);
                }
            } // while !interrupt
        } catch (InterruptedException e) {
            Constants.LOGGER.log(Level.FINE, simpleThreadName, e.getLocalizedMessage());
        } finally {
            Constants.LOGGER.log(Level.INFO, simpleThreadName, "TERMINATING");
        }
    }

    private final String simpleThreadName;
}
