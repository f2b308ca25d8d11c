/*
 * A Swing row for choosing the current patient, with a combo box of recent patients followed by an
 * empty-patient entry, a UCI combo box, and a search field with a clear button and a search
 * button. updateList rebuilds both combo boxes from Globals. While it does so it sets
 * patientComboBoxIsValueAdjusting, so the patient combo's listener ignores the events the rebuild
 * fires. When the user picks an entry, the listener calls Globals.changePatient and reselects
 * Globals.patient if that call fails. The search action either switches to an empty patient for
 * input "0" or opens PatientSearchDialog, whose property-change callback switches the patient and
 * restores the search text.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.LabeledTextField;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PatientPanel extends JPanel {

	/**
	 * Beinhaltet alle Inklusive den darin enthaltenen Bedienelementen
	 *
	 */
	public PatientPanel() {
		initComponents();
		// Runs after initComponents, so the combo box listener is already attached; the
		// value-adjusting flag set inside updateList keeps this first fill from triggering a
		// patient change.
		updateList();
	}

	/**
	 * Füllt die Patienten- und UCI-Auswahl neu.
	 */
	public void updateList() {
		// Must be set before touching the combo box: removeAllItems, addItem and setSelectedItem
		// all fire action events, and without the flag each would reach Globals.changePatient.
		patientComboBoxIsValueAdjusting = true;

		patientComboBox.removeAllItems();
		// Entries appear in the order returned by Globals.patientMRU.keyList(false).
		for (String key : Globals.patientMRU.keyList(false)) {
			patientComboBox.addItem(Globals.patientMRU.get(key));
		}
		// The last entry is built from the current patient's UCI followed by "^0", the same form
		// the search action uses for an empty patient.
		Patient newPatient = new Patient(Globals.patient.uci + "^0");
		patientComboBox.addItem(newPatient);
		// With patient number "0" the freshly added empty entry is selected, because it is a
		// different object from Globals.patient; otherwise Globals.patient is selected, which
		// JComboBox only shows if the list holds a matching entry.
		if (Globals.patient.nummer.equals("0")) patientComboBox.setSelectedItem(newPatient); // Leerer Patient
		else patientComboBox.setSelectedItem(Globals.patient);

		uciComboBox.removeAllItems();
		Globals.uciList.forEach(e -> uciComboBox.addItem(e));
		uciComboBox.setSelectedItem(Globals.UCI);
		// With zero or one UCI the box stays disabled, and uciComboBoxRequestFocus then does
		// nothing.
		uciComboBox.setEnabled(Globals.uciList.size() > 1);

		// Cleared only after the UCI box is filled too, so later user selections reach
		// PatientComboBoxActionListener again.
		patientComboBoxIsValueAdjusting = false;
	}

	/**
	 * Setzt den Focus im Suchfeld und markiert den Inhalt.
	 */
	public void searchFieldRequestFocus() {
		patientSearchField.getTextField().requestFocusInWindow();
		// Selecting the old text lets the next typed input replace it.
		patientSearchField.getTextField().selectAll();
	}

	/**
	 * Setzt den Focus auf die UCI-ComboBox (wenn aktiviert)
	 */
	public void uciComboBoxRequestFocus() {
		if (uciComboBox.isEnabled()) uciComboBox.requestFocusInWindow();
	}

	/** Zeigt den aufgerufenen Patienten an */
	private JComboBox<Patient> patientComboBox = new JComboBox<>();

	/**
	 * Filled from Globals.uciList; its selected item supplies the UCI for every search started by
	 * PatientSearchAction.
	 */
	private JComboBox<String> uciComboBox = new JComboBox<>();

	/**
	 * Patientensuchfeld
	 */
	private LabeledTextField patientSearchField;

	/** 

	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		/*
		 * Actions
		 */
		Action patientSearchAction = new PatientSearchAction();

		JLabel patientLabel = new JLabel("Patient:");
		patientLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		patientLabel.setLabelFor(patientComboBox);

		patientComboBox.setRenderer(new CommonComboBoxRenderer());
		patientComboBox.setToolTipText("Aufgerufener Patient");
		patientComboBox.setMaximumRowCount(10);
		patientComboBox.addActionListener(new PatientComboBoxActionListener());

		uciComboBox.setRenderer(new CommonComboBoxRenderer());
		uciComboBox.setToolTipText("UCI (Strg+U)");
		uciComboBox.setMaximumRowCount(10);

		/*
		 * Verbindung Textfeld/Button
		 */
		Action clearPatientClearButtonAction = new AbstractAction() {
			public void actionPerformed(ActionEvent evt) {
				patientSearchField.getTextField().setText("");
				patientSearchField.getTextField().requestFocusInWindow();
			}
		};
		JideButton clearPatientSearchFieldButton = new JideButton(clearPatientClearButtonAction);
		clearPatientSearchFieldButton.setIcon(Icons.getSmallImageIcon("actions", "edit-clear-locationbar-rtl"));
		clearPatientSearchFieldButton.setBorder(null);
		clearPatientSearchFieldButton.setToolTipText("Löscht den Suchtext");
		clearPatientSearchFieldButton.setFocusable(false);
		clearPatientSearchFieldButton.setBackground(Color.white);

		patientSearchField = new LabeledTextField() {
			public AbstractButton createButton() {
				return clearPatientSearchFieldButton; // NonFocusable Löschbutton rechts im Patientensuchefeld
			}
		};

		patientSearchField.setBorder(Constants.EMPTY_BORDER_1);
		patientSearchField.setHintText("[Name] [Vorn.] [Geb.Dat.]/[Schein]");
		patientSearchField.setShowHintTextWhenFocused(true);
		patientSearchField.setBackground(Color.WHITE);
		// Bold monospaced font two points larger than the text field's default size.
		patientSearchField.getTextField().setFont(new Font(Font.MONOSPACED, Font.BOLD, patientSearchField.getTextField().getFont().getSize() + 2));
		patientSearchField.getTextField().setForeground(Color.BLUE.darker());
		patientSearchField.getTextField().setAction(patientSearchAction);
		patientSearchField.getTextField().setBackground(Color.WHITE);
		patientSearchField.getTextField().setSelectedTextColor(Color.WHITE);
		patientSearchField.getTextField().setToolTipText("Patientensuche (Strg+E)");

		// Extra width for the clear button, the gap and both side insets. For example, a 16-pixel
		// icon and a left inset of 2 give 16 + 4 + 2*2 = 24.
		int additionalWidth = clearPatientSearchFieldButton.getIcon().getIconWidth() + 4 + 2 * patientSearchField.getInsets().left; // 4 fuer die Distanz zwischen textfield und button
		FontMetrics fm = patientSearchField.getFontMetrics(patientSearchField.getFont());
		// Preferred width is the hint text width plus that extra, so the whole hint fits beside
		// the clear button; the height stays as computed.
		patientSearchField.setPreferredSize(new Dimension(fm.stringWidth(patientSearchField.getHintText()) + additionalWidth, patientSearchField.getPreferredSize().height));

		JButton patientSearchButton = new JButton(patientSearchAction);
		// Not focusable, so clicking the button does not take focus away from the search field.
		patientSearchButton.setFocusable(false);

		// Layout
		setLayout(new MigLayout("insets 0 0 0 0", "[][grow,fill,shp 200][][][]", ""));
		add(patientLabel, "");
		// The minimum width is set so that a long no-patient message fits in the patient combo
		// box.
		add(patientComboBox, "wmin " + fm.stringWidth("Es ist kein Patient aufgerufen (EVA)"));
		add(uciComboBox, "");
		// The minimum width covers only the first two hint parts plus the button width, letting
		// the field shrink below its preferred size.
		add(patientSearchField, "wmin " + (fm.stringWidth("[Name] [Vorn.]") + additionalWidth));
		add(patientSearchButton);
	}

	/*************************************************************************
	 * Action Listener
	 *************************************************************************/	
	private boolean patientComboBoxIsValueAdjusting;

	private class PatientComboBoxActionListener implements ActionListener {
		public void actionPerformed(ActionEvent evt) {

			if (patientComboBoxIsValueAdjusting) return; // Events der Combobox ignorieren, die von updateList() kommen.

			// The selection can be null; that case is handled like a failed change by restoring
			// Globals.patient, which fires this listener once more.
			Patient pat = (Patient)patientComboBox.getSelectedItem();

			/*
			 * Patient aufrufen oder bei nicht erfolgreich alten Patienten wieder setzen.
			 */
			if (pat==null || !Globals.changePatient(pat, false, true, "", false))  patientComboBox.setSelectedItem(Globals.patient);
			else uciComboBox.setSelectedItem(pat.uci);
		}
	}

	/**
	 * Starte Patientensuche. Ruft einen Dialog mit Patientensuche auf
	 *
	 */
	private class PatientSearchAction extends AbstractAction {
		public PatientSearchAction() {
			putValue(NAME, "Suchen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(SHORT_DESCRIPTION, "Patientensuche starten");
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-find-user"));
			putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-find-user"));
		}

		public void actionPerformed(ActionEvent evt) {

			String uci = uciComboBox.getSelectedItem().toString();
			// A search text of exactly "0" skips the dialog; any other text, including an empty
			// one, is passed to PatientSearchDialog together with the selected UCI.
			String patientSearchText = patientSearchField.getText();

			if (patientSearchText.equals("0")) { // Eingabe 0 ruft einen leeren Patienten auf
				// Creates the empty patient for the UCI currently selected in the UCI box, not the
				// UCI of the current patient.
				Globals.changePatient(new Patient(uci + "^0"), true, false, "", false);
				patientSearchField.getTextField().requestFocusInWindow();
			} else PatientSearchDialog.getInstance(patientSearchListener).enableDialog(uci, patientSearchText);
		}

		/**
		 * Callback from PatientSearchDialog: it reacts only to the "PatientSearchDialog" property,
		 * takes the chosen patient from the new value and the search text from the old value, and
		 * does nothing when the new value is null.
		 */
		PropertyChangeListener patientSearchListener = propertyChangeEvent -> {
			if (propertyChangeEvent.getPropertyName().equals("PatientSearchDialog")) {
				Patient patient = (Patient)propertyChangeEvent.getNewValue();
				if (patient!=null) {
					Globals.changePatient(patient, true, false, "", false);
					// Brings the main window back in front of the search dialog.
					Globals.evaArchiv.toFront();
					uciComboBox.setSelectedItem(patient.uci);

					String searchText = (String)propertyChangeEvent.getOldValue();
					// The field text is replaced only when the dialog returns a non-empty search
					// text; otherwise the current text stays.
					if (searchText!=null && !searchText.isEmpty()) {
						patientSearchField.setText(searchText);
						patientSearchField.getTextField().selectAll();
					}

					patientSearchField.getTextField().requestFocusInWindow();
				}
			}
		};
	}
}
