/*
 * Modal dialog that edits the name of one Sender taken from a map of senders. The constructor
 * stores the sender, builds the window and shows it; because the dialog is modal, the constructor
 * returns only after exit disposes it. OK, Cancel, the Escape key and the window close button all
 * end in exit. Exit decides whether the typed name counts as a change, asks about unsaved edits,
 * validates the name with checkName against the map and only then writes it into the sender
 * object.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.NavigableMap;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog to create and change senders
 *
 */
@SuppressWarnings("serial")
public class SenderDialog extends JDialog {
	
	/**
	 * Read only by checkName, to reject names already used by a sender that is not killed.
	 */
	private NavigableMap<Integer, Sender> senderMap;
	private Sender sender;
	private boolean isNewSender;
	
	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param senderMap
	 * @param sender
	 * @param isNewSender
	 */
	public SenderDialog(final Component owner, final NavigableMap<Integer, Sender> senderMap, final Sender sender, final boolean isNewSender) {
		// A null sender leaves the dialog unbuilt and never shown, and the constructor returns at
		// once.
		if (sender == null) {
			return;
		}
		this.senderMap = senderMap;
		this.sender = sender;
		this.isNewSender = isNewSender;
		initComponents();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
	
	private String windowTitle = "Absender verwalten";
	
	private TitledBorder panelBorder = BorderFactory.createTitledBorder("");
	private String panelCaption = "Eigenschaften von ";

	private JLabel nameLabel = new JLabel("Name:");
	private JTextField nameField = new JTextField(40);
	
	private JPanel labelPane = new JPanel(new MigLayout());
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
	
	private Action okAction = new OkAction();
	private Action cancelAction = new CancelAction();
	
	@SuppressWarnings("javadoc")
	private void initComponents() {
		if (isNewSender) {
			panelBorder.setTitle(panelCaption + "neuer Absender");	
		} else {
			nameField.setEnabled(sender.getDBIndex() > 0); //only senders with a positive database index can be renamed
			panelBorder.setTitle(panelCaption + sender.getName());
		}

		nameField.setText(sender.getName());
		nameLabel.setDisplayedMnemonic('N');
		nameLabel.setLabelFor(nameField);

		labelPane.setBorder(panelBorder);
		
		labelPane.add(nameLabel);
		labelPane.add(nameField, "span,wrap");
		
		okButton.setAction(okAction);
		cancelButton.setAction(cancelAction);
		
		buttonPane.add(okButton, "sg,gap push");
		buttonPane.add(cancelButton, "sg");
		
		//Establish layout
		setLayout(new BorderLayout());
		add(labelPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);
		
		//Establish frame properties
		setTitle("EVA Archiv - " + windowTitle);
		setIconImages(Icons.getWindowIconImages());
		setModal(true);
		setAlwaysOnTop(true);
		// Closing is routed through CloseWindowAction, so the window button behaves like Cancel,
		// including the question about unsaved changes.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new CloseWindowAction());
		setResizable(false);
		
		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(Constants.EMPTY_BORDER_5);
		
		//Declare the ESC-Key
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);

		pack();

		// With index 0 the name field is disabled for an existing sender, so focus goes to OK
		// instead; a new sender with index 0 gets the same focus.
		if (sender.getDBIndex().equals(0)) {
			okButton.requestFocusInWindow();
		}
	}
	
	/**
	 * Exit
	 * 
	 * @param exitWithCancel
	 */
	private void exit(final boolean exitWithCancel) {
		// A new sender always counts as changed, so OK on it always runs checkName even if the
		// name was not edited. For an existing sender, OK with unchanged text closes without any
		// check.
		boolean dataHasChanged = !nameField.getText().equals(sender.getName()) || isNewSender;
		
		//if data has changed and cancel button is pushed -> show messagebox
		if (dataHasChanged && exitWithCancel) {
			// Cancelling a new sender discards it by clearing its name instead of asking the user.
			if (isNewSender) {
				dataHasChanged = false; //nothing to save
				sender.setName("");
			} else {
				String title = "Bestätigung erforderlich";
				String msg = "Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?";
				// Yes keeps dataHasChanged true, so the name is validated and saved below; a
				// failed check keeps the dialog open.
				int option = SimpleDialog.show(this, title, msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
				if (option == JOptionPane.CANCEL_OPTION) { //stay in dialog
					return;
				}
				if (option == JOptionPane.CLOSED_OPTION) { //stay in dialog
					return;
				}
				if (option == JOptionPane.NO_OPTION) { //discard changes
					dataHasChanged = false;
				}
			}
		}
		
		//if data has changed -> check changes
		if (dataHasChanged) {
			// The error has already been shown, and the dialog stays open so the name can be
			// corrected.
			if (!checkName()) {
				return;
			}
			sender.setName(nameField.getText());
		}
				
		dispose();
	}
	
	/**
	 * Check Sender-Names
	 * 
	 * @return
	 */
	private boolean checkName() {
		String errorMsg = "Der Name des Absenders darf ";
		String name = nameField.getText();
		boolean ok = false;
		// Rules are tried in order and only the first failure is reported; for example, an empty
		// name never reaches the length check.
		if (name.equals("")) {
			errorMsg += "nicht leer sein";
		} else if (name.length() > 100) {
			errorMsg += "nicht länger als 100 Zeichen sein";
		} else if (name.contains("^")) {
			errorMsg += "nicht das Zeichen ^ enthalten";
		} else {
			ok = true;
			// A change only in letter case of the sender's own name skips the duplicate search, so
			// renaming Meier to MEIER passes. Otherwise the comparison ignores case, so meier is
			// rejected when another live sender is named Meier.
			if (!name.equalsIgnoreCase(sender.getName())) {
				for (Sender s : senderMap.values()) {
					// Killed senders are ignored, so their names may be reused.
					if (!s.isKilled()) {
						if (name.equalsIgnoreCase(s.getName())) {
							errorMsg = "Der Absender " + name + " ist bereits vorhanden.";
							ok = false;
							break;
						}
					}
				}
			}
		}
		if (!ok) {
			SimpleDialog.show(this, windowTitle, errorMsg, JOptionPane.ERROR_MESSAGE,
							JOptionPane.DEFAULT_OPTION, null);
			nameField.requestFocusInWindow();
		}
		return ok;
	}
	
	/**
	 * Exit with OK
	 */
	private class OkAction extends AbstractActions.AbstractOkAction {
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			exit(false);
		}
	}
	
	/**
	 * Exit with cancel
	 */
	private class CancelAction extends AbstractActions.AbstractCancelAction {
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			exit(true);
		}
	}
	
	/**
	 * Exit when the window is closed
	 */
	private class CloseWindowAction extends WindowAdapter {
		
		@Override
		public void windowClosing(final WindowEvent e) {
			exit(true);
		}
	}
}
