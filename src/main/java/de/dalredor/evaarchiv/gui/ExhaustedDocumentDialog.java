/*
 * Shows a modal, single-instance dialog in which the user searches the archive server for
 * documents whose retention period has ended, marks them in a table and then deletes them for
 * good. SearchAction starts a DocumentSearchWorker, which reads patient and document lines from a
 * socket and publishes them into tableModel. The space key, Ctrl+Alt+A or a click in the first
 * column set the marks, and the count of marked rows enables or disables the delete action.
 * DeleteAction asks for the day code once per opening, then for a confirmation, and then runs a
 * DocumentDeleteWorker that sends one database command per marked ID, reports progress and finally
 * lists the affected ISO images. The two worker fields are the shared state: exit() and the cancel
 * actions read them, cancel the jobs and clear them, and exit() also saves the window bounds.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.net.Protocol;
import de.dalredor.evaarchiv.net.ProtocolException;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.table.ExhaustedDocumentTable;
import de.dalredor.evaarchiv.table.ExhaustedDocumentTableModel;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;
import de.dalredor.evaarchiv.util.Sound;
import de.dalredor.evaarchiv.viewer.DocumentViewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXBusyLabel;
import org.jdesktop.swingx.JXStatusBar;

/**
 * Dialog zur finalen Löschung von Dokumenten nach Ablauf ihrer
 * Aufbewahrungsfrist.
 */
public class ExhaustedDocumentDialog extends JDialog {
	/*
	 * Singleton-Pattern mit doppelter Überprüfung für den Fall, dass zwei Threads
	 * gleichzeitig getInstance() aufrufen, wenn instance noch null ist.
	 */
	public static ExhaustedDocumentDialog getInstance(final Dimension dialogSize) {
		// Copies the volatile field into a local, so the common path does one volatile read. The
		// second null check inside the lock stops two threads that both saw null from building two
		// dialogs. dialogSize only counts on the first call; later calls return the existing
		// dialog whatever size they pass.
		ExhaustedDocumentDialog instance = ExhaustedDocumentDialog.instance;
		if ( instance == null) {
			synchronized (ExhaustedDocumentDialog.class) {
				instance = ExhaustedDocumentDialog.instance;
				if (instance == null) {
					ExhaustedDocumentDialog.instance = instance = new ExhaustedDocumentDialog(dialogSize);
				}
			}
		}

		return instance;
	}

	/**
	 * Setzt den Titel und zeigt den Dialog an.
	 */
	public void enableDialog() {
		if (instance != null) {
			// The title is rebuilt on each opening, so changes to Globals.UCI or Globals.EIO since
			// the last opening show up.
			setTitle(" " + Globals.UCI + " Archiv " + Globals.EIO + " - " + windowTitle);

			// With no row selected, the viewer is emptied so that it does not keep showing a
			// document from an earlier opening.
			if (table.getSelectedRowCount() < 1) {
				documentViewer.showDocument(null);
			}

			requestFocus();

			// The dialog was made modal in initComponents, so this call blocks the caller until
			// the dialog is hidden again.
			setVisible(true);
		}
	}

	/**
	 * Setzt die Passwortfreigabe zurück und schließt den Dialog.
	 *
	 * @return {@code false}, falls der {@link DocumentDeleteWorker} noch läuft und weiterlaufen soll.
	 */
	public boolean disableDialog() {
		// If the dialog was never created, there is nothing to close or keep running, so the
		// answer is true.
		if (instance == null) {
			return true;
		}

		// Reset before exit(), so the next deletion asks for the day code again, even when exit()
		// returns false and a deletion keeps running in the background.
		passwordOK = false;

		return exit();
	}

	public void clearTable() {
		// Clears only while neither worker field is set, because a search or deletion still in
		// progress publishes into tableModel. The workers' done() methods leave these fields set;
		// only exit() and the cancel actions clear them.
		if (instance != null && documentSearchWorker == null && documentDeleteWorker == null) {
			tableModel.clear();
			setNumOfDocumentsLabelText(0);
			setNumOfSelectedDocumentsLabelText(0);
			searchMessageLabel.setText("");
		}
	}


	/**
	 * Singleton-Pattern.
	 */
	private ExhaustedDocumentDialog(final Dimension dialogSize){
		super();
		initComponents(dialogSize);
	}

	/**
	 * Routine zum Schließen des Dialogs.
	 * <p>
	 * Eine laufende Suche wird abgebrochen. Läuft noch ein Löschvorgang, wird der Benutzer gefragt,
	 * ob dieser abgebrochen werden oder im Hintergrund weiterlaufen soll.
	 *
	 * @return {@code false} wenn der Löschvorgang weiterlaufen soll, sonst {@code true}.
	 */
	private boolean exit() {
		// cancel(false) only sets the cancelled flag. The search loop in readReply sees it before
		// reading the next line, and done() still runs on the event thread and resets the busy
		// label and buttons.
		if (documentSearchWorker != null) {
			if (!documentSearchWorker.isDone()) {
				documentSearchWorker.cancel(false);
			}

			// Cleared in every case, so clearTable and the next search treat the search as gone.
			documentSearchWorker = null;
		}

		if (documentDeleteWorker != null) {
			if (!documentDeleteWorker.isDone()) {
				final String message = "<html>Das Löschen von Dokumente nach Ablauf der Aufbewahrungsfrist<br>"
									+  "ist noch nicht abgeschlossen. Soll der Vorgang unterbrochen werden?<br><br>"
									+  "Wenn Sie <b>Nein</b>angeben, dann läuft der Löschvorgang im Hintergrund weiter.</html>";

				// When the dialog is hidden (for example, when disableDialog calls this), the
				// question is shown over the main window instead of an invisible owner.
				final String option = JnaDialog.getInstance()
											   .showDialog(isVisible() ? this : Globals.evaArchiv, null,
													   	   Globals.UCI + " Archiv", windowTitle, message, "1", false, null);

				// "1" is the default option passed in and is taken as "keep deleting". The method
				// returns before saving bounds or hiding, and the worker field stays set.
				if (option.equals("1")) {
					return false;
				}

				// Does not interrupt the worker. The delete loop checks isCancelled() before each
				// document, so the document in progress is still finished.
				documentDeleteWorker.cancel(false);
			}

			documentDeleteWorker = null;
		}

		// Bounds are saved before hiding, so getPrefs can restore them the next time the dialog is
		// constructed.
		setPrefs();
		setVisible(false);
		return true;
	}

