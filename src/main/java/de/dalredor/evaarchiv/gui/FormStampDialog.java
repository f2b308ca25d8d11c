package de.dalredor.evaarchiv.gui;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog zur Auswahl eines Formularstempels.
 *
 */
@SuppressWarnings("serial")
public class FormStampDialog extends JDialog implements ActionListener, ItemListener, KeyListener {

	private final JPanel mainPanel = new JPanel();

	private final JLabel lbStampChooser = new JLabel("Stempel:");
	private final JComboBox<FormStamp> cbStampChooser = new JComboBox<>();
	private final JTextArea taStampPreview = new JTextArea();

	private final JPanel bottomButtonBar = new JPanel();

	private final JButton btChoose = new JButton("Auswählen", Icons.getLargeImageIcon("actions", "dialog-ok-apply"));
	private final JButton btCancel = new JButton("Abbrechen", Icons.getLargeImageIcon("actions", "dialog-cancel"));

	private final boolean hasParent;
	/**
	 * -1 means no preselection. Any value of 0 or below is replaced by the server's default stamp
	 * when that default consists of digits only.
	 */
	private int preselectedStamp = -1;
	/**
	 * Stays true while the combo box is filled and preselected, so the item events fired by
	 * addItem and setSelectedItem do not each schedule a preview. initComponents clears it and
	 * then fires one event itself.
	 */
	private boolean blockFormStampChangeEvents = true;

	private final HashMap<String, FormStamp> stampMap = new HashMap<>();

	/**
	 * Null until a stamp is chosen. It stays null after cancel, Escape or closing the window.
	 */
	private FormStamp result;

	/**
	 * Konstruktor für einen Dialog, der als Kindelement eines JDialog-Objekts angezeigt wird.
	 *
	 * @param parent die Eltern-Komponente
	 * @param preselectedStamp Vorauswahl
	 *
	 * @see JDialog#JDialog(java.awt.Dialog, boolean)
	 */
	public FormStampDialog(JDialog parent, int preselectedStamp) {
		// Modal, so setVisible(true) at the end blocks until the dialog is disposed. The caller
		// can read getSelectedStamp() as soon as the constructor returns.
		super(parent, true);
		this.preselectedStamp = preselectedStamp;
		this.setLocationRelativeTo(parent);
		this.hasParent = true;

		// The wait cursor covers the server round trips in getStamps. It is reset before showing
		// because the modal setVisible call does not return until the dialog closes.
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.createDialog();
		// Positioned again after pack, once the real size is known.
		this.setLocationRelativeTo(parent);
		parent.setCursor(Cursor.getDefaultCursor());
		this.setVisible(true);
	}

	/**
	 * Konstruktor für einen Dialog, der als Kindelement eines JFrame-Objekts angezeigt wird.
	 *
	 * @param parent die Eltern-Komponente
	 * @param preselectedStamp Vorauswahl
	 *
	 * @see JDialog#JDialog(java.awt.Frame, boolean)
	 */
	public FormStampDialog(JFrame parent, int preselectedStamp) {
		super(parent, true);
		this.preselectedStamp = preselectedStamp;
		this.hasParent = true;

		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		this.createDialog();
		this.setLocationRelativeTo(parent);
		parent.setCursor(Cursor.getDefaultCursor());
		this.setVisible(true);
	}

	/**
	 * Konstruktor für einen Dialog ohne Eltern-Komponente.
	 *
	 * @param preselectedStamp Vorauswahl
	 */
	public FormStampDialog(int preselectedStamp) {
		this.preselectedStamp = preselectedStamp;
		this.hasParent = false;
		this.createDialog();
		this.setVisible(true);
	}

	/**
	 * Ruft den Konstruktor ohne Vorauswahl auf.
	 *
	 * @param parent die Eltern-Komponente
	 */
	public FormStampDialog(JDialog parent) {
		this(parent, -1);
	}

	/**
	 * Ruft den Konstruktor ohne Vorauswahl auf.
	 *
	 * @param parent die Eltern-Komponente
	 */
	public FormStampDialog(JFrame parent) {
		this(parent, -1);
	}

