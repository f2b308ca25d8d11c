/*
 * Holds a list of documents for a JIDE table in which the user picks documents to delete and then
 * sees the outcome of each deletion. Callers fill it through addPatient and addDocument. Rows are
 * numbered in insertion order and map to documents, while document ids map back to rows so
 * setDocumentDeleted can find the row to mark. Column 0 shows whether the document id is in the
 * to-delete set; toggleToDelete and selectAllToDelete change that set until a row has a deleted or
 * not-deleted result, after which the row is locked. getCellStyleAt turns raw values (id,
 * retention years, age in seconds, padded patient number) into display text, and the header style
 * follows the same per-column alignment.
 */
package de.dalredor.evaarchiv.table;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.DateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class ExhaustedDocumentTableModel extends AbstractTableModel implements ContextSensitiveTableModel, StyleModel, ColumnIdentifierTableModel, HeaderStyleModel {

    /**
     * Instance field initializers, although written below, run before this body, so
     * headerCellStyle already exists here. Outside Windows the header gets a white background and
     * two light gray partial line borders; on Windows only the padding of 5 pixels left and 15
     * right is set.
     */
    public ExhaustedDocumentTableModel() {

        if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
            headerCellStyle.setBackground(Color.WHITE);
            headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder
                    (Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                    BorderFactory.createEmptyBorder(0, 5, 0, 15)));
        } else {
            headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
        }
    }


    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Class<?> getColumnClass(int col) {

        // Column 0 is the delete checkbox, 1 the id, 3 the retention period and 5 the age in
        // seconds, so these compare by value while all other columns compare as strings.
        Class c;
        switch (col) {
            case 0:
                c = Boolean.class;
                break;
            case 1:
            case 3:
                c = Integer.class;
                break;
            case 5:
                c = Long.class;
                break;
            default:
                c = String.class;
        }
        return c;
    }

    @Override
    public int getRowCount() {
        // Row numbers are the keys 0..n-1 handed out by addDocument, so the map size equals the
        // row count.
        return rowDocumentHash.size();
    }

    @Override
    public Object getValueAt(int row, int col) {

        // Returns an empty string instead of failing for an empty model or a row with no document.
        if (rowDocumentHash.isEmpty()) {
            return "";
        }
        Document document = rowDocumentHash.get(row);
        if (document == null) {
            return "";
        }

        switch (col) {
            case 0:
                // The check is made against the id set, so every row carrying the same document id
                // shows the same checkbox state.
                return selectedToDeleteIdSet.contains(document.getDBIndex());
            case 1:
                return document.getDBIndex();
            case 2: {
                // A type id missing from Globals.docTypeHashMap shows a fixed error text instead
                // of a name.
                DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
                if (docType != null) {
                    return docType.getName();
                } else {
                    return "Dokumentart ist defekt";
                }
            }
            // When the document type is unknown, this case drops through to the break and the
            // method returns an empty string at its end; getCellStyleAt then shows empty text
            // because the value is not an Integer.
            case 3: {
                DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
                if (docType != null) {
                    return docType.getRetentionPeriod();
                }
            }
            break;
            case 4:
                return document.getDocDate();
            case 5:
                // The age is returned as a Long in seconds so that sorting is numeric and exact;
                // getCellStyleAt replaces it with a years/months/days text for display.
                return Duration.between(Misc.$hToDate(document.getDocDate()).toInstant(), Instant.now()).getSeconds();
            case 6:
                // Pads numbers shorter than 8 characters with leading zeros. For example, "123"
                // takes substring(0, 5) = "00000" and becomes "00000123", so string order matches
                // numeric order. Longer numbers are returned unchanged, and getCellStyleAt shows
                // the unpadded number.
                if (document.getPatNumber().length() < 8) {
                    return ("000000000000000000000000000000".substring(0, 8 - (document.getPatNumber().length()))) + document.getPatNumber();
                } else {
                    return document.getPatNumber();
                }
            case 7: {
                // Patient number "0" means no patient, so no lookup is made.
                if (document.getPatNumber().equals("0")) {
                    return "";
                }
                // The key must match addPatient: UCI, one space, then the patient number. A
                // patient not added beforehand yields an empty name.
                Patient pat = patientHash.get(document.getUCI() + " " + document.getPatNumber());
                if (pat == null) {
                    return "";
                } else {
                    return pat.name + ", " + pat.vorname;
                }
            }
            case 8:
                return document.getDescription();
            default:
                return "";
        }
        return "";
    }

    @Override
    public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
        return null;
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        // Only column 0 gets the checkbox editor context; all other cells use the table's default.
        return columnIndex == 0 ? BooleanCheckBoxCellEditor.CONTEXT : null;
    }

    @Override
    public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
        return getColumnClass(columnIndex);
    }


    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {

        // One CellStyle is shared by every cell, so the three properties set below are reset
        // first. Without this, an icon or text from the previously styled cell would carry into
        // this one.
        cellStyle.setOverlayCellPainter(null);
        cellStyle.setText(null);
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);

        Document document = getDocumentAtRow(rowIndex);
        if (document != null) {
            if (columnIndex == 0) {
                cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
                // Rows with a deletion result get an icon painted over the checkbox. Both sets
                // hold row numbers, not document ids.
                if (isDeletedRowSet.contains(rowIndex)) {
                    cellStyle.setOverlayCellPainter(isDeletedIconCellPainter);
                } else if (isNotDeletedRowSet.contains(rowIndex)) {
                    cellStyle.setOverlayCellPainter(isNotDeletedIconCellPainter);
                }
            } else if (columnIndex == 1) {
                cellStyle.setText(String.valueOf(document.getDBIndex()));
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            } else if (columnIndex == 3) {

                Object value = getValueAt(rowIndex, columnIndex);
                // Shows 0 as "unbegrenzt", 1 as "1 Jahr" and, for example, 10 as "10 Jahre". A
                // missing type gives an empty-string value and so empty text.
                cellStyle.setText(!(value instanceof Integer) ? "" : value.equals(0) ? "unbegrenzt" : value + (value.equals(1) ? " Jahr" : " Jahre"));
                cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            } else if (columnIndex == 4) {
                cellStyle.setText(dateFormatMedium.format(Misc.$hToDate(document.getDocDate())));
                cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            } else if (columnIndex == 5) {
                Instant docDate = Misc.$hToDate(document.getDocDate()).toInstant();
                // The period is taken between calendar dates in the system zone, so time of day is
                // ignored. For example, 1 year, 2 months and 0 days builds "1J  2M  ", which is
                // trimmed to "1J  2M"; a document from today gives empty text.
                Period period = Period.between(LocalDateTime.ofInstant(docDate, ZoneOffset.systemDefault()).toLocalDate(), LocalDate.now());
                int years = period.getYears();
                int month = period.getMonths();
                int days = period.getDays();
                StringBuilder text = new StringBuilder(14);
                if (years > 0) {
                    text.append(String.valueOf(years)).append("J  ");
                }
                if (month > 0) {
                    text.append(String.valueOf(month)).append("M  ");
                }
                if (days > 0) {
                    text.append(String.valueOf(days)).append("T");
                }
                cellStyle.setText(text.toString().trim());
                cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            } else if (columnIndex == 6) {
                // Shows the stored patient number without the zero padding added by getValueAt.
                cellStyle.setText(document.getPatNumber());
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            }
        }
        return cellStyle;
    }

    @Override
    public Object getColumnIdentifier(int columnIndex) {
        return columnIdentifier[columnIndex];
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {

        // Alignment mirrors the cells: a centered checkbox and a right-aligned id and patient
        // number. The shared headerCellStyle is changed on each call.
        if (columnIndex == 0) {
            headerCellStyle.setHorizontalAlignment(SwingConstants.CENTER);
        } else if ((columnIndex == 1) || (columnIndex == 6)) {
            headerCellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
        } else {
            headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        }
        return headerCellStyle;
    }

    /**
     * Patients are keyed by UCI and number, so adding the same pair again replaces the earlier
     * patient. No table event is fired, so a name appears only when its row is painted after the
     * patient was added.
     */
    public void addPatient(Patient patient) {
        if (patient != null) {
            patientHash.put(patient.uci + " " + patient.nummer, patient);
        }
    }

    /**
     * Returns a new Patient(null) for a row without a document, but null for a row whose patient
     * was never added.
     */
    public Patient getPatientAt(int row) {
        Document document = rowDocumentHash.get(row);
        if (document == null) {
            return new Patient(null);
        }
        return patientHash.get(document.getUCI() + " " + document.getPatNumber());
    }

    /**
     * The new row number is the current size, which keeps rows dense from 0 in insertion order. A
     * repeated id points idRowHash at its latest row. toDelete preselects the checkbox, and no
     * table event is fired here.
     */
    public void addDocument(Document document, boolean toDelete) {

        if (document != null) {
            int row = rowDocumentHash.size();
            rowDocumentHash.put(row, document);
            idRowHash.put(document.getDBIndex(), row);
            if (toDelete) {
                selectedToDeleteIdSet.add(document.getDBIndex());
            }
        }
    }

    // A positive id marks the document as deleted, a negative id as not deleted.
    public void setDocumentDeleted(Integer id) {

        // id is unboxed here, so it must not be null; 0 matches neither branch and is ignored.
        if (id > 0) {
            // A deleted document leaves the to-delete set, so getSelectedToDelete no longer
            // returns it; its row stays locked through isDeletedRowSet.
            selectedToDeleteIdSet.remove(id);
            Integer row = idRowHash.get(id);
            if (row != null) {
                isDeletedRowSet.add(row);
                fireTableCellUpdated(row, 0);
            }
        } else if (id < 0) {
            // For example, -42 becomes 42. That id stays in the to-delete set, and its row gets
            // the not-deleted icon and is locked.
            id = -id;
            Integer row = idRowHash.get(id);
            if (row != null) {
                isNotDeletedRowSet.add(row);
                fireTableCellUpdated(row, 0);
            }
        }
    }

    public Document getDocumentAtRow(int row) {
        return rowDocumentHash.get(row);
    }

    public void toggleToDelete(List<Integer> rows) {

        for (Integer row : rows) {
            Document document = rowDocumentHash.get(row);
            // Rows that already have a deletion result are skipped. Any other row flips its id's
            // membership in the to-delete set and repaints its checkbox.
            if ((document != null) && !(isDeletedRowSet.contains(row)) && !isNotDeletedRowSet.contains(row)) {
                Integer id = document.getDBIndex();
                if (selectedToDeleteIdSet.contains(id)) {
                    selectedToDeleteIdSet.remove(id);
                    isNotDeletedRowSet.remove(row);
                } else {
                    selectedToDeleteIdSet.add(id);
                }
                fireTableCellUpdated(row, 0);
            }
        }
    }

    public void selectAllToDelete() {

        // Only adds ids: rows already selected stay selected, and locked rows are left out.
        for (Map.Entry<Integer, Document> entry : rowDocumentHash.entrySet()) {
            if ((entry != null) && (entry.getValue() != null)) {

                Integer row = entry.getKey();
                if ((row != null) && !(isDeletedRowSet.contains(row)) && !isNotDeletedRowSet.contains(row)) {
                    selectedToDeleteIdSet.add(entry.getValue().getDBIndex());
                    fireTableCellUpdated(row, 0);
                }
            }
        }
    }

    public TreeSet<Integer> getSelectedToDelete() {
        // Returns a copy in ascending id order, so callers can change it without affecting the
        // model.
        return new TreeSet<>(selectedToDeleteIdSet);
    }

    public void clear() {

        // Clears and fires an event only when there are documents, so patients added to an empty
        // model stay.
        if (!rowDocumentHash.isEmpty()) {
            rowDocumentHash.clear();
            idRowHash.clear();
            patientHash.clear();
            selectedToDeleteIdSet.clear();
            isDeletedRowSet.clear();
            isNotDeletedRowSet.clear();
            fireTableDataChanged();
        }
    }

    private final Icon isDeletedIcon = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
    private final Icon isNotDeletedIcon = Icons.getSmallImageIcon("actions", "dialog-error");
    /**
     * Half the deleted icon's width is used for both icons and on both axes to center them. For a
     * 40x20 cell at (0,0) and a 16-pixel icon, the top-left corner lands at (12, 2).
     */
    private final int halfIconSize = isDeletedIcon.getIconWidth() / 2;

    private final CellPainter isDeletedIconCellPainter = new CellPainter() {
        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
            isDeletedIcon.paintIcon(component, g, cellRect.x + cellRect.width / 2 - halfIconSize, cellRect.y + cellRect.height / 2 - halfIconSize);
        }
    };

    private final CellPainter isNotDeletedIconCellPainter = new CellPainter() {
        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
            isNotDeletedIcon.paintIcon(component, g, cellRect.x + cellRect.width / 2 - halfIconSize, cellRect.y + cellRect.height / 2 - halfIconSize);
        }
    };

    /**
     * Positions match the column cases of getValueAt, getColumnClass and getCellStyleAt.
     */
    private final String[] columnNames = {"", "ID", "Dokumentart", "Frist", "Datum", "Alter", "PNR", "Name", "Beschreibung"};
    /**
     * Must be declared after columnNames, because field initializers run in textual order.
     */
    private final ColumnIdentifier[] columnIdentifier = {new ColumnIdentifier(columnNames[0]), new ColumnIdentifier(columnNames[1]),
            new ColumnIdentifier(columnNames[2]), new ColumnIdentifier(columnNames[3]), new ColumnIdentifier(columnNames[4]),
            new ColumnIdentifier(columnNames[5]), new ColumnIdentifier(columnNames[6]), new ColumnIdentifier(columnNames[7]),
            new ColumnIdentifier(columnNames[8])};

    private final CellStyle cellStyle = new CellStyle();
    private final CellStyle headerCellStyle = new CellStyle();
    /**
     * Maps row number to document; idRowHash is the reverse map from document id to row, used by
     * setDocumentDeleted.
     */
    private final HashMap<Integer, Document> rowDocumentHash = new HashMap<>();
    private final HashMap<Integer, Integer> idRowHash = new HashMap<>();
    private final HashMap<String, Patient> patientHash = new HashMap<>();
    /**
     * Sorted document ids currently marked for deletion.
     */
    private final TreeSet<Integer> selectedToDeleteIdSet = new TreeSet<>();
    private final HashSet<Integer> isDeletedRowSet = new HashSet<>();
    private final HashSet<Integer> isNotDeletedRowSet = new HashSet<>();
    private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
}
