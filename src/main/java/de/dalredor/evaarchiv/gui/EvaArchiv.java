/*
 * Builds and runs the main window with three views: a patient's documents, archiving files from a
 * postbox folder or from image import, and a document search. The constructor stores itself and
 * every panel, table and viewer in public static fields, so the static actions and other classes
 * can reach them. It then builds the menus and cards in initComponents and only then sets
 * switchModeAllowed and guiReady. The volatile flags archiveMode, imageImportMode and
 * documentSearchMode hold the current view; switchMode is the only method here that changes them,
 * and updateModeUI then brings menus and action states into line. Document actions work on
 * getSelectedDocuments, and disableFrame checks open work and saves window settings before the
 * window is hidden for shutdown.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentShowExtIO;
import de.dalredor.evaarchiv.table.DocumentSearchTable;
import de.dalredor.evaarchiv.table.DocumentSearchTableModel;
import de.dalredor.evaarchiv.table.DocumentTable;
import de.dalredor.evaarchiv.table.FileTable;
import de.dalredor.evaarchiv.threads.ArchiveThread;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.PostboxFileFilter;
import de.dalredor.evaarchiv.viewer.DocumentViewer;
import de.dalredor.evaarchiv.viewer.FileTableViewer;
import de.dalredor.evaarchiv.viewer.ImageImportViewer;
import de.dalredor.evaarchiv.viewer.Viewer;

import evamail.EVAMail;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jdesktop.swingx.JXStatusBar;

/**
 * Hauptfenster von EVA Archiv mit den Ansichten "Dokumente einsehen", "Dokumente archivieren"
 * (Postkorb oder Bildimport) und "Dokumente suchen". Alles, was andere Klassen vom Fenster
 * brauchen, liegt in statischen Feldern; der Konstruktor legt sie an, bevor startGUI fortfährt.
 */
@SuppressWarnings("serial")
public class EvaArchiv extends JFrame {

	/**
	 * These static references are filled once by the constructor; the static actions use them
	 * without null checks, so they are only usable after an EvaArchiv has been created.
	 */
	public static PatientPanel patientPanel;
	public static ArchivePanel archivePanel;
	public static PostboxPanel postboxPanel;
	public static ImageImportPanel imageImportPanel;
	public static DocumentSearchPanel documentSearchPanel;
	public static DocumentTable documentTable;
	public static DocumentSearchTable documentSearchTable;
	public static FileTable fileTable;
	public static DocumentViewer documentViewer;
	public static DocumentViewer documentSearchViewer;
	public static FileTableViewer fileTableViewer;
	public static ImageImportViewer importImageViewer;
	/**
	 * Stays null until exhaustedDocumentAction has run once; disableFrame checks for null before
	 * asking it to close.
	 */
	public static ExhaustedDocumentDialog exhaustedDocumentDialog;
	/**
	 * Starts with the text "0" and the disconnected icon; it sits first in the status bar.
	 */
	public static JLabel dbInfoLabel;
	public static JLabel serverShareLabel;
	/** Aktueller Postkorb, null wenn keiner definiert ist */
	public static File importDir;

