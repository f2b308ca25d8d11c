/*
 * A panel showing the current import folder in a combo box filled from Globals.importDirMRU, with
 * a button to browse for another folder. Choosing an entry or browsing hands the folder to
 * EvaArchiv.changeImportDir. updateList refills the list and selects EvaArchiv.importDir, and sets
 * ignoreEvent around the refill so the combo listener does not react to it. The renderer draws
 * each folder as its toString text with a folder icon.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PostboxPanel extends JPanel {

	/**
	 * Beinhaltet alle Inklusive den darin enthaltenen Bedienelementen
	 *
	 */
	public PostboxPanel() {

		postboxLabel.setDisplayedMnemonic(KeyEvent.VK_O);
		postboxLabel.setLabelFor(postboxComboBox);
		postboxLabel.setIcon(Icons.getLargeImageIcon("places", "mail-folder-inbox"));
		postboxComboBox.setRenderer(comboBoxRenderer);
		postboxComboBox.setToolTipText("Dateiordner des aktuellen Postkorbs");
		postboxComboBox.setMaximumRowCount(10);
		postboxComboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Skips the events fired by updateList while it refills and reselects the list.
				if (ignoreEvent) return;
				EvaArchiv.changeImportDir((File)postboxComboBox.getSelectedItem(), false, false, null);
			}
		});

		// Button zum Auswählen eines Postkorbordners
		postboxBrowseButton.setAction(new AbstractActions.AbstractBrowseFolderAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The browse path passes no folder, only the flags and the button.
				EvaArchiv.changeImportDir(null, true, true, postboxBrowseButton);
			}
		});

		setLayout(new BorderLayout());
		pageStartPanel.add(postboxLabel, BorderLayout.BEFORE_LINE_BEGINS);
		pageStartPanel.add(postboxBrowseButton, BorderLayout.AFTER_LINE_ENDS);
		add(pageStartPanel, BorderLayout.PAGE_START);
		add(postboxComboBox, BorderLayout.CENTER);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));

		updateList();
	}

	/**
	 * Passt die Liste der Postfächer an
	 */
	public final synchronized void updateList() {
		// Set first because removeAllItems, addItem and setSelectedItem each fire action events
		// that would otherwise call changeImportDir.
		ignoreEvent = true;
		postboxComboBox.removeAllItems();
		for (String key : Globals.importDirMRU.keyList(false)) {
			postboxComboBox.addItem(Globals.importDirMRU.get(key));
		}
		// JComboBox selects EvaArchiv.importDir only if the list holds an equal entry.
		postboxComboBox.setSelectedItem(EvaArchiv.importDir);
		ignoreEvent = false;
	}

	/**
	 * Starts true, so no event before the first updateList call reaches changeImportDir.
	 */
	private boolean ignoreEvent = true;

	/** Zeigt das Postfach an */
	private JComboBox<File> postboxComboBox = new JComboBox<>();

	/** Renderer mit Ordnersymbol für die Postfächer */
	private ComboBoxRenderer comboBoxRenderer = new ComboBoxRenderer();

	private JLabel postboxLabel = new JLabel("Postkorb:");
	private JButton postboxBrowseButton = new JButton();
	private ImageIcon folderIcon = Icons.getSmallImageIcon("places", "mail-folder-inbox");
	private JPanel pageStartPanel = new JPanel(new BorderLayout(0, 10)); // Panel des "Postkorb:" Labels

	/**
	 * Spezieller Renderer für den Postkorb.
	 */
	private class ComboBoxRenderer extends CommonComboBoxRenderer {

		public ComboBoxRenderer() {
			setHorizontalAlignment(SwingConstants.LEFT);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The superclass sets colours and other cell state first; the text and icon are then
			// replaced below.
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

			/*
			 * Zeigt den Postkorbordner als Text mit Ordnersymbol an.
			 */
			if (value!=null) setText(value.toString());
			// Every row gets the folder icon, including a null value.
			setIcon(folderIcon);
			return this;
		}
	}
}
