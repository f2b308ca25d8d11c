/*
 * Provides the image import side panel. The user picks one of four capture interfaces: Morena,
 * mmsc, Falcon or webcam. A background GetSourceListThread fills the source combo box, and
 * AcquireAction starts an interface-specific SwingWorker whose property-change messages drive the
 * status bar and the control states, while the import image viewer receives the images. saveImage
 * writes the acquired pages as one TIFF into a directory, and on Windows an optional serial signal
 * line can trigger acquisition as if the button were pressed. The host calls enablePanel,
 * suspendPanel and disablePanel to activate, pause and close the panel.
 */
package de.dalredor.evaarchiv.gui;

import static de.dalredor.evaarchiv.Constants.COLOR_GREEN;
import static de.dalredor.evaarchiv.Constants.COLOR_GREY;
import static de.dalredor.evaarchiv.Constants.COLOR_RED;
import static de.dalredor.evaarchiv.Constants.COLOR_YELLOW;
import static de.dalredor.evaarchiv.Constants.EMPTY_BORDER_5;
import static de.dalredor.evaarchiv.Constants.LOGGER;
import static de.dalredor.evaarchiv.Constants.OS_NAME;
import static de.dalredor.evaarchiv.Constants.SERIAL_SIGNAL_LINE;
import static de.dalredor.evaarchiv.Constants.SW_EXECUTOR;
import static de.dalredor.evaarchiv.Constants.USER_PREFS;
import static de.dalredor.evaarchiv.Constants.USER_PREFS_FALCON;
import static de.dalredor.evaarchiv.util.Icons.getImageIcon;
import static de.dalredor.evaarchiv.util.Icons.getLargeImageIcon;
import static de.dalredor.evaarchiv.util.Icons.getSmallImageIcon;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.fazecast.jSerialComm.SerialPortDataListener;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamPanel;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.falcon.Falcon;
import de.dalredor.evaarchiv.threads.FalconAcquireThread;
import de.dalredor.evaarchiv.threads.MmscAcquireThread;
import de.dalredor.evaarchiv.threads.MorenaAcquireThread;
import de.dalredor.evaarchiv.threads.WebcamAcquireThread;
import de.dalredor.evaarchiv.util.CommonComboBoxRenderer;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Sound;
import de.dalredor.evaarchiv.viewer.MemImage;
import de.dalredor.evaarchiv.viewer.MemImages;

import gnu.io.CommPortIdentifier;
import gnu.io.RXTXPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TooManyListenersException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerIOException;

/**
 * Worker references, the webcam objects and the source list are shared between the panel methods
 * and the inner classes. The doInBackground methods of the workers also read radio button states
 * from their background threads.
 */
@SuppressWarnings("serial")
public class ImageImportPanel extends JPanel
{

	/**
	 * Set from the serial setup worker's background thread once a listener is attached, and
	 * cleared in exit(). It keeps initSerialPort from opening the port again each time the panel
	 * is re-enabled.
	 */
	private volatile boolean serialPortIsInitialized;

	/**
	 * Assigned only in the RXTX worker's done() on the event thread. The serial listener returns
	 * early while this is still null, so signals arriving between opening the port and done() are
	 * ignored.
	 */
	private volatile SerialPort serialPortGnuIo;

	/**
	 * Assigned in the jSerialComm worker's done(). As with the RXTX port, events are ignored until
	 * it is set.
	 */
	private volatile com.fazecast.jSerialComm.SerialPort serialPortJSerial;

	/**
	 * Creates new form ImageImportPanel
	 */
	public ImageImportPanel()
	{
		initComponents();
	}

	/**
	 * Opens the serial port at most once and queries sources only when the list is empty. The save
	 * action and the archive action follow whether the import viewer holds any pages. The webcam
	 * live frame is created on first use and re-shown on later calls.
	 */
	public void enablePanel()
	{
		initSerialPort();
		getSourceList();
		requestFocusInWindow();
		setVisible(true);
		enableAcquireAction(true);
		saveImageAction.setEnabled(EvaArchiv.importImageViewer.getPages() > 0);
		EvaArchiv.archivePanel.archiveAction.setEnabled(EvaArchiv.importImageViewer.getPages() > 0);
		// The Falcon live window is kept above other windows only while this panel is active;
		// suspendPanel turns that off again.
		if (falcon != null)
			falcon.setLiveFrameAlwayOnTop(true);
		if (webcamInterfaceRadioButton.isSelected() && showLiveVideoCheckBox.isSelected())
			if (webcamLiveFrame == null)
				webcamLiveFrame = new WebcamLiveFrame();
			else
				webcamLiveFrame.enableFrame();
	}

	/**
	 * Cancels every still-running worker with interruption and drops its reference, so the next
	 * start creates a fresh worker. It then hides live video, while leaving the source list and
	 * the serial port as they are.
	 */
	public void suspendPanel()
	{
		if (getSourceListThread != null && !getSourceListThread.isDone())
		{
			getSourceListThread.cancel(true);
			getSourceListThread = null;
		}
		if (morenaAcquireThread != null && !morenaAcquireThread.isDone())
		{
			morenaAcquireThread.cancel(true);
			morenaAcquireThread = null;
		}
		if (mmscAcquireThread != null && !mmscAcquireThread.isDone())
		{
			mmscAcquireThread.cancel(true);
			mmscAcquireThread = null;
		}
		if (falconAcquireThread != null && !falconAcquireThread.isDone())
		{
			falconAcquireThread.cancel(true);
			falconAcquireThread = null;
		}
		if (webcamAcquireThread != null && !webcamAcquireThread.isDone())
		{
			webcamAcquireThread.cancel(true);
			webcamAcquireThread = null;
		}
		if (falcon != null)
		{
			falcon.setLiveFrameAlwayOnTop(false);
			requestFocusInWindow();
		}
		if (webcamLiveFrame != null)
		{
			webcamLiveFrame.disableFrame();
			requestFocusInWindow();
		}
		enableAcquireAction(false);
	}

	/**
	 * Workers are cancelled in every case, but the result is false when the user cancels a prompt
	 * in exit(), in which case the caller should keep the panel.
	 */
	public boolean disablePanel()
	{
		suspendPanel();
		return exit();
	}

	public void enableAcquireAction(boolean enable)
	{
		acquireAction.setEnabled(enable);
	}

	/**
	 * Focus moves to the postbox button only on the transition from disabled to enabled, so
	 * repeated enable calls do not move the focus again.
	 */
	public void enableSaveImageAction(boolean enable)
	{
		if (!saveImageAction.isEnabled() && enable)
			postboxButton.requestFocusInWindow();
		saveImageAction.setEnabled(enable);
	}

	/**
	 * Writes the viewer's pages as one TIFF into dir and returns the file, or null when no name
	 * could be prepared or the dialog wrote nothing. With saveOnlySelected and at least one
	 * selected page, only flagged pages are written and then removed; otherwise all pages are
	 * written and all are cleared. Acquisition stays disabled meanwhile.
	 */
	public File saveImage(Component parentComponent, String dir, boolean saveOnlySelected)
	{
		enableAcquireAction(false); // Deaktiviert die Aktion
		String compressionType = (String) compressionComboBox.getSelectedItem();
		// The preference holds a percentage; the default 90 becomes 0.9f.
		float compressionQuality = (float) (USER_PREFS.getInt("imageimport_compression_quality", 90) / 100.0);
		// An empty dir gives a file name relative to the working directory.
		if (!dir.isEmpty())
			dir += '/';
		MemImages memImages = EvaArchiv.importImageViewer.getImages();
		List<BufferedImage> images = new ArrayList<>();
		List<Integer> selectedPageList = EvaArchiv.importImageViewer.getSelectedPageList();
		// A page is taken when all pages are wanted, when nothing is selected, or when it is
		// marked selected. So with no selection even saveOnlySelected writes every page.
		for (MemImage memImage : memImages.getMemImages())
			if (!saveOnlySelected || selectedPageList.isEmpty() || memImage.isSelected())
				images.add(memImage.getImage());
		int sender = EvaArchiv.archivePanel.getSelectedSenderDbIndex();
		int docType = EvaArchiv.archivePanel.getSelectedDocTypeDbIndex();
		// The document date enters the name as eight digits in yyyyMMdd order, which sorts
		// chronologically.
		String docDate = new SimpleDateFormat("yyyyMMdd").format(EvaArchiv.archivePanel.getSelectedDocDate());
		String description = EvaArchiv.archivePanel.getSelectedDescription();
		// In Dateinamen unzulaessige Zeichen ersetzen
		description = description.replace("/", "-").replace(":", "-").replace("?", "-").replace("*", "-").replace("|", "-").replace("<", "-")
		.replace(">", "-").replace("\\", "-").replace("\"", "-").replace("^", "-").replaceAll("\\p{Cntrl}", "");
		// Keeps only the first 200 characters of the cleaned description; shorter text is used
		// unchanged.
		if (description.length() > 200)
			description = description.substring(0, 200);
		File file;
		// The counter suffix runs from 00 to 99 with two-digit zero padding: 5 becomes #05, and 42
		// stays #42.
		int i = 0;
		do
		{
			// Name parts, joined by underscores: uci without its first two characters, patient
			// number, sender index, document type index, date, and description. Then follows
			// #nn.tif.
			file = new File(dir + Globals.patient.uci.substring(2) + "_" + Globals.patient.nummer + "_" + sender + "_" + docType + "_" + docDate
					+ "_" + description + "#" + (i < 10 ? "0" : "") + i + ".tif");
		}
		while (file.exists() && ++i < 100);
		// A file that exists here means all 100 names were taken, so #99 is deleted to make room.
		// If the deletion fails, the save is abandoned with acquisition re-enabled.
		if (file.exists() && !file.delete())
		{
			enableAcquireAction(true);
			return null;
		}
		SaveImageFileDialog saveImageFileDialog = new SaveImageFileDialog(parentComponent);
		file = saveImageFileDialog.saveFile(file, images, compressionType, compressionQuality);
		// Pages leave the viewer only after a successful write, so a failed or cancelled save
		// keeps them for another attempt.
		if (file != null)
		{
			saveImageAction.setEnabled(false);
			if (saveOnlySelected && !selectedPageList.isEmpty())
				EvaArchiv.importImageViewer.deleteImagesWithFlag();
			else
				EvaArchiv.importImageViewer.deleteAllImages();
		}
		enableAcquireAction(true); // Aktiviert die Aktion
		return file;
	}

