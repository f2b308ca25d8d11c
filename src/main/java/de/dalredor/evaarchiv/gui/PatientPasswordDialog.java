/*
 * A modal dialog that asks for a patient's password before access is granted. The constructor
 * builds the form and copies the patient's password into a char array. The caller then calls isOK,
 * which shows the dialog, blocks until it is disposed, overwrites the copy and returns the result.
 * OkAction compares the typed characters with the copy, and the third wrong entry closes the
 * dialog. Cancel, Escape and the window's close button also dispose the dialog without setting
 * isOK.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.util.Icons;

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

public class PatientPasswordDialog extends JDialog {

	/**
	 * Stays false unless OkAction finds a matching password.
	 */
	private boolean isOK;

	public PatientPasswordDialog(Component owner, Patient patient) {
		initComponents(patient);
		setLocationRelativeTo(owner);
	}

	public boolean isOK() {
		// Because the dialog is modal, setVisible(true) returns only after one of the actions
		// calls dispose.
		setVisible(true); // Wird blockiert bis dialog unsichtbar ist
		// After this call the stored copy holds only '0' characters, so each dialog instance
		// serves a single isOK call.
		resetPasswordMem();
		return isOK;
	}

	/**
	 * Anzahl an Versuchen für die Passworteingabe.
	 */
	private int trysLeft = 3;

	/**
	 * Patientenpassword.
	 */
	private char[] password;

	/**
	 * Textfeld für die Passworteingabe.
	 */
	private JPasswordField passwordField;

	/** 

	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents(Patient patient) {

		// Held as a char array so that it can be overwritten after use.
		password = patient.passwort.toCharArray();

		/*
		 * Patientenpassworteingabe
		 */
		passwordField = new JPasswordField(30);
		JLabel passwordLabel = new JLabel("Passwort:");

		passwordLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		passwordLabel.setLabelFor(passwordField);

		JLabel txt1Label = new JLabel("Der Zugriff auf den Patient");
		JLabel txt2Label = new JLabel("ist mit einem Passwort geschützt.");
		// The patient's UCI, number, name and first name are shown on one line, set bold after
		// pack.
		JLabel patLabel = new JLabel(patient.uci + "  " + patient.nummer + "    " + patient.name + ", " + patient.vorname);

		JPanel labelPane = new JPanel(new MigLayout());
		labelPane.add(txt1Label, "span, wrap");
		labelPane.add(patLabel, "span, wrap");
		labelPane.add(txt2Label, "span, wrap 10");
		labelPane.add(passwordLabel);
		labelPane.add(passwordField, "wrap");

		/* 
		 * Buttons
		 */
		JButton okButton = new JButton();
		Action okAction = new OkAction();
		okButton.setAction(okAction);

		JButton cancelButton = new JButton();
		Action cancelAction = new CancelAction();
		cancelButton.setAction(cancelAction);

		JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPane.add(okButton, "sg,gap push");
		buttonPane.add(cancelButton, "sg");

		/*
		 * Passwortdialog
		 */
		add(labelPane, "Center");
		// "Last" is the BorderLayout end-of-page constraint, which places the buttons below the
		// labels and the password field.
		add(buttonPane, "Last");
		setTitle("EVA Archiv - Passworteingabe");
		setIconImages(Icons.getWindowIconImages());
		// Modality is what makes isOK wait for the user's answer.
		setModal(true);
		setAlwaysOnTop(true);
		addWindowListener(new CloseWindowAction());
		setResizable(false);

		rootPane.setDefaultButton(okButton); // Enter triggert OK 
		rootPane.setBorder(Constants.EMPTY_BORDER_5);
		// Escape runs the same action as the cancel button, so it closes the dialog with isOK
		// still false.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);

		pack();
		patLabel.setFont(patLabel.getFont().deriveFont(Font.BOLD));
	}

	/**
	 * Überschreibe das Passwort im Speicher
	 */
	private void resetPasswordMem() {
		// Overwrites each character in place; the array keeps its length.
		Arrays.fill(password, '0');
	}

	/*
	 * Actions
	 *////////////////////////////////////////////////////////
	/**
	 * Aktion, wenn das Patientenpasswort eingegeben wurde.<br>
	 * Prüft das eingegebene Passwort.<br>
	 * Bei Fehleingabe: 3 Versuche, danach wird der Dialog geschlossen.
	 *
	 */
	private class OkAction extends AbstractAction {
		public OkAction() {
			putValue(NAME, "OK");
			putValue(MNEMONIC_KEY, KeyEvent.VK_O);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
			putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-ok"));
		}

		public void actionPerformed(ActionEvent e) {
			// Matches only when the length and every character are equal. For example, stored
			// "abc" and typed "abd" differ in the last character.
			if (Arrays.equals(passwordField.getPassword(), password)) {
				isOK = true; // Passwort korrekt
				dispose();
			} else {
				SimpleDialog.show(PatientPasswordDialog.this, "Patientenpasswort", "Das eingegebene Passwort ist falsch!", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
				passwordField.requestFocusInWindow();
				// trysLeft starts at 3, so wrong entries take it to 2, then 1, then 0; only the
				// third falls below 1 and closes the dialog.
				if (--trysLeft < 1) dispose(); // kein Versuch mehr uebrig?
			}
		}
	}

	/**
	 * Aktion, wenn der Passwort-Dialog abgebrochen wurde.
	 */
	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
			putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-cancel"));
		}

		public void actionPerformed(ActionEvent e) {
			// Leaves isOK false, so isOK() returns false.
			dispose();
		}
	}

	/**
	 * Explizite Aktion, wenn das Fenster geschlossen wird.
	 */
	private class CloseWindowAction extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			// Without this the close button would bypass dispose; disposing ends the modal wait in
			// isOK.
			dispose();
		}
	}
}