	private final String windowTitle = "Dokumente nach Ablauf der Aufbewahrungsfrist löschen";

	/**
	 * volatile is what makes the double-checked locking in getInstance see a fully constructed
	 * dialog from another thread.
	 */
	private static volatile ExhaustedDocumentDialog instance;

	/**
	 * Non-null from the moment an action starts a job until exit() or a cancel action drops it.
	 * clearTable and exit decide what to do from these two fields.
	 */
	private DocumentSearchWorker documentSearchWorker;
	private DocumentDeleteWorker documentDeleteWorker;

	/** Viewer für Dokumente. */
	private DocumentViewer documentViewer;

	/**
	 * Becomes true once the day code was entered correctly in DeleteAction, and false again in
	 * disableDialog.
	 */
	private boolean passwordOK;

	private final ExhaustedDocumentTableModel tableModel = new ExhaustedDocumentTableModel();
	/**
	 * The table shows the model in its own row and column order. Every listener below converts
	 * view indices with TableModelWrapperUtils before it touches tableModel.
	 */
	private final ExhaustedDocumentTable table = new ExhaustedDocumentTable(tableModel);
	private final SearchAction searchAction = new SearchAction();
	private final DeleteAction deleteAction = new DeleteAction();
	private final CancelSearchAction cancelSearchAction = new CancelSearchAction();
	private final CancelDeleteAction cancelDeleteAction = new CancelDeleteAction();

	private final JXBusyLabel busyLabel = new JXBusyLabel();
	private final JXStatusBar tableStatusBar = new JXStatusBar();
	private final JProgressBar progressBar = new JProgressBar();
	private final JLabel searchMessageLabel = new JLabel();
	private final JLabel numOfDocumentsLabel = new JLabel();
	private final JLabel numOfSelectedDocumentsLabel = new JLabel();