	/**
	 * System.nanoTime of the last accepted jSerialComm trigger, used to drop further triggers that
	 * follow within half a second.
	 */
	private volatile long lastSerialPortTrigger = 0L;

	/**
	 * Extra view sizes registered with each webcam this panel opens. The settings dialog offers
	 * exactly this list in this order, and a stored resolution outside it shows no selection
	 * there.
	 */
	private final Dimension[] customResolutions =
	{
		new Dimension(1920, 1080),
		new Dimension(1440, 1080), // 4:3
		new Dimension(1600, 896), // 50:28
		// ab 720p
		new Dimension(1280, 720),
		new Dimension(1024, 576),
		new Dimension(960, 540),
		new Dimension(800, 448),
		new Dimension(640, 360),
		// ab 480p
		new Dimension(800, 600), // 4:3
		new Dimension(768, 576), // 4:3
		new Dimension(640, 480), // 4:3
	};

	private Falcon falcon;

	private Webcam webcam;

	private WebcamPanel webcamPanel;

	private WebcamLiveFrame webcamLiveFrame;

	/**
	 * Requested webcam resolution, restored from the webcam_resolution preference in
	 * initComponents and changed by the settings dialog.
	 */
	private Dimension webcamViewSize = new Dimension(1024, 576);

	private final String importName = "Bildimport";

	/**
	 * Names published by the last source query. An empty list makes getSourceList query again, so
	 * callers clear it to force a refresh; constructing GetSourceListThread replaces the list
	 * object.
	 */
	private List<String> sourceList = new ArrayList<>();

	/**
	 * At most one worker of each kind is tracked. A still-running one is cancelled before a
	 * replacement starts, or when the panel is suspended.
	 */
	private GetSourceListThread getSourceListThread;

	private MorenaAcquireThread morenaAcquireThread;

	private MmscAcquireThread mmscAcquireThread;

	private FalconAcquireThread falconAcquireThread;

	private WebcamAcquireThread webcamAcquireThread;

	/**
	 * One listener shared by all acquire workers; it turns their progress messages into status
	 * text and control states.
	 */
	private final AcquireThreadMessageListener acquireThreadMessageListener = new AcquireThreadMessageListener();

	private final SourceComboBoxItemListener sourceComboBoxItemListener = new SourceComboBoxItemListener();

	private final Action saveImageAction = new SaveImageAction();

	private final Action sourceListRefreshAction = new SourceListRefreshAction();

	private final Action acquireAction = new AcquireAction();

	private final Action selectMorenaInterfaceAction = new SelectMorenaInterfaceAction();

	private final Action selectMmscInterfaceAction = new SelectMmscInterfaceAction();

	private final Action selectFalconInterfaceAction = new SelectFalconInterfaceAction();

	private final Action selectWebcamInterfaceAction = new SelectWebcamInterfaceAction();

	private final Action videoSettingsAction = new VideoSettingsAction();

	private final Action cancelAcquireAction = new CancelAcquireAction();

	private final JLabel importNameLabel = new JLabel(importName);

	private final JLabel interfaceNameLabel = new JLabel("Schnittstelle:");

	private final JLabel sourceLabel = new JLabel("Bildquelle:");

	private final JLabel compressionLabel = new JLabel("TIFF-Komprimierung:");

	private final JRadioButton morenaInterfaceRadioButton = new JRadioButton(selectMorenaInterfaceAction);

	private final JRadioButton mmscInterfaceRadioButton = new JRadioButton(selectMmscInterfaceAction);

	private final JRadioButton falconInterfaceRadioButton = new JRadioButton(selectFalconInterfaceAction);

	private final JRadioButton webcamInterfaceRadioButton = new JRadioButton(selectWebcamInterfaceAction);

	private final ButtonGroup interfaceButtonGroup = new ButtonGroup();

	private final JComboBox<String> sourceComboBox = new JComboBox<>();

	private final JComboBox<String> compressionComboBox = new JComboBox<>();

	private final JCheckBox interfaceDialogCheckBox = new JCheckBox("Twain-Dialog anzeigen",
			USER_PREFS.getBoolean("imageimport_showTwainDialog", false));

	private final JCheckBox showLiveVideoCheckBox = new JCheckBox("Live-Bild", false);

	/**
	 * True while a source query runs and until its done() has rewritten the checkbox. This keeps
	 * the checkbox listener from storing preferences or starting another query because of
	 * programmatic changes.
	 */
	private volatile boolean liveVideoCeckBoxIsAdjusting;

	private final JButton videoSettingsButton = new JButton(videoSettingsAction);

	private final JButton sourceListRefreshButton = new JButton(sourceListRefreshAction);

	private final JButton acquireButton = new JButton(acquireAction);

	private final JButton postboxButton = new JButton(saveImageAction);

	private final JToolBar deviceInfoToolBar = new JToolBar();

	private final StatusBar statusBar = new StatusBar();

