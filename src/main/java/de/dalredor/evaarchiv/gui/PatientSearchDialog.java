/*
 * A modal Swing dialog lets the user look up patients on the EVA server and hand one back to the
 * caller. enableDialog fills the controls, picks a search option from the shape of the given text
 * and shows the dialog. SearchAction builds the request text, and searchPatient locks the inputs
 * and starts a PatientSearchThread, which streams matching patients from a socket into the shared
 * PatientTableModel. A double-click or Enter on a row, Escape, closing the window or the "0"
 * shortcut ends in exit. exit fires the "PatientSearchDialog" property change with the chosen
 * Patient, or null, and hides the dialog.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.grid.ColumnCellStyleProvider;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableColumnChooser;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.net.Protocol;
import de.dalredor.evaarchiv.net.ProtocolException;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.table.PatientTableModel;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.Sound;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Holds one search session at a time: the fields below are reused across calls to enableDialog,
 * and only one worker is kept in patientSearcher.
 */
public class PatientSearchDialog extends JDialog {
	/**
	 * The constant order is the order of the combo box entries and of searchOptionsList, so the
	 * Alt shortcuts resolve to indexes through it; the underlined letter in each HTML label
	 * matches the Alt key handled in initComponents.
	 */
	private enum SearchOption {
		NAME("<html><u>N</u>ame</html>", "[Nachname] [Vorname]", Icons.getSmallImageIcon("actions", "edit-find-user")),
		FIRST_NAME("<html><u>V</u>orname</html>", "[Vorname]", Icons.getSmallImageIcon("places", "user-identity")),
		BIRTHDATE("<html><u>G</u>eburtstag</html>", "[Geburtstag]",
				Icons.getSmallImageIcon("actions", "view-calendar-birthday")),
		SCHEIN("<html><u>S</u>chein</html>", "[Schein]", Icons.getSmallImageIcon("medical", "Appointments"));

		private final String text;
		private final String hintText;
		private final ImageIcon icon;

		SearchOption(String text, String hintText, ImageIcon icon) {
			this.text = text;
			this.hintText = hintText;
			this.icon = icon;
		}

		public String getText() {
			return text;
		}

		public String getHintText() {
			return hintText;
		}

		public ImageIcon getIcon() {
			return icon;
		}
	}

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * dialog.
	 */
	private static volatile PatientSearchDialog instance = null;

	/**
	 * Returns one shared dialog; the listener is registered only by the call that creates it, so
	 * listeners passed on later calls are ignored.
	 */
	public static PatientSearchDialog getInstance(PropertyChangeListener propertyChangeListener) {
		PatientSearchDialog r = instance;
		if (r == null) {
			synchronized (PatientSearchDialog.class) {
				r = instance;
				if (r == null) {
					instance = r = new PatientSearchDialog(propertyChangeListener);
				}
			}
		}
		return instance;
	}

	/**
	 * The listener, when given, receives the "PatientSearchDialog" event fired by exit, with the
	 * search text as old value and the Patient or null as new value.
	 */
	public PatientSearchDialog(PropertyChangeListener propertyChangeListener) {
		initComponents();
		if (propertyChangeListener != null) {
			addPropertyChangeListener(propertyChangeListener);
		}
	}