	/**
	 * volatile so that threads other than the event dispatch thread see the current view.
	 * imageImportMode keeps its value after archive mode is left, so the active image import is
	 * always tested as archiveMode && imageImportMode.
	 */
	public static volatile boolean archiveMode;
	public static volatile boolean imageImportMode;
	public static volatile boolean documentSearchMode;
	/** Erst nach dem Aufbau des Fensters true; ArchivePanel sperrt den Wechsel während des Archivierens */
	public static volatile boolean switchModeAllowed;
	/**
	 * Evaluated once when the class is loaded; when it is false, showExtDocument only shows an
	 * error message.
	 */
	public static final boolean desktopOpenIsSupported = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN);

	/*
	 * Aktionen, die auf die Auswahl der aktiven Tabelle wirken
	 */
	public static final Action nextDocumentAction = new AbstractActions.AbstractNextDocumentAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// selectRow picks the file table, the search table or the document table from the
			// current view; in image import it does nothing.
			selectRow(true);
		}
	};
	public static final Action previousDocumentAction = new AbstractActions.AbstractPreviousDocumentAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			selectRow(false);
		}
	};
	/**
	 * The file actions always act on the postbox file table. They are placed in the postbox
	 * viewer's menu and in the postbox menu.
	 */
	public static final Action nextFileAction = new AbstractActions.AbstractNextFileAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			fileTable.selectNextRow();
		}
	};
	public static final Action previousFileAction = new AbstractActions.AbstractPreviousFileAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			fileTable.selectPreviousRow();
		}
	};
	public static final Action printAction = new AbstractActions.AbstractPrintAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// In archive mode only the postbox viewer prints and image import prints nothing; both
			// cases return before the document path below.
			if (archiveMode) {
				if (!imageImportMode) {
					fileTableViewer.print();
				}
				return;
			}
			List<Document> documents = getSelectedDocuments();
			if (documents.isEmpty()) {
				return;
			}
			// The result of useNativePrintDialog(null) selects between the system print dialog and
			// the program's own dialog for the same documents.
			if (ConfigurationSettingsPrint.useNativePrintDialog(null)) {
				new PrintDocumentNativeDialog().showDialog(documents);
			} else {
				new PrintDocumentDialog().showDialog(documents);
			}
		}
	};
	public static final Action deleteFilesAction = new AbstractActions.AbstractDeleteFilesAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			deleteSelectedFiles();
		}
	};
	public static final Action editDocumentAction = new AbstractActions.AbstractEditDocumentAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			List<Document> documents = getSelectedDocuments();
			// Editing is only possible with exactly one selected document; updateDocumentActions
			// enables the action under the same condition.
			if (documents.size() == 1) {
				new DocumentDialog(documents.get(0), Globals.archivist);
			}
		}
	};
	public static final Action exportDocumentAction = new AbstractActions.AbstractExportDocumentAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			List<Document> documents = getSelectedDocuments();
			if (!documents.isEmpty()) {
				// Bei der Suche können Dokumente fremder Patienten dabei sein
				new ExportDocumentDialog(documents, documentSearchMode);
			}
		}
	};
	public static final Action evaMailAction = new AbstractActions.AbstractEVAMailAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			sendDocumentsByEVAMail(getSelectedDocuments());
		}
	};
	public static final Action epaExportAction = new AbstractActions.AbstractEPAExportAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			exportDocumentsToEpa(getSelectedDocuments());
		}
	};
	public static final Action automedicExportAction = new AbstractActions.AbstractAutomedicExportAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			List<Document> documents = getSelectedDocuments();
			if (!documents.isEmpty()) {
				// The action state is worked out again right after the export, for the same
				// documents, just as updateDocumentActions does for a new selection.
				Globals.evaArchiv.exportDocumentsToAutomedic(documents);
				Misc.updateAutomedicExportAction(this, documents);
			}
		}
	};
	public static final Action showExtDocumentAction = new AbstractActions.AbstractShowExtDocumentAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			List<Document> documents = getSelectedDocuments();
			// Any selection other than exactly one document passes null, which showExtDocument
			// ignores.
			showExtDocument(documents.size() == 1 ? documents.get(0) : null);
		}
	};

	/*
	 * Aktionen des Fensters (Menü und Symbolleiste)
	 */
	private final Action refreshViewAction = new AbstractActions.AbstractRefreshViewAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Refresh depends on the view. Archive mode queues an "update" message for the file
			// table, search runs the current query again, and the view mode reloads the patient's
			// list keyed by "uci^nummer".
			if (archiveMode) {
				fileTable.messageQueue.offer("update");
			} else if (documentSearchMode) {
				documentSearchPanel.search();
			} else {
				documentTable.listDocumentPat(Globals.patient.uci + "^" + Globals.patient.nummer, null);
			}
		}
	};
	private final Action switchModeAction = new AbstractActions.AbstractSwitchModeAction(false) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Switches between archive and view while keeping imageImportMode, so going back to
			// archive mode reopens the last archive sub-view.
			switchMode(!archiveMode, imageImportMode, false);
		}
	};
	private final Action imageImportAction = new AbstractActions.AbstractImageImportAction(false) {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Enters archive mode in image import, or switches to the postbox if image import is
			// already active: archiveMode true and imageImportMode true gives switchMode(true,
			// false, false).
			switchMode(true, !(archiveMode && imageImportMode), false);
		}
	};
	private final Action documentSearchAction = new AbstractActions.AbstractDocumentSearchAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Always leaves archive mode and turns search on or off; switchMode would force search
			// off only when archive is true.
			switchMode(false, imageImportMode, !documentSearchMode);
		}
	};
	private final Action changeImportDirAction = new AbstractActions.AbstractChangeImportDirAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// No folder is given, so the chooser opens with the main window as parent and the
			// postbox list is rebuilt afterwards.
			changeImportDir(null, true, true, null);
		}
	};
	private final Action changeDokuKuerzelAction = new AbstractActions.AbstractChangeDokuKuerzelAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			changeArchivist(false);
		}
	};
	private final Action logoutDokuKuerzelAction = new AbstractActions.AbstractLogoutDokuKuerzelAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			changeArchivist(true);
		}
	};
	private final Action settingsAction = new AbstractActions.AbstractSettingsAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The title is refreshed whatever the dialog returns; if a restart is needed,
			// Globals.shutDown gets status 1, where exitByUser passes 0.
			boolean restartRequired = new SettingsDialog(EvaArchiv.this).showDialog();
			setWindowTitle();
			if (restartRequired) {
				Globals.shutDown(1);
			}
		}
	};
	private final Action docTypeManagementAction = new AbstractActions.AbstractDocTypeManagementAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			DocTypeManagementDialog.getInstance().enableDialog(Globals.serverConnect);
		}
	};
	private final Action senderManagementAction = new AbstractActions.AbstractSenderManagementAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			SenderManagementDialog.getInstance().enableDialog(Globals.serverConnect);
		}
	};
	private final Action userManagementAction = new AbstractActions.AbstractUserManagementAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			UserManagementDialog.getInstance().enableDialog(Globals.serverConnect);
		}
	};
	private final Action isoImageManagementAction = new AbstractActions.AbstractIsoImageManagementAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			IsoImageManagementDialog.getInstance().enableDialog(Globals.serverConnect, Globals.user, Globals.archivist);
		}
	};
	private final Action exhaustedDocumentAction = new AbstractActions.AbstractExhaustedDocumentAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is sized from the main window and kept in the static field so
			// disableFrame can ask it to close.
			exhaustedDocumentDialog = ExhaustedDocumentDialog.getInstance(getSize());
			exhaustedDocumentDialog.enableDialog();
		}
	};
	private final Action showProtocolFrameAction = new AbstractActions.AbstractShowProtocolFrameAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// By the time this runs, the check box item has already stored its new state in
			// SELECTED_KEY, so the tooltip then offers the opposite action.
			boolean show = Boolean.TRUE.equals(getValue(SELECTED_KEY));
			putValue(SHORT_DESCRIPTION, "Protokollfenster " + (show ? "ausblenden" : "einblenden"));
			// The instance is kept in protocolFrame so disableFrame can close it at shutdown.
			protocolFrame = ProtocolFrame.getInstance(protocolFrameMenuItem);
			if (show) {
				protocolFrame.enableFrame();
			} else {
				protocolFrame.disableFrame();
			}
		}
	};
	private final Action showStatusBarAction = new AbstractActions.AbstractShowStatusBarAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean show = Boolean.TRUE.equals(getValue(SELECTED_KEY));
			putValue(SHORT_DESCRIPTION, "Statusleiste " + (show ? "ausblenden" : "einblenden"));
			statusBar.setVisible(show);
		}
	};
	private final Action showTableStatusBarAction = new AbstractActions.AbstractShowTableStatusBarAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			boolean show = Boolean.TRUE.equals(getValue(SELECTED_KEY));
			putValue(SHORT_DESCRIPTION, "Infoleiste " + (show ? "ausblenden" : "einblenden"));
			// One switch controls the info bars of both tables, as initComponents also sets them
			// together.
			documentTable.getTableStatusBar().setVisible(show);
			documentSearchTable.getTableStatusBar().setVisible(show);
		}
	};
	private final Action showSmallIconsAction = new AbstractActions.AbstractShowSmallIconsAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The call with the selected state returns the value used for the tooltip; the icon
			// size itself only changes after a restart, as the message says.
			boolean small = ConfigurationSettings.showSmallIcons(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
			putValue(SHORT_DESCRIPTION, (small ? "Große" : "Kleine") + " Symbole verwenden");
			SimpleDialog.show(EvaArchiv.this, "Kleine Symbole", "Die Änderung wird nach einem Neustart von EVA Archiv wirksam.",
					JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
		}
	};
	private final Action aboutAction = new AbstractActions.AbstractAboutAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			InfoDialog.getInstance().enableDialog(true);
		}
	};
	private final Action updateAction = new AbstractActions.AbstractUpdateAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			new UpdateDialog();
		}
	};
	private final Action testSrvConnectAction = new AbstractActions.AbstractTestSrvConnectAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			Globals.serverConnect.test(EvaArchiv.this);
		}
	};
	private final Action exitProgAction = new AbstractActions.AbstractExitProgAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			exitByUser();
		}
	};

	/*
	 * Komponenten des Fensters
	 */
	private static boolean guiReady;
	/**
	 * The cards "VIEW", "SEARCH" and "ARCHIVE" are added in initComponents and chosen in
	 * switchMode.
	 */
	private final CardLayout mainCardLayout = new CardLayout();
	private final JPanel mainCards = new JPanel(mainCardLayout);
	/**
	 * The left and right archive card panels both use the names "POSTBOX" and "IMPORT", and
	 * switchMode shows the same name in both, so list and viewer always match.
	 */
	private final CardLayout archiveLeftCardLayout = new CardLayout();
	private final JPanel archiveLeftCards = new JPanel(archiveLeftCardLayout);
	private final CardLayout archiveRightCardLayout = new CardLayout();
	private final JPanel archiveRightCards = new JPanel(archiveRightCardLayout);
	private final JSplitPane documentSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
	private final JSplitPane documentSearchSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
	private final JSplitPane archiveSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
	private final JXStatusBar statusBar = new JXStatusBar();
	private final JLabel demoModeLabel = new JLabel(" Demomodus ");
	/**
	 * updateModeUI shows the document menu outside archive mode and the postbox menu only in the
	 * postbox sub-view.
	 */
	private JMenu documentMenu;
	private JMenu postboxMenu;
	private JCheckBoxMenuItem protocolFrameMenuItem;
	private ProtocolFrame protocolFrame;

	public EvaArchiv() {
		// Die Panels erzeugen Dialoge mit dem Hauptfenster als Eigentümer
		Globals.evaArchiv = this;
		setIconImages(Icons.getWindowIconImages());
		// Closing the window goes through exitByUser, so the optional question and
		// Globals.shutDown run instead of Swing closing the frame itself.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exitByUser();
			}
		});

		dbInfoLabel = new JLabel("0", Icons.getSmallImageIcon("actions", "network-disconnect"), JLabel.LEFT);
		dbInfoLabel.setOpaque(true);
		dbInfoLabel.setToolTipText("Verbindungsstatus zum EVA Server");
		serverShareLabel = new JLabel(Globals.serverShareDir != null ? Globals.serverShareDir.getPath() : "",
				Icons.getSmallImageIcon("places", "folder-remote"), JLabel.LEFT);
		serverShareLabel.setToolTipText("Freigabe auf dem Server");
		// The first entry of the recently used postbox list becomes the starting folder, which the
		// fileTable.changeDir call after initComponents opens.
		importDir = Globals.importDirMRU.getFirst();

		// Betrachter
		documentViewer = new DocumentViewer(viewerMenuObjects(nextDocumentAction, previousDocumentAction), Constants.USER_PREFS_VIEWER_DOCUMENT,
				true, true, true);
		// Both document viewers get the document next/previous actions, which go through selectRow
		// to the table of the visible view.
		documentSearchViewer = new DocumentViewer(viewerMenuObjects(nextDocumentAction, previousDocumentAction),
				Constants.USER_PREFS_VIEWER_DOCUMENT_SEARCH, true, true, true);
		// The postbox viewer gets the file actions instead, which always move in the file table.
		fileTableViewer = new FileTableViewer(viewerMenuObjects(nextFileAction, previousFileAction));
		importImageViewer = new ImageImportViewer();

		// Tabellen und Panels
		documentTable = new DocumentTable();
		DocumentSearchTableModel documentSearchTableModel = new DocumentSearchTableModel();
		documentSearchTable = new DocumentSearchTable(documentSearchTableModel);
		// Overriding changeDir keeps importDir in step with every folder change made on the table,
		// not only those made through changeImportDir.
		fileTable = new FileTable() {
			@Override
			public void changeDir(File dir) {
				// Auch "Postkorb aus der Liste entfernen" wechselt den Ordner direkt in der Tabelle
				importDir = dir;
				super.changeDir(dir);
			}
		};
		patientPanel = new PatientPanel();
		postboxPanel = new PostboxPanel();
		archivePanel = new ArchivePanel();
		imageImportPanel = new ImageImportPanel();
		documentSearchPanel = new DocumentSearchPanel(documentSearchTable, documentSearchTableModel);

		// Listener
		fileTableViewer.addPropertyChangeListener(fileTable);
		fileTable.addPropertyChangeListener("SELECTED_FILE", archivePanel);
		fileTable.addPropertyChangeListener("SELECTED_FILE", e -> toggleActionUI());
		// The archive panel hears about archivist and patient changes through the events fired by
		// archivistHasChanged and patientHasChanged.
		addPropertyChangeListener("ARCHIVIST", archivePanel);
		addPropertyChangeListener("PATIENT", archivePanel);
		// getValueIsAdjusting filters out the events in the middle of a drag selection, so the
		// actions are updated once per finished change; one listener serves both tables.
		ListSelectionListener documentSelectionListener = e -> {
			if (!e.getValueIsAdjusting()) {
				updateDocumentActions();
			}
		};
		documentTable.getSelectionModel().addListSelectionListener(documentSelectionListener);
		documentSearchTable.getSelectionModel().addListSelectionListener(documentSelectionListener);

		// initComponents creates the menus and cards that updateModeUI and switchMode use, so it
		// must run before the first changeDir and updateModeUI.
		initComponents();
		fileTable.changeDir(importDir);

		// Until here, toggleActionUI and updateDocumentActions return at once because guiReady is
		// false, and switchMode refuses while switchModeAllowed is false.
		switchModeAllowed = true;
		guiReady = true;
		updateModeUI();
	}

	/*
	 * Öffentliche Methoden
	 */

	/**
	 * Wechselt den Postkorb. Ohne Ordner und mit askForDir wird ein Ordner erfragt (Dialog beim
	 * übergebenen Button), mit updateList wird die Postkorbliste neu aufgebaut.
	 */
	public static void changeImportDir(File dir, boolean askForDir, boolean updateList, JButton button) {
		if (dir == null && askForDir) {
			// The chooser opens in the parent of the current postbox, so its sibling folders are
			// visible; with no postbox it opens in the chooser's default folder.
			JFileChooser chooser = new JFileChooser(importDir != null ? importDir.getParentFile() : null);
			chooser.setDialogTitle("Postkorb wechseln");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (importDir != null) {
				// With a current postbox, the all-files filter is removed and a PostboxFileFilter
				// built from that postbox becomes the only filter.
				chooser.setAcceptAllFileFilterUsed(false);
				chooser.setFileFilter(new PostboxFileFilter(importDir));
			}
			// The given button, or else the main window, is the dialog's parent; any result other
			// than APPROVE_OPTION, such as cancel, leaves everything as it was.
			if (chooser.showDialog(button != null ? button : Globals.evaArchiv, "Auswählen") != JFileChooser.APPROVE_OPTION) {
				return;
			}
			dir = chooser.getSelectedFile();
		}
		// Reached with null when askForDir is false; nothing changes then.
		if (dir == null) {
			return;
		}
		importDir = dir;
		// The folder is stored in the recent list under its absolute path before the table
		// switches to it.
		Globals.importDirMRU.put(dir.getAbsolutePath(), dir);
		fileTable.changeDir(dir);
		if (updateList) {
			postboxPanel.updateList();
		}
	}

	/**
	 * Öffnet das Dokument mit dem Standardprogramm des Systems. Null (nicht genau eine Zeile
	 * ausgewählt) wird ignoriert.
	 */
	public static void showExtDocument(final Document document) {
		if (document == null) {
			return;
		}
		if (!desktopOpenIsSupported) {
			SimpleDialog.show(Globals.evaArchiv, "Dokument öffnen",
					"Das Öffnen mit dem Standardprogramm wird von diesem System nicht unterstützt.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
			return;
		}
		// The wait cursor set here is reset in done, on the event dispatch thread, whatever the
		// outcome.
		Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		Constants.SW_EXECUTOR.execute(new SwingWorker<List<File>, Void>() {
			@Override
			protected List<File> doInBackground() {
				// Loading runs on the shared executor, off the event dispatch thread; the worker
				// itself is handed to DocumentShowExtIO.
				return new DocumentShowExtIO(document, this).getCachedFiles();
			}

			@Override
			protected void done() {
				Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				List<File> files = null;
				try {
					// get rethrows a failure from doInBackground as ExecutionException; it is
					// logged and then handled like an empty result.
					files = get();
				} catch (InterruptedException | ExecutionException ex) {
					Constants.LOGGER.warning(ex.toString());
				}
				if (files == null || files.isEmpty()) {
					SimpleDialog.show(Globals.evaArchiv, "Dokument öffnen", "Das Dokument konnte nicht geladen werden.", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
					return;
				}
				// Each file is opened on its own, so one that fails shows its own message and the
				// rest are still opened.
				for (File file : files) {
					try {
						Desktop.getDesktop().open(file);
					} catch (IOException | RuntimeException ex) {
						Constants.LOGGER.warning(ex.toString());
						SimpleDialog.show(Globals.evaArchiv, "Dokument öffnen", "Die Datei " + file.getName() + " konnte nicht geöffnet werden.\n"
								+ ex.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
					}
				}
			}
		});
	}

	/**
	 * Bewertet den Zustand der Fensteraktionen neu, z. B. nach einer Änderung in einem Betrachter.
	 */
	public static void toggleActionUI() {
		if (!guiReady) {
			return;
		}
		if (archiveMode) {
			int pages = imageImportMode ? importImageViewer.getPages() : fileTableViewer.getPages();
			// The page count comes from the viewer of the active archive sub-view. E.g. image
			// import with 3 pages enables archiving and saving, but printing stays off in image
			// import whatever the page count. The archive action also needs switchModeAllowed,
			// which the archive panel clears while archiving.
			printAction.setEnabled(!imageImportMode && pages > 0);
			// Nur die Zahl der Zeilen: während die Tabelle geleert wird, kann die Auswahl noch auf alte Zeilen zeigen
			archivePanel.archiveAction.setEnabled(switchModeAllowed && (imageImportMode ? pages > 0 : fileTable.getSelectedRowCount() > 0));
			if (imageImportMode) {
				imageImportPanel.enableSaveImageAction(pages > 0);
			}
		} else {
			// Outside archive mode, printing only needs at least one selected document in the
			// visible table.
			printAction.setEnabled(!getSelectedDocuments().isEmpty());
		}
	}

	/**
	 * Holt das Fenster in den Vordergrund, auch aus der Taskleiste.
	 */
	public void windowToFront() {
		// Only the iconified bit is cleared, so a maximized state, for example, is kept.
		if ((getExtendedState() & Frame.ICONIFIED) != 0) {
			setExtendedState(getExtendedState() & ~Frame.ICONIFIED);
		}
		setVisible(true);
		// Manche Fenstermanager holen ein Fenster nur über "immer im Vordergrund" nach vorne
		setAlwaysOnTop(true);
		setAlwaysOnTop(false);
		toFront();
		requestFocus();
	}

	public void setWindowTitle() {
		// The demo mode marker is added to the title and shown as the red label in the status bar.
		setTitle(Globals.getWindowTitle() + (Globals.isDemoMode ? "- Demomodus " : ""));
		demoModeLabel.setVisible(Globals.isDemoMode);
	}

	public void patientHasChanged() {
		setWindowTitle();
		// With null as the old value, the property change event is delivered even when the same
		// patient object is set again, as long as it is not null.
		firePropertyChange("PATIENT", null, Globals.patient);
		updateDocumentActions();
	}

	public void archivistHasChanged() {
		setWindowTitle();
		firePropertyChange("ARCHIVIST", null, Globals.archivist);
	}

	public void switchToShowDocumentMode() {
		// Only leaves archive or search mode; in the view mode nothing happens, so the list is not
		// reloaded.
		if (archiveMode || documentSearchMode) {
			switchMode(false, imageImportMode, false);
		}
	}

	/**
	 * Zeigt das Fenster mit der gespeicherten Größe, Position und dem gespeicherten Zustand.
	 */
	public void enableFrame() {
		// The saved state has its iconified bit cleared, so the window never starts minimized.
		setBounds(ConfigurationSettings.windowBoundsEvaArchiv(Constants.USER_PREFS, null));
		setExtendedState(ConfigurationSettings.windowStateEvaArchiv(null) & ~Frame.ICONIFIED);
		setWindowTitle();
		setVisible(true);
		// The window is laid out first because the proportional divider locations use the split
		// panes' real size and have no effect before the panes are on screen.
		validate();
		documentSplitPane.setDividerLocation(0.4);
		documentSearchSplitPane.setDividerLocation(0.5);
		archiveSplitPane.setDividerLocation(0.4);
		documentTable.requestFocusInWindow();
	}

	/**
	 * Beenden durch den Benutzer (Menü, Alt+F4, Fenster schließen), auf Wunsch mit Rückfrage; andere Aufrufer von
	 * Globals.shutDown (ARCHIV^SSD, Neustart, Update) haben schon gefragt oder fragen nicht.
	 */
	private void exitByUser() {
		// If "ask_before_shutdown" is false, shutdown starts at once; otherwise only YES
		// continues, and closing the question counts as no.
		if (!Constants.USER_PREFS.getBoolean("ask_before_shutdown", true) || SimpleDialog.show(this, "Bestätigung erforderlich",
				"Möchten Sie EVA Archiv beenden?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) == JOptionPane.YES_OPTION) {
			Globals.shutDown(0);
		}
	}

	/**
	 * Bereitet das Beenden vor. Liefert false, wenn das Fenster nicht geschlossen werden darf.
	 */
	public boolean disableFrame() {
		if (!SwingUtilities.isEventDispatchThread()) {
			// Der Server kann das Beenden aus einem anderen Thread anstoßen
			boolean[] result = {true};
			try {
				// The one-element array carries the result out of the lambda, which runs this
				// method again on the event dispatch thread while invokeAndWait blocks.
				SwingUtilities.invokeAndWait(() -> result[0] = disableFrame());
			} catch (InterruptedException | java.lang.reflect.InvocationTargetException ex) {
				Constants.LOGGER.log(Level.WARNING, "", ex);
			}
			return result[0];
		}
		// A running archive job stops the shutdown; the user has to exit again once it is done.
		if (archivePanel.archiveThread != null && archivePanel.archiveThread.isBusy()) {
			SimpleDialog.show(this, "EVA Archiv beenden", "Es wird noch ein Dokument archiviert.\nBitte beenden Sie EVA Archiv danach erneut.",
					JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
			return false;
		}
		// Each open management dialog can refuse to close; the || chain stops at the first
		// refusal, so the dialogs after it are not asked.
		if ((exhaustedDocumentDialog != null && !exhaustedDocumentDialog.disableDialog()) || !DocTypeManagementDialog.getInstance().disableDialog()
				|| !SenderManagementDialog.getInstance().disableDialog() || !UserManagementDialog.getInstance().disableDialog()) {
			return false;
		}
		// Fragt nach nicht gespeicherten Seiten des Bildimports
		if (!imageImportPanel.disablePanel()) {
			// If the user keeps the unsaved pages, the panel is enabled again only when image
			// import is the visible view.
			if (archiveMode && imageImportMode) {
				imageImportPanel.enablePanel();
			}
			return false;
		}
		// From here the shutdown is accepted: the archive panel, full-screen viewers and the
		// protocol frame are closed before the settings are saved.
		archivePanel.disablePanel(true);
		disableFullScreenModes();
		if (protocolFrame != null) {
			protocolFrame.disableFrame();
		}

		// Fenstereinstellungen speichern
		int state = getExtendedState() & ~Frame.ICONIFIED;
		// The iconified bit is stripped so a restore never starts minimized. Bounds are only saved
		// when the window is not maximized in either direction, so the last normal size survives a
		// maximized exit.
		ConfigurationSettings.windowStateEvaArchiv(state);
		if ((state & Frame.MAXIMIZED_BOTH) == 0) {
			ConfigurationSettings.windowBoundsEvaArchiv(Constants.USER_PREFS, getBounds());
		}
		// Saves the widths of the first five file table columns as filetable_column_0_width to
		// filetable_column_4_width; getColumn throws if the table has fewer than five columns.
		for (int i = 0; i < 5; i++) {
			Constants.USER_PREFS.putInt("filetable_column_" + i + "_width", fileTable.getColumnModel().getColumn(i).getWidth());
		}
		Constants.USER_PREFS.putBoolean("show_status_bar", Boolean.TRUE.equals(showStatusBarAction.getValue(Action.SELECTED_KEY)));
		Constants.USER_PREFS.putBoolean("show_table_status_bar", Boolean.TRUE.equals(showTableStatusBarAction.getValue(Action.SELECTED_KEY)));

		// With switchModeAllowed false, switchMode beeps and refuses, and toggleActionUI keeps the
		// archive action off.
		switchModeAllowed = false;
		setVisible(false);
		return true;
	}

	/**
	 * Exportiert die Dokumente in die automedic-App (Chat-Verzeichnis des Patienten unter evaext).
	 */
	public void exportDocumentsToAutomedic(List<Document> documents) {
		if (documents == null || documents.isEmpty()) {
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Documents whose target file already exists are skipped without a message; they count
		// neither as exported nor as errors.
		List<Document> alreadyExported = Misc.getAlreadyExistingAutomedicTargetFiles(documents);
		int exported = 0;
		StringBuilder errors = new StringBuilder();
		for (Document document : documents) {
			if (alreadyExported.contains(document)) {
				continue;
			}
			String result = Misc.getAutomedicTargetFile(document);
			// A result starting with "SUCCESS " carries the target path from index 8 on. Any other
			// result is taken as an error text whose first six characters are dropped.
			// exportDocumentToAutomedic returns null on success.
			String error = result.startsWith("SUCCESS ") ? exportDocumentToAutomedic(document, Paths.get(result.substring(8))) : result.substring(6);
			if (error == null) {
				exported++;
			} else {
				errors.append("<br>").append(Misc.getDocumentTitle(document)).append(": ").append(error);
			}
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// One document gives "Ein Dokument wurde"; 0 or 3 give "0 Dokumente wurden" or "3
		// Dokumente wurden".
		String message = exported == 1 ? "Ein Dokument wurde" : exported + " Dokumente wurden";
		// Dialog type 0 with no errors, else 2; each error line already starts with <br> for the
		// HTML message.
		OkDialog.getInstance().showDialog(this, null, errors.length() == 0 ? 0 : 2, Globals.UCI + " Archiv",
				String.valueOf(automedicExportAction.getValue(Action.NAME)),
				"<html>" + message + " in automedic exportiert." + (errors.length() == 0 ? "" : "<br><br>Fehler:" + errors) + "</html>");
	}

	/*
	 * Private Hilfsmethoden
	 */

	/**
	 * Wechselt die Ansicht; liefert false, wenn der Wechsel nicht erlaubt ist oder abgelehnt wurde.
	 */
	private boolean switchMode(boolean archive, boolean imageImport, boolean search) {
		// Search is only possible outside archive mode, e.g. switchMode(true, false, true) ends in
		// the postbox view with search off.
		search = search && !archive;
		// A refused switch runs updateModeUI again, so labels and the search toggle, which the
		// click may already have changed, show the view that is really active.
		if (!switchModeAllowed) {
			Toolkit.getDefaultToolkit().beep();
			updateModeUI();
			return false;
		}
		// wasImageImport counts only if archive mode was active, because imageImportMode alone
		// outlives archive mode.
		boolean wasArchive = archiveMode, wasImageImport = archiveMode && imageImportMode, wasSearch = documentSearchMode;
		// Moving from image import to the postbox asks about unsaved pages and can be refused.
		// Leaving archive mode only suspends the panel, so its pages are still there on return.
		if (wasImageImport && !(archive && imageImport)) {
			if (archive) {
				// Bildimport verlassen: nicht gespeicherte Seiten erfragen
				if (!imageImportPanel.disablePanel()) {
					imageImportPanel.enablePanel();
					updateModeUI();
					return false;
				}
			} else {
				// Nur unterbrechen, die Seiten bleiben bis zur Rückkehr erhalten
				imageImportPanel.suspendPanel();
			}
		}
		if (wasArchive && !archive) {
			archivePanel.disablePanel(false);
		}
		// Every accepted switch takes all four viewers out of full-screen mode before the cards
		// change.
		disableFullScreenModes();
		archiveMode = archive;
		imageImportMode = imageImport;
		documentSearchMode = search;
		if (archive) {
			// archivePanel.enablePanel runs only when entering archive mode, not when moving
			// between postbox and image import.
			if (!wasArchive) {
				archivePanel.enablePanel();
			}
			String card = imageImport ? "IMPORT" : "POSTBOX";
			archiveLeftCardLayout.show(archiveLeftCards, card);
			archiveRightCardLayout.show(archiveRightCards, card);
			mainCardLayout.show(mainCards, "ARCHIVE");
			if (imageImport) {
				if (!wasImageImport) {
					imageImportPanel.enablePanel();
				}
			} else {
				fileTable.requestFocusInWindow();
			}
		} else if (search) {
			mainCardLayout.show(mainCards, "SEARCH");
			documentSearchPanel.enablePanel();
		} else {
			mainCardLayout.show(mainCards, "VIEW");
			// Only a return from archive or search reloads the patient's list; otherwise the
			// document table just gets the focus.
			if (wasArchive || wasSearch) {
				documentTable.listDocumentPat(Globals.patient.uci + "^" + Globals.patient.nummer, null);
			}
			documentTable.requestFocusInWindow();
		}
		updateModeUI();
		return true;
	}

	/**
	 * Passt Beschriftungen, Menüs und Aktionen an die aktuelle Ansicht an.
	 */
	private void updateModeUI() {
		// Throwaway actions built for the current state supply the name, tooltip and icons, which
		// are copied into the real actions, so menu and toolbar update in place.
		copyActionValues(new AbstractActions.AbstractSwitchModeAction(archiveMode) {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		}, switchModeAction);
		copyActionValues(new AbstractActions.AbstractImageImportAction(archiveMode && imageImportMode) {
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		}, imageImportAction);
		// Setting SELECTED_KEY keeps the search toggle button and its menu check box in step with
		// documentSearchMode.
		documentSearchAction.putValue(Action.SELECTED_KEY, documentSearchMode);
		documentMenu.setVisible(!archiveMode);
		postboxMenu.setVisible(archiveMode && !imageImportMode);
		updateDocumentActions();
		toggleActionUI();
	}

	private static void copyActionValues(Action source, Action target) {
		// Only these four keys are copied; the enabled state and SELECTED_KEY stay with the target
		// action.
		for (String key : new String[] {Action.NAME, Action.SHORT_DESCRIPTION, Action.SMALL_ICON, Action.LARGE_ICON_KEY}) {
			target.putValue(key, source.getValue(key));
		}
	}

	/**
	 * Setzt den Zustand der Dokumentaktionen nach der Auswahl der aktiven Tabelle.
	 */
	private static void updateDocumentActions() {
		if (!guiReady) {
			return;
		}
		List<Document> documents = getSelectedDocuments();
		editDocumentAction.setEnabled(documents.size() == 1);
		exportDocumentAction.setEnabled(!documents.isEmpty());
		evaMailAction.setEnabled(!documents.isEmpty());
		// Opening a document externally depends only on the view, not on the selection;
		// showExtDocument ignores anything other than a single document.
		showExtDocumentAction.setEnabled(!archiveMode);
		// epaExportAction is given null instead of an empty list when nothing is selected.
		Misc.updateEPAExportAction(epaExportAction, documents.isEmpty() ? null : documents);
		// Without the license, automedicExportAction keeps its state; initComponents only adds it
		// to the menu when the license is active.
		if (Misc.isLicenseActive(Misc.License.AUTOMEDIC_MEDICATION_ORDER_CHAT)) {
			Misc.updateAutomedicExportAction(automedicExportAction, documents);
		}
		toggleActionUI();
	}

	private static List<Document> getSelectedDocuments() {
		// Empty in archive mode and before the tables exist, so document actions stay off there;
		// otherwise the selection of the visible table.
		if (archiveMode || documentTable == null) {
			return Collections.emptyList();
		}
		return documentSearchMode ? documentSearchTable.getSelectedDocuments() : documentTable.getSelectedDocuments();
	}

	private static void disableFullScreenModes() {
		// All four viewers must already exist, because a null entry would throw here.
		for (Viewer viewer : Arrays.asList(documentViewer, documentSearchViewer, fileTableViewer, importImageViewer)) {
			viewer.disableFullScreenMode();
		}
	}

	private static void selectRow(boolean next) {
		// Routes next/previous to the table of the visible view; image import has no row list, so
		// the call is ignored.
		if (archiveMode) {
			if (imageImportMode) {
				return;
			}
			if (next) {
				fileTable.selectNextRow();
			} else {
				fileTable.selectPreviousRow();
			}
		} else if (documentSearchMode) {
			if (next) {
				documentSearchTable.selectNextRow();
			} else {
				documentSearchTable.selectPreviousRow();
			}
		} else if (next) {
			documentTable.selectNextRow();
		} else {
			documentTable.selectPreviousRow();
		}
	}

	/**
	 * The selection is read first, but files are only deleted in the postbox view with at least
	 * one selected file.
	 */
	private static void deleteSelectedFiles() {
		List<File> files = fileTable.getSelectedFiles();
		if (!archiveMode || imageImportMode || files.isEmpty()) {
			return;
		}
		// One file is named in the question, e.g. "die Datei\nscan.pdf"; more give the count, e.g.
		// "die 3 ausgewählten Dateien".
		String what = files.size() == 1 ? "die Datei\n" + files.get(0).getName() : "die " + files.size() + " ausgewählten Dateien";
		if (SimpleDialog.show(Globals.evaArchiv, "Bestätigung erforderlich", "Möchten Sie " + what + "\nendgültig löschen?",
				JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
			return;
		}
		// Die Auswahl zuerst aufheben, damit der Betrachter die Dateien freigibt
		fileTable.clearSelection();
		List<String> failed = new ArrayList<>();
		for (File file : files) {
			try {
				// deleteIfExists treats a file already gone as success; only an IOException marks
				// a file as failed, and the loop goes on with the rest.
				Files.deleteIfExists(file.toPath());
			} catch (IOException ex) {
				Constants.LOGGER.warning(ex.toString());
				failed.add(file.getName());
			}
		}
		// The table is refreshed through its message queue once all deletions are done, even if
		// some failed.
		fileTable.messageQueue.offer("update");
		if (!failed.isEmpty()) {
			SimpleDialog.show(Globals.evaArchiv, "Fehler beim Löschen", "Folgende Dateien konnten nicht gelöscht werden:\n" + String.join("\n", failed),
					JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
		}
	}

	/**
	 * Wechselt (logout false) oder meldet (logout true) das Dokumentationskürzel ab.
	 */
	private void changeArchivist(boolean logout) {
		Archivist archivist = ArchivistDialog.getInstance().enableDialog(Globals.UCI, Globals.archivist.getAcronym(), Globals.serverConnect,
				Globals.archivistPrmHashMap, logout, !Globals.archivist.getAcronym().trim().isEmpty(), false, false);
		Globals.changeArchivist(archivist);
	}

	/**
	 * Bereitet die Dokumente für den Upload in die ePA vor, wie der Dokumentbetrachter für ein
	 * einzelnes Dokument.
	 */
	private static void exportDocumentsToEpa(List<Document> documents) {
		if (documents.isEmpty()) {
			return;
		}
		String name = String.valueOf(epaExportAction.getValue(Action.NAME));
		int prepared = 0;
		Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			// A missing connector or direct interface throws RemoteException here, so the offline
			// case reaches the same error dialog as a failed call.
			if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
				throw new RemoteException("Die Datenbankschnittstelle EJC ist offline");
			}
			for (Document document : documents) {
				// The database function gets the document index and EIO as quoted strings. A
				// document counts as prepared only if the text returned equals its index, e.g.
				// index 42 returning "42".
				String archivIdEpa = Globals.evaConnector.executeCommand(Globals.UCI,
						"W $$documentToEpa^ARCHIV10(\"" + document.getDBIndex() + "\",\"" + Globals.EIO + "\")");
				if (Objects.equals(document.getDBIndex().toString(), archivIdEpa)) {
					prepared++;
				}
			}
			// Listeners are told once per patient, keyed by "uci nummer", so ten documents of one
			// patient send two messages instead of twenty.
			Set<String> notified = new HashSet<>();
			for (Document document : documents) {
				if (!notified.add(document.getUCI() + " " + document.getPatNumber())) {
					continue;
				}
				Globals.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT ARCHIV UPDATE " + document.getUCI() + " " + document.getPatNumber());
				Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIVU^" + document.getUCI() + "^" + document.getPatNumber());
			}
		} catch (MumpsExecuteException | RemoteException ex) {
			// Any failure, even after some documents were prepared, ends with the network error
			// dialog and skips the summary.
			Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			Constants.LOGGER.log(Level.SEVERE, "Fehler beim Aufruf einer Datenbankfunktion", ex);
			OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 2, Globals.UCI + " Archiv", name,
					"Aufgrund eines Netzwerkproblems konnte das Dokument nicht in die ePA hochgeladen werden.");
			return;
		}
		Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		boolean single = documents.size() == 1;
		// Partial success reports the missing count, e.g. 5 documents with 3 prepared gives "2 von
		// 5 Dokumenten konnten".
		if (prepared == documents.size()) {
			OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 0, Globals.UCI + " Archiv", name,
					"<html>" + (single ? "Das Dokument wurde" : "Die Dokumente wurden") + " für den Upload in die ePA vorbereitet.</html>");
		} else {
			OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 2, Globals.UCI + " Archiv", name,
					"<html>" + (single ? "Das Dokument konnte" : (documents.size() - prepared) + " von " + documents.size() + " Dokumenten konnten")
					+ " nicht für den Upload in die ePA vorbereitet werden.</html>");
		}
	}

	/**
	 * Exportiert die Dokumente in ein temporäres Verzeichnis und übergibt es an EVA-Mail, wie der
	 * Dokumentbetrachter für ein einzelnes Dokument.
	 */
	private static void sendDocumentsByEVAMail(List<Document> documents) {
		if (documents.isEmpty()) {
			return;
		}
		try {
			// Class.forName checks at run time that the mail library is there before any of its
			// classes are used below.
			Class.forName("evamail.EVAMail");
		} catch (ClassNotFoundException ex) {
			SimpleDialog.show(Globals.evaArchiv, "EVA-Version V235 benötigt",
					"<html>Um die <b>aktualisierte Version</b> von <b>EVA-Mail</b> nutzen zu können,<br>müssen Sie zuvor das <b>EVA-Quartalsupdate V235 einspielen</b>.</html>",
					JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
			return;
		}
		final Path exportDir;
		try {
			// Each call gets a new temporary folder; the cancel, failure and refusal branches
			// below delete it again.
			exportDir = Files.createTempDirectory("evaarchiv_autoexport_");
		} catch (IOException ex) {
			Constants.LOGGER.log(Level.SEVERE, "Erzeugung eines temporären Verzeichnisses fehlgeschlagen", ex);
			SimpleDialog.show(Globals.evaArchiv, "Dateiexport fehlgeschlagen",
					"<html>Die Erzeugung eines temporären Verzeichnisses ist fehlgeschlagen.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
			return;
		}
		// INCOMPLETE has no break: answering YES falls through into SUCCESS and opens the mail
		// dialog with the partial export.
		switch (new ExportDocumentDialog(documents, documentSearchMode, exportDir.toFile()).getExportResult()) {
			case INCOMPLETE:
				if (SimpleDialog.show(Globals.evaArchiv, "Dateiexport unvollständig",
						"<html>Es konnten nicht alle Dateien exportiert werden.<br>Möchten Sie dennoch fortfahren?</html>", JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null) != JOptionPane.YES_OPTION) {
					FileUtils.deleteQuietly(exportDir.toFile());
					return;
				}
			case SUCCESS:
				// Nur bei Dokumenten eines einzigen Patienten wird dessen Nummer übergeben
				String patNumber = documents.get(0).getPatNumber();
				// The patient number is passed only if it has 1 to 9 digits and every document has
				// the same one; nine digits always fit in an int. E.g. "12345" on every document
				// gives 12345, while mixed patients give 0 and the title "Allgemein".
				int patientNumber = 0;
				if (patNumber != null && patNumber.matches("\\d{1,9}")
						&& documents.stream().allMatch(document -> Objects.equals(document.getPatNumber(), patNumber))) {
					patientNumber = Integer.parseInt(patNumber);
				}
				// fontSizeInPercent / 100D turns e.g. 125 into a scale of 1.25; Globals.EIO must
				// be numeric, or parseInt throws.
				EVAMail evaMail = new EVAMail(Globals.evaArchiv, Globals.fontSizeInPercent / 100D, Globals.evaConnector, Globals.UCI, Constants.LOGGER,
						Integer.parseInt(Globals.EIO), "EVA Archiv - " + (patientNumber == 0 ? "Allgemein" : "Patient"), patientNumber,
						new LinkedList<>(), exportDir.toFile(), Globals.archivist != null ? Globals.archivist.getAcronym() : null, false);
				if (evaMail.isAllowed()) {
					evaMail.showDialog();
				} else {
					SimpleDialog.show(Globals.evaArchiv, "EVA-Mail nicht aktiv",
							"<html>Die E-Mail-Funktion ist nicht aktiv.<br><br>Wenn Sie diese Funktion nutzen möchten,<br>kontaktieren Sie bitte die EVA-Hotline.</html>",
							JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
					FileUtils.deleteQuietly(exportDir.toFile());
				}
				break;
			case FAILURE:
			case CANCELLED:
				FileUtils.deleteQuietly(exportDir.toFile());
				break;
			default:
				break;
		}
	}

	/**
	 * Schreibt ein Dokument als automedic-Zieldatei: ein direkt unterstützter Eintrag wird kopiert,
	 * ein anderer als PNG geschrieben, mehrere Einträge werden zu einem PDF zusammengefasst.
	 *
	 * @return null bei Erfolg, sonst die Fehlermeldung
	 */
	private static String exportDocumentToAutomedic(Document document, Path targetFile) {
		List<File> files = new DocumentShowExtIO(document, null).getCachedFiles();
		// There must be one cached file per document entry; a different count is treated as a
		// failed load.
		if (files == null || files.isEmpty() || files.size() != document.getEntrys().size()) {
			return "Das Dokument konnte nicht geladen werden";
		}
		List<PDDocument> sources = new ArrayList<>();
		try {
			// Missing parent folders of the target are created before anything is written.
			Files.createDirectories(targetFile.getParent());
			String targetExtension = FilenameUtils.getExtension(targetFile.toString()).toLowerCase();
			// A single file is copied as it is unless the target ends in png, in which case it is
			// decoded and written again as PNG. E.g. one PDF to a .pdf target is copied, one JPEG
			// to a .png target is converted.
			if (files.size() == 1 && !targetExtension.equals("png")) {
				Files.copy(files.get(0).toPath(), targetFile, StandardCopyOption.REPLACE_EXISTING);
			} else if (files.size() == 1) {
				BufferedImage image = ImageIO.read(files.get(0));
				// ImageIO.read returns null for a format without a reader, and write returns false
				// when no PNG writer is found; both give the unsupported-format message.
				if (image == null || !ImageIO.write(image, "png", targetFile.toFile())) {
					return "Das Dateiformat wird nicht unterstützt";
				}
			} else {
				// Several files always become one PDF: PDF entries are appended, TIFF files go
				// through Misc.convertTiff2PNG, and every resulting or other image becomes one
				// page.
				try (PDDocument pdf = new PDDocument()) {
					for (File file : files) {
						String extension = FilenameUtils.getExtension(file.getName()).toLowerCase();
						if (extension.equals("pdf")) {
							PDDocument source = Loader.loadPDF(file);
							// Source PDFs stay open until the merged document is saved, because
							// appendDocument can still read from them; the finally block closes
							// them.
							sources.add(source);
							new PDFMergerUtility().appendDocument(pdf, source);
							continue;
						}
						List<Path> images = extension.startsWith("tif") ? Misc.convertTiff2PNG(file.toPath()) : Collections.singletonList(file.toPath());
						if (images == null) {
							// An early return inside try-with-resources still closes the new PDF
							// without saving it, so no partial target file is written.
							return "Die Datei " + file.getName() + " konnte nicht konvertiert werden";
						}
						for (Path imagePath : images) {
							BufferedImage image = ImageIO.read(imagePath.toFile());
							if (image == null) {
								return "Das Dateiformat von " + file.getName() + " wird nicht unterstützt";
							}
							addImagePage(pdf, image);
						}
					}
					pdf.save(targetFile.toFile());
				}
			}
			return null;
		} catch (IOException ex) {
			Constants.LOGGER.log(Level.SEVERE, "automedic-Export fehlgeschlagen: " + targetFile, ex);
			return "Die Datei konnte nicht geschrieben werden";
		} finally {
			// Runs on every exit, including the early returns, so every loaded source PDF gets
			// closed.
			for (PDDocument source : sources) {
				try {
					source.close();
				} catch (IOException ex) {
					Constants.LOGGER.warning(ex.toString());
				}
			}
		}
	}

	/**
	 * Fügt ein Bild als Seite im Format DIN A4 (Hoch- oder Querformat nach dem Bild) ein.
	 */
	private static void addImagePage(PDDocument pdf, BufferedImage image) throws IOException {
		PDRectangle a4 = PDRectangle.A4;
		// Landscape images get A4 turned sideways, and the scale fits the whole image. E.g. a
		// 2480x3508 pixel portrait scan on A4, about 595x842 points, gives min(0.240, 0.240), so
		// about 0.24.
		PDRectangle box = image.getWidth() > image.getHeight() ? new PDRectangle(a4.getHeight(), a4.getWidth()) : a4;
		float scale = Math.min(box.getWidth() / image.getWidth(), box.getHeight() / image.getHeight());
		PDPage page = new PDPage(box);
		pdf.addPage(page);
		// LosslessFactory stores the pixels without lossy compression.
		PDImageXObject imageXObject = LosslessFactory.createFromImage(pdf, image);
		try (PDPageContentStream contentStream = new PDPageContentStream(pdf, page)) {
			// PDF coordinates start at the bottom left, so the y offset puts the image at the top
			// of the page; any space left over stays at the bottom or on the right.
			contentStream.drawImage(imageXObject, 0, box.getHeight() - image.getHeight() * scale, image.getWidth() * scale, image.getHeight() * scale);
		}
	}

	/**
	 * Menüeinträge für die Symbolleiste und das Kontextmenü eines Betrachters.
	 */
	private static List<Object> viewerMenuObjects(Action next, Action previous) {
		// Each call returns a new mutable list with new separators, since a Swing component can
		// only have one parent.
		return new LinkedList<>(Arrays.asList(printAction, new JSeparator(), next, previous, new JSeparator()));
	}

	private static JMenu createMenu(String name, int mnemonic, Object... items) {
		JMenu menu = new JMenu(name);
		menu.setMnemonic(mnemonic);
		for (Object item : items) {
			// null marks a separator; an action with any SELECTED_KEY value gets a check box item,
			// and other actions get a plain item.
			if (item == null) {
				menu.addSeparator();
			} else if (item instanceof JMenuItem menuItem) {
				menu.add(menuItem);
			} else if (((Action) item).getValue(Action.SELECTED_KEY) != null) {
				menu.add(new JCheckBoxMenuItem((Action) item));
			} else {
				menu.add((Action) item);
			}
		}
		return menu;
	}

	private JScrollPane createScrollPane(JComponent component) {
		JScrollPane scrollPane = new JScrollPane(component);
		scrollPane.setBorder(Constants.EMPTY_BORDER_1);
		return scrollPane;
	}

	private void initComponents() {
		/*
		 * Menüs
		 */
		protocolFrameMenuItem = new JCheckBoxMenuItem(showProtocolFrameAction);
		boolean automedicLicensed = Misc.isLicenseActive(Misc.License.AUTOMEDIC_MEDICATION_ORDER_CHAT);
		documentMenu = createMenu("Dokument", KeyEvent.VK_O, previousDocumentAction, nextDocumentAction, null, editDocumentAction,
				exportDocumentAction, evaMailAction, epaExportAction, showExtDocumentAction, null, printAction);
		if (automedicLicensed) {
			// Index 7 counts the separator at 2, so the item goes between epaExportAction and
			// showExtDocumentAction.
			documentMenu.insert(automedicExportAction, 7);
		}
		postboxMenu = createMenu("Postkorb", KeyEvent.VK_B, previousFileAction, nextFileAction, deleteFilesAction, null, changeImportDirAction,
				null, printAction);
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(createMenu("Datei", KeyEvent.VK_D, refreshViewAction, null, settingsAction, null, exitProgAction));
		// The search action gets its own check box item, like its toggle button in the toolbar, so
		// both show the SELECTED_KEY that updateModeUI sets.
		menuBar.add(createMenu("Ansicht", KeyEvent.VK_A, switchModeAction, imageImportAction, new JCheckBoxMenuItem(documentSearchAction), null,
				showStatusBarAction, showTableStatusBarAction, showSmallIconsAction, null, protocolFrameMenuItem));
		menuBar.add(documentMenu);
		menuBar.add(postboxMenu);
		menuBar.add(createMenu("Extras", KeyEvent.VK_X, changeDokuKuerzelAction, logoutDokuKuerzelAction, null, docTypeManagementAction,
				senderManagementAction, userManagementAction, null, isoImageManagementAction, exhaustedDocumentAction, null, testSrvConnectAction));
		menuBar.add(createMenu("Hilfe", KeyEvent.VK_H, updateAction, null, aboutAction));
		// F10 soll die ISO-Verwaltung öffnen und nicht die Menüleiste aktivieren
		menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0), "none");
		setJMenuBar(menuBar);

		/*
		 * Symbolleiste
		 */
		JToolBar toolBar = new JToolBar("EVA Archiv");
		toolBar.setFloatable(false);
		toolBar.add(switchModeAction);
		toolBar.add(imageImportAction);
		toolBar.add(new JToggleButton(documentSearchAction));
		toolBar.addSeparator();
		toolBar.add(refreshViewAction);
		toolBar.add(printAction);
		toolBar.addSeparator();
		toolBar.add(changeDokuKuerzelAction);
		toolBar.add(changeImportDirAction);
		toolBar.addSeparator();
		toolBar.add(settingsAction);
		toolBar.add(exitProgAction);
		// Toolbar buttons cannot take the focus, so a click leaves the focus in the table or
		// viewer.
		for (java.awt.Component c : toolBar.getComponents()) {
			c.setFocusable(false);
			if (c instanceof JToggleButton button) {
				button.setHideActionText(true);
			}
			// Ohne Mnemonic: Alt+Taste gehört den Menüs und den Tastenkürzeln (Alt+E den Dokumentaktionen)
			if (c instanceof AbstractButton button) {
				button.setMnemonic(0);
			}
		}

		/*
		 * Ansicht "Dokumente einsehen"
		 */
		JPanel documentTablePanel = new JPanel(new BorderLayout());
		documentTablePanel.add(createScrollPane(documentTable), BorderLayout.CENTER);
		documentTablePanel.add(documentTable.getTableStatusBar(), BorderLayout.PAGE_END);
		documentSplitPane.setTopComponent(documentTablePanel);
		documentSplitPane.setBottomComponent(documentViewer);
		// A resize weight of 0.4 gives the upper table 40 percent of any extra space; the first
		// divider positions are set in enableFrame.
		documentSplitPane.setResizeWeight(0.4);

		/*
		 * Ansicht "Dokumente suchen"
		 */
		JPanel documentSearchTablePanel = new JPanel(new BorderLayout());
		documentSearchTablePanel.add(createScrollPane(documentSearchTable), BorderLayout.CENTER);
		documentSearchTablePanel.add(documentSearchTable.getTableStatusBar(), BorderLayout.PAGE_END);
		documentSearchSplitPane.setTopComponent(documentSearchTablePanel);
		documentSearchSplitPane.setBottomComponent(documentSearchViewer);
		documentSearchSplitPane.setResizeWeight(0.5);
		JPanel documentSearchModePanel = new JPanel(new BorderLayout());
		documentSearchModePanel.add(documentSearchPanel, BorderLayout.PAGE_START);
		documentSearchModePanel.add(documentSearchSplitPane, BorderLayout.CENTER);

		/*
		 * Ansicht "Dokumente archivieren" mit Postkorb oder Bildimport
		 */
		JPanel postboxModePanel = new JPanel(new BorderLayout());
		postboxModePanel.add(postboxPanel, BorderLayout.PAGE_START);
		postboxModePanel.add(createScrollPane(fileTable), BorderLayout.CENTER);
		archiveLeftCards.add(postboxModePanel, "POSTBOX");
		archiveLeftCards.add(imageImportPanel, "IMPORT");
		archiveRightCards.add(fileTableViewer, "POSTBOX");
		archiveRightCards.add(importImageViewer, "IMPORT");
		JPanel archiveLeftPanel = new JPanel(new BorderLayout());
		archiveLeftPanel.add(archiveLeftCards, BorderLayout.CENTER);
		archiveLeftPanel.add(archivePanel, BorderLayout.PAGE_END);
		archiveSplitPane.setLeftComponent(archiveLeftPanel);
		archiveSplitPane.setRightComponent(archiveRightCards);
		archiveSplitPane.setResizeWeight(0.4);

		mainCards.add(documentSplitPane, "VIEW");
		mainCards.add(documentSearchModePanel, "SEARCH");
		mainCards.add(archiveSplitPane, "ARCHIVE");
		// VIEW is shown first, matching the mode flags, which all start as false.
		mainCardLayout.show(mainCards, "VIEW");

		/*
		 * Statusleiste
		 */
		demoModeLabel.setOpaque(true);
		demoModeLabel.setBackground(Constants.COLOR_RED);
		demoModeLabel.setToolTipText("EVA Archiv ist nicht lizenziert");
		demoModeLabel.setVisible(Globals.isDemoMode);
		statusBar.add(dbInfoLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
		statusBar.add(demoModeLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
		statusBar.add(serverShareLabel, JXStatusBar.Constraint.ResizeBehavior.FILL);
		// Both status panels are taken from fields, ArchiveThread.statusPanel from the class
		// itself, so they exist before any file is listed or archived.
		statusBar.add(fileTable.statusPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);
		statusBar.add(ArchiveThread.statusPanel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
		statusBar.add(new MemInfoToolBar(), JXStatusBar.Constraint.ResizeBehavior.FIXED);
		// The visibility of both bars comes from the actions' SELECTED_KEY, which disableFrame
		// saves as show_status_bar and show_table_status_bar.
		statusBar.setVisible(Boolean.TRUE.equals(showStatusBarAction.getValue(Action.SELECTED_KEY)));
		boolean showTableStatusBar = Boolean.TRUE.equals(showTableStatusBarAction.getValue(Action.SELECTED_KEY));
		documentTable.getTableStatusBar().setVisible(showTableStatusBar);
		documentSearchTable.getTableStatusBar().setVisible(showTableStatusBar);

		JPanel centerPanel = new JPanel(new BorderLayout(0, 5));
		centerPanel.setBorder(Constants.EMPTY_BORDER_5);
		centerPanel.add(patientPanel, BorderLayout.PAGE_START);
		centerPanel.add(mainCards, BorderLayout.CENTER);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(toolBar, BorderLayout.PAGE_START);
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.PAGE_END);

		/*
		 * Tastenbelegung des Fensters
		 */
		JComponent rootPane = getRootPane();
		// WHEN_IN_FOCUSED_WINDOW makes Ctrl+E and Ctrl+U work whichever component in the window
		// has the focus.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.CTRL_DOWN_MASK), "PATIENT_SEARCH");
		rootPane.getActionMap().put("PATIENT_SEARCH", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				patientPanel.searchFieldRequestFocus();
			}
		});
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_U, KeyEvent.CTRL_DOWN_MASK), "UCI");
		rootPane.getActionMap().put("UCI", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				patientPanel.uciComboBoxRequestFocus();
			}
		});
		// Strg+V fügt im Bildimport ein; die Bindung wirkt nur, solange dessen Betrachter sichtbar ist
		importImageViewer.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "PASTE");
		importImageViewer.getActionMap().put("PASTE", importImageViewer.getPasteFromClipBoardAction());
		// Escape only minimizes if the setting is on when the window is built; changing it later
		// takes effect on the next start.
		if (ConfigurationSettings.minimizeByEsc(null)) {
			rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "MINIMIZE");
			rootPane.getActionMap().put("MINIMIZE", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					setState(Frame.ICONIFIED);
				}
			});
		}
		// pack works out a preferred size, which enableFrame later replaces with the saved bounds.
		pack();
	}
}
