package de.dalredor.evaarchiv.threads;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.TrayIcon;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

/**
 * A single worker takes documents one at a time from a bounded queue filled by insertDocument and
 * archives them on the server.
 */
public class ArchiveThread extends Thread {
    public static class StatusPanel extends JPanel {
        public StatusPanel() {
            progressBar.setStringPainted(true);
            progressBar.setOpaque(true);
            updateStatus(false, "Inaktiv", Constants.COLOR_GREY);

            setLayout(new BorderLayout());
            setBorder(BorderFactory.createLoweredBevelBorder());
            add(label, BorderLayout.BEFORE_LINE_BEGINS);
            add(progressBar, BorderLayout.CENTER);
            setToolTipText("Archivierung");
        }

        /**
         * The change is posted to the event thread, so this may be called from any thread.
         */
        public final void updateStatus(boolean determinate,
                                       final String pbText,
                                       final Color color) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    progressBar.setBackground(color);
                    progressBar.setString(pbText);
                    progressBar.setIndeterminate(determinate);
                }
            });
        }

        private JLabel label = new JLabel(Icons.getSmallImageIcon("actions", "document-import"));
        private JProgressBar progressBar = new JProgressBar();
    }

    /**
     * Static and shared, so every instance reports its status on the same panel.
     */
    public static StatusPanel statusPanel = new StatusPanel();

    public ArchiveThread(int queueLen) {
        simpleThreadName = getClass().getSimpleName();
        setName(simpleThreadName);

        // The queue capacity is never below 2.
        if (queueLen < 2) {
            queueLen = 2;
        }

        toArchiveQueue = new LinkedBlockingQueue<>(queueLen);
        serverConnect = new ServerConnect(Constants.LOGGER, Globals.EIO, Globals.serverIP, Globals.serverPort1,
                120000);
        // The server is checked only once, here. If that check failed, run returns at once and
        // queued documents are never archived.
        srvIsOnline = !serverConnect.getServerString().isEmpty();
    }

    // Liefert true, solange ein Dokument archiviert wird oder noch Dokumente warten.
    public boolean isBusy() {
        return isBusy || pendingCount.get() > 0;
    }

    // Bereitet das Archivieren eines Dokuments vor,
    // stellt das Dokument in eine Warteschlange ein.
    public boolean insertDocument(Document document) {
        try {
            // Dateien ausblenden, damit diese nicht mehr in der Tabelle erscheinen.
            List<String> filesToHide = new ArrayList<>(document.getEntrys().size());
            for (DocumentEntry de1 : document.getEntrys()) {
                filesToHide.add(de1.getName());
            }
            // Files are hidden before the document is queued. run shows them again once
            // archive returns, whether it succeeded or not.
            EvaArchiv.fileTable.clearSelection();
            EvaArchiv.fileTable.addToHiddenFiles(filesToHide);

            // Waits up to one second for space in the queue. If it stays full, false is returned
            // and the files are shown again.
            boolean queued = false;
            pendingCount.incrementAndGet();
            try {
                queued = toArchiveQueue.offer(document, 1, TimeUnit.SECONDS);
            } finally {
                if (!queued) {
                    pendingCount.decrementAndGet();
                    EvaArchiv.fileTable.removeFromHiddenFiles(filesToHide);
                }
            }
            return queued;
        } catch (Exception e) {
            Constants.LOGGER.warning(simpleThreadName + " - Fehler beim Einstellen in die Dokumentwarteschlange: " + e.toString());
        }
        return false;
    }

    public void run() {
        Constants.LOGGER.fine(simpleThreadName + " - " + getState());

        // Ist der Server online?
        if (!srvIsOnline) {
            Constants.LOGGER.severe(simpleThreadName + " - Keine Verbindung zum Server");
            statusPanel.updateStatus(false, "Inaktiv", Constants.COLOR_RED);
            return;
        }

        try {
            while (!isInterrupted()) {
                Constants.LOGGER.info(simpleThreadName + " - Warten auf Dokument...");
                statusPanel.updateStatus(false, "Bereit", Constants.COLOR_GREEN);
                Document document = toArchiveQueue.take();

                // Merken der Dateien für FileTable.removeFromHiddenFiles
                List<String> filesToShow = new ArrayList<>(document.getEntrys().size());
                for (DocumentEntry de1 : document.getEntrys()) {
                    filesToShow.add(de1.getName());
                }

                // pendingCount covers queued documents and the one being archived, so isBusy()
                // stays true while the last document is being archived.
                isBusy = true;
                Constants.LOGGER.info(simpleThreadName + " - Archiviere Dokument...");
                statusPanel.updateStatus(true, "Aktiv", Constants.COLOR_YELLOW);
                final boolean result = archive(document);
                EvaArchiv.fileTable.removeFromHiddenFiles(filesToShow);
                if (!result) {
                    Constants.LOGGER.warning(simpleThreadName + " - Archivierung fehlgeschlagen");
                    final String msg = "Die Archivierung eines Dokuments\nist fehlgeschlagen!";
                    SwingUtilities.invokeLater(() -> Globals.sysTrayDisplayMessage(msg, TrayIcon.MessageType.ERROR));
                } else {
                    // Dokumente des Patienten in der DocumentTable neu auflisten.
                    SwingUtilities.invokeLater(() -> EvaArchiv.documentTable.listDocumentPat(document.getUCI() + "^" + document.getPatNumber(), null));

                    // Bei archivierten Dokumenten die Listener informieren.
                    if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
                        try {
                            Globals.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT ARCHIV UPDATE " + document.getUCI() + " " + document.getPatNumber());
                            Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIVU^" + document.getUCI() + "^" + document.getPatNumber() + "^^^" + Globals.randomId);
                        } catch (RemoteException e) {
                            Constants.LOGGER.warning(simpleThreadName + " " + e.toString());
                        }
                    }
                }
                pendingCount.decrementAndGet();
                isBusy = false;
            } // while
        } catch (InterruptedException e) {
            Constants.LOGGER.fine(simpleThreadName + " " + e.toString());
        } finally {
            // This also runs when the thread is interrupted while waiting. The shutdown request is
            // sent once, on leaving the loop. A document whose archiving ended with an exception
            // no longer counts as pending.
            if (isBusy) {
                pendingCount.decrementAndGet();
            }
            isBusy = false;
            // This is the last request, don't check the reply.
            serverConnect.sendRequest(null, Constants.CLI_REQUEST.GET_SRV_INFO, "SHUTDOWN");
            statusPanel.updateStatus(false, "Inaktiv", Constants.COLOR_GREY);
            Constants.LOGGER.info(simpleThreadName + " - TERMINATING");
        }
    }

    // Archiviert ein Dokument auf dem Server.
    // Es wird eine temporäre Archivdatei erstellt,
    // danach werden die Dateien des Dokuments lokal gelöscht.
    private boolean archive(Document document) {
        Path destinationPath = Path.of(Globals.serverShareDir.getPath(), "TMP");
        Path archiveFileName;
        int i = 0;
        // Names come from the current millisecond. On a collision it waits 5 ms and tries again,
        // and gives up after ten names that all exist.
        while (true) {
            // Dateiname lokale Archivdatei.
            archiveFileName = destinationPath.resolve(Globals.EIO + "_" + System.currentTimeMillis() + ".zip");

            Constants.LOGGER.finer(simpleThreadName + " - Erzeuge Archivdatei " + archiveFileName);

            if (!Files.exists(archiveFileName)) {
                break;
            }

            // Eigentlich sollte dies niemals vorkommen...
            if (++i > 9) {
                Constants.LOGGER.severe(simpleThreadName + " - Die Archivdatei " + archiveFileName + " kann nicht erstellt werden");
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        boolean result = true;
        int entryCount = 0;
        // Liste der Quell- und Zieldateien, damit nach dem Archivieren erst die Anforderung an den Server
        // geschickt und dann die Quelldateien gelöscht werden können.
        List<DocumentEntry> oldEntryList = document.getEntrys();
        List<DocumentEntry> newEntryList = new ArrayList<>(oldEntryList.size());

        // One ZipParameters is reused for all entries. Only the file name inside the zip changes
        // for each entry.
        ZipParameters zipParameters = new ZipParameters();

        Constants.LOGGER.fine(simpleThreadName + " - Fülle Archivdatei " + archiveFileName);

        // Die Dateien des Dokuments einzeln in die lokale Archivdatei schreiben.
        try (ZipFile zipFile = new ZipFile(archiveFileName.toString())) {
            for (DocumentEntry oldDocumentEntry : document.getEntrys()) {
                String oldEntryName = oldDocumentEntry.getName();
                entryCount++;
                // Umbenennen der Eintragsnamen: numerisch mit Erweiterung
                String newEntryName = entryCount + "." + FileUtil.getFileExtension(oldEntryName);
                try {
                    Constants.LOGGER.finer(simpleThreadName + " - Erzeuge Archiveintrag " + oldEntryName + " -> " + newEntryName);
                    zipParameters.setFileNameInZip(newEntryName);
                    zipFile.addFile(oldEntryName, zipParameters);
                    newEntryList.add(new DocumentEntry(newEntryName, oldDocumentEntry.getPages()));
                } catch (IOException e) {
                    Constants.LOGGER.severe(simpleThreadName + " - " + e.toString());
                    // The first file that cannot be added stops the loop, and the partly filled
                    // archive is deleted below.
                    result = false;
                    break;
                }
            }
        } catch (IOException e) {
            result = false;
        }

        // Keine Einträge vorhanden oder schwerer Fehler beim Archivieren.
        if (entryCount == 0 || !result) {
            Constants.LOGGER.fine(simpleThreadName + " - Lösche Archivdatei " + archiveFileName);
            try {
                Files.delete(archiveFileName);
            } catch (IOException e) {
                Constants.LOGGER.warning(simpleThreadName + " - Die Archivdatei konnte nicht gelöscht werden: " + archiveFileName);
            }
            return false;
        }

        // Daten auf dem Server ablegen
        document.setEntrys(newEntryList);
        document.setArchiveFile(archiveFileName.getFileName().toString());
        Constants.LOGGER.fine(simpleThreadName + " - Sende Archivierungsanforderung");
        Vector<String> serverReply = new Vector<>(1);
        int serverStatus = serverConnect.sendRequest(serverReply, Constants.CLI_REQUEST.SET_ARC_DOCUMENT, document.toString());
        // With any non-zero status, the local source files and the archive file in TMP are kept.
        if (serverStatus != 0) {
            Constants.LOGGER.severe(simpleThreadName + " - Serverstatus " + serverStatus);
            return false;
        }

        // Wenn die Speicherung auf dem Server erfolgreich scheint, dann alle lokalen Quelldateien
        // löschen.
        Constants.LOGGER.fine(simpleThreadName + " - Lösche Quelldateien...");
        // Sources are deleted only after the server accepted the request. A file that cannot be
        // deleted is logged and does not make the archiving fail.
        for (DocumentEntry oldDocumentEntry : oldEntryList) {
            File fileToDelete = new File(oldDocumentEntry.getName());
            Constants.LOGGER.fine(simpleThreadName + " - Lösche Datei " + fileToDelete);
            if (!fileToDelete.delete()) {
                Constants.LOGGER.warning(simpleThreadName + " - Die archivierte Datei konnte nicht gelöscht werden: " + fileToDelete.getAbsolutePath());
            }
        }
        return true;
    }

    private String simpleThreadName;
    private volatile boolean isBusy;
    private final AtomicInteger pendingCount = new AtomicInteger();
    private boolean srvIsOnline = false;
    private ServerConnect serverConnect;
    private BlockingQueue<Document> toArchiveQueue;
}
