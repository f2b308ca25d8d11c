/*
 * Shows a modal dialog that copies archived documents from the server into a local folder, and can
 * also write index files and pack everything into a ZIP, with or without a password. The
 * constructors build the widgets in initComponents; export() is started by the Export button, or
 * by windowOpened in automatic mode, and checks the folder and the server connection before it
 * runs ExportDocumentThread on a shared executor. The worker downloads each archive, extracts it
 * into patient and document folders, can regenerate PDFs through server commands, then builds
 * indexes, zips and deletes the temporary folders. It reports progress as named property-change
 * events, which propertyChange maps onto labels and bars. The outcomes are stored in exportResult,
 * exportIndexCreationResult and exportZIPCreationResult, which the getters return once the modal
 * dialog has closed.
 */
package de.dalredor.evaarchiv.gui;

import com.healthmarketscience.rmiio.RemoteInputStreamClient;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.logging.MyLogger;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.MRUCache;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.Misc.ExportIndexCreationResult;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.io.FileUtils;

/**
 * Dialog zum Export von Dokumenten in einen Dateiordner
 *
 */
public class ExportDocumentDialog extends JDialog implements PropertyChangeListener, ActionListener, ItemListener, DocumentListener, MouseListener {
    /**
     * HTML_CHECK is the check mark that propertyChange and done() append to a finished stage in
     * exportDirProgressLabel; HTML_ARROW separates the three stage names in that label.
     */
    private final String HTML_CHECK = "<font color='green'><b>\u2713</b></font>";
    private final String HTML_ARROW = "&rarr;";
    /**
     * Spacing scales with the global font size percentage and is truncated to int. For example, at
     * 150 percent inset30 becomes 45, inset10 becomes 15 and inset5 becomes 7 (7.5 cut down).
     */
    private final int inset30 = (int) (30.0 * Globals.fontSizeInPercent/100.0);
    private final int inset15 = (int) (15.0 * Globals.fontSizeInPercent/100.0);
    private final int inset10 = (int) (10.0 * Globals.fontSizeInPercent/100.0);
    private final int inset8 = (int) (8.0 * Globals.fontSizeInPercent/100.0);
    private final int inset5 = (int) (5.0 * Globals.fontSizeInPercent/100.0);
    private final int inset2 = (int) (3.0 * Globals.fontSizeInPercent/100.0);

    /**
     * Erzeugt den Exportdialog für die übergebenen Dokumente und zeigt ihn zentriert zum Hauptfenster an.
     * @param documents Eine Liste mit den zu exportierenden Dokumenten.
     * @param checkPatientPassword Wenn <code>true</code>, dann dürfen keine Dokumente von passwortgeschützten Patienten exportiert werden.
     */
    public ExportDocumentDialog(List<Document> documents, boolean checkPatientPassword) {
        // With no documents the constructor returns before initComponents, so the dialog is never
        // shown and the result getters keep reporting NOT_SET.
        if (documents==null || documents.isEmpty()) {
            SimpleDialog.show(Globals.evaArchiv,"Fehler","Es wurden keine Dokumente zum Export ausgewählt",JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION,null);
            return;
        }
        this.documents = documents;
        this.checkPatientPassword =checkPatientPassword;
        // The wait cursor covers initComponents, which reads the recent-folder preferences and
        // builds the whole layout before the dialog appears.
        Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        initComponents();
        Globals.evaArchiv.setCursor(Cursor.getDefaultCursor());
        // initComponents makes the dialog modal, so this call blocks until exit() disposes the
        // dialog; the caller can read the result getters as soon as the constructor returns.
        setVisible(true);
    }