	/**
	 * patientSearchText must not be null, since equals is called on it; "0" reports a Patient
	 * built from "uci^0" at once, without showing the dialog.
	 */
	public void enableDialog(String uci, final String patientSearchText) {
		if (patientSearchText.equals("0")) {
			exit(new Patient(uci + "^" + "0"));
			return;
		}
		setTitle(Globals.getWindowTitle(uci) + "- Patientensuche");
		// The UCI list is rebuilt on each call, and choosing another UCI only makes sense when
		// there is more than one entry.
		uciComboBox.removeAllItems();
		Globals.uciList.forEach(e -> uciComboBox.addItem(e));
		uciComboBox.setSelectedItem(uci);
		uciComboBox.setEnabled(Globals.uciList.size() > 1);
		selectedPatient = null;
		this.uci = uci;
		this.patientSearchText = patientSearchText;
		// Wrapping the text in commas matches only whole codes: "kr" becomes ",KR," and selects
		// SCHEIN, while "K" becomes ",K," and does not; an empty text becomes ",," and falls
		// through to NAME.
		if (",KR,UE,NO,VE,BA,ZB,ZU,ZV,PR,PS,BG,LT,MU,".contains("," + patientSearchText.toUpperCase() + ",")) {
			searchOptionComboBox.setSelectedItem(SearchOption.SCHEIN);
		} else if (datePattern.matcher(patientSearchText).matches()) {
			searchOptionComboBox.setSelectedItem(SearchOption.BIRTHDATE);
		} else {
			searchOptionComboBox.setSelectedItem(SearchOption.NAME);
		}
		// Selecting an option above fires the item listener only when the selection changes, so
		// the hint is set here as well for the case where the option was already selected.
		if (searchOptionComboBox.getSelectedItem() instanceof SearchOption searchOption) {
			patientSearchField.setHintText(searchOption.getHintText());
		}
		// Set after choosing the option, because the item listener clears the field whenever the
		// selection changes.
		patientSearchField.setText(patientSearchText);
		patientSearchField.getTextField().requestFocusInWindow();
		// A preset search text runs the search at once; otherwise rows from an earlier use are
		// cleared.
		if (!patientSearchField.getText().isEmpty()) {
			searchAction.actionPerformed(null);
		} else {
			patientTableModel.clear();
		}
		// exit removes this listener again, so each showing of the dialog registers it once.
		addWindowListener(windowEventListener);
		// The dialog is modal, so this call blocks until exit hides the dialog.
		setVisible(true);
	}

	/**
	 * matches() must cover the whole text, so partial dates such as "12.", ".3", "1.2." or
	 * "1.2.34" select BIRTHDATE, while "1.2.1934" and "1.2" do not.
	 */
	private Pattern datePattern = Pattern.compile(
			"(\\d{1,2}\\.|\\.\\d{1,2}|\\.\\d{1,2}\\.|\\d{1,2}\\.\\d{1,2}\\.|\\.\\d{1,2}\\.\\d{2}|\\d{1,2}\\.\\d{1,2}\\.\\d{2})");
	private String uci;
	private String patientSearchText;
	/**
	 * Patient of the last selected row, used by Enter and double-click; reset to null on each
	 * enableDialog.
	 */
	private Patient selectedPatient;
	/**
	 * Declared before patientTable because the PatientTable constructor reads this field; swapping
	 * the two lines would leave the table with a null model.
	 */
	private PatientTableModel patientTableModel = new PatientTableModel();
	private PatientTable patientTable = new PatientTable();
	private JScrollPane patientScroll = new JScrollPane(patientTable);
	private final JProgressBar progressMatchedPatients = new JProgressBar();
	private final ProgressListener listenerMatchedPatients = new ProgressListener(progressMatchedPatients);
	/**
	 * The running worker, or null when none is running; cancelPatientSearcher resets it.
	 */
	private PatientSearchThread patientSearcher;
	private final JPanel patientSearchPanel = new JPanel();
	/**
	 * Same order as the combo box entries, so indexOf gives the combo index for an option.
	 */
	private final ArrayList<SearchOption> searchOptionsList = new ArrayList<SearchOption>(
			Arrays.asList(SearchOption.values()));
	private final JComboBox<SearchOption> searchOptionComboBox = new JComboBox<>();
	private final JComboBox<String> uciComboBox = new JComboBox<>();
	private final JButton patientSearchButton = new JButton();
	/**
	 * Offered to LabeledTextField as its button through createButton; the DELETE mnemonic gives
	 * the Alt+Entf shortcut named in its tooltip.
	 */
	private final JideButton clearPatientSearchFieldButton = new JideButton(new AbstractAction() {
		{
			putValue(SHORT_DESCRIPTION, "Löscht den Suchtext (Alt+Entf)");
			putValue(MNEMONIC_KEY, KeyEvent.VK_DELETE);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-clear-locationbar-rtl"));
			putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-clear-locationbar-rtl"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			patientSearchField.getTextField().setText("");
			patientSearchField.getTextField().requestFocusInWindow();
		}
	});
	/**
	 * Field initializers run in declaration order, so the clear button above must stay declared
	 * before this field for createButton to return it.
	 */
	private final LabeledTextField patientSearchField = new LabeledTextField(
			Icons.getSmallImageIcon("medical", "Search"), "Patientensuche: ") {
		public AbstractButton createButton() {
			return clearPatientSearchFieldButton;
		}
	};