	private final JPanel searchInfoPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 10, 0));

	private final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	/**
	 * The search and delete buttons swap their actions between start and cancel while a worker
	 * runs. The workers' done() methods switch them back.
	 */
	private final JButton searchButton = new JButton(searchAction);
	private final JButton deleteButton = new JButton(deleteAction);

	private final JScrollPane tableScroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	private final JPanel tableInnerPanel = new JPanel(new BorderLayout());
	private final JPanel tablePanel = new JPanel(new BorderLayout());
	private final ButtonPanel buttonPanel = new ButtonPanel();


	/**
	 * Erzeugen der GUI-Komponenten.
	 */
	private void initComponents(final Dimension dialogSize) {
		// Closing through the window frame runs the same exit() logic as ESC.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) { exit(); }
			@Override
			public void windowClosed(final WindowEvent e) { exit(); }
		});

		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				// Both bits must be set in the masked modifiers, so Ctrl+Alt+A matches but Ctrl+A
				// alone does not.
				final int altAndCtrlDown = KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK;

				if (e.getKeyCode() == KeyEvent.VK_SPACE) {
					// Each selected view row is turned into its model row before toggling.
					// Otherwise a sorted table would toggle different documents than the ones on
					// screen.
					final List<Integer> selectedRowsModel = new ArrayList<>( table.getSelectedRowCount() );

					for (final int row : table.getSelectedRows()) {
						selectedRowsModel.add( TableModelWrapperUtils.getActualRowAt( table.getModel(), row ) );
					}

					// After toggling, the label and the delete action follow the model's marked
					// set; an empty set disables deletion.
					tableModel.toggleToDelete( selectedRowsModel );
					setNumOfSelectedDocumentsLabelText( tableModel.getSelectedToDelete().size() );
					deleteAction.setEnabled( !tableModel.getSelectedToDelete().isEmpty() );
				}
				else if (e.getKeyCode() == KeyEvent.VK_A && ((e.getModifiersEx() & altAndCtrlDown) == altAndCtrlDown)) {
					// Marks every row in the model, whatever the current selection is.
					tableModel.selectAllToDelete();
					setNumOfSelectedDocumentsLabelText( tableModel.getSelectedToDelete().size() );
					deleteAction.setEnabled( !tableModel.getSelectedToDelete().isEmpty() );
				}
			}
		});

		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Only a left click in model column 0 toggles the mark, and only for the clicked
				// row, not for the whole selection.
				if (e.getButton() == MouseEvent.BUTTON1) {
					final Point p = e.getPoint();

					// Modell-Index der betroffenen Spalte holen
					final int clickedColumnModel = TableModelWrapperUtils.getActualColumnAt( table.getModel(), table.columnAtPoint( p ) );

					// In der ersten Spalte wurde ein Eintrag angeklickt
					if (clickedColumnModel == 0) {
						// Modell-Index der betroffenen Zeile holen
						final int clickedRowModel = TableModelWrapperUtils.getActualRowAt( table.getModel(), table.rowAtPoint( p ) );
						// The list holds only the clicked row; the capacity argument is just an
						// initial size.
						final List<Integer> clickedRowsModel = new ArrayList<>( table.getSelectedRowCount() );
						clickedRowsModel.add( clickedRowModel );
						tableModel.toggleToDelete( clickedRowsModel );
						setNumOfSelectedDocumentsLabelText( tableModel.getSelectedToDelete().size() );
						deleteAction.setEnabled( !tableModel.getSelectedToDelete().isEmpty() );
					}
				}
			}
		});

		// Listener für die Selektion eines Tabellen-Eintrags
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(final ListSelectionEvent evt) {
				// Solange die Selektion noch gesetzt wird, nichts tun
				if (evt.getValueIsAdjusting()) {
					// Ignores intermediate events while the user is still dragging, so the viewer
					// loads a document only once.
					return;
				}

				final ListSelectionModel lsm = (ListSelectionModel) evt.getSource();

				// An empty selection leaves the viewer as it is. The lead index is the row
				// selected last, and it is mapped to the model row before the document is fetched.
				if (!lsm.isSelectionEmpty()) {
					final int selectedRowModel = TableModelWrapperUtils.getActualRowAt( table.getModel(), lsm.getLeadSelectionIndex() );
					documentViewer.showDocument( tableModel.getDocumentAtRow( selectedRowModel ) );
				}
			}
		});

		// Menüelemente für DocumentViewer definieren
		final List<Object> documentViewerMenuObjects = new LinkedList<>();
		documentViewerMenuObjects.add(new JSeparator());
		// The next and previous menu entries only move the table selection; the selection listener
		// above then shows the document.
		documentViewerMenuObjects.add(new AbstractActions.AbstractNextDocumentAction() {
			{ setEnabled(true); }

			@Override
			public void actionPerformed(final ActionEvent e) { table.selectNextRow(); }
		});
		documentViewerMenuObjects.add(new AbstractActions.AbstractPreviousDocumentAction() {
			{ setEnabled(true); }

			@Override
			public void actionPerformed(final ActionEvent e) { table.selectPreviousRow(); }
		});
		documentViewerMenuObjects.add(new JSeparator());

		documentViewer = new DocumentViewer(
			documentViewerMenuObjects,
			Constants.USER_PREFS_VIEWER_DOCUMENT_SEARCH,
			false,
			false,
			false
		);

		searchButton.setHorizontalAlignment(SwingConstants.LEADING);
		deleteButton.setHorizontalAlignment(SwingConstants.LEADING);

		// Bevorzugte Größe der Labels an den längsten Texten ausrichten
		final FontMetrics fm = numOfDocumentsLabel.getFontMetrics(numOfDocumentsLabel.getFont());
		// Preferred widths are fixed to the longest texts, so the FIXED status bar cells keep
		// their size while the counts change.
		numOfDocumentsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Keine Dokumente "), fm.getHeight()));
		numOfSelectedDocumentsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Keine Dokumente ausgewählt "), fm.getHeight()));

		busyLabel.getBusyPainter().setHighlightColor(new Color(44, 61, 146).darker());
		busyLabel.getBusyPainter().setBaseColor(new Color(168, 204, 241).brighter());
		// A square busy indicator with the height of one text line. It stays hidden until a search
		// starts.
		busyLabel.setPreferredSize(new Dimension(fm.getHeight(), fm.getHeight()));
		busyLabel.setVisible(false);

		progressBar.setStringPainted(true);

		setNumOfDocumentsLabelText(0);
		setNumOfSelectedDocumentsLabelText(0);

		searchInfoPanel.add(busyLabel);
		searchInfoPanel.add(searchMessageLabel);

		tableStatusBar.add(numOfDocumentsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
		tableStatusBar.add(numOfSelectedDocumentsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
		// This FILL slot holds either searchInfoPanel or progressBar; the search and delete
		// actions swap them.
		tableStatusBar.add(searchInfoPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);

		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));

		buttonPanel.setAlignment(SwingConstants.LEADING);
		buttonPanel.setSizeConstraint(0);
		buttonPanel.add(searchButton);
		buttonPanel.add(deleteButton);

		tableScroll.setBorder(null);

		tableInnerPanel.setBorder(Constants.EMPTY_BORDER_2);
		tableInnerPanel.add(tableScroll, BorderLayout.CENTER);

		tablePanel.add(buttonPanel, BorderLayout.PAGE_START);
		tablePanel.add(tableInnerPanel, BorderLayout.CENTER);
		tablePanel.add(tableStatusBar, BorderLayout.PAGE_END);

		splitPane.add(tablePanel);
		splitPane.add(documentViewer);

		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);

		setModal(true);
		// pack() comes before the proportional divider call, so the split pane has a size to take
		// 40 percent of.
		pack();

		splitPane.setDividerLocation(0.4);

		// The minimum matches the limits in getPrefs, where widths up to 999 and heights up to 749
		// are rejected.
		setMinimumSize(new Dimension( 1000, 750 ));

		// Without valid saved bounds, the size is 100 pixels smaller than dialogSize in each
		// direction: 1280x1024 becomes 1180x924, centred on the main window.
		if ( !getPrefs() ) {
			setSize(new Dimension(dialogSize.width - 100, dialogSize.height - 100));
			setLocationRelativeTo(Globals.evaArchiv);
		}

		setIconImages(Icons.getWindowIconImages());

		rootPane.setBorder(Constants.EMPTY_BORDER_5);
		// ESC ermöglichen
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		// ESC runs the same exit() as closing the window, including the question about a running
		// deletion.
		rootPane.getActionMap().put("ESC", new AbstractAction() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				exit();
			}
		});
	}


	/**
	 * Speichern der Fensterposition in den Benutzereinstellungen.
	 */
	private void setPrefs() {
		final Rectangle r = getBounds();
		// Stored as "x,y,width,height", for example "120,80,1200,800".
		Constants.USER_PREFS.put( "exhausteddocumentdialog_window_bounds", r.x  + "," + r.y + "," + r.width + "," + r.height );
	}

	/**
	 * Fensterposition aus den Benutzereinstellungen lesen und setzen.
	 *
	 * @return {@code false} wenn die Daten nicht in Ordnung sind
	 */
	private boolean getPrefs() {
		// The default "0,0,0,0" yields width 0, which the check below rejects, so a first start
		// falls back to dialogSize.
		final String[] s = Constants.USER_PREFS.get("exhausteddocumentdialog_window_bounds", "0,0,0,0").split(",");

		final int x = Integer.parseInt(s[0]);
		final int y = Integer.parseInt(s[1]);
		final int w = Integer.parseInt(s[2]);
		final int h = Integer.parseInt(s[3]);

		// Rejects negative positions and sizes below the minimum. "20,30,1200,800" is applied;
		// "20,30,900,800" fails because 900 is at most 999.
		if (x <= -1 || y <= -1 || w <= 999 || h <= 749) {
			return false;
		}

		setBounds( new Rectangle( x, y, w, h ) );

		return true;
	}

	private void setNumOfSelectedDocumentsLabelText(final int selected) {
		// German singular and plural: 1 gives "1 Dokument ausgewählt", 3 gives "3 Dokumente
		// ausgewählt", and 0 or less gives "Kein Dokument ausgewählt".
		if (selected > 1) {
			numOfSelectedDocumentsLabel.setText(" " + selected + " Dokumente ausgewählt");
		}
		else if (selected == 1) {
			numOfSelectedDocumentsLabel.setText(" 1 Dokument ausgewählt");
		}
		else {
			numOfSelectedDocumentsLabel.setText(" Kein Dokument ausgewählt");
		}
	}

	private void setNumOfDocumentsLabelText(final int num) {
		// Same scheme for the total: 0 or less gives "Keine Dokumente", 1 gives "1 Dokument", and
		// 7 gives "7 Dokumente".
		if (num > 1) {
			numOfDocumentsLabel.setText(" " + num + " Dokumente");
		}
		else if (num == 1) {
			numOfDocumentsLabel.setText(" 1 Dokument");
		}
		else {
			numOfDocumentsLabel.setText(" Keine Dokumente");
		}
	}


	/**
	 * Startet die Suche nach Dokumente nach Ablauf ihrer Aufbewahrungsfrist ({@link DocumentSearchWorker}).
	 */
	private class SearchAction extends AbstractAction {
		public SearchAction() {
			putValue(Action.NAME, "Dokumente suchen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SHORT_DESCRIPTION, "Dokumentensuche starten");
			putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-find-project"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-find-project"));
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			// Einige Optionen ausschalten
			deleteAction.setEnabled(false);
			// The search button becomes the cancel button until the search worker's done() sets
			// searchAction back.
			searchButton.setAction(cancelSearchAction);
			setNumOfDocumentsLabelText(0);
			setNumOfSelectedDocumentsLabelText(0);
			documentViewer.showDocument(null);
			busyLabel.setVisible(true);
			busyLabel.setBusy(true);
			searchMessageLabel.setText("Dokumente werden gesucht...");
			// Puts the search info back into the status bar slot, in case an earlier deletion had
			// put the progress bar there.
			tableStatusBar.remove(progressBar);
			tableStatusBar.add(searchInfoPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);

			// Building the worker, here on the event thread, takes a snapshot of the marks and the
			// selected row and then clears the model. This has to happen before execute, so the
			// background thread starts with an empty table.
			documentSearchWorker = new DocumentSearchWorker();
			// Runs on the shared executor instead of calling execute() on the worker itself.
			Constants.SW_EXECUTOR.execute(documentSearchWorker);
		}
	}

	/**
	 * Beendet den laufenden {@link DocumentSearchWorker}.
	 */
	private class CancelSearchAction extends AbstractAction {
		public CancelSearchAction() {
			putValue(Action.NAME, "Suche abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "process-stop"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "process-stop"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Same handling as in exit(): cancel without interrupting, then drop the field. The
			// button only gets its search action back in the worker's done().
			if (documentSearchWorker != null) {
				if (!documentSearchWorker.isDone()) {
					documentSearchWorker.cancel(false);
				}

				documentSearchWorker = null;
			}
		}
	}

	/**
	 * Startet das Endgültige Löschen der selektierten markierte Dokumente ({@link DocumentDeleteWorker}).
	 */
	private class DeleteAction extends AbstractAction {
		public DeleteAction() {
			// Stays disabled until at least one document is marked; the listeners and both
			// workers' done() methods set it again.
			setEnabled(false);
			putValue(Action.NAME, "Dokumente löschen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
			putValue(Action.SHORT_DESCRIPTION, "Das Löschen der ausgewählten Dokumente starten");
			putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-clear"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-clear"));
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			final String title = Globals.UCI + " Archiv";
			final String message;

			// The day code is only asked for when it has not been accepted since the last
			// disableDialog.
			if (!passwordOK) {
				// isOK() blocks until the modal password dialog closes.
				passwordOK = new PasswordDialog().isOK();

				if (!passwordOK) {
					return;
				}
			}

			message = "<html>Möchten Sie die ausgewählten Dokumente <b>unwiderruflich</b> löschen?<br><br>"
					+ "<b><font color=\"red\">ACHTUNG:</font><br>Der Vorgang kann <b>nicht</b> rückgängig gemacht werden.</html>";

			// Only the answer "2" goes ahead. The default "1", or any other answer, leaves
			// everything unchanged.
			if (!"2".equals(JnaDialog.getInstance().showDialog(ExhaustedDocumentDialog.this, null, title, windowTitle, message, "1", false,
					"Bestätigung: Ich habe den Hinweis zur Kenntnis genommen."))) {
				return;
			}

			// Einige Optionen ausschalten
			searchAction.setEnabled(false);
			// The delete button now cancels the deletion; the delete worker's done() sets
			// deleteAction back.
			deleteButton.setAction(cancelDeleteAction);
			documentViewer.showDocument(null);
			// The progress bar takes the status bar slot of the search info for the length of the
			// deletion.
			tableStatusBar.remove(searchInfoPanel);
			tableStatusBar.add(progressBar, JXStatusBar.Constraint.ResizeBehavior.FILL);

			progressBar.setValue(0);
			progressBar.setString("Dokumente werden gelöscht...");

			// The worker's constructor reads the marked set and its size; that size is the 100
			// percent base for the progress bar.
			documentDeleteWorker = new DocumentDeleteWorker();
			// Progress events arrive on the event thread with values from 0 to 100, computed in
			// process().
			documentDeleteWorker.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(final PropertyChangeEvent evt) {
					if (evt.getPropertyName().equals("progress")) {
						progressBar.setValue( (Integer) evt.getNewValue() );
					}
				}
			});

			Constants.SW_EXECUTOR.execute(documentDeleteWorker);
		}
	}

	/**
	 * Beendet den laufenden {@link DocumentDeleteWorker}.
	 */
	private class CancelDeleteAction extends AbstractAction {
		public CancelDeleteAction() {
			putValue(Action.NAME, "Löschen abbrechen");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
			putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "process-stop"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "process-stop"));
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			if (documentDeleteWorker != null) {
				if (!documentDeleteWorker.isDone()) {
					// A deletion that is still running is only cancelled after the user answers
					// "2". Any other answer returns and leaves the worker and its field in place.
					final String title = Globals.UCI + " Archiv";
					final String message = "Möchten Sie den Löschvorgang abbrechen?";

					// Benutzer soll den Abbruch bestätigen
					if ("2".equals(JnaDialog.getInstance().showDialog(ExhaustedDocumentDialog.this, null, title,
						windowTitle, message, "1", false, null))) {
						documentDeleteWorker.cancel(false);
					}
					else {
						return;
					}
				}

				// Also reached when the worker has already finished, so the field is dropped
				// without a question.
				documentDeleteWorker = null;
			}
		}
	}


	/**
	 * Löscht die selektierten Dokumente über die EVA-Datenbank.<br>
	 * Vor dem Löschen wird das Flag {@code ^PRM("ARCHIV","DELETE")} geleert, nach dem Löschen
	 * mindestens eines Dokuments wird es auf den aktuellen Zeitpunkt ({@code $H}) gesetzt.
	 * Das Ergebnis sind die IDs der ISO-Abbilder, die gelöschte Dokumente enthielten.
	 */
	private class DocumentDeleteWorker extends SwingWorker<List<String>, Integer> {
		// Für Log-Meldungen
		private final String simpleThreadName = getClass().getSimpleName();

		/**
		 * UCI is read once at construction and used for every KILLDOC command, while the flag and
		 * volume lookups go to "EVA".
		 */
		private final String uci;
		/**
		 * Both counters are only changed in process(), which runs on the event thread.
		 */
		private volatile int processedDocuments;
		private volatile int deletedDocuments;
		/**
		 * Divisor for the progress percentage in process().
		 */
		private final int documentsToDelete;
		private volatile Boolean isConnected;

		private final Set<Integer> selectedToDelete;

		/**
		 * Runs on the event thread inside DeleteAction, so the marked set and its size are taken
		 * before the background loop starts.
		 */
		public DocumentDeleteWorker() {
			selectedToDelete = tableModel.getSelectedToDelete();
			documentsToDelete = selectedToDelete.size();
			isConnected = false;
			deletedDocuments = 0;
			uci = Globals.UCI;
		}

		@Override
		protected List<String> doInBackground() throws Exception {
			final List<String> deletedVolIDs;
			String cmd;

			Constants.LOGGER.finer( simpleThreadName + " " + getState() );

			// Without a connector, it returns null with isConnected still false, so done() reports
			// the missing network connection.
			if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
				return null;
			}

			deletedVolIDs = new LinkedList<>();

			// Empties the DELETE flag before the first document; done() sets it again only if
			// something was deleted.
			cmd = "S ^PRM(\"ARCHIV\",\"DELETE\")=\"\"";

			try {
				// The connection counts as working only after this first command succeeds.
				Globals.evaConnector.executeCommand("EVA", cmd);
				isConnected = true;

				for (Integer integer : selectedToDelete) {
					final int id;

					id = integer;

					// Checked before each document, so a cancel takes effect between two documents
					// and never in the middle of one.
					if (isCancelled()) {
						return deletedVolIDs;
					}

					// If the connector disappears during the loop, isConnected becomes false and
					// done() shows the no-connection message.
					if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
						isConnected = false;
						return deletedVolIDs;
					}

					Constants.LOGGER.info("Lösche Dokument ID " + id);

					// One database call per document, with the document ID, the archivist's
					// acronym and the user's DB index as arguments.
					cmd = "D KILLDOC^ARCHIV09(" + id + ",\"" + Globals.archivist.getAcronym() + "\",\"" + Globals.user.getDBIndex() + "\")";

					String result = Globals.evaConnector.executeCommand(uci, cmd);

					// A null answer is turned into "1", so it goes the "not deleted" way below.
					if (result == null) {
						result = "1";
					}

					Constants.LOGGER.info(result);

					// A reply starting with "0" counts as deleted. Any other first character is a
					// failure, whose text after the first space is logged.
					if (result.substring(0, 1).equals("0")) {
						// The image ID is read only for documents that were deleted.
						cmd = "W $G(^ARCHIV(" + id + ",\"volId\"))";

						// ISO-Abbild des Dokuments ermitteln
						final String result2 = Globals.evaConnector.executeCommand("EVA", cmd);

						// ISO-Abbilder merken, die gelöschte Dokumente enthielten
						if (result2 != null && !result2.isEmpty() && !deletedVolIDs.contains(result2)) {
							// Each image ID is kept once: three deleted documents from the same
							// image add one entry.
							deletedVolIDs.add(result2);
						}

						publish(id);
						Constants.LOGGER.info("Das Dokument ID " + id + " wurde gelöscht");
					}
					else {
						// Failures are published as the negated ID (4711 becomes -4711), so
						// process() can tell both cases apart from one Integer.
						publish(-id);
						// Limit 2 splits only at the first space: "1 abc def" gives "1" and "abc
						// def", and only the text part is logged.
						final String[] message = result.split(" ", 2);
						Constants.LOGGER.warning( "Das Dokument ID " + id + " wurde nicht gelöscht: " + ((message.length > 1) ? message[1] : "") );
					}
				}
			}
			catch (MumpsExecuteException | RemoteException e) {
				// Wrapping the exception makes get() in done() throw it, and there it is logged.
				// isConnected false selects the no-connection message.
				isConnected = false;
				throw new ExecutionException("Fehler beim Aufruf der Datenbankfunktion " + cmd, e);
			}

			return deletedVolIDs;
		}

		@Override
		protected void process(final List<Integer> documentIDs) {
			for (final Integer id: documentIDs) {
				// Only positive IDs count as deleted; every published ID, positive or negative,
				// counts as processed.
				if (id > 0) {
					deletedDocuments++;
				}

				processedDocuments++;
				// Integer percentage of the snapshot size: 3 of 8 documents gives 300 / 8 = 37.
				setProgress(processedDocuments * 100 / documentsToDelete);

				// Receives the signed ID, so the model also gets failed documents, as negative
				// values.
				tableModel.setDocumentDeleted(id);
			}
		}

		@Override
		protected void done() {
			Constants.LOGGER.finer(simpleThreadName + " " + getState());

			List<String> deletedVolIDs = null;

			try {
				// After a cancel or an error, deletedVolIDs stays null, so no image message is
				// shown.
				deletedVolIDs = get();
			}
			catch (CancellationException | InterruptedException e) { }
			catch (ExecutionException e) {
				Constants.LOGGER.log(Level.SEVERE, simpleThreadName + " " + e.getLocalizedMessage(), e);
			}

			final StringBuilder txt = new StringBuilder();

			// Without a cancel and without a connection, only the network message is shown.
			// Otherwise the text reads, for example, "Es wurden keine Dokumente gelöscht." for 0,
			// "Es wurde 1 Dokument gelöscht." for 1 and "Es wurden 5 Dokumente gelöscht." for 5.
			if (!isCancelled() && !isConnected) {
				txt.append("Keine Netzwerkverbindung zum EVA-Server.");
				Sound.play(Sound.NAME.error);
			}
			else {
				txt.append("Das Löschen der Dokumente ");

				if (!isCancelled() && isConnected) {
					txt.append("ist beendet");
				}
				else {
					txt.append("wurde abgebrochen");
				}

				txt.append(". Es wurde");

				if (deletedDocuments != 1) {
					txt.append("n");
				}

				txt.append(" ").append(deletedDocuments == 0 ? "keine" : deletedDocuments).append(" Dokument");

				if (deletedDocuments != 1) {
					txt.append("e");
				}

				txt.append(" gelöscht.");
			}

			// Flag um Mitteilung zu machen, dass ein Löschvorgang abgeschlossen ist
			if (deletedDocuments > 0 && isConnected) {
				// Sets the DELETE flag only if at least one document was deleted and the
				// connection is still up. This database call runs on the event thread.
				try {
					final String cmd = "S ^PRM(\"ARCHIV\",\"DELETE\")=$H";
					Globals.evaConnector.executeCommand("EVA", cmd);
				}
				catch (RemoteException | MumpsExecuteException e) {
					Constants.LOGGER.log(Level.SEVERE, simpleThreadName + " " + e.getLocalizedMessage(), e);
				}
			}

			progressBar.setString(txt.toString());

			// The full data change redraws the rows, and then the counters, marks and buttons are
			// taken from the model again.
			tableModel.fireTableDataChanged();
			setNumOfDocumentsLabelText(tableModel.getRowCount());
			final Set<Integer> selectedToDelete = tableModel.getSelectedToDelete();
			setNumOfSelectedDocumentsLabelText( selectedToDelete.size() );
			deleteAction.setEnabled( !selectedToDelete.isEmpty() );
			deleteButton.setAction(deleteAction);
			searchAction.setEnabled(true);
			// DocumentTable aktualisieren
			EvaArchiv.documentTable.listDocumentPat(Globals.patient.uci + "^" + Globals.patient.nummer, null);

			// ISO-Abbild Statusänderung auf "ungültig" mitteilen
			if (deletedVolIDs != null && !deletedVolIDs.isEmpty()) {
				// One image gives a sentence in the singular; several images give a count and a
				// list.
				final StringBuilder message = new StringBuilder();

				if (deletedVolIDs.size() == 1) {
					message.append("Eines der gelöschten Dokumente war in dem ISO-Abbild ");
					message.append(deletedVolIDs.get(0));
					message.append(" enthalten.\nDer Status dieses ISO-Abbildes wurde auf ungültig gesetzt.");
				}
				else if (deletedVolIDs.size() > 1) {
					message.append("Gelöschte Dokumente waren in den ");
					message.append(deletedVolIDs.size());
					message.append(" ISO-Abbildern ");

					for (String s : deletedVolIDs) {
						message.append(s);

						// Image IDs are unique in the list, so only the last entry matches the
						// last element: [A, B, C] becomes "A, B, C".
						if (!s.equals(deletedVolIDs.get(deletedVolIDs.size() - 1))) {
							message.append(", ");
						}
					}

					message.append(" enthalten.\nDer Status dieser ISO-Abbilder wurden auf ungültig gesetzt.");
				}

				SimpleDialog.show(ExhaustedDocumentDialog.this, "ISO-Abbilder ungültig", message.toString(), JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
			}
		}
	}

	/**
	 * Sucht nach Dokumenten nach Ablauf ihrer Aufbewahrungsfrist.
	 */
	private class DocumentSearchWorker extends SwingWorker<Boolean, Object> {
		// Für Log-Meldungen
		private final String simpleThreadName = getClass().getSimpleName();

		/**
		 * Counts only Document objects, and only in process() on the event thread.
		 */
		private int documentCount = 0;
		private volatile Boolean isConnected = false;

		/**
		 * Marks taken before the model is cleared, so process() can mark found documents again by
		 * their DB index.
		 */
		private Set<Integer> selectedToDelete;
		/**
		 * View row selected before the search; done() restores it if the new table still has that
		 * row.
		 */
		private final int selectedRow;

		public DocumentSearchWorker() {
			// The order matters: marks and selection have to be read before clear(), or they are
			// lost.
			selectedToDelete = tableModel.getSelectedToDelete();
			selectedRow = table.getSelectedRow();
			tableModel.clear();
		}

		@Override
		protected Boolean doInBackground() throws Exception {
			Constants.LOGGER.finer(simpleThreadName + " " + getState());

			Socket socket = null;
			PrintWriter pw = null;
			BufferedReader br = null;

			// Prefix of every log message, made of server address, port and request type.
			final String connectInfo;
			Boolean maximumReached = false;

			connectInfo = Globals.serverIP + ":" + Globals.serverPort1
						+ " - " + Constants.CLI_REQUEST.GET_ARC_DOCUMENT + " - ";

			Constants.LOGGER.finest(simpleThreadName + " - " + connectInfo + "Verbindungsversuch");

			try {
				// A successful connect is needed before any request; a null socket below is
				// handled like an I/O failure.
				socket = ServerConnect.getConnectedSocket( Constants.LOGGER, Globals.serverIP,
														   Globals.serverPort1, 60000 );

				// Turned into an IOException so that it ends up in the same catch and leaves
				// isConnected false.
				if (socket == null) {
					throw new IOException("Socket == null");
				}

				// Auto-flush only reacts to println, so the request sent with print() is flushed
				// by hand below.
				pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), Constants.evaCharset), true);
				br = new BufferedReader(new InputStreamReader(socket.getInputStream(), Constants.evaCharset));

				Constants.LOGGER.finer(simpleThreadName + " - " + connectInfo
						+ "Verbindung hergestellt - " + socket.toString());

				// Set before the request. A ProtocolException sets it back to false, but a later
				// IOException does not.
				isConnected = true;

				final String out;
				// Builds the protocol request for GET_ARC_DOCUMENT from EIO and the UCI with "^#"
				// appended.
				out = Protocol.processRequest( Globals.EIO,
											   Constants.CLI_REQUEST.GET_ARC_DOCUMENT,
											   Globals.UCI + "^#" );

				Constants.LOGGER.finer(simpleThreadName + " - Sende: " + out);

				pw.print(out);
				pw.flush();

				// readReply publishes objects while it reads and returns whether the server
				// stopped at its limit.
				maximumReached = readReply( br );
			} catch (ProtocolException e) {
				// A protocol failure also counts as lost connection, so done() shows the network
				// message.
				isConnected = false;
				Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Protokoll-Fehler - " + e);
			} catch (IOException e) {
				Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Keine Verbindung - " + e);
			} finally {
				// Writer, reader and socket are closed in turn; a failure while closing the reader
				// is ignored.
				if (pw != null) {
					pw.close();
				}

				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// Ist in Ordnung
					}
				}

				if (socket != null) {
					try {
						socket.close();
						Constants.LOGGER.finer(simpleThreadName + " - " + connectInfo + "Verbindung geschlossen");
					} catch (IOException e) {
						Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo
								+ "Schließen der Verbindung fehlgeschlagen - " + e);
					}
				}
			}

			return maximumReached;
		}

		@Override
		protected void process(final List<Object> objects) {
			// Dispatches on the simple class name. Patients and documents are added to the model
			// in the order they arrived, and other types are skipped.
			for (final Object object: objects) {
				final String simpleClassName = object.getClass().getSimpleName();

				// Patient lines are added to the model but do not change documentCount.
				if (simpleClassName.equals( "Patient" )) {
					tableModel.addPatient( (Patient) object );
				}
				else if (simpleClassName.equals( "Document" )) {
					// Documents marked before the search are marked again if their DB index is in
					// the snapshot.
					final Document document = (Document) object;

					// Vorher zum Löschen markierte Dokumente bleiben markiert
					tableModel.addDocument( document, selectedToDelete.contains( document.getDBIndex() ) );
					// The total label updates live while results come in.
					documentCount++;
					setNumOfDocumentsLabelText( documentCount );
				}
			}
		}

		@Override
		protected void done() {
			Constants.LOGGER.finer(simpleThreadName + " " + getState());

			Boolean maximumReached = false;

			try {
				// After a cancel, get() throws, so maximumReached stays false and the text reports
				// the cancel.
				maximumReached = get();
			}
			catch (CancellationException | InterruptedException e) { }
			catch (ExecutionException e) {
				Constants.LOGGER.severe(simpleThreadName + " " + e.toString());
			}

			final StringBuilder txt = new StringBuilder();

			// Reaching the server limit gives "Die Suche wurde nach 500 gefundenen Dokumenten
			// unterbrochen." Otherwise the text reads, for example, "Die Suche ist beendet. Es
			// wurde 1 Dokument gefunden."
			if (!isCancelled() && !isConnected) {
				txt.append("Keine Netzwerkverbindung zum EVA-Server.");
				Sound.play(Sound.NAME.error);
			}
			else {
				txt.append("Die Suche ");

				if (maximumReached) {
					txt.append("wurde nach ").append(documentCount).append(" gefundenen Dokumenten unterbrochen.");
				}
				else {
					if (isCancelled()) {
						txt.append("wurde abgebrochen");
					}
					else {
						txt.append("ist beendet");
					}

					txt.append(". Es wurde");

					if (documentCount != 1) {
						txt.append("n");
					}

					txt.append(" ").append(documentCount == 0 ? "keine" : documentCount).append(" Dokument");

					if (documentCount != 1) {
						txt.append("e");
					}

					txt.append(" gefunden.");
				}
			}

			busyLabel.setBusy(false);
			busyLabel.setVisible(false);
			searchMessageLabel.setText(txt.toString());

			tableModel.fireTableDataChanged();
			setNumOfDocumentsLabelText(tableModel.getRowCount());
			selectedToDelete = tableModel.getSelectedToDelete();
			setNumOfSelectedDocumentsLabelText(selectedToDelete.size());
			deleteAction.setEnabled(!selectedToDelete.isEmpty());
			searchButton.setAction(searchAction);

			// Bei einer Suche mit Ergebnissen den Focus auf die Tabelle setzen,
			// damit man sofort mit den Cursortasten in der Liste navigieren kann
			if (documentCount > 0) {
				// Focus moves to the table only when there are results, so the arrow keys work
				// right away.
				table.requestFocusInWindow();
			}

			// Bei genau einem Treffer diesen selektieren, sonst die vorherige
			// Selektion wiederherstellen, wenn die Zeile noch existiert
			if (documentCount == 1) {
				// Selecting the only hit fires the selection listener, which shows the document in
				// the viewer.
				table.setRowSelectionInterval(0, 0);
			}
			else if (selectedRow > -1 && selectedRow < table.getRowCount()) {
				// The old row comes back only if it still exists: row 5 with only 3 rows found is
				// skipped.
				table.setRowSelectionInterval(selectedRow, selectedRow);
				table.scrollRowToVisible(selectedRow);
			}
		}

		/**
		 * Empfängt, parst und verarbeitet Antworten vom Server.
		 *
		 * @param br der Antwort-Stream
		 * @return ob die maximale Anzahl gefundener Dokumente erreicht wurde
		 */
		private boolean readReply(final BufferedReader br) throws ProtocolException {
			String line = "";
			// Starts at 1 so the loop runs. Each status 1 line carries one object, and a status 0
			// line ends the reply.
			int status = 1;
			boolean maximumReached = false;
			final boolean isLoggable = Constants.LOGGER.isLoggable(Level.FINEST);

			while (status == 1 && !isCancelled()) {
				try {
					line = br.readLine();
				}
				catch (SocketTimeoutException e) {
					// Both read failures become ProtocolExceptions, which doInBackground treats as
					// a lost connection.
					throw new ProtocolException("SRV_TIMEOUT");
				}
				catch (IOException e) {
					throw new ProtocolException("NET_IO");
				}

				// End of stream before a status 0 line means the server closed the connection
				// early.
				if (line == null) {
					throw new ProtocolException("SRV_CLOSED");
				}

				if (isLoggable) {
					Constants.LOGGER.finest(simpleThreadName + " - Empfange: " + line);
				}

				// At least 3 characters, because index 2 is read for the limit marker on the final
				// line.
				if (line.length() < 3) {
					throw new ProtocolException("SRV_BAD_REPLY");
				}

				try {
					// The first character is the status digit; anything that is not a digit is a
					// bad reply.
					status = Integer.parseInt(line.substring(0, 1));
				}
				catch (NumberFormatException e) {
					throw new ProtocolException("SRV_BAD_REPLY");
				}

				// Antwort des Servers zerlegen
				if (status == 1) {
					// Characters 2 to 9 hold an 8-character type tag and the payload starts at
					// index 11, as in "1 DOCUMENT <data>". The patient tag is padded to 8
					// characters with "_".
					final String objectType = line.substring(2, 10);

					switch (objectType) {
						case "DOCUMENT":
							publish(new Document(line.substring(11)));
							break;
						case "PATIENT_":
							publish(new Patient(line.substring(11)));
							break;
						default:
							throw new ProtocolException("SRV_BAD_REPLY");
					}
				}
				else if (status != 0) {
					// Any status other than 0 or 1 stops the read with the status in the message.
					throw new ProtocolException("SRV_ERROR " + status);
				}
				// Falls die maximale Anzahl von Dokumenten für die Suche erreicht wurde
				else if (line.substring(2, 3).equals(">")) {
					// A status 0 line with ">" at index 2 means the server stopped at its maximum
					// number of documents.
					maximumReached = true;
				}
			}

			return maximumReached;
		}
	}

	/**
	 * Dialog zur Passworteingabe.
	 */
	private class PasswordDialog extends JDialog {
		/**
		 * Set only when the entered code matches; closing in any other way leaves it false.
		 */
		private boolean isOK;

		public PasswordDialog() {
			initComponents();
			setLocationRelativeTo(ExhaustedDocumentDialog.this);
		}

		public boolean isOK() {
			setVisible(true);
			// Passwort überschreiben/löschen.
			Arrays.fill(password, '0');
			// setVisible blocks because the dialog is modal. Afterwards the expected code is
			// overwritten with '0', so each PasswordDialog instance can only be checked once, and
			// DeleteAction creates a new one each time.
			return isOK;
		}

		/**
		 * After the third wrong entry the dialog closes with isOK false.
		 */
		private int trysLeft = 3;
		/**
		 * Expected code: the part before the first comma of Misc.dateTo$h for the current date,
		 * computed when the dialog is built.
		 */
		private char[] password;
		private JPasswordField passwordField;

		/**
		 * Erstellung der GUI für den Passwort-Dialog.
		 */
		private void initComponents() {
			final JPanel buttonPane;

			// Passwort erstellen
			password = Misc.dateTo$h( new Date(), true ).split( "," )[0].toCharArray();

			passwordField = new JPasswordField( 5 );

			final JLabel passwordLabel = new JLabel( "Tageskode:" );
			passwordLabel.setDisplayedMnemonic( KeyEvent.VK_P );
			passwordLabel.setLabelFor( passwordField );

			final JLabel txt1Label = new JLabel( "Der Zugriff auf diese Funktion ist mit dem Tageskode geschützt." );

			final JPanel labelPane = new JPanel( new MigLayout() );
			labelPane.add( txt1Label, "span, wrap 10" );
			labelPane.add( passwordLabel );
			labelPane.add( passwordField, "wrap" );

			final JButton okButton = new JButton();
			final Action okAction = new AbstractActions.AbstractOkAction() {
				@Override
				public void actionPerformed(final ActionEvent e) {
					// Compares the entered characters with the expected code array element by
					// element.
					if ( Arrays.equals( passwordField.getPassword(), password ) ) {
						isOK = true;
						dispose();
					}
					else {
						// The error message is shown before focus returns to the field for another
						// try.
						SimpleDialog.show( PasswordDialog.this, "Patientenpasswort",
								"Das eingegebene Passwort ist falsch!", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null );

						passwordField.requestFocusInWindow();

						// Decremented first: with 3 tries, the third mistake brings it to 0 and
						// closes the dialog.
						if (--trysLeft < 1) {
							dispose();
						}
					}
				}
			};

			okButton.setAction( okAction );

			final JButton cancelButton = new JButton();
			final Action cancelAction = new AbstractActions.AbstractCancelAction() {
				@Override
				public void actionPerformed(final ActionEvent evt) {
					// Cancelling just disposes the dialog, so isOK() returns false.
					dispose();
				}
			};

			cancelButton.setAction( cancelAction );

			buttonPane = new JPanel( new MigLayout( "nogrid,fillx" ) );
			buttonPane.add( okButton, "sg,gap push" );
			buttonPane.add( cancelButton, "sg" );

			// Grundeinstellungen
			add( labelPane, BorderLayout.CENTER );
			add( buttonPane, BorderLayout.PAGE_END );

			setTitle("EVA Archiv - Passworteingabe");
			setIconImages( Icons.getWindowIconImages() );
			setModal( true );
			// Always on top, so the code prompt stays above the modal archive dialog.
			setAlwaysOnTop( true );

			// Bei ESC und X Dialog schließen
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent e) {
					// Closing with X also disposes the dialog without setting isOK.
					dispose();
				}
			});

			setResizable( false );

			// Enter runs the OK action; ESC below runs the cancel action.
			rootPane.setDefaultButton(okButton);
			rootPane.setBorder( Constants.EMPTY_BORDER_5 );
			rootPane.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( "ESCAPE" ), "ESC" );
			rootPane.getActionMap().put( "ESC", cancelAction );

			pack();
		}
	}
}
