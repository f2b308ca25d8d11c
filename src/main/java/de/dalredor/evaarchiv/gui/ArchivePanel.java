package de.dalredor.evaarchiv.gui;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.spinner.DateSpinner;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Constants.ROTATION;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.threads.ArchiveThread;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * This class represents the EVA-Archive mode.
 */
public class ArchivePanel extends JPanel implements PropertyChangeListener {

    /**
     * Archive action
     */
    public Action archiveAction = new ArchiveAction();

    /**
     * Helper thread
     */
    public ArchiveThread archiveThread;

    /**
     * Default constructor. Calls initComponents().
     */
    public ArchivePanel() {

        // Call Initialization of components
        initComponents();
        
    }

    /**
     * Enable the archive mode
     */
    public void enablePanel() {

        // If thread not present or not running restart it
        if (archiveThread == null || !archiveThread.isAlive()) {
            // A thread is only created if none exists or the previous one has ended.
            archiveThread = new ArchiveThread(5);
            archiveThread.start();
        }
        // Get current date GregorianCalendar object
        Calendar cal = Calendar.getInstance();
        // This is midnight today in local time. It is used as the upper bound of both date models.
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Set maximum date to current day
        docDateChooserPanel.getDateModel().setMaxDate(cal);
        // Set maximum date for time spinner date model to current day
        docDateSpinnerDateModel.setEnd(cal.getTime());
        // Restore default sender and docType db index
        senderDbIndex = Constants.USER_PREFS.getInt("default_sender", -1);
        // A missing preference defaults to doc type 0, whereas the sender defaults to -1.
        docTypeDbIndex = Constants.USER_PREFS.getInt("default_doc_type", 0);
        // Sort list of sender from db and add them to the list
        // Sort list of document type from db and add them to the list
        updateSenderList();
        // The lists are rebuilt after the indices are restored, so that the stored selection is
        // applied.
        updateDocTypeList();
        // Show this panel
        setVisible(true);

    }

    /**
     * Disable the archive mode
     */
    public void disablePanel(boolean disableArchiveThread) {
        archiveAction.setEnabled(false);
        // Preferences are written only when the combo index maps to a db index. A doc type with no
        // selection (-1) is not in the map, so nothing is stored.
        if (docTypeHashMap.get(docTypeComboBox.getSelectedIndex()) != null) {
            Constants.USER_PREFS.putInt("default_doc_type", docTypeHashMap.get(docTypeComboBox.getSelectedIndex()));
        }
        if (senderHashMap.get(senderComboBox.getSelectedIndex()) != null) {
            Constants.USER_PREFS.putInt("default_sender", senderHashMap.get(senderComboBox.getSelectedIndex()));
        }
        // If archiveThread should be disabled
        if (disableArchiveThread) {
            // If archiveTread is present and not busy
            if (archiveThread != null && !archiveThread.isBusy()) {
                // Shutdown archive thread
                archiveThread.interrupt();
                // Wait 1000ms for shutdown, otherwise let it run and terminate after it has finished
                for (int waitCount = 0; waitCount < 5 && archiveThread.isAlive(); waitCount++) {
                    try {
                        // Wait for shutdown
                        Constants.LOGGER.info("Warte 200ms auf Shutdown von " + archiveThread.getName());
                        Thread.sleep(200);
                    } catch (InterruptedException exc) {
                        Constants.LOGGER.warning(exc.toString());
                    }
                }
            }
        }
        // Hide this panel
        setVisible(false);

    }

    /**
     * Synchronous update of the internal docType list from the docType list. Also sets the selected docType
     * according to docTypeDbIndex.
     * <p>
     * To be used after the overall docType list changed (i.e. reloaded via preload, docTypes added or edited by the user).
     */
    public synchronized void updateDocTypeList() {

        // Clear sorted docType-Dbindex tree map
        sortedDocTypeTreeMap.clear();
        // The map is case-insensitive, so names differing only in case collapse into one key.
        // Which db index wins then depends on the HashMap iteration order. Deleted doc types are
        // left out.
        for (DocType docType : Globals.docTypeHashMap.values()) {
            if (!docType.isDeleted()) {
                sortedDocTypeTreeMap.put(docType.getName(), docType.getDBIndex());
            }
        }
        // Clear docType hash map
        docTypeHashMap.clear();
        // Clear up docType combo box
        docTypeComboBox.removeAllItems();
        // Fill up the overall (full) docType names array
        int i = 0;
        // Combo index i maps to the db index of the i-th name in case-insensitive order. If no db
        // index matches docTypeDbIndex, the first item added stays selected, because
        // DefaultComboBoxModel selects the first element added to an empty model.
        for (String name : sortedDocTypeTreeMap.keySet()) {
            Integer dbIndex = sortedDocTypeTreeMap.get(name);
            // Create docType hash map
            docTypeHashMap.put(i, dbIndex);
            // Update docType name popup menu
            docTypeComboBox.addItem(name);
            // If docType matches the stored docType index
            if (docTypeDbIndex == dbIndex) {
                // Set selected docType
                docTypeComboBox.setSelectedIndex(i);
            }
            i++;
        }

    }

    /**
     * synchronous update of the internal sender list from the sender list. Also sets the selected sender
     * according to senderDbIndex.
     * <p>
     * To be used after the overall sender list changed (i.e. reloaded via preload, senders added or edited by the user).
     */
    public synchronized void updateSenderList() {

        // Clear sorted sender-Dbindex tree map
        sortedSenderTreeMap.clear();
        // Same rules as the doc types: case-insensitive keys, deleted senders skipped.
        for (Sender sender : Globals.senderHashMap.values()) {
            if (!sender.isDeleted()) {
                sortedSenderTreeMap.put(sender.getName(), sender.getDBIndex());
            }
        }
        // Clear sender hash map
        senderHashMap.clear();
        // Clear up Sender box
        senderComboBox.removeAllItems();
        // Create placeholder in senderHashMap
        senderHashMap.put(-1, -1);
        // Fill up the overall (full) sender names array
        int i = 0;
        // The loop index starts at 0, so it never clashes with the -1 placeholder.
        for (String name : sortedSenderTreeMap.keySet()) {
            Integer dbIndex = sortedSenderTreeMap.get(name);
            // Create sender hash map
            senderHashMap.put(i, dbIndex);
            // Update sender name popup menu
            senderComboBox.addItem(name);
            // If sender matches the stored sender index
            if (senderDbIndex == dbIndex) {
                // Set selected sender
                senderComboBox.setSelectedIndex(i);
            }
            i++;
        }

    }