	/**
	 * Ruft den Konstruktor ohne Vorauswahl auf.
	 */
	public FormStampDialog() {
		this(-1);
	}

	private void createDialog() {
		this.initComponents();
		this.setIconImage(Icons.getSmallImageIcon("actions", "document-import").getImage());
		this.setTitle("Formularstempel auswählen");
		this.setResizable(false);
		if (!this.hasParent) {
			this.setLocationRelativeTo(null);
		}
	}

	private void initComponents() {
		// Scales with the font setting. For example, at 150 percent the preview is 300 x 232
		// pixels, since 155 * 150 / 100 is truncated.
		this.taStampPreview.setPreferredSize(new Dimension(200 * Globals.fontSizeInPercent / 100, 155 * Globals.fontSizeInPercent / 100));
		this.taStampPreview.setRows(9);

		this.mainPanel.setBorder(new EmptyBorder(8, 5, 5, 5));
		this.mainPanel.setLayout(new GridBagLayout());

		GridBagConstraints gbc = this.createGBC(0, 0, 1);
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.insets = new Insets(3, 0, 0, 10);
		this.mainPanel.add(this.lbStampChooser, gbc);

		this.mainPanel.add(this.cbStampChooser, this.createGBC(1, 0, 1));

		gbc = this.createGBC(0, 1, 2);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 0, 5, 0);
		this.mainPanel.add(this.taStampPreview, gbc);

		this.bottomButtonBar.setLayout(new BoxLayout(this.bottomButtonBar, BoxLayout.X_AXIS));
		this.bottomButtonBar.add(this.btChoose);
		this.bottomButtonBar.add(Box.createHorizontalStrut(5));
		this.bottomButtonBar.add(this.btCancel);

		gbc = this.createGBC(0, 2, 2);
		gbc.anchor = GridBagConstraints.EAST;
		this.mainPanel.add(this.bottomButtonBar, gbc);

		this.cbStampChooser.addItemListener(this);
		this.btChoose.addKeyListener(this);
		this.btCancel.addKeyListener(this);
		this.cbStampChooser.addKeyListener(this);
		this.taStampPreview.addKeyListener(this);
		this.btChoose.addActionListener(this);
		this.btCancel.addActionListener(this);

		// Runs while events are still blocked, so filling the combo box does not touch the
		// preview.
		this.getStamps();

		this.setContentPane(this.mainPanel);
		this.pack();

