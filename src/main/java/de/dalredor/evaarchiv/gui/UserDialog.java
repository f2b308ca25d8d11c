/*
 * Edits one User's ID, name, administrator flag and password in a modal dialog. The constructor
 * stores the user and the map, builds the form and shows it, blocking until the dialog is
 * disposed. OK, Cancel, Escape and the window close box all lead to exit(). exit() compares the
 * fields with the User, may ask whether to save, and validates with checkId, checkName and
 * checkPassword. Only then does it write the values back into the given User object, which is how
 * the caller sees the result. checkId also rejects IDs held by other users in userMap that are not
 * marked killed.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.NavigableMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Dieser Dialog wird zum Anlegen oder Ändern der User-Einstellungen verwendet.
 * Das Passwort darf maximal 20 Zeichen enthalten.
 *
 * @see User
 */
public class UserDialog extends JDialog {

    /**
     * With a null user the constructor returns before storing anything or building the form, so no
     * dialog is shown.
     */
    public UserDialog(Component owner, NavigableMap<Integer, User> userMap, User user) {
        super();
        if(user == null)
            return;

        this.userMap = userMap;
        this.user = user;

        initComponents();
        setLocationRelativeTo(owner);
        setVisible(true);
    }

    private void initComponents() {
        // An empty identifier marks a new user. newUser then makes exit() treat the data as
        // changed even when nothing was typed.
        if(user.getIdentifier().isEmpty()) {
            panelBorder.setTitle(panelCaption + "neuer Benutzer"); //NON-NLS
            newUser = true;
        } else {
            // ID, name and admin flag are editable only for a DB index above 1. With index 1 they
            // are disabled and only the password can change; with index 2 they stay enabled.
            idField.setEnabled(user.getDBIndex() > 1);
            nameField.setEnabled(user.getDBIndex() > 1);
            adminCheckBox.setEnabled(user.getDBIndex() > 1);
            panelBorder.setTitle(panelCaption + user.getIdentifier());
            // Starting from the stored password means an untouched password does not count as a
            // change. For a new user passwordCurrent stays "".
            passwordCurrent = user.getPassword();
        }

        idField.setText(user.getIdentifier());
        // Enter in the ID field moves on to the name only when the ID is valid; otherwise checkId
        // has already shown the error and kept the focus on the ID field.
        idField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(checkId()) {
                    nameField.requestFocusInWindow();
                }
            }
        });
        idLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        idLabel.setLabelFor(idField);

        nameField.setText(user.getName());
        nameField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (checkName()) {
                    adminCheckBox.requestFocusInWindow();
                }
            }
        });
        nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
        nameLabel.setLabelFor(nameField);

        adminCheckBox.setSelected(user.isAdmin());
        adminCheckBox.setMnemonic(KeyEvent.VK_A);

        labelPane.setBorder(panelBorder);
        labelPane.add(idLabel);
        labelPane.add(idField, "wrap"); //NON-NLS
        labelPane.add(nameLabel);
        labelPane.add(nameField, "span,wrap"); //NON-NLS
        labelPane.add(new JSeparator(), "span,growx,wrap,gaptop 5,gapbottom 5");
        labelPane.add(adminCheckBox, "span 2"); //NON-NLS
        labelPane.add(passwordButton);

        passwordButton.setAction(passwordAction);

        okButton.setAction(okAction);
        cancelButton.setAction(cancelAction);

        buttonPane.add(okButton, "sg,gap push"); //NON-NLS
        buttonPane.add(cancelButton, "sg"); //NON-NLS

        add(labelPane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.PAGE_END);

        setTitle("EVA Archiv - " + windowTitle); //NON-NLS
        setIconImages(Icons.getWindowIconImages());
        setModal(true);
        // Closing does nothing by itself, so exit() can keep the dialog open when the user cancels
        // the save question or validation fails.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new CloseWindowAction());
        setResizable(false);

        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(Constants.EMPTY_BORDER_5);

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC"); //NON-NLS
        rootPane.getActionMap().put("ESC", cancelAction); //NON-NLS
        pack();

        // These are the same indices whose fields were disabled above, so the focus goes straight
        // to OK.
        if(user.getDBIndex().equals(0) || user.getDBIndex().equals(1)) {
            okButton.requestFocusInWindow();
        }
    }

    // ----------------------------------------------------------------------
    // Private Memberdaten zum Speichern der Informationen
    // ----------------------------------------------------------------------

    private NavigableMap<Integer, User> userMap;
    private User user;

    /**
     * Set only for users that start with an empty identifier.
     */
    private boolean newUser = false;
    private String windowTitle = "Benutzer verwalten"; //NON-NLS
    private TitledBorder panelBorder = BorderFactory.createTitledBorder(""); //NON-NLS
    private String panelCaption = "Eigenschaften von "; //NON-NLS

    private JLabel idLabel = new JLabel("ID:"); //NON-NLS
    private JTextField idField = new JTextField(10);

    private JLabel nameLabel = new JLabel("Name:"); //NON-NLS
    private JTextField nameField = new JTextField(30);

    /**
     * Working copy of the password. It is changed only through PasswordAction and is compared with
     * user.getPassword() in exit().
     */
    private String passwordCurrent = "";

    private JCheckBox adminCheckBox = new JCheckBox("Administrator"); //NON-NLS

    private JPanel labelPane = new JPanel(new MigLayout());

    private JButton passwordButton = new JButton();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    private JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx")); //NON-NLS

    private Action passwordAction = new PasswordAction();
    private Action okAction = new OkAction();
    private Action cancelAction = new CancelAction();

    // ----------------------------------------------------------------------
    // Die Actions für die Buttons
    // ----------------------------------------------------------------------

    /**
     * Diese Action wird aufgerufen, um ein neues Benutzer-Passwort zu bestimmen.
     * Die Passworteingabe erfolgt in einem eigenen Dialog {@link UserPasswordDialog}, der ihm auch
     * das ermittelte Passwort zurückgibt. Ist dieses null, wurde der Dialog abgebrochen.
     */
    private class PasswordAction extends AbstractAction {

        public PasswordAction() {
            super();
            putValue(Action.NAME, "Passwort ändern..."); //NON-NLS
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("status", "dialog-password")); //NON-NLS
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("status", "dialog-password")); //NON-NLS
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A new user has no identifier yet, so the password dialog's caption uses a generic
            // label instead of the name.
            String who = user.getIdentifier().isEmpty() ? "neuer Benutzer" : user.getName(); //NON-NLS

            UserPasswordDialog pwDialog = new UserPasswordDialog(UserDialog.this, passwordCurrent, "Passwort von " + who);
            String pw = pwDialog.getPassword();

            if (pw != null) {
                passwordCurrent = pw;
            }
        }
    }

    /**
     * Die OK-Action übernimmt die Daten in das User-Objekt und beendet den Dialog.
     */
    private class OkAction extends AbstractActions.AbstractOkAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(false);
        }
    }

    /**
     * Die Cancel-Action versucht den Dialog abzubrechen.
     * Bei geänderten Daten eines bestehenden Benutzers wird nachgefragt, ob die Änderungen
     * gespeichert werden sollen.
     *
     * Die Cancel-Action wird auch von dem Fenster-Schließen-Listener aufgerufen.
     */
    private class CancelAction extends AbstractActions.AbstractCancelAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(true);
        }
    }

    // ----------------------------------------------------------------------
    // Hilfsfunktionen
    // ----------------------------------------------------------------------

    /**
     * Prüft, ob es noch zu speichernde Änderungen gibt und beendet den Dialog.
     * @param exitWithCancel Gibt an, ob das Beenden per Cancel oder OK erfolgt.
     */
    private void exit(boolean exitWithCancel) {
        // The ID is compared ignoring case, so changing only the case, for example "abc" to "ABC",
        // is not counted as a change. Name and password are compared exactly, and a new user
        // always counts as changed.
        boolean dataHasChanged =    !idField.getText().equalsIgnoreCase(user.getIdentifier())
                                 || !nameField.getText().equals(user.getName())
                                 || !passwordCurrent.equals(user.getPassword())
                                 || (adminCheckBox.isSelected() != user.isAdmin())
                                 || newUser;
        
        // Cancelling with changes discards a new user without asking. For an existing user it asks
        // Yes/No/Cancel: Cancel or closing the question keeps the dialog open, No discards the
        // changes, and Yes goes on to validate and save just like OK.
        if(dataHasChanged && exitWithCancel) {
            if(newUser) {
                dataHasChanged = false;
            } else {
                int option = SimpleDialog.show(this, 
                                               "Bestätigung erforderlich", //NON-NLS
                                               "Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?", //NON-NLS
                                               JOptionPane.QUESTION_MESSAGE, 
                                               JOptionPane.YES_NO_CANCEL_OPTION, 
                                               null);
                if(option == JOptionPane.CANCEL_OPTION) {
                    return;
                }
                if(option == JOptionPane.CLOSED_OPTION) {
                    return;
                }
                if(option == JOptionPane.NO_OPTION) {
                    dataHasChanged = false;
                }
            }
        }
        // The checks run in the order ID, name, password, and the first failure returns with the
        // dialog still open. Because of this, the User object is written either completely or not
        // at all.
        if(dataHasChanged) {
            if(!checkId()) {
                return;
            }
            if(!checkName()) {
                return;
            }
            if(!checkPassword()) {
                return;
            }
            // The ID text is stored exactly as typed, so a change of case alone is saved when
            // another field also differs.
            user.setIdentifier(idField.getText());
            user.setName(nameField.getText());
            user.setPassword(passwordCurrent);
            user.setAdmin(adminCheckBox.isSelected());
        }
        // Reached when nothing changed, when the changes were discarded, or after saving.
        dispose();
    }

    /**
     * Prüft, ob die Benutzer-ID korrekt ist, d.h. nicht leer, maximal 10 Zeichen lang, ohne Leerzeichen,
     * ohne ^ und keinem anderen aktiven Benutzer zugewiesen.
     * Gibt ein Meldungsfenster aus, falls die ID nicht korrekt ist. Wenn die ID als korrekt
     * eingestuft wird, erfolgt keine Ausgabe.
     *
     * @return true, wenn <code>idField</code> eine gültige Benutzer-ID enthält.
     */
    private boolean checkId() {
        // The rules are tested in order and the first failure decides the message; for "ab cd" the
        // complaint is the space. The length limit comes from User.ID_MAX_LEN.
        String id = idField.getText();
        String errorMsg = "Die Benutzer-ID "; //NON-NLS
        boolean ok = true;

        if (id.isEmpty()) {
            errorMsg += "darf nicht leer sein"; //NON-NLS
            ok = false;
        } else if(id.length() > User.ID_MAX_LEN) {
            errorMsg += "darf nicht länger als 10 Zeichen sein"; //NON-NLS
            ok = false;
        } else if(id.contains(" ")) {
            errorMsg += "darf keine Leerzeichen enthalten"; //NON-NLS
            ok = false;
        } else if(id.contains("^")) {
            errorMsg += "darf nicht das Zeichen ^ enthalten"; //NON-NLS
            ok = false;
        } else if(!id.equalsIgnoreCase(user.getIdentifier())) {
            for(User u : userMap.values()) {
                // Users marked killed are skipped, so their IDs can be given to someone else.
                if(u.isKilled()) {
                    continue;
                }
                if(id.equalsIgnoreCase(u.getIdentifier())) {
                    errorMsg += id + " ist bereits einem anderen Benutzer zugewiesen"; //NON-NLS
                    ok = false;
                    break;
                }
            }
        }
        // The message is the prefix, the reason and a final period; the focus returns to the ID
        // field for correction.
        if(!ok) {
            SimpleDialog.show(this, windowTitle, errorMsg + '.', JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            idField.requestFocusInWindow();
        }
        return ok;
    }

    /**
     * Prüft, ob der Benutzername korrekt ist, d.h. nicht leer, maximal 30 Zeichen lang und nicht ^.
     * @return true, wenn <code>nameField</code> nicht leer ist, höchstens 30 Zeichen lang ist und nicht ^ enthält.
     */
    private boolean checkName() {
        String errorMsg = "Der Benutzer-Name darf "; //NON-NLS
        String name = nameField.getText();
        // ok stays false unless the final branch is reached, so every failed rule leaves exactly
        // one reason in errorMsg.
        boolean ok = false;
        if (name.isEmpty()) {
            errorMsg += "nicht leer sein"; //NON-NLS
        } else if(name.length() > User.NAME_MAX_LEN) {
            errorMsg += "nicht länger als 30 Zeichen sein"; //NON-NLS
        } else if(name.contains("^")) {
            errorMsg += "nicht das Zeichen ^ enthalten"; //NON-NLS
        } else {
            ok = true;
        }
        if(!ok) {
            SimpleDialog.show(this, windowTitle, errorMsg + '.', JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            nameField.requestFocusInWindow();
        }
        return ok;
    }

    /**
     * Non-administrators may have an empty password, but administrators need a non-empty one. The
     * length may not exceed User.PASSWORD_MAX_LEN. On failure the focus goes to the password
     * button, since the password has no field of its own.
     */
    private boolean checkPassword() {
        String errorMsg = "";
        boolean ok = false;
        if(adminCheckBox.isSelected() && passwordCurrent.isEmpty()) {
            errorMsg += "Ein Admin-Passwort darf nicht leer sein"; //NON-NLS
        } else if(passwordCurrent.length() > User.PASSWORD_MAX_LEN) {
            errorMsg += "Das Passwort darf nicht länger als 20 Zeichen sein"; //NON-NLS
        } else {
            ok = true;
        }
        if(!ok) {
            SimpleDialog.show(this, windowTitle, errorMsg + '.', JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            passwordButton.requestFocusInWindow();
        }
        return ok;
    }

    // ----------------------------------------------------------------------
    // Listener, um die Schließen-Aktion (über X-Button) zu registrieren
    // ----------------------------------------------------------------------
    private class CloseWindowAction extends WindowAdapter {
        /**
         * The close box calls exit(true) just like Cancel, so the save question for an existing
         * user also appears here.
         */
        @Override
        public void windowClosing(WindowEvent e) {
            exit(true);
        }
    }
}