	/**
	 * Builds the controls and restores the interface, resolution, live-video and compression
	 * choices from the preferences. Everything is laid out in one MigLayout column.
	 */
	private void initComponents()
	{
		importNameLabel.setFont(new Font("Dialog", Font.BOLD, importNameLabel.getFont().getSize()));

		webcamInterfaceRadioButton.setSelected(USER_PREFS.getBoolean("use_webcam_interface", false));
		webcamInterfaceRadioButton.setMnemonic(KeyEvent.VK_4);
		webcamInterfaceRadioButton.setToolTipText("ALT+4");
		falconInterfaceRadioButton.setSelected(USER_PREFS.getBoolean("use_falcon_interface", false));
		falconInterfaceRadioButton.setMnemonic(KeyEvent.VK_3);
		falconInterfaceRadioButton.setToolTipText("ALT+3");
		mmscInterfaceRadioButton.setSelected(USER_PREFS.getBoolean("use_mmsc_interface", false));
		mmscInterfaceRadioButton.setMnemonic(KeyEvent.VK_2);
		mmscInterfaceRadioButton.setToolTipText("ALT+2");
		morenaInterfaceRadioButton.setSelected(USER_PREFS.getBoolean("use_morena_interface", false));
		morenaInterfaceRadioButton.setMnemonic(KeyEvent.VK_1);
		morenaInterfaceRadioButton.setToolTipText("ALT+1");
		// Without any stored interface choice Morena is selected, so one interface is on at
		// startup.
		if (!(webcamInterfaceRadioButton.isSelected() || falconInterfaceRadioButton.isSelected() || mmscInterfaceRadioButton.isSelected()
				|| morenaInterfaceRadioButton.isSelected()))
			morenaInterfaceRadioButton.setSelected(true);

		// A stored value such as 1280x720 gives width 1280 and height 720. A part that is not a
		// number leaves the 1024x576 default for that part and any after it.
		int width = 1024, height = 576;
		String resolution[] = USER_PREFS.get("webcam_resolution", "1024x576").split("x");
		if (resolution.length > 0)
		{
			try
			{
				width = Integer.parseInt(resolution[0]);
				height = Integer.parseInt(resolution[1]);
			}
			catch (NumberFormatException e1)
			{
			}
		}
		webcamViewSize = new Dimension(width, height);

		videoSettingsAction.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
		// Live video applies only to Falcon and webcam, each with its own stored preference. For
		// the scanner interfaces the box is cleared and disabled.
		showLiveVideoCheckBox.setSelected(falconInterfaceRadioButton.isSelected() ? USER_PREFS_FALCON.getBoolean("show_live_video", false)
				: (webcamInterfaceRadioButton.isSelected() ? USER_PREFS.getBoolean("webcam_show_live_video", false) : false));
		showLiveVideoCheckBox.setMnemonic(KeyEvent.VK_V);
		showLiveVideoCheckBox.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
		showLiveVideoCheckBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Ignores changes made while GetSourceListThread restores the box.
				if (liveVideoCeckBoxIsAdjusting)
					return;
				if (falconInterfaceRadioButton.isSelected())
				{
					// For Falcon the new choice takes effect through a fresh source query;
					// getSourceList releases the board first, and the query's done() initialises
					// it again.
					USER_PREFS_FALCON.putBoolean("show_live_video", showLiveVideoCheckBox.isSelected());
					sourceList.clear();
					getSourceList(); // ruft ueber den GetSourceListThread getFalconSources() auf
				}
				else if (webcamInterfaceRadioButton.isSelected())
				{
					// For the webcam the live frame is shown or hidden directly, without a new
					// query.
					USER_PREFS.putBoolean("webcam_show_live_video", showLiveVideoCheckBox.isSelected());
					if (showLiveVideoCheckBox.isSelected())
					{
						if (webcamLiveFrame == null)
							webcamLiveFrame = new WebcamLiveFrame();
						else
							webcamLiveFrame.enableFrame();
					}
					else if (webcamLiveFrame != null)
						webcamLiveFrame.disableFrame();
				}
			}
		});

		Icons.setComponentSizeVariant(showLiveVideoCheckBox);
		Icons.setComponentSizeVariant(morenaInterfaceRadioButton);
		Icons.setComponentSizeVariant(mmscInterfaceRadioButton);
		Icons.setComponentSizeVariant(falconInterfaceRadioButton);
		Icons.setComponentSizeVariant(webcamInterfaceRadioButton);

		interfaceButtonGroup.add(morenaInterfaceRadioButton);
		interfaceButtonGroup.add(mmscInterfaceRadioButton);
		interfaceButtonGroup.add(falconInterfaceRadioButton);
		interfaceButtonGroup.add(webcamInterfaceRadioButton);

		sourceLabel.setDisplayedMnemonic(KeyEvent.VK_Q);
		sourceLabel.setLabelFor(sourceComboBox);
		sourceLabel.setIcon(getLargeImageIcon("devices", "scanner"));

		sourceComboBox.setEnabled(false);
		sourceComboBox.setRenderer(new CommonComboBoxRenderer());
		sourceComboBox.setToolTipText("Verfügbare Quellen der ausgewählten Schnittstelle");
		sourceComboBox.setMaximumRowCount(10);

		deviceInfoToolBar.setFloatable(false);
		deviceInfoToolBar.add(cancelAcquireAction);

		compressionLabel.setDisplayedMnemonic(KeyEvent.VK_F);
		compressionLabel.setLabelFor(compressionComboBox);

		compressionComboBox.setRenderer(new CommonComboBoxRenderer());
		compressionComboBox.setToolTipText("Verfügbare Komprimierungstypen für das Bildformat TIFF");
		compressionComboBox.setMaximumRowCount(10);
		compressionComboBox.addItem("Keine");
		// Chooses the TIFF writer whose compression types are offered. It takes the first one
		// whose description starts with the given prefix, otherwise the last one the iterator
		// returned, and null when no TIFF writer is registered.
		ImageWriter imageWriter = null;
		for (Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("TIF"); it.hasNext();)
		{
			imageWriter = it.next();
			if (imageWriter.toString().startsWith("com.twelvemonkeys.imageio.")) // Twelvemonkeys ImageIO lib
				break;
		}
		if (imageWriter != null)
		{
			try
			{
				// getCompressionTypes throws UnsupportedOperationException for writers without
				// compression support; that case is only logged.
				String asString[] = imageWriter.getDefaultWriteParam().getCompressionTypes();
				if (asString != null)
				{
					for (String ct : asString)
						if ((ct != null) && (!ct.equalsIgnoreCase("none")) && (!ct.equalsIgnoreCase("exif jpeg")))
							compressionComboBox.addItem(ct);
				}
			}
			catch (UnsupportedOperationException e1)
			{
				LOGGER.log(Level.CONFIG, "Der TIFF-Writer '" + imageWriter + "' unterstützt keine Kompression");
			}
			imageWriter.dispose();
		}
		// With only 'Keine' present the box is disabled. The stored choice, LZW by default, is
		// selected only if it is among the items.
		compressionComboBox.setEnabled(compressionComboBox.getItemCount() > 1);
		compressionComboBox.setSelectedItem((USER_PREFS.get("imageimport_compression", "LZW")));

		interfaceDialogCheckBox.setMnemonic(KeyEvent.VK_W);
		interfaceDialogCheckBox.setEnabled(false);
		Icons.setComponentSizeVariant(interfaceDialogCheckBox);

		// Rows from top to bottom: title and interface label, interface buttons, live video with
		// settings, source label with refresh, source list, status with cancel, acquire button
		// with the TWAIN dialog option, postbox button, and compression.
		setLayout(new MigLayout());
		add(importNameLabel, "split 2");
		add(interfaceNameLabel, "gap para, wrap");
		add(morenaInterfaceRadioButton, "split 4");
		add(mmscInterfaceRadioButton, "gap para");
		add(falconInterfaceRadioButton, "gap para");
		add(webcamInterfaceRadioButton, "gap para, wrap");
		add(new JSeparator(), "growx, wrap");
		add(showLiveVideoCheckBox, "split 2");
		add(videoSettingsButton, "gapleft push, wrap 5");
		add(new JSeparator(), "growx, wrap 5");
		add(sourceLabel, "split 2");
		add(sourceListRefreshButton, "gapleft push, wrap");
		add(sourceComboBox, "growx, wrap 5");
		add(statusBar, "split 2, growx");
		add(deviceInfoToolBar, "wrap 5");
		add(new JSeparator(), "growx, wrap 5");
		add(acquireButton, "growx, wrap 5");
		add(interfaceDialogCheckBox, "wrap 5");
		add(new JSeparator(), "growx, wrap 5");
		add(postboxButton, "growx, wrap 5");
		add(compressionLabel, "split 2");
		add(compressionComboBox, "growx, wrap");

		Icons.setContainerSizeVariant(this);
		SwingUtilities.updateComponentTreeUI(this);
	}

	/**
	 * Records the selected interface; each interface action calls this before its new source
	 * query.
	 */
	private void setPrefs()
	{
		USER_PREFS.putBoolean("use_morena_interface", morenaInterfaceRadioButton.isSelected());
		USER_PREFS.putBoolean("use_mmsc_interface", mmscInterfaceRadioButton.isSelected());
		USER_PREFS.putBoolean("use_falcon_interface", falconInterfaceRadioButton.isSelected());
		USER_PREFS.putBoolean("use_webcam_interface", webcamInterfaceRadioButton.isSelected());
	}

	/**
	 * Starts a query only when the list is empty, cancelling one that is still running. The Falcon
	 * board, the live frame and the held webcam are released before the worker starts, so the
	 * query begins from released devices.
	 */
	private void getSourceList()
	{
		if (!sourceList.isEmpty())
			return;
		if (getSourceListThread != null && !getSourceListThread.isDone())
		{
			getSourceListThread.cancel(true);
			getSourceListThread = null;
		}
		statusBar.updateStatus(new Status(true, "Schnittstelle wird abgefragt...", COLOR_YELLOW));
		// Constructing the worker already disables the controls and empties the combo box on this
		// thread.
		getSourceListThread = new GetSourceListThread();
		if (falcon != null)
			falcon.exitBoard();
		if (webcamLiveFrame != null)
			webcamLiveFrame.disableFrame();
		if (webcam != null)
		{
			webcam.close();
			webcam = null;
		}
		SW_EXECUTOR.execute(getSourceListThread);
	}

	/**
	 * Opens the configured serial port in the background, only on Windows and only when enabled in
	 * the configuration. The configuration chooses between RXTX and jSerialComm, and each variant
	 * attaches a listener that fires acquireAction on the event thread when the configured signal
	 * line changes.
	 */
	private void initSerialPort()
	{
		if (serialPortIsInitialized)
			return;

		if (!OS_NAME.toUpperCase().contains("WINDOWS"))
			return;

		if (!ConfigurationSettings.useSerialPort(null))
			return;

		String spconfig = ConfigurationSettings.serialPort(null).toString();

		if (!ConfigurationSettings.useAlternativeJSerialComm(null)) // RXTX lib
		{
			new SwingWorker<SerialPort, Void>() // RXTX lib
			{
				@Override
				public SerialPort doInBackground() throws Exception
				{
					CommPortIdentifier commPortIdentifier = CommPortIdentifier.getPortIdentifier(spconfig);
					if (commPortIdentifier != null && !commPortIdentifier.isCurrentlyOwned()
							&& commPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL)
					{
						LOGGER.log(Level.CONFIG, "Die serielle Schnittstelle wird geöffnet:", new Object[]
						{ commPortIdentifier.getName() });
						// Opens with this class's simple name as owner and a 3000 ms timeout.
						RXTXPort rxTxPort = commPortIdentifier.open(ImageImportPanel.class.getSimpleName(), 3000);
						// Only the configured line raises notifications; the other three are
						// switched off.
						Constants.SERIAL_SIGNAL_LINE serialSignalLine = ConfigurationSettings.serialSignalLine(null); // CTS, DCD, DSR, RI
						rxTxPort.setDTR(true);
						rxTxPort.notifyOnCTS(serialSignalLine.equals(SERIAL_SIGNAL_LINE.CTS));
						rxTxPort.notifyOnCarrierDetect(serialSignalLine.equals(SERIAL_SIGNAL_LINE.DCD));
						rxTxPort.notifyOnDSR(serialSignalLine.equals(SERIAL_SIGNAL_LINE.DSR));
						rxTxPort.notifyOnRingIndicator(serialSignalLine.equals(SERIAL_SIGNAL_LINE.RI));
						try
						{
							boolean triggerSignalHighToLow = ConfigurationSettings.triggerSignalHighToLow(null);

							rxTxPort.addEventListener(new SerialPortEventListener()
							{

								@Override
								public void serialEvent(SerialPortEvent spe)
								{
									// Signals are ignored while acquisition is disabled, for
									// example during a running acquisition, and before done() has
									// stored the port.
									if (!acquireAction.isEnabled() || serialPortGnuIo == null)
										return;
									if (LOGGER.isLoggable(Level.FINER))
										LOGGER.log(Level.FINER, spe.getOldValue() + " -> " + spe.getNewValue() + "  CTS: " + serialPortGnuIo.isCTS()
										+ "  CD: " + serialPortGnuIo.isCD() + "  DSR: " + serialPortGnuIo.isDSR() + "  RI: " + serialPortGnuIo.isRI());
									// High-to-low mode fires on a true-to-false change, but only
									// if at least one of the four lines is now low. Low-to-high
									// mode fires on false-to-true only if at least one line is now
									// high. Example: in high-to-low mode CTS dropping while CD,
									// DSR and RI stay high fires, since not all four are high.
									if (triggerSignalHighToLow && spe.getOldValue() && !spe.getNewValue())
									{
										// getOldValue() -> getNewValue():
										// true -> false
										if (!(serialPortGnuIo.isCTS() && serialPortGnuIo.isCD() && serialPortGnuIo.isDSR() && serialPortGnuIo.isRI()))
											SwingUtilities.invokeLater(() -> acquireAction
													.actionPerformed(new ActionEvent(acquireButton, ActionEvent.ACTION_PERFORMED, "acquire")));
									}
									else if (!triggerSignalHighToLow && !spe.getOldValue() && spe.getNewValue())
									{
										// getOldValue() -> getNewValue():
										// false -> true
										if (serialPortGnuIo.isCTS() || serialPortGnuIo.isCD() || serialPortGnuIo.isDSR() || serialPortGnuIo.isRI())
											SwingUtilities.invokeLater(() -> acquireAction
													.actionPerformed(new ActionEvent(acquireButton, ActionEvent.ACTION_PERFORMED, "acquire")));
									}
								}
							});
							// Set on the background thread before done() runs, so a second
							// enablePanel call in between does not open the port again.
							serialPortIsInitialized = true;
							LOGGER.log(Level.CONFIG, "Die serielle Schnittstelle wurde initialisiert:", new Object[]
							{ rxTxPort.getName(), serialSignalLine, "SignalHighToLow: " + triggerSignalHighToLow });
							return rxTxPort;
						}
						catch (TooManyListenersException ex)
						{
							LOGGER.log(Level.WARNING, "Fehler beim Zugriff auf die serielle Schnittstelle", new Object[]
							{ spconfig, ex });
							// Releases the port when no listener could be attached; null is then
							// returned and done() shows the tray error.
							rxTxPort.close();
						}
					}
					return null;
				}

				@Override
				public void done()
				{
					try
					{
						// An exception from doInBackground leaves the field null, which also leads
						// to the tray message below.
						serialPortGnuIo = get();
					}
					catch (InterruptedException ignore)
					{
					}
					catch (ExecutionException ex)
					{
						LOGGER.log(Level.WARNING, "Fehler beim Zugriff auf die serielle Schnittstelle", new Object[]
						{ spconfig, ex });
					}

					if (serialPortGnuIo == null)
					{
						String msg = "Auslöser/Fußschalter: Die serielle Schnittstelle " + spconfig + " konnte nicht geöffnet werden!";
						Globals.sysTrayDisplayMessage(msg, TrayIcon.MessageType.ERROR);
					}
				}
			}.execute();
		}
		else // jSerialComm lib
		{
			new SwingWorker<com.fazecast.jSerialComm.SerialPort, Void>()
			{
				@Override
				public com.fazecast.jSerialComm.SerialPort doInBackground() throws Exception
				{
					System.setProperty("fazecast.jSerialComm.appid", "EVA Archiv");

					Constants.SERIAL_SIGNAL_LINE serialSignalLine = ConfigurationSettings.serialSignalLine(null);

					com.fazecast.jSerialComm.SerialPort serialPort = com.fazecast.jSerialComm.SerialPort.getCommPort(spconfig);

					LOGGER.log(Level.CONFIG, "Die serielle Schnittstelle wird geöffnet:", new Object[]
					{ serialPort.getDescriptivePortName() });

					serialPort.openPort();
					// A port that did not open yields null, which done() reports in the system
					// tray.
					if (!serialPort.isOpen())
						return null;
					serialPort.addDataListener(new SerialPortDataListener()
					{

						@Override
						public int getListeningEvents()
						{
							// Subscribes only to the configured signal line; the default branch
							// returns a fixed event mask.
							switch (serialSignalLine)
							{
								case CTS:
									return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CTS;
								case DCD:
									return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_CARRIER_DETECT;
								case DSR:
									return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DSR;
								case RI:
									return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_RING_INDICATOR;
								default:
									return 268435456;
							}
						}

						@Override
						public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event)
						{
							// No edge direction is checked here, so every event on the line counts
							// as a trigger.
							if (!acquireAction.isEnabled() || serialPortJSerial == null)
								return;
							if (LOGGER.isLoggable(Level.FINER))
								LOGGER.log(Level.FINER, "CTS: " + serialPortJSerial.getCTS() + "  CD: " + serialPortJSerial.getDCD() + "  DSR: "
										+ serialPortJSerial.getDSR() + "  RI: " + serialPortJSerial.getRI());
							long currentNanoTime = System.nanoTime();
							// With the last trigger at time t, an event at t + 0.3 s is dropped,
							// and one at t + 0.6 s fires and becomes the new reference.
							if (currentNanoTime - lastSerialPortTrigger < 500_000_000) // 0,5 Sekunden vorbeilassen
								return;
							lastSerialPortTrigger = currentNanoTime;
							SwingUtilities.invokeLater(() -> acquireAction.actionPerformed(new ActionEvent(acquireButton, ActionEvent.ACTION_PERFORMED,
									"acquire")));
						}
					});
					serialPortIsInitialized = true;
					LOGGER.log(Level.CONFIG, "Die serielle Schnittstelle wurde initialisiert:", new Object[]
					{ serialPort.getDescriptivePortName(), serialSignalLine, "SignalHighToLow: N/A" });
					return serialPort;
				}

				@Override
				public void done()
				{
					try
					{
						// In this branch an exception from doInBackground is only logged; the tray
						// message appears only for a null result.
						serialPortJSerial = get();
						if (serialPortJSerial == null)
						{
							String msg = "Auslöser/Fußschalter: Die serielle Schnittstelle " + spconfig + " konnte nicht geöffnet werden!";
							Globals.sysTrayDisplayMessage(msg, TrayIcon.MessageType.ERROR);
						}
					}
					catch (InterruptedException ignore)
					{
					}
					catch (ExecutionException ex)
					{
						LOGGER.log(Level.WARNING, "Fehler beim Zugriff auf die serielle Schnittstelle", new Object[]
						{ spconfig, ex });
					}
				}
			}.execute();
		}
	}

	/**
	 * Saves the combo box and checkbox choices and settles unsaved pages with the user. It then
	 * releases the serial port, the Falcon board and the webcam. It returns false, leaving
	 * everything open, when the user cancels at any prompt.
	 */
	private boolean exit()
	{
		if (sourceComboBox.getSelectedItem() != null)
			USER_PREFS.put("imageimport_source", (String) sourceComboBox.getSelectedItem());
		if (compressionComboBox.getSelectedItem() != null)
			USER_PREFS.put("imageimport_compression", (String) compressionComboBox.getSelectedItem());
		USER_PREFS.putBoolean("imageimport_showTwainDialog", interfaceDialogCheckBox.isSelected());
		// Pages count as unsaved only while the save action is still enabled.
		if (saveImageAction.isEnabled() && EvaArchiv.importImageViewer.getPages() > 0)
		{
			int option = SimpleDialog.show(Globals.evaArchiv, "Bestätigung erforderlich",
					"Ein über den Bildimport eingelesenes Dokument wurde nicht gespeichert.\nSoll es im Postkorb abgelegt werden?",
					JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
			if (option == JOptionPane.YES_OPTION)
			{
				// YES without a postbox directory: OK continues closing without saving, and CANCEL
				// keeps the panel open. A failed save offers the same two answers.
				if (EvaArchiv.importDir == null
						&& SimpleDialog.show(Globals.evaArchiv, "Fehler beim Speichern",
								"Das Bild konnte nicht im Postkorb abgelegt werden.\nEs ist kein Postkorb definiert.", JOptionPane.ERROR_MESSAGE,
								JOptionPane.OK_CANCEL_OPTION, null) == JOptionPane.CANCEL_OPTION)
					return false;
				if (EvaArchiv.importDir != null && saveImage(Globals.evaArchiv, EvaArchiv.importDir.getAbsolutePath(), false) == null)
					if (SimpleDialog.show(Globals.evaArchiv, "Fehler beim Speichern", "Das Bild konnte nicht im Postkorb abgelegt werden.",
							JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null) == JOptionPane.CANCEL_OPTION)
						return false;
			}
			else if (option == JOptionPane.NO_OPTION)
			{
				// NO discards the pages by disabling the save action; any other answer, including
				// closing the dialog, keeps the panel open.
				saveImageAction.setEnabled(false);
			}
			else
				return false;
		}
		// Clearing serialPortIsInitialized lets the next enablePanel open the port again.
		if (serialPortGnuIo != null)
		{
			serialPortGnuIo.removeEventListener();
			serialPortGnuIo.close();
			serialPortGnuIo = null;
			serialPortIsInitialized = false;
		}
		if (serialPortJSerial != null)
		{
			serialPortJSerial.removeDataListener();
			serialPortJSerial.closePort();
			serialPortJSerial = null;
			serialPortIsInitialized = false;
		}
		if (falcon != null)
			falcon.dispose();
		if (webcam != null)
		{
			webcam.close();
			webcam = null;
		}
		setVisible(false);
		return true;
	}

	/**
	 * Reacts to a newly selected source. For the scanner interfaces it stores the choice per
	 * interface, for the webcam it opens or releases the device, and for Falcon it switches the
	 * video input.
	 */
	private class SourceComboBoxItemListener implements ItemListener
	{
		@Override
		public void itemStateChanged(ItemEvent e)
		{
			if (e.getStateChange() != ItemEvent.SELECTED)
				return;

			String defaultSource = (String) sourceComboBox.getSelectedItem();
			if (defaultSource == null)
				defaultSource = "";

			if (morenaInterfaceRadioButton.isSelected())
				USER_PREFS.put("morena_import_source", defaultSource);
			else if (mmscInterfaceRadioButton.isSelected())
				USER_PREFS.put("mmsc_import_source", defaultSource);
			else if (webcamInterfaceRadioButton.isSelected())
			{
				// Without a held webcam, the selected one is looked up and sized; an unknown name
				// or an error ends the handler. With a webcam already held, it is closed and the
				// live frame stopped instead, and the next enableFrame or acquisition opens the
				// newly selected device.
				if (webcam == null)
					try
					{
						webcam = Webcam.getWebcamByName((String) sourceComboBox.getSelectedItem());
						webcam.setCustomViewSizes(customResolutions);
						webcam.setViewSize(webcamViewSize);
					}
					catch (RuntimeException ignore)
					{
						return;
					}
				else
				{
					if (webcamLiveFrame != null)
						webcamLiveFrame.disableFrame();
					webcam.close();
					webcam = null;
				}
				USER_PREFS.put("webcam_import_source", defaultSource);
				if (USER_PREFS.getBoolean("webcam_show_live_video", false))
				{
					if (webcamLiveFrame == null)
						webcamLiveFrame = new WebcamLiveFrame();
					else
						webcamLiveFrame.enableFrame();
				}
			}
			else if (falconInterfaceRadioButton.isSelected())
			{
				if (falcon == null || defaultSource.isEmpty())
					return;
				// Source names end in the input number 1 to 3, which maps to the zero-based input
				// index.
				if (defaultSource.endsWith("1")) // Eingang 1 = 0
					falcon.setVideoInput(0, true);
				else if (defaultSource.endsWith("2")) // Eingang 2 = 1
					falcon.setVideoInput(1, true);
				else if (defaultSource.endsWith("3")) // Eingang 3 = 2
					falcon.setVideoInput(2, true);
			}
		}
	}

	/**
	 * Turns the acquire workers' property-change messages into UI state. The controls disabled on
	 * SOURCE_OPEN come back only on SOURCE_CLOSED or through CancelAcquireAction.
	 */
	private class AcquireThreadMessageListener implements PropertyChangeListener
	{

		@Override
		public void propertyChange(PropertyChangeEvent e)
		{
			String propertyName = e.getPropertyName();
			if (propertyName.equals("SOURCE_OPEN"))
			{
				statusBar.updateStatus(new Status(false, "Bildquelle wird geöffnet...", COLOR_YELLOW));

				morenaInterfaceRadioButton.setEnabled(false);
				mmscInterfaceRadioButton.setEnabled(false);
				falconInterfaceRadioButton.setEnabled(false);
				webcamInterfaceRadioButton.setEnabled(false);
				showLiveVideoCheckBox.setEnabled(false);
				videoSettingsAction.setEnabled(false);
				sourceListRefreshAction.setEnabled(false);
				enableAcquireAction(false);
				sourceComboBox.setEnabled(false);
				interfaceDialogCheckBox.setEnabled(false);
				cancelAcquireAction.setEnabled(true);
			}
			else if (propertyName.equals("SOURCE_OPENED"))
			{
				statusBar.updateStatus(new Status(false, "Bildquelle ist geöffnet", COLOR_YELLOW));
			}
			else if (propertyName.equals("ACQUIRE_IMAGE"))
			{
				statusBar.updateStatus(new Status(false, "Bild wird angefordert...", COLOR_YELLOW));
				// Hauptfenster nicht fokussierbar machen, solange der Twain-Dialog angezeigt wird (per Einstellung)
				if (interfaceDialogCheckBox.isSelected() && USER_PREFS.getBoolean("mainwindow_set_focusable_windowstate_false", false))
					Globals.evaArchiv.setFocusableWindowState(false);
			}
			else if (propertyName.equals("PROCESS_IMAGE"))
			{
				statusBar.updateStatus(new Status(true, "Bild wird verarbeitet...", COLOR_YELLOW));
			}
			else if (propertyName.equals("NEW_IMAGE"))
			{
				statusBar.updateStatus(new Status(false, "Bild wurde eingelesen", COLOR_YELLOW));
				Object source = sourceComboBox.getSelectedItem();
				// The notification sound plays only for these three source names.
				if (Objects.equals(source, "Video DataSource") || Objects.equals(source, "FALCON/EAGLE")
						|| Objects.equals(source, "TWAIN2 Software Scanner"))
				{
					Sound.play(Sound.NAME.notify);
				}
			}
			else if (propertyName.equals("SOURCE_CLOSE"))
			{
				statusBar.updateStatus(new Status(false, "Bildquelle wird geschlossen...", COLOR_YELLOW));
			}
			else if (propertyName.equals("SOURCE_CLOSED"))
			{
				statusBar.updateStatus(new Status(false, "Schnittstelle ist bereit", COLOR_GREEN));

				morenaInterfaceRadioButton.setEnabled(true);
				mmscInterfaceRadioButton.setEnabled(true);
				falconInterfaceRadioButton.setEnabled(true);
				webcamInterfaceRadioButton.setEnabled(true);
				videoSettingsAction.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
				showLiveVideoCheckBox.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
				sourceListRefreshAction.setEnabled(true);
				cancelAcquireAction.setEnabled(false);
				enableAcquireAction(true);
				// The source box is selectable only when more than one source exists.
				sourceComboBox.setEnabled(sourceList.size() > 1);
				// The TWAIN dialog option applies only to the two scanner interfaces.
				interfaceDialogCheckBox.setEnabled(!(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected()));

				// Undoes the non-focusable state set on ACQUIRE_IMAGE under the same two
				// conditions.
				if (interfaceDialogCheckBox.isSelected() && USER_PREFS.getBoolean("mainwindow_set_focusable_windowstate_false", false))
					Globals.evaArchiv.setFocusableWindowState(true);
				if (!Globals.evaArchiv.isActive())
					Globals.evaArchiv.toFront(); // EVA Archiv nach vorne holen, falls zwischendurch Fenster gewechselt wurde
			}
			else if (propertyName.equals("DEVICE_OFFLINE"))
			{
				SimpleDialog.show(
						Globals.evaArchiv,
						"Bildimport-Schnittstelle",
						"<html>Das Gerät <b>"
								+ (sourceComboBox.getSelectedItem() != null ? (String) sourceComboBox.getSelectedItem() : "Unbekanntes Gerät")
								+ "</b> ist nicht verfügbar.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.UNDEFINED_CONDITION, null);
			}
		}
	}

	/**
	 * Queries the selected interface's sources in the background. Published names are collected on
	 * the event thread and put into the combo box in done(), which also restores all controls.
	 */
	private class GetSourceListThread extends SwingWorker<Boolean, String>
	{
		private final String simpleThreadName;

		public GetSourceListThread()
		{
			simpleThreadName = getClass().getSimpleName();
			setName(simpleThreadName);
			// A fresh list keeps names from an earlier, cancelled query out of this one.
			sourceList = new ArrayList<>();
			// Field initializers run before this constructor body. So defaultSource starts from
			// imageimport_source, is replaced by the current selection, and then by the
			// per-interface preference when one exists; Falcon keeps the earlier value.
			if (sourceComboBox.getSelectedItem() != null)
				defaultSource = (String) sourceComboBox.getSelectedItem();
			if (morenaInterfaceRadioButton.isSelected())
				defaultSource = USER_PREFS.get("morena_import_source", defaultSource);
			else if (mmscInterfaceRadioButton.isSelected())
				defaultSource = USER_PREFS.get("mmsc_import_source", defaultSource);
			else if (webcamInterfaceRadioButton.isSelected())
				defaultSource = USER_PREFS.get("webcam_import_source", defaultSource);
			morenaInterfaceRadioButton.setEnabled(false);
			mmscInterfaceRadioButton.setEnabled(false);
			falconInterfaceRadioButton.setEnabled(false);
			webcamInterfaceRadioButton.setEnabled(false);
			showLiveVideoCheckBox.setEnabled(false);
			videoSettingsAction.setEnabled(false);
			sourceListRefreshAction.setEnabled(false);
			enableAcquireAction(false);
			interfaceDialogCheckBox.setEnabled(false);
			cancelAcquireAction.setEnabled(true);
			sourceComboBox.setEnabled(false);
			// The item listener is detached first, so emptying and refilling the box does not act
			// on selection events. done() attaches it again only when several sources exist.
			sourceComboBox.removeItemListener(sourceComboBoxItemListener);
			sourceComboBox.removeAllItems();
			liveVideoCeckBoxIsAdjusting = true;
		}

		@Override
		protected Boolean doInBackground() throws Exception
		{
			LOGGER.fine(simpleThreadName + " - " + getState());
			boolean interfaceIsAvailable = false;
			if (morenaInterfaceRadioButton.isSelected())
				interfaceIsAvailable = getMorenaSources();
			else if (mmscInterfaceRadioButton.isSelected())
				interfaceIsAvailable = getMmscSources();
			else if (falconInterfaceRadioButton.isSelected())
			{
				// The Falcon instance is fetched here in the background; its board is initialised
				// later in done().
				falcon = Falcon.getInstance();
				interfaceIsAvailable = getFalconSources();
			}
			else if (webcamInterfaceRadioButton.isSelected())
				interfaceIsAvailable = getWebcamSources();
			return interfaceIsAvailable;
		}

		@Override
		protected void process(List<String> sources)
		{
			// Runs on the event thread with the names published since the last call and appends
			// them in order.
			for (String source : sources)
				sourceList.add(source);
		}

		@Override
		protected void done()
		{
			LOGGER.fine(simpleThreadName + " - " + getState());
			boolean interfaceIsAvailable = false;
			try
			{
				// A cancellation, a timeout or a background exception leaves the interface marked
				// as unavailable.
				interfaceIsAvailable = get(100, TimeUnit.MILLISECONDS);
			}
			catch (CancellationException | InterruptedException | TimeoutException e)
			{
				LOGGER.warning(simpleThreadName + " - " + e.toString());
			}
			catch (ExecutionException e)
			{
				LOGGER.severe(simpleThreadName + " - " + e.toString());
			}
			// For Falcon the board must also initialise; otherwise the three inputs are discarded
			// and the interface counts as unavailable.
			if (falconInterfaceRadioButton.isSelected() && falcon != null && !falcon.initBoard())
			{
				sourceList.clear();
				falcon.exitBoard();
				interfaceIsAvailable = false;
			}

			cancelAcquireAction.setEnabled(false);
			if (!interfaceIsAvailable)
			{
				statusBar.updateStatus(new Status(false, "Schnittstelle nicht verfügbar", COLOR_RED));
				enableAcquireAction(false);
				LOGGER.warning(simpleThreadName + " - Die Bildimport-Schnittstelle ist nicht verfügbar");
			}
			else
			{
				statusBar.updateStatus(new Status(false, "Schnittstelle bereit", COLOR_GREEN));
				enableAcquireAction(true);

				sourceComboBox.setEnabled(sourceList.size() > 1);
			}
			for (String source : sourceList)
				sourceComboBox.addItem(source);
			// An empty list shows a placeholder entry. A single source is selected automatically
			// and gets no listener. With several sources the stored choice is restored before the
			// listener is added.
			if (sourceList.size() < 1)
			{
				sourceComboBox.addItem("Keine Bildquelle verfügbar");
			}
			else if (sourceList.size() > 1)
			{
				if (falconInterfaceRadioButton.isSelected())
					sourceComboBox.setSelectedIndex(USER_PREFS_FALCON.getInt("is_set_video_in", 0));
				else if (webcamInterfaceRadioButton.isSelected())
				{
					sourceComboBox.setSelectedItem(defaultSource);
					if (USER_PREFS.getBoolean("webcam_show_live_video", false))
					{
						if (webcamLiveFrame == null)
							webcamLiveFrame = new WebcamLiveFrame();
						else
							webcamLiveFrame.enableFrame();
					}
				}
				else
					sourceComboBox.setSelectedItem(defaultSource);
				sourceComboBox.addItemListener(sourceComboBoxItemListener);
				sourceComboBox.setEnabled(true);
			}

			morenaInterfaceRadioButton.setEnabled(true);
			mmscInterfaceRadioButton.setEnabled(true);
			falconInterfaceRadioButton.setEnabled(true);
			webcamInterfaceRadioButton.setEnabled(true);
			showLiveVideoCheckBox.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
			videoSettingsAction.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
			sourceListRefreshAction.setEnabled(true);
			interfaceDialogCheckBox.setEnabled(!(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected()));
			// Restores the checkbox from the interface's preference while
			// liveVideoCeckBoxIsAdjusting still suppresses its listener.
			showLiveVideoCheckBox.setSelected(falconInterfaceRadioButton.isSelected() ? USER_PREFS_FALCON.getBoolean("show_live_video", false)
					: (webcamInterfaceRadioButton.isSelected() ? USER_PREFS.getBoolean("webcam_show_live_video", false) : false));
			liveVideoCeckBoxIsAdjusting = false;
		}

		/**
		 * Fallback used when neither a selection nor an interface preference exists.
		 */
		private String defaultSource = USER_PREFS.get("imageimport_source", "Video DataSource");

		/**
		 * Publishes each webcam's name; the interface counts as available when at least one webcam
		 * is found.
		 */
		private boolean getWebcamSources()
		{
			List<Webcam> webcamList = Webcam.getWebcams();
			for (Webcam webcam : webcamList)
			{
				LOGGER.info(simpleThreadName + " - Webcam: " + webcam.getName());
				publish(new String[]
				{ webcam.getName() });
			}
			return !webcamList.isEmpty();
		}

		/**
		 * Three fixed inputs are offered whenever a Falcon instance exists; whether the board
		 * really works is checked in done().
		 */
		private boolean getFalconSources()
		{
			if (falcon != null)
			{
				publish(new String[]
				{ "Falcon - Eingang 1" });
				publish(new String[]
				{ "Falcon - Eingang 2" });
				publish(new String[]
				{ "Falcon - Eingang 3" });
				return true;
			}
			else
				return false;
		}

		/**
		 * Available means the TWAIN manager is present, even when it lists no sources.
		 * Morena.close runs in every case, and a failure there is only logged.
		 */
		private boolean getMorenaSources()
		{
			boolean isAvailable = false;
			try
			{
				isAvailable = TwainManager.isAvailable();
				if (isAvailable)
				{
					TwainSource twainSources[] = TwainManager.listSources();
					if (twainSources != null && twainSources.length >= 1)
					{
						for (TwainSource source : twainSources)
						{
							LOGGER.info(simpleThreadName + " - " + source.toString());
							publish(new String[]
							{ source.toString() });
						}
					}
					else
						LOGGER.warning(simpleThreadName + " - Morena TwainManager: Es sind keine Twain-Quellen vorhanden!");
				}
			}
			catch (TwainException e)
			{
				LOGGER.warning(simpleThreadName + " - " + e.toString());
			}
			finally
			{
				try
				{
					Morena.close();
				}
				catch (MorenaException e)
				{
					LOGGER.warning(simpleThreadName + " - " + e.toString());
				}
			}
			return isAvailable;
		}

		/**
		 * Returns true only if at least one device name was published. After getDevice succeeds,
		 * waitToExit runs in every case.
		 */
		private boolean getMmscSources()
		{
			boolean isAvailable = false;
			Scanner scanner = Scanner.getDevice();
			if (scanner == null)
			{
				LOGGER.warning(simpleThreadName + " - mmsc: Es sind keine Scanner vorhanden!");
				return false;
			}
			try
			{
				String deviceList[] = scanner.getDeviceNames();
				for (String device : deviceList)
				{
					LOGGER.info(simpleThreadName + " - mmsc: " + device);
					publish(new String[]
					{ device });
					isAvailable = true;
				}
			}
			catch (ScannerIOException e)
			{
				LOGGER.warning(simpleThreadName + " - " + e.toString());
			}
			finally
			{
				scanner.waitToExit();
			}
			return isAvailable;
		}
	}

	/**
	 * A progress bar used as a status line: text, background colour, and an indeterminate
	 * animation for busy states.
	 */
	private class StatusBar extends JProgressBar
	{
		public StatusBar()
		{
			setStringPainted(true);
			setOpaque(true);
			setBorder(BorderFactory.createLoweredBevelBorder());
			setToolTipText("Status der Schnittstelle");
			updateStatus(new Status(false, "", COLOR_GREY));
		}

		public final void updateStatus(Status status)
		{
			setIndeterminate(status.pbIndeterminate);
			setBackground(status.bgColor);
			setString(status.pbText);
		}
	}

	/**
	 * Value holder for one status bar state; each update builds a new instance.
	 */
	private class Status
	{
		public boolean pbIndeterminate;

		public String pbText;

		public Color bgColor;

		/**
		 * Konstruktor der Klasse Status
		 *
		 * @param pbIsIndeterminate
		 *            - Wenn true, wird die ProgressBar auf Indeterminate gesetzt
		 * @param pbText
		 *            - Wird in der ProgressBar angezeigt
		 * @param bgColor
		 *            - Hintergrundfarbe der ProgressBar
		 */
		public Status(boolean pbIsIndeterminate, String pbText, Color bgColor)
		{
			this.pbIndeterminate = pbIsIndeterminate;
			this.pbText = pbText;
			this.bgColor = bgColor;
		}
	}

	/**
	 * Each interface action stores the selection and forces a new source query by clearing the
	 * list first.
	 */
	private class SelectMorenaInterfaceAction extends AbstractAction
	{
		public SelectMorenaInterfaceAction()
		{
			putValue(NAME, "Morena");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setPrefs();
			sourceList.clear();
			getSourceList();
		}
	}

	/**
	 * Same as the Morena action, for the mmsc interface.
	 */
	private class SelectMmscInterfaceAction extends AbstractAction
	{
		public SelectMmscInterfaceAction()
		{
			putValue(NAME, "mmsc");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setPrefs();
			sourceList.clear();
			getSourceList();
		}
	}

	/**
	 * Same as the Morena action, for the Falcon interface.
	 */
	private class SelectFalconInterfaceAction extends AbstractAction
	{
		public SelectFalconInterfaceAction()
		{
			putValue(NAME, "Falcon");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setPrefs();
			sourceList.clear();
			getSourceList();
		}
	}

	/**
	 * Same as the Morena action, for the webcam interface.
	 */
	private class SelectWebcamInterfaceAction extends AbstractAction
	{
		public SelectWebcamInterfaceAction()
		{
			putValue(NAME, "Webcam");
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			setPrefs();
			sourceList.clear();
			getSourceList();
		}
	}

	/**
	 * Opens the settings of the selected video interface; the action is disabled for the scanner
	 * interfaces.
	 */
	private class VideoSettingsAction extends AbstractAction
	{
		public VideoSettingsAction()
		{
			setEnabled(false);
			putValue(NAME, "Einstellungen");
			putValue(SHORT_DESCRIPTION, "Einstellungsdialog für die Videoschnittstelle");
			putValue(SMALL_ICON, getSmallImageIcon("mimetypes", "video-x-generic"));
			putValue(LARGE_ICON_KEY, getSmallImageIcon("mimetypes", "video-x-generic"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (falconInterfaceRadioButton.isSelected())
			{
				if (falcon != null)
				{
					// Acquisition stays off until the source query that follows the Falcon dialog
					// enables it again.
					enableAcquireAction(false);
					falcon.showSettingsDialog(videoSettingsButton);
					sourceList.clear();
					getSourceList();
				}
			}
			else if (webcamInterfaceRadioButton.isSelected())
			{
				enableAcquireAction(false);
				// The dialog is modal, so the constructor returns only after it has closed.
				new WebcamSettingsDialog(videoSettingsButton);
				enableAcquireAction(true);
			}
		}
	}

	private class SourceListRefreshAction extends AbstractAction
	{
		public SourceListRefreshAction()
		{
			putValue(SHORT_DESCRIPTION, "Liste der Bildquellen aktualisieren");
			putValue(SMALL_ICON, getSmallImageIcon("actions", "view-refresh"));
			putValue(LARGE_ICON_KEY, getSmallImageIcon("actions", "view-refresh"));
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Clearing the list first is what makes getSourceList run a new query.
			sourceList.clear();
			getSourceList();
		}
	}

	/**
	 * Starts acquisition on the selected interface, or cancels it if that interface's worker is
	 * still running, so the button toggles. Before starting, it checks how much memory the JVM can
	 * still grow into.
	 */
	private class AcquireAction extends AbstractAction
	{
		public AcquireAction()
		{
			setEnabled(false);
			putValue(NAME, "Von Bildquelle einlesen");
			putValue(MNEMONIC_KEY, KeyEvent.VK_I);
			putValue(SMALL_ICON, getSmallImageIcon("actions", "insert-image"));
			putValue(LARGE_ICON_KEY, getLargeImageIcon("actions", "insert-image"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			/*** JVM-Speicherueberwachung ***/
			if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() < 100 * 1000 * 1000)
			{
				Runtime.getRuntime().gc();
				if (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory() < 100 * 1000 * 1000)
				{
					// The user is asked only when the viewer holds pages: YES saves them to the
					// postbox first, NO continues anyway, and any other answer aborts.
					if (EvaArchiv.importImageViewer.getPages() > 0)
					{
						int option = SimpleDialog
								.show(ImageImportPanel.this, "Wichtiger Hinweis - Wenig Speicher",
										"<html>Es steht <b>begrenzter Arbeitsspeicher</b> für den Bildimport zur Verfügung.<br>Wenn Sie fortfahren, könnte "
												+ "es zum Verlust der eingelesenen Bilder kommen.<br><br>Um Arbeitsspeicher freizugeben, können Sie die eingelesenen Bilder "
												+ "zunächst<br>im Postkorb ablegen und mit dem Einlesen fortfahren. Zum Abschluß legen Sie<br>die restlichen "
												+ "Bilder ebenfalls im Postkorb ab. Im Postkorb können Sie die Bilder<br>durch Mehrfachselektion der Dateien zu einem "
												+ "Dokument zusammenfügen.<br><br>Möchten Sie die Bilder im Postkorb ablegen? Das nächste Bild wird anschließend eingelesen.</html>",
										JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
						if (option == JOptionPane.YES_OPTION)
						{
							Runtime.getRuntime().gc();
							postboxButton.doClick();
						}
						else if (option != JOptionPane.NO_OPTION)
						{
							return;
						}
					}
					Runtime.getRuntime().gc();
				}
			}
			if (morenaInterfaceRadioButton.isSelected())
			{
				if (morenaAcquireThread != null && !morenaAcquireThread.isDone())
				{
					morenaAcquireThread.cancel(true);
					morenaAcquireThread = null;
					return;
				}
				// Each worker reports to both the import viewer and the status listener, and runs
				// on the shared executor.
				morenaAcquireThread = new MorenaAcquireThread((String) sourceComboBox.getSelectedItem(), interfaceDialogCheckBox.isSelected());
				morenaAcquireThread.addPropertyChangeListener(EvaArchiv.importImageViewer);
				morenaAcquireThread.addPropertyChangeListener(acquireThreadMessageListener);
				SW_EXECUTOR.execute(morenaAcquireThread);
			}
			else if (mmscInterfaceRadioButton.isSelected())
			{
				if (mmscAcquireThread != null && !mmscAcquireThread.isDone())
				{
					mmscAcquireThread.cancel(true);
					mmscAcquireThread = null;
					return;
				}
				mmscAcquireThread = new MmscAcquireThread((String) sourceComboBox.getSelectedItem(), interfaceDialogCheckBox.isSelected());
				mmscAcquireThread.addPropertyChangeListener(EvaArchiv.importImageViewer);
				mmscAcquireThread.addPropertyChangeListener(acquireThreadMessageListener);
				SW_EXECUTOR.execute(mmscAcquireThread);
			}
			else if (falconInterfaceRadioButton.isSelected())
			{
				if (falconAcquireThread != null && !falconAcquireThread.isDone())
				{
					falconAcquireThread.cancel(true);
					falconAcquireThread = null;
					return;
				}
				falconAcquireThread = new FalconAcquireThread(falcon);
				falconAcquireThread.addPropertyChangeListener(EvaArchiv.importImageViewer);
				falconAcquireThread.addPropertyChangeListener(acquireThreadMessageListener);
				SW_EXECUTOR.execute(falconAcquireThread);
			}
			else if (webcamInterfaceRadioButton.isSelected())
			{
				if (webcamAcquireThread != null && !webcamAcquireThread.isDone())
				{
					webcamAcquireThread.cancel(true);
					webcamAcquireThread = null;
					return;
				}
				// Opens the selected webcam at the configured size if none is held; on failure the
				// action ends without starting a worker.
				if (webcam == null)
					try
					{
						webcam = Webcam.getWebcamByName((String) sourceComboBox.getSelectedItem());
						webcam.setCustomViewSizes(customResolutions);
						webcam.setViewSize(webcamViewSize);
					}
					catch (RuntimeException ignore)
					{
						return;
					}
				webcamAcquireThread = new WebcamAcquireThread(webcam);
				webcamAcquireThread.addPropertyChangeListener(EvaArchiv.importImageViewer);
				webcamAcquireThread.addPropertyChangeListener(acquireThreadMessageListener);
				SW_EXECUTOR.execute(webcamAcquireThread);
			}
		}
	}

	/**
	 * Cancels any running query or acquisition and restores the controls directly, instead of
	 * waiting for SOURCE_CLOSED.
	 */
	private class CancelAcquireAction extends AbstractAction
	{
		public CancelAcquireAction()
		{
			setEnabled(false);
			putValue(SMALL_ICON, getSmallImageIcon("actions", "dialog-cancel"));
			putValue(LARGE_ICON_KEY, getLargeImageIcon("actions", "dialog-cancel"));
			putValue(SHORT_DESCRIPTION, "Anklicken, um das Einlesen von der Bildimport-Schnittstelle abzubrechen");
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			if (getSourceListThread != null && !getSourceListThread.isDone())
			{
				getSourceListThread.cancel(true);
				getSourceListThread = null;
			}
			if (morenaAcquireThread != null && !morenaAcquireThread.isDone())
			{
				morenaAcquireThread.cancel(true);
				morenaAcquireThread = null;
			}
			if (mmscAcquireThread != null && !mmscAcquireThread.isDone())
			{
				mmscAcquireThread.cancel(true);
				mmscAcquireThread = null;
			}
			if (falconAcquireThread != null && !falconAcquireThread.isDone())
			{
				falconAcquireThread.cancel(true);
				falconAcquireThread = null;
			}
			if (webcamAcquireThread != null && !webcamAcquireThread.isDone())
			{
				webcamAcquireThread.cancel(true);
				webcamAcquireThread = null;
			}
			setEnabled(false);
			morenaInterfaceRadioButton.setEnabled(true);
			mmscInterfaceRadioButton.setEnabled(true);
			falconInterfaceRadioButton.setEnabled(true);
			webcamInterfaceRadioButton.setEnabled(true);
			showLiveVideoCheckBox.setEnabled(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected());
			sourceListRefreshAction.setEnabled(true);
			enableAcquireAction(true);
			// Binds the acquire action to the button again, which reapplies its text and icon.
			acquireButton.setAction(acquireAction);
			sourceComboBox.setEnabled(sourceList.size() > 1);
			interfaceDialogCheckBox.setEnabled(!(falconInterfaceRadioButton.isSelected() || webcamInterfaceRadioButton.isSelected()));
			statusBar.updateStatus(new Status(false, "Schnittstelle bereit", COLOR_GREEN));
			// Clears the flag a cancelled source query may have left set, so the live-video
			// checkbox reacts again.
			liveVideoCeckBoxIsAdjusting = false;
		}

	}

	/**
	 * Saves into the postbox directory, limited to the selected pages when any are selected. After
	 * a success the action stays disabled, because saveImage disables it and removes the saved
	 * pages.
	 */
	private class SaveImageAction extends AbstractAction
	{
		public SaveImageAction()
		{
			setEnabled(false);
			putValue(NAME, "Bild im Postkorb ablegen");
			putValue(SHORT_DESCRIPTION, "Das Bild wird mit der gewählten Kompression im Postkorb gespeichert");
			putValue(MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(SMALL_ICON, getSmallImageIcon("actions", "mail-receive"));
			putValue(LARGE_ICON_KEY, getLargeImageIcon("actions", "mail-receive"));
		}

		@Override
		public void actionPerformed(ActionEvent ae)
		{
			setEnabled(false);
			if (EvaArchiv.importDir == null)
			{
				SimpleDialog.show(ImageImportPanel.this, "Fehler beim Speichern",
						"Das Bild konnte nicht im Postkorb abgelegt werden.\nEs ist kein Postkorb definiert.", JOptionPane.ERROR_MESSAGE,
						JOptionPane.UNDEFINED_CONDITION, null);
				setEnabled(true);
				return;
			}
			if (saveImage(ImageImportPanel.this, EvaArchiv.importDir.getAbsolutePath(), true) == null)
			{
				SimpleDialog.show(ImageImportPanel.this, "Fehler beim Speichern", "Das Bild konnte nicht im Postkorb abgelegt werden.",
						JOptionPane.ERROR_MESSAGE, JOptionPane.UNDEFINED_CONDITION, null);
				setEnabled(true);
			}
		}
	}

	/**
	 * An always-on-top, non-focusable preview window for the selected webcam. It is hidden rather
	 * than disposed: disableFrame pauses the stream and stores the window bounds, and enableFrame
	 * reopens the device and resumes.
	 */
	@SuppressWarnings("serial")
	private class WebcamLiveFrame extends JFrame implements ComponentListener
	{
		private String windowTitle;

		public WebcamLiveFrame()
		{
			windowTitle = Globals.getWindowTitle() + "- Webcam-Schnittstelle - Live-Bild";
			setIconImages(Icons.getWindowIconImages());
			setAlwaysOnTop(true);
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			setFocusableWindowState(false);
			setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
			getContentPane().setBackground(Color.DARK_GRAY);
			getContentPane().setLayout(new BorderLayout());
			noVideoSignalLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			noVideoSignalLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			getContentPane().add(noVideoSignalLabel, BorderLayout.CENTER);
			pack(); // Fuer setMinimumSize() notwendig.
			// The content area is kept at least 240x180; adding frame size minus content size
			// accounts for borders and title bar.
			setMinimumSize(new Dimension(
					240 + getWidth() - getContentPane().getWidth(),
					180 + getHeight() - getContentPane().getHeight()
					));
			try
			{
				int width = 640, height = 480;
				if (webcam != null)
				{
					width = webcam.getViewSize().width;
					height = webcam.getViewSize().height;
				}
				// Stored bounds are x,y,width,height. Without them the window starts at 100,100,
				// sized to the webcam view plus decorations. Malformed values are logged and the
				// packed size stays.
				String s[] = USER_PREFS.get("webcam_liveframe_window_bounds", "100,100," + (width + getWidth() - getContentPane().getWidth()) + ","
						+ (height + getHeight() - getContentPane().getHeight())).split(",");
				int x = Integer.parseInt(s[0]);
				int y = Integer.parseInt(s[1]);
				int w = Integer.parseInt(s[2]);
				int h = Integer.parseInt(s[3]);
				setBounds(new Rectangle(x, y, w, h));
			}
			catch (RuntimeException e)
			{
				LOGGER.log(Level.WARNING, "", e);
			}
			setTitle();
			windowEventListener = new WindowEventListener();
			enableFrame();
		}

		public void enableFrame()
		{
			// A previous panel is paused and removed; the no-signal label shows until a stream is
			// attached.
			if (webcamPanel != null)
			{
				webcamPanel.pause();
				remove(webcamPanel);
			}
			getContentPane().add(noVideoSignalLabel, BorderLayout.CENTER);
			if (webcam == null)
				try
				{
					webcam = Webcam.getWebcamByName((String) sourceComboBox.getSelectedItem());
					webcam.setCustomViewSizes(customResolutions);
					webcam.setViewSize(webcamViewSize);
				}
				catch (RuntimeException ignore)
				{
				}
			// Opening errors are ignored, and a panel is attached whenever a webcam object exists.
			if (webcam != null)
			{
				if (!webcam.isOpen())
					try
					{
						webcam.open();
					}
					catch (Exception ignore)
					{
					}

				if (webcamPanel == null)
				{
					// A new panel starts its stream in a background worker so the event thread is
					// not blocked; an existing panel is resumed instead.
					webcamPanel = new WebcamPanel(webcam, new Dimension(getContentPane().getWidth(), getContentPane().getHeight()), false);
					new SwingWorker<Void, Void>()
					{
						@Override
						protected Void doInBackground() throws Exception
						{
							webcamPanel.start();
							return null;
						}
					}.execute();
				}
				else
					webcamPanel.resume();
				getContentPane().remove(noVideoSignalLabel);
				getContentPane().add(webcamPanel, BorderLayout.CENTER);
			}
			validate();
			setVisible(true);
			setAlwaysOnTop(true);
			setTitle();
			toFront();
			addComponentListener(this);
			addWindowListener(windowEventListener);
		}

		/**
		 * Drops the panel reference, so the next enableFrame builds a new panel for whichever
		 * webcam is selected then.
		 */
		public void disableFrame()
		{
			setAlwaysOnTop(false);
			if (webcamPanel != null)
			{
				webcamPanel.pause();
				getContentPane().remove(webcamPanel);
			}
			webcamPanel = null;
			getContentPane().add(noVideoSignalLabel, BorderLayout.CENTER);
			validate();
			removeComponentListener(this);
			removeWindowListener(windowEventListener);
			Rectangle r = getBounds();
			// Saved here so the next frame reopens at the same position and size.
			USER_PREFS.put("webcam_liveframe_window_bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
			setAlwaysOnTop(false);
			toBack();
			setVisible(false);
		}

		/**
		 * The title shows the content size and the webcam name with its view size;
		 * componentResized keeps it current.
		 */
		public void setTitle()
		{
			setTitle(windowTitle + " - " + getContentPane().getWidth() + "x" + getContentPane().getHeight() + " - "
					+ (webcam != null ? webcam.getName() + "@" + webcam.getViewSize().width + "x" + webcam.getViewSize().height : "?"));
		}

		private class WindowEventListener extends WindowAdapter
		{
			@Override
			public void windowClosing(WindowEvent we)
			{
				// Closing only minimises the window, because the default close operation does
				// nothing.
				WebcamLiveFrame.this.setExtendedState(ICONIFIED);
			}

			@Override
			public void windowClosed(WindowEvent we)
			{
			}
		}

		private WindowEventListener windowEventListener;

		@Override
		public void componentResized(ComponentEvent e)
		{
			setTitle();
		}

		@Override
		public void componentMoved(ComponentEvent e)
		{
		}

		@Override
		public void componentShown(ComponentEvent e)
		{
		}

		@Override
		public void componentHidden(ComponentEvent e)
		{
		}

		private JLabel noVideoSignalLabel = new JLabel(getImageIcon("128", "status", "image-missing"), SwingConstants.CENTER);
	}

	/**
	 * Modal settings dialog for the webcam resolution and the live frame size; the constructor
	 * shows it and returns after it closes.
	 */
	private class WebcamSettingsDialog extends JDialog
	{
		public WebcamSettingsDialog(Component caller)
		{
			List<String> resolutionList = new LinkedList<>();
			int selectedIndex = -1;
			for (Dimension resolution : customResolutions)
			{
				resolutionList.add(resolution.width + "x" + resolution.height);
				// Preselects the entry equal to the current view size. When that size is not in
				// the list, -1 leaves nothing selected.
				if (webcamViewSize.width == resolution.width && webcamViewSize.height == resolution.height)
					selectedIndex = resolutionList.size() - 1;
			}
			final JComboBox<String> resolutionComboBox = new JComboBox<>(resolutionList.toArray(new String[0]));
			resolutionComboBox.setSelectedIndex(selectedIndex);
			resolutionComboBox.setPrototypeDisplayValue(" 0000x0000 ");
			resolutionComboBox.setMaximumRowCount(12);
			resolutionComboBox.setRenderer(new CommonComboBoxRenderer());
			resolutionComboBox.addItemListener(e ->
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					int width = 1024, height = 576; // default resolution
					String resolution[] = e.getItem().toString().split("x"); // eg: 640x480, 1024x576...
					if (resolution.length > 0)
					{
						try
						{
							width = Integer.parseInt(resolution[0]);
							height = Integer.parseInt(resolution[1]);
						}
						catch (NumberFormatException e1)
						{
						}
					}
					// Stores the new resolution and queries the sources again. That closes the
					// held webcam, so the next open uses the new size.
					webcamViewSize = new Dimension(width, height);
					USER_PREFS.put("webcam_resolution", webcamViewSize.width + "x" + webcamViewSize.height);
					sourceList.clear();
					getSourceList();
				}
			});
			final JLabel resolutionLabel = new JLabel("Videoauflösung");
			resolutionLabel.setDisplayedMnemonic(KeyEvent.VK_V);
			resolutionLabel.setLabelFor(resolutionComboBox);
			final JButton liveFrameNativeResolutionButton = new JButton("Livebild: Native Fenstergröße");
			liveFrameNativeResolutionButton.setEnabled(webcamLiveFrame != null);
			liveFrameNativeResolutionButton.setToolTipText("Setzt die Fenstergröße vom Livebild auf die Auflösung der Videoquelle");
			liveFrameNativeResolutionButton.addActionListener(e ->
			{
				if (webcamLiveFrame != null)
				{
					// Makes the content area equal to the view size by adding the frame's
					// decoration size. Example: 1024x576 with 16x39 of decoration makes the frame
					// 1040x615.
					webcamLiveFrame.setSize(
							webcamViewSize.width + webcamLiveFrame.getWidth() - webcamLiveFrame.getContentPane().getWidth(),
							webcamViewSize.height + webcamLiveFrame.getHeight() - webcamLiveFrame.getContentPane().getHeight());
					webcamLiveFrame.validate();
				}
			});
			liveFrameNativeResolutionButton.setMnemonic(KeyEvent.VK_B);
			final JButton okButton = new JButton("OK", getLargeImageIcon("actions", "dialog-ok"));
			okButton.addActionListener(e -> dispose());
			okButton.setMnemonic(KeyEvent.VK_O);
			JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
			buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
			buttonPanel.add(okButton, "sg");
			setLayout(new MigLayout("", "[grow,fill]", ""));
			add(resolutionLabel);
			add(resolutionComboBox, "wrap");
			add(liveFrameNativeResolutionButton, "span,wrap");
			add(buttonPanel, "dock south");
			setTitle("EVA Archiv - Webcam Schnittstelle - Einstellungen");
			setModal(true);
			setIconImages(Icons.getWindowIconImages());
			setResizable(false);
			ImageImportPanel.this.setBorder(EMPTY_BORDER_5);
			Icons.setContainerSizeVariant(WebcamSettingsDialog.this);
			SwingUtilities.updateComponentTreeUI(WebcamSettingsDialog.this);
			getRootPane().setDefaultButton(okButton);
			getRootPane().setBorder(EMPTY_BORDER_5);
			getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
			getRootPane().getActionMap().put("ESC", new AbstractAction()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			pack();
			setLocationRelativeTo(caller);
			setVisible(true);
			// setVisible blocks while the modal dialog is shown, so dispose runs once the user has
			// closed it.
			dispose();
		}
	}

}
