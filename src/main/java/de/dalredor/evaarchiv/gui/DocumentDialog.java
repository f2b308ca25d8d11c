/*
 * Lets the user edit an archived document's patient, sender, document type, date, attendant, read
 * status and description in a modal dialog, then sends the changed record to the server. The
 * constructor copies the document through its string form, loads the patient from the server and
 * fills the patient, document-type and sender lists. Only after that does it build and show the
 * components. Each edit handler writes into newDocument and enables OK only while newDocument's
 * string differs from originalDocument's. exit asks for confirmation, checks the date and sends
 * SET_ARC_DOCUMENT, then refreshes the document table and search panel and notifies listeners
 * through the connector. Two local maps tie combo-box positions to document-type and sender
 * database indices.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.spinner.DateSpinner;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ComboBoxEditor;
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
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

/**
 * Der DocumentDialog öffnet sich, wenn ein Dokument geändert wird.
 */
public class DocumentDialog extends JDialog implements ActionListener {

  /**
   * Only its acronym is used: exit stamps it on the copy sent to the server.
   */
  private Archivist archivist;
  /**
   * Reference for the dirty check and for detecting a move to another patient or UCI; when another
   * patient is chosen, its attendant is overwritten with that patient's attendant as well.
   */
  private Document originalDocument;
  /**
   * Working copy built by parsing originalDocument's string form, so edits never touch the
   * original; every handler writes here.
   */
  private Document newDocument;
  /**
   * Currently chosen patient; updatePatientList and the search prefill read its fields without a
   * null check, so it must be set before they run.
   */
  private Patient patient;

  /**
   * Der Standard-Konstruktor für den DocumentDialog.
   * 
   * @param document
   *          Das Document-Objekt.
   * @param archivist
   *          Der Archivist, dessen Kürzel beim Speichern gesetzt wird.
   */
  public DocumentDialog(Document document, Archivist archivist) {
    // With no document the dialog returns before any component is built and is never shown.
    if (document == null) {
      return;
    }
    originalDocument = document;
    newDocument = new Document(document.toString());
    this.archivist = archivist;

    Vector<String> srvReply = new Vector<>();
    // The request carries UCI and patient number separated by a space; the first reply line is
    // parsed as the patient record.
    int srvStatus = Globals.serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT, originalDocument.getUCI() + " " + originalDocument.getPatNumber());

    // Without a successful reply line, the patient cannot be built and the dialog is not shown.
    if (srvStatus != 0 || srvReply.isEmpty()) {
      SimpleDialog.show(this, "Dokument ändern", "Der Patient konnte nicht geladen werden.\nFehler " + srvStatus, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      return;
    }
    patient = new Patient(srvReply.firstElement());
    // The patient combo box is filled only from this cache, so adding the loaded patient under the
    // key "uci nummer" makes sure it appears there.
    Globals.patientMRU.put(patient.uci + " " + patient.nummer, patient);

    // The lists are filled before initComponents because the attendant buttons' enabled state
    // there reads isReadCheckBox's visibility, which updateDocTypeList sets.
    updatePatientList();
    updateDocTypeList();
    updateSenderList();

    initComponents();
    // The dialog is modal (set in initComponents), so this call blocks the constructor until the
    // dialog is disposed.
    setVisible(true);
  }

  private final CommonComboBoxRenderer comboBoxRenderer = new CommonComboBoxRenderer();

  /**
   * Placeholder with index -1; its name is entry 0 of the sender list, and focusLost writes it
   * into the editor when the typed text matches no entry.
   */
  private final Sender withoutSender = new Sender(-1);
  /**
   * Maps docTypeComboBox positions to DocType database indices and is rebuilt by
   * updateDocTypeList; Globals.docTypeHashMap, by contrast, maps a database index to the DocType.
   */
  private final HashMap<Integer, Integer> docTypeHashMap = new HashMap<>();

  /**
   * Maps senderComboBox positions to sender database indices; position 0 always maps to -1 for the
   * placeholder.
   */
  private final HashMap<Integer, Integer> senderHashMap = new HashMap<>();

  private final JLabel patientLabel = new JLabel("Patient:", Icons.getLargeImageIcon("places", "user-identity"), SwingConstants.LEFT);
  private final JLabel docTypeLabel = new JLabel("Dokumentart:", Icons.getLargeImageIcon("mimetypes", "x-office-document"), SwingConstants.LEFT);
  private final JLabel docDateLabel = new JLabel("Dokumentdatum:", Icons.getLargeImageIcon("mimetypes", "x-office-calendar"), SwingConstants.LEFT);
  private final JLabel senderLabel = new JLabel("Absender:", Icons.getLargeImageIcon("apps", "office-address-book"), SwingConstants.LEFT);
  private final JLabel descriptionLabel = new JLabel("Beschreibung:", Icons.getLargeImageIcon("mimetypes", "text-x-texinfo"), SwingConstants.LEFT);
  private final JLabel attendantLabel = new JLabel("Betreuer:", Icons.getLargeImageIcon("apps", "system-users"), SwingConstants.LEFT);

