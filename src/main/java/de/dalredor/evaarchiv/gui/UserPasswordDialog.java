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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * UserPasswordDialog Klasse
 * 
 * Dialog zum Eingeben und Bestätigen eines Benutzerpasswortes
 */
@SuppressWarnings("serial")
public class UserPasswordDialog extends JDialog {

  private char[] password;

  /**
   * Konstruktor
   * 
   * @param owner
   *          parent or owner Frame
   */
  public UserPasswordDialog(Component owner, String password, String panelCaption) {
    // The owner is used only to position the dialog; the dialog itself is created without an
    // owner.
    super();

    // Cancel and window close overwrite this array with '0' characters and drop it. After that,
    // getPassword returns null.
    this.password = password.toCharArray();
    this.panelCaption = panelCaption;
    initComponents();

    setLocationRelativeTo(owner);
    // The dialog is modal, so this call blocks until dispose(). The constructor returns only after
    // the dialog has closed, and getPassword() is meant to be read then.
    setVisible(true);
  }

  /**
   * Return Password
   * 
   * @return new Password string, null if the dialog was cancelled
   */
  public String getPassword() {
    // Copies the characters before they are overwritten. A second call therefore yields only '0'
    // characters; after Cancel or window close there is no password and null is returned.
    if (password == null)
      return null;
    String pw = new String(password);
    resetPasswordMem();
    return pw;
  }

  // **********************************************************
  // Fields
  // **********************************************************

  private String panelCaption = "";
  private JLabel passwordLabel = new JLabel("Passwort:");
  private JPasswordField passwordField = new JPasswordField(20);
  /**
   * Also registered as an ActionListener, so Enter in the password field runs the same check and
   * moves focus on.
   */
  private PasswordVerifier passwordVerifier = new PasswordVerifier();
  private JLabel confirmLabel = new JLabel("Bestätigung:");
  private JPasswordField confirmField = new JPasswordField(20);
  private JPanel labelPane = new JPanel(new MigLayout());

  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();
  private JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx"));

  private Action okAction = new OkAction();
  private Action cancelAction = new CancelAction();

  // **********************************************************
  // Methods
  // **********************************************************
  private void initComponents() {

    // Create label panel components and add to label panel
    passwordField.setInputVerifier(passwordVerifier);
    passwordField.addActionListener(passwordVerifier);
    passwordLabel.setDisplayedMnemonic(KeyEvent.VK_P);
    passwordLabel.setLabelFor(passwordField);
    confirmLabel.setDisplayedMnemonic(KeyEvent.VK_B);
    confirmLabel.setLabelFor(confirmField);
    labelPane.setBorder(BorderFactory.createTitledBorder(panelCaption));
    labelPane.add(passwordLabel);
    labelPane.add(passwordField, "wrap");
    labelPane.add(confirmLabel);
    labelPane.add(confirmField);
    
    // Set buttons for action and add to button panel
    okButton.setAction(okAction);
    cancelButton.setAction(cancelAction);
    buttonPane.add(okButton, "sg,gap push");
    buttonPane.add(cancelButton, "sg");

    // add panels to dialog
    add(labelPane, BorderLayout.CENTER);
    add(buttonPane, BorderLayout.PAGE_END);

    // settings
    setTitle("EVA Archiv - Passwort ändern");
    setIconImages(Icons.getWindowIconImages());
    setModal(true);
    addWindowListener(new CloseWindowAction());
    setResizable(false);

    // set default button
    rootPane.setDefaultButton(okButton);

    // set empty border
    rootPane.setBorder(Constants.EMPTY_BORDER_5);

    // set esc key event for cancel action
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", cancelAction);

    // Packs after all components are added, so setLocationRelativeTo in the constructor centres
    // the final size.
    pack();
  }

  /**
   * Reset old Password in memory
   */
  private void resetPasswordMem() {
    // Overwrites the array in place. A String already returned by getPassword keeps its
    // characters.
    java.util.Arrays.fill(password, '0');
  }

  // **********************************************************
  // internal classes OK action, Cancel action, Close Window
  // action, Password verifier
  // **********************************************************

  /**
   * Action Klasse OK Button
   */
  private class OkAction extends AbstractAction {

    /**
     * OK stays disabled until the password field has passed the verifier at least once.
     */
    public OkAction() {
      super();
      // Disable action. Will be enabled by InputVerifier
      // if valid
      setEnabled(false);

      putValue(Action.NAME, "OK");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_O));
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-ok"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Compares against the value stored at the last successful verification of the password
      // field, not the field's live text.
      if (java.util.Arrays.equals(confirmField.getPassword(), password))
        dispose();
      else {
        SimpleDialog.show(UserPasswordDialog.this, "Benutzerverwaltung", "Die Passwörter stimmen nicht überein.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        // Returns focus to the confirmation field so it can be retyped.
        confirmField.requestFocusInWindow();
      }
    }
  }

  /**
   * Action Klasse Cancel Button
   */
  private class CancelAction extends AbstractAction {

    public CancelAction() {
      super();
      putValue(Action.NAME, "Abbrechen");
      putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_C));
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-cancel"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      resetPasswordMem();
      password = null;
      dispose();
    }
  }

  /**
   * Action Klasse Dialog Schließen
   */
  private class CloseWindowAction extends WindowAdapter {

    @Override
    public void windowClosing(WindowEvent e) {
      resetPasswordMem();
      password = null;
      dispose();
    }
  }

  /**
   * Password Verifier
   */
  private class PasswordVerifier extends InputVerifier implements ActionListener {

    /**
     * Filled by verify() and read by shouldYieldFocus(); it only holds a reason after a failed
     * check.
     */
    String errorMsg = "";

    @Override
    public boolean shouldYieldFocus(JComponent input, JComponent target) {
      if (verify(input)) {
        // Stores the accepted field content and enables OK. Returning false instead keeps focus in
        // the password field.
        password = passwordField.getPassword();
        okAction.setEnabled(true);
        return true;
      } else {
        SimpleDialog.show(UserPasswordDialog.this, "Benutzerverwaltung", errorMsg + ".", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        return false;
      }
    }

    @Override
    public boolean verify(JComponent input) {
      // A 21-character input produces "Das Passwort darf nicht länger als 20 Zeichen sein." once
      // the caller appends the period.
      errorMsg = "Das Passwort darf nicht ";
      String pw = new String(passwordField.getPassword());
      // An empty password passes. 20 characters are allowed and 21 are rejected. The field's 20
      // columns only set its display width.
      if (pw.length() > User.PASSWORD_MAX_LEN) {
        errorMsg += "länger als 20 Zeichen sein";
        return false;
      } else if (pw.contains("^")) {
        errorMsg += "das Zeichen ^ enthalten";
        return false;
      }
      return true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // This listener is attached only to passwordField, so the source is a text field.
      JTextField source = (JTextField) e.getSource();
      if (shouldYieldFocus(source, confirmField)) {
        confirmField.requestFocusInWindow();
      }
    }
  }

}