		// Map keys are the trimmed stamp numbers, so a preselection only matches their plain
		// decimal form: 7 finds "7" but not "07". Without a match the first added stamp stays
		// selected.
		if (this.stampMap.containsKey(Integer.toString(this.preselectedStamp))) {
			this.cbStampChooser.setSelectedItem(this.stampMap.get(Integer.toString(this.preselectedStamp)));
		}
		this.blockFormStampChangeEvents = false;
		// Events were blocked during filling, so one synthetic SELECTED event renders the preview
		// for the current selection.
		this.itemStateChanged(new ItemEvent(this.cbStampChooser, ItemEvent.ITEM_STATE_CHANGED, null, ItemEvent.SELECTED));
		this.taStampPreview.setEditable(false);
		this.btChoose.setMnemonic(KeyEvent.VK_A);
		this.btCancel.setMnemonic(KeyEvent.VK_C);
		this.btChoose.requestFocusInWindow();
	}

	private GridBagConstraints createGBC(int gridX, int gridY, int gridWidth) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridX;
		gbc.gridy = gridY;
		gbc.gridwidth = gridWidth;

		return gbc;
	}

	/**
	 * Loads all stamps from the server. The reply is a flat list split at "$&", with six fields
	 * per stamp: number, name, BSNR, LANR text, the LANRs joined by "$%", and the stamp text with
	 * "$%" as line break. A failed call is only logged, leaving the combo box empty or the default
	 * unset.
	 */
	private void getStamps() {
		String stampString = null;
		String defaultStamp = null;
		try {
			stampString = Globals.evaConnector.executeCommand(Globals.UCI, "W $$GetFormStamps^ARCHIV17");
			defaultStamp = Globals.evaConnector.executeCommand(Globals.UCI, "W $$GetDefaultFormStamp^ARCHIV17");
		} catch (MumpsExecuteException | RemoteException ex) {
			Constants.LOGGER.log(Level.SEVERE, "Abruf der Fomularstempel fehlgeschlagen", ex);
		}

		if (stampString != null) {
			String[] stampsArray = stampString.split("\\$\\&");
			FormStamp stamp;
			// Trailing fields that do not fill a whole stamp are ignored: 13 fields give two
			// stamps and the last field is dropped.
			for (int i = 0; i + 5 < stampsArray.length; i += 6) {
				stamp = new FormStamp();
				stamp.setNumber(stampsArray[i]);
				stamp.setName(stampsArray[i + 1]);
				stamp.setBsnr(stampsArray[i + 2]);
				stamp.setLanrText(stampsArray[i + 3]);
				stamp.setLanrs(stampsArray[i + 4].split("\\$%"));
				stamp.setText(stampsArray[i + 5].replace("$%", "\n"));

				this.cbStampChooser.addItem(stamp);
				// With a duplicate number both entries appear in the combo box, but the map keeps
				// only the later one.
				this.stampMap.put(stamp.getNumber(), stamp);
			}
		}
		// An explicit positive preselection wins over the server default. The default must be
		// digits only, with no surrounding whitespace.
		if (this.preselectedStamp <= 0 && defaultStamp != null && defaultStamp.matches("\\d+")) {
			this.preselectedStamp = Integer.parseInt(defaultStamp);
		}
	}

	private void choose() {
		// Null when the server returned no stamps.
		this.result = (FormStamp) this.cbStampChooser.getSelectedItem();
		this.exit();
	}

	private void cancel() {
		this.result = null;
		this.exit();
	}

	private void exit() {
		this.dispose();
	}

	/**
	 * Liefert den ausgewählten Stempel.
	 *
	 * @return der ausgewählte Stempel
	 */
	public FormStamp getSelectedStamp() {
		return this.result;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source.equals(this.btChoose)) {
			this.choose();
		} else if (source.equals(this.btCancel)) {
			this.cancel();
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		Object source = e.getSource();
		// Enter acts only on the focused button. In the combo box or the preview it does nothing.
		if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			if (source.equals(this.btChoose)) {
				this.choose();
			} else if (source.equals(this.btCancel)) {
				this.cancel();
			}
		} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// The first Escape in an open combo popup only closes the popup, and the dialog closes
			// on the next one. Closing here leaves result null, as cancel would.
			if (!source.equals(this.cbStampChooser) || !this.cbStampChooser.isPopupVisible()) {
				this.exit();
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getSource();

		if (source.equals(this.cbStampChooser)) {
			if (this.blockFormStampChangeEvents) {
				return;
			}
			// Deferred so the preview reads the selection after the combo box has finished
			// changing it. The DESELECTED and SELECTED events of one change each schedule an
			// update, and both read the same final selection.
			SwingUtilities.invokeLater(() -> {
				FormStamp stamp = (FormStamp) this.cbStampChooser.getSelectedItem();
				// Keine Stempel vorhanden
				if (stamp == null) {
					return;
				}
				String text = "";
				String[] lines = stamp.getText().split("\n");
				for (String line : lines) {
					// Lines carrying one of these markers are hidden from the preview. The stamp
					// text itself keeps them.
					if (!line.contains("(ARZTLANR:") && !line.contains("(ARZTNAME:") && !line.contains("(ARZTFACHBEZ:") && !line.contains("(ARZTBSNR:") && !line.contains("(AUSBILDER:")) {
						text = text + line + "\n";
					}
				}
				if (!text.isEmpty()) {
					// Drops the newline appended after the last kept line.
					text = text.substring(0, text.length() - 1);
				}
				this.taStampPreview.setText(text);
			});
		}
	}

	/**
	 * Enthält alle Informationen über einen bestimmten Formularstempel.
	 */
	public static class FormStamp {

		private String number;
		private String name;
		private String bsnr;
		private String lanrText;
		private String text;
		private String[] lanrs;

		/**
		 * Liefert die Nummer des Formularstempels.
		 *
		 * @return die Nummer des Formularstempels
		 */
		public String getNumber() {
			return this.number;
		}

		/**
		 * Setzt die Nummer des Formularstempels. Vor der Übernahme werden führende und
		 * abschliessende Leerzeichen entfernt.
		 *
		 * @param number die zu setzende Nummer
		 */
		public void setNumber(String number) {
			// A null argument throws NullPointerException here, as in the other setters except
			// setLanrs.
			this.number = number.trim();
		}

		/**
		 * Liefert den Namen (Bezeichnung/Beschriftung) des Formularstempels.
		 *
		 * @return die Bezeichnung des Formularstempels
		 */
		public String getName() {
			return this.name;
		}

		/**
		 * Setzt den Namen (Bezeichnung/Beschriftung) des Formularstempels. Vor der
		 * Übernahme werden führende und abschliessende Leerzeichen entfernt.
		 *
		 * @param name die zu setzende Bezeichnung
		 */
		public void setName(String name) {
			this.name = name.trim();
		}

		/**
		 * Liefert die BSNR im Formularstempel.
		 *
		 * @return die BSNR
		 */
		public String getBsnr() {
			return this.bsnr;
		}

		/**
		 * Setzt die BSNR im Formularstempel.
		 *
		 * @param bsnr die zu setzende BSNR
		 */
		public void setBsnr(String bsnr) {
			this.bsnr = bsnr.trim();
		}

		/**
		 * Liefert den Text über das Feld für die Eingabe einer Arzt-LANR im
		 * Formularstempel.
		 *
		 * @return der Text für die Eingabe der Arzt-LANR
		 */
		public String getLanrText() {
			return this.lanrText;
		}

		/**
		 * Setzt den Text über das Feld für die Eingabe einer Arzt-LANR im
		 * Formularstempel. Vor der Übernahme werden führende und abschliessende
		 * Leerzeichen entfernt.
		 *
		 * @param lanrText der zu setzende Text für die Eingabe der Arzt-LANR
		 */
		public void setLanrText(String lanrText) {
			this.lanrText = lanrText.trim();
		}

		/**
		 * Liefert den gesamten Text im Formularstempel.
		 *
		 * @return der Text im Formularstempel
		 */
		public String getText() {
			return this.text;
		}

		/**
		 * Setzt den Text im Formularstempel (als Ganzes). Vor der Übernahme werden
		 * führende und abschliessende Leerzeichen entfernt.
		 *
		 * @param text der zu setzende Text des Formularstempels
		 */
		public void setText(String text) {
			this.text = text.trim();
		}

		/**
		 * Liefert die LANR(s) im Formularstempel.
		 *
		 * @return die LANR im Formularstempel
		 */
		public String[] getLanrs() {
			return this.lanrs;
		}

		/**
		 * Setzt die LANR(s) im Formularstempel. Alle Elemente werden vor der Übernahme
		 * von führenden und abschliessenden Leerzeichen befreit.
		 *
		 * @param lanrs die zu setzende LANR(s) des Formularstempels
		 */
		public void setLanrs(String[] lanrs) {
			// The array is copied while trimming, so later changes to the caller's array do not
			// reach the stamp. Null is stored as is. getLanrs returns the stored array itself.
			if (lanrs != null) {
				String[] copiedLanrs = new String[lanrs.length];
				for (int i = 0; i < lanrs.length; i++) {
					copiedLanrs[i] = lanrs[i].trim();
				}
				this.lanrs = copiedLanrs;
			} else {
				this.lanrs = lanrs;
			}
		}

		/**
		 * Erstellt einen String zur Anzeige in der Stempelauswahl.
		 *
		 * @return Nummer und Name des Stempels
		 */
		@Override
		public String toString() {
			// This is the text shown in the combo box.
			return this.number + " \u2013 " + this.name;
		}
	}
}
