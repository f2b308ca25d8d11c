/*
 * Shows archived documents in a sortable, row-striped table with a hidden status bar holding two
 * fixed-width labels for the total and the selected document counts. Every selection change,
 * whether from the mouse, the navigation methods or toggleRowSelection, ends in the selection
 * listener. That listener picks one row, asks for the patient's password if needed and hands that
 * row's document to EvaArchiv.documentSearchViewer. Before each model access, a view row is mapped
 * through TableModelWrapperUtils.getActualRowAt to a row of tableModel, because sorting changes
 * the order of the rows on screen. Password grants are kept per patient in patientPasswordIsOk,
 * are valid for five minutes and are discarded by clear().
 */
package de.dalredor.evaarchiv.table;

import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.PatientPasswordDialog;
import de.dalredor.evaarchiv.gui.RepairDocumentDialog;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXStatusBar;

/**
 * Verwaltung der Darstellung der in der Datenbank gespeicherten Dokumente
 */
public class DocumentSearchTable extends NavigationSortableTable {
    /**
     * The unwrapped model; getModel() is only used to map view rows onto row numbers of this
     * model.
     */
    private final DocumentSearchTableModel tableModel;

    /**
     * Konstruktor
     *
     * @param tableModel
     */
    public DocumentSearchTable(DocumentSearchTableModel tableModel) {
        this.tableModel = tableModel;
        addMouseListener(new DocumentTableMouseListener());
        setModel(tableModel);
        getSelectionModel().addListSelectionListener(new DocumentTableSelectionListener());
        setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
        setFillsViewportWithStripe(true);
        setShowSortOrderNumber(false);
        setShowVerticalLines(false);
        setShowHorizontalLines(false);
        setFillsBottom(true);
        setFillsRight(true);
        setFillsSelection(false); // never let selection color cross stripe
        setColumnResizable(false);
        setColumnAutoResizable(true);
        setOptimized(true);
        setMultiColumnSortable(true);
        // Sorting by the column named "Datum" looks the column up by name, so it has to run after
        // setModel.
        sortColumn("Datum", true, false);

        SortableTableHeader tableHeader = new SortableTableHeader(this);
        // auf Nicht-Windows-Systemen die Kopfhöhe an die Schrift anpassen
        if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
            // The width of 1000 is only a placeholder; the height is the font height plus 10
            // pixels of padding.
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }
        tableHeader.setReorderingAllowed(false);
        tableHeader.setResizingAllowed(true);
        setTableHeader(tableHeader);

        FontMetrics fm = getFontMetrics(getFont());
        setRowHeight(fm.getHeight());
        // Each preferred width is the pixel width of a sample text in the table font, and the "@"
        // characters add a little margin.
        int pw0 = fm.stringWidth("@0000000");
        getColumnModel().getColumn(0).setPreferredWidth(pw0);
        int pw1 = fm.stringWidth("@Testus-Test, Testus@");
        getColumnModel().getColumn(1).setPreferredWidth(pw1);
        int pw2 = fm.stringWidth("@Dokumentart zum Testen@");
        getColumnModel().getColumn(2).setPreferredWidth(pw2);
        int pw3 = fm.stringWidth("@00.00.0000");
        getColumnModel().getColumn(3).setPreferredWidth(pw3);
        int pw4 = fm.stringWidth("@Musterfirma Datentechnik AG@");
        getColumnModel().getColumn(4).setPreferredWidth(pw4);
        int pw6 = fm.stringWidth("@Betreuer");
        getColumnModel().getColumn(6).setPreferredWidth(pw6);
        int pw7 = fm.stringWidth("@Gelesen");
        getColumnModel().getColumn(7).setPreferredWidth(pw7);
        String[] s = Constants.USER_PREFS.get("evaarchiv_window_bounds", "30,30,1000,750").split(",");
        // Column 5 gets the width left over from the stored window width (third field of
        // "x,y,width,height") after a 50 pixel margin and the other seven columns; for example
        // 1000 - 50 - 700 = 250, and any result at or below 150 is raised to 150.
        int pw5 = Integer.parseInt(s[2]) - 50 - pw0 - pw1 - pw2 - pw3 - pw4 - pw6 - pw7;
        getColumnModel().getColumn(5).setPreferredWidth(pw5 > 150 ? pw5 : 150);

        setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        setShowGrid(false);
        setColumnSelectionAllowed(false);
        setFillsViewportHeight(true);
        setBorder(Constants.EMPTY_BORDER_2);

        Misc.patchFocusTraversalKeys(this);

