/*
 * Holds third-party entries in insertion order, one per row, and exposes six fixed columns whose
 * indices are the public constants the renderer also switches on. add appends an entry and fires a
 * single-row insert event so attached tables refresh. getValueAt maps a column index to the
 * matching getter of the row's entry, and getColumnClass derives a column's type from the value in
 * row 0.
 */
package de.dalredor.evaarchiv.thirdparty;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

// Modell für die Tabelle. Korrespondiert mit der Klasse "ThirdPartyCode".
public class ThirdPartyTableModel extends AbstractTableModel {
    public static final int NAME_COLUMN = 0;
    public static final int VERSION_COLUMN = 1;
    public static final int VENDOR_COLUMN = 2;
    public static final int AUTHOR_COLUMN = 3;
    public static final int URI_COLUMN = 4;
    public static final int LICENSE_COLUMN = 5;
    public static final int COLUMN_COUNT = 6;

    public void add(ThirdPartyCode thirdPartyCode) {
        int index = thirdPartyCodes.size();
        thirdPartyCodes.add(thirdPartyCode);
        // index is the size before adding, so with 3 rows the new row is 3 and the event covers
        // 3..3.
        fireTableRowsInserted(index, index);
    }

    public String getColumnName(int col) {
        // The order of columnNames must match the column constants.
        return columnNames[col];
    }

    public int getRowCount() {
        return thirdPartyCodes.size();
    }

    public Class getColumnClass(int column) {
        Object value;

        // The type comes from row 0 only, so it is null when the table is empty or when that row's
        // value is null.
        value = getValueAt(0, column);
        if (value != null) {
            return value.getClass();
        }
        return null;
    }

    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public ThirdPartyCode getThirdPartyCode(int row) {
        return thirdPartyCodes.get(row);
    }

    public Object getValueAt(int row, int column) {
        // Only the empty table is guarded; a row beyond the list size still throws from the list.
        if (getRowCount() == 0) {
            return null;
        }

        ThirdPartyCode thirdPartyCode = thirdPartyCodes.get(row);

        switch (column) {
            case NAME_COLUMN:
                return thirdPartyCode.getName();
            case VERSION_COLUMN:
                return thirdPartyCode.getVersion();
            case VENDOR_COLUMN:
                return thirdPartyCode.getVendor();
            case AUTHOR_COLUMN:
                return thirdPartyCode.getAuthors();
            case URI_COLUMN:
                return thirdPartyCode.getUri();
            case LICENSE_COLUMN:
                return thirdPartyCode.getLicense();
            default:
                return null;
        }
    }

    private String[] columnNames = {
            "Bibliothek/Komponente",
            "Version",
            "Anbieter",
            "Autor",
            "Webseite",
            "Lizenz"
    };

    private final List<ThirdPartyCode> thirdPartyCodes = new ArrayList<>();
}
