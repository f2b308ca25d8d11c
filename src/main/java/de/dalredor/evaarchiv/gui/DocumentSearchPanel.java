/*
 * Collects search filters for archived documents and runs the search against the server in the
 * background, streaming found documents and patients into a table model. The constructor builds
 * the widgets from stored user preferences; enablePanel then fills the document-type, sender and
 * attendant lists from the global maps. The search button first runs SearchAction, which saves the
 * filters and calls search(). search() locks the inputs, encodes the filters as one
 * caret-separated request and hands it to a DocumentSearchThread worker, whose done() unlocks the
 * inputs again and writes the status line. Several flags shared between listeners keep the two
 * date spinners, their bounds and the quick-select box from updating each other in loops.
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
import de.dalredor.evaarchiv.net.Protocol;
import de.dalredor.evaarchiv.net.ProtocolException;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.table.DocumentSearchTable;
import de.dalredor.evaarchiv.table.DocumentSearchTableModel;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.Sound;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXStatusBar;
import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

@SuppressWarnings("FieldCanBeLocal")
public class DocumentSearchPanel extends JPanel {
    // <editor-fold desc="attributes">
    // <editor-fold desc="strings">
    private static final String[] dateTypeStrings = {"(ohne Datumsfilter)", "Archivierungsdatum", "Dokumentdatum"};
    /**
     * The quick-select listener switches on these exact strings, so a renamed entry falls through
     * to the default branch, which sets both dates to now.
     */
    private static final String[] docDateQuickSelectStrings = new String[]{"Benutzerdefiniert", "Heute", "Gestern",
            "Diese Woche", "Letzte Woche", "Diesen Monat", "Letzten Monat", "Dieses Jahr", "Letztes Jahr"};
    /**
     * search() compares the selected item with the literal texts "Gelesen" and "Ungelesen" to send
     * J or N, and enablePanel restores a stored choice only if it is still one of these entries.
     */
    private static final String[] readStatusStrings = new String[]{"(ohne Gelesen-Filter)", "Gelesen", "Ungelesen"};
    // </editor-fold>
    private DocumentSearchThread documentSearcher;
    private final DocumentSearchTable documentSearchTable;
    private final DocumentSearchTableModel documentSearchTableModel;
    /**
     * Stays false until the user triggers SearchAction for the first time, so calls to search()
     * before that return without contacting the server.
     */
    private boolean hasSearched;
    /**
     * Set while the quick-select listener writes both spinner models, so the spinner change
     * listeners return early instead of resetting the quick-select box to "Benutzerdefiniert" or
     * clamping against a half-updated range.
     */
    private boolean isEventFromDocDateQuickSelectComboBox;
    /**
     * Set by Escape or by closing the window; the button action reads it after the modal dialog
     * returns to decide whether to take the chooser's date, then clears it for the next opening.
     */
    private boolean dateFromDialogCancel;
    private boolean dateToDialogCancel;
    /**
     * Moved once in initComponents to 23:59:59 of the day before construction; a date range whose
     * upper end lies after it reaches today, which decides whether a chooser shows its today
     * button.
     */
    private final Calendar yesterday = new GregorianCalendar(TimeZone.getTimeZone("CET"));
    /**
     * Maps a document-type combo index to the database index sent to the server; index 0 maps to
     * -1, the "all types" entry.
     */
    private final HashMap<Integer, Integer> docTypeHashMap = new HashMap<>();
    /**
     * Maps a sender combo index to the database index; index 0 maps to -2 for all senders and
     * index 1 maps to -1 for documents without a sender.
     */
    private final HashMap<Integer, Integer> senderHashMap = new HashMap<>();
    private final HashMap<Integer, Integer> attendantHashMap = new HashMap<>();
    private final JXBusyLabel busyLabel = new JXBusyLabel();
    private final JLabel searchMessageLabel = new JLabel();
    private final JPanel searchInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
    private final JButton searchButton = new JButton();
    private final JLabel docTypeLabel = new JLabel("Dokumentart:");
    private final JComboBox<String> docTypeComboBox = new JComboBox<>();
    private final JLabel senderLabel = new JLabel("Absender:");
    private final JComboBox<String> senderComboBox = new JComboBox<>();
    private final JLabel descriptionLabel = new JLabel("Beschreibung:");
    private final JTextField descriptionSearchField = new JTextField(
            Constants.USER_PREFS_DOCUMENT_SEARCH.get("default_description", ""));
    private final JComboBox<String> dateTypeComboBox = new JComboBox<>(dateTypeStrings);
    private final JComboBox<String> docDateQuickSelectComboBox = new JComboBox<>(docDateQuickSelectStrings);
    private final SearchAction searchAction = new SearchAction();
    private final CancelAction cancelAction = new CancelAction();
    private final JLabel dateFromLabel = new JLabel("von");
    private final JLabel dateToLabel = new JLabel("bis");
    private final SpinnerDateModel dateFromSpinnerDateModel = new SpinnerDateModel();
    private final SpinnerDateModel dateToSpinnerDateModel = new SpinnerDateModel();
    private final DateSpinner dateFromSpinner = new DateSpinner("dd.MM.yyyy");
    private final DateSpinner dateToSpinner = new DateSpinner("dd.MM.yyyy");
    private final JButton dateFromButton = new JButton();
    private final JButton dateToButton = new JButton();
    private final DateChooserPanel dateFromChooserPanel = new DateChooserPanel(true, false, false);
    private final DateChooserPanel dateToChooserPanel = new DateChooserPanel(true, false, false);
    /**
     * Both dialogs are modal, so setVisible(true) in the button actions blocks until the chooser,
     * Escape or the close button hides the dialog again.
     */
    private final JDialog dateFromDialog = new JDialog(Globals.evaArchiv, "Dokumentdatum von", true);
    private final JDialog dateToDialog = new JDialog(Globals.evaArchiv, "Dokumentdatum bis", true);
    private final JComboBox<String> readStatusComboBox = new JComboBox<>(readStatusStrings);
    private final JLabel readLabel = new JLabel("Gelesen:");
    private final JComboBox<String> attendantComboBox = new JComboBox<>();
    private final JLabel attendantLabel = new JLabel("Betreuer:");
    private final JCheckBox delimitToCurrentPatientCheckBox = new JCheckBox("Suche einschränken auf aktuellen Patienten", Constants.USER_PREFS_DOCUMENT_SEARCH.getBoolean("default_delimit_to_current_patient", false));
    // </editor-fold>


    // <editor-fold desc="constructor">
    public DocumentSearchPanel(DocumentSearchTable documentSearchTable, DocumentSearchTableModel documentSearchTableModel) {
        // The worker fills this model, and initComponents adds the busy indicator and the message
        // label to this table's status bar.
        this.documentSearchTable = documentSearchTable;
        this.documentSearchTableModel = documentSearchTableModel;

        // The document-type, sender and attendant lists stay empty here; enablePanel fills them
        // from the global maps.
        initComponents();
    }
    // </editor-fold>


    // <editor-fold desc="public methods">
    public void enablePanel() {
        // DocType combobox
        TreeMap<String, Integer> sortTreeMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // The case-insensitive TreeMap sorts names alphabetically regardless of case; two
        // non-deleted types whose names differ only in case share one key, and the later one wins.
        for (DocType docType : Globals.docTypeHashMap.values()) {
            if (!docType.isDeleted()) {
                sortTreeMap.put(docType.getName(), docType.getDBIndex());
            }
        }
        // The fallback -1 matches the value stored for the "all types" entry at index 0.
        int defaultDocType = Constants.USER_PREFS_DOCUMENT_SEARCH.getInt("default_doc_type", -1);
        docTypeHashMap.clear();
        docTypeComboBox.removeAllItems();
        // Real types start at combo index 1, so the combo index is the map key: with types
        // "arztbrief" (3) and "Befund" (7), index 1 maps to 3 and index 2 to 7.
        docTypeHashMap.put(0, -1);
        docTypeComboBox.addItem("Alle Dokumentarten");
        if (defaultDocType == -1) {
            docTypeComboBox.setSelectedIndex(0);
        }
        int i = 1;
        for (String name : sortTreeMap.keySet()) {
            Integer dbIndex = sortTreeMap.get(name);
            docTypeHashMap.put(i, dbIndex);
            docTypeComboBox.addItem(name);
            // The Integer is unboxed for the comparison; if the stored type was deleted, no entry
            // matches and the selection stays on the first entry, which the combo model selects
            // when it is added to an empty list.
            if (defaultDocType == dbIndex)
                docTypeComboBox.setSelectedIndex(i);
            i++;
        }

        // sender combobox
        sortTreeMap.clear();
        for (Sender sender : Globals.senderHashMap.values()) {
            if (!sender.isDeleted()) {
                sortTreeMap.put(sender.getName(), sender.getDBIndex());
            }
        }
        // The fallback -2 matches the "all senders" entry at index 0.
        int defaultSender = Constants.USER_PREFS_DOCUMENT_SEARCH.getInt("default_sender", -2);
        senderHashMap.clear();
        senderComboBox.removeAllItems();
        senderHashMap.put(0, -2);
        senderComboBox.addItem("Alle Absender");
        if (defaultSender == -2) {
            senderComboBox.setSelectedIndex(0);
        }
        senderHashMap.put(1, -1);
        senderComboBox.addItem("Ohne Absender");
        if (defaultSender == -1) {
            senderComboBox.setSelectedIndex(1);
        }
        // Real senders start at index 2, after the two fixed entries for all senders and for no
        // sender.
        i = 2;
        for (String name : sortTreeMap.keySet()) {
            Integer dbIndex = sortTreeMap.get(name);
            senderHashMap.put(i, dbIndex);
            senderComboBox.addItem(name);
            if (defaultSender == dbIndex)
                senderComboBox.setSelectedIndex(i);
            i++;
        }

        // attendants
        attendantHashMap.clear();
        attendantComboBox.removeAllItems();
        // The first entry sends an empty attendant field; "Alle Betreuer" and each acronym are
        // sent as their text.
        attendantComboBox.addItem("(ohne Betreuer-Filter)");
        attendantComboBox.addItem("Alle Betreuer");
        String defaultAttendant = Constants.USER_PREFS_DOCUMENT_SEARCH.get("default_attendant", "(ohne Betreuer-Filter)");
        attendantComboBox.setSelectedItem(defaultAttendant);
        // If the preference use_acronym_in_search is on (default true) and the logged-in archivist
        // is an attendant, their own acronym replaces the stored default.
        if (Constants.USER_PREFS.getBoolean("use_acronym_in_search", true) && Globals.archivist.isAttendant()) {
            attendantComboBox.setSelectedItem(Globals.archivist.getAcronym());
        }
        // The TreeSet removes duplicate acronyms and sorts them before they are appended.
        Set<String> acronymSet = new TreeSet<>();
        for (Archivist archivist : Globals.archivistHashMap.values()) {
            if (archivist.isAttendant()) {
                acronymSet.add(archivist.getAcronym());
            }
        }
        for (String s : acronymSet) {
            attendantComboBox.addItem(s);
        }

        // read status
        String defaultReadStatus = Constants.USER_PREFS_DOCUMENT_SEARCH.get("default_read_status", readStatusStrings[0]);
        // A stored read status is applied only if it still matches one of the known entries.
        if (Arrays.asList(readStatusStrings).contains(defaultReadStatus)) {
            readStatusComboBox.setSelectedItem(defaultReadStatus);
        }

        docTypeComboBox.requestFocusInWindow();
    }

    public void search() {
        // Returns before the first SearchAction, so callers outside this panel cannot start a
        // search the user has not started.
        if (!hasSearched) {
            return;
        }

        //init searching
        cancelDocumentSearcher();
        // Any running worker is cancelled first so it stops publishing into the table that is
        // cleared here; the inputs stay disabled until the worker's done() enables them again.
        documentSearchTable.clear();
        senderComboBox.setEnabled(false);
        docTypeComboBox.setEnabled(false);
        dateTypeComboBox.setEnabled(false);
        docDateQuickSelectComboBox.setEnabled(false);
        dateFromSpinner.setEnabled(false);
        dateToSpinner.setEnabled(false);
        dateFromButton.setEnabled(false);
        dateToButton.setEnabled(false);
        descriptionSearchField.setEnabled(false);
        readStatusComboBox.setEnabled(false);
        attendantComboBox.setEnabled(false);
        delimitToCurrentPatientCheckBox.setEnabled(false);
        // Swapping the action changes the button's text, icon and behaviour to cancel; done() puts
        // searchAction back.
        searchButton.setAction(cancelAction);

        //build searchstring
        String dateFrom = "";
        // With no date filter both bounds stay empty and the type code stays "0"; the two date
        // types send the same bounds, formatted by Misc.dateTo$h, and differ only in the code.
        String dateTo = "";
        String dateType = "0";
        if (dateTypeComboBox.getSelectedIndex() == 1) {
            dateFrom = Misc.dateTo$h((Date) dateFromSpinner.getValue(), true);
            dateTo = Misc.dateTo$h((Date) dateToSpinner.getValue(), true);
            dateType = "1";
        } else if (dateTypeComboBox.getSelectedIndex() == 2) {
            dateFrom = Misc.dateTo$h((Date) dateFromSpinner.getValue(), true);
            dateTo = Misc.dateTo$h((Date) dateToSpinner.getValue(), true);
            dateType = "2";
        }

        // The attendant field stays empty when "(ohne Betreuer-Filter)" is selected.
        String attendant = "";
        if (!attendantComboBox.getSelectedItem().equals("(ohne Betreuer-Filter)")) {
            attendant = attendantComboBox.getSelectedItem().toString();
        }

        // The read-status field is J for read, N for unread and empty for no filter.
        String readStatus = "";
        if (readStatusComboBox.getSelectedItem().equals("Gelesen")) {
            readStatus = "J";
        } else if (readStatusComboBox.getSelectedItem().equals("Ungelesen")) {
            readStatus = "N";
        }

        // Ten fields joined by '^': UCI, '-' plus the patient number or empty, doc type, sender,
        // from, to, description, date type, attendant, read status. '^' and control characters are
        // removed from the description so it cannot add a field or break the request. Example: all
        // types, all senders, no dates, description "Labor" gives UCI^^-1^-2^^^Labor^0^^.
        String docSearchText = Globals.UCI + "^" +
                (delimitToCurrentPatientCheckBox.isSelected() ? "-" + Globals.patient.nummer : "") + "^" +
                docTypeHashMap.get(docTypeComboBox.getSelectedIndex()) + "^" +
                senderHashMap.get(senderComboBox.getSelectedIndex()) + "^" +
                dateFrom + "^" + dateTo + "^" +
                descriptionSearchField.getText().replace("^", "").replaceAll("\\p{Cntrl}", "") + "^" +
                dateType + "^" + attendant + "^" + readStatus;

        //start busylabel
        busyLabel.setVisible(true);
        // The indicator is switched off again in done().
        busyLabel.setBusy(true);
        searchMessageLabel.setText("Dokumente werden gesucht...");

        //start document searcher
        documentSearcher = new DocumentSearchThread(docSearchText, delimitToCurrentPatientCheckBox.isSelected(), Globals.patient.nummer);
        // The worker also gets the checkbox state and patient number at this moment, so readReply
        // filters replies against the patient current at the start even if the user switches
        // patient later.
        Constants.SW_EXECUTOR.execute(documentSearcher);
    }

    public void clearTable() {
        // After cancelDocumentSearcher the field is null, so the table and the message label are
        // cleared.
        cancelDocumentSearcher();
        if (documentSearcher == null) {
            documentSearchTable.clear();
            searchMessageLabel.setText("");
        }
    }
    // </editor-fold>


    // <editor-fold desc="private methods">
    private void initComponents() {
        //date stuff
        Date defFromDate = new Date(Constants.USER_PREFS_DOCUMENT_SEARCH.getLong("default_doc_date_from", new Date().getTime()));
        Date defToDate = new Date(Constants.USER_PREFS_DOCUMENT_SEARCH.getLong("default_doc_date_to", new Date().getTime()));
        // The stored start date is raised to a fixed lower limit.
        if (defFromDate.getTime() < -4070826000000L) {
            defFromDate.setTime(-4070826000000L);
        }
        if (defToDate.getTime() > new Date().getTime()) { // <= now
            defToDate.setTime(new Date().getTime());
        }
        // Keeps the start no later than the end: a stored start of the 10th and end of the 1st
        // both become the 1st.
        if (defFromDate.getTime() > defToDate.getTime()){
            defFromDate.setTime(defToDate.getTime());
        }

        // The stored date type is clamped to 0..2, so a stored 5 selects index 2 and -3 selects
        // index 0.
        int indexToSelect = Constants.USER_PREFS_DOCUMENT_SEARCH.getInt("default_date_type", 0);
        if (indexToSelect < 0) {
            indexToSelect = 0;
        }
        if (indexToSelect > 2) {
            indexToSelect = 2;
        }
        if (indexToSelect > -1 && indexToSelect < dateTypeStrings.length) {
            dateTypeComboBox.setSelectedIndex(indexToSelect);
        }
        // Decides the initial enabled state of the quick-select box, spinners and buttons, which
        // are active only with a date filter.
        final boolean dateTypeIsSelected = dateTypeComboBox.getSelectedIndex() > 0;

        //dateTypeComboBox
        dateTypeComboBox.setRenderer(new CommonComboBoxRenderer());
        dateTypeComboBox.setMaximumRowCount(3);
        dateTypeComboBox.setToolTipText("Suche einschränken nach Datum  Alt+M");
        // Only SELECTED events act, because a selection change also fires DESELECTED for the old
        // item.
        dateTypeComboBox.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                boolean dateIsSelected = dateTypeComboBox.getSelectedIndex() > 0;
                docDateQuickSelectComboBox.setEnabled(dateIsSelected);
                dateFromSpinner.setEnabled(dateIsSelected);
                dateToSpinner.setEnabled(dateIsSelected);
                dateFromButton.setEnabled(dateIsSelected);
                dateToButton.setEnabled(dateIsSelected);
            }
        });

        //docDateQuickSelectComboBox
        docDateQuickSelectComboBox.setRenderer(new CommonComboBoxRenderer());
        docDateQuickSelectComboBox.setEnabled(dateTypeIsSelected);
        docDateQuickSelectComboBox.setMaximumRowCount(9);
        docDateQuickSelectComboBox.setToolTipText("Schnellauswahl für den Datumsbereich  Alt+Q");
        // Both ends start at the current instant, time of day included, and each case moves them.
        // "Heute" keeps both at now. "Letzten Monat" on the 15th of March gives the 1st of
        // February to the last day of February. The week cases set the weekday within the week as
        // the default locale defines it.
        docDateQuickSelectComboBox.addItemListener(itemEvent -> {
            if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
                Calendar calLow = Calendar.getInstance();
                Calendar calHigh = Calendar.getInstance();
                switch ((String) docDateQuickSelectComboBox.getSelectedItem()) {
                    case "Heute":
                        break;
                    case "Gestern":
                        calLow.add(Calendar.DAY_OF_MONTH, -1);
                        calHigh.add(Calendar.DAY_OF_MONTH, -1);
                        break;
                    case "Diese Woche":
                        calLow.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        break;
                    case "Letzte Woche":
                        calLow.add(Calendar.WEEK_OF_YEAR, -1);
                        calLow.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        calHigh.add(Calendar.WEEK_OF_YEAR, -1);
                        calHigh.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                        break;
                    case "Diesen Monat":
                        calLow.set(Calendar.DATE, 1);
                        break;
                    case "Letzten Monat":
                        calLow.add(Calendar.MONTH, -1);
                        calLow.set(Calendar.DATE, 1);
                        calHigh.add(Calendar.MONTH, -1);
                        calHigh.set(Calendar.DAY_OF_MONTH, calHigh.getActualMaximum(Calendar.DAY_OF_MONTH));
                        break;
                    case "Dieses Jahr":
                        calLow.set(Calendar.DAY_OF_YEAR, 1);
                        break;
                    case "Letztes Jahr":
                        calLow.add(Calendar.YEAR, -1);
                        calLow.set(Calendar.DAY_OF_YEAR, 1);
                        calHigh.add(Calendar.YEAR, -1);
                        calHigh.set(Calendar.DAY_OF_YEAR, calHigh.getActualMaximum(Calendar.DAY_OF_YEAR));
                        break;
                    case "Benutzerdefiniert":
                        // Chosen by the spinner listeners on manual edits; it returns without
                        // touching the dates.
                        return;
                    default:
                        break;
                }
                // Suppresses the spinner change listeners while both values and the cross bounds
                // below are written.
                isEventFromDocDateQuickSelectComboBox = true;
                dateToSpinnerDateModel.setValue(calHigh.getTime());
                dateFromSpinnerDateModel.setValue(calLow.getTime());
                // The end spinner and chooser may not go below the new start, and the start
                // chooser may not go beyond the new end.
                dateToSpinnerDateModel.setStart(calLow.getTime());
                dateToChooserPanel.getDateModel().setMinDate(calLow);
                dateFromChooserPanel.getDateModel().setMaxDate(calHigh);
                // The today button appears only when the range reaches today, i.e. its end is
                // after yesterday 23:59:59.
                dateFromChooserPanel.setShowTodayButton(calHigh.after(yesterday));
                isEventFromDocDateQuickSelectComboBox = false;
            }
        });

        //dateFromSpinner & dateToSpinner
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Computed once from construction time.
        yesterday.set(Calendar.HOUR_OF_DAY, 23);
        yesterday.set(Calendar.MINUTE, 59);
        yesterday.set(Calendar.SECOND, 59);
        yesterday.set(Calendar.MILLISECOND, 59);

        dateFromSpinner.setModel(dateFromSpinnerDateModel);
        dateToSpinner.setModel(dateToSpinnerDateModel);

        // The calendar is reused: first as the earliest selectable start date, then as the start's
        // upper bound, then as today's noon, then as the stored end date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(1841, 0, 1, 0, 0, 0); // 1841-01-01 00:00:00

        dateFromChooserPanel.getDateModel().setMinDate(calendar);
        dateFromSpinnerDateModel.setStart(calendar.getTime());

        // The start may not go beyond the stored end date.
        calendar.setTime(defToDate);
        dateFromChooserPanel.getDateModel().setMaxDate(calendar);
        dateFromSpinnerDateModel.setEnd(calendar.getTime());

        // Value is written to both the model and the spinner so both show the stored start.
        dateFromSpinnerDateModel.setValue(defFromDate);
        dateFromSpinner.setValue(defFromDate);
        // The end may not go below the stored start.
        Calendar toMinCalendar = Calendar.getInstance();
        toMinCalendar.setTime(defFromDate);
        dateToSpinnerDateModel.setStart(toMinCalendar.getTime());
        dateToChooserPanel.getDateModel().setMinDate(toMinCalendar);

        // The end's upper bound is today at 12:00:00.
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY,12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        dateToChooserPanel.getDateModel().setMaxDate(calendar);
        dateToSpinnerDateModel.setEnd(calendar.getTime());
        dateToSpinnerDateModel.setValue(defToDate);
        dateToSpinner.setValue(defToDate);
        // Holds the stored end date for the today-button decision of the start chooser below.
        calendar.setTime(defToDate);

        //dateFromChooser
        dateFromChooserPanel.setBackground(Color.WHITE);
        dateFromChooserPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
        // Picking a date hides the dialog, which returns the blocked setVisible(true) call in the
        // button action.
        dateFromChooserPanel.addItemListener(itemEvent -> {
            dateFromChooserPanel.requestFocusInWindow();
            dateFromDialog.setVisible(false);
        });
        dateFromDialog.setIconImages(Icons.getWindowIconImages());
        dateFromDialog.setResizable(false);
        // Input map 2 is WHEN_IN_FOCUSED_WINDOW, so Escape works wherever focus is inside the
        // dialog; it marks the dialog as cancelled before hiding it.
        dateFromDialog.getRootPane().getInputMap(2).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        dateFromDialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dateFromDialogCancel = true;
                dateFromDialog.setVisible(false);
            }
        });
        // Closing via the window frame also counts as cancel, so the chooser's date is not taken.
        dateFromDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dateFromDialogCancel = true;
            }
        });
        dateFromDialog.add(dateFromChooserPanel);
        dateFromDialog.pack();
        // Shows the today button only if the stored end date lies after yesterday 23:59:59.
        dateFromChooserPanel.setShowTodayButton(calendar.after(yesterday));

        //dateToChooser
        dateToChooserPanel.setBackground(Color.WHITE);
        dateToChooserPanel.getTitlePanel().setBackground(new Color(210, 230, 255));
        dateToChooserPanel.addItemListener(itemEvent -> {
            dateToChooserPanel.requestFocusInWindow();
            dateToDialog.setVisible(false);
        });
        dateToDialog.setIconImages(Icons.getWindowIconImages());
        dateToDialog.setResizable(false);
        dateToDialog.getRootPane().getInputMap(2).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        dateToDialog.getRootPane().getActionMap().put("ESC", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dateToDialogCancel = true;
                dateToDialog.setVisible(false);
            }
        });
        dateToDialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dateToDialogCancel = true;
            }
        });
        dateToDialog.add(dateToChooserPanel);
        dateToDialog.pack();

        //dateFromSpinner settings
        dateFromSpinner.setEnabled(dateTypeIsSelected);
        dateFromSpinner.setToolTipText("Das Datum 'von' im Format DD.MM.JJJJ");
        // Typed text is not committed on each valid keystroke and may be invalid while editing;
        // the document listener below marks invalid text in red.
        dateFromSpinner.setCommitsOnValidEdit(false);
        dateFromSpinner.setAllowsInvalid(true);
        // A manual change switches quick-select to "Benutzerdefiniert", expands short years, then
        // keeps the start no later than the end and no later than now, and finally makes the new
        // start the end's lower bound.
        dateFromSpinner.addChangeListener(changeEvent -> {
            if (isEventFromDocDateQuickSelectComboBox) {
                return;
            }
            docDateQuickSelectComboBox.setSelectedItem("Benutzerdefiniert");

            Date date = (Date) dateFromSpinner.getValue();
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            // Short years take their leading digits from the current year: in a current year of
            // 2050, 7 becomes 2057, 49 becomes 2049 and 950 becomes 2950; results after the
            // current year are then cut back to it.
            if (year < 10) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 3) + year));
            } else if (year < 100) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 2) + year));
            } else if (year < 1000) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 1) + year));
            }
            if (cal.get(Calendar.YEAR) > currentYear) {
                cal.set(Calendar.YEAR, currentYear);
            }

            // The expanded date is written to spinner and model; date, the object returned by
            // getValue, is also updated in place so the checks below use it.
            dateFromSpinner.setValue(cal.getTime());
            dateFromSpinnerDateModel.setValue(cal.getTime());
            date.setTime(cal.getTime().getTime());

            // A start after the end is replaced by the end date.
            if (date.after((Date) dateToSpinner.getValue())) {
                date = (Date) dateToSpinner.getValue();
                dateFromSpinner.setValue(date);
                dateFromSpinnerDateModel.setValue(date);
            }
            if (date.after(new Date())) {
                date = new Date();
                dateFromSpinner.setValue(date);
                dateFromSpinnerDateModel.setValue(date);
            }
            // The end spinner and chooser may not go below the final start date.
            cal = Calendar.getInstance();
            cal.setTime(date);
            dateToSpinnerDateModel.setStart(date);
            dateToChooserPanel.getDateModel().setMinDate(cal);
        });

        JFormattedTextField textField = ((JSpinner.DateEditor) dateFromSpinner.getEditor()).getTextField();
        // Each insert or removal re-parses the whole text with the spinner's formatter and colours
        // it black if it parses, red if not; changedUpdate covers attribute changes only, so it
        // has nothing to do.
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

        //dateToSpinner settings
        dateToSpinner.setEnabled(dateTypeIsSelected);
        dateToSpinner.setToolTipText("Das Datum 'bis' im Format DD.MM.JJJJ");
        dateToSpinner.setCommitsOnValidEdit(false);
        dateToSpinner.setAllowsInvalid(true);
        // Mirrors the start listener, but caps the end at now first and then raises it to the
        // start if it lies before it, then makes the result the start's upper bound.
        dateToSpinner.addChangeListener(changeEvent -> {
            if (isEventFromDocDateQuickSelectComboBox) {
                return;
            }
            docDateQuickSelectComboBox.setSelectedItem("Benutzerdefiniert");

            Date date = (Date) dateToSpinner.getValue();
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTime(date);
            int year = cal.get(Calendar.YEAR);
            if (year < 10) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 3) + year));
            } else if (year < 100) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 2) + year));
            } else if (year < 1000) {
                cal.set(Calendar.YEAR, Integer.parseInt(String.valueOf(currentYear).substring(0, 1) + year));
            }
            if (cal.get(Calendar.YEAR) > currentYear) {
                cal.set(Calendar.YEAR, currentYear);
            }

            dateToSpinner.setValue(cal.getTime());
            dateToSpinnerDateModel.setValue(cal.getTime());
            date.setTime(cal.getTime().getTime());

            if (date.after(new Date())) {
                date = new Date();
                dateToSpinner.setValue(date);
                dateToSpinnerDateModel.setValue(date);
            }
            if (date.before((Date) dateFromSpinner.getValue())) {
                date = (Date) dateFromSpinner.getValue();
                dateToSpinner.setValue(date);
                dateToSpinnerDateModel.setValue(date);
            }
            cal = Calendar.getInstance();
            cal.setTime(date);

            dateFromSpinnerDateModel.setEnd(date);
            dateFromChooserPanel.getDateModel().setMaxDate(cal);
            // The start chooser offers its today button only while the end reaches today.
            dateFromChooserPanel.setShowTodayButton(cal.after(yesterday));
        });

        JFormattedTextField textField1 = ((JSpinner.DateEditor) dateToSpinner.getEditor()).getTextField();
        textField1.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                try {
                    textField1.getFormatter().stringToValue(textField1.getText());
                    textField1.setForeground(Color.BLACK);
                } catch (ParseException ex) {
                    textField1.setForeground(Color.RED);
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                try {
                    textField1.getFormatter().stringToValue(textField1.getText());
                    textField1.setForeground(Color.BLACK);
                } catch (ParseException ex) {
                    textField1.setForeground(Color.RED);
                }
            }

            @Override
            public void changedUpdate(DocumentEvent ignore) {
            }
        });

        //dateFromButton
        dateFromButton.setFocusable(false);
        // Preselects the spinner's date, opens the modal dialog next to the button and continues
        // once it is hidden; unless it was cancelled, the picked date goes to spinner and model
        // and focus moves to the end spinner's text field.
        dateFromButton.setAction(new AbstractAction() {
            {
                putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zur Auswahl des Datums 'von' (Alt+W)");
                putValue(MNEMONIC_KEY, KeyEvent.VK_W);
                putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "view-calendar-month"));
                putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-calendar-month"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                dateFromChooserPanel.setSelectedDate((Date) dateFromSpinner.getValue());
                dateFromDialog.setLocationRelativeTo(dateFromButton);
                dateFromDialog.setVisible(true);
                if (!dateFromDialogCancel) {
                    dateFromSpinner.setValue(dateFromChooserPanel.getSelectedDate());
                    dateFromSpinnerDateModel.setValue(dateFromChooserPanel.getSelectedDate());
                    ((JSpinner.DateEditor) dateToSpinner.getEditor()).getTextField().requestFocusInWindow();
                } else {
                    dateFromDialogCancel = false;
                }
            }
        });
        dateFromButton.setEnabled(dateTypeIsSelected);

        //dateToButton
        dateToButton.setAction(new AbstractAction() {
            {
                putValue(SHORT_DESCRIPTION, "Öffnet einen Dialog zur Auswahl des Datums 'bis' (Alt+T)");
                putValue(MNEMONIC_KEY, KeyEvent.VK_T);
                putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "view-calendar-month"));
                putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-calendar-month"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Same flow as the start button, applied to the end spinner.
                dateToChooserPanel.setSelectedDate((Date) dateToSpinner.getValue());
                dateToDialog.setLocationRelativeTo(dateToButton);
                dateToDialog.setVisible(true);
                if (!dateToDialogCancel) {
                    dateToSpinner.setValue(dateToChooserPanel.getSelectedDate());
                    dateToSpinnerDateModel.setValue(dateToChooserPanel.getSelectedDate());
                    ((JSpinner.DateEditor) dateToSpinner.getEditor()).getTextField().requestFocusInWindow();
                } else {
                    dateToDialogCancel = false;
                }
            }
        });

        //attendantComboBox
        attendantComboBox.setSelectedItem("(ohne Betreuer-Filter)");
        // enablePanel later replaces the items and the selection.
        attendantComboBox.setRenderer(new CommonComboBoxRenderer());

        //attendantLabel
        attendantLabel.setDisplayedMnemonic(KeyEvent.VK_R);
        attendantLabel.setLabelFor(attendantComboBox);

        //readStatusComboBox
        readStatusComboBox.setSelectedItem("(ohne Gelesen-Filter)");
        readStatusComboBox.setRenderer(new CommonComboBoxRenderer());
        attendantComboBox.setRenderer(new CommonComboBoxRenderer());
        // The decorator adds typing-based completion to both lists.
        AutoCompleteDecorator.decorate(attendantComboBox);
        AutoCompleteDecorator.decorate(readStatusComboBox);

        //readLabel
        readLabel.setDisplayedMnemonic(KeyEvent.VK_G);
        readLabel.setLabelFor(readStatusComboBox);

        //dateToButton
        dateToButton.setEnabled(dateTypeIsSelected);

        //busyLabel settings
        FontMetrics fm = searchMessageLabel.getFontMetrics(searchMessageLabel.getFont());
        busyLabel.setName("busyLabel");
        busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
        busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
        // The busy indicator is a square one text line high, matching the message label.
        busyLabel.setPreferredSize(new Dimension(fm.getHeight(), fm.getHeight()));
        busyLabel.setVisible(false);

        //searchInfoPanel
        searchInfoPanel.add(busyLabel);
        searchInfoPanel.add(searchMessageLabel);

        // The indicator and message are placed in the result table's status bar, filling its free
        // width.
        documentSearchTable.getTableStatusBar().add(searchInfoPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);

        //docTypeLabel
        docTypeLabel.setDisplayedMnemonic(KeyEvent.VK_K);
        docTypeLabel.setLabelFor(docTypeComboBox);

        //senderLabel
        senderLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        senderLabel.setLabelFor(senderComboBox);

        //descriptionLabel
        descriptionLabel.setDisplayedMnemonic(KeyEvent.VK_E);
        descriptionLabel.setLabelFor(descriptionSearchField);
        // Pressing Enter in the description field starts the search.
        descriptionSearchField.setAction(searchAction);

        //dateFromLabel
        dateFromLabel.setDisplayedMnemonic(KeyEvent.VK_V);
        dateFromLabel.setLabelFor(dateFromSpinner);

        //dateToLabel
        dateToLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        dateToLabel.setLabelFor(dateToSpinner);

        //docTypeComboBox
        docTypeComboBox.setRenderer(new CommonComboBoxRenderer());
        AutoCompleteDecorator.decorate(docTypeComboBox);

        //senderComboBox
        senderComboBox.setRenderer(new CommonComboBoxRenderer());
        AutoCompleteDecorator.decorate(senderComboBox);

        //searchButton
        searchButton.setHorizontalAlignment(SwingConstants.LEADING);
        searchButton.setAction(searchAction);

        //delimitToCurrentPatientCheckBox
        delimitToCurrentPatientCheckBox.setMnemonic(KeyEvent.VK_L);

        //layout
        this.setLayout(new MigLayout("insets 2"));

        // MigLayout grid with two rows: labels in columns 0, 2, 5 and 8, their fields to the
        // right, the date-type and quick-select boxes in column 4 and the checkbox and search
        // button in column 10.
        this.add(docTypeLabel, "cell 0 0");
        this.add(docTypeComboBox, "cell 1 0, width 150:200:300");

        this.add(senderLabel, "cell 0 1");
        this.add(senderComboBox, "cell 1 1 3 1, width 200:300:600, growx, gpx 200");

        this.add(descriptionLabel, "cell 2 0, gap para");
        this.add(descriptionSearchField, "cell 3 0, width 150:200:300, growx, gpx 200");

        this.add(dateTypeComboBox, "cell 4 0, gap para");
        this.add(docDateQuickSelectComboBox, "cell 4 1, growx, gap para");

        this.add(dateFromLabel, "cell 5 0, gap para");
        // The spinner width is fixed at its preferred width plus 5 pixels, so the layout cannot
        // stretch or shrink it.
        this.add(dateFromSpinner, "cell 6 0, wmin " + (dateFromSpinner.getPreferredSize().width + 5) + ", wmax " + (dateFromSpinner.getPreferredSize().width + 5));
        this.add(dateFromButton, "cell 7 0");

        this.add(dateToLabel, "cell 5 1, gap para");
        this.add(dateToSpinner, "cell 6 1, wmin " + (dateToSpinner.getPreferredSize().width + 5) + ", wmax " + (dateToSpinner.getPreferredSize().width + 5));
        this.add(dateToButton, "cell 7 1");

        this.add(readLabel, "cell 8 0, gap para");
        this.add(readStatusComboBox, "cell 9 0");

        this.add(attendantLabel, "cell 8 1, gap para");
        this.add(attendantComboBox, "cell 9 1, growx");

        this.add(searchButton, "cell 10 1, gap para");
        this.add(delimitToCurrentPatientCheckBox, "cell 10 0, gap para");

        Icons.setContainerSizeVariant(this);
        SwingUtilities.updateComponentTreeUI(this);

        //shortcuts
        this.getInputMap(2).put(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK), "dateTypeComboBox");
        // Alt+M and Alt+Q focus and open their lists only when the box is enabled, i.e. not during
        // a search and, for quick-select, only with a date filter.
        this.getActionMap().put("dateTypeComboBox", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (dateTypeComboBox.isEnabled()) {
                    dateTypeComboBox.requestFocus();
                    dateTypeComboBox.showPopup();
                }
            }
        });
        this.getInputMap(2).put(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.ALT_DOWN_MASK), "docDateQuickSelectComboBox");
        this.getActionMap().put("docDateQuickSelectComboBox", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (docDateQuickSelectComboBox.isEnabled()) {
                    docDateQuickSelectComboBox.requestFocus();
                    docDateQuickSelectComboBox.showPopup();
                }
            }
        });
    }

    /**
     * cancel(true) interrupts the worker if it is still running; its done() still runs and enables
     * the inputs again. Clearing the field lets the next search start a fresh worker.
     */
    private void cancelDocumentSearcher() {
        if (documentSearcher == null) {
            return;
        }
        if (!documentSearcher.isDone()) {
            documentSearcher.cancel(true);
        }
        documentSearcher = null;
    }
    // </editor-fold>


    // <editor-fold desc="classes">
    private class SearchAction extends AbstractAction {
        /**
         * Both actions use Alt+C, so the same key starts a search or cancels the running one on
         * the shared button.
         */
        public SearchAction() {
            putValue(NAME, "Dokumente suchen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SHORT_DESCRIPTION, "Dokumentensuche starten");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-find-project"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-find-project"));
        }

        /**
         * Stores every current filter under the keys that enablePanel and initComponents read
         * back, so the next session starts with the same filters.
         */
        public void actionPerformed(ActionEvent evt) {
            Constants.USER_PREFS_DOCUMENT_SEARCH.putInt("default_doc_type", docTypeHashMap.get(docTypeComboBox.getSelectedIndex()));
            Constants.USER_PREFS_DOCUMENT_SEARCH.putInt("default_sender", senderHashMap.get(senderComboBox.getSelectedIndex()));
            Constants.USER_PREFS_DOCUMENT_SEARCH.putInt("default_date_type", dateTypeComboBox.getSelectedIndex());
            Constants.USER_PREFS_DOCUMENT_SEARCH.putLong("default_doc_date_from", ((Date) dateFromSpinner.getValue()).getTime());
            Constants.USER_PREFS_DOCUMENT_SEARCH.putLong("default_doc_date_to", ((Date) dateToSpinner.getValue()).getTime());
            Constants.USER_PREFS_DOCUMENT_SEARCH.put("default_description", descriptionSearchField.getText());
            Constants.USER_PREFS_DOCUMENT_SEARCH.put("default_attendant", attendantComboBox.getSelectedItem().toString());
            Constants.USER_PREFS_DOCUMENT_SEARCH.put("default_read_status", readStatusComboBox.getSelectedItem().toString());
            Constants.USER_PREFS_DOCUMENT_SEARCH.putBoolean("default_delimit_to_current_patient", delimitToCurrentPatientCheckBox.isSelected());

            // Unlocks search() for later calls, then runs it.
            hasSearched = true;
            search();
        }
    }

    private class CancelAction extends AbstractAction {
        public CancelAction() {
            putValue(NAME, "Suche abbrechen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "process-stop"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "process-stop"));
        }

        /**
         * Cancels the worker; its done() then writes the cancelled status and restores the search
         * action.
         */
        public void actionPerformed(ActionEvent e) {
            cancelDocumentSearcher();
        }
    }
    // </editor-fold>


    // <editor-fold desc="classes">
    private class DocumentSearchThread extends SwingWorker<Boolean, Object> {
        /**
         * Request built by search(), sent unchanged.
         */
        private final String searchString;
        private final String simpleThreadName;
        private int documentCount;
        private boolean isConnected;
        private boolean delimitSearchToCurrentPatient;
        private String patNumber;

        /**
         * The restrict flag and patient number are captured at start for the filtering in
         * readReply.
         */
        public DocumentSearchThread(String searchString, boolean delimitSearchToCurrentPatient, String patNumber) {
            this.searchString = searchString;
            this.delimitSearchToCurrentPatient = delimitSearchToCurrentPatient;
            this.patNumber = patNumber;
            simpleThreadName = this.getClass().getSimpleName();
            documentCount = 0;
            isConnected = false;
        }

        /**
         * Opens the connection, sends the request, reads the reply through readReply and returns
         * whether the server reported that the maximum number of results was reached; errors are
         * logged, end the search and yield false.
         */
        @Override
        protected Boolean doInBackground() throws Exception {
            Constants.LOGGER.finer(simpleThreadName + " " + getState());
            Socket socket = null;
            PrintWriter pw = null;
            BufferedReader br = null;
            // Prefix for the log messages of this request.
            String connectInfo = Globals.serverIP + ":" + Globals.serverPort1 + " - " + Constants.CLI_REQUEST.GET_ARC_DOCUMENT + " - ";
            Boolean maximumReached = false;

            Constants.LOGGER.finest(simpleThreadName + " - " + connectInfo + "Verbindungsversuch");

            try {
                // A null socket becomes an IOException, so it takes the same no-connection path as
                // a failed connect.
                socket = ServerConnect.getConnectedSocket(Constants.LOGGER, Globals.serverIP, Globals.serverPort1, 60000);
                if (socket == null) {
                    throw new IOException("Socket == null");
                }

                // Autoflush only applies to println, printf and format, so the print below needs
                // the explicit flush.
                pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), Constants.evaCharset), true);
                br = new BufferedReader(new InputStreamReader(socket.getInputStream(), Constants.evaCharset));

                Constants.LOGGER.finer(simpleThreadName + " - " + connectInfo + "Verbindung hergestellt - " + socket.toString());

                // Set only after the streams are open. From here on, done() reports an ended
                // search instead of a missing server connection, unless the reply fails.
                isConnected = true;
                String out = Protocol.processRequest(Globals.EIO, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, searchString);

                // only for debugging
                Constants.LOGGER.finer(simpleThreadName + " - Sende: " + out);

                pw.print(out);
                pw.flush();
                maximumReached = readReply(br);


            } catch (ProtocolException e) {
                // A protocol or read error after connecting also counts as lost connection, so
                // done() reports that the server cannot be reached.
                isConnected = false;
                Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Protokoll-Fehler - " + e);

            } catch (IOException e) {
                // Reached only before isConnected is set, because readReply turns its read errors
                // into ProtocolException.
                Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Keine Verbindung - " + e);

            } finally {
                // All three resources are closed whatever happened; close errors on the reader are
                // ignored.
                if (pw != null) {
                    pw.close();
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ignore) {
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                        Constants.LOGGER.finer(simpleThreadName + " - " + connectInfo + "Verbindung geschlossen");

                    } catch (IOException e) {
                        Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Schließen der Verbindung fehlgeschlagen - " + e);
                    }
                }
            }
            return maximumReached;
        }

        /**
         * Runs on the event thread with batches of published objects; once cancelled, the rest of
         * the batch is dropped. documentCount counts only Document rows and feeds the status text.
         */
        @Override
        protected void process(List<Object> objects) {
            for (Object object : objects) {
                if (isCancelled()) {
                    break;
                }
                if (object instanceof Patient) {
                    documentSearchTableModel.addPatient((Patient) object);
                } else if (object instanceof Document) {
                    documentSearchTableModel.addDocument((Document) object);
                    documentSearchTable.setNumOfDocumentsLabelText(++documentCount);
                }
            }
        }

        @Override
        protected void done() { // Hinweis: Dieser code wird immer (!) ausgeführt, auch wenn cancel() gesendet wird.
            Constants.LOGGER.finer(simpleThreadName + " " + getState());
            Boolean maximumReached = false;
            try {
                // A cancelled worker throws CancellationException here, which leaves
                // maximumReached false; an exception from doInBackground is logged.
                maximumReached = get();
            } catch (CancellationException | InterruptedException e) {
            } catch (ExecutionException e) {
                Constants.LOGGER.severe(simpleThreadName + " " + e.toString());
            }

            // Erzeuge den Text für die Statuszeile
            StringBuilder txt = new StringBuilder();
            // Examples: "Die Suche wurde nach 500 gefundenen Dokumenten unterbrochen.", "Die Suche
            // ist beendet. Es wurde 1 Dokument gefunden.", "Die Suche wurde abgebrochen. Es wurden
            // keine Dokumente gefunden."
            if (isCancelled() || isConnected) {
                txt.append("Die Suche ");
                if (maximumReached) {
                    txt.append("wurde nach ");
                    txt.append(documentCount);
                    txt.append(" gefundenen Dokumenten unterbrochen.");
                } else {
                    if (isCancelled()) {
                        txt.append("wurde abgebrochen");
                    } else {
                        txt.append("ist beendet");
                    }
                    txt.append(". Es wurde");
                    // German plural: "wurden" and "Dokumente" for every count except exactly 1,
                    // including 0.
                    if (documentCount != 1) {
                        txt.append("n");
                    }
                    txt.append(" ");

                    txt.append((documentCount == 0) ? "keine" : documentCount);

                    txt.append(" Dokument");
                    if (documentCount != 1) {
                        txt.append("e");
                    }
                    txt.append(" gefunden.");
                }
            } else {
                txt.append("Keine Netzwerkverbindung zum EVA-Server.");
                Sound.play(Sound.NAME.error);
            }

            // Undoes the locking done in search().
            senderComboBox.setEnabled(true);
            docTypeComboBox.setEnabled(true);
            dateTypeComboBox.setEnabled(true);
            readStatusComboBox.setEnabled(true);
            attendantComboBox.setEnabled(true);
            // The date controls return only while a date filter is selected, matching the
            // date-type listener.
            if (dateTypeComboBox.getSelectedIndex() > 0) {
                docDateQuickSelectComboBox.setEnabled(true);
                dateFromSpinner.setEnabled(true);
                dateToSpinner.setEnabled(true);
                dateFromButton.setEnabled(true);
                dateToButton.setEnabled(true);
            }
            descriptionSearchField.setEnabled(true);
            delimitToCurrentPatientCheckBox.setEnabled(true);
            searchButton.setAction(searchAction);

            busyLabel.setBusy(false);
            busyLabel.setVisible(false);

            // The count label shows the table's row count, which may differ from documentCount
            // because patient rows are added too.
            documentSearchTableModel.fireTableDataChanged();
            documentSearchTable.setNumOfDocumentsLabelText(documentSearchTable.getRowCount());
            searchMessageLabel.setText(txt.toString());
            // Focus moves to the results only when something was found, and a single hit is
            // selected right away.
            if (documentCount > 0) {
                EvaArchiv.documentSearchTable.requestFocusInWindow();
            }
            if (documentCount == 1) {
                EvaArchiv.documentSearchTable.setRowSelectionInterval(0, 0);
            }
            documentSearchTable.setNumOfSelectedDocumentsLabelText(documentSearchTable.getSelectedRowCount());
        }

        /**
         * Reads lines until a status other than 1 or cancellation. Each line starts with a status
         * digit: 1 carries an object whose eight-character type starts at index 2 and whose data
         * starts at index 11, 0 ends the reply, any other digit is a server error.
         */
        private boolean readReply(BufferedReader br) throws ProtocolException {
            String line = "";
            int status = 1;
            boolean maximumReached = false;

            // Checked once, so the per-line debug text is only built when FINEST logging is on.
            boolean isLoggable = Constants.LOGGER.isLoggable(Level.FINEST);

            while ((status == 1) && !isCancelled()) {
                try {
                    // Timeouts and other read errors become ProtocolException codes, which
                    // doInBackground catches and done() reports as no connection.
                    line = br.readLine();
                } catch (SocketTimeoutException e) {
                    throw new ProtocolException("SRV_TIMEOUT");
                } catch (IOException e) {
                    throw new ProtocolException("NET_IO");
                }
                // A closed stream before the line with status 0 is treated as an error.
                if (line == null) {
                    throw new ProtocolException("SRV_CLOSED");
                }

                // only for debugging
                if (isLoggable) {
                    Constants.LOGGER.finest(simpleThreadName + " - Empfange: " + line);
                }

                // Every line needs at least a status digit, a separator and one more character.
                if (line.length() < 3) {
                    throw new ProtocolException("SRV_BAD_REPLY");
                }

                try {
                    // Only the first character is the status; a non-digit there is a bad reply.
                    status = Integer.parseInt(line.substring(0, 1));
                } catch (NumberFormatException e) {
                    throw new ProtocolException("SRV_BAD_REPLY");
                }

                if (status == 1) {
                    String objectType = line.substring(2, 10);
                    switch (objectType) {
                        case "DOCUMENT":
                            Document document = new Document(line.substring(11));
                            // With the restriction on, objects for another patient are skipped
                            // without publishing; continue returns to the loop test with status
                            // still 1.
                            if (delimitSearchToCurrentPatient && !Objects.equals(document.getPatNumber(), patNumber)) {
                                continue;
                            }
                            publish(document);
                            break;

                        case "PATIENT_":
                            Patient patient = new Patient(line.substring(11));
                            if (delimitSearchToCurrentPatient && !Objects.equals(patient.nummer, patNumber)) {
                                continue;
                            }
                            publish(patient);
                            break;

                        // Any type other than DOCUMENT or PATIENT_ aborts the search as a bad
                        // reply.
                        default:
                            throw new ProtocolException("SRV_BAD_REPLY");
                    }
                } else if (status != 0) {
                    // The digit is put in the message, e.g. "SRV_ERROR 2" for a line starting with
                    // 2.
                    throw new ProtocolException("SRV_ERROR " + status);
                } else {
                    // A '>' right after the separator of the ending line means the server stopped
                    // at its result limit; done() then reports an interrupted search with the
                    // count reached.
                    if (line.substring(2, 3).equals(">")) {
                        maximumReached = true;
                    }
                }
            }
            return maximumReached;
        }

    }
    // </editor-fold>

}