	/**
	 * Each action is created once; the search button and the ESC binding switch between these
	 * instances while a search runs.
	 */
	private final Action exitAction = new ExitAction();
	private final Action cancelAction = new CancelAction();
	private final Action searchAction = new SearchAction();
	private final WindowEventListener windowEventListener = new WindowEventListener();

	private void initComponents() {
		// Alt+G, N, S and V choose an option by the underlined letter; the listener is added to
		// every focusable control so the shortcut works wherever the focus is.
		final KeyListener keyEventListener = new KeyAdapter() {
			@Override
			public void keyPressed(final KeyEvent e) {
				if (e.isAltDown()) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_G:
						searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.BIRTHDATE));
						break;
					case KeyEvent.VK_N:
						searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.NAME));
						break;
					case KeyEvent.VK_S:
						searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.SCHEIN));
						break;
					case KeyEvent.VK_V:
						searchOptionComboBox.setSelectedIndex(searchOptionsList.indexOf(SearchOption.FIRST_NAME));
						break;
					default:
						break;
					}
				}
			}
		};
		uciComboBox.addKeyListener(keyEventListener);
		patientTable.addKeyListener(keyEventListener);
		searchOptionComboBox.addKeyListener(keyEventListener);
		patientSearchField.getTextField().addKeyListener(keyEventListener);
		patientSearchButton.addKeyListener(keyEventListener);

		clearPatientSearchFieldButton.setBorder(null);
		clearPatientSearchFieldButton.setFocusable(false);
		clearPatientSearchFieldButton.setBackground(Color.WHITE);

		Arrays.stream(SearchOption.values()).forEach(e -> searchOptionComboBox.addItem(e));
		// Choosing an option starts a fresh input: the field is cleared, focused and given that
		// option's hint.
		searchOptionComboBox.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				patientSearchField.setText("");
				patientSearchField.getTextField().requestFocusInWindow();
				patientSearchField.setHintText(((SearchOption) e.getItem()).getHintText());
			}
		});
		// Shows the HTML label and icon of each option instead of the enum constant's name.
		searchOptionComboBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof SearchOption searchOption) {
					setText(searchOption.getText());
					setIcon(searchOption.getIcon());
				}
				return this;
			}
		});

		uciComboBox.setToolTipText("UCI  (Strg+U)");
		uciComboBox.setMaximumRowCount(10);
		uciComboBox.setRenderer(new CommonComboBoxRenderer());

		patientSearchField.setBorder(Constants.EMPTY_BORDER_1);
		patientSearchField.setShowHintTextWhenFocused(true);
		patientSearchField.getLabel().setDisplayedMnemonic(KeyEvent.VK_P);
		patientSearchField.getLabel().setLabelFor(patientSearchField.getTextField());
		patientSearchField.setToolTipText("(Strg+E)");
		patientSearchField.setBackground(Color.WHITE);
		patientSearchField.getTextField()
				.setFont(new Font(Font.MONOSPACED, Font.BOLD, patientSearchField.getTextField().getFont().getSize() + 2));
		patientSearchField.getTextField().setForeground(Color.BLUE.darker());
		// Setting the action makes Enter in the field start a search.
		patientSearchField.getTextField().setAction(searchAction);
		patientSearchField.getTextField().setBackground(Color.WHITE);
		patientSearchField.getTextField().setSelectedTextColor(Color.WHITE);
		patientSearchField.getTextField().setToolTipText("(Strg+E)");

		patientSearchButton.setAction(searchAction);

		// Only the third column grows, which is the search field.
		patientSearchPanel.setLayout(new MigLayout("insets 0 0 0 0", "[][][grow][]", ""));
		patientSearchPanel.add(uciComboBox, "");
		patientSearchPanel.add(searchOptionComboBox, "");
		patientSearchPanel.add(patientSearchField, "grow");
		patientSearchPanel.add(patientSearchButton, "");

		add(patientSearchPanel, BorderLayout.NORTH);
		add(patientScroll, BorderLayout.CENTER);
		add(progressMatchedPatients, BorderLayout.SOUTH);

		// Scaled by the font size setting; at 125 percent the minimum becomes 600 by 250 pixels.
		setMinimumSize(new Dimension(480 * Globals.fontSizeInPercent / 100, 200 * Globals.fontSizeInPercent / 100));
		setModal(true);
		setAlwaysOnTop(false);
		setIconImages(Icons.getWindowIconImages());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		rootPane.setBorder(Constants.EMPTY_BORDER_5);
		// searchPatient rebinds ESC to cancelAction while a search runs, and done rebinds it to
		// exitAction.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", exitAction);
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK), "CTRL+E");
		rootPane.getActionMap().put("CTRL+E", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				patientSearchField.getTextField().selectAll();
				patientSearchField.getTextField().requestFocusInWindow();
			}
		});
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK), "CTRL+U");
		rootPane.getActionMap().put("CTRL+U", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// The combo is disabled during a search and when only one UCI exists, and then
				// keeps no focus.
				if (uciComboBox.isEnabled()) {
					uciComboBox.requestFocusInWindow();
				}
			}
		});

		// The final size comes from the preferred viewport size computed in the PatientTable
		// constructor from its column widths.
		pack();
		setSize(new Dimension(patientTable.getPreferredScrollableViewportSize().width,
				patientTable.getPreferredScrollableViewportSize().height));
		setLocationRelativeTo(Globals.evaArchiv);
	}

	private void exit(Patient patient) {
		// A patient with a non-empty password must pass PatientPasswordDialog; if it fails, the
		// dialog stays open and nothing is fired. A null patient, which means cancel, skips the
		// check.
		if (patient != null && !patient.passwort.isEmpty()
				&& !new PatientPasswordDialog(this, patient).isOK()) {
			return;
		}
		// The event is fired before hiding, so listeners run while the dialog is still visible;
		// hiding it then releases the blocked setVisible call in enableDialog.
		firePropertyChange("PatientSearchDialog", patientSearchText, patient);
		removeWindowListener(windowEventListener);
		cancelPatientSearcher();
		setVisible(false);
	}

	/**
	 * Clears the table and locks every input, then turns the button and Escape into cancel until
	 * the worker's done() restores them.
	 */
	private void searchPatient(final String searchText) {
		patientTableModel.clear();
		uciComboBox.setEnabled(false);
		searchOptionComboBox.setEnabled(false);
		patientSearchField.setEnabled(false);
		patientSearchButton.setAction(cancelAction);
		rootPane.getActionMap().put("ESC", cancelAction);

		// Stays empty when there is no EVA connection or the command fails, which selects the
		// default case below.
		String showBetreuerCols = "";
		if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
			try {
				showBetreuerCols = Globals.evaConnector.executeCommand(uci, "W $G(^PRM(\"PAUFRUF\",\"BTINFOS\"))");
			} catch (MumpsExecuteException | RemoteException e) {
			}
		}
		// The setting picks the visible columns among 4 to 6: "1" keeps 4, "2" keeps 4 and 5, "3"
		// shows all, and anything else hides all three.
		switch (showBetreuerCols) {
		case "1":
			TableColumnChooser.hideColumns(patientTable, new int[] { 5, 6 });
			break;
		case "2":
			TableColumnChooser.hideColumns(patientTable, new int[] { 6 });
			break;
		case "3":
			TableColumnChooser.showAllColumns(patientTable);
			break;
		default:
			TableColumnChooser.hideColumns(patientTable, new int[] { 4, 5, 6 });
			break;
		}

		progressMatchedPatients.setStringPainted(true);
		// The bar runs indeterminate until the worker's progress event reaches ProgressListener.
		progressMatchedPatients.setIndeterminate(true);
		progressMatchedPatients.setString("Patienten werden gesucht...");
		patientSearcher = new PatientSearchThread(searchText);
		patientSearcher.addPropertyChangeListener(listenerMatchedPatients);
		Constants.SW_EXECUTOR.execute(patientSearcher);
	}

	/**
	 * cancel(true) lets done() still run and restore the controls; setting the field to null makes
	 * repeated calls do nothing.
	 */
	private void cancelPatientSearcher() {
		if (patientSearcher == null) {
			return;
		}
		if (!patientSearcher.isDone()) {
			patientSearcher.cancel(true);
		}
		patientSearcher = null;
	}

	private class PatientTable extends NavigationSortableTable {
		public PatientTable() {
			setModel(patientTableModel);
			setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
			setCellStyleProvider(new ColumnCellStyleProvider(patientTableModel));
			getSelectionModel().addListSelectionListener(new PatientTableSelectionListener());
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			addKeyListener(new PatientTableKeyListener());
			addMouseListener(new PatientTableMouseListener());

			// Typing in the table searches only the name, first name and birth date columns.
			int[] searchColumnIndices = { patientTableModel.findColumn("Name"),
					patientTableModel.findColumn("Vorname"), patientTableModel.findColumn("Geburtsdatum") };
			TableSearchable tableSearchable = SearchableUtils.installSearchable(this);
			tableSearchable.setSearchColumnIndices(searchColumnIndices);
			tableSearchable.setFromStart(false);
			tableSearchable.setForeground(Color.BLUE);
			tableSearchable.setPopupTimeout(5000);
			tableSearchable.setPopupLocation(SwingConstants.BOTTOM);
			new TableShrinkSearchableSupport(tableSearchable);

			SortableTableHeader tableHeader = new SortableTableHeader(this);
			// On systems other than Windows the header gets a height of font height plus 10 and a
			// white background.
			if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
				tableHeader.setPreferredSize(new Dimension(1000,
						tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
				tableHeader.setBackground(Color.WHITE);
			}
			tableHeader.setReorderingAllowed(false);
			tableHeader.setResizingAllowed(true);
			setTableHeader(tableHeader);

			// Column widths are measured from sample strings in the current font, so they scale
			// with the font size.
			FontMetrics fm = getFontMetrics(getFont());
			setRowHeight(fm.getHeight() + 5);
			getColumnModel().getColumn(0).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@"));
			getColumnModel().getColumn(1).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@"));
			getColumnModel().getColumn(2).setPreferredWidth(fm.stringWidth("Geburtsdatum@"));
			getColumnModel().getColumn(3).setPreferredWidth(fm.stringWidth("Markierung@"));
			getColumnModel().getColumn(4).setPreferredWidth(fm.stringWidth("Betreuer@"));
			getColumnModel().getColumn(5).setPreferredWidth(fm.stringWidth("2. Betreuer@"));
			getColumnModel().getColumn(6).setPreferredWidth(fm.stringWidth("3. Betreuer@"));
			getColumnModel().getColumn(7).setPreferredWidth(fm.stringWidth("0000000@@"));
			getColumnModel().getColumn(8).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@"));

			setShowGrid(false);
			setColumnSelectionAllowed(false);
			setFillsBottom(true);
			setFillsRight(true);
			setFillsViewportWithStripe(true);

			Misc.patchFocusTraversalKeys(this);
			InputMap map = SwingUtilities.getUIInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			// Removes JTable's Enter binding that moves to the next row, so Enter reaches
			// PatientTableKeyListener and picks the patient.
			map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));

			// Width is the sum of preferred column widths plus JIDE's extra width and one margin
			// per column; the height is 480 scaled by the font size setting.
			int w = 0;
			for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
				w += getColumnModel().getColumn(i).getPreferredWidth();
			}
			setPreferredScrollableViewportSize(
					new Dimension(w + TableUtils.getAutoResizeExtraWidth() + getColumnCount() * getColumnModel().getColumnMargin(),
							480 * Globals.fontSizeInPercent / 100));
		}
	}

	private class PatientTableMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(final MouseEvent e) {
			// If no row has been selected yet, selectedPatient is null and exit reports no
			// patient, as a cancel would.
			if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
				exit(selectedPatient);
			}
		}
	}

	private class PatientTableKeyListener extends KeyAdapter {
		@Override
		public void keyPressed(final KeyEvent e) {
			// Enter picks a patient only when one is selected; Escape reports no patient.
			if (e.getKeyCode() == KeyEvent.VK_ENTER && selectedPatient != null) {
				exit(selectedPatient);
			}
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				exit(null);
			}
		}
	}

	private class PatientTableSelectionListener implements ListSelectionListener {
		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Only the final event of a selection change is handled.
			if (e.getValueIsAdjusting()) {
				return;
			}
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			if (!lsm.isSelectionEmpty()) {
				int rowView = lsm.getLeadSelectionIndex();
				// Sorting and filtering make view and model rows differ, so the view row is mapped
				// back before reading the model; an empty selection keeps the previous patient.
				int rowModel = TableModelWrapperUtils.getActualRowAt(patientTable.getModel(), rowView);
				selectedPatient = patientTableModel.getPatientAt(rowModel);
			}
		}
	}

	@SuppressWarnings("serial")
	private class SearchAction extends AbstractAction {
		public SearchAction() {
			putValue(NAME, "Suchen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_U);
			putValue(SHORT_DESCRIPTION, "Patientensuche starten");
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-find-user"));
			putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-find-user"));
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			// Only the trimmed text is checked for emptiness and for the "0" shortcut;
			// enableDialog calls this with a null event, which is never read.
			patientSearchText = patientSearchField.getText().trim();
			if (patientSearchText.isEmpty()) {
				return;
			}
			uci = uciComboBox.getSelectedItem().toString();
			setTitle(Globals.getWindowTitle(uci) + "- Patientensuche");
			if (patientSearchText.equals("0")) {
				exit(new Patient(uci + "^" + "0"));
				return;
			}
			// NAME sends the untrimmed field text, while the other options send the trimmed text
			// with a prefix.
			String searchText = patientSearchField.getText();
			if (searchOptionComboBox.getSelectedItem() instanceof SearchOption searchOption) {
				// The request carries only "uci^searchText", so the leading spaces mark the
				// option: FIRST_NAME "Anna" is sent as " Anna", and BIRTHDATE "1.2." as "  1.2.".
				switch (searchOption) {
				case FIRST_NAME:
					searchText = " " + patientSearchText;
					break;
				case BIRTHDATE:
				case SCHEIN:
					searchText = "  " + patientSearchText;
					break;
				default:
					break;
				}
			}
			searchPatient(searchText);
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			putValue(NAME, "Suche abbrechen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "process-stop"));
			putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "process-stop"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// The worker's done() restores the search button and the Escape binding.
			cancelPatientSearcher();
		}
	}

	private class ExitAction extends AbstractAction {
		@Override
		public void actionPerformed(final ActionEvent e) {
			exit(null);
		}
	}

	private class WindowEventListener extends WindowAdapter {
		@Override
		public void windowClosing(final WindowEvent e) {
			exit(null);
		}
	}

	private static class ProgressListener implements PropertyChangeListener {
		private final JProgressBar progressBar;

		ProgressListener(JProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only "progress" events are handled; the worker sets progress just once, to 100 in
			// done(), so the bar stays indeterminate for the whole search and then fills.
			if (evt.getPropertyName().equals("progress")) {
				final int progress = (Integer) evt.getNewValue();
				progressBar.setIndeterminate(false);
				progressBar.setValue(progress);
			}
		}
	}

	/**
	 * doInBackground runs on the executor thread, while process and done run on the event thread.
	 * count is written in process and read in done, and isConnected tells done whether the socket
	 * could be opened.
	 */
	private class PatientSearchThread extends SwingWorker<Boolean, Patient> {
		private final String searchText;
		private final String simpleThreadName = getClass().getSimpleName();
		private volatile int count;
		private Boolean isConnected;

		public PatientSearchThread(final String searchText) {
			this.searchText = searchText;
			this.count = 0;
			isConnected = false;
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			// The socket timeout is 60000; the writer flushes automatically and both streams use
			// the EVA charset.
			Constants.LOGGER.finer(simpleThreadName + " " + getState());

			Socket socket = null;
			PrintWriter pw = null;
			BufferedReader br = null;
			final String connectInfo = Globals.serverIP + ":" + Globals.serverPort1 + " - "
					+ Constants.CLI_REQUEST.GET_PAT_SEARCH + " - ";
			Boolean maximumReached = false;

			Constants.LOGGER.finest(simpleThreadName + " - " + connectInfo + "Verbindungsversuch");

			try {
				socket = ServerConnect.getConnectedSocket(Constants.LOGGER, Globals.serverIP,
						Globals.serverPort1, 60000);
				if (socket == null) {
					throw new IOException("Socket == null");
				}
				pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), Constants.evaCharset), true);
				br = new BufferedReader(new InputStreamReader(socket.getInputStream(), Constants.evaCharset));
				Constants.LOGGER.finer(simpleThreadName + " - " + connectInfo + "Verbindung hergestellt - "
						+ socket.toString());
				isConnected = true;

				final String out = Protocol.processRequest(Globals.EIO, Constants.CLI_REQUEST.GET_PAT_SEARCH,
						uci + "^" + searchText);
				Constants.LOGGER.finer(simpleThreadName + " - Sende: " + out);
				pw.print(out);
				pw.flush();

				maximumReached = readReply(br);
			} catch (final ProtocolException e) {
				Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Protokoll-Fehler - " + e);
			} catch (final IOException e) {
				Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Keine Verbindung - " + e);
			} finally {
				if (pw != null) {
					pw.close();
				}
				if (br != null) {
					try {
						br.close();
					} catch (final IOException e) {
					}
				}
				if (socket != null) {
					try {
						socket.close();
						Constants.LOGGER.finer(simpleThreadName + " - " + connectInfo + "Verbindung geschlossen");
					} catch (final IOException e) {
						Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo
								+ "Schließen der Verbindung fehlgeschlagen - " + e);
					}
				}
			}

			return maximumReached;
		}

		@Override
		protected void process(List<Patient> patientList) {
			for (final Patient patient : patientList) {
				// Stops adding once the worker is cancelled; count holds only the rows actually
				// added.
				if (isCancelled()) {
					break;
				}
				patientTableModel.addPatient(patient);
				count++;
			}
		}

		@Override
		protected void done() {
			Constants.LOGGER.finer(simpleThreadName + " " + getState());

			Boolean maximumReached = false;
			// A cancelled worker makes get throw CancellationException, so maximumReached stays
			// false after a cancel.
			try {
				maximumReached = get();
			} catch (final CancellationException | InterruptedException cie) {
			} catch (final ExecutionException e) {
				Constants.LOGGER.severe(simpleThreadName + " " + e.toString());
			}

			String txt;
			// Example messages: 0 rows gives "Es wurden keine Patienten gefunden.", 1 gives "Es
			// wurde 1 Patient gefunden.", 3 gives "Es wurden 3 Patienten gefunden."; a reached
			// limit with 5 rows reports an interruption after 5 patients.
			if (isCancelled() || isConnected) {
				txt = "Die Suche nach Patienten ";
				if (maximumReached) {
					txt += "wurde nach " + count + " gefundenen Patienten unterbrochen.";
				} else {
					if (isCancelled()) {
						txt += "wurde abgebrochen";
					} else {
						txt += "ist abgeschlossen";
					}
					txt += ". Es wurde";
					if (count != 1) {
						txt += "n";
					}
					txt += " " + ((count == 0) ? "keine" : count) + " Patient";
					if (count != 1) {
						txt += "en";
					}
					txt += " gefunden.";
				}
			} else {
				txt = "Keine Netzwerkverbindung zum EVA-Server!";
				Sound.play(Sound.NAME.error);
			}
			progressMatchedPatients.setString(txt);
			progressMatchedPatients.setIndeterminate(false);
			setProgress(100);

			// The UCI combo is re-enabled only when more than one UCI exists, as in enableDialog.
			searchOptionComboBox.setEnabled(true);
			uciComboBox.setEnabled(Globals.uciList.size() > 1);
			patientSearchField.setEnabled(true);
			patientSearchButton.setAction(searchAction);
			rootPane.getActionMap().put("ESC", exitAction);
			// No hits send the focus back to the field; hits send it to the table.
			if (count == 0) {
				patientSearchField.getTextField().requestFocusInWindow();
			}
			if (count > 0) {
				patientTable.requestFocusInWindow();
			}
			// Selecting the single row sets selectedPatient through the selection listener, so
			// Enter picks it at once.
			if (count == 1 && patientTable.getRowCount() == 1) {
				patientTable.setRowSelectionInterval(0, 0);
			}
		}

		/**
		 * Reads lines until a status other than 1 or a cancellation; every failure becomes a
		 * ProtocolException that doInBackground logs.
		 */
		private boolean readReply(BufferedReader br) throws ProtocolException {
			String line = "";
			int status = 1;
			boolean maximumReached = false;
			final boolean isLoggable = Constants.LOGGER.isLoggable(Level.FINEST);

			// Cancellation is noticed between lines, when isCancelled is checked here.
			while (status == 1 && !isCancelled()) {
				try {
					line = br.readLine();
				} catch (final SocketTimeoutException e) {
					throw new ProtocolException("SRV_TIMEOUT");
				} catch (final IOException e) {
					throw new ProtocolException("NET_IO");
				}
				if (line == null) {
					throw new ProtocolException("SRV_CLOSED");
				}
				if (isLoggable) {
					Constants.LOGGER.finest(simpleThreadName + " - Empfange: " + line);
				}
				// Each line needs a status digit, one separator character and at least one payload
				// character: "12" is rejected, "x.." fails parsing and is rejected as well.
				if (line.length() < 3) {
					throw new ProtocolException("SRV_BAD_REPLY");
				}
				try {
					status = Integer.parseInt(line.substring(0, 1));
				} catch (final NumberFormatException e) {
					throw new ProtocolException("SRV_BAD_REPLY");
				}
				// "1 abc" publishes a Patient built from "abc"; "0 >" ends the loop with the limit
				// flag set, "0 x" ends it without; any other digit is a server error.
				if (status == 1) {
					publish(new Patient(line.substring(2)));
				} else if (status == 0) {
					if (line.substring(2, 3).equals(">")) {
						maximumReached = true;
					}
				} else {
					throw new ProtocolException("SRV_ERROR " + status);
				}
			}
			return maximumReached;
		}
	}
}
