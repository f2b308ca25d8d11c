/*
 * Asks in a modal dialog for the password that protects one archivist acronym, and reports whether
 * it was entered correctly. The constructor builds the form from the archivist and keeps a char
 * copy of its password. isOK then shows the dialog, blocks until it is disposed, wipes the copy
 * and returns the flag that only the OK action sets. Three wrong entries, Cancel, Escape or
 * closing the window all dispose the dialog and leave the flag false.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * ArchivistPasswordDialog
 */
public class ArchivistPasswordDialog extends JDialog {

    // <editor-fold defaultstate="collapsed" desc="Member">
    private int trysLeft = 3;
    /**
     * Copy of the archivist's password; it is compared with the field's content and overwritten
     * once the dialog has closed.
     */
    private char[] password;
    /**
     * Set to true only by a matching entry; every other way out leaves it false.
     */
    private boolean isOK;
    // </editor-fold>

    /**
     * Constructor
     *
     * @param owner
     * @param archivist
     */
    public ArchivistPasswordDialog(Component owner, Archivist archivist) {
        initComponents(archivist);
        setLocationRelativeTo(owner);
    }

    public boolean isOK() {
        // The dialog is modal, so this call returns only after dispose has run.
        setVisible(true);
        // After this wipe the array holds only '0' characters, so each instance checks the
        // password once.
        resetPasswordMem();
        return isOK;
    }

    // <editor-fold defaultstate="collapsed" desc="Swing Components">
    private JPasswordField passwordField;
    // </editor-fold>

    private void initComponents(Archivist archivist) {
        // toCharArray gives a separate array, so the later wipe does not touch the archivist's own
        // string.
        password = archivist.getPassword().toCharArray();
        passwordField = new JPasswordField(30);

        JLabel passwordLabel = new JLabel("Passwort:");
        // Alt+P moves focus to the password field through setLabelFor.
        passwordLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        passwordLabel.setLabelFor(passwordField);

        JLabel txt1Label = new JLabel("Das Dokumentationskürzel");
        JLabel txt2Label = new JLabel("ist mit einem Passwort versehen.");
        JLabel patLabel = new JLabel(archivist.getAcronym() + "    " + archivist.getName());
        patLabel.setFont(patLabel.getFont().deriveFont(Font.BOLD));

        JPanel labelPane = new JPanel(new MigLayout());
        labelPane.add(txt1Label, "span, wrap");
        labelPane.add(patLabel, "span, wrap");
        labelPane.add(txt2Label, "span, wrap 10");
        labelPane.add(passwordLabel);
        labelPane.add(passwordField, "wrap");

        JButton okButton = new JButton();
        Action okAction = new OkAction();
        okButton.setAction(okAction);

        JButton cancelButton = new JButton();
        Action cancelAction = new CancelAction();
        cancelButton.setAction(cancelAction);

        JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPane.add(okButton, "sg,gap push");
        buttonPane.add(cancelButton, "sg");

        add(labelPane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.PAGE_END);

        setTitle("EVA Archiv - Passworteingabe");
        setIconImages(Icons.getWindowIconImages());
        setModal(true);
        setAlwaysOnTop(true);
        addWindowListener(new CloseWindowAction());
        setResizable(false);
        // Enter triggers OK through the default button, and the Escape binding below shares the
        // Cancel action.
        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(Constants.EMPTY_BORDER_5);
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        pack();
    }

    private void resetPasswordMem() {
        Arrays.fill(password, '0');
    }

    // <editor-fold defaultstate="collapsed" desc="Actions">
    private class OkAction extends AbstractAction {

        public OkAction() {
            putValue(Action.NAME, "OK");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-ok"));
        }

        public void actionPerformed(ActionEvent e) {
            // Arrays.equals compares the length and every character, so an empty entry matches
            // only an empty stored password.
            if (Arrays.equals(passwordField.getPassword(), password)) {
                isOK = true;
                dispose();
            } else {
                SimpleDialog.show(ArchivistPasswordDialog.this,
                        "Dokumentationskürzel Passwort",
                        "Das eingegebene Passwort ist falsch!",
                        JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                passwordField.requestFocusInWindow();
                // trysLeft starts at 3, so the third wrong entry brings it to 0 and closes the
                // dialog with isOK still false.
                if (--trysLeft < 1) {
                    dispose();
                }
            }
        }
    }

    private class CancelAction extends AbstractAction {

        public CancelAction() {
            putValue(Action.NAME, "Abbrechen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-cancel"));
        }

        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    }

    private class CloseWindowAction extends WindowAdapter {

        public void windowClosing(WindowEvent e) {
            // Closing the window works like Cancel.
            dispose();
        }
    }
    // </editor-fold>

}
