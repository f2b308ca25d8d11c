/*
 * Renders combo box list rows with alternating background colours for unselected entries. The
 * selected row and the value shown in the closed box use a fixed light blue.
 */
package de.dalredor.evaarchiv.util;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * Eigener Renderer für zeilenweise alternierende Hintergrundfarbe
 */
public class CommonExComboBoxRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        // Don't mess with visual aspects of the Hilevel renderer
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // highlightARow (only!) when cell is not selected
        if (index > -1 && !isSelected)
        {
	        if(value instanceof String && ((String) value).isEmpty())
            {
                // Gives an empty entry blank text so the row keeps the height of a text row.
                setText(" ");
            }
            // Even rows are white and odd rows use the highlighter colour, so index 3 takes
            // comboBoxRowColors[1].
            setBackground(comboBoxRowColors[index % comboBoxRowColors.length]);
        }
        else
        {
            setBackground(backgroundColor);
        }
        return this;
    }

    public static final Color backgroundColor = new Color(176, 197, 227);
    public static final Color[] comboBoxRowColors = {Color.WHITE, new HighlighterFactory.UIColorHighlighter().getBackground()};

}