    /**
     * Load meta data from filename into the gui of the archive panel.
     *
     * @param file File whose name shall be parsed
     */
    public void loadMetadataFromFilename(File file) {

        // Split filename into individual components
        final String[] parts = FileUtil.getFileWithoutExtension(file).split("_", 6);

        //
        // Extract individual components
        //
        if (parts.length > 5) {
            String description = parts[5];
            // Remove internal number added by EVA
            if (description.matches(".*#{1}[0-9]{2}")) {
                description = description.substring(0, description.lastIndexOf("#"));
            }
            // Remove hex escape char added by EVA
            description = description.replaceAll("%3d", "");
            // If description is base64 encoded to circumvent filesystem limitations
            if (description.matches("[A-Za-z0-9=_-]{1,}")) {
                // Plain words such as a name also match the URL-safe base64 alphabet and get
                // decoded. The decoded text is used only if every char lies between 0x1E and
                // 0xFFFC. That rejects control characters, U+FFFD (what invalid UTF-8 decodes to)
                // and chars above 0xFFFC. A malformed base64 string throws
                // IllegalArgumentException and leaves the description unchanged.
                try {
                    // Decode description
                    final String decodedDescription = new String(Base64.getUrlDecoder().decode(description), Charset.forName("UTF-8"));
                    // Check for problematic chars
                    boolean decodedDescriptionOK = true;
                    for (int i = 0; i < decodedDescription.length(); i++) {
                        final int codePoint = decodedDescription.codePointAt(i);
                        if (codePoint < 0x001E || codePoint > 0xFFFC) {
                            decodedDescriptionOK = false;
                            break;
                        }
                    }
                    if (decodedDescriptionOK) {
                        description = decodedDescription;
                    }
                } catch (IllegalArgumentException ignore) {
                }
            }
            // Set description
            descriptionArea.setText(description.trim());
        }
        if (parts.length > 4) {
            String docDate = parts[4];
            // An empty date part leaves the spinner untouched. Eight digits are parsed, and any
            // other text sets today's date.
            if (!docDate.isEmpty()) {
                // If doc date is supplied in valid format
                if (docDate.matches("[0-9]{8}")) {
                    try {
                        // Parse string into Date object
                        Date date = new SimpleDateFormat("yyyyMMdd").parse(docDate);
                        // Set doc date
                        docDateSpinner.setValue(date);
                        docDateSpinnerDateModel.setValue(date);
                    } catch (ParseException exc) {
                        Constants.LOGGER.log(Level.WARNING, "Das Datum ist ungültig:", new Object[]{exc.getLocalizedMessage()});
                    }
                } else {
                    // Use todays date
                    Date date = new Date();
                    docDateSpinner.setValue(date);
                    docDateSpinnerDateModel.setValue(date);
                }
            }
        }
        if (parts.length > 3) {
            String docType = parts[3];
            if (!docType.isEmpty()) {
                // This local variable shadows the docTypeDbIndex field, so the field is not
                // updated here. A numeric value is taken as a db index directly. Otherwise the
                // name must match a sorted key exactly, including case, because Objects.equals is
                // used rather than the map's case-insensitive lookup.
                Integer docTypeDbIndex = null;
                // Try parsing as int
                try {
                    // Convert string into number
                    docTypeDbIndex = Integer.valueOf(docType);
                    // If not a number, find matching docType dbIndex via docType name
                } catch (NumberFormatException exc) {
                    // Get doc type number from doc type array via name
                    for (Map.Entry<String, Integer> entry : sortedDocTypeTreeMap.entrySet()) {
                        if (Objects.equals(docType, entry.getKey())) {
                            docTypeDbIndex = entry.getValue();
                            break;
                        }
                    }
                }
                // If a valid dbIndex was found
                if (docTypeDbIndex != null) {
                    // Find docType via dbIndex
                    for (Map.Entry<Integer, Integer> entry : docTypeHashMap.entrySet()) {
                        if (Objects.equals(docTypeDbIndex, entry.getValue())) {
                            // Select the corresponding doctype within the combobox
                            docTypeComboBox.setSelectedIndex(entry.getKey());
                            break;
                        }
                    }
                    // Otherwise warn the user
                } else {
                    Constants.LOGGER.log(Level.WARNING, "Die Angabe der Dokumentart ist ungültig:", docType);
                }
            }
        }
        if (parts.length > 2) {
            String sender = parts[2];
            if (!sender.isEmpty()) {
                // This local variable shadows the senderDbIndex field. Numeric text is a db index,
                // and anything else must match a sender name exactly, including case.
                Integer senderDbIndex = null;
                // Try parsing as int
                try {
                    // Convert string into number
                    senderDbIndex = Integer.valueOf(sender);
                    // If not a number, find matching sender dbIndex via sender name
                } catch (NumberFormatException exc) {
                    // Try finding sender via name
                    for (Map.Entry<String, Integer> entry : sortedSenderTreeMap.entrySet()) {
                        if (Objects.equals(sender, entry.getKey())) {
                            senderDbIndex = entry.getValue();
                            break;
                        }
                    }
                }
                // If a valid dbIndex was found
                if (senderDbIndex != null) {
                    // Find sender via dbIndex
                    for (Map.Entry<Integer, Integer> entry : senderHashMap.entrySet()) {
                        if (Objects.equals(senderDbIndex, entry.getValue())) {
                            // Select the corresponding sender within the combobox
                            senderComboBox.setSelectedIndex(entry.getKey());
                            break;
                        }
                    }
                } else {
                    Constants.LOGGER.log(Level.WARNING, "Die Angabe des Absenders ist ungültig:", sender);
                }
            }
            // If no sender was found
            if (senderComboBox.getSelectedIndex() == -1) {
                // Set editable sender component to without sender
                senderComboBoxEditor.setItem(withoutSender.getName());
                // Puts the caret at position 0 so the start of the name is visible.
                senderComboBoxEditorComponent.setSelectionStart(0);
            }
        }
        if (parts.length > 1) {
            String pnr = parts[1];
            String uci = parts[0];
            // Only a one-letter uci with a non-empty patient number changes the patient. "V" maps
            // to "DEV", "T" to "HOT", and any other letter x to "EV"+x, so "A" becomes "EVA".
            if (uci.length() == 1 && !pnr.isEmpty()) {
                uci = switch (uci) {
                    case "V" -> "DEV";
                    case "T" -> "HOT";
                    default -> "EV" + uci;
                };

                Patient pat;
                // Start with pat number 0
                pat = new Patient(uci + "^0");
                // If no pat number, leave pat number at 0
                if (!pnr.equals("0") && pnr.matches("[0-9]{1,8}")) {
                    // Create patient via pnr
                    Vector<String> srvReply = new Vector<String>();
                    // This sends a synchronous server request on the calling thread. A patient
                    // with an empty name in the reply is treated as not found.
                    Globals.serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT, uci + " " + pnr);
                    pat = new Patient(srvReply.firstElement());
                    if (pat.name.isEmpty()) {
                        // Warn the user the pat wasn't found and set pat number to 0
                        Constants.LOGGER.log(Level.WARNING, "Die Patientennummer " + uci + " " + pnr + " ist nicht vorhanden");
                        pat = new Patient(uci + "^0");
                    }
                }
                // if new patient!=old patient
                if (!Objects.equals(pat.uci + pat.nummer, Globals.patient.uci + Globals.patient.nummer)) {
                    // Change patient
                    Globals.changePatient(pat, true, true, Globals.archivist.getAcronym(), false);
                }
            }
        }

    }

    /**
     * Get index of selected sender
     *
     * @return index of sender
     */
    public int getSelectedSenderDbIndex() {

        // Returns -1 for an index without a mapping. For the sender, index -1 yields the
        // placeholder -1.
        Integer index = senderHashMap.get(senderComboBox.getSelectedIndex());
        return index == null ? -1 : index;

    }

    /**
     * Get index of selected docType
     *
     * @return index of docType
     */
    public int getSelectedDocTypeDbIndex() {

        Integer index = docTypeHashMap.get(docTypeComboBox.getSelectedIndex());
        return index == null ? -1 : index;

    }

    /**
     * Get text of selected description
     *
     * @return text of selected description
     */
    public String getSelectedDescription() {

        return descriptionArea.getText();

    }

    /**
     * Get selected document date
     *
     * @return selected document date
     */
    public Date getSelectedDocDate() {

        return (Date) docDateSpinner.getValue();

    }

    /**
     * Get the description area
     *
     * @return description area
     */
    public JTextArea getDescriptionArea() {
        return descriptionArea;
    }

    /**
     * Update epa control panel elements after selection change
     */
    public void updateEpaGuiElements() {

        // Whether the checkBox shall be enabled or not
        boolean checkBoxEnable = false;
        // Whether the checkBox shall be visible
        boolean checkBoxVisible = false;
        // Whether the hintLabel shall be visible
        boolean hintLabelVisible = false;
        // Icon of the hintLabel
        Icon hintLabelIcon = null;
        // ToolTipText of the hintLabel
        String hintLabelToolTipText = null;
        // If a patient is active
        if (!Objects.equals(Globals.patient.nummer, "0")) {
            // Show the checkBox
            checkBoxVisible = true;
            // Show the hintLabel
            hintLabelVisible = true;
            // The checks run in priority order: the patient's no-upload wish, then epaStatus "0"
            // (no access), then an empty epaStatus (no ePA), then the file types. Any other
            // status, including null, reaches the file check. Only the last case enables the check
            // box.
            if (Objects.equals(Globals.patient.epaKeinUpload, "1")) {
                // Set label icon to restriction
                hintLabelIcon = Icons.getSmallImageIcon("epa", "Restriktion");
                // Set label toolTipText to restriction
                hintLabelToolTipText = "<html>Der Patient wünscht generell <b>keinen</b><br>Upload von Dokumenten in seine ePA.</html>";
            } else if (Objects.equals(Globals.patient.epaStatus, "0")) {
                // Set label icon to missing patient ePA access
                hintLabelIcon = Icons.getSmallImageIcon("epa", "ePAKeinZugriff");
                // Set label toolTipText to missing patient ePA access
                hintLabelToolTipText = "Es besteht kein Zugriff auf die ePA des Patienten.";
            } else if (Objects.equals(Globals.patient.epaStatus, "")) {
                // Set label icon to missing patient ePA
                hintLabelIcon = Icons.getSmallImageIcon("epa", "KeineEPA");
                // Set label toolTipText to missing patient ePA
                hintLabelToolTipText = "Der Patient hat keine ePA.";
            }
            else {
                // If in archive mode and not in image entry mode
                if (EvaArchiv.archiveMode && !EvaArchiv.imageImportMode) {
                    // Go through the list of selected files
                    for (File selectedFile : EvaArchiv.fileTable.getSelectedFiles()) {
                        // If the file extension is not supported by the ePA
                        if (!Globals.epaSupportedFileExtensions.contains(FileUtil.getFileExtension(selectedFile).toLowerCase())) {
                            // Set label icon to restriction
                            hintLabelIcon = Icons.getSmallImageIcon("epa", "NichtHochladen");
                            // Set label toolTipText to restriction
                            hintLabelToolTipText = "Der Dateityp des Dokuments wird nicht für den ePA-Upload unterstützt.";
                            // One unsupported file among the selection is enough. Extensions are
                            // lowercased before the lookup.
                            break;
                        }
                    }
                }
                // If a hint icon is set the state won't change
                if (hintLabelIcon == null) {
                    // Enable the checkBox
                    checkBoxEnable = true;
                    // Set label icon to present patient ePA with access
                    hintLabelIcon = Icons.getSmallImageIcon("epa", "ePAIcon");
                    // Set label toolTipText to present patient ePA with access
                    hintLabelToolTipText = "Es besteht Zugriff auf die ePA des Patienten.";
                }
            }
        }
        // Set whether the checkBox shall be enabled
        isEpaUploadCheckBox.setEnabled(checkBoxEnable);
        // Set whether the checkBox shall be visible
        isEpaUploadCheckBox.setVisible(checkBoxVisible);
        // Set whether the hintLabel shall be visible
        epaHintLabel.setVisible(hintLabelVisible);
        // Set hintLabel icon
        epaHintLabel.setIcon(hintLabelIcon);
        // Set hintLabel toolTipText
        epaHintLabel.setToolTipText(hintLabelToolTipText);

    }
    /*
     * variables
     */
    /**
     * Dummy sender for "without sender" object
     */
    private final Sender withoutSender = new Sender(-1);
    /**
     * Index of the sender selected within the sender combo box
     */
    private int senderDbIndex = Constants.USER_PREFS.getInt("default_sender", -1);
    /**
     * Index of the docType selected within the docType combo box
     */
    private int docTypeDbIndex = Constants.USER_PREFS.getInt("default_doc_type", 0);
    /**
     * Sorted docType-Dbindex treeMap
     */
    private final TreeMap<String, Integer> sortedDocTypeTreeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Sorted sender-Dbindex treeMap
     */
    private final TreeMap<String, Integer> sortedSenderTreeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
    /**
     * DocType hashMap, used to retrieve the dbIndex via the combo box index
     */
    private final HashMap<Integer, Integer> docTypeHashMap = new HashMap<Integer, Integer>();
    /**
     * Sender hashMap, used to retrieve the dbIndex via the combo box index
     */
    private final HashMap<Integer, Integer> senderHashMap = new HashMap<Integer, Integer>();
    /**
     * Doctyype label
     */
    private final JLabel docTypeLabel = new JLabel("Dokumentart:", Icons.getLargeImageIcon("mimetypes", "x-office-document"), JLabel.LEFT);
    /**
     * Document date label
     */
    private final JLabel docDateLabel = new JLabel("Dokumentdatum:", Icons.getLargeImageIcon("mimetypes", "x-office-calendar"), JLabel.LEFT);
    /**
     * Sender label
     */
    private final JLabel senderLabel = new JLabel("Absender:", Icons.getLargeImageIcon("apps", "office-address-book"), JLabel.LEFT);
    /**
     * Description label
     */
    private final JLabel descriptionLabel = new JLabel("Beschreibung:", Icons.getLargeImageIcon("mimetypes", "text-x-texinfo"), JLabel.LEFT);
    /**
     * Common combo box renderer for docType and sender combo boxes
     */
    private final CommonComboBoxRenderer comboBoxRenderer = new CommonComboBoxRenderer();
    /**
     * Sender combo box action listener
     */
    private final SenderComboBoxActionListener senderComboBoxActionListener = new SenderComboBoxActionListener(this);
    /**
     * Sender combo box focus listener
     */
    private final SenderComboBoxFocusListener senderComboBoxFocusListener = new SenderComboBoxFocusListener();
    /**
     * Combo box for selection of docType
     */
    private final JComboBox<String> docTypeComboBox = new JComboBox<String>();
    /**
     * Combo box for selection of the sender
     */
    private final JComboBox<String> senderComboBox = new JComboBox<String>();

    /**
     * Editor for combo box sender element
     */
    private final ComboBoxEditor senderComboBoxEditor = senderComboBox.getEditor();

    /**
     * SenderComboBoxEditor component (inner JTextComponent)
     */
    private final JTextComponent senderComboBoxEditorComponent = (JTextComponent) senderComboBoxEditor.getEditorComponent();

    /**
     * docTypeComboBoxEditorComponent (inner JTextComponent)
     */
    private final JTextComponent docTypeComboBoxEditorComponent = (JTextComponent) docTypeComboBox.getEditor().getEditorComponent();

    /**
     * Description area
     */
    private final JTextArea descriptionArea = new JTextArea(4, 0);
    /**
     * Scroll pane for text area description field
     */
    private final JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);
    /**
     * Button for archiving
     */
    private final JButton archiveButton = new JButton();
    /**
     * Spinner date model
     */
    private final SpinnerDateModel docDateSpinnerDateModel = new SpinnerDateModel();
    /**
     * Document date spinner
     */
    private final DateSpinner docDateSpinner = new DateSpinner("dd.MM.yyyy");
    /**
     * Button for opening the time dialog
     */
    private final JButton docDateButton = new JButton();
    /**
     * Document date time chooser
     */
    private final DateChooserPanel docDateChooserPanel = new DateChooserPanel(true, false, false);
    /**
     * Document date time dialog
     */
    private final JDialog docDateDialog = new JDialog(Globals.evaArchiv, "Dokumentdatum", true);
    /**
     * Dialog cancel flag
     */
    private boolean docDateDialogCancel;
    /**
     * Read document CheckBox
     */
    private final JCheckBox isReadCheckBox = new JCheckBox("Gelesen");
    /**
     * Upload document into ePA
     */
    private final JCheckBox isEpaUploadCheckBox = new JCheckBox("In die ePA hochladen");
    /**
     * ePA hint label
     */
    private final JLabel epaHintLabel = new JLabel();
    /**
     * DocType
     */
    private DocType docType = Globals.docTypeHashMap.get(docTypeDbIndex);

    /*
     *   _____      _   _
     *  |_   _|    (_) | |
     *    | |  _ __  _| |_
     *    | | | '_ \| | __|
     *   _| |_| | | | | |_
     *  |_____|_| |_|_|\__|
     *
     */

    /**
     * Initialization of the components of the archive panel
     */
    private void initComponents() {

        // Set minimum selectable date of the date model to 1.1.1841
        Calendar cal = Calendar.getInstance();
        // Calendar months are zero-based, so 0 is January. Milliseconds are not cleared here.
        cal.set(1841, 0, 1, 0, 0, 0);
        docDateChooserPanel.getDateModel().setMinDate(cal);
        docDateSpinnerDateModel.setStart(cal.getTime());
        // Set maximum date to current day
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Set maximum date
        docDateChooserPanel.getDateModel().setMaxDate(cal);
        // Set maximum date for time spinner date model
        docDateSpinnerDateModel.setEnd(cal.getTime());
        // Set value of date spinner to current date
        docDateSpinner.setValue(cal.getTime());
        // Set value of date spinner date model to current date
        docDateSpinnerDateModel.setValue(cal.getTime());
        // Set background color of document date chooser panel to white
        docDateChooserPanel.setBackground(Color.WHITE);
        // Set background color of document date chooser panel title panel
        docDateChooserPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
        // Add item listener to document date dialog
        docDateChooserPanel.addItemListener(itemEvent -> {
            // Grab focus from document date chooser panel, otherwise it takes control over the accelerator keys (ESC),
            // which would result in it beeing closed on the next opening
            docDateChooserPanel.requestFocusInWindow();
            // Hide document date dialog
            docDateDialog.setVisible(false);
        });
        // Set the images to be used as the icon for this window
        docDateDialog.setIconImages(Icons.getWindowIconImages());
        // Disable resizing of the dialog
        docDateDialog.setResizable(false);
        // Add input mapping
        docDateDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        // Add action mapping
        docDateDialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
            // ESC and closing the window set the cancel flag. Picking a date in the chooser hides
            // the dialog without setting it, which counts as accepting.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set cancel flag
                docDateDialogCancel = true;
                // Hide document date dialog
                docDateDialog.setVisible(false);
            }
        });
        // If the window is closed via the windows exit button
        docDateDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Set cancel flag
                docDateDialogCancel = true;
            }
        });
        // Add time dialog components
        docDateDialog.add(docDateChooserPanel);
        // Adjust size and set layout
        docDateDialog.pack();
        // Set date model that is used by the spinner
        docDateSpinner.setModel(docDateSpinnerDateModel);
        // Set date spinner properties
        docDateSpinner.setToolTipText("Das Datum des Dokuments im Format MM.DD.JJJJ");
        // The value is committed only on focus loss or Enter, and invalid text is allowed while
        // typing. The document listener below marks unparsable text in red.
        docDateSpinner.setCommitsOnValidEdit(false);
        docDateSpinner.setAllowsInvalid(true);
        // Writing the corrected value back fires this listener again. That second pass changes
        // nothing, because the year is then at least 1000 and not above the current year.
        docDateSpinner.addChangeListener(changeEvent -> {
            // Get the value from the date spinner
            Date date = (Date) docDateSpinner.getValue();
            // Get a Calendar instance
            Calendar cal1 = Calendar.getInstance();
            // Cache the current year
            int currentYear = cal1.get(Calendar.YEAR);
            // Set the date from the spinner
            cal1.setTime(date);
            // Get the year now
            int year = cal1.get(Calendar.YEAR);
            // Otherwise basic fault tolerance if users enter only the ones or ones and tens digits
            if (year < 10) {
                // Short years are completed with the leading digits of the current year by string
                // concatenation, not by padding. With a current year of 2024, year 3 becomes
                // "202"+"3" = 2023, year 24 becomes "20"+"24" = 2024, and year 123 becomes
                // "2"+"123" = 2123, which is then capped below.
                cal1.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 3) + year));
            } else if (year < 100) {
                cal1.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 2) + year));
            } else if (year < 1000) {
                cal1.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 1) + year));
            }
            // If the year is higher than currentYear
            if (cal1.get(Calendar.YEAR) > currentYear) {
                // Reset year to currentYear
                cal1.set(Calendar.YEAR, currentYear);
            }
            // Write corrected value back to spinner
            docDateSpinner.setValue(cal1.getTime());
            // Write corrected value back to spinner date model
            docDateSpinnerDateModel.setValue(cal1.getTime());
            // Write corrected value back to date
            date.setTime(cal1.getTime().getTime());
            // If the chosen date is today change date label back to black
            if (LocalDate.ofInstant(date.toInstant(), ZoneId.systemDefault()).isEqual(LocalDate.now())) {
                // The label turns blue with "(bearbeitet)" whenever the date differs from today in
                // the default time zone.
                docDateLabel.setForeground(Color.BLACK);
                docDateLabel.setText("Dokumentdatum:");
            } else {
                // ...otherwise set date label to blue and change text
                docDateLabel.setForeground(Color.BLUE);
                docDateLabel.setText("Dokumentdatum: (bearbeitet)");
            }
        });
        // Get the text field of the date spinner editor
        final JFormattedTextField textField = ((JSpinner.DateEditor) docDateSpinner.getEditor()).getTextField();
        // Add doc spinner text field document listener performing format checking
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent ignore) {
                try {
                    // The text is only tested with the formatter, not committed. Black means
                    // parsable, red means not.
                    textField.getFormatter().stringToValue(textField.getText());
                    // Set time spinner textfield color to black
                    textField.setForeground(Color.BLACK);
                } catch (ParseException exc) {
                    // Set time spinner textfield color to red
                    textField.setForeground(Color.RED);
                }
            }

            @Override
            public void removeUpdate(DocumentEvent ignore) {
                try {
                    textField.getFormatter().stringToValue(textField.getText());
                    // Set time spinner textfield color to black
                    textField.setForeground(Color.BLACK);
                } catch (ParseException exc) {
                    // Set time spinner textfield color to red
                    textField.setForeground(Color.RED);
                }
            }

            // Attribute changes do not change the text, so no check is needed.
            @Override
            public void changedUpdate(DocumentEvent ignore) {
            }
        });
        // Document date button
        docDateButton.setAction(new AbstractAction() {
            // Constructor
            {
                putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zur Auswahl des Dokumentdatums (Alt+T)");
                putValue(MNEMONIC_KEY, KeyEvent.VK_T);
                putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "view-calendar-month"));
                putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-calendar-month"));
            }

            // The dialog is modal, so setVisible(true) blocks until it is hidden. The cancel flag
            // is then read and cleared for the next opening.
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set selected date time in chooser panel to date spinner value
                docDateChooserPanel.setSelectedDate((Date) docDateSpinner.getValue());
                // Set location of dialog relative to date button
                docDateDialog.setLocationRelativeTo(docDateButton);
                // Set the dialog visible
                docDateDialog.setVisible(true);
                // if time dialog was closed regularly
                if (!docDateDialogCancel) {
                    // Set date spinner value to chooser panel selected date
                    docDateSpinner.setValue(docDateChooserPanel.getSelectedDate());
                    docDateSpinnerDateModel.setValue(docDateChooserPanel.getSelectedDate());
                    descriptionArea.requestFocusInWindow();
                } else {
                    // Clear cancelled flag
                    docDateDialogCancel = false;
                }
            }
        });
        // Set label parameters
        docDateLabel.setDisplayedMnemonic(KeyEvent.VK_M);
        docDateLabel.setLabelFor(docDateSpinner);
        // Set label parameters
        docTypeLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        docTypeLabel.setLabelFor(docTypeComboBox);
        // Set parameters of document type combo box
        docTypeComboBox.setToolTipText("Die Art des Dokuments");
        docTypeComboBox.setRenderer(comboBoxRenderer);
        // Set maximum number of doc type entries to show in popup
        docTypeComboBox.setMaximumRowCount(12);
        // Add focus listener for setting the cursor to position 0
        docTypeComboBoxEditorComponent.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent ignore) {
            }

            @Override
            public void focusLost(FocusEvent ignore) {
                // Collapsing the selection to 0 when focus is lost leaves the start of the doc
                // type name visible.
                docTypeComboBoxEditorComponent.setSelectionEnd(0);
            }
        });
        // Add auto completion to doc type combo box
        AutoCompleteDecorator.decorate(docTypeComboBox);
        // Make doctype selection context sensitive i.e. changing doctype updates the read and ePA check boxes
        docTypeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                // Deselect events are ignored. So are events fired while docTypeHashMap is empty:
                // the update methods clear the map before removeAllItems, so events fired during
                // removal do no lookup.
                if (event.getStateChange() == ItemEvent.SELECTED && !docTypeHashMap.isEmpty()) {
                    // Update selected DocType
                    docType = Globals.docTypeHashMap.get(docTypeHashMap.get(docTypeComboBox.getSelectedIndex()));
                    // Unselect isRead checkbox
                    isReadCheckBox.setSelected(false);
                    // Set visibility of isRead checkbox
                    isReadCheckBox.setVisible(docType.hasReadConfirmation());
                    // If the archivist permission object hash map contains no archivist or archivist is allowed to chnage
                    if (Globals.archivistPrmHashMap.get(Globals.UCI) == null || Globals.archivistPrmHashMap.get(Globals.UCI).dok || Globals.archivist.isAuthor()) {
                        // Enable the checkbox
                        isReadCheckBox.setEnabled(true);
                    } else {
                        // Disable the checkbox
                        isReadCheckBox.setEnabled(false);
                    }
                    // Select upload document into epa check box
                    isEpaUploadCheckBox.setSelected(docType.isIsEpaUpload());
                }
            }
        });
        // Set label parameters
        senderLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        senderLabel.setLabelFor(senderComboBox);
        // Set parameters of sender combo box
        senderComboBox.setEditable(true);
        senderComboBox.setToolTipText("Der Absender des Dokuments");
        senderComboBox.setRenderer(comboBoxRenderer);
        senderComboBox.setMaximumRowCount(15);
        // Add action listener
        senderComboBox.addActionListener(senderComboBoxActionListener);
        // Add focus listener
        senderComboBoxEditorComponent.addFocusListener(senderComboBoxFocusListener);
        // Add auto completion to sender combo box
        AutoCompleteDecorator.decorate(senderComboBox);
        // Set read check box parameters
        isReadCheckBox.setMnemonic(KeyEvent.VK_G);
        isReadCheckBox.setToolTipText("<html>Setzt Status des Dokumentes auf Gelesen<br>(erlaubt nur für Autoren).</html>");
        // Disable epa upload check box
        isEpaUploadCheckBox.setVisible(false);
        isEpaUploadCheckBox.setEnabled(false);
        isEpaUploadCheckBox.setMnemonic(KeyEvent.VK_C);
        isEpaUploadCheckBox.setToolTipText("<html>Das Dokument wird nach dem Archivieren<br>für das Hochladen in die ePA vorbereitet,<br>ggf. müssen fehlende Metadaten ergänzt werden.</html>");
        // Hide epa hint label
        epaHintLabel.setVisible(false);
        // Set description area parameters
        descriptionLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        descriptionLabel.setLabelFor(descriptionArea);
        descriptionArea.setLineWrap(true);
        descriptionArea.setWrapStyleWord(true);
        descriptionArea.setToolTipText("Die Beschreibung des Dokuments");
        // Set archive button action
        archiveButton.setAction(archiveAction);
        // Set layout
        setLayout(new MigLayout());
        // Add components
        add(senderLabel, "wrap");
        add(senderComboBox, "wmin 100, growx, wrap 10");
        add(docTypeLabel, "wrap");
        add(docTypeComboBox, "growx, wrap 10");
        add(docDateLabel, "wrap");
        // The spinner width is fixed at its preferred width plus 5 px. "split 5" puts the spinner,
        // date button, read box, ePA box and hint label in one cell.
        add(docDateSpinner, "split 5, wmin " + (docDateSpinner.getPreferredSize().width + 5) + ", wmax " + (docDateSpinner.getPreferredSize().width + 5));
        add(docDateButton, "");
        add(isReadCheckBox, "gap para");
        add(isEpaUploadCheckBox, "gap para");
        add(epaHintLabel, "wrap 10");
        add(descriptionLabel, "wrap");
        add(descriptionScrollPane, "growx, wrap 10");
        add(archiveButton, "align 50% 50%");
        // Set gui container size variant according to user setting
        Icons.setContainerSizeVariant(this);
        // Change gui to correct look and feel
        SwingUtilities.updateComponentTreeUI(this);
        // Patch AWT focus traversal keys
        Misc.patchFocusTraversalKeys(descriptionArea);

    }

    /**
     * Archive all selected files
     */
    private void archiveFiles() {

        // If server not online
        if (!Globals.serverIsOnline) {
            SimpleDialog.show(this, "Dokument archivieren",
                    "Es besteht keine Verbindung zum EVA Server.\n" + "Dokumente können nicht archiviert werden.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // If archiving only at patient and no patient present
        if (Constants.USER_PREFS.getBoolean("archive_only_at_patient", false)
                && Globals.patient.nummer.equals("0")) {
            SimpleDialog.show(this, "Dokument archivieren", "Archivieren ist nur bei einem\naufgerufenen Patienten möglich.",
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // If archiving only at patient main record and patient has not a main record
        if (Constants.USER_PREFS.getBoolean("archive_only_at_mainpatient", false)
                && !Globals.patient.nummer.equals("0") && Globals.patient.hauptkarte.isEmpty()) {
            Boolean autoCall = Constants.USER_PREFS.getBoolean("autocall_mainpatient", false);
            SimpleDialog.show(this, "Dokument archivieren",
                    "Archivieren ist nur bei Patientenhauptkarten möglich."
                    + (autoCall ? ".\nEs wird die Hauptkarte des Patienten aufgerufen." : ""),
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            if (!autoCall) {
                return;
            }
            // Create patient via uci + pnr
            Vector<String> srvReply = new Vector<String>();
            Globals.serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT_MAIN, Globals.patient.uci + " " + Globals.patient.nummer);
            Patient pat = new Patient(srvReply.firstElement());
            // The lookup counts as failed if it returns patient 0 or the same uci and number as
            // the current patient.
            if (Objects.equals(pat.nummer, "0") || Objects.equals((Globals.patient.uci + Globals.patient.nummer), (pat.uci + pat.nummer))) {
                // Warn the user the main record wasn't found
                SimpleDialog.show(this, "Dokument archivieren",
                        "Die Hauptkarte zum Patient\n" + Globals.patient.toString()
                        + "\nwurde nicht gefunden.",
                        JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            Globals.changePatient(pat, true, true, Globals.archivist.getAcronym(), false);

        }
        // If TMP dir does not exist
        File shareDir = new File(Globals.serverShareDir + "/TMP");
        if (!shareDir.exists()) {
            SimpleDialog.show(this, "Dokument archivieren",
                    "Das Verzeichnis " + shareDir + " existiert nicht.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION,
                    null);
            return;
        }
        // If TMP dir is not writable
        if (!shareDir.canWrite()) {
            SimpleDialog.show(this, "Dokument archivieren",
                    "Für das Verzeichnis " + shareDir + " bestehen keine Schreibrechte.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // If not enough freespace available in share dir
        if (shareDir.getFreeSpace() < 50000000L + EvaArchiv.fileTable.getSelectedFileSize()) {
            SimpleDialog.show(this, "Dokument archivieren",
                    "Im Verzeichnis " + shareDir
                    + " steht nicht genügend freier Speicherplatz zur Verfügung.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // If archive thread is not running
        if (!archiveThread.isAlive()) {
            SimpleDialog.show(this, "Dokument archivieren", "Der Archivierungs-Thread ist nicht aktiv.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        // If no doctype selected
        if (docTypeHashMap.get(docTypeComboBox.getSelectedIndex()) == null) {
            SimpleDialog.show(this, "Dokument archivieren",
                    "Bitte geben Sie eine Dokumentart an.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            docTypeComboBox.requestFocusInWindow();
            return;
        }
        // If no sender selected
        if (senderHashMap.get(senderComboBox.getSelectedIndex()) == null) {
            SimpleDialog.show(this, "Dokument archivieren",
                    "Bitte geben Sie einen Absender an.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            senderComboBox.requestFocusInWindow();
            return;
        }
        // If no date selected
        // If date is not valid
        if (checkDate((Date) docDateSpinner.getValue())) {
            ((JSpinner.DateEditor) docDateSpinner.getEditor()).getTextField().requestFocusInWindow();
            return;
        }
        // Disable switching of mode
        EvaArchiv.switchModeAllowed = false;
        // Disable acquire button
        EvaArchiv.imageImportPanel.enableAcquireAction(false);

        //
        // Get confirmation simpleDialog on archiving
        //
        if (Constants.USER_PREFS.getBoolean("ask_before_archive", true)) {
            String message;
            String acronym = Globals.archivist.getAcronym();
            message = "<html>Möchten Sie das Dokument";
            // Show text for clearing an previously set acronym
            if (acronym.equals(" ")) {
                message += "<br><b>ohne</b> Dokumentationskürzel";
                // Show acronym
            } else if (!acronym.isEmpty()) {
                message += " unter dem<br>" + "Dokumentationskürzel <b>" + acronym + "</b>";
            }
            // If no patient active
            if (Globals.patient.nummer.equals("0")) {
                message += " archivieren?<br>" + "Es ist <b>kein Patient</b> aufgerufen.</html>";
            } else {
                message += " zum Patient<br>";
                // If patient active show patient name
                message += "<b>" + (Globals.patient.name.length() > 15
                        ? Globals.patient.name.substring(0, 15) + "</b>&hellip;<b>"
                        : Globals.patient.name)
                        + ", " + (Globals.patient.vorname.length() > 8
                        ? Globals.patient.vorname.substring(0, 8) + "</b>&hellip;<b>"
                        : Globals.patient.vorname)
                        + " *"
                        + (Globals.patient.getGeburtsdatum().isEmpty()
                        ? "(fehlt)"
                        : Globals.patient.getGebDatString());
                message += "</b><br>archivieren?</html>";
            }
            // Archiving continues only if the dialog returns 0.
            if (SimpleDialog.show(this, "Bestätigung erforderlich", message,
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                // Enable acquire button
                EvaArchiv.imageImportPanel.enableAcquireAction(true);
                // Enable switching of mode
                EvaArchiv.switchModeAllowed = true;
                return;
            }
        }

        // Disable archive action to prevent repeated start
        archiveAction.setEnabled(false);

        //
        // Create the document object to be put into the input queue of the archive thread
        //
        docTypeDbIndex = docTypeHashMap.get(docTypeComboBox.getSelectedIndex());
        senderDbIndex = senderHashMap.get(senderComboBox.getSelectedIndex());
        // Get document date
        Date docDate = (Date) docDateSpinner.getValue();
        // Name of medical attendant
        String medicalAttendant = "";
        if (Globals.patient.betreuer != null) {
            medicalAttendant = Globals.patient.betreuer;
        }
        // Name of reader
        String reader;
        // Read date
        String readDate;
        // If doc type has no read confirmation or report is marked as read
        if (!docType.hasReadConfirmation() || isReadCheckBox.isSelected() && isReadCheckBox.isEnabled()) {
            // Use archivist acronym as reader
            reader = Globals.archivist.getAcronym();
            // Get date as horolog
            readDate = Misc.dateTo$h(new Date(), false);
            // If connection to server present
            if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
                try {
                    // Get horolog for correct time mumps sever is on
                    readDate = Globals.evaConnector.getHorolog("EVA");
                } catch (RemoteException | MumpsExecuteException exc) {
                    Constants.LOGGER.warning(exc.getMessage());
                }
            }
        } else {
            // Fields must not be filled as long as report is marked as unread, otherwise its being marked as read
            reader = "";
            readDate = "";
        }
        // Create mapping for the page rotations
        int documentPages = 0;
        TreeMap<Integer, ROTATION> pageRotations = new TreeMap<>();
        // Initialize list of document entries
        List<DocumentEntry> documentEntrys;
        // If image import mode is active
        if (EvaArchiv.archiveMode && EvaArchiv.imageImportMode && EvaArchiv.importImageViewer.getPages() > 0) {
            // Get document pages, use selected pages or if no pages selected assume all pages
            documentPages = EvaArchiv.importImageViewer.getSelectedPageList().size();
            if (documentPages == 0) {
                documentPages = EvaArchiv.importImageViewer.getPages();
            }
            // Save tiff image to disk
            File file = EvaArchiv.imageImportPanel.saveImage(this, "tmp", true);
            // The save failed, so both flags and the archive action are restored before returning.
            if (file == null) {
                SimpleDialog.show(this, "Fehler beim Speichern", "Das Bild konnte nicht gespeichert werden.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                // Enable acquire button
                EvaArchiv.imageImportPanel.enableAcquireAction(true);
                // Enable switching of mode
                EvaArchiv.switchModeAllowed = true;
                // Enable archive action
                archiveAction.setEnabled(true);
                return;
            }
            documentEntrys = new ArrayList<DocumentEntry>(1);
            documentEntrys.add(new DocumentEntry(file.getAbsolutePath(), documentPages));
        } else {// Otherwise if one or more files in the file table (i.e. archive mode) are selected
            documentEntrys = EvaArchiv.fileTable.getSelectedRowObjectsAsDocumentEntrys();
            Integer pageNumber = 0;
            for (DocumentEntry documentEntry : documentEntrys) {
                Integer entryPages = documentEntry.getPages();
                documentPages += entryPages;
                // If document has page rotations
                if (documentEntry.getPageRotations() != null) {
                    // Rotations are renumbered into one page sequence across all selected entries,
                    // 1-based. For example, if the first entry has 3 pages and a rotation map,
                    // page 1 of the second entry is stored under overall page 4. Pages without an
                    // entry count as ROTATION._0, and only non-zero rotations are put into the
                    // map.
                    for (int page = 1; page <= entryPages; page++) {
                        // Advance the overall page number
                        pageNumber++;
                        ROTATION rotation = documentEntry.getPageRotations().get(page);
                        if (rotation == null) {
                            rotation = ROTATION._0;
                        }
                        if (!rotation.equals(ROTATION._0)) {
                            pageRotations.put(pageNumber, rotation);
                        }
                    }
                }
            }
        }

        // Create document object
        Document document = new Document((isEpaUploadCheckBox.isVisible() && isEpaUploadCheckBox.isEnabled() && isEpaUploadCheckBox.isSelected()) ? -2 : -1, Globals.patient.uci, Globals.patient.nummer,
                Globals.user.getDBIndex(), docTypeDbIndex,
                Misc.dateTo$h(docDate, true), senderDbIndex, "", "", documentPages, "",
                descriptionArea.getText(), documentEntrys, Globals.archivist.getAcronym(), medicalAttendant,
                readDate, reader, "", "", "", "");
        // Add page rotations to document
        document.setPageRotations(pageRotations);
        // Add document to input queue of archive thread
        if (!archiveThread.insertDocument(document)) {
            SimpleDialog.show(this, "Fehler beim Archivieren", "Das Dokument konnte nicht archiviert werden.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            // Enable archive action
            archiveAction.setEnabled(true);
        } else {
            // Clear description area
            descriptionArea.setText("");
            // Unselect isRead checkbox
            isReadCheckBox.setSelected(false);
            // Select upload document into epa check box
            isEpaUploadCheckBox.setSelected(docType.isIsEpaUpload());
        }
        // Enable acquire button
        EvaArchiv.imageImportPanel.enableAcquireAction(true);
        // Enable switching of mode
        EvaArchiv.switchModeAllowed = true;
        // Focus returns to the file table only in file archive mode.
        if (EvaArchiv.archiveMode && !EvaArchiv.imageImportMode) {
            EvaArchiv.fileTable.requestFocusInWindow();
        }

    }

    /**
     * Updates the panel on property changes, e.g. archivist, patient or selected file.
     *
     * @param evt Event
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // If the archivist changed
        if (Objects.equals(evt.getPropertyName(), "ARCHIVIST")) {
            // If the archivist permission object hash map contains no archivist or archivist is allowed to chnage
            if (Globals.archivistPrmHashMap.get(Globals.UCI) == null
                    || Globals.archivistPrmHashMap.get(Globals.UCI).dok
                    || Globals.archivist.isAuthor()) {
                // Enable the checkbox
                isReadCheckBox.setEnabled(true);
            } else {
                // Disable the checkbox
                isReadCheckBox.setEnabled(false);
            }
        } else if (Objects.equals(evt.getPropertyName(), "PATIENT") || Objects.equals(evt.getPropertyName(), "SELECTED_FILE")) {
            // Update epa control panel elements after selection change
            updateEpaGuiElements();
        }

    }

    /*
     *                  _   _
     *         /\      | | (_)
     *        /  \   ___| |_ _  ___  _ __
     *       / /\ \ / __| __| |/ _ \| '_ \
     *      / ____ \ (__| |_| | (_) | | | |
     *     /_/    \_\___|\__|_|\___/|_| |_|
     *
     */
    /**
     * Archive a document
     */
    private class ArchiveAction extends AbstractActions.AbstractArchiveAction {

        @Override
        public void actionPerformed(ActionEvent e) {

            // Archive a document
            archiveFiles();

        }
    }

    /**
     * Focus listener for the sender combo box editor component. If no sender is selected it shows the
     * "without sender" name and sets the cursor to position 0.
     */
    private class SenderComboBoxFocusListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent ignore) {
        }

        @Override
        public void focusLost(FocusEvent ignore) {
            // If no sender is selected
            if (senderComboBox.getSelectedIndex() == -1) {
                // Set editable sender component text to without sender
                senderComboBoxEditor.setItem(withoutSender.getName());
                senderComboBoxEditorComponent.setSelectionStart(0);
            }
        }

    }

    /**
     * Action listener for the action event when the sender is edited, but the editing has ended.
     * <p>
     * If the sender name the user entered wasn't found in the database, ask whether to create a new one.
     */
    private class SenderComboBoxActionListener implements ActionListener {

        /**
         * Component to be owner of parent dialogs
         */
        private final Component owner;

        /**
         * Constructor
         *
         * @param newOwner Parent component to be used as owner of the new sender dialog
         */
        public SenderComboBoxActionListener(Component newOwner) {

            owner = newOwner;

        }

        @Override
        public void actionPerformed(ActionEvent e) {

            // Only a finished edit is handled. Selection changes fire other action commands.
            if (!e.getActionCommand().equals("comboBoxEdited")) {
                return;
            }
            // If there is an item selected
            if (senderComboBox.getSelectedIndex() > -1) {
                return;
            }

            // Get text of combo box sender editor component
            String newSenderName = senderComboBoxEditorComponent.getText();
            // If sender name empty or equals the withoutSender placeholder
            if (newSenderName.isEmpty() || newSenderName.equals("Ohne Absender")) {
                return;
            }

            // Temporarily remove focus listener
            senderComboBoxEditorComponent.removeFocusListener(senderComboBoxFocusListener);

            // If user wants to add a new sender
            if (SimpleDialog.show(owner, "Absender nicht gefunden",
                    "Möchten Sie einen neuen Absender erfassen?",
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) == JOptionPane.OK_OPTION) {
                // Get an instance of the sender management dialog
                SenderManagementDialog smd = SenderManagementDialog.getInstance();
                // Enable the sender management dialog
                smd.enableDialog(Globals.serverConnect);
                // Add new sender via the sender management dialog
                newSenderName = smd.addNewSender(newSenderName);
                // If the sender was added
                if (newSenderName != null && !newSenderName.isEmpty()) {
                    // After the list is rebuilt, the new sender is selected by an exact match on
                    // its returned name.
                    updateSenderList();
                    // Select added sender label
                    int itemCount = senderComboBox.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (newSenderName.equals(senderComboBox.getItemAt(i))) {
                            senderComboBox.setSelectedIndex(i);
                            break;
                        }
                    }
                }
                // Grab focus again
                requestFocusInWindow();
            }

            // Add focus listener again
            senderComboBoxEditorComponent.addFocusListener(senderComboBoxFocusListener);

        }

    }

    /*
     * functions
     */
    /**
     * Check if chosen date is an invalid value
     *
     * @param date Date to check
     * @return true if date is invalid
     */
    private boolean checkDate(Date date) {

        if (date == null) {
            // Show no date entered warning
            SimpleDialog.show(this, "Dokument archivieren",
                    "Bitte geben Sie ein Dokumentdatum ein.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return true;
        }
        // If date is in the future
        if (date.after(new Date())) {
            // Show future date warning
            SimpleDialog.show(this, "Dokument archivieren",
                    "Das Dokumentdatum kann nicht in der Zukunft liegen.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return true;
        }
        // If date is before year 1841
        if (date.before(new Date(-4070826000000L))) {
            // Show before minimum warning
            SimpleDialog.show(this, "Dokument archivieren",
                    "Das Dokumentdatum kann nicht vor dem 1.1.1841 liegen.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return true;
        }
        return false;

    }

}
