/*
 * Provides a modal settings dialog that reads the program's stored configuration into working
 * fields, lets the user edit it across five tabs, and writes it back on OK or Apply. The
 * constructor calls getSettings first, so the working fields and the restart snapshots exist
 * before initComponents builds controls seeded from them. Item and change events update the
 * working fields, then call checkIfSettingsHasChanged, which enables Apply whenever any value
 * differs from the stored one. setSettings persists the values and restarts the server connection
 * when the workstation number, server address or ports changed. showDialog blocks until the dialog
 * closes, then reports whether a setting that needs a program restart was changed.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.swing.FolderChooser;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.threads.DBEventThread;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;
import de.dalredor.evaarchiv.util.Ghostscript;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

/**
 * The dialog registers itself as item, change and action listener on its own controls; each
 * handler tells controls apart by comparing the event source with the component fields.
 */
public class SettingsDialog extends JDialog implements ItemListener, ChangeListener, ActionListener {

	/**
	 * Owner used for the wait cursor during construction and for centering the dialog; may be
	 * null, and both uses check for that.
	 */
	private Component parent;
	/**
	 * The Constructor. Creates the dialog and initializes all components
	 */
	public SettingsDialog(Component parent) {
		// The wait cursor is shown on the parent only while settings are read and the component
		// tree is built, and the default cursor is restored afterwards.
		this.parent = parent;
		if (parent != null) {
			parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		// Order matters: initComponents seeds spinners, check boxes and combo boxes from the
		// fields filled here, and the *Previous snapshots used by showDialog are taken here too.
		getSettings();
		initComponents();

		if (parent != null) {
			parent.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * The dialog is modal, so setVisible(true) returns only after exit has disposed it or the
	 * window was closed; the method then compares the snapshots from getSettings with what is now
	 * stored. Example: maxMemory was 750 at open, the user picks 1000 and presses OK, setSettings
	 * stores 1000, the comparison differs and true is returned; after Cancel without saving every
	 * value is unchanged and false is returned.
	 */
	public boolean showDialog() {
		setVisible(true);
		boolean restartRequired = false;
		// The calls with a null argument are used here, as in getSettings, as reads of the stored
		// value; only settings listed here count as needing a restart, while others, such as the
		// page DPI, do not.
		if (guiFontScalePercentPrevious != ConfigurationSettings.guiFontScalePercent(null)
		 || maxMemoryPrevious != ConfigurationSettings.maxMemory(null)
		 || maxDocumentCacheSizePrevious != ConfigurationSettings.maxDocumentCacheSize(null)
		 || useDocumentCachePrevious != ConfigurationSettings.useDocumentCache(null)
		 || minimizeByEscPrevious != ConfigurationSettings.minimizeByEsc(null)
		 || disableD3dPrevious != ConfigurationSettings.disableD3D(null)
		 || useSerialPortPrevious != ConfigurationSettings.useSerialPort(null)
		 || serialPortPrevious != ConfigurationSettings.serialPort(null)
		 || serialSignalLinePrevious != ConfigurationSettings.serialSignalLine(null)
		 || triggerSignalHighToLowPrevious != ConfigurationSettings.triggerSignalHighToLow(null)
		 || useAlternativeJSerialCommPrevious != ConfigurationSettings.useAlternativeJSerialComm(null)
		 || useUsernameForIdentificationPrevious != ConfigurationSettings.useUsernameForIdentification(null) ) {
			restartRequired = true;
		 }
		return restartRequired;
	}

	/**
	 * Handles the four dialog buttons plus the cache-clearing and Ghostscript browse buttons;
	 * other action sources are ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		// OK leaves through exit(false), which saves pending changes without asking.
		if (source.equals(okButton)) {
			exit(false);
		} else if (source.equals(applyButton)) {
			// Apply writes the settings and keeps the dialog open; setSettings disables the Apply
			// button again.
			setSettings();
		} else if (source.equals(cancelButton)) {
			// Cancel leaves through exit(true), which asks whether pending changes should be
			// saved.
			exit(true);
		} else if (source.equals(eioButton)) {
			// Without a server connection there is nobody to ask for the workstation number, so
			// the button does nothing.
			if (Globals.serverConnect == null) {
				return;
			}
			// The reply is expected as the first element of this vector after the request; it is
			// parsed as the workstation number.
			Vector<String> serverReply = new Vector<>(1);
			Globals.serverConnect.sendRequest(serverReply, Constants.CLI_REQUEST.GET_EVA_EIO, "");
			// 999 is the fallback shown to the user when the reply is not numeric; it equals the
			// upper bound of the spinner and the default of the eio field.
			Integer eioNew = 999;
			try {
				// A reply such as "abc" throws NumberFormatException, which is logged and reported
				// in an error dialog, after which the spinner is set to 999.
				eioNew = Integer.valueOf(serverReply.firstElement());
			} catch (NumberFormatException nfe) {
				Constants.LOGGER.warning(nfe.toString());
				SimpleDialog.show(this, "Netzwerkverbindung", "Die EVA Bildschirmnummer konnte nicht ermittelt werden!\n"
						+ "Es wird der Fallback-Wert " + eioNew + " verwendet.", JOptionPane.ERROR_MESSAGE,
						JOptionPane.DEFAULT_OPTION, Icons.getImageIcon("48", "actions", "network-disconnect"));
			}
			// Setting the spinner value fires stateChanged, which copies it into EIO and re-runs
			// the change check, so Apply becomes enabled if the number differs from the stored
			// one.
			eioSpinner.setValue(eioNew);
		} else if (source.equals(cleanDocumentCacheButton)) {
			// After clearing, the "cache" folder relative to the working directory is measured
			// again, so the label shows what is really left, or that the folder does not exist.
			Globals.clearDocumentCache();
			if (new File("cache").exists()) {
				usedDocumentCacheBytes = FileUtils.sizeOfDirectory(new File("cache"));
				usedDocumentCacheSizeLabel.setText("(z.Z. belegt: "+
					Misc.longBytesToString(usedDocumentCacheBytes) + ")");
			} else {
				// Resetting the byte count to zero also stops setSettings from offering to clear
				// an empty cache when caching is switched off.
				usedDocumentCacheBytes = 0;
				usedDocumentCacheSizeLabel.setText("(Ordner nicht vorhanden)");
			}
		} else if (source.equals(pathToGhostscriptButton)) {
			// The chooser starts at the currently configured path; on Windows, if that is not a
			// directory, it starts in the "gs" folder under the ProgramFiles environment path
			// instead.
			File pathToGhostscript = new File(pathToGhostscriptTextField.getText());
			if (Constants.OS_NAME.toUpperCase().contains("WINDOWS") && !pathToGhostscript.isDirectory()) {
				pathToGhostscript = new File(System.getenv("ProgramFiles") + "/gs");
			}
			FolderChooser pathToGhostscriptChooser = new FolderChooser();
			// The lowest bit of the chooser's available-button mask is cleared, leaving the
			// remaining buttons as they are.
			pathToGhostscriptChooser.setAvailableButtons(pathToGhostscriptChooser.getAvailableButtons()
					& ~1);
			pathToGhostscriptChooser.setCurrentDirectory(pathToGhostscript);
			pathToGhostscriptChooser.setFileHidingEnabled(true);
			// The chooser is shown over the dialog that holds the button, so it stays in front of
			// this modal dialog.
			int result = pathToGhostscriptChooser.showOpenDialog(pathToGhostscriptButton.getTopLevelAncestor());
			if (result == JFileChooser.APPROVE_OPTION) {
				// The text field is not editable, so this is the only place its text changes; its
				// document listener then re-runs the change check.
				pathToGhostscriptTextField.setText(pathToGhostscriptChooser.getSelectedFile().getAbsolutePath());
			}
		}
	}

	/**
	 * Handles check boxes and combo boxes: most branches copy the control state into a working
	 * field, a few also enable or disable dependent controls.
	 */
	@Override
	public void itemStateChanged(ItemEvent e) {
		// getItemSelectable returns the check box or combo box whose state changed.
		Object source = e.getItemSelectable();
		if (source.equals(askBeforeShutdownCheckBox)) {
			askBeforeShutdown = askBeforeShutdownCheckBox.isSelected();
		} else if (source.equals(searchForUpdateOnStartupCheckBox)) {
			searchForUpdateOnStartup = searchForUpdateOnStartupCheckBox.isSelected();
		} else if (source.equals(loadPrintersOnStartupCheckBox)) {
			loadPrintersOnStartup = loadPrintersOnStartupCheckBox.isSelected();
		} else if (source.equals(useNativePrintDialogCheckBox)) {
			useNativePrintDialog = useNativePrintDialogCheckBox.isSelected();
		} else if (source.equals(useAlwaysDefaultPrinterCheckBox)) {
			useAlwaysDefaultPrinter = useAlwaysDefaultPrinterCheckBox.isSelected();
		} else if (source.equals(showIsoManagementMessagesCheckBox)) {
			showIsoManagementMessages = showIsoManagementMessagesCheckBox.isSelected();
		} else if (source.equals(showSplashScreenCheckBox)) {
			showSplashScreen = showSplashScreenCheckBox.isSelected();
		} else if (source.equals(oneApplicationInstanceCheckBox)) {
			oneApplicationInstance = oneApplicationInstanceCheckBox.isSelected();
		} else if (source.equals(consoleLoggingCheckBox)) {
			consoleLogging = consoleLoggingCheckBox.isSelected();
		} else if (source.equals(askBeforeArchiveCheckBox)) {
			askBeforeArchive = askBeforeArchiveCheckBox.isSelected();
		} else if (source.equals(archiveOnlyAtMainPatientCheckBox)) {
			archiveOnlyAtMainPatient = archiveOnlyAtMainPatientCheckBox.isSelected();
			// The automatic main-card call only applies when archiving is restricted to main
			// patient cards, so its check box is enabled only then; its own value is kept either
			// way.
			autoCallMainPatientCheckBox.setEnabled(archiveOnlyAtMainPatient);
		} else if (source.equals(archiveOnlyAtPatientCheckBox)) {
			archiveOnlyAtPatient = archiveOnlyAtPatientCheckBox.isSelected();
		} else if (source.equals(useAcronymInSearchCheckBox)) {
			useAcronymInSearch = useAcronymInSearchCheckBox.isSelected();
		} else if (source.equals(autoCallMainPatientCheckBox)) {
			autoCallMainPatient = autoCallMainPatientCheckBox.isSelected();
		} else if (source.equals(mainWindowsSetFocusableWindowStateFalseCheckBox)) {
			mainWindowsSetFocusableWindowStateFalse = mainWindowsSetFocusableWindowStateFalseCheckBox.isSelected();
		} else if (source.equals(useSerialPortCheckBox)) {
			// The port and signal-line choices only make sense with the serial trigger on, so they
			// follow its state.
			useSerialPort = useSerialPortCheckBox.isSelected();
			serialPortComboBox.setEnabled(useSerialPort);
			serialSignalLineComboBox.setEnabled(useSerialPort);
			// The high-to-low option is enabled only with the serial trigger on and the
			// alternative jSerialComm library off; the same rule is applied at construction.
			triggerSignalHighToLowCheckBox.setEnabled(useSerialPort && !useAlternativeJSerialComm);
		} else if (source.equals(useAlternativeJSerialCommCheckBox)) {
			useAlternativeJSerialComm = useAlternativeJSerialCommCheckBox.isSelected();
			// Switching the library re-evaluates the high-to-low option with the same rule as the
			// serial port check box.
			triggerSignalHighToLowCheckBox.setEnabled(useSerialPort && !useAlternativeJSerialComm);
		} else if (source.equals(triggerSignalHighToLowCheckBox)) {
			triggerSignalHighToLow = triggerSignalHighToLowCheckBox.isSelected();
		} else if (source.equals(useUsernameForIdentificationCheckBox)) {
			useUsernameForIdentification = useUsernameForIdentificationCheckBox.isSelected();
		} else if (source.equals(serialPortComboBox)) {
			// A combo box selection change fires DESELECTED for the old item and SELECTED for the
			// new one; returning on DESELECTED also skips the change check, which the following
			// SELECTED event runs.
			if (e.getStateChange() == ItemEvent.DESELECTED) return;
			serialPort = (Constants.SERIAL_PORT) serialPortComboBox.getSelectedItem();
		} else if (source.equals(serialSignalLineComboBox)) {
			if (e.getStateChange() == ItemEvent.DESELECTED) return;
			serialSignalLine = (Constants.SERIAL_SIGNAL_LINE) serialSignalLineComboBox.getSelectedItem();
		} else if (source.equals(logLevelComboBox)) {
			if (e.getStateChange() == ItemEvent.DESELECTED) return;
			logLevel = (Level) logLevelComboBox.getSelectedItem();
		} else if (source.equals(fileExportCreateIndexOverallCheckBox)) {
			// This working value is written only to Globals, not to the preferences, which is why
			// the message says it resets when the program closes.
			fileExportCreateIndexOverall = fileExportCreateIndexOverallCheckBox.isSelected();
			// The notice appears only when the option is switched on while it is not already
			// active globally, so switching it on again during a session after Apply shows
			// nothing.
			if (e.getStateChange() == ItemEvent.SELECTED && !Globals.fileExportCreateIndexOverall) {
				// invokeLater defers the modal notice until the current item event has finished,
				// so the check box state is updated and repainted before the notice blocks.
				SwingUtilities.invokeLater(() -> {
					SimpleDialog.show(SettingsDialog.this, "Patientenübergreifende Index-Erstellung aktiviert",
							"<html>Die Index-Datei der Dokumentexporte wird nun auf Patient/innen-<br>"
							+ "Ordnerebene erstellt und enthält <b>alle Patientendaten</b>.<br><br>"
							+ "Diese Einstellung wird automatisch zurückgesetzt, sobald Sie das<br>EVA-Archiv schließen.</html>",
							JOptionPane.INFORMATION_MESSAGE , JOptionPane.DEFAULT_OPTION, null);
				});
			}
		}
		// Runs after every item event, including check boxes without a branch above, such as
		// Ghostscript, document cache, Direct3D, postbox and overlay, whose states the check reads
		// straight from the components.
		checkIfSettingsHasChanged();
	}

	/**
	 * Handles spinners and sliders; sliders have no branch and only trigger the change check,
	 * which reads their values directly.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		if (source.equals(eioSpinner)) {
			// EIO keeps the string form of the spinner value, which is what is stored and compared
			// with the configured value.
			EIO = eioSpinner.getModel().getValue().toString();
		} else if (source.equals(serverIP1Spinner)
				|| source.equals(serverIP2Spinner)
				|| source.equals(serverIP3Spinner)
				|| source.equals(serverIP4Spinner)) {
			serverIp = serverIP1Spinner.getModel().getValue() + "."
					+ serverIP2Spinner.getModel().getValue() + "."
					+ serverIP3Spinner.getModel().getValue() + "."
					+ serverIP4Spinner.getModel().getValue();
		} else if (source.equals(serverPort1Spinner)) {
			// The spinner models were built from int values, so their values are Integer and the
			// casts hold.
			serverPort1 = (Integer) serverPort1Spinner.getModel().getValue();
		} else if (source.equals(serverPort2Spinner)) {
			serverPort2 = (Integer) serverPort2Spinner.getModel().getValue();
		} else if (source.equals(connectTimeoutSpinner)) {
			connectTimeout = (Integer) connectTimeoutSpinner.getModel().getValue();
		} else if (source.equals(maxConnectAttemptsSpinner)) {
			maxConnectAttempts = (Integer) maxConnectAttemptsSpinner.getModel().getValue();
		}
		// Runs for every spinner or slider event so the Apply button reflects the current
		// difference from the stored settings.
		checkIfSettingsHasChanged();
	}

	/**
	 * Bytes in the "cache" folder: measured at open only when caching is enabled, and after a
	 * clear; a value above zero makes setSettings offer to clear the cache when caching is
	 * switched off.
	 */
	private long usedDocumentCacheBytes = 0;
	/**
	 * One lowered etched border shared by the titled borders of all panels.
	 */
	private final Border etchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
	/**
	 * String form of the workstation number, compared with and stored as the configured value.
	 */
	private String EIO;
	/**
	 * Parsed workstation number used to seed the spinner; keeps 999 when the stored string is not
	 * numeric.
	 */
	private int eio = 999;
	private String serverIp;
	private final int[] serverIpFields = {192, 168, 1, 50};
	private int serverPort1;
	private int serverPort2;
	private int connectTimeout;
	private int maxConnectAttempts;
	/**
	 * The *Previous fields are snapshots taken in getSettings and compared in showDialog to decide
	 * whether a restart is required; nothing else changes them.
	 */
	private int guiFontScalePercentPrevious;
	private int maxMemoryPrevious;
	private int maxDocumentCacheSizePrevious;
	private boolean useDocumentCachePrevious;
	private boolean minimizeByEscPrevious;
	private boolean disableD3dPrevious;
	/**
	 * Working values for the serial trigger, changed by the combo box handler and written in
	 * setSettings.
	 */
	private Constants.SERIAL_PORT serialPort;
	private Constants.SERIAL_PORT serialPortPrevious;
	private Constants.SERIAL_SIGNAL_LINE serialSignalLine;
	private Constants.SERIAL_SIGNAL_LINE serialSignalLinePrevious;
	/**
	 * Working log level, applied to the program logger at the end of setSettings.
	 */
	private Level logLevel;
	private boolean askBeforeShutdown;
	private boolean searchForUpdateOnStartup;
	private boolean loadPrintersOnStartup;
	private boolean useNativePrintDialog;
	private boolean useAlwaysDefaultPrinter;
	/**
	 * Mirrors Globals.fileExportCreateIndexOverall and is written back only there.
	 */
	private boolean fileExportCreateIndexOverall;
	private boolean showSplashScreen;
	private boolean oneApplicationInstance;
	private boolean consoleLogging;
	private boolean askBeforeArchive;
	private boolean archiveOnlyAtMainPatient;
	private boolean useAcronymInSearch;
	private boolean autoCallMainPatient;
	private boolean archiveOnlyAtPatient;
	private boolean showIsoManagementMessages;
	private boolean mainWindowsSetFocusableWindowStateFalse;
	private boolean useSerialPort;
	private boolean useSerialPortPrevious;
	private boolean triggerSignalHighToLow;
	private boolean triggerSignalHighToLowPrevious;
	private boolean useAlternativeJSerialComm;
	private boolean useAlternativeJSerialCommPrevious;
	private boolean useUsernameForIdentification;
	private boolean useUsernameForIdentificationPrevious;
	/**
	 * The components below are created in initComponents; their fields let the listeners identify
	 * event sources and let setSettings and the change check read values that have no working
	 * field.
	 */
	private JTabbedPane tabbedPane;
	private JComboBox<Level> logLevelComboBox;
	private JComboBox<Constants.SERIAL_PORT> serialPortComboBox;
	private JComboBox<Constants.SERIAL_SIGNAL_LINE> serialSignalLineComboBox;
	private JCheckBox askBeforeShutdownCheckBox;
	private JCheckBox askBeforeArchiveCheckBox;
	private JCheckBox archiveOnlyAtMainPatientCheckBox;
	private JCheckBox autoCallMainPatientCheckBox;
	private JCheckBox archiveOnlyAtPatientCheckBox;
	private JCheckBox searchForUpdateOnStartupCheckBox;
	private JCheckBox loadPrintersOnStartupCheckBox;
	private JCheckBox useNativePrintDialogCheckBox;
	private JCheckBox useAlwaysDefaultPrinterCheckBox;
	private JCheckBox fileExportCreateIndexOverallCheckBox;
	private JCheckBox showSplashScreenCheckBox;
	private JCheckBox oneApplicationInstanceCheckBox;
	private JCheckBox consoleLoggingCheckBox;
	private JCheckBox minimizeByEscCheckBox;
	private JCheckBox useSerialPortCheckBox;
	private JCheckBox useAlternativeJSerialCommCheckBox;
	private JCheckBox triggerSignalHighToLowCheckBox;
	private JCheckBox showIsoManagementMessagesCheckBox;
	private JCheckBox useRmiStreamCompressionCheckBox;
	private JCheckBox useDocumentCacheCheckBox;
	private JCheckBox useGhostscriptCheckBox;
	private JCheckBox mainWindowsSetFocusableWindowStateFalseCheckBox;
	private JCheckBox postboxAutoMarkReadCheckBox;
	private JCheckBox useAcronymInSearchCheckBox;
	private JCheckBox disableD3dCheckBox;
	private JCheckBox overlayPatientInfoCheckBox;
	private JCheckBox useUsernameForIdentificationCheckBox;
	private JTextField pathToGhostscriptTextField;
	private JSpinner serverIP1Spinner;
	private JSpinner serverIP2Spinner;
	private JSpinner serverIP3Spinner;
	private JSpinner serverIP4Spinner;
	private JSpinner eioSpinner;
	private JSpinner serverPort1Spinner;
	private JSpinner serverPort2Spinner;
	private JSpinner connectTimeoutSpinner;
	private JSpinner maxConnectAttemptsSpinner;
	private JSlider pageViewDpiSlider;
	private JSlider compressionQualitySlider;
	private JSlider guiFontScaleSlider;
	private JSlider maxMemorySlider;
	private JSlider maxDocumentCacheSizeSlider;
	private JLabel pageViewDpiLabel;
	private JLabel pathToGhostscriptLabel;
	private JLabel guiFontScaleLabel;
	private JLabel compressionQualityLabel;
	private JLabel serialPortLabel;
	private JLabel serialSignalLineLabel;
	private JLabel maxMemoryLabel;
	private JLabel maxDocumentCacheSizeLabel;
	private JLabel usedDocumentCacheSizeLabel;
	private JLabel eioLabel;
	private JLabel logLevelLabel;
	private JLabel serverIPLabel;
	private JLabel serverPort1Label;
	private JLabel serverPort2Label;
	private JLabel connectTimeoutLabel1;
	private JLabel connectTimeoutLabel2;
	private JLabel maxConnectAttemptsLabel;
	private JPanel commonTab;
	private JPanel viewTab;
	private JPanel networkTab;
	private JPanel imageSourceTab;
	private JPanel extendedTab;
	private JPanel eioPanel;
	private JPanel startAndShutdownPanel;
	private JPanel archivePanel;
	private JPanel searchPanel;
	private JPanel serverPanel;
	private JPanel networkTuningPanel;
	private JPanel twainPanel;
	private JPanel tiffPanel;
	private JPanel rxtxPanel;
	private JPanel overlayPanel;
	private JPanel keyBoardPanel;
	private JPanel printPanel;
	private JPanel memoryPanel;
	private JPanel loggingPanel;
	private JPanel documentCacheSizePanel;
	private JPanel fileExportPanel;
	private JPanel pageViewPanel;
	private JPanel pdfViewPanel;
	private JPanel guiPanel;
	private JPanel postboxPanel;
	private JPanel buttonPanel;
	private JButton eioButton;
	private JButton okButton;
	private JButton applyButton;
	private JButton cancelButton;
	private JButton cleanDocumentCacheButton;
	private JButton pathToGhostscriptButton;

	/**
	 * Initializes the components of the SettingsDialog
	 *
	 */
	private void initComponents() {

		// main settings tab
		eioSpinner = new JSpinner(new SpinnerNumberModel(eio, 300, 999, 1));
		// The spinner model allows 300 to 999 in steps of 1; SpinnerNumberModel rejects an initial
		// value outside min and max with IllegalArgumentException, so eio must lie in that range.
		eioSpinner.addChangeListener(this);
		eioSpinner.setToolTipText("Die diesem Arbeitsplatz zugeordnete Bildschirmnummer");
		eioLabel = new JLabel("EVA Arbeitsplatz-Nummer:");
		eioLabel.setToolTipText("Die diesem Arbeitsplatz zugeordnete Bildschirmnummer");
		eioLabel.setLabelFor(eioSpinner);
		eioLabel.setDisplayedMnemonic(KeyEvent.VK_P);
		// The button asks the server for this workstation's number, handled in actionPerformed.
		eioButton = new JButton("Automatisch ermitteln ...", Icons.getLargeImageIcon("actions", "system-search"));
		eioButton.addActionListener(this);
		eioButton.setMnemonic(KeyEvent.VK_L);
		eioPanel = new JPanel(new MigLayout());
		eioPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Identität"));
		// Check boxes receive their initial state in the constructor before the listener is added,
		// so building them fires no handler.
		useUsernameForIdentificationCheckBox = new JCheckBox("Den lokalen Benutzername zusätzlich verwenden",
				useUsernameForIdentification);
		useUsernameForIdentificationCheckBox.setMnemonic(KeyEvent.VK_D);
		useUsernameForIdentificationCheckBox.addItemListener(this);
		eioPanel.add(eioLabel);
		eioPanel.add(eioSpinner);
		eioPanel.add(eioButton, "wrap");
		eioPanel.add(useUsernameForIdentificationCheckBox, "span");
		askBeforeShutdownCheckBox = new JCheckBox("Vor dem Beenden von EVA Archiv fragen", askBeforeShutdown);
		askBeforeShutdownCheckBox.setMnemonic(KeyEvent.VK_V);
		askBeforeShutdownCheckBox.addItemListener(this);
		searchForUpdateOnStartupCheckBox = new JCheckBox("Während dem Start von EVA Archiv nach Updates suchen", searchForUpdateOnStartup);
		searchForUpdateOnStartupCheckBox.setMnemonic(KeyEvent.VK_U);
		searchForUpdateOnStartupCheckBox.addItemListener(this);
		showIsoManagementMessagesCheckBox = new JCheckBox("Im Infobereich Meldungen zur ISO-Abbildverwaltung anzeigen", showIsoManagementMessages);
		showIsoManagementMessagesCheckBox.setMnemonic(KeyEvent.VK_I);
		showIsoManagementMessagesCheckBox.addItemListener(this);
		showSplashScreenCheckBox = new JCheckBox("Startbildschirm anzeigen", showSplashScreen);
		showSplashScreenCheckBox.setMnemonic(KeyEvent.VK_S);
		showSplashScreenCheckBox.addItemListener(this);
		oneApplicationInstanceCheckBox = new JCheckBox("EVA Archiv kann nur einmal gestartet werden", oneApplicationInstance);
		oneApplicationInstanceCheckBox.setMnemonic(KeyEvent.VK_T);
		oneApplicationInstanceCheckBox.addItemListener(this);
		startAndShutdownPanel = new JPanel(new MigLayout());
		startAndShutdownPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Starten und Beenden"));
		startAndShutdownPanel.add(askBeforeShutdownCheckBox, "wrap");
		startAndShutdownPanel.add(searchForUpdateOnStartupCheckBox, "wrap");
		startAndShutdownPanel.add(showIsoManagementMessagesCheckBox, "wrap");
		startAndShutdownPanel.add(showSplashScreenCheckBox, "wrap");
		startAndShutdownPanel.add(oneApplicationInstanceCheckBox, "wrap");
		askBeforeArchiveCheckBox = new JCheckBox("Vor dem Archivieren Bestätigung abfragen", askBeforeArchive);
		askBeforeArchiveCheckBox.setMnemonic(KeyEvent.VK_R);
		askBeforeArchiveCheckBox.addItemListener(this);
		archiveOnlyAtMainPatientCheckBox = new JCheckBox("Archivieren nur bei Patientenhauptkarten möglich", archiveOnlyAtMainPatient);
		archiveOnlyAtMainPatientCheckBox.setMnemonic(KeyEvent.VK_H);
		archiveOnlyAtMainPatientCheckBox.addItemListener(this);
		autoCallMainPatientCheckBox = new JCheckBox("Automatischer Aufruf der Patientenhauptkarte", autoCallMainPatient);
		// The initial enabled state follows the same rule as the archiveOnlyAtMainPatient branch
		// of itemStateChanged.
		autoCallMainPatientCheckBox.setEnabled(archiveOnlyAtMainPatient);
		autoCallMainPatientCheckBox.setMnemonic(KeyEvent.VK_K);
		autoCallMainPatientCheckBox.addItemListener(this);
		archiveOnlyAtPatientCheckBox = new JCheckBox("Archivieren nur bei aufgerufenem Patient möglich", archiveOnlyAtPatient);
		archiveOnlyAtPatientCheckBox.setMnemonic(KeyEvent.VK_F);
		archiveOnlyAtPatientCheckBox.addItemListener(this);
		useAcronymInSearchCheckBox = new JCheckBox("Angemeldeten Betreuer automatisch in die Suche übernehmen", useAcronymInSearch);
		useAcronymInSearchCheckBox.setMnemonic(KeyEvent.VK_G);
		useAcronymInSearchCheckBox.addItemListener(this);
		// Created here but placed in the Twain panel of the image source tab further down, which
		// must happen after this line.
		mainWindowsSetFocusableWindowStateFalseCheckBox = new JCheckBox("Bei aktiviertem Twain-Dialog dem Hauptfenster den Fokus entziehen", mainWindowsSetFocusableWindowStateFalse);
		mainWindowsSetFocusableWindowStateFalseCheckBox.setMnemonic(KeyEvent.VK_F);
		mainWindowsSetFocusableWindowStateFalseCheckBox.addItemListener(this);
		archivePanel = new JPanel(new MigLayout());
		archivePanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Archivierung"));
		archivePanel.add(askBeforeArchiveCheckBox, "wrap");
		archivePanel.add(archiveOnlyAtMainPatientCheckBox, "wrap");
		// "gap para" indents the dependent check box under the option it depends on.
		archivePanel.add(autoCallMainPatientCheckBox, "gap para, wrap");
		archivePanel.add(archiveOnlyAtPatientCheckBox, "wrap");
		searchPanel = new JPanel(new MigLayout());
		searchPanel.add(useAcronymInSearchCheckBox, "wrap");
		searchPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Suche"));
		// A single growing, filling column makes every panel in the tab as wide as the widest one.
		commonTab = new JPanel(new MigLayout("", "[grow,fill]", ""));
		commonTab.add(eioPanel, "wrap");
		commonTab.add(startAndShutdownPanel, "wrap");
		commonTab.add(archivePanel, "wrap");
		commonTab.add(searchPanel, "wrap");

		// view settings tab
		Hashtable<Integer, JComponent> pageViewDpiLabelTable = new Hashtable<>();
		// Above 125% font scale every second label is blank so the larger labels do not overlap.
		// Example: at 150% only 48, 96, 144 and 192 are shown.
		pageViewDpiLabelTable.put(48, new JLabel("48"));
		pageViewDpiLabelTable.put(72, new JLabel(Globals.fontSizeInPercent > 125? "" : "72"));
		pageViewDpiLabelTable.put(96, new JLabel("96"));
		pageViewDpiLabelTable.put(120, new JLabel(Globals.fontSizeInPercent > 125? "" : "120"));
		pageViewDpiLabelTable.put(144, new JLabel("144"));
		pageViewDpiLabelTable.put(168, new JLabel(Globals.fontSizeInPercent > 125? "" : "168"));
		pageViewDpiLabelTable.put(192, new JLabel("192"));
		// Orientation 0 is horizontal; the slider covers 48 to 192 DPI and starts at the stored
		// value.
		pageViewDpiSlider = new JSlider(0, 48, 192, ConfigurationSettings.pageViewDpi(null));
		pageViewDpiSlider.setMinorTickSpacing(6);
		pageViewDpiSlider.setMajorTickSpacing(24);
		pageViewDpiSlider.setPaintTicks(true);
		pageViewDpiSlider.setPaintLabels(true);
		// With snapping to the minor spacing of 6, the slider settles on 48 plus multiples of 6,
		// such as 96 or 102.
		pageViewDpiSlider.setSnapToTicks(true);
		pageViewDpiSlider.setLabelTable(pageViewDpiLabelTable);
		pageViewDpiSlider.addChangeListener(this);
		pageViewDpiLabel = new JLabel("Auflösung für Textdokumente (DPI):");
		pageViewDpiLabel.setDisplayedMnemonic(KeyEvent.VK_L);
		pageViewDpiLabel.setLabelFor(pageViewDpiSlider);
		pageViewPanel = new JPanel(new MigLayout());
		pageViewPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Seitenanzeige"));
		pageViewPanel.add(pageViewDpiLabel, "wrap");
		pageViewPanel.add(pageViewDpiSlider, "wrap");
		useGhostscriptCheckBox = new JCheckBox("Ghostscript verwenden", ConfigurationSettings.useGhostscript(null));
		useGhostscriptCheckBox.setMnemonic(KeyEvent.VK_G);
		useGhostscriptCheckBox.addItemListener(this);
		// The label names gswin64c.exe or gswin32c.exe depending on whether the JVM architecture
		// string contains "64".
		pathToGhostscriptLabel = new JLabel("Pfad zum Ghostscript-Kommandozeilenprogramm (gswin" + (Constants.OS_ARCH.contains("64")? "64" : "32") + "c.exe):");
		pathToGhostscriptTextField = new JTextField(ConfigurationSettings.pathToGhostscript(null), 20);
		// The path cannot be typed; it changes only through the browse button.
		pathToGhostscriptTextField.setFocusable(false);
		pathToGhostscriptTextField.setEditable(false);
		// setText from the chooser fires a removal followed by an insertion, and only the
		// insertion runs the change check.
		pathToGhostscriptTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				checkIfSettingsHasChanged();
			}
			@Override
			public void removeUpdate(DocumentEvent ignore) {}
			@Override
			public void changedUpdate(DocumentEvent ignore) {}
		});
		pathToGhostscriptButton = new JButton("Durchsuchen", Icons.getLargeImageIcon("actions", "document-open-folder"));
		pathToGhostscriptButton.setMnemonic(KeyEvent.VK_U);
		pathToGhostscriptButton.addActionListener(this);
		// Outside Windows the path cannot be browsed, and the tooltip says why the button is
		// disabled.
		if (!Constants.OS_NAME.toUpperCase().contains("WINDOWS")) {
			pathToGhostscriptButton.setToolTipText("Der Pfad zum Ghostscript-Kommandozeilenprogramm " +
						"kann nur unter Windows konfiguriert werden.");
			pathToGhostscriptButton.setEnabled(false);
		}
		pdfViewPanel = new JPanel(new MigLayout());
		pdfViewPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "PDF-Anzeige"));
		pdfViewPanel.add(useGhostscriptCheckBox, "wrap");
		pdfViewPanel.add(pathToGhostscriptLabel, "wrap");
		pdfViewPanel.add(pathToGhostscriptTextField, "split 2");
		pdfViewPanel.add(pathToGhostscriptButton, "gap push, wrap");
		Hashtable<Integer, JComponent> guiFontScaleLabelTable = new Hashtable<>();
		guiFontScaleLabelTable.put(100, new JLabel("100"));
		guiFontScaleLabelTable.put(125, new JLabel(Globals.fontSizeInPercent > 125? "" : "125"));
		guiFontScaleLabelTable.put(150, new JLabel("150"));
		guiFontScaleLabelTable.put(175, new JLabel(Globals.fontSizeInPercent > 125? "" : "175"));
		guiFontScaleLabelTable.put(200, new JLabel("200"));
		guiFontScaleLabelTable.put(225, new JLabel(Globals.fontSizeInPercent > 125? "" : "225"));
		guiFontScaleLabelTable.put(250, new JLabel("250"));
		// Range 100 to 250 percent with snapping every 25, so only the labeled steps can be
		// chosen.
		guiFontScaleSlider = new JSlider(0, 100, 250, ConfigurationSettings.guiFontScalePercent(null));
		guiFontScaleSlider.setMinorTickSpacing(25);
		guiFontScaleSlider.setMajorTickSpacing(25);
		guiFontScaleSlider.setPaintTicks(true);
		guiFontScaleSlider.setPaintLabels(true);
		guiFontScaleSlider.setSnapToTicks(true);
		guiFontScaleSlider.setLabelTable(guiFontScaleLabelTable);
		guiFontScaleSlider.addChangeListener(this);
		guiFontScaleLabel = new JLabel("Skalierung der Schriftgröße (%):");
		guiFontScaleLabel.setDisplayedMnemonic(KeyEvent.VK_S);
		guiFontScaleLabel.setLabelFor(guiFontScaleSlider);
		// This setting takes effect after a restart, which is why showDialog compares it with its
		// snapshot.
		disableD3dCheckBox = new JCheckBox("Direct3D deaktiviert", ConfigurationSettings.disableD3D(null));
		disableD3dCheckBox.setMnemonic(KeyEvent.VK_3);
		disableD3dCheckBox.addItemListener(this);
		disableD3dCheckBox.setToolTipText("Eine Änderung an dieser Einstellung ist nach einem Neustart des Programms aktiv");
		guiPanel = new JPanel(new MigLayout());
		guiPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Grafische Oberfläche"));
		guiPanel.add(guiFontScaleLabel, "wrap");
		guiPanel.add(guiFontScaleSlider, "wrap");
		guiPanel.add(disableD3dCheckBox);
		postboxAutoMarkReadCheckBox = new JCheckBox("Dokument bei Ansicht automatisch als gelesen markieren", ConfigurationSettings.postboxAutoMarkRead(null));
		postboxAutoMarkReadCheckBox.setMnemonic(KeyEvent.VK_D);
		postboxAutoMarkReadCheckBox.addItemListener(this);
		postboxPanel = new JPanel(new MigLayout());
		postboxPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Postkorb-Benachrichtigungsfunktion"));
		postboxPanel.add(postboxAutoMarkReadCheckBox);
		viewTab = new JPanel(new MigLayout("", "[grow,fill]", ""));
		viewTab.add(pageViewPanel, "wrap");
		viewTab.add(pdfViewPanel, "wrap");
		viewTab.add(guiPanel, "wrap");
		viewTab.add(postboxPanel, "wrap");

		// network settings tab
		serverIP1Spinner = new JSpinner(new SpinnerNumberModel(serverIpFields[0], 0, 255, 1));
		// The first three octets allow 0 to 255, the last one 1 to 254.
		serverIP1Spinner.addChangeListener(this);
		serverIP2Spinner = new JSpinner(new SpinnerNumberModel(serverIpFields[1], 0, 255, 1));
		serverIP2Spinner.addChangeListener(this);
		serverIP3Spinner = new JSpinner(new SpinnerNumberModel(serverIpFields[2], 0, 255, 1));
		serverIP3Spinner.addChangeListener(this);
		serverIP4Spinner = new JSpinner(new SpinnerNumberModel(serverIpFields[3], 1, 254, 1));
		serverIP4Spinner.addChangeListener(this);
		serverIPLabel = new JLabel("IP-Adresse:");
		serverIPLabel.setLabelFor(serverIP1Spinner);
		serverIPLabel.setDisplayedMnemonic(KeyEvent.VK_I);
		// Both ports are limited to 49152 to 65535; the tooltips give 49152 and 49153 as defaults.
		serverPort1Spinner = new JSpinner(new SpinnerNumberModel(serverPort1, 49152, 65535, 1));
		serverPort1Spinner.addChangeListener(this);
		serverPort1Spinner.setToolTipText("Der erste TCP-Kommunikationsport des EVA Servers, " +
			"Standardwert: 49152");
		serverPort1Label = new JLabel("TCP-Port 1:");
		serverPort1Label.setLabelFor(serverPort1Spinner);
		serverPort1Label.setDisplayedMnemonic(KeyEvent.VK_1);
		serverPort2Spinner = new JSpinner(new SpinnerNumberModel(serverPort2, 49152, 65535, 1));
		serverPort2Spinner.addChangeListener(this);
		serverPort2Spinner.setToolTipText("Der zweite TCP-Kommunikationsport des EVA Servers, " +
			"Standardwert: 49153");
		serverPort2Label = new JLabel("TCP-Port 2:");
		serverPort2Label.setLabelFor(serverPort2Spinner);
		serverPort2Label.setDisplayedMnemonic(KeyEvent.VK_2);
		serverPanel = new JPanel(new MigLayout());
		serverPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "EVA Server"));
		serverPanel.add(serverIPLabel);
		serverPanel.add(serverIP1Spinner, "split 4");
		serverPanel.add(serverIP2Spinner);
		serverPanel.add(serverIP3Spinner);
		serverPanel.add(serverIP4Spinner, "wrap");
		serverPanel.add(serverPort1Label);
		serverPanel.add(serverPort1Spinner, "wrap");
		serverPanel.add(serverPort2Label);
		serverPanel.add(serverPort2Spinner, "wrap");
		// Timeout between 50 and 500 ms in steps of 10; connection attempts between 1 and 10.
		connectTimeoutSpinner = new JSpinner(new SpinnerNumberModel(connectTimeout, 50, 500, 10));
		connectTimeoutSpinner.addChangeListener(this);
		connectTimeoutSpinner.setToolTipText("Standardwert 50ms");
		connectTimeoutLabel1 = new JLabel("Verbindungs-Timeout nach:");
		connectTimeoutLabel1.setLabelFor(connectTimeoutSpinner);
		connectTimeoutLabel1.setDisplayedMnemonic(KeyEvent.VK_V);
		connectTimeoutLabel2 = new JLabel("ms");
		maxConnectAttemptsSpinner = new JSpinner(new SpinnerNumberModel(maxConnectAttempts, 1, 10, 1));
		maxConnectAttemptsSpinner.addChangeListener(this);
		maxConnectAttemptsSpinner.setToolTipText("Standardwert 5");
		maxConnectAttemptsLabel = new JLabel("Maximale Anzahl Verbindungsversuche:");
		maxConnectAttemptsLabel.setLabelFor(maxConnectAttemptsSpinner);
		maxConnectAttemptsLabel.setDisplayedMnemonic(KeyEvent.VK_X);
		// Has no working field; setSettings and the change check read the check box directly.
		useRmiStreamCompressionCheckBox =
				new JCheckBox("Übertragung von Dokumenten komprimieren",
				ConfigurationSettings.useRmiStreamCompression(null));
		useRmiStreamCompressionCheckBox.setToolTipText("<html>Sollte nur aktiviert werden, wenn die Übertragungsrate" +
				"<br>vom Server zum Client langsamer als 5 MiB/s ist.</html>");
		useRmiStreamCompressionCheckBox.setMnemonic(KeyEvent.VK_D);
		useRmiStreamCompressionCheckBox.addItemListener(this);
		networkTuningPanel = new JPanel(new MigLayout());
		networkTuningPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Verbindungseinstellungen"));
		networkTuningPanel.add(connectTimeoutLabel1);
		networkTuningPanel.add(connectTimeoutSpinner, "split 2");
		networkTuningPanel.add(connectTimeoutLabel2, "wrap");
		networkTuningPanel.add(maxConnectAttemptsLabel);
		networkTuningPanel.add(maxConnectAttemptsSpinner, "split 2, wrap");
		networkTuningPanel.add(useRmiStreamCompressionCheckBox, "spanx, wrap");
		Hashtable<Integer, JComponent> maxCacheSizeLabelTable = new Hashtable<>();
		// Labels for 1 to 10, matching the slider range; the label text gives the unit as GiB.
		maxCacheSizeLabelTable.put(1, new JLabel("1"));
		maxCacheSizeLabelTable.put(2, new JLabel("2"));
		maxCacheSizeLabelTable.put(3, new JLabel("3"));
		maxCacheSizeLabelTable.put(4, new JLabel("4"));
		maxCacheSizeLabelTable.put(5, new JLabel("5"));
		maxCacheSizeLabelTable.put(6, new JLabel("6"));
		maxCacheSizeLabelTable.put(7, new JLabel("7"));
		maxCacheSizeLabelTable.put(8, new JLabel("8"));
		maxCacheSizeLabelTable.put(9, new JLabel("9"));
		maxCacheSizeLabelTable.put(10, new JLabel("10"));
		maxDocumentCacheSizeSlider = new JSlider(0, 1, 10, ConfigurationSettings.maxDocumentCacheSize(null));
		maxDocumentCacheSizeSlider.setMinorTickSpacing(1);
		maxDocumentCacheSizeSlider.setMajorTickSpacing(1);
		maxDocumentCacheSizeSlider.setPaintTicks(true);
		maxDocumentCacheSizeSlider.setSnapToTicks(true);
		maxDocumentCacheSizeSlider.setPaintLabels(true);
		maxDocumentCacheSizeSlider.setLabelTable(maxCacheSizeLabelTable);
		maxDocumentCacheSizeSlider.addChangeListener(this);
		maxDocumentCacheSizeLabel = new JLabel("Maximal verwendeter Festplattenspeicher (GiB):");
		maxDocumentCacheSizeLabel.setDisplayedMnemonic(KeyEvent.VK_F);
		maxDocumentCacheSizeLabel.setLabelFor(maxDocumentCacheSizeSlider);
		cleanDocumentCacheButton = new JButton("Jetzt leeren", Icons.getLargeImageIcon("devices", "drive-harddisk"));
		cleanDocumentCacheButton.addActionListener(this);
		cleanDocumentCacheButton.setMnemonic(KeyEvent.VK_L);
		useDocumentCacheCheckBox = new JCheckBox("Zwischenspeicher für archivierte Dokumente verwenden",
			ConfigurationSettings.useDocumentCache(null));
		useDocumentCacheCheckBox.setToolTipText("Der Zwischenspeicher erhöht die Anzeigegeschwindigkeit von Dokumenten");
		useDocumentCacheCheckBox.setMnemonic(KeyEvent.VK_S);
		useDocumentCacheCheckBox.addItemListener(this);
		// The cache folder is measured only when caching is enabled and the folder exists;
		// otherwise the label shows zero bytes as formatted by Misc.
		if (useDocumentCacheCheckBox.isSelected() && new File("cache").exists()) {
			usedDocumentCacheBytes = FileUtils.sizeOfDirectory(new File("cache"));
		}
		usedDocumentCacheSizeLabel = new JLabel("(z.Z. belegt: " +
				Misc.longBytesToString(usedDocumentCacheBytes) + ")");
		documentCacheSizePanel = new JPanel(new MigLayout());
		documentCacheSizePanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Zwischengespeicherte Dokumente"));
		documentCacheSizePanel.add(useDocumentCacheCheckBox,"wrap");
		documentCacheSizePanel.add(maxDocumentCacheSizeLabel, "wrap");
		documentCacheSizePanel.add(maxDocumentCacheSizeSlider, "wrap");
		documentCacheSizePanel.add(cleanDocumentCacheButton, "split 2");
		documentCacheSizePanel.add(usedDocumentCacheSizeLabel, "wrap");
		networkTab = new JPanel(new MigLayout("", "[grow,fill]", ""));
		networkTab.add(serverPanel, "wrap");
		networkTab.add(networkTuningPanel, "wrap");
		networkTab.add(documentCacheSizePanel, "wrap");

		// image source settings tab
		twainPanel = new JPanel(new MigLayout());
		// The Twain panel holds the focus check box created on the common tab.
		twainPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Twain-Dialog"));
		twainPanel.add(mainWindowsSetFocusableWindowStateFalseCheckBox, "wrap");
		Hashtable<Integer, JComponent> compressionLabelTable = new Hashtable<>();
		compressionLabelTable.put(50, new JLabel("50"));
		compressionLabelTable.put(75, new JLabel("75"));
		compressionLabelTable.put(100, new JLabel("100"));
		// The quality is read straight from the preferences with default 90; range 50 to 100 with
		// snapping every 5.
		compressionQualitySlider = new JSlider(0, 50, 100,
			Constants.USER_PREFS.getInt("imageimport_compression_quality", 90));
		compressionQualitySlider.setMinorTickSpacing(5);
		compressionQualitySlider.setMajorTickSpacing(25);
		compressionQualitySlider.setPaintTicks(true);
		compressionQualitySlider.setPaintLabels(true);
		compressionQualitySlider.setSnapToTicks(true);
		compressionQualitySlider.setLabelTable(compressionLabelTable);
		compressionQualitySlider.addChangeListener(this);
		compressionQualityLabel = new JLabel("Qualität bei JPEG-Komprimierung (%):");
		compressionQualityLabel.setDisplayedMnemonic(KeyEvent.VK_J);
		compressionQualityLabel.setLabelFor(compressionQualitySlider);
		tiffPanel = new JPanel(new MigLayout());
		tiffPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Tiff-Kompression"));
		tiffPanel.add(compressionQualityLabel, "wrap");
		tiffPanel.add(compressionQualitySlider);
		useSerialPortCheckBox = new JCheckBox("Auslöser/Fußschalter an serieller Schnittstelle verwenden", useSerialPort);
		useSerialPortCheckBox.setMnemonic(KeyEvent.VK_U);
		useSerialPortCheckBox.addItemListener(this);
		// The selection is set before the listener is added, so the initial selection fires no
		// handler.
		serialPortComboBox = new JComboBox<>(Constants.SERIAL_PORT.values());
		serialPortComboBox.setSelectedItem(serialPort);
		serialPortComboBox.addItemListener(this);
		// The popup shows every enum value without a scrollbar.
		serialPortComboBox.setMaximumRowCount(Constants.SERIAL_PORT.values().length);
		serialPortComboBox.setEnabled(useSerialPort);
		serialPortComboBox.setRenderer(new CommonComboBoxRenderer());
		serialPortLabel = new JLabel("Serielle Schnittstelle:");
		serialPortLabel.setLabelFor(serialPortComboBox);
		serialPortLabel.setDisplayedMnemonic(KeyEvent.VK_S);
		serialSignalLineComboBox = new JComboBox<>(Constants.SERIAL_SIGNAL_LINE.values());
		serialSignalLineComboBox.setSelectedItem(serialSignalLine);
		serialSignalLineComboBox.addItemListener(this);
		serialSignalLineComboBox.setMaximumRowCount(Constants.SERIAL_SIGNAL_LINE.values().length);
		serialSignalLineComboBox.setEnabled(useSerialPort);
		serialSignalLineComboBox.setRenderer(new CommonComboBoxRenderer());
		serialSignalLineLabel = new JLabel("Verwendete Signalleitung:");
		serialSignalLineLabel.setLabelFor(serialSignalLineComboBox);
		serialSignalLineLabel.setDisplayedMnemonic(KeyEvent.VK_V);
		triggerSignalHighToLowCheckBox = new JCheckBox("Auslösen, wenn die Signalleitung von Aktiv auf Inaktiv schaltet", triggerSignalHighToLow);
		triggerSignalHighToLowCheckBox.setMnemonic(KeyEvent.VK_L);
		triggerSignalHighToLowCheckBox.addItemListener(this);
		// Initial enabled state follows the same rule as in itemStateChanged.
		triggerSignalHighToLowCheckBox.setEnabled(useSerialPort && !useAlternativeJSerialComm);
		useAlternativeJSerialCommCheckBox = new JCheckBox("<html>Al<u>t</u>ernative Java-Bibliothek <b>jSerialComm</b> verwenden</html>", useAlternativeJSerialComm);
		useAlternativeJSerialCommCheckBox.setMnemonic(KeyEvent.VK_T);
		useAlternativeJSerialCommCheckBox.addItemListener(this);
		rxtxPanel = new JPanel(new MigLayout());
		rxtxPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Auslöser/Fußschalter"));
		rxtxPanel.add(useSerialPortCheckBox, "span, wrap");
		rxtxPanel.add(serialPortLabel, "gap para");
		rxtxPanel.add(serialPortComboBox, "wrap");
		rxtxPanel.add(serialSignalLineLabel, "gap para");
		rxtxPanel.add(serialSignalLineComboBox, "wrap");
		rxtxPanel.add(triggerSignalHighToLowCheckBox, "span, gap para, wrap");
		rxtxPanel.add(useAlternativeJSerialCommCheckBox, "gap para, span, wrap");
		// Has no working field; setSettings and the change check read the check box directly.
		overlayPatientInfoCheckBox = new JCheckBox("<html>Name und Geburtsdatum einb<u>l</u>enden</html>", ConfigurationSettings.overlayPatientInfo(null));
		overlayPatientInfoCheckBox.setMnemonic(KeyEvent.VK_L);
		overlayPatientInfoCheckBox.addItemListener(this);
		overlayPatientInfoCheckBox.setToolTipText("Der Name, der Vorname und das Geburtsdatum werden am unterem Bildrand hinzugefügt");
		overlayPanel = new JPanel(new MigLayout());
		overlayPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Videoüberlagerung Falcon-/Webcam-Schnittstelle"));
		overlayPanel.add(overlayPatientInfoCheckBox, "span, wrap");
		imageSourceTab = new JPanel(new MigLayout("", "[grow,fill]", ""));
		imageSourceTab.add(twainPanel, "wrap");
		imageSourceTab.add(tiffPanel, "wrap");
		imageSourceTab.add(rxtxPanel, "wrap");
		imageSourceTab.add(overlayPanel, "wrap");

		// extended settings tab
		minimizeByEscCheckBox = new JCheckBox("ESC-Taste minimiert das Hauptfenster",
			ConfigurationSettings.minimizeByEsc(null));
		// Takes effect after a restart, so showDialog compares it with its snapshot.
		minimizeByEscCheckBox.setMnemonic(KeyEvent.VK_S);
		minimizeByEscCheckBox.addItemListener(this);
		minimizeByEscCheckBox.setToolTipText("Eine Änderung an dieser Einstellung ist nach einem Neustart des Programms aktiv");
		keyBoardPanel = new JPanel(new MigLayout());
		keyBoardPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Tastatur"));
		keyBoardPanel.add(minimizeByEscCheckBox);
		useNativePrintDialogCheckBox = new JCheckBox("Druckdialog vom System verwenden", useNativePrintDialog);
		useNativePrintDialogCheckBox.setMnemonic(KeyEvent.VK_D);
		useNativePrintDialogCheckBox.addItemListener(this);
		useNativePrintDialogCheckBox.setToolTipText("Ermöglicht die Auswahl von Druckoptionen, die vom Druckertreiber zur Verfügung gestellt werden");
		useAlwaysDefaultPrinterCheckBox = new JCheckBox("Immer den Standarddrucker vorauswählen", useAlwaysDefaultPrinter);
		useAlwaysDefaultPrinterCheckBox.setMnemonic(KeyEvent.VK_T);
		useAlwaysDefaultPrinterCheckBox.addItemListener(this);
		useAlwaysDefaultPrinterCheckBox.setToolTipText("Im Druckdialog wird immer der Standarddrucker vom System vorselektiert");
		loadPrintersOnStartupCheckBox = new JCheckBox("Während dem Start von EVA Archiv Drucker vorladen", loadPrintersOnStartup);
		loadPrintersOnStartupCheckBox.setMnemonic(KeyEvent.VK_V);
		loadPrintersOnStartupCheckBox.addItemListener(this);
		printPanel = new JPanel(new MigLayout());
		printPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Drucken"));
		printPanel.add(useNativePrintDialogCheckBox, "wrap");
		printPanel.add(loadPrintersOnStartupCheckBox, "wrap");
		printPanel.add(useAlwaysDefaultPrinterCheckBox);
		// Starts from the session value in Globals, not from the preferences.
		fileExportCreateIndexOverallCheckBox = new JCheckBox("Index-Datei über alle Patient/innen hinweg erstellen", fileExportCreateIndexOverall);
		fileExportCreateIndexOverallCheckBox.addItemListener(this);
		fileExportCreateIndexOverallCheckBox.setMnemonic(KeyEvent.VK_I);
		fileExportPanel = new JPanel(new MigLayout());
		fileExportPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Dokumentexport"));
		fileExportPanel.add(fileExportCreateIndexOverallCheckBox, "wrap");
		consoleLoggingCheckBox = new JCheckBox("Programm-Log auf der Java-Konsole ausgeben", consoleLogging);
		consoleLoggingCheckBox.setMnemonic(KeyEvent.VK_K);
		consoleLoggingCheckBox.addItemListener(this);
		Hashtable<Integer, JComponent> maxMemoryLabelTable = new Hashtable<>();
		maxMemoryLabelTable.put(250, new JLabel("250"));
		maxMemoryLabelTable.put(500, new JLabel(Globals.fontSizeInPercent > 125? "" : "500"));
		maxMemoryLabelTable.put(750, new JLabel("750"));
		maxMemoryLabelTable.put(1000, new JLabel(Globals.fontSizeInPercent > 125? "" : "1000"));
		maxMemoryLabelTable.put(1250, new JLabel("1250"));
		// Bounds come from Constants; labels cover 250 to 1250 and snapping every 250 limits the
		// choice to those steps within the bounds.
		maxMemorySlider = new JSlider(0, Constants.MIN_MEMORY, Constants.MAX_MEMORY, ConfigurationSettings.maxMemory(null));
		maxMemorySlider.setMinorTickSpacing(250);
		maxMemorySlider.setMajorTickSpacing(250);
		maxMemorySlider.setPaintTicks(true);
		maxMemorySlider.setPaintLabels(true);
		maxMemorySlider.setSnapToTicks(true);
		maxMemorySlider.setLabelTable(maxMemoryLabelTable);
		maxMemorySlider.addChangeListener(this);
		maxMemoryLabel = new JLabel("Maximal verwendeter Arbeitsspeicher (MiB):");
		maxMemoryLabel.setDisplayedMnemonic(KeyEvent.VK_V);
		maxMemoryLabel.setLabelFor(maxMemorySlider);
		memoryPanel = new JPanel(new MigLayout());
		memoryPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Arbeitsspeicher"));
		memoryPanel.add(maxMemoryLabel, "wrap");
		memoryPanel.add(maxMemorySlider, "wrap");
		// The log levels offered come from Constants.LOG_LEVEL; the stored level is selected
		// before the listener is added.
		logLevelComboBox = new JComboBox<>(Constants.LOG_LEVEL);
		logLevelComboBox.setSelectedItem(logLevel);
		logLevelComboBox.addItemListener(this);
		logLevelComboBox.setMaximumRowCount(Constants.LOG_LEVEL.length);
		logLevelComboBox.setRenderer(new CommonComboBoxRenderer());
		logLevelLabel = new JLabel("Log-Level:");
		logLevelLabel.setLabelFor(logLevelComboBox);
		logLevelLabel.setDisplayedMnemonic(KeyEvent.VK_L);
		loggingPanel = new JPanel(new MigLayout());
		loggingPanel.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Logging"));
		loggingPanel.add(consoleLoggingCheckBox, "span, wrap");
		loggingPanel.add(logLevelLabel, "");
		loggingPanel.add(logLevelComboBox, "wrap");
		extendedTab = new JPanel(new MigLayout("", "[grow,fill]", ""));
		extendedTab.add(keyBoardPanel, "wrap");
		extendedTab.add(printPanel, "wrap");
		extendedTab.add(fileExportPanel, "wrap");
		extendedTab.add(memoryPanel, "wrap");
		extendedTab.add(loggingPanel);

		// buttons
		okButton = new JButton("OK", Icons.getLargeImageIcon("actions", "dialog-ok"));
		// OK, Apply and Cancel all go through actionPerformed.
		okButton.addActionListener(this);
		okButton.setMnemonic(KeyEvent.VK_O);
		applyButton = new JButton("Anwenden", Icons.getLargeImageIcon("actions", "dialog-ok-apply"));
		applyButton.addActionListener(this);
		applyButton.setMnemonic(KeyEvent.VK_W);
		// Apply starts disabled and is enabled only by the change check once a value differs from
		// the stored one.
		applyButton.setEnabled(false);
		cancelButton = new JButton("Abbrechen", Icons.getLargeImageIcon("actions", "dialog-cancel"));
		cancelButton.addActionListener(this);
		cancelButton.setMnemonic(KeyEvent.VK_C);
		// "nogrid" lays out the buttons in a row, "sg" gives them one size group, and "gap push"
		// on OK pushes the row to the right.
		buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
		buttonPanel.add(okButton, "sg,gap push");
		buttonPanel.add(applyButton, "sg");
		buttonPanel.add(cancelButton, "sg");
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab(" Allgemein ", Icons.getSmallImageIcon("categories", "preferences-other"), commonTab,
			"Allgemeine Einstellungen zu EVA Archiv");
		// Mnemonic indices follow the order in which the five tabs are added, 0 to 4.
		tabbedPane.setMnemonicAt(0, KeyEvent.VK_A);
		tabbedPane.addTab(" Anzeige ", Icons.getSmallImageIcon("apps", "preferences-system-windows"), viewTab,
			"Einstellungen zur Benutzeroberfläche und Dokumentenanzeige");
		tabbedPane.setMnemonicAt(1, KeyEvent.VK_Z);
		tabbedPane.addTab(" Netzwerk ", Icons.getSmallImageIcon("categories", "preferences-system-network"), networkTab,
			"Einstellungen zur Server-Netzwerkverbindung");
		tabbedPane.setMnemonicAt(2, KeyEvent.VK_N);
		tabbedPane.addTab(" Bildquelle ", Icons.getSmallImageIcon("devices", "scanner"), imageSourceTab,
			"Einstellungen zur Bildquelle");
		tabbedPane.setMnemonicAt(3, KeyEvent.VK_B);
		tabbedPane.addTab(" Erweitert ", Icons.getSmallImageIcon("categories", "applications-system"), extendedTab,
			"Erweiterte Einstellungen");
		tabbedPane.setMnemonicAt(4, KeyEvent.VK_E);
		// The size variant is set first, then updateComponentTreeUI refreshes the tab tree so it
		// takes effect.
		Icons.setContainerSizeVariant(tabbedPane);
		SwingUtilities.updateComponentTreeUI(tabbedPane);

		// settings dialog
		setTitle("EVA Archiv - Einstellungen");
		// Modality is what makes setVisible in showDialog block until the dialog is closed.
		setModal(true);
		setIconImages(Icons.getWindowIconImages());
		// Closing by the window frame disposes the dialog without going through exit, so no save
		// question is asked there.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		add(tabbedPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.PAGE_END);

		// add listeners
		getRootPane().setDefaultButton(okButton);
		getRootPane().setBorder(Constants.EMPTY_BORDER_5);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		getRootPane().getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit(true);
			}
		});

		// adjust the size of the dialog
		pack();
		// center the dialog
		setLocationRelativeTo(parent);
	}

	// get the values of the configuration settings
	private void getSettings() {
		// A non-numeric stored value leaves eio at 999 while EIO keeps the original string.
		EIO = ConfigurationSettings.EIO();
		try {
			eio = Integer.parseInt(EIO);
		} catch (NumberFormatException ignored) {}
		serverIp = ConfigurationSettings.serverIP();
		// The split limit of 4 keeps the index inside the four-element array. Example: "10.0.5"
		// gives three parts and the last octet stays 50; "1.2.3.4.5" gives "4.5" as the last part,
		// which fails to parse, so that octet stays 50 too.
		String[] serverIPStrings = serverIp.split("\\.", 4);
		for (int i = 0; i < serverIPStrings.length; i++) {
			try {
				serverIpFields[i] = Integer.parseInt(serverIPStrings[i]);
			} catch (NumberFormatException ignored) {}
		}
		serverPort1 = ConfigurationSettings.serverPort1();
		serverPort2 = ConfigurationSettings.serverPort2();
		connectTimeout = ConfigurationSettings.connectTimeout();
		maxConnectAttempts = ConfigurationSettings.maxConnectAttempts();
		logLevel = ConfigurationSettings.loglevel();
		// Several options are read straight from the preferences; the same keys and defaults
		// appear in setSettings and checkIfSettingsHasChanged and must stay identical there, or
		// Apply would be enabled with nothing changed.
		askBeforeShutdown = Constants.USER_PREFS.getBoolean("ask_before_shutdown", true);
		searchForUpdateOnStartup = Constants.USER_PREFS.getBoolean("search_for_updates_on_startup", true);
		loadPrintersOnStartup = ConfigurationSettingsPrint.loadPrintersOnStartup(null);
		useNativePrintDialog = ConfigurationSettingsPrint.useNativePrintDialog(null);
		useAlwaysDefaultPrinter = ConfigurationSettingsPrint.useAlwaysDefaultPrinter(null);
		// Taken from Globals because this option lives only for the session.
		fileExportCreateIndexOverall = Globals.fileExportCreateIndexOverall;
		showIsoManagementMessages = Constants.USER_PREFS.getBoolean("show_iso_management_messages", false);
		showSplashScreen = Constants.USER_PREFS.getBoolean("show_splash_screen", true);
		oneApplicationInstance = Constants.USER_PREFS.getBoolean("one_application_instance", true);
		consoleLogging = ConfigurationSettings.consoleLogging();
		askBeforeArchive = Constants.USER_PREFS.getBoolean("ask_before_archive", true);
		archiveOnlyAtMainPatient = Constants.USER_PREFS.getBoolean("archive_only_at_mainpatient", false);
		useAcronymInSearch = Constants.USER_PREFS.getBoolean("use_acronym_in_search", false);
		autoCallMainPatient = Constants.USER_PREFS.getBoolean("autocall_mainpatient", false);
		archiveOnlyAtPatient = Constants.USER_PREFS.getBoolean("archive_only_at_patient", false);
		mainWindowsSetFocusableWindowStateFalse = Constants.USER_PREFS.getBoolean("mainwindow_set_focusable_windowstate_false", false);
		// The chained assignment fills the working value and its restart snapshot with the same
		// stored value.
		useSerialPort = useSerialPortPrevious = ConfigurationSettings.useSerialPort(null);
		serialPort = serialPortPrevious = ConfigurationSettings.serialPort(null);
		serialSignalLine = serialSignalLinePrevious = ConfigurationSettings.serialSignalLine(null);
		triggerSignalHighToLow = triggerSignalHighToLowPrevious = ConfigurationSettings.triggerSignalHighToLow(null);
		useAlternativeJSerialComm = useAlternativeJSerialCommPrevious =
			ConfigurationSettings.useAlternativeJSerialComm(null);
		// Settings without a working field get only a snapshot; their current value is read from
		// the slider or check box.
		guiFontScalePercentPrevious = ConfigurationSettings.guiFontScalePercent(null);
		maxMemoryPrevious = ConfigurationSettings.maxMemory(null);
		maxDocumentCacheSizePrevious = ConfigurationSettings.maxDocumentCacheSize(null);
		useDocumentCachePrevious = ConfigurationSettings.useDocumentCache(null);
		minimizeByEscPrevious = ConfigurationSettings.minimizeByEsc(null);
		disableD3dPrevious = ConfigurationSettings.disableD3D(null);
		useUsernameForIdentification = useUsernameForIdentificationPrevious =
			ConfigurationSettings.useUsernameForIdentification(null);
	}

	// apply the values to the configuration settings
	private void setSettings() {
		// Apply is disabled first; it stays disabled until the next change event re-runs the
		// check.
		applyButton.setEnabled(false);
		// Network-relevant values are compared with the stored ones before they are overwritten
		// below; the timeout and attempt count are not part of this test.
		boolean restartNetworkRequired = false;
		if (!EIO.equals(ConfigurationSettings.EIO()) ||
			!serverIp.equals(ConfigurationSettings.serverIP()) ||
			serverPort1 != ConfigurationSettings.serverPort1() ||
			serverPort2 != ConfigurationSettings.serverPort2()) {
			restartNetworkRequired = true;
		}
		// These values go straight into the preferences under the same keys getSettings reads.
		Constants.USER_PREFS.put("eva_eio", EIO);
		Constants.USER_PREFS.put("server_ip", serverIp);
		Constants.USER_PREFS.putInt("server_port_1", serverPort1);
		Constants.USER_PREFS.putInt("server_port_2", serverPort2);
		Constants.USER_PREFS.putInt("connect_timeout", connectTimeout);
		Constants.USER_PREFS.putInt("max_connect_attempts", maxConnectAttempts);
		Constants.USER_PREFS.put("log_level", logLevel.getName());
		Constants.USER_PREFS.putBoolean("ask_before_shutdown", askBeforeShutdown);
		Constants.USER_PREFS.putBoolean("search_for_updates_on_startup", searchForUpdateOnStartup);
		// Kept only in Globals for the running session.
		Globals.fileExportCreateIndexOverall = fileExportCreateIndexOverall;
		ConfigurationSettingsPrint.loadPrintersOnStartup(this.loadPrintersOnStartup);
		ConfigurationSettingsPrint.useNativePrintDialog(this.useNativePrintDialog);
		ConfigurationSettingsPrint.useAlwaysDefaultPrinter(this.useAlwaysDefaultPrinter);
		Constants.USER_PREFS.putBoolean("show_iso_management_messages", showIsoManagementMessages);
		Constants.USER_PREFS.putBoolean("show_splash_screen", showSplashScreen);
		Constants.USER_PREFS.putBoolean("one_application_instance", oneApplicationInstance);
		Constants.USER_PREFS.putBoolean("console_logging", consoleLogging);
		Constants.USER_PREFS.putBoolean("ask_before_archive", askBeforeArchive);
		Constants.USER_PREFS.putBoolean("archive_only_at_mainpatient", archiveOnlyAtMainPatient);
		Constants.USER_PREFS.putBoolean("use_acronym_in_search", useAcronymInSearch);
		Constants.USER_PREFS.putBoolean("autocall_mainpatient", autoCallMainPatient);
		Constants.USER_PREFS.putBoolean("archive_only_at_patient", archiveOnlyAtPatient);
		Constants.USER_PREFS.putBoolean("mainwindow_set_focusable_windowstate_false", mainWindowsSetFocusableWindowStateFalse);
		Constants.USER_PREFS.putInt("imageimport_compression_quality", compressionQualitySlider.getValue());
		// The comparison runs before the new values are stored below; any change to the
		// Ghostscript switch or path resets the Ghostscript configuration state.
		if (useGhostscriptCheckBox.isSelected() != ConfigurationSettings.useGhostscript(null)
				|| !pathToGhostscriptTextField.getText().equals(ConfigurationSettings.pathToGhostscript(null))) {
			Ghostscript.setConfiguredToFalse();
		}
		// The path is stored only when it names an existing directory; otherwise the previous path
		// stays.
		if (new File(pathToGhostscriptTextField.getText()).isDirectory()) {
			ConfigurationSettings.pathToGhostscript(pathToGhostscriptTextField.getText());
		}
		// The question is asked only when caching was switched off and the measured cache is not
		// empty; answering yes clears it and measures the folder again, as the clear button does.
		if (!useDocumentCacheCheckBox.isSelected() && usedDocumentCacheBytes > 0) {
			if (JOptionPane.YES_OPTION == SimpleDialog.show(this, "Zwischenspeicher für Dokumente",
					"<html>Sie haben den Zwischenspeicher für Dokumente deaktiviert.<BR>Der Zwischenspeicher ist nicht leer. Jetzt leeren? </html>",
					JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null)) {
				Globals.clearDocumentCache();
				if (new File("cache").exists()) {
					usedDocumentCacheBytes = FileUtils.sizeOfDirectory(new File("cache"));
					usedDocumentCacheSizeLabel.setText("(z.Z. belegt: "+
						Misc.longBytesToString(usedDocumentCacheBytes) + ")");
				} else {
					usedDocumentCacheBytes = 0;
					usedDocumentCacheSizeLabel.setText("(Ordner nicht vorhanden)");
				}
			}
		}
		// The remaining settings are written through ConfigurationSettings setters, partly
		// straight from the components.
		ConfigurationSettings.useGhostscript(useGhostscriptCheckBox.isSelected());
		ConfigurationSettings.useRmiStreamCompression(useRmiStreamCompressionCheckBox.isSelected());
		ConfigurationSettings.pageViewDpi(pageViewDpiSlider.getValue());
		ConfigurationSettings.maxMemory(maxMemorySlider.getValue());
		ConfigurationSettings.useDocumentCache(useDocumentCacheCheckBox.isSelected());
		ConfigurationSettings.maxDocumentCacheSize(maxDocumentCacheSizeSlider.getValue());
		ConfigurationSettings.guiFontScalePercent(guiFontScaleSlider.getValue());
		ConfigurationSettings.minimizeByEsc(minimizeByEscCheckBox.isSelected());
		ConfigurationSettings.postboxAutoMarkRead(postboxAutoMarkReadCheckBox.isSelected());
		ConfigurationSettings.useSerialPort(this.useSerialPort);
		ConfigurationSettings.serialPort(serialPort);
		ConfigurationSettings.serialSignalLine(serialSignalLine);
		ConfigurationSettings.triggerSignalHighToLow(this.triggerSignalHighToLow);
		ConfigurationSettings.useAlternativeJSerialComm(this.useAlternativeJSerialComm);
		ConfigurationSettings.disableD3D(disableD3dCheckBox.isSelected());
		ConfigurationSettings.overlayPatientInfo(overlayPatientInfoCheckBox.isSelected());
		ConfigurationSettings.useUsernameForIdentification(useUsernameForIdentificationCheckBox.isSelected());
		// synchronize settings before starting the network
		ConfigurationSettings.syncSettings();
		// Runtime values in Globals are updated so the running program uses them without a
		// restart.
		Globals.consoleLogging = consoleLogging;
		Globals.useGhostscript = Ghostscript.useGhostscript();
		Globals.connectTimeout = connectTimeout;
		Globals.maxConnectAttempts = maxConnectAttempts;
		// The network is restarted only when an address value changed and a connection existed;
		// order: stop the event thread, publish the new values, send SHUTDOWN on the old
		// connection, start the network, report the result in the tray, update the share label,
		// start a new event thread.
		if (restartNetworkRequired && Globals.serverConnect != null) {
			if (Globals.dbEventThread != null) {
				Globals.dbEventThread.interrupt();
			}
			Globals.EIO = EIO;
			Globals.serverIP = serverIp;
			Globals.serverPort1 = serverPort1;
			Globals.serverPort2 = serverPort2;
			Constants.LOGGER.info("Das Netzwerk wird neu gestartet ...");
			Globals.serverConnect.sendRequest(null, Constants.CLI_REQUEST.GET_SRV_INFO, "SHUTDOWN");
			Globals.startNetwork();
			// The tray message reports whether the new server could be reached.
			if (!Globals.serverIsOnline) {
				Globals.sysTrayDisplayMessage("Es konnte keine Verbindung zum EVA Server " +
						Globals.serverIP + " hergestellt werden!", TrayIcon.MessageType.ERROR);
			} else {
				Globals.sysTrayDisplayMessage("Verbindung zum EVA Server " +
						Globals.serverIP + " hergestellt.", TrayIcon.MessageType.INFO);
			}
			EvaArchiv.serverShareLabel.setText(Globals.serverShareDir.getPath());
			Globals.dbEventThread = new DBEventThread();
			Globals.dbEventThread.start();
		}
		// The log level is applied to the logger when one exists; otherwise it is only stored.
		if (Globals.myLogger != null) {
			Globals.myLogger.setLevel(logLevel);
		}
	}

	// enable Apply button if any settings has changed
	private void checkIfSettingsHasChanged() {
		// Every working value and component state is compared with its stored counterpart, using
		// the same preference keys and defaults as getSettings. Example: ticking a check box and
		// unticking it again restores equality, so Apply is disabled again.
		if (EIO.equals(ConfigurationSettings.EIO()) &&
			serverIp.equals(ConfigurationSettings.serverIP()) &&
			serverPort1 == ConfigurationSettings.serverPort1() &&
			serverPort2 == ConfigurationSettings.serverPort2() &&
			connectTimeout == ConfigurationSettings.connectTimeout() &&
			maxConnectAttempts == ConfigurationSettings.maxConnectAttempts() &&
			logLevel == ConfigurationSettings.loglevel() &&
			askBeforeShutdown == Constants.USER_PREFS.getBoolean("ask_before_shutdown", true) &&
			searchForUpdateOnStartup == Constants.USER_PREFS.getBoolean("search_for_updates_on_startup", true) &&
			loadPrintersOnStartup == ConfigurationSettingsPrint.loadPrintersOnStartup(null) &&
			useNativePrintDialog == ConfigurationSettingsPrint.useNativePrintDialog(null) &&
			useAlwaysDefaultPrinter == ConfigurationSettingsPrint.useAlwaysDefaultPrinter(null) &&
			fileExportCreateIndexOverall == Globals.fileExportCreateIndexOverall &&
			showIsoManagementMessages == Constants.USER_PREFS.getBoolean("show_iso_management_messages", false) &&
			showSplashScreen == Constants.USER_PREFS.getBoolean("show_splash_screen", true) &&
			oneApplicationInstance == Constants.USER_PREFS.getBoolean("one_application_instance", true) &&
			consoleLogging == ConfigurationSettings.consoleLogging() &&
			askBeforeArchive == Constants.USER_PREFS.getBoolean("ask_before_archive", true) &&
			archiveOnlyAtMainPatient == Constants.USER_PREFS.getBoolean("archive_only_at_mainpatient", false) &&
			useAcronymInSearch == Constants.USER_PREFS.getBoolean("use_acronym_in_search", false) &&
			autoCallMainPatient == Constants.USER_PREFS.getBoolean("autocall_mainpatient", false) &&
			archiveOnlyAtPatient == Constants.USER_PREFS.getBoolean("archive_only_at_patient", false) &&
			mainWindowsSetFocusableWindowStateFalse == Constants.USER_PREFS.getBoolean("mainwindow_set_focusable_windowstate_false", false) &&
			compressionQualitySlider.getValue() == Constants.USER_PREFS.getInt("imageimport_compression_quality", 90) &&
			useGhostscriptCheckBox.isSelected() == ConfigurationSettings.useGhostscript(null) &&
			pathToGhostscriptTextField.getText().equals(ConfigurationSettings.pathToGhostscript(null)) &&
			useRmiStreamCompressionCheckBox.isSelected() == ConfigurationSettings.useRmiStreamCompression(null) &&
			pageViewDpiSlider.getValue() == ConfigurationSettings.pageViewDpi(null) &&
			maxMemorySlider.getValue() == ConfigurationSettings.maxMemory(null) &&
			useDocumentCacheCheckBox.isSelected() == ConfigurationSettings.useDocumentCache(null) &&
			maxDocumentCacheSizeSlider.getValue() == ConfigurationSettings.maxDocumentCacheSize(null) &&
			guiFontScaleSlider.getValue() == ConfigurationSettings.guiFontScalePercent(null) &&
			postboxAutoMarkReadCheckBox.isSelected() == ConfigurationSettings.postboxAutoMarkRead(null) &&
			minimizeByEscCheckBox.isSelected() == ConfigurationSettings.minimizeByEsc(null) &&
			useSerialPort == ConfigurationSettings.useSerialPort(null) &&
			serialPort == ConfigurationSettings.serialPort(null) &&
			serialSignalLine == ConfigurationSettings.serialSignalLine(null) &&
			triggerSignalHighToLow == ConfigurationSettings.triggerSignalHighToLow(null) &&
			useAlternativeJSerialComm == ConfigurationSettings.useAlternativeJSerialComm(null) &&
			disableD3dCheckBox.isSelected() == ConfigurationSettings.disableD3D(null) &&
			overlayPatientInfoCheckBox.isSelected() == ConfigurationSettings.overlayPatientInfo(null) &&
			useUsernameForIdentificationCheckBox.isSelected() == ConfigurationSettings.useUsernameForIdentification(null)
			) {
			applyButton.setEnabled(false);
		} else {
			applyButton.setEnabled(true);
		}
	}

	// exit the dialog
	private void exit(boolean exitWithCancel) {
		// Without pending changes the dialog closes at once. With changes, OK saves directly
		// (option stays 0); Cancel or ESC asks, where 0 and 1 match JOptionPane's YES_OPTION and
		// NO_OPTION: yes saves, no discards, and any other answer, such as cancel, returns and
		// leaves the dialog open.
		if (applyButton.isEnabled()) {
			int option = 0; // YES_OPTION is default
			if (exitWithCancel) {
				// ask for exit confirmation
				option = SimpleDialog.show(this, "Bestätigung erforderlich", "Die Einstellungen wurden geändert." +
						"\nSollen die Änderungen gespeichert werden?",
						JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
			}
			if (option == 0) {
				setSettings();
			} else if (option == 1) {
				// nothing to do
			} else {
				// cancel option was pressed
				return;
			}
		}
		// Disposing ends the modal wait in showDialog, which then checks whether a restart is
		// required.
		dispose();
	}

}
