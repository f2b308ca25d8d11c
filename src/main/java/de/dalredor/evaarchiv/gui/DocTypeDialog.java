/*
 * Modal Swing dialog for editing one document type: its name, retention period in years, read
 * confirmation, upload flag and KDL code. The constructor stores the map and the object, builds
 * the form in initComponents and then blocks in setVisible until the dialog is disposed. The OK
 * button, the Cancel button, Escape and the window close button all end in exit, which compares
 * the form with the object, may ask whether to keep changes, checks the name and then writes the
 * values straight into the passed DocType. The map is only read, to find duplicate names.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.MappingCode;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.NavigableMap;
import java.util.Objects;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Maske zum Bearbeiten der Dokumentarten.
 */
@SuppressWarnings("serial")
public class DocTypeDialog extends JDialog {

	/**
	 * Used only by checkName to look for other, non-killed document types with the same name.
	 */
	private NavigableMap<Integer, DocType> docTypeMap;
	/**
	 * Edited in place: exit writes accepted changes into this object rather than returning a new
	 * one.
	 */
	private DocType docType;

	public DocTypeDialog(Component parent, NavigableMap<Integer, DocType> docTypeMap, DocType docType) {
		// With a null document type the constructor returns at once, so the dialog is never built
		// or shown.
		if (docType == null) return;
		this.docTypeMap = docTypeMap;
		this.docType = docType;
		initComponents();
		setLocationRelativeTo(parent);
		// Blocks until exit calls dispose, because initComponents has made the dialog modal.
		setVisible(true); // modal

	}