    /**
     * Führt einen automatischen Export der im Konstruktor übergebenen Dokumente aus.<br>
     * Es wird das übergebene Exportverzeichnis benutzt und der Exportdialog sofort nach
     * der Kopieraktion beendet.
     * @param documents Eine Liste mit den zu exportierenden Dokumenten.
     * @param checkPatientPassword Wenn <code>true</code>, dann dürfen keine Dokumente von passwortgeschützten Patienten exportiert werden.
     * @param exportDir Das Verzeichnis, in das die exportierten Daten kopiert werden sollen.
     */
    public ExportDocumentDialog(List<Document> documents, boolean checkPatientPassword, File exportDir) {
        super(Globals.evaArchiv);
        if (documents==null || documents.isEmpty()) {
            SimpleDialog.show(Globals.evaArchiv,"Fehler","Es wurden keine Dokumente zum Export ausgewählt",JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION,null);
            return;
        }
        this.documents = documents;
        this.checkPatientPassword =checkPatientPassword;
        // initComponents replaces exportDir with the first recent folder. Adding and selecting the
        // given folder afterwards sends it through actionPerformed, which makes it the current
        // exportDir again.
        this.exportDir = exportDir;

        this.automaticExport = true;
        initComponents();
        exportDirComboBox.addItem(exportDir);
        exportDirComboBox.setSelectedItem(exportDir);

        // Because setVisible blocks on the modal dialog, the export is started from windowOpened,
        // which fires once when the dialog is first shown; export() then runs with the dialog as
        // the parent of its message boxes.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                export();
            }
        });
        setVisible(true);
    }

    /**
     * Liefert das Ergebnis des Dokumentexports.
     * @return das Ergebnis des Dokumentexports
     */
    public ExportResult getExportResult() {
        // Returns NOT_SET until the worker or its done() callback writes a value; read it only
        // after the dialog has closed.
        return exportResult;
    }

    /**
     * Liefert das Ergebnis der Erstellung der Index-Datei (falls im Formular gefordert).
     * @return das Ergebnis der Erstellung der Index-Datei
     */
    public ExportIndexCreationResult getExportIndexCreationResult() {
        return exportIndexCreationResult;
    }

    /**
     * Liefert das Ergebnis der Erstellung des ZIP-Archivs (falls gefordert).
     * @return das Ergebnis der Erstellung des ZIP-Archivs
     */
    public ExportZIPCreationResult getExportZIPCreationResult() {
        return exportZIPCreationResult;
    }


    /**
     * Caches patients fetched from the server under the key "uci number", so a patient with
     * several documents is requested only once per dialog.
     */
    private HashMap<String,Patient> patientHash = new HashMap<>();
    private ServerConnect serverConnect;
    /**
     * The logger's text pane is added to the dialog as "Ablaufprotokoll" after a cancel or an
     * incomplete export, so the user sees what was logged during the run.
     */
    private MyLogger myLogger = new MyLogger("de.dalredor.evaarchiv.export","export",false,true);
    private Logger logger = myLogger.getLogger();
    private List<Document> documents;
    private boolean checkPatientPassword;

    private File exportDir;
    /**
     * Holds at most 5 recent export folders, keyed by absolute path; it is loaded from and saved
     * to the preferences keys export_dir_mru_0 and upwards.
     */
    private MRUCache<String,File> exportDirMRU = new MRUCache<>(5);
    private ExportDocumentThread exportDocumentThread;
    private JPanel exportDirPanel = new JPanel(new BorderLayout(5,5)),
            buttonPanel = new JPanel();
    private JButton
            exportButton = new JButton("Exportieren",Icons.getLargeImageIcon("actions","document-export")),
            cancelButton = new JButton("Abbrechen",Icons.getLargeImageIcon("actions","dialog-cancel"));
    private JComboBox<File> exportDirComboBox = new JComboBox<>();
    private ComboBoxRenderer comboBoxRenderer = new ComboBoxRenderer();

    private JLabel exportNoteLabel = new JLabel();

    private JPanel
            exportDirOptionsPanel = new JPanel();

    private JCheckBox exportDirCheckboxCreateIndex = new JCheckBox(),
            exportDirCheckboxZIP = new JCheckBox();

    private JPanel exportDirZIPPasswordPanel = new JPanel();
    private JCheckBox exportDirCheckboxZIPPassword = new JCheckBox();
    private JPasswordField exportDirPasswordFieldZIP = new JPasswordField();
    private JButton exportDirShowZIPPasswordButton = new JButton(Icons.getSmallImageIcon("actions","edit-find"));

    private JPanel exportDirProgressPanel = new JPanel();
    private JLabel exportDirProgressLabel = new JLabel(),
            exportDirDocumentProgressLabel = new JLabel("Dokumentfortschritt:");
    private JProgressBar exportDirDocumentProgressBar = new JProgressBar();

    private JLabel exportDirTotalProgressLabel = new JLabel("Gesamtfortschritt:");
    private JProgressBar exportDirTotalProgressBar = new JProgressBar();

    private JLabel msgLabel = new JLabel(),
            progressLabelFile = new JLabel(),
            exportDirLabel = new JLabel("Exportordner:");

    private JButton exportDirBrowseButton = new JButton();

    private ImageIcon folderIcon = Icons.getSmallImageIcon("places","mail-folder-inbox");

    /**
     * Set in itemStateChanged when the index checkbox is ticked, and passed to
     * Misc.createExportIndexFile by the worker; null means no stamp was chosen.
     */
    private FormStampDialog.FormStamp exportFormStamp = null;

    /**
     * Passed to the worker as its initial ZIP target; when it is null, the worker builds a dated
     * name inside the export folder.
     */
    private File targetZIPFile;

    /**
     * Remembers whether the password field was enabled while the show-password button is held, so
     * mouseReleased can restore that state.
     */
    private boolean zipPasswordFieldEnabled;
    private boolean automaticExport = false;

    /**
     * All three results start at NOT_SET and are written from the worker thread in doInBackground
     * and from done() on the event thread.
     */
    private ExportResult exportResult = ExportResult.NOT_SET;
    private ExportIndexCreationResult exportIndexCreationResult = ExportIndexCreationResult.NOT_SET;
    private ExportZIPCreationResult exportZIPCreationResult = ExportZIPCreationResult.NOT_SET;

    /**
     * Initialisiert die Komponenten des Exportdateiordnerdialogs.
     */
    private void initComponents() {
        myLogger.setLevel(Constants.LOGGER.getLevel());
        // Reads export_dir_mru_0, _1 and so on until a key is empty. Folders that no longer exist
        // are skipped without ending the loop. Example: _0="/a", _1="/gone", _2="" adds only /a
        // and stops at _2.
        int i = 0;
        String dir = Constants.USER_PREFS.get("export_dir_mru_" + i, "");
        while (!dir.isEmpty()) {
            File file = new File(dir);
            if (file.exists())
                exportDirMRU.put(file.getAbsolutePath(), file);
            dir = Constants.USER_PREFS.get("export_dir_mru_" + (++i), "");
        }
        // If no stored folder survived, the user's home directory becomes the single entry, so the
        // combo box and exportDir are never empty.
        if (exportDirMRU.getFirst() == null) {
            dir = System.getProperty("user.home");
            exportDirMRU.put(dir, new File(dir));
        }
        // The combo box is filled in the order given by keyList(false), and the cache's first
        // entry is preselected as the current export folder.
        for (String key : exportDirMRU.keyList(false))
            exportDirComboBox.addItem(exportDirMRU.get(key));
        exportDir = exportDirMRU.getFirst();
        exportDirComboBox.setSelectedItem(exportDir);

        // Builds the note with the right number. With 3 documents it reads "Es sind 3 Dokumente
        // zum Export ausgewählt."; with one it reads "Es ist 1 Dokument ...".
        exportNoteLabel.setText("<html><b>Es " +
                ((documents.size()>1)?("sind "+documents.size()+" Dokumente "):"ist 1 Dokument") +
                " zum Export ausgewählt.<br>" +
                "Wählen Sie einen Ordner aus und starten Sie anschließend den Export über den Knopf 'Exportieren'.</b></html");

        exportDirLabel.setDisplayedMnemonic(KeyEvent.VK_O);
        exportDirLabel.setLabelFor(exportDirComboBox);
        exportDirLabel.setIcon(Icons.getLargeImageIcon("places","mail-folder-outbox"));

        exportDirComboBox.setRenderer(comboBoxRenderer);
        exportDirComboBox.setToolTipText("Dateiordner für den Dokumentexport");
        exportDirComboBox.setMaximumRowCount(10);
        exportDirComboBox.addActionListener(this);
        // The chooser opens at the current folder and accepts directories only. Cancelling changes
        // nothing. A chosen folder is added and selected, which fires actionPerformed and records
        // it in the recent-folder cache.
        exportDirBrowseButton.setAction(new AbstractActions.AbstractBrowseFolderAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fileChooser = new JFileChooser(exportDir);
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fileChooser.setAcceptAllFileFilterUsed(false);
                fileChooser.setDialogTitle(Globals.getWindowTitle() + "- Exportverzeichnis auswählen");
                if (fileChooser.showOpenDialog(exportDirBrowseButton) != JFileChooser.APPROVE_OPTION)
                    return;
                exportDir = fileChooser.getSelectedFile();
                exportDirComboBox.addItem(exportDir);
                exportDirComboBox.setSelectedItem(exportDir);
            }
        });
        // Zip and delete stages start greyed. propertyChange and done() later bold and tick the
        // stages by replacing text in this label, so the words Exportieren, Zippen and "Temporäre
        // Verzeichnisse löschen" must stay exactly as written.
        exportDirProgressLabel.setText("<html>Exportieren <font color='#8e8f91'>"+ HTML_ARROW +" Zippen "+ HTML_ARROW +" Temporäre Verzeichnisse löschen</font></html>");
        // Same font family and style as the label's default, enlarged by 2 points so the stage
        // line stands out above the progress bars.
        Font progressLabelLabelFont = new Font(exportDirProgressLabel.getFont().getFamily(),exportDirProgressLabel.getFont().getStyle(),exportDirProgressLabel.getFont().getSize()+2);
        exportDirProgressLabel.setFont(progressLabelLabelFont);
        exportDirProgressLabel.setHorizontalTextPosition(SwingConstants.CENTER);

        exportDirCheckboxCreateIndex.setText("Index-Datei erstellen");
        exportDirCheckboxZIP.setText("Exportierte Dokumente zippen");
        exportDirCheckboxZIPPassword.setText("Passwort benutzen:");
        exportDirPasswordFieldZIP.setToolTipText("ZIP-Passwort für die Zieldatei");
        exportDirShowZIPPasswordButton.setToolTipText("Passwort anzeigen");

        exportDirDocumentProgressBar.setToolTipText("Fortschritt des Dokuments");
        exportDirTotalProgressBar.setToolTipText("Gesamtfortschritt");

        exportDirCheckboxCreateIndex.setMnemonic('i');
        exportDirCheckboxZIP.setMnemonic('z');
        exportDirCheckboxZIPPassword.setMnemonic('p');

        exportDirCheckboxCreateIndex.addItemListener(this);
        exportDirCheckboxZIP.addItemListener(this);
        exportDirCheckboxZIPPassword.addItemListener(this);
        // A DocumentEvent carries the document, not the component, so the field is stored as the
        // "source" property and textChanged uses it to recognise the password field.
        exportDirPasswordFieldZIP.getDocument().putProperty("source",exportDirPasswordFieldZIP);
        exportDirPasswordFieldZIP.getDocument().addDocumentListener(this);
        exportDirShowZIPPasswordButton.addMouseListener(this);

        // The password widgets start disabled; itemStateChanged enables them in a cascade once the
        // ZIP checkbox is ticked.
        exportDirCheckboxZIPPassword.setEnabled(false);
        exportDirPasswordFieldZIP.setEnabled(false);
        exportDirShowZIPPasswordButton.setEnabled(false);

        Icons.setComponentSizeVariant(exportDirCheckboxCreateIndex);
        Icons.setComponentSizeVariant(exportDirCheckboxZIP);

        exportDirPanel.setLayout(new GridBagLayout());
        // createGBC takes a negative width to mean "span that many columns and stretch
        // horizontally"; here -3 lets the note span the label, combo and browse columns.
        exportDirPanel.add(exportNoteLabel, createGBC(0, 0, -3, new Insets(0,0,inset10,0)));
        exportDirPanel.add(exportDirLabel, createGBC(0,1,1, new Insets(0,0,inset10,inset5)));
        exportDirPanel.add(exportDirComboBox, createGBC(1,1,-1, new Insets(0,0,inset10,inset5)));
        exportDirPanel.add(exportDirBrowseButton, createGBC(2,1,1, new Insets(0,0,inset10,0)));

        exportDirPanel.add(exportDirCheckboxCreateIndex, createGBC(1,2,-1, new Insets(0,0,inset10,0)));
        exportDirPanel.add(exportDirCheckboxZIP, createGBC(1,3,-1, new Insets(0,0,inset2,0)));

        exportDirPanel.add(exportDirZIPPasswordPanel, createGBC(1,4,-1, new Insets(0,0,0,0)));
        exportDirZIPPasswordPanel.setLayout(new GridBagLayout());
        exportDirZIPPasswordPanel.add(exportDirCheckboxZIPPassword, createGBC(0,0,1, new Insets(0,inset30,0,inset5)));
        exportDirZIPPasswordPanel.add(exportDirPasswordFieldZIP, createGBC(1,0,-1, new Insets(0,0,0,inset5)));
        exportDirZIPPasswordPanel.add(exportDirShowZIPPasswordButton, createGBC(2,0,1, new Insets(0,0,0,0)));

        exportDirProgressPanel.setLayout(new GridBagLayout());
        exportDirProgressPanel.add(exportDirProgressLabel,createGBC(0,0,-1, new Insets(0,inset30,inset15,0)));
        exportDirProgressPanel.add(exportDirDocumentProgressLabel, createGBC(0, 1, -1, new Insets(0,0,inset2,0)));
        exportDirProgressPanel.add(exportDirDocumentProgressBar, createGBC(0, 2, -1, new Insets(0,0,inset10,0)));
        exportDirProgressPanel.add(exportDirTotalProgressLabel,createGBC(0,3,-1, new Insets(0,0,inset2,0)));
        exportDirProgressPanel.add(exportDirTotalProgressBar,createGBC(0,4,-1, new Insets(0,0,0,0)));

        buttonPanel.setLayout(new GridBagLayout());
        buttonPanel.add(new JSeparator(), createGBC(0,0,-3, new Insets(0,0,inset5,0)));
        // The empty panel has weight 1 and so takes the spare width, which pushes the Export and
        // Cancel buttons to the right edge.
        buttonPanel.add(new JPanel(),createGBC(0,1,-1, new Insets(0,0,0,0)));
        buttonPanel.add(exportButton,createGBC(1,1, 1, new Insets(0,0,0,inset5)));
        buttonPanel.add(cancelButton,createGBC(2,1, 1, new Insets(0,0,0,0)));
        exportButton.addActionListener(this);
        exportButton.setMnemonic(KeyEvent.VK_X);
        cancelButton.addActionListener(this);
        cancelButton.setMnemonic(KeyEvent.VK_C);

        setLayout(new GridBagLayout());
        add(exportDirPanel,createGBC(0,0,-1, new Insets(inset8,inset8,inset10,inset8)));
        add(exportDirOptionsPanel,createGBC(0,1,-1, new Insets(0,inset8,inset15,inset8)));
        add(exportDirProgressPanel,createGBC(0,2,-1, new Insets(0,inset8,inset10,inset8)));
        add(buttonPanel,createGBC(0,3,-1, new Insets(0,inset8,inset8,inset8)));

        setTitle(Globals.getWindowTitle() + " - Dokumente exportieren");
        setModal(true);
        setIconImages(Icons.getWindowIconImages());
        // Closing the window does nothing by itself and goes through WindowEventListener to
        // exit(), which can refuse while an export is running.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowEventListener());
        setResizable(false);
        // Enter starts the export; Escape is mapped to exit() below, which follows the same rules
        // as the close button.
        getRootPane().setDefaultButton(exportButton);

        @SuppressWarnings("serial")
        AbstractAction escAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                exit();
            }
        };
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        getRootPane().getActionMap().put("ESC", escAction);
        pack();
        setLocationRelativeTo(Globals.evaArchiv);
    }

    private boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve "..", "." and symbolic links before the comparison.
        // Path.startsWith compares whole name elements, so /exp/ab is not inside /exp/a, and an
        // entry "../x" resolves outside and gives false. Canonicalisation can throw IOException,
        // which the worker handles per document.
        return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
    }

    private GridBagConstraints createGBC(int gridx, int gridy, int gridwidth, Insets insets) {
        // A negative gridwidth is turned positive and also gives weight 1 and horizontal fill.
        // Example: -1 gives a one-column cell that stretches, while 1 gives a fixed-width cell.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx=gridx;
        gbc.gridy=gridy;
        if (gridwidth<0) {
            gbc.gridwidth = -gridwidth;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
        }
        else
            gbc.gridwidth = gridwidth;
        gbc.insets = insets;
        return gbc;
    }

    /**
     * Startet den Dokumentenexport im Hintergrund.
     */
    private void export() {
        // The folder must exist, be a directory and be writable. In automatic mode the dialog
        // closes straight away, and exportResult stays NOT_SET.
        if (exportDir==null || !exportDir.isDirectory() || !exportDir.canWrite()) {
            SimpleDialog.show(this, "", "<html>Kein Zugriff auf den Exportordner  <b>" + exportDir + "</b>.</html", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            if (automaticExport)
                exit();
            return;
        }
        // listFiles returns null on an I/O error, and in that case the not-empty warning is
        // skipped and the export goes ahead.
        File[] fileList = exportDir.listFiles();
        if (fileList != null && fileList.length > 0 && SimpleDialog.show(this, "Warnung - Ordner nicht leer", "<html>Der Ordner  <b>" + exportDir + "</b>  ist nicht leer.<br>Möchten Sie trotzdem in diesen Ordner exportieren?</html", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
            if (automaticExport)
                exit();
            return;
        }

        // A new connection is opened for every export run; an empty server string is taken to mean
        // there is no connection, and done() later sends it the shutdown request.
        serverConnect = new ServerConnect(logger,Globals.EIO,Globals.serverIP,Globals.serverPort1,1000);
        if (serverConnect.getServerString().isEmpty()) {
            SimpleDialog.show(this,"Netzwerkverbindung","Es besteht keine Verbindung mit dem EVA Server.",JOptionPane.ERROR_MESSAGE,JOptionPane.DEFAULT_OPTION,null);
            if (automaticExport)
                exit();
            return;
        }

        // Clears the log of an earlier cancelled run, so the log pane shows only messages from
        // this run.
        myLogger.getTextPaneHandler().clear();
        exportDirComboBox.setEnabled(false);
        exportDirBrowseButton.setEnabled(false);
        exportDirCheckboxCreateIndex.setEnabled(false);
        exportDirCheckboxZIP.setEnabled(false);
        exportDirCheckboxZIPPassword.setEnabled(false);
        exportDirPasswordFieldZIP.setEnabled(false);
        // The Export button is hidden rather than disabled; done() shows it again after a cancel,
        // while on completion it stays hidden and Cancel becomes Close.
        exportButton.setVisible(false);
        String msg = "<html>Bitte warten Sie, bis " + ((documents.size()>1)?"die Dokumente":"das Dokument") + " in den Ordner  <b>" + exportDir.getAbsolutePath() + "</b>  kopiert wurde" + ((documents.size()>1)?"n":"") +".</html";
        msgLabel.setText(msg);
        cancelButton.requestFocusInWindow();

        // The ZIP choice and the password are copied when the worker is created. The worker still
        // reads the index and ZIP checkboxes again later, which are disabled above so they cannot
        // change meanwhile.
        exportDocumentThread = new ExportDocumentThread(documents, checkPatientPassword, exportDirCheckboxZIP.isSelected(),targetZIPFile,new String(exportDirPasswordFieldZIP.getPassword()));
        exportDocumentThread.addPropertyChangeListener(this);
        // The worker runs on the shared SwingWorker executor; its property changes arrive in
        // propertyChange on the event thread.
        Constants.SW_EXECUTOR.execute(exportDocumentThread);
    }

    /**
     * Schließt den Dialog und speichert die zuletzt benutzten Exportordner.
     */
    private void exit() {
        // Closing is refused while a worker exists and has not finished; the user has to cancel it
        // first with the Cancel button.
        if (exportDocumentThread!=null && !exportDocumentThread.isDone()) {
            SimpleDialog.show(this, "", "<html>Der Dokumentexport ist noch nicht abgeschlossen. Zum Beenden den Export bitte zuerst abbrechen.</html", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        if (!automaticExport) {
            // Writes the recent folders to keys 0 upwards and then removes the higher keys up to
            // 5. Example: with 3 folders, keys _0 to _2 are written, i ends at 3, and the do-while
            // removes _3, _4 and _5.
            int i = 0;
            for (String key : exportDirMRU.keyList(true))
                Constants.USER_PREFS.put("export_dir_mru_" + (i++), key);
            do
                Constants.USER_PREFS.remove("export_dir_mru_" + i);
            while (++i<6);
        }
        // The logger's resources are released before the dialog itself is disposed, which also
        // ends the blocking setVisible call in the constructor.
        myLogger.dispose();
        dispose();
    }

    /**
     * Wird von exportDirComboBox, exportButton und cancelButton geliefert.
     * @param e
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source.equals(exportDirComboBox)) {
            // Every combo selection, including the ones made in code, updates exportDir; only in
            // manual mode is the folder also moved into the recent-folder cache.
            exportDir = (File) exportDirComboBox.getSelectedItem();
            if (!automaticExport)
                exportDirMRU.put(exportDir.getAbsolutePath(), exportDir);
            return;
        }
        if (source.equals(exportButton)) {
            export();
            return;
        }
        if (source.equals(cancelButton)) {
            // With no worker, or a finished one, Cancel simply closes. During an export it asks
            // for confirmation first; OK_OPTION and YES_OPTION share the same value in
            // JOptionPane.
            if (exportDocumentThread==null || exportDocumentThread.isDone()) {
                exit();
                return;
            }
            if (SimpleDialog.show(this, "Bestätigung erforderlich", "Möchten Sie den Export abbrechen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.OK_OPTION)
                return;
            // cancel(false) does not interrupt the thread; the worker stops at its next
            // isCancelled() check. Clearing the field makes propertyChange ignore the worker's
            // later events, but its done() still runs.
            exportDocumentThread.cancel(false);
            exportDocumentThread = null;
        }
    }

    /**
     * Wird von exportDocumentThread geliefert.
     * @param e
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        Object newValue = e.getNewValue();
        String propertyName = e.getPropertyName();
        // Only events from the current worker are handled; SwingWorker's own "state" and
        // "progress" events fall through the switch without effect.
        if (source.equals(exportDocumentThread)) {
            switch (propertyName) {
                case "DOCUMENT PROGRESS MAX":
                    // The worker sends maxima as Integer values, which are unboxed here. Each new
                    // maximum resets its bar to zero.
                    exportDirDocumentProgressBar.setMaximum((int) newValue);
                    exportDirDocumentProgressBar.setValue(0);
                    break;
                case "DOCUMENT PROGRESS":
                    // Each processed or skipped zip entry sends one DOCUMENT PROGRESS event, so
                    // the bar counts entries against the maximum given by DOCUMENT PROGRESS MAX.
                    exportDirDocumentProgressBar.setValue(exportDirDocumentProgressBar.getValue()+1);
                    break;
                case "EXPORT DOCUMENT":
                    // A new document resets the document bar to 0 of 1 until DOCUMENT PROGRESS MAX
                    // arrives with its entry count.
                    exportDirDocumentProgressLabel.setText("Exportiere: " + newValue);
                    exportDirDocumentProgressBar.setMaximum(1);
                    exportDirDocumentProgressBar.setValue(0);
                    break;
                case "ZIP DOCUMENT":
                    exportDirDocumentProgressLabel.setText("Zippe: " + newValue);
                    break;
                case "DELETE DOCUMENT":
                    exportDirDocumentProgressLabel.setText("Lösche: " + newValue);
                    break;
                case "TOTAL PROGRESS MAX":
                    exportDirTotalProgressBar.setMaximum((int) newValue);
                    exportDirTotalProgressBar.setValue(0);
                    break;
                case "TOTAL PROGRESS":
                    // A null value advances the bar by one; a number advances it by that amount.
                    // Example: a skipped document in ZIP mode sends 3 and so covers its whole
                    // share at once.
                    exportDirTotalProgressBar.setValue(exportDirTotalProgressBar.getValue()+((newValue==null)?1:((int)newValue)));
                    break;
                case "TOTAL PROGRESS EXPORT":
                    // Each stage event rewrites the label by replacing text that the previous
                    // stage left behind, so these events have to arrive in the order export, zip,
                    // delete.
                    exportDirProgressLabel.setText(exportDirProgressLabel.getText().replace("Exportieren","<b>Exportieren</b>"));
                    break;
                case "TOTAL PROGRESS ZIP":
                    exportDirProgressLabel.setText(exportDirProgressLabel.getText().replace("<b>Exportieren</b>","Exportieren " + HTML_CHECK).replace("Zippen","<b>Zippen</b>"));
                    // During zipping there is no count per entry, so the document bar runs
                    // indeterminate; done() switches that off again.
                    exportDirDocumentProgressBar.setIndeterminate(true);
                    exportDirDocumentProgressBar.setMaximum(1);
                    exportDirDocumentProgressBar.setValue(0);
                    break;
                case "TOTAL PROGRESS DELETE":
                    exportDirProgressLabel.setText(exportDirProgressLabel.getText().replace("<b>Zippen</b>","Zippen " +  HTML_CHECK).replace("Temporäre Verzeichnisse löschen","<b>Temporäre Verzeichnisse löschen</b>"));
                    break;
            }
        }
    }

    /**
     * Wird von exportDirCheckboxCreateIndex, exportDirCheckboxZIP und exportDirCheckboxZIPPassword geliefert.
     * @param e
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();

        if (source.equals(exportDirCheckboxCreateIndex)) {
            // Ticking the box in manual mode opens the stamp dialog later through invokeLater, so
            // this listener returns before the modal dialog blocks. If no stamp is chosen, the box
            // is unticked again, which fires a DESELECTED event that changes nothing.
            if (e.getStateChange()==ItemEvent.SELECTED && !automaticExport)
            SwingUtilities.invokeLater(() -> {
                exportButton.setEnabled(false);
                exportFormStamp = new FormStampDialog(ExportDocumentDialog.this).getSelectedStamp();
                exportButton.setEnabled(true);
                exportDirCheckboxCreateIndex.setSelected(exportFormStamp != null);
            });
            return;
        }

        if (source.equals(exportDirCheckboxZIP)) {
            // The enabled states cascade: the password checkbox follows the ZIP box, the field
            // needs an enabled and ticked checkbox, and the show button also needs a non-empty
            // password.
            exportDirCheckboxZIPPassword.setEnabled(exportDirCheckboxZIP.isSelected());
            exportDirPasswordFieldZIP.setEnabled(exportDirCheckboxZIPPassword.isEnabled() && exportDirCheckboxZIPPassword.isSelected());
            exportDirShowZIPPasswordButton.setEnabled(exportDirPasswordFieldZIP.isEnabled() && exportDirPasswordFieldZIP.getPassword().length>0);
            // The stage label turns grey or normal with the ZIP option, because without zipping
            // only the export stage runs.
            if (exportDirCheckboxZIP.isSelected())
                exportDirProgressLabel.setText("<html>Exportieren "+ HTML_ARROW +" Zippen "+ HTML_ARROW +" Temporäre Verzeichnisse löschen</html>");
            else
                exportDirProgressLabel.setText("<html>Exportieren <font color='#8e8f91'>"+ HTML_ARROW +" Zippen "+ HTML_ARROW +" Temporäre Verzeichnisse löschen</font></html>");
            return;
        }

        if (source.equals(exportDirCheckboxZIPPassword)) {
            // Focus moves to the password field right after ticking, so the user can type at once.
            exportDirPasswordFieldZIP.setEnabled(exportDirCheckboxZIPPassword.isSelected());
            exportDirShowZIPPasswordButton.setEnabled(exportDirPasswordFieldZIP.isEnabled() && exportDirPasswordFieldZIP.getPassword().length>0);
            if (exportDirCheckboxZIPPassword.isSelected())
                exportDirPasswordFieldZIP.requestFocusInWindow();
        }
    }

    /**
     * Wird von exportDirPasswordFieldZIP geliefert.
     * @param e
     */
    private void textChanged(DocumentEvent e) {
        // The source property set in initComponents identifies the password field; a document
        // without that property is ignored.
        Object source = e.getDocument().getProperty("source");
        if (source!=null && source.equals(exportDirPasswordFieldZIP))
            exportDirShowZIPPasswordButton.setEnabled(exportDirPasswordFieldZIP.getPassword().length>0);
    }

    /**
     * Führt den Dokumentexport im Hintergrund aus.
     */
    private class ExportDocumentThread extends SwingWorker<Void, File> {
        // Anzahl der exportierten Dokumente
        private final AtomicInteger documentCount;
        /**
         * The worker keeps its own copies of the dialog's settings from the moment of creation; it
         * writes results back into the outer dialog's result fields.
         */
        private final List<Document> documents;
        private final boolean checkPatientPassword;
        private final boolean createZIP;
        private final String zipPassword;
        /**
         * Filled in process() on the event thread with every extracted file and document folder
         * that was published; deleteFiles uses it after a cancel.
         */
        private final List<File> exportedFiles;

        /**
         * Konstruktor
         * @param documents Die zu exportierenden Dokumente
         * @param checkPatientPassword Wenn <code>true</code>, dann wird überprüft, ob der Patient, zu dem die Dokumente gehören,
         * mit einem Passwort geschützt ist.
         * @param createZIP Wenn <code>true</code>, dann werden die exportierten Dokumente in einer ZIP-Datei zusammengefasst.
         * @param targetZIPFile Die Ziel-ZIP-Datei oder <code>null</code>
         * @param zipPassword Das Passwort für die ZIP-Datei
         */
        public ExportDocumentThread(List<Document> documents, boolean checkPatientPassword, boolean createZIP, File targetZIPFile, String zipPassword) {
            super();
            this.documents = documents;
            this.checkPatientPassword = checkPatientPassword;
            this.createZIP = createZIP;
            this.targetZIPFile = targetZIPFile;
            this.zipPassword = zipPassword;
            // documentCount counts only documents that completed every step; done() and the result
            // logic compare it with the size of the list.
            this.documentCount = new AtomicInteger(0);
            this.exportedFiles = new LinkedList<>();
        }

        /**
         * Exportfunktion
         */
        @Override
        protected Void doInBackground() {
            logger.info(getClass().getSimpleName() + " - " + getState());
            // One Vector is reused for all patient requests and cleared before each one.
            Vector<String> srvReply = new Vector<>(1);

            logger.info("Bearbeite " + documents.size() + " Dokumente");
            // Each document weighs 3 progress units when zipping and 1 otherwise. A skipped
            // document advances by its full weight, an exported one by 1. Example: 4 documents
            // with ZIP give a maximum of 12, and the export phase reaches 4 if all succeed.
            int totalProgressDocumentSize = (createZIP)?3:1;

            firePropertyChange("TOTAL PROGRESS EXPORT", null, null);
            firePropertyChange("TOTAL PROGRESS MAX", null, documents.size()*totalProgressDocumentSize);

            if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
                logger.severe("Die Datenbankschnittstelle EJC ist offline");
                exportResult = ExportResult.FAILURE;
                // The worker ends without being cancelled, so done() keeps the FAILURE set here.
                return null;
            }

            // AES is the default. The server parameter is read only when a password is given; a
            // reply starting with "ZipCrypto" selects ZIP_STANDARD, and on an error the default
            // stays.
            EncryptionMethod zipEncryptionMethod = EncryptionMethod.AES;
            if (zipPassword!=null && !zipPassword.isEmpty()) {
                if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
                    try {
                        String val = Globals.evaConnector.executeCommand(Globals.UCI, "W $G(^PRM(\"ARCHIV\",\"MISC\",\"EXPORT_ZIP_ENCRYPTION_METHOD\"))");
                        zipEncryptionMethod = (val.startsWith("ZipCrypto")) ? EncryptionMethod.ZIP_STANDARD : EncryptionMethod.AES;
                    } catch (MumpsExecuteException | RemoteException ex) {
                        logger.log(Level.WARNING, "Verschlüsselungsalgorithmus der ZIP-Datei konnte nicht abgerufen werden", ex);
                    }
                }
            }

            // PDF regeneration is on only when the server parameter equals "X"; if it cannot be
            // read, the export goes on without regeneration.
            boolean recreatePdfFiles = false;
            try {
                recreatePdfFiles = (Globals.evaConnector.executeCommand(Globals.UCI,"W $G(^PRM(\"EVAMAIL\",\"Einstellung\",\"recreatePdfFiles\"))").equals("X"));
            } catch (MumpsExecuteException | RemoteException ex) {
                logger.log(Level.WARNING, "Parameter zum Umgang mit PDF-Dateien beim Export konnte nicht abgerufen werden", ex);
            }

            // PDF-Dateien neu generieren
            if (recreatePdfFiles) {
                // The workstation number is parsed with Integer.parseInt below, so it must consist
                // of digits. Because cancel(false) is called here, done() receives a
                // CancellationException and records CANCELLED.
                if (!Globals.EIO.matches("\\d+")) {
                    logger.log(Level.SEVERE, "Neugenerierung von PDF-Dateien: Arbeitsplatznummer ist nicht gesetzt: " + Globals.EIO);
                    exportResult = ExportResult.FAILURE;
                    cancel(false);
                    return null;
                }

                try {
                    // The temporary folder is <evaext>/TEMP/<EIO>/<pid>. The process id keeps it
                    // apart from other clients on the same workstation number; a leftover folder
                    // is deleted and created again empty.
                    pdfRecreationEvaextTempDir = Paths.get(Globals.evaConnector.getMyEvaext(Globals.UCI, Integer.parseInt(Globals.EIO)),"TEMP/" + Globals.EIO + "/" + ProcessHandle.current().pid());
                    if (Files.exists(pdfRecreationEvaextTempDir))
                        FileUtils.forceDelete(pdfRecreationEvaextTempDir.toFile());
                    Files.createDirectories(pdfRecreationEvaextTempDir);
                } catch (MumpsExecuteException | RemoteException ex) {
                    logger.log(Level.SEVERE, "Neugenerierung von PDF-Dateien: Pfad zu evaext konnte nicht abgerufen werden", ex);
                    exportResult = ExportResult.FAILURE;
                    cancel(false);
                    return null;
                } catch (IOException ex) {
                    logger.log(Level.SEVERE, "Neugenerierung von PDF-Dateien: Verzeichnis konnte nicht bereinigt und neu angelegt werden: " + pdfRecreationEvaextTempDir, ex);
                    exportResult = ExportResult.FAILURE;
                    cancel(false);
                    return null;
                }
            }
            for (Document document : documents) {
                // Cancellation is checked before each document, so a cancel takes effect at the
                // next document or inside the copy loops below.
                if (isCancelled())
                    break;
                logger.fine("Bearbeite Dokument ID "+document.getDBIndex());

                // The patient is looked up by "uci number"; on a miss it is fetched from the
                // server and stored under its own uci and nummer fields.
                Patient pat = patientHash.get(document.getUCI() + " " + document.getPatNumber());
                if (pat==null) {
                    srvReply.clear();
                    serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT,document.getUCI() + " " + document.getPatNumber());
                    pat = new de.dalredor.evaarchiv.dbobject.Patient(srvReply.firstElement());
                    patientHash.put(pat.uci + " " + pat.nummer, pat);
                }
                // Patient "0" gets placeholder names and a patient without a name gets a marked
                // one. The password check sits in the last else branch, so it applies only to
                // named patients with another number; a protected patient is skipped, counted as
                // finished and marks the export INCOMPLETE.
                if (pat.nummer.equals("0")) {
                    pat.name = "Name";
                    pat.vorname = "Vorname";
                }
                else if (pat.name.isEmpty()) {
                    pat.name = "DEFEKT";
                    pat.vorname = "NAME_FEHLT";
                    logger.log(Level.WARNING, "Der Patientenname zum Dokument mit der ID", new Object[]{document.getDBIndex(), "konnte nicht ermittelt werden."});
                }
                else if (checkPatientPassword && !pat.passwort.isEmpty()) {
                    logger.log(Level.WARNING, "Dokument ID", new Object[]{document.getDBIndex(), "Der Patient", pat.nummer, ", ", pat.name, pat.vorname, "ist mit einem Passwort geschützt."});
                    firePropertyChange("TOTAL PROGRESS", null, totalProgressDocumentSize);
                    exportResult = ExportResult.INCOMPLETE;
                    continue;
                }

                /*** zipFile vom Server kopieren ***********************************************************************************/
                BufferedOutputStream bos = null;
                BufferedInputStream bis = null;

                // The server path groups archives by thousand through integer division of the
                // database index. Example: index 123456 gives <serverEvaarc>/123/<archiveFile>.
                String zipFileSrc = Globals.serverEvaarc + "/" + document.getDBIndex()/1000 + "/" + document.getArchiveFile();
                // The archive is copied to a tmp folder relative to the working directory and
                // deleted again in the finally block after extraction.
                String zipFileDst = "tmp/" + document.getArchiveFile();

                logger.fine("Hole Archivdatei " + zipFileSrc);
                firePropertyChange("EXPORT DOCUMENT", null, zipFileSrc);
                try {
                    // Going offline is turned into an IOException so the common skip path handles
                    // it; cancel(false) beforehand also stops the later documents.
                    if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
                        cancel(false);
                        throw new IOException("Die Datenbankschnittstelle EJC ist offline");
                    }
                    bos = new BufferedOutputStream(new FileOutputStream(zipFileDst));
                    bis = new BufferedInputStream(RemoteInputStreamClient.wrap(Globals.evaConnector.getEVADirect().getFileInputStream(zipFileSrc,false)));
                    int len;
                    byte[] buffer = new byte[65535];
                    // Copies in 65535-byte chunks. On cancel the loop leaves a partial copy, and
                    // the outer loop then stops at its next check.
                    while ((len = bis.read(buffer)) != -1) {
                        if (isCancelled())
                            break;
                        bos.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // A document whose archive cannot be fetched is skipped with its full progress
                    // weight and marks the export INCOMPLETE; the finally block still closes both
                    // streams.
                    logger.log(Level.WARNING, "Die Archivdatei", new Object[]{zipFileSrc, "kann nicht gelesen werden: " + e.getMessage()});
                    firePropertyChange("TOTAL PROGRESS", null, totalProgressDocumentSize);
                    exportResult = ExportResult.INCOMPLETE;
                    continue;
                } finally {
                    if (bos != null)
                        try { bos.close(); } catch (IOException e) { }
                    if (bis != null)
                        try { bis.close(); } catch (IOException e) { }
                }
                /*** Datei aus dem Archiv entpacken ********************************************************************************/
                ZipFile zipFile;
                try {
                    // The downloaded archive is read with java.util.zip; if it cannot be opened,
                    // the document is skipped with its full progress weight.
                    zipFile = new ZipFile(zipFileDst);
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Die Archivdatei", new Object[]{zipFileDst, "kann nicht gelesen werden"});
                    firePropertyChange("TOTAL PROGRESS", null, totalProgressDocumentSize);
                    exportResult = ExportResult.INCOMPLETE;
                    continue;
                }

                String fileName = "unbekannt";
                // Path separators, wildcards, quotes, angle brackets, pipes and spaces become "_",
                // runs of "_" are collapsed, and the result is cut to 30 characters. Example:
                // "Befund: MRT Knie / links" becomes "Befund_MRT_Knie_links".
                if (document.getDescription()!=null && !document.getDescription().isEmpty()) {
                    fileName = document.getDescription()
                            .replaceAll("[\\\\/:\\*\\?\"<>\\| ]", "_")
                            .replaceAll("__+", "_");
                    if (fileName.length() > 30)
                        fileName = fileName.substring(0, 30);
                    else if (fileName.isEmpty())
                        fileName = "unbekannt";
                }
                // Adding the database index keeps folders apart for documents that share a
                // description.
                String dirName = fileName + "_" + document.getDBIndex();

                // Patient numbers without a leading zero produce "name_firstname_number_uci", with
                // underscores inside names turned into spaces so "_" stays the separator. Example:
                // name "X_Y", first name "Z", number 42, uci "U" gives "X Y_Z_42_U". Other numbers
                // go to "Allgemein_<uci>".
                File patDir = new File(exportDir.getAbsolutePath() + "/" + ((pat.nummer.matches("[1-9]\\d*"))?(pat.name.replace("_"," ") + "_" + pat.vorname.replace("_"," ") + "_" + pat.nummer):"Allgemein") + "_" + pat.uci);

                // A set of absolute paths, so a patient with several documents is indexed, zipped
                // and deleted once.
                exportedPatientDirNames.add(patDir.getAbsolutePath());

                File exportDirPat = new File(patDir.getAbsolutePath() + "/" + dirName);
                exportedPatientMediaDirs.add(exportDirPat);

                // The result of mkdirs is not checked; if the folder is missing, the first write
                // below throws an IOException, which skips the document.
                exportDirPat.mkdirs();
                List<? extends ZipEntry> zipEntrys = Collections.list(zipFile.entries());
                firePropertyChange("DOCUMENT PROGRESS MAX", null, zipEntrys.size());
                try {
                    for (ZipEntry ze : zipEntrys) {
                        if (isCancelled())
                            break;
                        // Each file is named "<fileName>_<entry name in lower case>". Example:
                        // entry "Page1.PDF" becomes "<fileName>_page1.pdf" in the document folder.
                        File dstFile = new File(exportDirPat + "/" + fileName + "_" + ze.getName().toLowerCase());
                        // An entry whose name resolves outside the document folder is not written,
                        // but it still advances the document bar and marks the export INCOMPLETE.
                        if (!isInsideDirectory(exportDirPat, dstFile)) {
                            logger.log(Level.WARNING, "Die Archivdatei", new Object[]{zipFileDst, "enthält einen ungültigen Eintrag: " + ze.getName()});
                            firePropertyChange("DOCUMENT PROGRESS", null, null);
                            exportResult = ExportResult.INCOMPLETE;
                            continue;
                        }
                        // The outer stream variables are reused so the finally block below also
                        // closes the last pair if a write throws.
                        bis = new BufferedInputStream(zipFile.getInputStream(ze));
                        bos = new BufferedOutputStream(new FileOutputStream(dstFile));
                        int len;
                        byte[] buffer = new byte[65535];
                        while ((len = bis.read(buffer)) != -1) {
                            if (isCancelled())
                                break;
                            bos.write(buffer, 0, len);
                        }
                        bos.close();
                        bis.close();

                        // Bei PDF-Dateien werden die Seiten serverseitig in Bilder umgewandelt und daraus eine neue PDF-Datei erzeugt,
                        // die lokal die ursprüngliche PDF-Datei ersetzt.
                        if (recreatePdfFiles && dstFile.getName().toLowerCase().endsWith(".pdf")) {
                            // Each document gets its own work folder under the temporary folder,
                            // named by the database index and cleared before use.
                            Path remoteArchiveFileDir = pdfRecreationEvaextTempDir.resolve(document.getDBIndex().toString());
                            Path remoteImagesDir = remoteArchiveFileDir.resolve("images");

                            try {
                                FileUtils.deleteQuietly(remoteArchiveFileDir.toFile());
                                Files.createDirectories(remoteImagesDir);

                                // die PDF-Datei zu Konvertierung vorbereiten
                                Path tempSourcePdf = remoteArchiveFileDir.resolve("source.pdf");
                                Path tempTargetPdf = remoteArchiveFileDir.resolve("target.pdf");
                                Files.copy(dstFile.toPath(),tempSourcePdf);

                                // The local paths are converted to server paths. If any conversion
                                // gives null, this entry skips regeneration and publication, and
                                // the extracted PDF stays as it was.
                                String remoteFilePathSourcePdf = Misc.convertEIOPathToServerPath(tempSourcePdf.toAbsolutePath().toString());
                                String remoteFilePathTargetPdf = Misc.convertEIOPathToServerPath(tempTargetPdf.toAbsolutePath().toString());
                                String remoteFilePathImagesDir = Misc.convertEIOPathToServerPath(remoteImagesDir.toAbsolutePath().toString());
                                if (remoteFilePathSourcePdf==null || remoteFilePathTargetPdf==null || remoteFilePathImagesDir==null) {
                                    firePropertyChange("DOCUMENT PROGRESS", null, null);
                                    exportResult = ExportResult.INCOMPLETE;
                                    continue;
                                }

                                // die PDF-Seiten in Bilder umwandeln
                                String tempGlobal = "^K1(\"recreatePDF\"," + (int) (100000.0 * Math.random()) + ")";
                                Globals.evaConnector.executeCommand(Globals.UCI, "S result=\"\",resultCode=$$EJCX^OS(\"EPA3 convert-to-images '" + remoteFilePathSourcePdf + "' '" + remoteFilePathImagesDir + "'\",120,.result) D SETVAL^UTIL1($NA(" + tempGlobal + "),resultCode_$C(31)_$TR($E($G(result),5,$L($G(result))),$C(0)))");
                                String result = Globals.evaConnector.executeCommand(Globals.UCI, "W $$GETVAL^UTIL1($NA(" + tempGlobal + ")) K " + tempGlobal);
                                // The step counts as successful only when the stored value is "0",
                                // the character 31, then "SUCCESS"; only then is the second step,
                                // building the PDF from the images, run.
                                if (result.equals("0" + ((char) 31) + "SUCCESS")) {
                                    // die Bilder in eine PDF-Datei zusammenfassen
                                    tempGlobal = "^K1(\"recreatePDF\"," + (int) (100000.0 * Math.random()) + ")";
                                    Globals.evaConnector.executeCommand(Globals.UCI, "S result=\"\",resultCode=$$EJCX^OS(\"EPA3 create-pdf '" + remoteFilePathImagesDir + "' '" + remoteFilePathTargetPdf + "'\",120,.result) D SETVAL^UTIL1($NA(" + tempGlobal + "),resultCode_$C(31)_$TR($E($G(result),5,$L($G(result))),$C(0)))");
                                    result = Globals.evaConnector.executeCommand(Globals.UCI, "W $$GETVAL^UTIL1($NA(" + tempGlobal + ")) K " + tempGlobal);
                                }
                                // Only when both steps succeed does target.pdf replace the
                                // extracted file; otherwise the original PDF is kept and the reply
                                // is logged with character 31 shown as " - ".
                                if (result.equals("0" + ((char) 31) + "SUCCESS"))
                                    // die ursprüngliche PDF-Datei vom Export mit der neu erzeugten PDF-Datei überschreiben
                                    Files.move(tempTargetPdf,dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                                else
                                    logger.warning("PDF konnte nicht neu generiert werden: " + result.replace("\u001f"," - "));
                            } catch (IOException | MumpsExecuteException ex) {
                                logger.log(Level.WARNING, "PDF-Datei konnte nicht neu generiert werden: " + dstFile, ex);
                                firePropertyChange("DOCUMENT PROGRESS", null, null);
                                exportResult = ExportResult.INCOMPLETE;
                                continue;
                            }
                            FileUtils.deleteQuietly(remoteArchiveFileDir.toFile());
                        }
                        // ZipEntry.getTime returns -1 when no time is stored, so only positive
                        // times are copied to the file.
                        long time = ze.getTime();
                        if (time>0)
                            dstFile.setLastModified(time);
                        // Publishing records the file so that deleteFiles can remove it if the
                        // user cancels and chooses deletion.
                        publish(dstFile);
                        firePropertyChange("DOCUMENT PROGRESS", null, null);
                    }
                } catch (IOException e) {
                    // Any IOException in the entry loop, including a failed path check, ends this
                    // document: it is not counted, but its folder stays listed for zipping and
                    // deletion.
                    logger.log(Level.WARNING, "Die Archivdatei", new Object[]{zipFileDst, "kann nicht verarbeitet werden"});
                    firePropertyChange("DOCUMENT PROGRESS", null, null);
                    exportResult = ExportResult.INCOMPLETE;
                    continue;
                } finally {
                    if (bis != null)
                        try { bis.close(); } catch (IOException e) { }
                    if (bos != null)
                        try { bos.close(); } catch (IOException e) { }
                    try {
                        // The archive is closed and its tmp copy deleted on every path through the
                        // entry loop, including breaks caused by cancellation.
                        zipFile.close();
                    } catch (IOException ex) {
                        logger.log(Level.WARNING, "Die Archivdatei", new Object[]{zipFileDst, "kann nicht geschlossen werden"});
                    }
                    new File(zipFileDst).delete();
                }
                // The document folder is published as well, so deleteFiles can remove folders that
                // hold no published files.
                publish(exportDirPat);

                documentCount.getAndIncrement();
                logger.fine("Dokument ID " + document.getDBIndex() + " exportiert nach " + exportDirPat.getAbsolutePath());
                firePropertyChange("TOTAL PROGRESS", null, null);
            }

            // Without a skip the result is SUCCESS, even after a cancel. With skips and nothing
            // exported it is FAILURE and indexing and zipping are left out; with skips and at
            // least one export it stays INCOMPLETE and the work goes on.
            if (exportResult!=ExportResult.INCOMPLETE)
                exportResult = ExportResult.SUCCESS;
            else if (documentCount.get()==0) {
                exportResult = ExportResult.FAILURE;
                return null;
            }

            if (exportDirCheckboxCreateIndex.isSelected() && !isCancelled()) {
                // In overall mode one index covers the whole export folder. Otherwise each patient
                // folder gets its own index, visited in HashSet order, and the outcomes are
                // counted.
                if (Globals.fileExportCreateIndexOverall)
                    exportIndexCreationResult = Misc.createExportIndexFile(exportDir.getAbsolutePath(),false, exportFormStamp);
                else {
                    int completeIndices = 0,
                            failedIndices = 0;
                    for (String exportedPatientDirName : exportedPatientDirNames) {
                        if (isCancelled()) {
                            exportIndexCreationResult = ExportIndexCreationResult.CANCELLED;
                            return null;
                        }
                        switch (Misc.createExportIndexFile(exportedPatientDirName, true, exportFormStamp)) {
                            case SUCCESS:
                                completeIndices++;
                                break;
                            case INCOMPLETE:
                                logger.log(Level.WARNING, "Index-Datei konnte nicht vollständig erstellt werden: " + exportedPatientDirName);
                                break;
                            case FAILURE:
                                logger.log(Level.WARNING, "Index-Datei konnte nicht erstellt werden: " + exportedPatientDirName);
                                failedIndices++;
                                break;
                        }
                    }
                    // All successful gives SUCCESS, all failed gives FAILURE, and anything else
                    // gives INCOMPLETE. Example: 3 folders with 2 SUCCESS and 1 INCOMPLETE give
                    // INCOMPLETE.
                    if (completeIndices==exportedPatientDirNames.size())
                        exportIndexCreationResult = ExportIndexCreationResult.SUCCESS;
                    else if (failedIndices==exportedPatientDirNames.size())
                        exportIndexCreationResult = ExportIndexCreationResult.FAILURE;
                    else
                        exportIndexCreationResult = ExportIndexCreationResult.INCOMPLETE;
                }
            }

            if (exportDirCheckboxZIP.isSelected() && !isCancelled()) {
                firePropertyChange("TOTAL PROGRESS ZIP", null, null);
                // The zip phase sets the total to three units per patient folder and starts one
                // third in. Example: 2 folders give a maximum of 6, starting at 2 and ending at 4
                // after zipping.
                firePropertyChange("TOTAL PROGRESS MAX", null, exportedPatientDirNames.size()*3);
                firePropertyChange("TOTAL PROGRESS", null, exportedPatientDirNames.size());

                //Ermittle zuerst den Dateinamen für das Zip-Archiv.
                String zipFileName = "Archiv-Export vom " + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + ".zip";
                // Adds or replaces a " (n)" suffix until the name is free. Example: "<name>.zip"
                // exists, so "<name> (1).zip" is tried next, then "<name> (2).zip".
                int i = 1;
                while (new File(exportDir.getAbsolutePath() + File.separator + zipFileName).exists())
                    zipFileName = zipFileName.replaceAll("( \\(\\d+\\))?\\.zip$"," ("+(i++)+").zip");

                // A target passed in from the dialog takes priority over the computed free name.
                if (targetZIPFile==null)
                    targetZIPFile = new File(exportDir.getAbsolutePath() + File.separator + zipFileName);
                File globalIndexFile = new File(exportDir+"/index.html");
                // The overall index file is zipped and later deleted only in overall index mode,
                // and only if it exists.
                boolean useGlobalIndexFile = Globals.fileExportCreateIndexOverall && globalIndexFile.exists();

                // With a password the zip4j archive is opened with it; try-with-resources closes
                // the archive even when a folder fails.
                try (net.lingala.zip4j.ZipFile zipFile = (zipPassword==null || zipPassword.isEmpty())?new net.lingala.zip4j.ZipFile(targetZIPFile):new net.lingala.zip4j.ZipFile(targetZIPFile,zipPassword.toCharArray())) {
                    ZipParameters zipParameters = new ZipParameters();
                    if (zipPassword!=null && !zipPassword.isEmpty()) {
                        // Encryption uses the method chosen at the start, AES or ZipCrypto, and
                        // asks for 256-bit AES keys.
                        zipParameters.setEncryptFiles(true);
                        zipParameters.setEncryptionMethod(zipEncryptionMethod);
                        zipParameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                    }

                    int successfullyZippedPatientDirs = 0;
                    // Patient folders are added in HashSet order. A cancel here sets the zip
                    // result to CANCELLED and leaves the exported folders in place.
                    for (String exportedPatientDirName : exportedPatientDirNames) {
                        if (isCancelled()) {
                            exportZIPCreationResult = ExportZIPCreationResult.CANCELLED;
                            return null;
                        }

                        firePropertyChange("ZIP DOCUMENT", null, exportedPatientDirName);
                        File exportedPatientDir = new File(exportedPatientDirName);
                        try {
                            zipFile.addFolder(exportedPatientDir,zipParameters);
                            successfullyZippedPatientDirs++;
                        } catch (net.lingala.zip4j.exception.ZipException ex) {
                            logger.log(Level.WARNING, "Verzeichnis konnte nicht gezippt werden: " + exportedPatientDir.getAbsolutePath(), ex);
                            exportZIPCreationResult = ExportZIPCreationResult.INCOMPLETE;
                        }
                        firePropertyChange("TOTAL PROGRESS", null, null);
                    }
                    // No failure gives SUCCESS; failures with no folder zipped give FAILURE;
                    // otherwise the result stays INCOMPLETE. Example: 3 folders with 1 failure
                    // give INCOMPLETE.
                    if (exportZIPCreationResult != ExportZIPCreationResult.INCOMPLETE)
                        exportZIPCreationResult = ExportZIPCreationResult.SUCCESS;
                    else if (successfullyZippedPatientDirs==0)
                        exportZIPCreationResult = ExportZIPCreationResult.FAILURE;

                    // A failure to add the overall index lowers the zip result to INCOMPLETE, even
                    // after every folder was zipped.
                    if (useGlobalIndexFile)
                        try {
                            zipFile.addFile(globalIndexFile,zipParameters);
                        } catch (net.lingala.zip4j.exception.ZipException ex) {
                            logger.log(Level.WARNING, "Index-Datei konnte nicht gezippt werden: " + globalIndexFile.getAbsolutePath(), ex);
                            exportZIPCreationResult = ExportZIPCreationResult.INCOMPLETE;
                        }
                } catch (IOException ex) {
                    // Errors outside the per-folder catches, for example when the archive is
                    // closed, mark the whole ZIP as FAILURE.
                    logger.log(Level.SEVERE, "Fehler bei der Erstellung der ZIP-Datei: " + targetZIPFile.getAbsolutePath(), ex);
                    exportZIPCreationResult = ExportZIPCreationResult.FAILURE;
                }
                firePropertyChange("TOTAL PROGRESS DELETE", null, null);
                // The delete phase gives three units to each document and patient folder, plus one
                // for the index, and starts two thirds in. Example: 3 document folders, 2 patient
                // folders and an index give a maximum of 16, starting at 10.
                firePropertyChange("TOTAL PROGRESS MAX", null, (exportedPatientMediaDirs.size()+exportedPatientDirNames.size())*3 + ((useGlobalIndexFile)?1:0));
                firePropertyChange("TOTAL PROGRESS", null, (exportedPatientMediaDirs.size()+exportedPatientDirNames.size())*2);
                // The exported folders are removed after zipping unless the ZIP could not be
                // created at all. Cancellation is checked only in this first loop.
                if (exportZIPCreationResult == ExportZIPCreationResult.FAILURE)
                    return null;
                // Document folders are deleted before their patient folders; the index file, if
                // zipped, is deleted last.
                for (File exportedPatientMediaDir : exportedPatientMediaDirs) {
                    if (isCancelled())
                        return null;
                    firePropertyChange("DELETE DOCUMENT", null, exportedPatientMediaDir.getAbsolutePath());
                    Misc.deleteDirectory(exportedPatientMediaDir);
                    firePropertyChange("TOTAL PROGRESS", null, null);
                }
                for (String exportedPatientDirName : exportedPatientDirNames ) {
                    firePropertyChange("DELETE DOCUMENT", null, exportedPatientDirName);
                    File exportedPatientDir = new File(exportedPatientDirName);
                    Misc.deleteDirectory(exportedPatientDir);
                    firePropertyChange("TOTAL PROGRESS", null, null);
                }
                if (useGlobalIndexFile) {
                    firePropertyChange("DELETE DOCUMENT", null, globalIndexFile.getAbsolutePath());
                    globalIndexFile.delete();
                    firePropertyChange("TOTAL PROGRESS", null, null);
                }
            }
            return null;
        }

        /**
         * process runs on the event thread and may receive several published files at once,
         * because publish calls can be merged.
         */
        @Override
        protected void process(List<File> files) {
            /*** alle exportierten Dateien merken ****************************************************************/
            exportedFiles.addAll(files);
        }

        /*** wird beim Beenden ausgeführt ************************************************************************/
        @Override
        protected void done() {
            // done runs on the event thread after doInBackground ends, whether it ended normally,
            // by cancel or with an exception.
            logger.info(getClass().getSimpleName() + " - " + getState());
            // A cancel always turns the result into CANCELLED here, and an uncaught exception in
            // doInBackground turns it into FAILURE, logged with the cause's message.
            try {
                get();
            } catch (CancellationException e) {
                exportResult = ExportResult.CANCELLED;
            } catch (ExecutionException | InterruptedException e) {
                String why = (e.getCause() != null) ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage();
                logger.log(Level.SEVERE, getClass().getSimpleName(), new Object[]{why});
                exportResult = ExportResult.FAILURE;
            }
            exportDirDocumentProgressBar.setIndeterminate(false);
            // Sends the shutdown request to the connection opened in export().
            serverConnect.sendRequest(null, Constants.CLI_REQUEST.GET_SRV_INFO, "SHUTDOWN");
            if (isCancelled())
                logger.info(getClass().getSimpleName() + " - cancelled");
            // In automatic mode the dialog closes here, because the worker already counts as done.
            if (automaticExport)
                exit();

            if (isCancelled()) {
                // After a cancel the options are enabled again in the same cascade as
                // itemStateChanged, so the user can change settings and export again.
                exportDirComboBox.setEnabled(true);
                exportDirBrowseButton.setEnabled(true);
                exportDirCheckboxCreateIndex.setEnabled(true);
                exportDirCheckboxZIP.setEnabled(true);
                exportDirCheckboxZIPPassword.setEnabled(exportDirCheckboxZIP.isSelected());
                exportDirPasswordFieldZIP.setEnabled(exportDirCheckboxZIPPassword.isEnabled() && exportDirCheckboxZIPPassword.isSelected());
                if (exportDirCheckboxZIP.isSelected())
                    exportDirProgressLabel.setText("<html>Exportieren "+ HTML_ARROW +" Zippen "+ HTML_ARROW +" Temporäre Verzeichnisse löschen</html>");
                else
                    exportDirProgressLabel.setText("<html>Exportieren <font color='#8e8f91'>"+ HTML_ARROW +" Zippen "+ HTML_ARROW +" Temporäre Verzeichnisse löschen</font></html>");

                exportDirDocumentProgressLabel.setText("Dokumentfortschritt:");
                exportDirDocumentProgressBar.setMaximum(1);
                exportDirDocumentProgressBar.setValue(0);
                exportDirTotalProgressBar.setMaximum(1);
                exportDirTotalProgressBar.setValue(0);
                exportButton.setVisible(true);
                exportButton.requestFocusInWindow();
                msgLabel.setText("");
                myLogger.getTextPaneHandler().getTextArea().setFont(new Font("Monospaced",Font.PLAIN,msgLabel.getFont().getSize()));
                myLogger.getScrollPane().setPreferredSize(new Dimension(getWidth()-inset10,getHeight()/2));
                myLogger.getScrollPane().setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),"Ablaufprotokoll"));
                // The log pane is added in row 4 below the buttons; setMinimumSize before pack
                // stops the dialog from shrinking below its current size.
                add(myLogger.getScrollPane(),createGBC(0,4,-1, new Insets(0,0,inset5,0)));
                setMinimumSize(ExportDocumentDialog.this.getSize());
                pack();

                // Reports how many documents were fully exported before the cancel;
                // AtomicInteger's toString gives the number.
                String msgTxt = "Der Dokumentenexport wurde nach " + documentCount + " Dokumenten abgebrochen.\n";
                // Yes removes the files published so far, the document folders, any ZIP named like
                // the target, and patient folders left empty.
                if (SimpleDialog.show(ExportDocumentDialog.this, "Bestätigung erforderlich", msgTxt + "Sollen die exportierten Dateien gelöscht werden?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) == JOptionPane.OK_OPTION)
                    deleteFiles();
            }
            else {
                msgLabel.setText("");
                progressLabelFile.setText("");
                exportButton.setVisible(false);
                // After a finished run the Cancel button becomes Close, and its action goes
                // straight to exit() because the worker is done.
                cancelButton.setText("Schließen");
                cancelButton.setIcon(Icons.getLargeImageIcon("actions","dialog-close"));
                if (exportDirCheckboxZIP.isSelected())
                    exportDirProgressLabel.setText(exportDirProgressLabel.getText().replace("<b>Temporäre Verzeichnisse löschen</b>","Temporäre Verzeichnisse löschen " + HTML_CHECK));
                else
                    exportDirProgressLabel.setText(exportDirProgressLabel.getText().replace("<b>Exportieren</b>","Exportieren " + HTML_CHECK));

                exportDirDocumentProgressLabel.setText("Dokumentfortschritt:");
                exportDirDocumentProgressBar.setMaximum(1);
                exportDirDocumentProgressBar.setValue(1);
                exportDirTotalProgressBar.setMaximum(1);
                exportDirTotalProgressBar.setValue(1);

                String msgTxt;
                // When every document was exported, the text chooses singular or plural. Example:
                // 1 gives "Es wurde 1 Dokument exportiert.", and 3 gives "Es wurden 3 Dokumente
                // exportiert." Otherwise a hint and the log pane are shown.
                if (documentCount.get()==documents.size()) {
                    msgTxt = "<html><b>Der Dokumentenexport ist abgeschlossen. Es wurde";
                    if (documentCount.get()==1) {
                        msgTxt += " "+documentCount+" Dokument";
                    }
                    else {
                        msgTxt += "n "+documentCount+" Dokumente";
                    }
                    msgTxt += " exportiert.";
                }
                else {
                    msgTxt = "<html><b>Hinweis: Es wurden nicht alle ausgewählten Dokumente exportiert.<br>Beachten Sie das Ablaufprotokoll.</b>";
                    msgLabel.setText(msgTxt);
                    myLogger.getTextPaneHandler().getTextArea().setFont(new Font("Monospaced",Font.PLAIN,msgLabel.getFont().getSize()));
                    myLogger.getScrollPane().setPreferredSize(new Dimension(getWidth()-inset10,getHeight()/2));
                    myLogger.getScrollPane().setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),"Ablaufprotokoll"));
                    add(myLogger.getScrollPane(),createGBC(0,4,-1, new Insets(0,0,inset5,0)));
                }
                // Index and ZIP warnings are added to the summary, orange for incomplete and red
                // for failed, with an extra line break before the first one.
                boolean msgNewLineWritten = false;
                if (exportDirCheckboxCreateIndex.isSelected()) {
                    if (exportIndexCreationResult==ExportIndexCreationResult.INCOMPLETE) {
                        if (!msgNewLineWritten) {
                            msgTxt += "<br>";
                            msgNewLineWritten = true;
                        }
                        msgTxt += "<br><b><font color=orange>Die Index-Datei konnte nicht vollständig erstellt werden.</font></b>";
                    }
                    else if (exportIndexCreationResult==ExportIndexCreationResult.FAILURE) {
                        if (!msgNewLineWritten) {
                            msgTxt += "<br>";
                            msgNewLineWritten = true;
                        }
                        msgTxt += "<br><b><font color=red>Die Index-Datei konnte nicht erstellt werden.</font></b>";
                    }
                }

                if (exportDirCheckboxZIP.isSelected()) {
                    if (exportZIPCreationResult==ExportZIPCreationResult.INCOMPLETE) {
                        if (!msgNewLineWritten) {
                            msgTxt += "<br>";
                        }
                        msgTxt += "<br><b><font color=orange><b>Die ZIP-Datei konnte nicht vollständig erstellt werden.</font></b>";
                    }
                    else if (exportZIPCreationResult==ExportZIPCreationResult.FAILURE) {
                        if (!msgNewLineWritten) {
                            msgTxt += "<br>";
                        }
                        msgTxt += "<br><b><font color=red><b>Die ZIP-Datei konnte nicht erstellt werden.</font></b>";
                    }
                }
                msgTxt+="<br><font color='#d6d9df'>Dummy</font></html>";
                // The summary replaces the note at the top of the dialog, so it stays visible
                // after the progress has finished.
                exportNoteLabel.setText(msgTxt);

                setMinimumSize(ExportDocumentDialog.this.getSize());
                pack();
            }
            // The PDF work folder is removed after every run. If deletion fails, a shutdown hook
            // tries again quietly when the JVM exits.
            if (pdfRecreationEvaextTempDir!=null && Files.exists(pdfRecreationEvaextTempDir))
                try {
                    FileUtils.deleteDirectory(pdfRecreationEvaextTempDir.toFile());
                } catch (IOException ex) {
                    logger.log(Level.WARNING, "Verzeichnis zur Neugenerierung von PDF-Dateien konnte nicht gelöscht werden", ex);
                    Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(pdfRecreationEvaextTempDir.toFile())));
                }
        }

        /**
         * Löscht die exportierten Dateien, Dokumentverzeichnisse und ZIP-Dateien sowie leere Patientenverzeichnisse.
         */
        private void deleteFiles() {
            // Collects the document folders and, if a ZIP target exists, every file in the export
            // folder whose name starts with the target's name.
            LinkedList<File> filesToDelete = new LinkedList<>();
            filesToDelete.addAll(exportedPatientMediaDirs);
            if (targetZIPFile!=null) {
                File[] exportedDirFiles = exportDir.listFiles();
                if (exportedDirFiles != null)
                    Arrays.stream(exportedDirFiles).forEach(file -> {
                        if (file.getName().startsWith(targetZIPFile.getName()))
                            filesToDelete.add(file);
                    });
            }
            // Published files are deleted first, then the collected folders and files, with
            // folders going through Misc.deleteDirectory.
            exportedFiles.forEach(File::delete);
            filesToDelete.stream().forEach(file -> {
                if (file.isDirectory())
                    Misc.deleteDirectory(file);
                else
                    file.delete();
            });
            // A patient folder is removed only if it is now empty, so anything else stored in it,
            // such as earlier exports, is kept.
            exportedPatientDirNames.stream().forEach(exportedPatientDirName -> {
                File exportedPatientDir = new File(exportedPatientDirName);
                String[] exportedDirFiles = exportedPatientDir.list();
                if (exportedDirFiles != null && exportedDirFiles.length==0)
                    Misc.deleteDirectory(exportedPatientDir);
            });
        }

        // Verzeichnisnamen der Patienten, in die exportiert wurde
        private final HashSet<String> exportedPatientDirNames = new HashSet<>();
        // Verzeichnisse der einzelnen exportierten Dokumente innerhalb der Patientenverzeichnisse
        private final LinkedList<File> exportedPatientMediaDirs = new LinkedList<>();
        // Ziel der ZIP-Datei
        private File targetZIPFile;
        // Verzeichnis zur Neugenerierung der PDF-Dateien
        private Path pdfRecreationEvaextTempDir;
    }

    /**
     * <code>WindowAdapter</code>-Implementation zum Schließen des Dialogs.
     */
    private class WindowEventListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // The window's close button goes through exit(), which refuses while the export is
            // still running.
            exit();
        }
    }

    /**
     * <code>DocumentListener</code>-Methode, die von exportDirPasswordFieldZIP geliefert wird.
     * @param e
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        // Every kind of document change goes to textChanged, which re-evaluates whether the
        // show-password button is enabled.
        textChanged(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        textChanged(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        textChanged(e);
    }

    /**
     * <code>MouseListener</code>-Implementierung für exportDirShowZIPPasswordButton lässt das Passwort sichtbar werden, wenn die Maustaste gedrückt wird.
     * @param e
     */
    @Override
    public void mouseClicked(MouseEvent e) {

    }
    @Override
    public void mousePressed(MouseEvent e) {
        Object source =e.getSource();
        // While the button is held and a password exists, echo char 0 shows the password in plain
        // text. The field is enabled for that time, and its previous state is remembered.
        if (source.equals(exportDirShowZIPPasswordButton) && exportDirCheckboxZIP.isSelected() && exportDirCheckboxZIPPassword.isSelected() && exportDirPasswordFieldZIP.getPassword().length>0) {
            exportDirPasswordFieldZIP.setEchoChar((char) 0);
            zipPasswordFieldEnabled = exportDirPasswordFieldZIP.isEnabled();
            exportDirPasswordFieldZIP.setEnabled(true);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        Object source =e.getSource();
        if (source.equals(exportDirShowZIPPasswordButton) && exportDirCheckboxZIP.isSelected() && exportDirCheckboxZIPPassword.isSelected() && exportDirPasswordFieldZIP.getPassword().length>0) {
            // On release the password is masked with '*' again and the remembered enabled state
            // comes back; focus returns to the field if it is enabled, otherwise to Cancel if that
            // is visible.
            exportDirPasswordFieldZIP.setEchoChar('*');
            exportDirPasswordFieldZIP.setEnabled(zipPasswordFieldEnabled);
            if (exportDirPasswordFieldZIP.isEnabled())
                exportDirPasswordFieldZIP.requestFocusInWindow();
            else
            if (cancelButton.isVisible())
                cancelButton.requestFocusInWindow();
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    /**
     * Klasse zur Darstellung der Dateiordner in exportDirComboBox.
     */
    private class ComboBoxRenderer extends CommonComboBoxRenderer {
        public ComboBoxRenderer() {
            super();
            // Entries are left-aligned so that long folder paths start at the same position.
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // The base renderer sets colours and selection; then the text is replaced by the
            // File's string form, its path, and every entry gets the folder icon.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value!=null)
                setText(value.toString());
            setIcon(folderIcon);
            return this;
        }
    }

    /**
     * Enums zum Ergebnis des Exports:
     * <li><code>SUCCESS</code> = Der Export war erfolgreich
     * <li><code>INCOMPLETE</code> = Ein oder mehrere Dokumente konnten nicht (vollständig) exportiert werden
     * <li><code>FAILURE</code> = Kein Dokument konnte gespeichert werden
     * <li><code>CANCELLED</code> = Der Export wurde abgebrochen
     */
    public enum ExportResult {SUCCESS, INCOMPLETE, FAILURE, NOT_SET, CANCELLED}

    /**
     * Enums zur Erstellung der ZIP-Datei:
     * <li><code>SUCCESS</code> = Die ZIP-Datei wurde erfolgreich erstellt
     * <li><code>INCOMPLETE</code> = Die ZIP-Datei ist unvollständig
     * <li><code>FAILURE</code> = Die ZIP-Datei konnte nicht erstellt werden.
     * <li><code>CANCELLED</code> = Die Erstellung der ZIP-Datei wurde abgebrochen
     */
    public enum ExportZIPCreationResult {SUCCESS, INCOMPLETE, FAILURE, NOT_SET, CANCELLED}
}
