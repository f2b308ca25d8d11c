/*
 * Shows a modal window that lists the third-party libraries and components in a ThirdPartyTable,
 * with a caption above the table and an OK button below it. The constructor builds the whole
 * layout and ends by making the dialog visible. Because the dialog is modal, constructing it
 * blocks the caller until the user closes it with OK, Escape or the window close box, and each of
 * these disposes the dialog.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.thirdparty.ThirdPartyTable;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Die Klasse ThirdPartyDialog zeigt in einer Tabelle die verwendeten Bibliotheken und Komponenten
 * von Drittanbietern an.
 */
public class ThirdPartyDialog extends JDialog {

    public ThirdPartyDialog() {
        initComponents();
    }

    private void initComponents() {

        JLabel thirdPartyLabel = new JLabel("EVA Archiv verwendet die folgenden Bibliotheken und Komponenten von Drittanbietern:"); //NON-NLS
        thirdPartyLabel.setBorder(Constants.EMPTY_BORDER_5);

        JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx")); //NON-NLS

        ThirdPartyTable thirdPartyTable = new ThirdPartyTable();
        JScrollPane tableScrollPane = new JScrollPane(thirdPartyTable);
        // Sizing the viewport to the table's preferred size lets pack() start from the whole
        // table, so its rows show without scrolling where the screen has room.
        tableScrollPane.getViewport().setPreferredSize(thirdPartyTable.getPreferredSize());

        JButton okButton = new JButton(new AbstractActions.AbstractOkAction() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5"); //NON-NLS
        buttonPanel.add(okButton, "align center"); //NON-NLS

        setTitle("EVA Archiv - Hinweise zu Bibliotheken und Komponenten von Drittanbietern"); //NON-NLS
        setModal(true);
        setIconImages(Icons.getWindowIconImages());
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());

        add(thirdPartyLabel, BorderLayout.PAGE_START);
        add(tableScrollPane, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.PAGE_END);

        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(Constants.EMPTY_BORDER_5);

        // The binding uses WHEN_IN_FOCUSED_WINDOW, so Escape closes the dialog whichever child
        // component holds the focus.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC"); //NON-NLS
        rootPane.getActionMap().put("ESC", new AbstractAction() { //NON-NLS
            @Override
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        setMinimumSize(new Dimension(800, 600));
        // The preferred size scales 800x600 by the font percentage, with integer division; at 125
        // it becomes 1000x750. The minimum stays at 800x600, so below 100 percent the minimum
        // wins.
        setPreferredSize(new Dimension((800 * Globals.fontSizeInPercent) / 100, (600 * Globals.fontSizeInPercent) / 100));

        // pack() has to run before setLocationRelativeTo so that the dialog is centred using its
        // final size.
        pack();

        setLocationRelativeTo(Globals.evaArchiv);

        okButton.requestFocusInWindow();

        setVisible(true);
    }
}
