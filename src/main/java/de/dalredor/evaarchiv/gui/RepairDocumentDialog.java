/*
 * A modal Swing dialog that checks the TIF entries of archived ZIP documents and repairs the ones
 * it cannot read. The repair button runs export(), which looks for an IrfanView executable and
 * starts a SwingWorker. For each document the worker reads every TIF entry from the server through
 * a remote stream and tries to decode each page. For a defective entry it copies the archive into
 * the server share's TMP directory, converts the extracted entry with IrfanView, checks the result
 * and writes it back into the copy. For documents with a replaced entry it then runs a server
 * command that takes the dry-run flag. The worker reports through property-change events that
 * propertyChange routes to labels and the bar, and done() shows the result, while exit() refuses
 * to close during a run.
 */
package de.dalredor.evaarchiv.gui;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.miginfocom.swing.MigLayout;

/**
 * Acts as its own listener for the buttons and for the worker's property events, so both
 * actionPerformed and propertyChange dispatch by comparing the event source with a field.
 */
public class RepairDocumentDialog extends JDialog implements PropertyChangeListener, ActionListener {
    
    /**
     * A null or empty list only shows an error and returns, without building or showing the
     * dialog. Otherwise initComponents makes the dialog modal, so setVisible(true) blocks the
     * caller until exit() disposes it.
     */
    public RepairDocumentDialog(List<Document> documents) {
        if ((documents == null) || (documents.isEmpty())) {
            SimpleDialog.show(Globals.evaArchiv, "Fehler", "Es wurden keine Dokumente zur Reparatur ausgewählt", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        this.documents = documents;
        initComponents();
        setVisible(true);
    }
    
    /**
     * The text pane handler of this logger is cleared at each start. Its scroll pane is shown as
     * the run log when not all defective documents could be repaired.
     */
    private MyLogger myLogger = new MyLogger("de.dalredor.evaarchiv.repair", "repair", Globals.consoleLogging, true);
    private Logger logger = myLogger.getLogger();

    /**
     * Stays empty until export() finds an IrfanView executable, and export() refuses to start a
     * run while it is empty.
     */
    private String iviewExecute = "";

    private List<Document> documents;
    
    /**
     * Null before the first run and after a confirmed cancel. exit() and the cancel button use it
     * to tell whether a run is still active.
     */
    private RepairDocumentThread repairDocumentThread;

    private JProgressBar progressBarTotal = new JProgressBar();
    
    private JPanel infoPanel = new JPanel(new MigLayout("fillx"));
    private JPanel progressPanel = new JPanel(new MigLayout("fillx"));
    private JPanel buttonPanel = new JPanel(new MigLayout("nogrid, fillx"));

    private JButton repairButton = new JButton("Reparieren", Icons.getLargeImageIcon("actions", "document-export"));
    private JButton cancelButton = new JButton("Abbrechen", Icons.getLargeImageIcon("actions", "dialog-cancel"));
    
    private JLabel noteLabel = new JLabel();
    private JLabel msgLabel = new JLabel();
    private JLabel documentsTotalLabel = new JLabel();
    private JLabel documentsToRepairLabel = new JLabel();
    private JLabel documentsRepairedLabel = new JLabel();
    private JLabel progressLabelDocument = new JLabel();
    
    /**
     * Selected by default. Its state becomes the last argument of the server command: 1 when
     * selected and 0 otherwise.
     */
    private JCheckBox dryRunCheckBox = new JCheckBox("Probelauf - Dokumente werden nicht geändert", true);

    /**
     * Requires documents to be set. Without an EVA connection it shows an error and returns before
     * any component is added.
     */
    private void initComponents() {
        logger.setLevel(Level.ALL);
        if ((Globals.evaConnector == null) || (Globals.evaConnector.getEVADirect() == null)) {
            SimpleDialog.show(this, "Netzwerkverbindung", "Es besteht keine Verbindung mit dem EVA Server.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // Chooses the singular or plural text. For example, 3 documents give "sind 3 Dokumente",
        // and a single one gives "ist 1 Dokument".
        noteLabel.setText("<html><b>Dieses Programm bitte nur zusammen mit einem<br> Mitarbeiter von der abasoft-Hotline aufrufen.<br><br>Es " + 
                (documents.size() > 1 ? "sind " + documents.size() + " Dokumente " : "ist 1 Dokument") +
                " zur Reparatur ausgewählt.<br><br>Starten Sie die Reparatur über den Knopf 'Reparieren'.</b></html");
        documentsTotalLabel.setText(Integer.toString(documents.size()));
        infoPanel.add(noteLabel, "wrap");
        infoPanel.add(dryRunCheckBox, "wrap");
        infoPanel.add(new JLabel("Gesamt:"), "split 2");
        infoPanel.add(documentsTotalLabel, "wrap");
        infoPanel.add(new JLabel("Zu reparieren:"), "split 2");
        infoPanel.add(documentsToRepairLabel, "wrap");
        infoPanel.add(new JLabel("Repariert:"), "split 2");
        infoPanel.add(documentsRepairedLabel, "wrap");
        infoPanel.add(msgLabel, "wrap");
        
        progressBarTotal.setStringPainted(true);

        // Hidden until export() starts the first run.
        progressPanel.setVisible(false);
        progressPanel.add(new JLabel("Aktuelles Dokument:"), "wrap");
        progressPanel.add(progressLabelDocument, "growx, wrap");
        progressPanel.add(new JLabel("Fortschritt:"), "wrap");
        progressPanel.add(progressBarTotal, "growx, wrap");

        repairButton.addActionListener(this);
        repairButton.setMnemonic(KeyEvent.VK_R);
        cancelButton.addActionListener(this);
        cancelButton.setMnemonic(KeyEvent.VK_C);
        buttonPanel.add(new JSeparator(), "span, growx, wrap, gapbottom 5");
        buttonPanel.add(repairButton, "sg, gapleft push");
        buttonPanel.add(cancelButton, "sg");
        
        setLayout(new BorderLayout());
        add(infoPanel, BorderLayout.PAGE_START);
        add(progressPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);
        setTitle("EVA Archiv - Dokumente reparieren");
        setModal(true);
        setIconImages(Icons.getWindowIconImages());
        // Closing goes through WindowEventListener to exit(), so the window cannot be closed while
        // a worker is running.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowEventListener());
        setResizable(false);
        getRootPane().setDefaultButton(repairButton);
        getRootPane().setBorder(Constants.EMPTY_BORDER_5);
        
        // Escape is bound for the whole focused window and, like closing the window, goes through
        // exit().
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        getRootPane().getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        });

        pack();
        setLocationRelativeTo(Globals.evaArchiv);
    }
    
    /**
     * On Windows this probes three fixed IrfanView install paths in order and keeps the first one
     * that is executable. If no path has been found, in this run or an earlier one, it shows an
     * error and starts nothing.
     */
    private void export() {
        myLogger.getTextPaneHandler().clear();
        if (Constants.OS_NAME.toUpperCase().contains("WINDOWS")) {
            if (new File("C:/Program Files (x86)/IrfanView/i_view32.exe").canExecute()) {
                iviewExecute = "C:/Program Files (x86)/IrfanView/i_view32.exe";
            } else if (new File("C:/Program Files/IrfanView/i_view32.exe").canExecute()) {
                iviewExecute = "C:/Program Files/IrfanView/i_view32.exe";
            } else if (new File("C:/Program Files/IrfanView/i_view64.exe").canExecute()) {
                iviewExecute = "C:/Program Files/IrfanView/i_view64.exe";
            }
        }
        if (iviewExecute.isEmpty()) {
            SimpleDialog.show(this, "IrfanView", "IrfanView ist nicht installiert.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // Resets the bar before the new worker starts raising it again from zero.
        progressBarTotal.setValue(0);
        progressPanel.setVisible(true);
        // The button and check-box stay disabled until the run has ended. This keeps the dry-run
        // flag, which the worker reads per document, unchanged for the whole run.
        repairButton.setEnabled(false);
        dryRunCheckBox.setEnabled(false);
        msgLabel.setText("<html>" + "Bitte warten Sie, bis die Dokumente bearbeitet wurden." + "</html");
        // Each run needs a fresh worker, because a SwingWorker executes only once. Registering
        // this dialog before execute() means no progress event from the run is missed.
        repairDocumentThread = new RepairDocumentThread();
        repairDocumentThread.addPropertyChangeListener(this);
        repairDocumentThread.execute();
    }
    
    /**
     * Closes the dialog only when no worker is stored or the stored one is done; otherwise it
     * shows an error and keeps the dialog open.
     */
    private void exit() {
        if ((repairDocumentThread != null) && (!repairDocumentThread.isDone())) {
            SimpleDialog.show(this, "", 
                    "<html>Die Dokumentreparatur ist noch nicht abgeschlossen. Zum Beenden die Reparatur bitte zuerst abbrechen.</html", 
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        myLogger.dispose();
        dispose();
    }
    
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Repair starts a run. Cancel either stops a running worker after confirmation or, if none
        // is running, closes the dialog through exit().
        if (source.equals(repairButton)) {
            export();
        } else if (source.equals(cancelButton)) {
            if ((repairDocumentThread != null) && (!repairDocumentThread.isDone())) {
                if (SimpleDialog.show(this, "Bestätigung erforderlich", "Möchten Sie die Reparatur abbrechen?", 
                        JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_OPTION, null) != JOptionPane.OK_OPTION) {
                    return;
                }
                // cancel(false) does not interrupt the worker thread. The worker checks
                // isCancelled() only at the start of each document, so the current document is
                // processed to its end. Clearing the field makes propertyChange drop later events
                // from that worker and lets a further cancel or close go straight to exit().
                repairDocumentThread.cancel(false);
                repairDocumentThread = null;
                return;
            }
            exit();
        }
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        Object newValue = e.getNewValue();
        String propertyName = e.getPropertyName();
        // Events from a worker that is no longer stored in the field, for example after a cancel,
        // fail this check and are dropped.
        if (source.equals(repairDocumentThread)) {
            switch (propertyName) {
                case "progress":
                    progressBarTotal.setValue((Integer) newValue);
                    break;
                case "file":
                    progressLabelDocument.setText((String) newValue);
                    break;
                case "repaired":
                    documentsRepairedLabel.setText((String) newValue);
                    break;
                case "torepair":
                    documentsToRepairLabel.setText((String) newValue);
                    break;
            }
        }
    }
    
    private class WindowEventListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            exit();
        }
    }
    
    /**
     * Processes the documents one after another on a background thread. The counters are atomics
     * because, after a cancel, done() can read them on the event thread while the loop is still
     * finishing a document.
     */
    private class RepairDocumentThread extends SwingWorker<Void, Void> {
        
        /**
         * Counts documents fully handled, whether they were fine, repaired or failed. It drives
         * the progress value and the count shown after a cancel.
         */
        private AtomicInteger documentsProcessed;
        /**
         * Counts documents for which the server command returned a reply starting with "0".
         */
        private AtomicInteger documentsRepaired = new AtomicInteger(0);
        /**
         * Counts documents with at least one defective TIF entry, each document once.
         */
        private AtomicInteger documentsToRepair = new AtomicInteger(0);
        /** Set when doInBackground returns; after a cancel, done() runs before that. */
        private volatile boolean finished;
        
        
        public RepairDocumentThread() {
            documentsProcessed = new AtomicInteger(0);
        }
        
        @Override
        protected Void doInBackground() {
            Process ivProcess;
            List<DocumentEntry> documentEntrys;
            boolean documentToRepair, documentRepair, isOK;
            BufferedInputStream bis;
            BufferedOutputStream bos;
            ImageInputStream iis;
            ImageReader imageReader;
            String zipFileSrcName, errorMsg;
            File zipFileDst, fileToRepair, fileRepaired;
            ZipFile zipFile;
            ZipParameters zipParameters;
            int totalProgress = 0, numPagesOld, numPagesNew, n;
            Iterator<ImageReader> imageReaders;
            Long zipFileId;
            logger.log(Level.INFO, "Bearbeite " + documents.size() + " Dokumente");
            for (Document document : documents) {
                if (isCancelled()) {
                    break;
                }
                logger.log(Level.INFO, "Bearbeite Dokument ID " + document.getDBIndex());
                // All per-document state is reset here so that the finally block below only
                // handles what this document opened.
                ivProcess = null;
                documentEntrys = document.getEntrys();
                bis = null;
                bos = null;
                iis = null;
                imageReader = null;
                // The archive lies in a subdirectory named by the document index divided by 1000
                // in integer division. For example, index 12345 gives "/12/" followed by the
                // archive file name.
                zipFileSrcName = Globals.serverEvaarc + "/" + (document.getDBIndex().intValue() / 1000) + 
                        "/" + document.getArchiveFile();
                zipFileDst = null;
                fileToRepair = null;
                fileRepaired = null;
                zipFile = null;
                zipParameters = new ZipParameters();
                // Replaced by an archive-specific message once a repair begins, so the warning
                // logged on failure names the stage that was reached.
                errorMsg = "Das Dokument " + document.getDBIndex() + " kann nicht bearbeitet werden";
                firePropertyChange("file", null, zipFileSrcName);
                documentToRepair =false;
                documentRepair = false;
                zipFileId = null;
                try {
                    for (DocumentEntry entry : documentEntrys) {
                        
                        // Only names ending in upper-case ".TIF" are checked; the match is
                        // case-sensitive, so an entry ending in ".tif" is skipped.
                        if (!entry.getName().endsWith(".TIF")) {
                            logger.log(Level.INFO, "Eintrag " + entry.getName() + " ist kein TIF, wird ausgelassen");
                            continue;
                        }
                        
                        // Each remote read gets its own random handle, which is passed again to
                        // closeZipFile once the entry has been read.
                        zipFileId = Globals.random.nextLong();
                        // Check the entry, read it completely:
                        bis = new BufferedInputStream(RemoteInputStreamClient
                                        .wrap(Globals.evaConnector.getEVADirect().getZipFileInputStream(zipFileSrcName, entry.getName(), 
                                                false, zipFileId.longValue())));
                        iis = ImageIO.createImageInputStream(bis);
                        if (iis == null) {
                            logger.log(Level.INFO, "Kein Imagereader für " + entry.getName() + ", wird ausgelassen");
                            continue;
                        }            
                        imageReaders = ImageIO.getImageReaders(iis);
                        if (!imageReaders.hasNext()) {
                            logger.log(Level.INFO, "Kein Imagereader für " + entry.getName() + ", wird ausgelassen");
                            continue;
                        }
                        imageReader = imageReaders.next();
                        // Both the entry name and the format of the first matching reader must
                        // indicate TIF before the pages are checked.
                        if (!imageReader.getFormatName().toUpperCase().contains("TIF")) {
                            logger.log(Level.INFO, "Eintrag " + entry.getName() + " ist kein TIF, wird ausgelassen");
                            continue;
                        }
                        // Random access is allowed and metadata is ignored. getNumImages(true) may
                        // scan the whole stream to count the pages.
                        imageReader.setInput(iis, false, true);
                        numPagesOld = imageReader.getNumImages(true);
                        
                        isOK= true;
                        // An entry is defective when any page fails to decode. The first failing
                        // page ends the check, so for a 5-page entry that fails at page 3 the last
                        // two pages are never read.
                        for (int i = 0; i < numPagesOld; i++) {
                            try {
                                imageReader.read(i);
                            } catch (IOException | IndexOutOfBoundsException ioe) {
                                isOK = false;
                                break;
                            }
                            
                        }

                        // The remote stream and handle are closed before any repair, because a
                        // repair reads the entry from the local archive copy, not from this
                        // stream.
                        imageReader.dispose();
                        iis.close();
                        bis.close();
                        Globals.evaConnector.getEVADirect().closeZipFile(zipFileId);
                        
                        if (isOK) {
                            logger.log(Level.INFO, "Eintrag " + entry.getName() + " ist OK, wird ausgelassen");
                            continue;
                        }
                        // The counter rises only at the first defective entry of a document, so a
                        // document with two broken entries is counted once.
                        if (!documentToRepair) {
                            documentToRepair = true;
                            documentsToRepair.getAndIncrement();
                            firePropertyChange("torepair", null, documentsToRepair.toString());
                            
                        }
                        logger.log(Level.INFO, "Eintrag " + entry.getName() + " ist defekt, wird repariert");

                        // Document needs to be repaired, copy the archive into the TMP directory of the server share:
                        zipFileDst = new File(Globals.serverShareDir + Constants.FILE_SEP + "TMP"
                                        + Constants.FILE_SEP + document.getArchiveFile());
                        if (!zipFileDst.exists()) {
                            logger.log(Level.INFO,
                                    "Kopiere " + zipFileSrcName + " nach "
                                    + Globals.serverShareDir + Constants.FILE_SEP + "TMP" + Constants.FILE_SEP);
                            bis = new BufferedInputStream(RemoteInputStreamClient
                                    .wrap(Globals.evaConnector.getEVADirect().getFileInputStream(zipFileSrcName, false)));
                            // Copies in 64 KiB blocks until read returns -1 at the end of the
                            // stream.
                            byte[] buffer = new byte[65536];
                            bos = new BufferedOutputStream(new FileOutputStream(zipFileDst));
                            while ((n = bis.read(buffer)) != -1) {
                                bos.write(buffer, 0, n);
                            }
                            bos.close();
                            bis.close();
                        }
                            
                        // Repair the defective entry:
                        errorMsg = "Das ZIP-Archiv " + zipFileDst + " kann nicht bearbeitet werden";

                        // Work files in the local tmp directory are named by document index and
                        // entry name. Deleting them first removes leftovers, so the existence
                        // checks below only see files made in this pass.
                        fileToRepair = new File("tmp/old_" + document.getDBIndex() + "_" + entry.getName());
                        fileRepaired = new File("tmp/new_" + document.getDBIndex() + "_" + entry.getName());
                        
                        fileToRepair.delete();
                        fileRepaired.delete();

                        // Opens the TMP copy with zip4j and extracts the defective entry into tmp
                        // under its old_ name.
                        zipFile = new ZipFile(zipFileDst);
                        zipFile.extractFile(entry.getName(), fileToRepair.getParent(), fileToRepair.getName());
                        if (!fileToRepair.exists()) {
                            throw new IOException("Die zu reparierende Datei " + fileToRepair.getAbsolutePath() + " fehlt");
                        }
                        // Runs IrfanView to convert the extracted file into the new_ file with the
                        // given TIF option; each path is wrapped in quotes.
                        ProcessBuilder processBuilder = new ProcessBuilder( 
                                "\"" + iviewExecute + "\"", 
                                "\"" + fileToRepair.getAbsolutePath() + "\"",
                                "/convert=\"" + fileRepaired.getAbsolutePath() + "\"",
                                "/tifc=7");
                        Map<String, String> env = processBuilder.environment();
                        env.put("TMPDIR", "tmp");
                        logger.log(Level.INFO, "Starte " + new java.io.File(iviewExecute).getAbsolutePath());
                        // Blocks until IrfanView ends. Only a positive exit code counts as failure
                        // here; a missing output file is caught by the next check.
                        ivProcess = processBuilder.start();
                        if (ivProcess.waitFor() > 0) {
                            throw new IOException("IrfanView meldet einen Fehler");
                        }
                        if (!fileRepaired.exists()) {
                            throw new IOException("Die reparierte Datei fehlt");
                        }
                        // The converted file is checked the same way as the original: a TIF reader
                        // must exist, and every page must decode.
                        bis = new BufferedInputStream(new FileInputStream(fileRepaired));
                        iis = ImageIO.createImageInputStream(bis);
                        if (iis == null) {
                            throw new IOException("Kein Imagereader für " + fileRepaired);
                        }  
                        imageReaders = ImageIO.getImageReaders(iis);
                        if (!imageReaders.hasNext()) {
                            throw new IOException("Kein Imagereader für " + fileRepaired);
                        }
                        imageReader = imageReaders.next();
                        if (!imageReader.getFormatName().toUpperCase().contains("TIF")) {
                            throw new IOException("Reparierte Datei ist kein TIF");
                        }
                        imageReader.setInput(iis, false, true);
                        numPagesNew = imageReader.getNumImages(true);

                        isOK = true;
                        for (int i = 0; i < numPagesNew; i++) {
                            try {
                                imageReader.read(i);
                            } catch (IOException | IndexOutOfBoundsException ioe) {
                                isOK = false;
                                break;
                            }
                            
                        }
                        imageReader.dispose();
                        iis.close();
                        bis.close();
                        if (!isOK) {
                            throw new IOException("Der reparierte Zip-Eintrag konnte nicht eingelesen werden");
                        }
                        // The page count must also match. An original with 4 pages converted into
                        // 3 is rejected, and this entry is not written back.
                        if (numPagesOld != numPagesNew) {
                            throw new IOException("Der reparierte Zip-Eintrag hat eine falsche Anzahl an Seiten");
                        }
                        // Adds the repaired image to the TMP copy under the original entry name.
                        // Only after this is the document marked for the server command.
                        zipParameters.setFileNameInZip(entry.getName());
                        zipFile.addFile(fileRepaired, zipParameters);
                        fileToRepair.delete();
                        fileRepaired.delete();
                        documentRepair = true;
                        
                    }
                } catch (IOException | IllegalStateException | InterruptedException e) {
                    logger.log(Level.WARNING, errorMsg, e.getMessage());
                } finally {
                    if (imageReader != null) {
                        imageReader.dispose();
                    }
                    if (iis != null) {
                        try {
                            iis.close();
                        } catch (IOException e) {}
                    }
                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {}
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {}
                    }
                    if (ivProcess != null) {
                        ivProcess.destroy();
                    }
                    if (zipFile != null) {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            logger.warning(e.toString());
                        }
                    }
                    if (zipFileId != null) {
                        try {
                            Globals.evaConnector.getEVADirect().closeZipFile(zipFileId);
                        } catch (RemoteException e) {logger.warning(e.toString());}
                    }
                    if (fileToRepair != null) {
                        fileToRepair.delete();
                    }
                    if (fileRepaired != null) {
                        fileRepaired.delete();
                    }
                }
                // Runs only when at least one entry was replaced in the TMP copy. The command
                // takes the document index and 1 for a dry run or 0 otherwise, so index 12345 in a
                // dry run gives "D RPZIPEJC^ARCHIV09(12345,1)".
                if (documentRepair) {
                    try {
                        String cmd = "D RPZIPEJC^ARCHIV09(" + document.getDBIndex() + "," 
                                + (dryRunCheckBox.isSelected() ? "1" : "0") + ")";
                        // Executed in the document's own UCI; line breaks are removed from the
                        // reply before it is logged.
                        String retVal = Globals.evaConnector.executeCommand(document.getUCI(), cmd);
                        if (retVal != null) {
                            logger.log(Level.INFO, retVal.replaceAll("\r\n", ""));
                        }
                        // Only a reply beginning with "0" counts the document as repaired; a null
                        // or any other reply leaves the counter unchanged.
                        if ((retVal != null) && (retVal.startsWith("0"))) {
                            documentsRepaired.getAndIncrement();
                            firePropertyChange("repaired", null, documentsRepaired.toString());
                            logger.log(Level.INFO, "Dokument ID " + document.getDBIndex() + " repariert");
                        }
                    } catch (MumpsExecuteException | RemoteException e) {
                        logger.log(Level.WARNING, errorMsg, e.getMessage());
                    }
                }
                // Cleanup:
                if ((zipFileDst != null) && (zipFileDst.exists())) {
                    zipFileDst.delete();
                }
                documentsProcessed.getAndIncrement();
                // Integer percentage of the documents processed; with 3 documents it goes 33, 66,
                // 100. It is set only when it grows, which keeps the value within what setProgress
                // accepts and never moves the bar backwards.
                totalProgress = documentsProcessed.get() * 100 / documents.size();
                if (totalProgress > getProgress()) {
                    setProgress(totalProgress);
                }
            }
            // done() reads this to decide whether it may re-enable the buttons itself.
            finished = true;
            // After a cancel, done() has left the buttons disabled until the document that was
            // running then is finished.
            if (isCancelled()) {
                SwingUtilities.invokeLater(() -> {
                    repairButton.setEnabled(true);
                    dryRunCheckBox.setEnabled(true);
                });
            }
            return null;
        }
        
        @Override
        protected void done() {
            try {
                get();
            } catch (CancellationException | InterruptedException e) {
            } catch (ExecutionException e) {
                String why = (e.getCause() != null) ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage();
                logger.log(Level.SEVERE, getClass().getSimpleName(), new Object[]{why});
            }
            // After a cancel, the buttons stay disabled unless the loop has already ended;
            // otherwise doInBackground re-enables them when it finishes.
            if (!isCancelled() || finished) {
                repairButton.setEnabled(true);
                dryRunCheckBox.setEnabled(true);
            }
            if (isCancelled()) {
                msgLabel.setText("");
                // Counts the documents fully processed up to the cancel; the one running then is
                // still finished afterwards.
                String msgTxt = "Der Dokumentenexport wurde nach " + documentsProcessed + " Dokumenten abgebrochen.\n";
                SimpleDialog.show(RepairDocumentDialog.this, "Information", msgTxt,
                        JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_OPTION, null);
            } else {
                String msgTxt;
                msgLabel.setText("");
                progressLabelDocument.setText("");
                setProgress(100);
                msgTxt = "<html><b>Die Dokumentenreparatur ist abgeschlossen. Es wurde";
                // Builds the German text. One document gives "Es wurde 1 Dokument", and any other
                // count, including 0, gives "Es wurden N Dokumente".
                if (documentsRepaired.get() == 1) {
                    msgTxt += " " + documentsRepaired + " Dokument";
                } else {
                    msgTxt += "n " + documentsRepaired + " Dokumente";
                }
                msgTxt += " repariert.</b></html";
                noteLabel.setText(msgTxt);
                // When fewer documents were repaired than were found defective, for example 2 of
                // 3, the progress panel is replaced by the run log so the failures can be read in
                // the dialog.
                if (documentsRepaired.get() < documentsToRepair.get()) {
                    msgTxt = "<html><b>Hinweis: Es wurden nicht alle fehlerhaften Dokumente repariert.<br>" + 
                            "Beachten Sie das Ablaufprotokoll.</b></html";
                    msgLabel.setText(msgTxt);
                    remove(progressPanel);
                    myLogger.getScrollPane().setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),"Ablaufprotokoll"));
                    add(myLogger.getScrollPane(), BorderLayout.CENTER);
                }
            }
        }
    }

}
