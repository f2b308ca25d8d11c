package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Eigener Renderer für zeilenweise alternierende Hintergrundfarbe (JComboBox; für ExComboBox
 * siehe CommonExComboBoxRenderer)
 */
public class CommonComboBoxRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A single space keeps an empty entry the height of a text row.
        if (value instanceof String && ((String) value).isEmpty())
        {
            setText(" ");
        }
        // Unselected list rows alternate, starting with white. Selection and the closed box keep
        // the look and feel's colours.
        if (index > -1 && !isSelected)
        {
            setBackground(Constants.COMBO_BOX_ROW_COLORS[index % Constants.COMBO_BOX_ROW_COLORS.length]);
        }
        return this;
    }
}
