/*
 * Turns each third-party table cell value into display text by mapping the view column to its
 * model column and formatting the value by that column's type. Name, version and vendor use
 * toString, the author list is joined with ", ", the URI is shown in ASCII form, and a license
 * becomes its name plus an optional abbreviation in parentheses and an optional version. A null
 * value gives empty text, and an unknown model column gives a fixed error string. The component
 * prepared by the superclass is reused, and only its text is replaced.
 */
package de.dalredor.evaarchiv.thirdparty;

import static de.dalredor.evaarchiv.thirdparty.ThirdPartyTableModel.AUTHOR_COLUMN;
import static de.dalredor.evaarchiv.thirdparty.ThirdPartyTableModel.LICENSE_COLUMN;
import static de.dalredor.evaarchiv.thirdparty.ThirdPartyTableModel.NAME_COLUMN;
import static de.dalredor.evaarchiv.thirdparty.ThirdPartyTableModel.URI_COLUMN;
import static de.dalredor.evaarchiv.thirdparty.ThirdPartyTableModel.VENDOR_COLUMN;
import static de.dalredor.evaarchiv.thirdparty.ThirdPartyTableModel.VERSION_COLUMN;

import java.awt.Component;
import java.net.URI;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  Renders the cell values of the third-party table as text.
 */
public class ThirdPartyTableCellRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            final int row, final int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // The column constants are model indices, so the view index must be converted, or
        // reordered columns would be formatted with the wrong branch.
        modelCol = table.convertColumnIndexToModel(column);
        // The renderer is reused for every cell, so a null value needs this reset to show empty
        // text.
        text = "";

        if (value != null) {
            switch (modelCol) {
                case NAME_COLUMN, VERSION_COLUMN, VENDOR_COLUMN:
                    text = value.toString();
                    break;
                case AUTHOR_COLUMN:
                    int ac;
                    List<?> authors = (List<?>) value;
                    ac = authors.size();
                    // A separator follows every author but the last, e.g. ["A","B","C"] gives "A,
                    // B, C"; an empty list leaves "".
                    for (int i = 0; i < ac; i++) {
                        text += authors.get(i) + (i < ac - 1 ? ", " : "");
                    }
                    break;
                case URI_COLUMN:
                    URI uri = (URI) value;
                    text = uri.toASCIIString();
                    break;
                case LICENSE_COLUMN:
                    License license = (License) value;
                    text = license.getName();
                    // Empty abbreviation or version parts are dropped, e.g. name "X", abbreviation
                    // "Y", version "2.0" gives "X (Y), Version 2.0", and with both empty only "X".
                    if (!license.getAbbreviation().equals("")) {
                        text += " (" + license.getAbbreviation() + ")";
                    }
                    if (!license.getVersion().equals("")) {
                        text += ", Version " + license.getVersion();
                    }
                    break;
                default:
                    text = "!! Fehler !!";
                    break;
            }
        }
        setText(text);
        return this;
    }

    /**
     * Both fields are only used within a single render call.
     */
    private String text;
    private int modelCol;
}