        // bindings entfernen
        InputMap map = SwingUtilities.getUIInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Ctrl+C, Left and Right are taken out of the ancestor input map, so the table's default
        // actions for these keys no longer fire there.
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
        // The action registered under "selectRev" inverts the row selection through
        // toggleRowSelection.
        getActionMap().put("selectRev", new AbstractActions.AbstractMarkRevAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                toggleRowSelection();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Only acts when exactly one row is selected; the model's setValueAt receives null
                // for column 7 and decides the new value itself.
                if (e.getKeyCode() == KeyEvent.VK_SPACE && getSelectedRowCount() == 1) {
                    // Space -> Spalte "Gelesen" des ausgewählten Dokuments setzen
                    tableModel.setValueAt(null, TableModelWrapperUtils.getActualRowAt(getModel(), getSelectedRow()), 7);
                }
            }
        });
        // The border switches between a focus line border and an empty border of the same name
        // suffix, so the table shows whether it has the focus.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
            }

            @Override
            public void focusLost(FocusEvent e) {
                setBorder(Constants.EMPTY_BORDER_2);
            }
        });
        // The labels and the status bar are field initializers declared at the end of the class,
        // so they already exist when the constructor body runs. Each label is sized to its text
        // for zero documents so the status bar fields keep a fixed width.
        fm = numOfDocumentsLabel.getFontMetrics(numOfDocumentsLabel.getFont());
        numOfDocumentsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Keine Dokumente "), fm.getHeight()));
        numOfSelectedDocumentsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Kein Dokumente ausgewählt "), fm.getHeight()));
        tableStatusBar.add(numOfDocumentsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        tableStatusBar.add(numOfSelectedDocumentsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
        // Stays hidden here; a caller gets the bar through getTableStatusBar and decides where and
        // when to show it.
        tableStatusBar.setVisible(false);
        setNumOfDocumentsLabelText(0);
        setNumOfSelectedDocumentsLabelText(0);
    }

    public JXStatusBar getTableStatusBar() {
        return tableStatusBar;
    }

    /**
     * Unterklasse zur Verwaltung der Selektion der Tabellenzeilen
     */
    private class DocumentTableSelectionListener implements ListSelectionListener {
        /**
         * Anzeige des aus der verwalteten Tabelle ausgewählten Dokuments
         *
         * @param e
         */
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events are skipped; toggleRowSelection marks its changes as adjusting,
            // so only its final event gets past this check.
            if (e.getValueIsAdjusting()) {
                return;
            }
            int selectedRowCount = getSelectedRowCount();
            setNumOfSelectedDocumentsLabelText(selectedRowCount);

            // Picks the row to display: the single selected row; with everything selected, the
            // highest index; otherwise the lead row if it is selected, then the previously shown
            // row, then the highest selected index. Example: rows 2 and 5 selected with lead 5
            // shows row 5.
            int selectedRowToShow = -1;
            if (selectedRowCount == 1) {
                // genau ein Dokument
                selectedRowToShow = getSelectedRow();
            } else if (selectedRowCount > 1) {
                if (selectedRowCount == getRowCount()) {
                    // alle Dokumente sind markiert
                    selectedRowToShow = getSelectionModel().getMaxSelectionIndex();
                } else if (getSelectionModel().isSelectedIndex(getSelectionModel().getLeadSelectionIndex())) {
                    // Lead-Zeile ist selektiert, dann diese anzeigen
                    selectedRowToShow = getSelectionModel().getLeadSelectionIndex();
                } else if (lastSelectedIndex > -1) {
                    // zuletzt angezeigte Zeile beibehalten
                    selectedRowToShow = lastSelectedIndex;
                } else if (getSelectionModel().getMaxSelectionIndex() > -1) {
                    // letztes selektiertes Dokument anzeigen
                    selectedRowToShow = getSelectionModel().getMaxSelectionIndex();
                }
            }
            if (selectedRowToShow > -1) {
                Patient patient = tableModel.getPatientAt(TableModelWrapperUtils.getActualRowAt(getModel(), selectedRowToShow));
                // A patient without an entry defaults to Long.MIN_VALUE, so the remove is a no-op
                // for them; a grant older than 300000 ms is dropped, for example one made at t is
                // gone by t + 301000.
                if (patientPasswordIsOk.getOrDefault(patient.nummer, Long.MIN_VALUE) < System.currentTimeMillis() - 300_000L) {
                    // Passwortfreigabe gilt höchstens 5 Minuten
                    patientPasswordIsOk.remove(patient.nummer);
                }
                // The dialog only appears for a patient with a non-empty password and no valid
                // grant. A rejection deselects the lead row, which fires another selection event.
                if (!patient.passwort.isEmpty() && !patientPasswordIsOk.containsKey(patient.nummer) && !new PatientPasswordDialog(getParent(), patient).isOK()) {
                    // Passwort abgelehnt -> Auswahl der Lead-Zeile zurücknehmen
                    if (getSelectionModel().getLeadSelectionIndex() > -1) {
                        removeRowSelectionInterval(getSelectionModel().getLeadSelectionIndex(), getSelectionModel().getLeadSelectionIndex());
                    }
                } else {
                    // putIfAbsent keeps the time of the first acceptance, so viewing documents
                    // again does not extend the five minutes.
                    patientPasswordIsOk.putIfAbsent(patient.nummer, System.currentTimeMillis());
                    lastSelectedIndex = selectedRowToShow;
                    EvaArchiv.documentSearchViewer.showDocument(tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), selectedRowToShow)));
                }
            } else {
                // Nothing to show, so the remembered row is reset and the viewer is cleared.
                lastSelectedIndex = -1;
                EvaArchiv.documentSearchViewer.showDocument(null);
            }
        }
    }

    /**
     * Unterklasse zum Auswerten des Mausklicks
     */
    private class DocumentTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click opens the document externally; with zero or several selected rows,
            // null is passed to EvaArchiv.showExtDocument.
            if (e.getClickCount() == 2) {
                // 2 x geklickt -> extern öffnen
                setNumOfSelectedDocumentsLabelText(getSelectedRowCount());
                Document document = null;
                if (getSelectedRowCount() == 1) {
                    document = tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), getSelectedRow()));
                }
                EvaArchiv.showExtDocument(document);
            }
        }

        @Override
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        /**
         * Called on both press and release because isPopupTrigger is set on different events
         * depending on the platform.
         */
        private void maybeShowPopup(MouseEvent e) {
            int row = rowAtPoint(e.getPoint());
            if (!e.isPopupTrigger()) {
                // A plain press or release without Ctrl on an unselected row, or below the last
                // row (row -1), clears the selection.
                if ((e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != InputEvent.CTRL_DOWN_MASK && !isRowSelected(row)) {
                    clearSelection();
                }
                return;
            }
            // Clicks below the last row open no menu.
            if (row > -1) {
                if (!isRowSelected(row)) {
                    // Rechtsklick auf nicht selektierte Zeile -> nur diese Zeile selektieren
                    getSelectionModel().setSelectionInterval(row, row);
                }
                // das Popup richtet sich nach dem Vorhandensein der Modifier shift, ctrl
                int shiftCtrl = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK;
                JPopupMenu popupMenu = new JPopupMenu();
                popupMenu.add(EvaArchiv.editDocumentAction);
                popupMenu.add(EvaArchiv.exportDocumentAction);
                popupMenu.add(EvaArchiv.evaMailAction);
                popupMenu.add(EvaArchiv.epaExportAction);
                popupMenu.add(EvaArchiv.showExtDocumentAction);
                // The repair entry is only added while both Shift and Ctrl are held, and it works
                // on the documents selected when the menu opens.
                if ((e.getModifiersEx() & shiftCtrl) == shiftCtrl) {
                    List<Document> selectedDocuments = getSelectedDocuments();
                    popupMenu.add(new JSeparator());
                    popupMenu.add(new AbstractAction() {
                        {
                            // The label uses the plural "Dokumente" when more than one document is
                            // selected.
                            putValue(NAME, "Dokument" + (selectedDocuments.size() > 1 ? "e" : "") + " reparieren");
                            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
                        }

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            new RepairDocumentDialog(selectedDocuments);
                        }
                    });
                }
                popupMenu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Leeren der Tabelle
     */
    public void clear() {
        // The password grants are dropped as well, so the next search asks for passwords again.
        tableModel.clear();
        setNumOfDocumentsLabelText(0);
        setNumOfSelectedDocumentsLabelText(0);
        patientPasswordIsOk.clear();
    }

    /**
     * Selektieren des angegebenen Dokuments in der Tabelle
     *
     * @param dbIndex
     */
    public void selectDocument(Integer dbIndex) {
        // Walks the view rows in order, selects and scrolls to the first document whose DB index
        // equals dbIndex, and leaves the selection unchanged if none matches.
        if (getRowCount() == 0) {
            return;
        }
        for (int rowView = 0; rowView < getRowCount(); rowView++) {
            Document document = tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), rowView));
            if (document != null && document.getDBIndex().equals(dbIndex)) {
                setRowSelectionInterval(rowView, rowView);
                scrollRectToVisible(getCellRect(rowView, 0, true));
                break;
            }
        }
    }

    /**
     * @return Liste aller selektierten Dokumente
     */
    public List<Document> getSelectedDocuments() {
        // Returns an immutable empty list when nothing is selected; otherwise the documents follow
        // the selected rows in view order.
        if (getSelectedRowCount() == 0) {
            return Collections.emptyList();
        }
        ArrayList<Document> documentList = new ArrayList<>();
        for (int rowView : getSelectedRows()) {
            documentList.add(tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), rowView)));
        }
        return documentList;
    }

    /**
     * Selektieren der vorherigen Zeile, evtl. zyklisch
     */
    public void selectPreviousRow() {
        if (getRowCount() == 0) {
            return;
        }
        // vorhergehende Zeile
        int curIndex = getSelectionModel().getMinSelectionIndex();
        // Steps up from the lowest selected row and wraps to the last row when that row is 0 or
        // nothing is selected (-1); for example, a selection of {3, 7} becomes row 2.
        int newIndex = curIndex > 0 ? curIndex - 1 : tableModel.getRowCount() - 1;
        setRowSelectionInterval(newIndex, newIndex);
        scrollRectToVisible(getCellRect(newIndex, 0, true));
    }

    /**
     * Selektieren der nächsten Zeile, evtl. zyklisch
     */
    public void selectNextRow() {
        if (getRowCount() == 0) {
            return;
        }
        // nächste Zeile
        int curIndex = getSelectionModel().getMaxSelectionIndex();
        // Steps down from the highest selected row and wraps to row 0 from the last row or with no
        // selection; for example, a selection of {3, 7} becomes row 8.
        int newIndex = curIndex == -1 || curIndex == tableModel.getRowCount() - 1 ? 0 : curIndex + 1;
        setRowSelectionInterval(newIndex, newIndex);
        scrollRectToVisible(getCellRect(newIndex, 0, true));
    }

    /**
     * Auswahl der Zeilen invertieren
     */
    public void toggleRowSelection() {
        int rowCount = getRowCount();
        if (rowCount == 0) {
            return;
        }
        int selectedRowCount = getSelectedRowCount();
        // Marking the changes as adjusting makes the selection listener react once, to the final
        // state, instead of once for each row.
        getSelectionModel().setValueIsAdjusting(true);
        if (selectedRowCount == 0) {
            // keine selektiert -> alle selektieren
            selectAll();
        } else {
            if (selectedRowCount == rowCount) {
                // alle selektiert -> Auswahl löschen
                clearSelection();
            } else {
                // invertieren
                int nonSelectedRowCount = rowCount - selectedRowCount;
                // Collects the unselected rows before clearing; for example, with 5 rows and rows
                // 1 and 3 selected this gives [0, 2, 4].
                int[] nonSelectedRows = new int[nonSelectedRowCount];
                for (int i = 0, j = 0; i < rowCount; i++) {
                    if (!isRowSelected(i)) {
                        nonSelectedRows[j] = i;
                        j++;
                    }
                }
                clearSelection();
                int i = 0;
                for (; i < nonSelectedRowCount - 1; i++) {
                    int nsr = nonSelectedRows[i];
                    addRowSelectionInterval(nsr, nsr);
                }
                // letzte Zeile separat hinzufügen
                int nsr = nonSelectedRows[i];
                // The last collected row is added after the loop. It is the last interval added,
                // so it becomes the lead, which the listener then displays.
                addRowSelectionInterval(nsr, nsr);
            }
        }
        getSelectionModel().setValueIsAdjusting(false);
    }

    /**
     * Anzeige der aktuellen Anzahl an Dokumenten in der Tabelle
     *
     * @param num
     */
    public void setNumOfDocumentsLabelText(int num) {
        // Picks singular or plural wording; zero or a negative count shows "Keine Dokumente".
        if (num > 1) {
            numOfDocumentsLabel.setText(" " + num + " Dokumente");
        } else if (num == 1) {
            numOfDocumentsLabel.setText(" 1 Dokument");
        } else {
            numOfDocumentsLabel.setText(" Keine Dokumente");
        }
    }

    /**
     * Anzeige der Anzahl an selektierten Dokumenten in der Tabelle
     *
     * @param selected
     */
    public void setNumOfSelectedDocumentsLabelText(int selected) {
        if (selected > 1) {
            numOfSelectedDocumentsLabel.setText(" " + selected + " Dokumente ausgewählt");
        } else if (selected == 1) {
            numOfSelectedDocumentsLabel.setText(" 1 Dokument ausgewählt");
        } else {
            numOfSelectedDocumentsLabel.setText(" Kein Dokument ausgewählt");
        }
    }

    private final JXStatusBar tableStatusBar = new JXStatusBar();
    private final JLabel numOfDocumentsLabel = new JLabel();
    private final JLabel numOfSelectedDocumentsLabel = new JLabel();

    /**
     * The view index of the row last shown in the viewer, or -1 when none is shown; the listener
     * uses it to keep the display stable when the lead row is deselected.
     */
    private int lastSelectedIndex = -1;

    /**
     * Maps a patient's nummer to the time in milliseconds at which that patient's password was
     * first accepted.
     */
    private Map<String, Long> patientPasswordIsOk = new HashMap<>();
}