	/**
	 * Set when the incoming name is empty; exit then treats the data as changed and discards it
	 * silently on cancel.
	 */
	private boolean newDocType = false;
	private String windowTitle = "Dokumentarten verwalten";
	private TitledBorder panelBorder = BorderFactory.createTitledBorder("");
	private String panelCaption = "Eigenschaften von ";
	private JLabel nameLabel = new JLabel("Name:");
	private JTextField nameField = new JTextField(30);
	private JLabel retentionPeriodLabel = new JLabel("Aufbewahrungsfrist:");
	/**
	 * Whole years from 0 to 50 in steps of 1, starting at 0; the value is later cast straight to
	 * int in exit.
	 */
	private JSpinner retentionPeriodSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 50, 1));

	/**
	 * Vertical gap scaled with the font size, using integer arithmetic: at 125 percent it is 10 *
	 * 125 / 100 = 12 pixels.
	 */
	private JPanel labelPane = new JPanel(new MigLayout("gapy " + 10 * Icons.getFontSizeInPercent() / 100));
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	private JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
	private Action okAction = new OkAction();
	private Action cancelAction = new CancelAction();

	private JCheckBox readConfirmationCheckbox = new JCheckBox("Lesebestätigung");
	private JCheckBox epaUploadCheckbox = new JCheckBox("In die ePA hochladen");
	private JLabel kdlCodeLabel = new JLabel("KDL-Zuordnung:");
	private JComboBox<Object> kdlCodeComboBox = new JComboBox<Object>();

	private void initComponents() {
		if (docType.getName().isEmpty()) {
			panelBorder.setTitle(panelCaption + "neue Dokumentart");
			newDocType = true;
		} else {
			// The name can be edited only when the database index is above -1, and the KDL code
			// only when it is above 0.
			nameField.setEnabled(docType.getDBIndex().intValue() > -1);
			kdlCodeComboBox.setEnabled(docType.getDBIndex().intValue() > 0);
			panelBorder.setTitle(panelCaption + docType.getName());
		}
		nameField.setText(docType.getName());
		nameLabel.setDisplayedMnemonic(KeyEvent.VK_N);
		nameLabel.setLabelFor(nameField);
		retentionPeriodLabel.setDisplayedMnemonic(KeyEvent.VK_A);
		retentionPeriodLabel.setLabelFor(retentionPeriodSpinner);
		retentionPeriodLabel.setToolTipText("Ein Wert von 0 bedeutet unbegrenzte Aufbewahrungsfrist");
		retentionPeriodSpinner.setToolTipText(retentionPeriodLabel.getToolTipText());
		retentionPeriodSpinner.getModel().setValue(docType.getRetentionPeriod());
		
		readConfirmationCheckbox.setSelected(docType.hasReadConfirmation());
		readConfirmationCheckbox.setMnemonic(KeyEvent.VK_L);
		readConfirmationCheckbox.setDisplayedMnemonicIndex(0);
		epaUploadCheckbox.setSelected(docType.isIsEpaUpload());
		epaUploadCheckbox.setMnemonic(KeyEvent.VK_I);
		epaUploadCheckbox.setDisplayedMnemonicIndex(0);

		FontMetrics fontMetrics = kdlCodeComboBox.getFontMetrics(kdlCodeComboBox.getFont());
		int height = kdlCodeComboBox.getPreferredSize().height;
		// Width bounds come from the rendered width of 40 and 60 digits, so they follow the
		// current font; the height stays the preferred height.
		kdlCodeComboBox.setMinimumSize(new Dimension(fontMetrics.stringWidth("0123456789012345678901234567890123456789"), height));
		kdlCodeComboBox.setMaximumSize(new Dimension(fontMetrics.stringWidth("012345678901234567890123456789012345678901234567890123456789"), height));
		// Keeps the tooltip in step with the current selection whenever the user picks another
		// code.
		kdlCodeComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				Misc.setMappingComboBoxToolTipText(kdlCodeComboBox);
			}
		});

		Misc.initMappingCodeComboBox(kdlCodeComboBox, new ArrayList<MappingCode>(Mapping.getKDLCodes()), docType.getKdlCode());
		// Sets the tooltip once after filling the box, whether or not the fill fired a selection
		// event.
		Misc.setMappingComboBoxToolTipText(kdlCodeComboBox);
		Misc.setMappingCodeComboBoxRenderer(kdlCodeComboBox);
		
		kdlCodeLabel.setDisplayedMnemonic(KeyEvent.VK_K);
		kdlCodeLabel.setDisplayedMnemonicIndex(0);
		kdlCodeLabel.setLabelFor(kdlCodeComboBox);
		kdlCodeLabel.setToolTipText("Klinische Dokumentenklassen-Liste (KDL)");

		labelPane.setBorder(panelBorder);
		labelPane.add(nameLabel);
		labelPane.add(nameField, "span, wrap");
		labelPane.add(retentionPeriodLabel);
		labelPane.add(retentionPeriodSpinner, "");
		labelPane.add(new JLabel("Jahre"), "wrap");
		labelPane.add(readConfirmationCheckbox, "wrap");
		labelPane.add(epaUploadCheckbox, "wrap");
		labelPane.add(kdlCodeLabel);
		labelPane.add(kdlCodeComboBox, "span");

		okButton.setAction(okAction);
		cancelButton.setAction(cancelAction);
		buttonPane.add(okButton, "sg, gap push");
		buttonPane.add(cancelButton, "sg");

		setLayout(new BorderLayout());
		add(labelPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.PAGE_END);

		Icons.setContainerSizeVariant(this);
		SwingUtilities.updateComponentTreeUI(this);

		setTitle(Globals.getWindowTitle() + "- " + windowTitle);
		setIconImages(Icons.getWindowIconImages());
		setModal(true);
		setAlwaysOnTop(true);
		// Closing the window does nothing by itself; the listener added next routes it through
		// exit(true), like Cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new CloseWindowAction());
		setResizable(false);
		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(Constants.EMPTY_BORDER_5);

		// Escape runs the same action as the Cancel button.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", cancelAction);

		pack();
		// For a database index of 0 the initial focus goes to OK instead of the first field.
		if (docType.getDBIndex().equals(0))
			okButton.requestFocusInWindow();

	}

	private class OkAction extends AbstractActions.AbstractOkAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			exit(false);
		}
	}

	private class CancelAction extends AbstractActions.AbstractCancelAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			exit(true);
		}
	}

	private class CloseWindowAction extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			exit(true);
		}
	}

	/**
	 * Shared end point of OK (false) and Cancel/close (true); the dialog stays open when the user
	 * aborts the prompt or the name fails validation.
	 */
	private void exit(final boolean exitWithCancel) {
		String name = nameField.getText();
		int retentionPeriod = (int) retentionPeriodSpinner.getModel().getValue();
		boolean hasReadConfirmation = readConfirmationCheckbox.isSelected();
		boolean isEpaUpload = epaUploadCheckbox.isSelected();
		// A selection that is not a MappingCode, or a code of null, is stored as an empty string.
		String kdlCode = (kdlCodeComboBox.getSelectedItem() instanceof MappingCode
				&& ((MappingCode) kdlCodeComboBox.getSelectedItem()).getCode() != null)
						? ((MappingCode) kdlCodeComboBox.getSelectedItem()).getCode()
						: "";
		// Testen ob geändert
		boolean dataHasChanged = newDocType || !Objects.equals(name, docType.getName())
				|| retentionPeriod != docType.getRetentionPeriod()
				|| hasReadConfirmation != docType.hasReadConfirmation() || !Objects.equals(kdlCode, docType.getKdlCode())
				|| isEpaUpload != docType.isIsEpaUpload();

		// Cancel with changes discards a new document type without asking, but asks about an
		// existing one.
		if (dataHasChanged && exitWithCancel) {
			if (newDocType) {
				dataHasChanged = false;
			} else {
				int option = SimpleDialog.show(this, "Bestätigung erforderlich",
						"Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
						null);
				// 2 = Abbrechen, -1 = geschlossen, 1 = Nein
				if (option == 2)
					return;
				// Closing the prompt counts as aborting, so the dialog stays open just like
				// choosing cancel.
				if (option == -1)
					return;
				// Any answer other than 1, 2 or -1 leaves dataHasChanged true, so the edits are
				// saved below.
				if (option == 1)
					dataHasChanged = false;
			}
		}
		// Geänderte Werte übernehmen
		if (dataHasChanged) {
			// A rejected name leaves the object untouched and the dialog open, with the error
			// already shown by checkName.
			if (!checkName())
				return;
			docType.setName(name);
			docType.setRetentionPeriod(retentionPeriod);
			docType.setReadConfirmation(hasReadConfirmation);
			docType.setKdlCode(kdlCode);
			docType.setIsEpaUpload(isEpaUpload);
		}

		// Reached on OK without changes, after saving, and after a discarded cancel; this ends the
		// blocking setVisible call in the constructor.
		dispose();

	}

	/**
	 * Returns true only if the name passes the length and character checks and no other live entry
	 * uses it; otherwise shows the message and moves focus back to the name field.
	 */
	private boolean checkName() {
		String errorMsg = "Der Name der Dokumentart darf ";
		String name = nameField.getText();
		boolean ok = false;

		// Each failed check leaves the labeled block early with ok still false and the message
		// completed.
		nameCheck: {
			if (name.isEmpty()) {
				errorMsg += "nicht leer sein";
				break nameCheck;
			} else if (name.length() > DocType.NAME_MAX_LEN) {
				errorMsg += "nicht länger als 30 Zeichen sein";
				break nameCheck;
			} else if (name.contains("^")) {
				errorMsg += "nicht das Zeichen ^ enthalten";
				break nameCheck;
			}
			// Jetzt einfach alle Einträge durchgehen...
			ok = true;
			// Names equal to the current one ignoring case skip the duplicate search, so renaming
			// "Brief" to "brief" is allowed.
			if (!name.equalsIgnoreCase(this.docType.getName())) {
				// Entries marked as killed are ignored, so their names can be reused.
				for (DocType d : this.docTypeMap.values())
					if (!d.isKilled())
						if (name.equalsIgnoreCase(d.getName())) {
							errorMsg = "Die Dokumentart " + name + " ist bereits vorhanden";
							ok = false;
							break;
						}
			}
		}

		if (!ok) {
			SimpleDialog.show(this, windowTitle, errorMsg + ".", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
			nameField.requestFocusInWindow();
		}
		return ok;
	}

}