  private final JTextField attendantTextField = new JTextField(3);
  private final JButton attendantSelectButton = new JButton(Icons.getLargeImageIcon("actions", "user-group-new"));
  private final JButton attendantDeleteButton = new JButton(Icons.getLargeImageIcon("actions", "user-group-delete"));
  private final JComboBox<Patient> patientComboBox = new JComboBox<>();
  private final JComboBox<String> uciComboBox = new JComboBox<>(Globals.uciList);
  private final JComboBox<String> docTypeComboBox = new JComboBox<>();
  private final JComboBox<String> senderComboBox = new JComboBox<>();
  private final SenderComboBoxActionListener senderComboBoxActionListener = new SenderComboBoxActionListener();
  private final SenderComboBoxFocusListener senderComboBoxFocusListener = new SenderComboBoxFocusListener();
  private final ComboBoxEditor senderComboBoxEditor = senderComboBox.getEditor();
  /**
   * The sender handlers read the typed text from this component and set its selection.
   */
  private final JTextComponent senderComboBoxEditorComponent = (JTextComponent) senderComboBoxEditor.getEditorComponent();
  private final JTextArea descriptionArea = new JTextArea(2, 0);
  private final JScrollPane descriptionScrollPane = new JScrollPane(descriptionArea);

  private final JPanel mainPanel = new JPanel(new MigLayout());
  private final JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
  private final JButton patientSearchButton = new JButton("Suchen", Icons.getLargeImageIcon("actions", "edit-find-user"));

  private final JButton okButton = new JButton("OK", Icons.getLargeImageIcon("actions", "dialog-ok"));
  private final JButton cancelButton = new JButton("Abbrechen", Icons.getLargeImageIcon("actions", "dialog-cancel"));
  /**
   * Holds the start and end bounds and is installed into docDateSpinner; every date change sets
   * both the spinner and this model.
   */
  private final SpinnerDateModel docDateSpinnerDateModel = new SpinnerDateModel();
  private final DateSpinner docDateSpinner = new DateSpinner("dd.MM.yyyy");
  private final JButton docDateButton = new JButton();
  private final DateChooserPanel docDateChooserPanel = new DateChooserPanel(true, false, false);
  /**
   * Modal child of this dialog, so showing it blocks the date-button handler until the chooser
   * hides it.
   */
  private final JDialog docDateDialog = new JDialog(this, "Dokumentdatum", true);
  /**
   * Visible only for document types with read confirmation, and that visibility also decides
   * whether the attendant buttons are enabled.
   */
  private final JCheckBox isReadCheckBox = new JCheckBox("Gelesen");

