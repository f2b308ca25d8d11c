/*
 * Lists patients for a JIDE table, one row per patient in the order addPatient received them.
 * getValueAt returns raw strings and pads the patient number to 8 digits. getCellStyleAt then sets
 * display text and colors: it reorders the birth date into a dotted form, adds a cross and tooltip
 * for deceased patients, applies the patient's color pair to the Betreuer columns, and shows the
 * number without leading zeros, marked when hauptkarte is "1". One CellStyle object is reused for
 * all cells, while the two header styles are static and shared by every instance.
 */
package de.dalredor.evaarchiv.table;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.util.ColumnIdentifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class PatientTableModel extends AbstractTableModel implements StyleModel, ColumnIdentifierTableModel, HeaderStyleModel {

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public int getRowCount() {
        // Keys are the dense row numbers 0..n-1 handed out by addPatient.
        return tableHash.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Class<?> getColumnClass(int col) {
        // Every column is a String, so the PNR column sorts by its zero-padded text.
        return String.class;
    }

    @Override
    public Object getValueAt(int row, int col) {

        if (tableHash.isEmpty()) {
            return "";
        }

        Patient patient = tableHash.get(row);
        if (patient == null) {
            return "";
        }

        switch (col) {
            case 0:
                return patient.name;
            case 1:
                return patient.vorname;
            case 2:
                // getCellStyleAt reorders an 8-character value for display; values of any other
                // length are shown as returned.
                return patient.getGeburtsdatumJJJJMMTT();
            case 3:
                return patient.markierung;
            case 4:
                return patient.betreuer;
            case 5:
                return patient.betreuer2;
            case 6:
                return patient.betreuer3;
            case 7:
                // For example, "123" becomes "00000123"; numbers of 8 or more characters are
                // returned unchanged.
                if (patient.nummer.length() < 8) {
                    return ("000000000000000000000000000000".substring(0, 8 - (patient.nummer.length()))) + patient.nummer;
                } else {
                    return patient.nummer;
                }
            case 8:
                return patient.schein;
            default:
                return "";
        }
    }

    public void addPatient(Patient patient) {

        if (patient == null) {
            return;
        }

        // The new row takes index size and is announced through fireTableRowsInserted, so the
        // table updates at once.
        int key = tableHash.size();
        tableHash.put(key, patient);
        fireTableRowsInserted(key, key);
    }

    public Patient getPatientAt(int row) {
        return tableHash.get(row);
    }

    public void clear() {

        // Fires an event only when there were rows to remove.
        if (tableHash.isEmpty()) {
            return;
        }

        tableHash.clear();
        fireTableDataChanged();
    }

    public boolean isHauptkarte(int row) {
        Patient patient = tableHash.get(row);
        if (patient == null) {
            return false;
        }
        // Only the exact string "1" counts, and hauptkarte must not be null.
        return patient.hauptkarte.equals("1");
    }

    /**
     * Returns the patient's color pair for the Betreuer columns 4, 5 and 6, and null for other
     * columns or unknown rows.
     */
    public Color[] getBetreuerFarbe(int row, int col) {

        Patient patient = tableHash.get(row);
        if (patient != null) {
            switch (col) {
                case 4:
                    return patient.getBetreuerFarbe();
                case 5:
                    return patient.getBetreuer2Farbe();
                case 6:
                    return patient.getBetreuer3Farbe();
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Gives an empty string for unknown rows, which getCellStyleAt treats like a living patient
     * because only 8-character values count.
     */
    private String getVerstorbenAmAt(int rowIndex) {
        Patient patient = tableHash.get(rowIndex);
        return patient != null ? patient.getVerstorbenAm() : "";
    }

    @Override
    public boolean isHeaderStyleOn() {
        return true;
    }

    @Override
    public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {

        // The PNR column is right aligned to match its cells.
        switch (columnIndex) {
            case 7:
                return headerCellStyleRight;
            default:
                return headerCellStyleLeft;
        }
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }


    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {

        String text;
        // Resets every property the switch below may set, because one CellStyle object is returned
        // for all cells.
        columnCellStyle.setText(null);
        columnCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        columnCellStyle.setForeground(null);
        columnCellStyle.setSelectionForeground(null);
        columnCellStyle.setBackground(null);
        columnCellStyle.setSelectionBackground(null);
        columnCellStyle.setToolTipText(null);
        columnCellStyle.setOverlayCellPainter(null);

        switch (columnIndex) {
            case 2: {
                text = String.valueOf(getValueAt(rowIndex, columnIndex));
                // Characters ABCDEFGH are shown as GH.EF.ABCD. Any other length leaves the text
                // null, so the raw value is rendered.
                if ((text != null) && (text.length() == 8)) {
                    columnCellStyle.setText(text.substring(6, 8)
                            + "." + text.substring(4, 6)
                            + "." + text.substring(0, 4));
                }

                text = getVerstorbenAmAt(rowIndex);
                // A death date of 8 characters adds the cross overlay and a tooltip giving the
                // date in the same dotted order.
                if ((text != null) && (text.length() == 8)) {
                    columnCellStyle.setOverlayCellPainter(cellPainterDeceased);
                    columnCellStyle.setToolTipText("Verstorben am " + text.substring(6, 8)
                            + "." + text.substring(4, 6)
                            + "." + text.substring(0, 4));
                }
                break;
            }
            case 4:
            case 5:
            case 6: {
                Color[] colors = getBetreuerFarbe(rowIndex, columnIndex);
                // Index 0 is used as the foreground and index 1 as the background, both also while
                // the row is selected; arrays of any other length leave the defaults.
                if ((colors != null) && (colors.length == 2)) {
                    columnCellStyle.setForeground(colors[0]);
                    columnCellStyle.setSelectionForeground(colors[0]);
                    columnCellStyle.setBackground(colors[1]);
                    columnCellStyle.setSelectionBackground(colors[1]);
                }
                break;
            }
            case 7: {
                text = String.valueOf(getValueAt(rowIndex, columnIndex));
                if (text != null) {
                    // Leading zeros added by getValueAt are stripped by parsing, so "00000123"
                    // becomes "123". The value must be digits that fit an int.
                    if (text.startsWith("0")) {
                        text = Integer.toString(Integer.parseInt(text));
                    }
                    // Appends " *" when isHauptkarte holds and two spaces otherwise, so the
                    // right-aligned digits end at the same position in every row.
                    columnCellStyle.setText(text + (isHauptkarte(rowIndex) ? " *" : "  "));
                    columnCellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                break;
            }
        }
        return columnCellStyle;
    }

    @Override
    public Object getColumnIdentifier(int columnIndex) {
        return columnIdentifier[columnIndex];
    }

    private final HashMap<Integer, Patient> tableHash = new HashMap<>();
    private final ColumnIdentifier[] columnIdentifier;
    /**
     * Order matches the cases of getValueAt and getCellStyleAt.
     */
    private String[] columnNames = {"Name", "Vorname", "Geburtsdatum", "Markierung", "Betreuer", "2. Betreuer", "3. Betreuer", "PNR", "Scheine"};

    {
        // Instance initializers run in textual order, so columnNames is already set when this
        // runs.
        columnIdentifier = new ColumnIdentifier[]{
                new ColumnIdentifier(columnNames[0]),
                new ColumnIdentifier(columnNames[1]),
                new ColumnIdentifier(columnNames[2]),
                new ColumnIdentifier(columnNames[3]),
                new ColumnIdentifier(columnNames[4]),
                new ColumnIdentifier(columnNames[5]),
                new ColumnIdentifier(columnNames[6]),
                new ColumnIdentifier(columnNames[7]),
                new ColumnIdentifier(columnNames[8])};
    }

    private final CellStyle columnCellStyle = new CellStyle();

    /**
     * Static and shared by all instances. The static block sets each style's alignment, then adds
     * a white background with light gray borders outside Windows, or only padding on Windows.
     */
    private static final CellStyle headerCellStyleRight = new CellStyle();
    private static final CellStyle headerCellStyleLeft = new CellStyle();

    static {
        headerCellStyleRight.setHorizontalAlignment(SwingConstants.RIGHT);
        headerCellStyleLeft.setHorizontalAlignment(SwingConstants.LEFT);
        if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
            headerCellStyleRight.setBackground(Color.WHITE);
            headerCellStyleRight.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder
                    (Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                    BorderFactory.createEmptyBorder(0, 5, 0, 15)));

            headerCellStyleLeft.setBackground(Color.WHITE);
            headerCellStyleLeft.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder
                    (Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                    BorderFactory.createEmptyBorder(0, 5, 0, 15)));

        } else {
            headerCellStyleRight.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
            headerCellStyleLeft.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
        }
    }

    // Draws a cross at the right edge of the cell for deceased patients.
    private final CellPainter cellPainterDeceased = new CellPainter() {

        char[] outlinedLatinCross = new char[]{'\u271F'};

        @Override
        public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {

            // Works on a copy, so the rendering hints, color and font set here do not leak into
            // the caller's Graphics; the copy is disposed at the end.
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
            g2d.setColor(Color.BLACK);
            // Bold and 3 points larger than the current font.
            g2d.setFont(g2d.getFont().deriveFont(Font.BOLD, g2d.getFont().getSize2D() + 3));
            FontMetrics fontMetrics = g2d.getFontMetrics(g2d.getFont());
            // x puts the glyph flush with the cell's right edge. y places the baseline one ascent
            // below the cell top, so the top of the glyph meets the top of the cell.
            g2d.drawChars(outlinedLatinCross, 0, 1, cellRect.x + cellRect.width - (fontMetrics.charWidth(outlinedLatinCross[0])), cellRect.y + fontMetrics.getAscent());
            g2d.dispose();
        }
    };
}