  private void initComponents() {
    Calendar cal = Calendar.getInstance();

    // Lower bound for chooser and spinner is midnight of January 1, 1841 (month 0 is January).
    cal.set(1841, 0, 1, 0, 0, 0);
    docDateChooserPanel.getDateModel().setMinDate(cal);
    docDateSpinnerDateModel.setStart(cal.getTime());

    // Upper bound is today at midnight, so neither the chooser nor the spinner can go past the
    // current day.
    cal.setTime(new Date());
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    docDateChooserPanel.getDateModel().setMaxDate(cal);
    docDateSpinnerDateModel.setEnd(cal.getTime());

    // The initial value comes from the original document's date, converted by Misc.$hToDate.
    cal.setTime(Misc.$hToDate(originalDocument.getDocDate()));
    docDateSpinner.setValue(cal.getTime());
    docDateSpinnerDateModel.setValue(cal.getTime());
    docDateChooserPanel.setBackground(Color.WHITE);
    docDateChooserPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
    // Picking a date closes the date dialog without setting docDateDialogCancel, so the
    // date-button handler takes the picked date.
    docDateChooserPanel.addItemListener(itemEvent -> {
      docDateChooserPanel.requestFocusInWindow();
      docDateDialog.setVisible(false);
    });
    docDateDialog.setIconImages(Icons.getWindowIconImages());
    docDateDialog.setResizable(false);
    // Escape and the window-close handler below set docDateDialogCancel, so the date-button
    // handler keeps the spinner's current date instead of the chooser's.
    docDateDialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    docDateDialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        DocumentDialog.this.docDateDialogCancel = true;
        DocumentDialog.this.docDateDialog.setVisible(false);
      }
    });
    docDateDialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        DocumentDialog.this.docDateDialogCancel = true;
      }
    });
    docDateDialog.add(docDateChooserPanel);
    docDateDialog.pack();
    docDateSpinner.setModel(docDateSpinnerDateModel);
    docDateSpinner.setToolTipText("Das Datum des Dokuments im Format DD.MM.JJJJ");
    // Typed text is not committed on each valid keystroke, and invalid text is allowed while
    // typing; the document listener below colors it red.
    docDateSpinner.setCommitsOnValidEdit(false);
    docDateSpinner.setAllowsInvalid(true);
    // Expands short years with the leading digits of the current year and clamps years later than
    // the current one. With current year 2024, year 23 becomes "20"+"23" = 2023, while year 5
    // becomes "202"+"5" = 2025 and is clamped to 2024.
    docDateSpinner.addChangeListener(changeEvent -> {
      Date date = (Date) docDateSpinner.getValue();
      Calendar calendar = Calendar.getInstance();
      int currentYear = calendar.get(Calendar.YEAR);
      calendar.setTime(date);
      int year = calendar.get(Calendar.YEAR);
      if (year < 10) {
        calendar.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 3) + year));
      }
      else if (year < 100) {
        calendar.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 2) + year));
      }
      else if (year < 1000) {
        calendar.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 1) + year));
      }
      if (calendar.get(Calendar.YEAR) > currentYear) {
        calendar.set(Calendar.YEAR, currentYear);
      }

      // The corrected date goes back into spinner and model, the spinner's Date object is updated
      // in place, and the date is stored in newDocument before the dirty state is recomputed.
      docDateSpinner.setValue(calendar.getTime());
      docDateSpinnerDateModel.setValue(calendar.getTime());
      date.setTime(calendar.getTime().getTime());
      newDocument.setDocDate(Misc.dateTo$h(date, true));
      okButton.setEnabled(!newDocument.toString().equals(originalDocument.toString()));
    });
    final JFormattedTextField textField = ((JSpinner.DateEditor) docDateSpinner.getEditor()).getTextField();
    // The text turns red while the editor's formatter cannot parse it and black once it can;
    // changedUpdate only reports attribute changes, so it stays empty.
    textField.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        try {
          textField.getFormatter().stringToValue(textField.getText());
          textField.setForeground(Color.BLACK);
        } catch (ParseException ex) {
          textField.setForeground(Color.RED);
        }
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        try {
          textField.getFormatter().stringToValue(textField.getText());
          textField.setForeground(Color.BLACK);
        } catch (ParseException ex) {
          textField.setForeground(Color.RED);
        }
      }

      @Override
      public void changedUpdate(DocumentEvent ignore) {
      }
    });

    docDateButton.setMnemonic(KeyEvent.VK_T);
    docDateButton.setIcon(Icons.getLargeImageIcon("actions", "view-calendar-month"));
    docDateButton.setToolTipText("Öffnet einen Dialog zur Auswahl des Dokumentdatums (Alt+T)");
    // A click opens the modal date chooser through actionPerformed.
    docDateButton.addActionListener(this);

    attendantLabel.setDisplayedMnemonic(KeyEvent.VK_R);
    attendantLabel.setLabelFor(attendantSelectButton);
    attendantTextField.setEditable(false);
    // Shows the current attendant's acronym; tooltip and colors come from the archivist found
    // under the key "UCI^acronym", where getFarbe()[0] is the foreground and [1] the background.
    if (!originalDocument.getMedicalAttendant().isBlank()) {
      attendantTextField.setText(originalDocument.getMedicalAttendant());
      Archivist currentAttendent = Globals.archivistHashMap.get(originalDocument.getUCI() + "^" + originalDocument.getMedicalAttendant());
      if (currentAttendent != null) {
        attendantTextField.setToolTipText(currentAttendent.getName());
        if (currentAttendent.getFarbe() != null) {
          attendantTextField.setForeground(currentAttendent.getFarbe()[0]);
          attendantTextField.setBackground(currentAttendent.getFarbe()[1]);
        }
      }
    }
    attendantSelectButton.setToolTipText("Hier klicken, um einen anderen Betreuer auszuwählen");
    attendantSelectButton.addActionListener(this);
    attendantDeleteButton.setToolTipText("Hier klicken, um den aktuellen Betreuer zu löschen");
    attendantDeleteButton.addActionListener(this);
    // Attendant controls are hidden for patient number "0"; actionPerformed reapplies the same
    // rules after every action, there based on newDocument.
    attendantLabel.setVisible(!Objects.equals(originalDocument.getPatNumber(), "0"));
    attendantTextField.setVisible(!Objects.equals(originalDocument.getPatNumber(), "0"));
    attendantSelectButton.setVisible(!Objects.equals(originalDocument.getPatNumber(), "0"));
    // The attendant can be changed only if the document was unread when opened and its type asks
    // for read confirmation.
    attendantSelectButton.setEnabled(originalDocument.getReadTimestamp().isBlank() && isReadCheckBox.isVisible());
    attendantDeleteButton.setVisible(!Objects.equals(originalDocument.getPatNumber(), "0"));
    attendantDeleteButton.setEnabled(originalDocument.getReadTimestamp().isBlank() && isReadCheckBox.isVisible());

    patientLabel.setLabelFor(patientComboBox);

    patientLabel.setDisplayedMnemonic(KeyEvent.VK_P);
    patientLabel.setLabelFor(patientComboBox);
    patientComboBox.setRenderer(comboBoxRenderer);
    patientComboBox.setMaximumRowCount(15);
    // The prototype value only sizes the combo box; the Patient constructor parses it as a
    // "^"-separated record.
    patientComboBox.setPrototypeDisplayValue(new Patient("EVA^9999999^LangerNachname^LangerVorname^Dr.^med.^00.00.0000^MMMMM"));
    // This dialog handles selections; the search flow detaches it while rebuilding the list.
    patientComboBox.addActionListener(this);

    uciComboBox.setRenderer(comboBoxRenderer);
    uciComboBox.setToolTipText("UCI (Strg+U)");
    uciComboBox.setMaximumRowCount(10);
    // Starts on the global UCI, not the document's; a difference between this and patient.uci
    // triggers the search prefill.
    uciComboBox.setSelectedItem(Globals.UCI);

    patientSearchButton.addActionListener(this);
    // Alt+U starts a search, while Ctrl+U (bound below) only focuses the UCI box.
    patientSearchButton.setMnemonic(KeyEvent.VK_U);

    senderLabel.setDisplayedMnemonic(KeyEvent.VK_S);
    senderLabel.setLabelFor(senderComboBox);
    senderComboBox.setToolTipText("Der Absender des Dokuments");
    senderComboBox.setPrototypeDisplayValue("Das ist ein ziemlich langer Absender, oder nicht?");
    senderComboBox.setRenderer(comboBoxRenderer);
    senderComboBox.setMaximumRowCount(15);
    // Editable so unknown names can be typed; the action listener handles the resulting
    // "comboBoxEdited" event to create a new sender.
    senderComboBox.setEditable(true);
    senderComboBox.addActionListener(senderComboBoxActionListener);
    senderComboBoxEditorComponent.addFocusListener(senderComboBoxFocusListener);

    // Completes typed text against the list entries.
    AutoCompleteDecorator.decorate(senderComboBox);

    docDateLabel.setDisplayedMnemonic(KeyEvent.VK_M);
    docDateLabel.setLabelFor(docDateSpinner);

    docTypeLabel.setDisplayedMnemonic(KeyEvent.VK_K);
    docTypeLabel.setLabelFor(docTypeComboBox);
    docTypeComboBox.setToolTipText("Die Art des Dokuments");
    docTypeComboBox.setPrototypeDisplayValue("012345678901234567890123456789");
    docTypeComboBox.setRenderer(comboBoxRenderer);
    docTypeComboBox.addActionListener(this);

    AutoCompleteDecorator.decorate(docTypeComboBox);

    isReadCheckBox.setMnemonic(KeyEvent.VK_G);
    isReadCheckBox.setToolTipText("Setzt Status des Dokumentes auf Gelesen (nur für Autoren erlaubt)");
    isReadCheckBox.addActionListener(this);
    // Starts checked when the document already carries a read timestamp.
    isReadCheckBox.setSelected(!originalDocument.getReadTimestamp().isBlank());

    descriptionLabel.setDisplayedMnemonic(KeyEvent.VK_E);
    descriptionLabel.setLabelFor(descriptionArea);
    descriptionArea.setLineWrap(true);
    descriptionArea.setWrapStyleWord(true);
    descriptionArea.setToolTipText("Die Beschreibung des Dokuments");
    // The text is set before the listener is attached, so loading the description does not count
    // as a change.
    descriptionArea.setText(originalDocument.getDescription());
    descriptionArea.getDocument().addDocumentListener(new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        descriptionAreaChanged(e);
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        descriptionAreaChanged(e);
      }

      @Override
      public void changedUpdate(DocumentEvent ignore) {
      }
    });

    mainPanel.add(patientLabel);
    mainPanel.add(patientComboBox, "growx");
    mainPanel.add(uciComboBox, "split 2");
    mainPanel.add(patientSearchButton, "wrap 10");
    mainPanel.add(senderLabel);
    mainPanel.add(senderComboBox, "span, growx, wrap 10");
    mainPanel.add(docTypeLabel);
    mainPanel.add(docTypeComboBox, "span, growx, wrap 10");
    mainPanel.add(docDateLabel);
    // Width is fixed to the preferred width plus 5 pixels, and the split keeps the following date,
    // attendant and read controls in the same cell.
    mainPanel.add(docDateSpinner, "split 6, wmin " + (docDateSpinner.getPreferredSize().width + 5) + ", wmax " + (docDateSpinner.getPreferredSize().width + 5));
    // The right gap scales 30 by the font size percentage, e.g. 45 at 150 percent.
    mainPanel.add(docDateButton, "gapright " + (30 * Icons.getFontSizeInPercent() / 100));
    mainPanel.add(attendantLabel, "");
    mainPanel.add(attendantTextField, "");
    mainPanel.add(attendantSelectButton, "");
    mainPanel.add(attendantDeleteButton, "");
    mainPanel.add(isReadCheckBox, "gap push, wrap 10");
    mainPanel.add(descriptionLabel, "wrap");
    mainPanel.add(descriptionScrollPane, "span, growx, wrap");

    okButton.addActionListener(this);
    okButton.setMnemonic(KeyEvent.VK_O);
    // OK starts disabled and is enabled only while newDocument differs; exit uses this state to
    // decide whether to ask before closing.
    okButton.setEnabled(false);

    cancelButton.addActionListener(this);
    cancelButton.setMnemonic(KeyEvent.VK_C);

    buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
    buttonPanel.add(okButton, "sg,gap push");
    buttonPanel.add(cancelButton, "sg");

    setTitle(Globals.getWindowTitle() + " - Dokument ändern - ID: " + originalDocument.getDBIndex());
    setModal(true);
    setIconImages(Icons.getWindowIconImages());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);

    add(mainPanel, BorderLayout.CENTER);
    add(buttonPanel, BorderLayout.PAGE_END);

    Icons.setContainerSizeVariant(this);

    // Reapplies the look and feel after the size variant has been set on the container.
    SwingUtilities.updateComponentTreeUI(this);

    rootPane.setDefaultButton(okButton);
    rootPane.setBorder(Constants.EMPTY_BORDER_5);
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    // Escape routes through exit(true), which preselects "No" in the confirmation.
    rootPane.getActionMap().put("ESC", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        exit(true);
      }
    });
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_U, java.awt.event.InputEvent.CTRL_MASK), "CTRL+U");
    getRootPane().getActionMap().put("CTRL+U", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        uciComboBox.requestFocusInWindow();
      }
    });
    pack();

    setLocationRelativeTo(Globals.evaArchiv);
    Misc.patchFocusTraversalKeys(descriptionArea);
  }

  private void descriptionAreaChanged(DocumentEvent e) {
    // Events of length zero are skipped; otherwise the whole text is copied into newDocument and
    // the dirty state recomputed.
    if (e.getLength() > 0) {
      newDocument.setDescription(descriptionArea.getText());
      okButton.setEnabled(!newDocument.toString().equals(originalDocument.toString()));
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source.equals(okButton)) {
      exit(false);
    }
    else if (source.equals(cancelButton)) {
      exit(true);
    }
    else if (source.equals(patientSearchButton)) {
      // Receives the patient picked in PatientSearchDialog under the property name
      // "PatientSearchDialog"; the same patient or null changes nothing.
      PropertyChangeListener patientSearchListener = propertyChangeEvent -> {
        if (propertyChangeEvent.getPropertyName().equals("PatientSearchDialog")) {
          Patient searchedPatient = (Patient) propertyChangeEvent.getNewValue();
          if (searchedPatient != null && !searchedPatient.equals(patient)) { // Wurde ein "anderer" Patient ausgewählt?
            // Compared before patient is reassigned, since afterwards both sides would be equal.
            boolean uciHasChanged = !Objects.equals(patient.uci, searchedPatient.uci);
            patient = searchedPatient;
            // Wurde ein echter Patient gewählt, oder hat sich die UCI geändert?
            if (!patient.nummer.equals("0") || uciHasChanged) {
              Globals.patientMRU.put(patient.uci + " " + patient.nummer, patient);
            }
            newDocument.setUCI(patient.uci);
            newDocument.setPatNumber(patient.nummer);
            // Both copies get the new patient's attendant, so the attendant change caused by the
            // patient switch itself does not show up as a difference.
            newDocument.setMedicalAttendant(patient.betreuer);
            originalDocument.setMedicalAttendant(patient.betreuer);
            // Detaching this dialog while the list is rebuilt stops the rebuild's selection events
            // from running the UCI and password checks as if the user had chosen.
            patientComboBox.removeActionListener(DocumentDialog.this);
            updatePatientList();
            patientComboBox.addActionListener(DocumentDialog.this);
            uciComboBox.setSelectedItem(patient.uci);
          }
        }
      };

      // The search term is prefilled only when the UCI box differs from the patient's UCI. For
      // patient "0" it is "0"; otherwise it is up to 6 letters of the surname and 3 of the first
      // name, each cut at a space, plus the birth date as DD.MM.YY. For example, surname
      // Schneider, first name Anna and birth date 19640812 give "Schnei Ann 12.08.64".
      String uciSearch = uciComboBox.getSelectedItem().toString();
      String patientSearch = "";
      if (!Objects.equals(patient.uci, uciSearch)) { // Wurde die UCI zwischenzeitlich geändert?
        patientSearch = Objects.equals(patient.nummer, "0") ?
          "0" :
          StringUtils.substringBefore(StringUtils.substring(patient.name, 0, 6), " ")
              + " "
              + StringUtils.substringBefore(StringUtils.substring(patient.vorname, 0, 3), " ")
              + " "
              + StringUtils.substring(patient.getGeburtsdatumJJJJMMTT(), 6, 8)
              + "."
              + StringUtils.substring(patient.getGeburtsdatumJJJJMMTT(), 4, 6)
              + "."
              + StringUtils.substring(patient.getGeburtsdatumJJJJMMTT(), 2, 4);
      }
      new PatientSearchDialog(patientSearchListener).enableDialog(uciSearch, patientSearch);
    }
    else if (source.equals(patientComboBox)) {
      Patient pat = (Patient) patientComboBox.getSelectedItem();
      if (pat != null) {
        // A patient from a UCI outside the allowed list is rejected and the previous patient is
        // reselected.
        if (!Globals.uciList.contains(pat.uci)) {
          SimpleDialog.show(this, "UCI-Wechsel", "<html>Der Wechsel nach <b>" + pat.uci + "</b> ist nicht erlaubt.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
          if (patient != null) {
            patientComboBox.setSelectedItem(patient);
          }
          return;
        }
        else if (!pat.passwort.isEmpty() && !new PatientPasswordDialog(Globals.evaArchiv, pat).isOK()) {
          if (patient != null) {
            patientComboBox.setSelectedItem(patient);
          }
        }
        else {
          patient = pat;
          newDocument.setUCI(patient.uci);
          newDocument.setPatNumber(patient.nummer);
          newDocument.setMedicalAttendant(patient.betreuer);
          originalDocument.setMedicalAttendant(patient.betreuer);
          uciComboBox.setSelectedItem(patient.uci);
        }
      }
    }
    else if (source.equals(docTypeComboBox)) {
      // The combo position is mapped to a database index through the local map, and the DocType is
      // then looked up globally.
      newDocument.setDocTypeDbIndex(docTypeHashMap.get(docTypeComboBox.getSelectedIndex()));
      DocType selectedDocType = Globals.docTypeHashMap.get(docTypeHashMap.get(docTypeComboBox.getSelectedIndex()));
      isReadCheckBox.setVisible(selectedDocType != null && selectedDocType.hasReadConfirmation());
      // Disabled only when permissions exist for the current UCI, lack dok, and the archivist is
      // not an author; with no permissions entry the box stays enabled.
      if (Globals.archivistPrmHashMap.get(Globals.UCI) != null && !Globals.archivistPrmHashMap.get(Globals.UCI).dok && !Globals.archivist.isAuthor()) {
        isReadCheckBox.setEnabled(false);
      }
      else {
        isReadCheckBox.setEnabled(true);
      }
    }
    else if (source.equals(docDateButton)) {
      // The chooser opens on the spinner's date and blocks here because it is modal; on cancel the
      // flag is reset for the next opening.
      docDateChooserPanel.setSelectedDate((Date) docDateSpinner.getValue());
      docDateDialog.setLocationRelativeTo(docDateButton);
      docDateDialog.setVisible(true);
      if (!docDateDialogCancel) {
        // Setting the spinner fires its change listener, which stores the date in newDocument.
        docDateSpinner.setValue(docDateChooserPanel.getSelectedDate());
        docDateSpinnerDateModel.setValue(docDateChooserPanel.getSelectedDate());
        descriptionArea.requestFocusInWindow();
      }
      else {
        docDateDialogCancel = false;
      }
    }
    else if (source.equals(isReadCheckBox) && isReadCheckBox.isEnabled()) {
      if (isReadCheckBox.isSelected()) {
        // Checking an originally unread document stamps the current archivist and the current
        // time. Checking a document that was read when opened restores its original acronym and
        // timestamp, so unchecking and rechecking it leaves no change. Unchecking clears both.
        if (originalDocument.getReadTimestamp().isEmpty()) {
          newDocument.setReadAcronym(Globals.archivist.getAcronym());
          newDocument.setReadTimestamp(Misc.dateTo$h(new Date(), false));
        }
        else {
          // Der Zeitstempel war bereits gesetzt, also wird der ursprüngliche Lesestatus übernommen.
          newDocument.setReadAcronym(originalDocument.getReadAcronym());
          newDocument.setReadTimestamp(originalDocument.getReadTimestamp());
        }
      }
      else {
        newDocument.setReadAcronym("");
        newDocument.setReadTimestamp("");
      }
    }
    else if (source.equals(attendantSelectButton)) {
      // A null result means no selection, and the attendant stays as it is.
      Archivist newAttendent =
          ArchivistDialog.getInstance().enableDialog(newDocument.getUCI(), newDocument.getMedicalAttendant(), Globals.serverConnect, Globals.archivistPrmHashMap, false, false, true, true);
      if (newAttendent != null) {
        newDocument.setMedicalAttendant(newAttendent.getAcronym());
      }
    }
    else if (source.equals(attendantDeleteButton)) {
      newDocument.setMedicalAttendant("");
    }
    // Visibility follows newDocument's patient number, while the enabled state still depends on
    // the original read timestamp.
    attendantLabel.setVisible(!Objects.equals(newDocument.getPatNumber(), "0"));
    attendantTextField.setVisible(!Objects.equals(newDocument.getPatNumber(), "0"));
    attendantSelectButton.setVisible(!Objects.equals(newDocument.getPatNumber(), "0"));
    attendantSelectButton.setEnabled(originalDocument.getReadTimestamp().isBlank() && isReadCheckBox.isVisible());
    attendantDeleteButton.setVisible(!Objects.equals(newDocument.getPatNumber(), "0"));
    attendantDeleteButton.setEnabled(originalDocument.getReadTimestamp().isBlank() && isReadCheckBox.isVisible());
    attendantTextField.setText(newDocument.getMedicalAttendant());
    // Tooltip and colors are cleared first, so a previous attendant's colors do not remain when
    // the new acronym has no archivist entry.
    attendantTextField.setToolTipText(null);
    attendantTextField.setForeground(null);
    attendantTextField.setBackground(null);
    Archivist currentAttendent = Globals.archivistHashMap.get(newDocument.getUCI() + "^" + newDocument.getMedicalAttendant());
    if (currentAttendent != null) {
      attendantTextField.setToolTipText(currentAttendent.getName());
      if (currentAttendent.getFarbe() != null) {
        attendantTextField.setForeground(currentAttendent.getFarbe()[0]);
        attendantTextField.setBackground(currentAttendent.getFarbe()[1]);
      }
    }
    okButton.setEnabled(!newDocument.toString().equals(originalDocument.toString()));
  }

  /**
   * Fragt bei Änderungen nach, ob gespeichert werden soll, prüft das Dokumentdatum und speichert das geänderte Dokument.
   * 
   * @param cancel
   *          Wenn TRUE, ist "Nein" in der Rückfrage vorausgewählt.
   */
  private void exit(boolean cancel) {
    // An unchanged document closes without asking.
    if (!okButton.isEnabled()) {
      dispose();
    }
    else {
      // When the UCI changed, the message adds a bold line naming the move from the old UCI to the
      // new one. A result of 1 discards the changes, 0 saves them, and any other result leaves the
      // dialog open.
      int option =
          SimpleDialog
              .show(
                  this,
                  "Bestätigung erforderlich",
                  "<html>Das Dokument wurde geändert.<br>"
                      +
                      (Objects.equals(newDocument.getUCI(), originalDocument.getUCI()) ?
                        "" :
                        "<b>Das Dokument wird von " + originalDocument.getUCI() + " nach " + newDocument.getUCI() + " verschoben.</b><br>") + "<br>Sollen die Änderungen gespeichert werden?</html>",
                  3, 1, null, cancel ? 1 : 0);
      // Bei jeder anderen Auswahl bleibt der Dialog geöffnet.
      if (option == 1) {
        dispose();
      }
      else if (option == 0) {
        // checkDate returns true on an invalid date; focus goes to the date field and the dialog
        // stays open.
        if (checkDate(Misc.$hToDate(newDocument.getDocDate()))) {
          ((JSpinner.DateEditor) docDateSpinner.getEditor()).getTextField().requestFocusInWindow();
          return;
        }

        // A fresh copy carries the archivist's acronym, so newDocument itself is left unchanged.
        Document document = new Document(newDocument.toString());
        document.setAcronym(archivist.getAcronym());

        Vector<String> serverReply = new Vector<>(1);
        int serverStatus = Globals.serverConnect.sendRequest(serverReply, Constants.CLI_REQUEST.SET_ARC_DOCUMENT, document.toString());

        // On a server error the message is shown and the dialog still closes, so the edits are
        // lost.
        if (serverStatus != 0) {
          SimpleDialog.show(this, "Dokument ändern", "Das Dokument konnte nicht geändert werden.\nFehler " + serverStatus, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
          dispose();
        }
        else {
          // The document's index is passed to the table only when UCI and patient number are
          // unchanged; otherwise null is passed. The table lists the globally current patient.
          Integer dbIndex = null;
          boolean equalsUCI = Objects.equals(originalDocument.getUCI(), newDocument.getUCI());
          boolean equalsPatNumber = Objects.equals(originalDocument.getPatNumber(), newDocument.getPatNumber());
          if (equalsUCI && equalsPatNumber) {
            dbIndex = originalDocument.getDBIndex();
          }
          EvaArchiv.documentTable.listDocumentPat(Globals.UCI + "^" + Globals.patient.nummer, dbIndex);
          EvaArchiv.documentSearchPanel.search();
          // Informiert laufende EVA-Clienten und Archive über die Änderung
          if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
            try {
              // Broadcast an alle EVA-Clienten
              Globals.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT ARCHIV UPDATE " + document.getUCI() + " " + document.getPatNumber());
              // Sendet ein U-Signal an den Client
              Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIVU^" + document.getUCI() + "^" + document.getPatNumber() + "^^^" + Globals.randomId);
              // After a move the old patient is notified as well, using the original value for
              // each field that changed. For example, with the same UCI and patient 12 changed to
              // 34, the extra messages carry the UCI and 12.
              if (!equalsUCI || !equalsPatNumber) { // Wurde der Patient oder wenigstens die UCI geändert?
                Globals.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT ARCHIV UPDATE "
                    + (equalsUCI ? document.getUCI() : originalDocument.getUCI()) + " " + (equalsPatNumber ? document.getPatNumber() : originalDocument.getPatNumber()));
                // Sendet ein U-Signal an den Client
                Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIVU^"
                    + (equalsUCI ? document.getUCI() : originalDocument.getUCI()) + "^"
                    + (equalsPatNumber ? document.getPatNumber() : originalDocument.getPatNumber()) + "^^^" + Globals.randomId);
              }
            } catch (RemoteException e) {
              Constants.LOGGER.fine(e.toString());
            }
          }
          dispose();
        }
      }
    }
  }

  /**
   * Befüllt die Liste der Patienten
   */
  private void updatePatientList() {
    // Rebuilds the list from the MRU cache in keyList(false) order and selects the entry with the
    // patient's UCI and number.
    patientComboBox.removeAllItems();
    boolean mruHasPat0 = false;
    for (String key : Globals.patientMRU.keyList(false)) {
      Patient pat = Globals.patientMRU.get(key);
      patientComboBox.addItem(pat);
      if (patient.uci.equals(pat.uci) && patient.nummer.equals(pat.nummer)) {
        patientComboBox.setSelectedItem(pat);
      }
      if (patient.uci.equals(pat.uci) && pat.nummer.equals("0")) {
        mruHasPat0 = true;
      }
    }
    // Without a "0" entry for the patient's UCI, a placeholder built from "uci^0" is appended so
    // an unassigned document can still be chosen.
    if (!mruHasPat0) {
      Patient pat = new Patient(patient.uci + "^0");
      patientComboBox.addItem(pat);
      if (patient.uci.equals(pat.uci) && patient.nummer.equals(pat.nummer)) {
        patientComboBox.setSelectedItem(pat);
      }
    }
    okButton.setEnabled(!newDocument.toString().equals(originalDocument.toString()));
  }

  private void updateDocTypeList() {
    // Sorted by name without regard to case, skipping deleted types; names that differ only in
    // case fold into one entry that keeps the last index put.
    TreeMap<String, Integer> sortTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (DocType docType : Globals.docTypeHashMap.values()) {
      if (!docType.isDeleted()) {
        sortTreeMap.put(docType.getName(), docType.getDBIndex());
      }
    }

    docTypeHashMap.clear();
    docTypeComboBox.removeAllItems();
    int i = 0;
    // Positions 0 to n-1 are mapped in sorted order. If no type matches newDocument, the first
    // added item stays selected by the default combo model while newDocument keeps its value.
    for (String name : sortTreeMap.keySet()) {
      Integer dbIndex = sortTreeMap.get(name);
      docTypeHashMap.put(i, dbIndex);
      docTypeComboBox.addItem(name);
      if (newDocument.getDocTypeDbIndex().equals(dbIndex)) {
        docTypeComboBox.setSelectedIndex(i);
      }
      i++;
    }
    DocType selectedDocType = Globals.docTypeHashMap.get(docTypeHashMap.get(docTypeComboBox.getSelectedIndex()));
    // Same visibility and enable rules as the doc-type branch of actionPerformed.
    isReadCheckBox.setVisible(selectedDocType != null && selectedDocType.hasReadConfirmation());

    if (Globals.archivistPrmHashMap.get(Globals.UCI) != null && !Globals.archivistPrmHashMap.get(Globals.UCI).dok && !Globals.archivist.isAuthor()) {
      isReadCheckBox.setEnabled(false);
    }
    else {
      isReadCheckBox.setEnabled(true);
    }
  }

  /**
   * Set by Escape or closing the date dialog; the date-button handler reads it and resets it.
   */
  private boolean docDateDialogCancel;

  private void updateSenderList() {
    TreeMap<String, Integer> sortTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    sortTreeMap.clear();
    for (Sender sender : Globals.senderHashMap.values()) {
      if (!sender.isDeleted()) {
        sortTreeMap.put(sender.getName(), sender.getDBIndex());
      }
    }

    senderHashMap.clear();
    senderComboBox.removeAllItems();
    // The placeholder takes position 0, mapped to -1, and real senders start at position 1.
    senderComboBox.addItem(withoutSender.getName());
    senderHashMap.put(0, -1);
    int i = 1;
    for (String name : sortTreeMap.keySet()) {
      Integer dbIndex = sortTreeMap.get(name);
      senderHashMap.put(i, dbIndex);
      senderComboBox.addItem(name);
      // A document whose sender matches none of the entries keeps position 0 selected, since the
      // first added item becomes the selection.
      if (newDocument.getSenderDbIndex().equals(dbIndex)) {
        senderComboBox.setSelectedIndex(i);
      }
      i++;
    }
  }

  /**
   * Returns true after showing a message when the date is missing, later than now, or earlier than
   * the fixed lower bound; false means the date passes.
   */
  private boolean checkDate(Date date) {
    if (date == null) {
      SimpleDialog.show(this, "Dokument archivieren", "Bitte geben Sie ein Dokumentdatum ein.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      return true;
    }
    if (date.after(new Date())) {
      SimpleDialog.show(this, "Dokument ändern", "Das Dokumentdatum kann nicht in der Zukunft liegen.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      return true;
    }
    if (date.before(new Date(-4070826000000L))) {
      SimpleDialog.show(this, "Dokument ändern", "Das Dokumentdatum kann nicht vor dem 1.1.1841 liegen.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      return true;
    }
    return false;
  }

  /**
   * Ordinary selection events copy the selected sender's index into newDocument. A
   * "comboBoxEdited" event with text that matches no entry offers to create a new sender.
   */
  private class SenderComboBoxActionListener implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      if (!e.getActionCommand().equals("comboBoxEdited")) {
        if (senderComboBox.getSelectedIndex() > -1) {
          newDocument.setSenderDbIndex(senderHashMap.get(senderComboBox.getSelectedIndex()));
          okButton.setEnabled(!newDocument.toString().equals(originalDocument.toString()));
        }
        return;
      }
      // Edited text that matches an entry was already handled as a selection.
      if (senderComboBox.getSelectedIndex() > -1) {
        return;
      }
      String newSenderName = senderComboBoxEditorComponent.getText();
      // Empty text and the placeholder name "Ohne Absender" do not lead to a new sender.
      if (newSenderName.isEmpty() || newSenderName.equals("Ohne Absender")) {
        return;
      }
      // The focus listener is detached while dialogs are shown, so losing focus cannot replace the
      // typed name with the placeholder; it is reattached at the end.
      senderComboBoxEditorComponent.removeFocusListener(senderComboBoxFocusListener);
      if (SimpleDialog.show(DocumentDialog.this, "Absender nicht gefunden", "Möchten Sie einen neuen Absender erfassen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
        // On refusal, the position whose index equals the original sender is reselected; if none
        // matches, the selection stays unchanged.
        for (Integer key : senderHashMap.keySet()) {
          if (Objects.equals(originalDocument.getSenderDbIndex(), senderHashMap.get(key))) {
            senderComboBox.setSelectedIndex(key);
            break;
          }
        }
      }
      else {
        SenderManagementDialog smd = SenderManagementDialog.getInstance();
        smd.enableDialog(Globals.serverConnect);
        // An empty or null result means no sender was created, and the original sender is restored
        // as above.
        newSenderName = smd.addNewSender(newSenderName);
        if (newSenderName == null || newSenderName.isEmpty()) {
          for (Integer key : senderHashMap.keySet()) {
            if (Objects.equals(originalDocument.getSenderDbIndex(), senderHashMap.get(key))) {
              senderComboBox.setSelectedIndex(key);
              break;
            }
          }
        }
        else {
          // After rebuilding, the new sender is selected by its name and its index is copied into
          // newDocument.
          updateSenderList();
          // Der neue Absender wird nach dem Neubefüllen der Liste über seinen Namen ausgewählt
          int itemCount = senderComboBox.getItemCount();
          for (int i = 0; i < itemCount; i++) {
            if (newSenderName.equals(senderComboBox.getItemAt(i))) {
              senderComboBox.setSelectedIndex(i);
              break;
            }
          }
          newDocument.setSenderDbIndex(senderHashMap.get(senderComboBox.getSelectedIndex()));
          okButton.setEnabled(!newDocument.toString().equals(originalDocument.toString()));
        }
        smd.disableDialog();
        senderComboBox.requestFocusInWindow();
      }
      senderComboBoxEditorComponent.addFocusListener(senderComboBoxFocusListener);
    }
  }

  private class SenderComboBoxFocusListener implements FocusListener {

    @Override
    public void focusGained(FocusEvent e) {
      // NOP
    }

    @Override
    public void focusLost(FocusEvent e) {
      // When the editor loses focus with text matching no entry, it shows the placeholder name and
      // moves the caret to the start; the selection index and newDocument stay as they are.
      if (senderComboBox.getSelectedIndex() == -1) {
        senderComboBoxEditor.setItem(withoutSender.getName());
        senderComboBoxEditorComponent.setSelectionStart(0);
      }
    }
  }
}
