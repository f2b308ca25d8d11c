/*
 * Lets the user pick a documentation acronym (an Archivist) for one archive, shown as a modal
 * dialog with a single shared instance. enableDialog stores the archive key, server connection and
 * archive parameters, and reloads the list from the server when online. The list is held in two
 * maps: one keyed by acronym for lookups, one keyed by model row for the table. After a
 * preselection the dialog blocks until it is hidden, then returns selectedArchivist. OK, Cancel,
 * Escape, Enter, double-click and the window's close button all go through exit(), which applies
 * the archive-parameter rules, counts refused attempts and saves the window bounds to user
 * preferences before hiding.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnCellStyleProvider;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.ArchivistPrm;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The constructor is private, so the only instance comes from getInstance, and its components and
 * maps are reused by every later enableDialog call.
 */
public class ArchivistDialog extends JDialog {
  /**
   * All widgets, actions and listeners are built once here; each showing only refreshes data and
   * state.
   */
  private ArchivistDialog() {
    initComponents();
  }

  /**
   * Double-checked locking: the unsynchronized first test avoids locking once the instance exists,
   * and the second test inside the lock stops two threads from both constructing it; the volatile
   * field makes the finished object visible to other threads.
   */
  public static ArchivistDialog getInstance() {
    if (instance == null) {
      synchronized (ArchivistDialog.class) {
        if (instance == null) {
          instance = new ArchivistDialog();
        }
      }
    }
    return instance;
  }

  /**
   * Dialogfenster anzeigen
   * 
   * @param uci
   *        Uci des Archivs
   * @param preSelectedAcronym
   *        Kürzel, welches direkt nach dem Anzeigen vorselektiert sein soll
   * @param serverConnect
   *        server-Verbindung
   * @param archivistPrmHashMap
   *        Archiv-Parameter
   * @param logout
   *        true -> der User soll automatisch abgemeldet werden
   * @param showLogoutButton
   *        true -> es wird der "Abmelden"-Button angezeigt
   * @param showOnlyMedicalAttendants
   *        true -> Wenn Dokukürzel "Betreuer" gesetzt ist, werden nur diese angezeigt
   * @param dontAskForArchivistPassword
   *        Dokumentationskürzel-Passwort nicht vom Benutzer abfragen; überschreibt den Parameter "nopassfra"
   *        der Archiv-Parameter
   * @return selektiertes Dokumentationkürzel oder null
   */
  public Archivist enableDialog(final String uci,
                                String preSelectedAcronym,
                                final ServerConnect serverConnect,
                                final HashMap<String, ArchivistPrm> archivistPrmHashMap,
                                final boolean logout,
                                final boolean showLogoutButton,
                                final boolean showOnlyMedicalAttendants,
                                final boolean dontAskForArchivistPassword) {
    // Returns null when no instance has been created through getInstance.
    if (instance == null) {
      return null;
    }
    //---
    this.uci = uci;
    // Kept in fields because exit() and LogoutAction read the connection, parameters and password
    // flag later, while the modal dialog is open.
    this.serverConnect = serverConnect;
    this.archivistPrmHashMap = archivistPrmHashMap;
    this.dontAskForArchivistPassword = dontAskForArchivistPassword;
    //---
    setTitle(uci + " Archiv " + serverConnect.getEIO() + " - " + windowTitle);
    //--- Vorselektiertes Kürzel aus den Archiv-Parametern
    if (preSelectedAcronym.isEmpty() && archivistPrmHashMap.get(uci) != null) {
      // Used only when the caller passed an empty acronym and parameters exist for this archive;
      // preSelectedAcronym must not be null, since isEmpty is called on it.
      preSelectedAcronym = archivistPrmHashMap.get(uci).eio_dokkue;
      // If the parameter value is also empty but the dok flag is set, a single space is used, so
      // only a row whose acronym is exactly " " is preselected. LogoutAction creates an archivist
      // with that same acronym.
      if (preSelectedAcronym.isEmpty() && archivistPrmHashMap.get(uci).dok) { // "erstes" Kürzel
        preSelectedAcronym = " ";
      }
    }
    // ---
    if (Globals.serverIsOnline) {
      // When the server is offline, both maps keep the entries from the previous call, because
      // only getArchivistFromServer clears them.
      getArchivistFromServer(preSelectedAcronym, showOnlyMedicalAttendants);
    }
    // With no entries the dialog is never shown and null is returned; an error message appears
    // only in the attendants-only mode.
    if (archivistMap.isEmpty()) {
      if (showOnlyMedicalAttendants) {
        OkDialog.getInstance().showDialog(Globals.evaArchiv, null, JOptionPane.ERROR_MESSAGE, Globals.UCI +
                                                                                               " Archiv", "Betreuer ändern",
                                          "Es sind keine Betreuer-Dokumentationskürzel definiert.");
      }
      return null;
    }
    // ---
    if (logout) {
      // Runs LogoutAction before the dialog is visible, so its messages are parented to the main
      // window instead of this dialog.
      logoutButton.doClick();
    }
    tableLabel.setText("Dokumentationskürzel" + (showOnlyMedicalAttendants ? " (Betreuer)" : ""));
    //---
    logoutButton.setVisible(showLogoutButton);
    // The refused-attempt counter restarts with each showing, so the three-attempt limit in exit()
    // counts within one showing only.
    numTrys = 0;
    archivistTable.requestFocusInWindow();
    // Because the dialog is modal, this call blocks until exit() hides it; selectedArchivist holds
    // the value exit() set last.
    setVisible(true);
    //---
    return selectedArchivist;
  }

  /**
   * Initialisierung
   */
  private void initComponents() {
    //---
    archivistMap = new TreeMap<>();
    // archivistMap is sorted by acronym and serves the containsKey checks in exit();
    // archivistTableMap maps a model row index to its archivist and backs the table model.
    archivistTableMap = new HashMap<>();
    //---
    tableKeyListener = new TableKeyListener();
    tableMouseListener = new TableMouseListener();
    //---
    archivistTableModel = new ArchivistTableModel();
    // The model must exist before the table, because the ArchivistTable constructor installs it
    // and reads its column names.
    archivistTable = new ArchivistTable();
    //-----
    tableLabel = new JLabel();
    tableScroll = new JScrollPane();
    //---
    okButton = new JButton();
    cancelButton = new JButton();
    logoutButton = new JButton();
    //---
    okAction = new OkAction();
    cancelAction = new CancelAction();
    logoutAction = new LogoutAction();
    //---
    buttonPane = new JPanel();
    tablePane = new JPanel();
    //---
    windowEventListener = new WindowEventListener();
    //---
    tableLabel.setText("Dokumentationskürzel");
    tableLabel.setIcon(Icons.getLargeImageIcon("apps", "system-users"));
    tableLabel.setDisplayedMnemonic(KeyEvent.VK_D);
    // Alt+D (the mnemonic) moves focus to the table.
    tableLabel.setLabelFor(archivistTable);
    //---
    tableScroll.setViewportView(archivistTable);
    tableScroll.setAlignmentX(0.0F);
    //---
    okButton.setAction(okAction);
    cancelButton.setAction(cancelAction);
    logoutButton.setAction(logoutAction);
    //---
    tablePane.setLayout(new BorderLayout());
    tablePane.add(tableLabel, BorderLayout.PAGE_START);
    tablePane.add(tableScroll, BorderLayout.CENTER);
    //---
    buttonPane.setLayout(new MigLayout("nogrid,fillx"));
    buttonPane.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
    buttonPane.add(logoutButton, "");
    buttonPane.add(okButton, "sg,gap push");
    buttonPane.add(cancelButton, "sg");
    //---
    setLayout(new BorderLayout());
    add(tablePane, BorderLayout.CENTER);
    add(buttonPane, BorderLayout.PAGE_END);
    //---
    setIconImages(Icons.getWindowIconImages());
    setModal(true);
    // The close button does nothing on its own; WindowEventListener routes it through exit(), so
    // the same rules can keep the dialog open.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    //---
    rootPane.setDefaultButton(okButton);
    rootPane.setBorder(Constants.EMPTY_BORDER_5);
    // Abbruch: Escape-Taste
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
    // Escape runs the same action as the Cancel button.
    rootPane.getActionMap().put("ESC", cancelAction);
    //---
    setMinimumSize(minSize);
    pack();
    // pack() sets a size first; getPrefs then replaces position and size with the saved bounds or
    // the defaults.
    getPrefs();
    //---
    addWindowListener(windowEventListener);
    archivistTable.addKeyListener(tableKeyListener);
    archivistTable.addMouseListener(tableMouseListener);
  }

  /**
   * Liest die zum Benutzer gehörenden Dokumentationkürzel vom Server
   * 
   * @param preselectedAcronym
   *        dieses Dokumentationkürzel wird vorselektiert
   * @param showOnlyMedicalAttendants
   *        true -> Wenn Dokukürzel "Betreuer" gesetzt ist, werden nur diese angezeigt
   */
  private void getArchivistFromServer(final String preselectedAcronym,
                                      final boolean showOnlyMedicalAttendants) {
    // rowCount becomes the model row index of each kept entry; preselectedRowModel stays -1 if no
    // acronym matches.
    int rowCount = 0, preselectedRowModel = -1;
    //---
    archivistMap.clear();
    archivistTableMap.clear();
    //---
    Vector<String> archivists = new Vector<>(10);
    // Asks the server for the archivists of this archive; the answer arrives as one string per
    // entry in the vector.
    int status = serverConnect.sendRequest(archivists, Constants.CLI_REQUEST.GET_ARCHIVIST_OBJECT, uci + "^1");
    // A positive status only shows an error. Processing continues with whatever entries the vector
    // holds, which may be none.
    if (status > 0) {
      SimpleDialog.show(this, windowTitle, "Beim Empfang der Daten vom Server ist ein Fehler aufgetreten!\nServer-Status: " + status, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
    }
    for (String a : archivists) {
      // Empty strings are skipped and do not use up a row index.
      if (a.length() == 0) {
        continue;
      }
      Archivist archivist = new Archivist(a);
      // In attendants-only mode, entries not marked as attendants are dropped before they get a
      // row index.
      if (showOnlyMedicalAttendants && !archivist.isAttendant()) {
        continue;
      }
      //---
      archivistMap.put(archivist.getAcronym(), archivist);
      // Row keys run 0..n-1 without gaps, which getRowCount relies on. With duplicate acronyms,
      // archivistMap keeps the last one, while the table shows both.
      archivistTableMap.put(rowCount, archivist);
      //---
      if (archivist.getAcronym().equals(preselectedAcronym)) {
        // If several rows match, the last one is preselected.
        preselectedRowModel = rowCount;
      }
      //---
      rowCount++;
    }
    //---
    archivistTableModel.fireTableDataChanged();
    //---
    if (preselectedRowModel > -1) {
      // The table is sorted, so the model row must be converted to its view row; for example,
      // model row 3 may appear as view row 0 after sorting by acronym.
      final int rowView = TableModelWrapperUtils.getRowAt(archivistTable.getModel(), preselectedRowModel);
      archivistTable.setRowSelectionInterval(rowView, rowView);
      // Scrolling is queued on the event queue. When called from enableDialog on the event thread,
      // it runs once the modal dialog's event loop is processing events.
      SwingUtilities.invokeLater(() -> {
        archivistTable.scrollRowToVisible(rowView);
      });
    }
  }

  /**
   * Fensterposition und -größe speichern
   */
  private void setPrefs() {
    final Rectangle r = getBounds();
    // Stored as "x,y,width,height", for example "30,30,450,400".
    Constants.USER_PREFS.put("archivist_window_bounds", r.x + "," + r.y + ',' + r.width + ',' + r.height);
  }

  /**
   * Fensterposition und -größe einstellen
   */
  private void getPrefs() {
    // The default string uses minSize; at a font scale of 120 percent that is 540 by 480, so the
    // default is "30,30,540,480".
    final String[] s = Constants.USER_PREFS.get("archivist_window_bounds", "30,30," + minSize.width + ',' + minSize.height).split(",");
    try {
      // Any part that is not an integer throws NumberFormatException, and the catch block falls
      // back to the default bounds.
      final int x = Integer.parseInt(s[0]);
      final int y = Integer.parseInt(s[1]);
      final int w = Integer.parseInt(s[2]);
      final int h = Integer.parseInt(s[3]);
      setBounds(new Rectangle(x, y, w, h));
    }
    catch (final NumberFormatException e) {
      setBounds(new Rectangle(30, 30, minSize.width, minSize.height));
    }
  }

  /**
   * Ausgewähltes Dokumentationkürzel
   * 
   * @return Dokumentationkürzel oder null
   */
  private Archivist getSelectedArchivist() {
    final int selectedRow = archivistTable.getSelectedRow();
    if (selectedRow > -1) {
      // The view row is converted back to the model row, because sorting and search filtering
      // change the view order; the model row is the key into archivistTableMap.
      final int selectedRowModel = TableModelWrapperUtils.getActualRowAt(archivistTable.getModel(), selectedRow);
      return archivistTableMap.get(selectedRowModel);
    }
    return null;
  }

  /**
   * Schließt das Fenster. Speichert vorher die Position des Fensters. Wenn das Dokumentationkürzel ".nur mit
   * Kürzel" ist und eins angegeben wurde, wird das Passwort abgefragt
   * 
   * @param archivist
   *        gewähltes Dokumentationkürzel oder null
   */
  private void exit(final Archivist archivist) {
    // LogoutAction sets this flag just before calling exit(null); the call then only clears the
    // flag and returns, so the dialog stays open.
    if (dontExit) {
      dontExit = false;
      return;
    }
    //---
    if (numTrys >= 3 && archivist == null) {
      //--- 3 mal ohne Auswahl des Bedider -> Prg beenden?
      selectedArchivist = null;
      // Reached only after at least three refused attempts and with no selection. Any answer other
      // than Yes returns and leaves the dialog open; Yes saves the bounds and shuts the program
      // down.
      int option = SimpleDialog.show(this, windowTitle, "<html>Die Eingabe eines Dokumentationskürzels ist <b>erforderlich</b>.<br>EVA Archiv jetzt beenden?</html>", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_OPTION, null);
      if (option != JOptionPane.YES_OPTION) {
        return;
      }
      //---
      setPrefs();
      setVisible(false);
      // --- Programmende
      Globals.shutDown(0);
      return;
    }
    // Set before the checks so the branches below can reset it; whatever it holds when the dialog
    // hides is returned by enableDialog.
    selectedArchivist = archivist;
    // The rules apply only when entries were loaded; with an empty list the dialog is simply
    // hidden.
    if (!archivistMap.isEmpty()) {
      if (selectedArchivist == null &&
          archivistPrmHashMap.get(uci) != null &&
          archivistPrmHashMap.get(uci).nieohne &&
          (Globals.archivist.getAcronym().trim().isEmpty() || !archivistMap.containsKey(Globals.archivist.getAcronym()))) {
        //--- Es ist kein Bedider vorselektiert, selektiert werden muß, aber kein ex-Bedi vorhanden ist
        SimpleDialog.show(this, windowTitle, "<html>Die Eingabe eines Dokumentationskürzels ist <b>erforderlich</b>.</html>", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        // Only this branch counts attempts. Example: with nieohne set and no valid current
        // archivist, three Cancels each show this message; the fourth Cancel asks whether to quit.
        numTrys++;
        return;
      }
      else if (selectedArchivist != null &&
               selectedArchivist.getAcronym().trim().isEmpty() &&
               archivistPrmHashMap.get(uci) != null &&
               archivistPrmHashMap.get(uci).nieohne &&
               (Globals.archivist.getAcronym().trim().isEmpty() || !archivistMap.containsKey(Globals.archivist.getAcronym()))) {
        //--- Bedider ist ohne Kürzel, aber kein ex-Bedi vorhanden ist
        selectedArchivist = null;
        // A blank acronym is refused without a message or a count increase, and the dialog stays
        // open.
        return;
      }
      else if (!dontAskForArchivistPassword &&
               selectedArchivist != null &&
               !selectedArchivist.equals(Globals.archivist) &&
               archivistPrmHashMap.get(uci) != null &&
               !archivistPrmHashMap.get(uci).nopassfra &&
               !selectedArchivist.getPassword().isEmpty()) {
        //--- Der für einen neuen User ein Passwort vorhanden ist, muß der korrekt eingegeben werden
        ArchivistPasswordDialog archivistPasswordDialog = new ArchivistPasswordDialog(this, selectedArchivist);
        // The password is asked for only when switching to a different archivist, no override flag
        // is set, parameters exist with nopassfra false, and the archivist has a password. If the
        // password dialog fails, focus returns to the table and the dialog stays open.
        if (!archivistPasswordDialog.isOK()) {
          archivistTable.requestFocusInWindow();
          return;
        }
      }
    }
    //---
    setPrefs();
    // Hiding the dialog ends the blocking setVisible(true) call in enableDialog.
    setVisible(false);
  }

  /**
   * OK-Aktion
   */
  private class OkAction extends AbstractActions.AbstractOkAction {
    @Override
    public void actionPerformed(ActionEvent ae) {
      // Passes the selection, or null if no row is selected, so OK without a selection follows the
      // same path as Cancel.
      exit(getSelectedArchivist());
    }
  }

  /**
   * Abbruch-Aktion
   */
  private class CancelAction extends AbstractActions.AbstractCancelAction {
    @Override
    public void actionPerformed(ActionEvent ae) {
      // Cancel always passes null, so it is subject to the nieohne rule and the attempt counter.
      exit(null);
    }
  }

  /**
   * Abmelden-Aktion
   */
  private class LogoutAction extends AbstractActions.AbstractLogoutDokuKuerzelAction {
    @Override
    public void actionPerformed(ActionEvent ae) {
      // The button hides itself, since the current archivist is logged out from here on.
      logoutButton.setVisible(false);
      // The old acronym is read before Globals.archivist is replaced, so the title and messages
      // can name it.
      final String logOutDokuKuerzel = Globals.archivist.getAcronym();
      setTitle(uci + " Archiv " + serverConnect.getEIO() + " - Dokumentationskürzel " + logOutDokuKuerzel + " abgemeldet");
      //---
      if (!(archivistPrmHashMap.get(uci) != null && archivistPrmHashMap.get(uci).nieohne)) {
        // "ohne" Dokukürzel sind erlaubt
        Globals.changeArchivist(new Archivist(uci, " ", "", "", "", "", "", false, false));
        // Parented to this dialog when it is showing, otherwise to the main window, as when logout
        // is triggered from enableDialog before setVisible.
        SimpleDialog.show((isVisible() ?
                           ArchivistDialog.this :
                           Globals.evaArchiv), "Dokumentationskürzel " + logOutDokuKuerzel + " abgemeldet", "<html>Das Dokumentationskürzel <b>" + logOutDokuKuerzel +
                                                                                                             "</b> ist jetzt <b>abgemeldet</b>.</html>", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        // Looks for a row whose acronym is blank and selects it, converting its model row to a
        // view row because the table is sorted.
        for (Map.Entry<Integer, Archivist> entry : archivistTableMap.entrySet()) {
          if (entry.getValue() == null || !entry.getValue().getAcronym().trim().isEmpty()) {
            continue;
          }
          final Integer rowModel = entry.getKey();
          if (rowModel != null) {
            final int rowView = TableModelWrapperUtils.getRowAt(archivistTable.getModel(), rowModel);
            archivistTable.setRowSelectionInterval(rowView, rowView);
            SwingUtilities.invokeLater(() -> {
              archivistTable.scrollRowToVisible(rowView);
            });
            break;
          }
        }
        // Together with dontExit, this exit call does nothing except clear the flag, so the dialog
        // stays as it is with the blank row selected.
        dontExit = true;
        exit(null);
        return;
      }
      //--- keine "ohne" Dokukürzel
      final Archivist archivist = new Archivist(uci, "", "", "", "", "", "", false, false);
      // With nieohne set, the current archivist is replaced by one with an empty acronym.
      Globals.changeArchivist(archivist);
      // The current patient is replaced with one built from the archive key plus "^0".
      Globals.changePatient(new Patient(uci + "^0"), true, false, "", false);
      //---
      SimpleDialog.show((isVisible() ?
                         ArchivistDialog.this :
                         Globals.evaArchiv), "Dokumentationskürzel " + logOutDokuKuerzel + " abgemeldet", "<html>Das Dokumentationskürzel <b>" + logOutDokuKuerzel +
                                                                                                           "</b> ist jetzt <b>abgemeldet</b>.<br>Zum Wiederanmelden bitte ein Dokumentationskurzel wählen.</html>", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      // Trace: the acronym is empty, parameters exist with nieohne set, and Globals.archivist is
      // now empty, so exit() takes its blank-acronym branch. It resets selectedArchivist and keeps
      // the dialog open, so the user must pick an acronym, unless the list is empty, in which case
      // the dialog hides.
      exit(archivist);
    }
  }

  /**
   * Behandlung des "Fenster-Schließen"-Ereignisses.
   */
  private class WindowEventListener extends WindowAdapter {
    @Override
    public void windowClosing(final WindowEvent e) {
      // Acts only while the dialog is showing, so a closing event for a hidden dialog does not run
      // the exit rules.
      if (isVisible()) {
        exit(null);
      }
    }
  }

  /**
   * Dokumentationskürzel-Tabelle
   */
  private class ArchivistTable extends NavigationSortableTable {
    public ArchivistTable() {
      // The style providers below read from this model, so it is installed first.
      setModel(archivistTableModel);
      // Single selection means getSelectedRow identifies the one archivist that exit() receives.
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Cell styles come from ArchivistTableModel.getCellStyleAt, which the model provides as a
      // StyleModel.
      setCellStyleProvider(new ColumnCellStyleProvider(archivistTableModel));
      setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
      setFillsViewportWithStripe(true);
      setShowSortOrderNumber(false);
      setShowVerticalLines(false);
      setShowHorizontalLines(false);
      setFillsBottom(true);
      setFillsRight(true);
      setFillsSelection(false);
      //---
      setAutoResizeMode(256);
      setColumnResizable(false);
      setColumnAutoResizable(true);
      setOptimized(true);
      //---
      setMultiColumnSortable(true);
      // ---
      final int[] searchColumnIndices = { archivistTableModel.findColumn("Kürzel"),
        archivistTableModel.findColumn("Name") };
      final TableSearchable tableSearchable = SearchableUtils.installSearchable(this);
      // Type-ahead search looks only at the acronym and name columns; setFromStart(false) lets a
      // match occur anywhere in the text.
      tableSearchable.setSearchColumnIndices(searchColumnIndices);
      tableSearchable.setFromStart(false);
      tableSearchable.setForeground(Color.BLUE);
      tableSearchable.setPopupTimeout(3000);
      tableSearchable.setPopupLocation(SwingConstants.EAST);
      // The shrink support hides rows that do not match the search, which is another reason view
      // rows differ from model rows.
      new TableShrinkSearchableSupport(tableSearchable);
      // ---
      final SortableTableHeader tableHeader = new SortableTableHeader(this);
      // On systems other than Windows, the header height is set to the font height plus 10 pixels
      // and the background to white; Windows keeps its default look.
      if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
        tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont())
                                                                    .getHeight() + 10));
        tableHeader.setBackground(Color.WHITE);
      }
      tableHeader.setReorderingAllowed(false);
      tableHeader.setResizingAllowed(true);
      setTableHeader(tableHeader);
      // ---
      final FontMetrics fm = getFontMetrics(getFont());
      // Row height is the font height plus 5 percent of the font scale in pixels; for example, a
      // height of 16 at 120 percent gives 16 + 6 = 22.
      setRowHeight(fm.getHeight() + (5 * Icons.getFontSizeInPercent()) / 100);
      setShowGrid(false);
      setColumnSelectionAllowed(false);
      //---
      sortColumn("Kürzel", true, true);
      setColumnSelectionAllowed(false);
      //---
      final int cw = fm.charWidth('@');
      getColumnModel().getColumn(0).setPreferredWidth(cw * 5);
      getColumnModel().getColumn(1).setPreferredWidth(cw * 20);
      getColumnModel().getColumn(2).setPreferredWidth(fm.stringWidth("Akz@"));
      getColumnModel().getColumn(3).setPreferredWidth(fm.stringWidth("Gruppe@"));
      getColumnModel().getColumn(4).setPreferredWidth(fm.stringWidth("Autor@"));
      getColumnModel().getColumn(5).setPreferredWidth(fm.stringWidth("Betreuer@"));
      //---
      int w = 0;
      // The preferred viewport width is the sum of the column widths plus the auto-resize extra
      // and one margin per column; the height is fixed at 480.
      for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
        w += getColumnModel().getColumn(i).getPreferredWidth();
      }
      setPreferredScrollableViewportSize(new Dimension(w + TableUtils.getAutoResizeExtraWidth() + getColumnCount() *
                                                                                                  getColumnModel().getColumnMargin(), 480));
      //---
      Misc.patchFocusTraversalKeys(this);
    }
  } // ArchivistTable
  
  /**
   * Mausklick-Behandlung
   */
  private class TableMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(final MouseEvent e) {
      // Only a left double-click with a row selected confirms the choice; other clicks are left to
      // the table.
      if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && archivistTable.getSelectedRow() > -1) {
        exit(getSelectedArchivist());
      }
    }
  }

  /**
   * Tastatur-Behandlung
   */
  private class TableKeyListener extends KeyAdapter {
    @Override
    public void keyPressed(final KeyEvent e) {
      // Enter confirms only when a row is selected.
      if (e.getKeyCode() == KeyEvent.VK_ENTER && archivistTable.getSelectedRow() > -1) {
        exit(getSelectedArchivist());
      }
    }
  }

  /**
   * Datenmodell für die Dokumentationskürzel-Tabelle
   */
  private class ArchivistTableModel extends AbstractTableModel implements StyleModel, ColumnIdentifierTableModel, HeaderStyleModel {
    public ArchivistTableModel() {
      // headerCellStyle is declared further down, but field initializers run before this
      // constructor body, so it already exists here.
      if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
        headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        headerCellStyle.setBackground(Color.WHITE);
        headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)), BorderFactory.createEmptyBorder(0, 5, 0, 15)));
      }
      else { // sonst Windows L&F
        headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
      }
    }

    /**
     * Gibt den Namen einer Spalte zurück
     * 
     * @param col
     *        Spalte
     * @return Spaltenname
     */
    @Override
    public String getColumnName(final int col) {
      // Names and identifiers come from the same array, so findColumn("Kürzel") and the identifier
      // switch in getCellStyleAt agree.
      return columnNames[col];
    }
    
    /**
     * Gibt die Anzahl der Spalten zurück
     * 
     * @return Anzahl
     */
    @Override
    public int getColumnCount() {
      return columnNames.length;
    }
    
    /**
     * Gibt die Spaltenklasse für die angegebene Spalte zurück
     * 
     * @param col
     *        Spaltenindex
     * @return Spaltenklasse
     */
    @Override
    public Class getColumnClass(final int col) {
      return String.class;
    }
    
    /**
     * Gibt die Anzahl der Zeilen zurück
     * 
     * @return Anzahl
     */
    @Override
    public int getRowCount() {
      // Row count is the map size, which matches the row indices only because
      // getArchivistFromServer assigns keys 0..n-1 without gaps.
      return archivistTableMap.size();
    }

    /**
     * Gibt für die angegebene Zelle den Wert zurück
     * 
     * @param row
     *        Zeilenindex
     * @param col
     *        Spaltenindex
     */
    @Override
    public Object getValueAt(final int row, final int col) {
      if (archivistTableMap.isEmpty()) {
        return "";
      }
      // row is a model index, so it is looked up directly in archivistTableMap; an unknown row
      // yields "".
      final Archivist archivist = archivistTableMap.get(row);
      if (archivist == null) {
        return "";
      }
      Object acronym;
      switch (col) {
        case 0:
          acronym = archivist.getAcronym();
          break;
        case 1:
          acronym = archivist.getName();
          break;
        case 2:
          acronym = archivist.getAKZ();
          break;
        case 3:
          acronym = archivist.getGruppe();
          break;
        case 4:
          // The Autor and Betreuer columns return booleans even though getColumnClass reports
          // String; getCellStyleAt blanks their text and paints a check icon instead.
          acronym = archivist.isAuthor();
          break;
        case 5:
          acronym = archivist.isAttendant();
          break;
        default:
          acronym = "";
          break;
      }
      return acronym;
    }
    
    @Override
    public boolean isHeaderStyleOn() {
      return true;
    }

    @Override
    public CellStyle getHeaderStyleAt(final int rowIndex, final int columnIndex) {
      return headerCellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
      return true;
    }
    
    @Override
    public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex) {
      //--- alles auf Standardwerte setzen
      cellStyle.setText(null);
      cellStyle.setToolTipText(null);
      cellStyle.setOverlayCellPainter(null);
      cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
      cellStyle.setFont(null);
      //---
      Color foregroundColor = null;
      Color backgroundColor = null;
      Color selectionForegroundColor = null;
      Color selectionBackgroundColor = null;
      //---
      final Archivist archivist = archivistTableMap.get(rowIndex);
      if (archivist != null) {
        // The identifier's string form is the column name, which selects the case below
        // independently of the column's position.
        final String columnIdentifier = getColumnIdentifier(columnIndex).toString();
        if (null != columnIdentifier) {
          switch (columnIdentifier) {
            case "Kürzel": {
              // When two colors are present, the first is used as foreground and the second as
              // background, for both normal and selected state, so a colored acronym keeps its
              // colors when selected.
              final Color[] colors = archivist.getFarbe();
              if (colors != null && colors.length == 2) {
                foregroundColor = colors[0];
                selectionForegroundColor = colors[0];
                backgroundColor = colors[1];
                selectionBackgroundColor = colors[1];
              }
              if (!archivist.getPassword().isEmpty()) {
                // A password icon is painted over the acronym cell of archivists that have a
                // password.
                cellStyle.setOverlayCellPainter(cellPainterPassword);
              }
              cellStyle.setFont(monoFont);
              break;
            }
            case "Akz":
              cellStyle.setFont(monoFont);
              break;
            case "Gruppe":
              cellStyle.setFont(monoFont);
              break;
            case "Autor":
              // The boolean text is blanked and a check icon is painted only when the flag is
              // true, so false shows an empty cell.
              cellStyle.setText("");
              if (archivist.isAuthor()) {
                cellStyle.setOverlayCellPainter(cellPainterTrue);
              }
              break;
            case "Betreuer":
              cellStyle.setText("");
              if (archivist.isAttendant()) {
                cellStyle.setOverlayCellPainter(cellPainterTrue);
              }
              break;
            default:
              break;
          }
        }
      }
      //---
      cellStyle.setForeground(foregroundColor);
      cellStyle.setBackground(backgroundColor);
      cellStyle.setSelectionForeground(selectionForegroundColor);
      cellStyle.setSelectionBackground(selectionBackgroundColor);
      //---
      return cellStyle;
    }
    
    @Override
    public Object getColumnIdentifier(final int columnIndex) {
      return columnIdentifier[columnIndex];
    }
    
    /**
     * Mono-Font
     */
    private final Font monoFont = new Font("Monospaced", Font.BOLD,
      new JLabel("").getFont().getSize() + 2);
    //---
    /**
     * Wahr-Icon
     */
    private final Icon iconTrue = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
    /**
     * Passwort-Icon
     */
    private final Icon iconPassword = Icons.getLargeImageIcon("status", "dialog-password");
    //---
    private final CellPainter cellPainterTrue = new CellPainter() {
      @Override
      public void paint(final Graphics g,
                        final Component component,
                        final int row,
                        final int column,
                        final Rectangle cellRect,
                        final Object value) {
        // Centers the icon horizontally at the cell top; for example, a cell at x 100 with width
        // 60 and a 16-pixel icon paints at x 122.
        iconTrue.paintIcon(component, g, cellRect.x + cellRect.width / 2 - iconTrue.getIconWidth() / 2,
          cellRect.y);
      }
    };
    //---
    private final CellPainter cellPainterPassword = new CellPainter() {
      @Override
      public void paint(final Graphics g,
                        final Component component,
                        final int row,
                        final int column,
                        final Rectangle cellRect,
                        final Object value) {
        // Right-aligns the icon one pixel from the cell edge; for example, a cell at x 0 with
        // width 50 and a 22-pixel icon paints at x 27.
        iconPassword.paintIcon(component, g, cellRect.x + cellRect.width - iconPassword.getIconWidth() - 1,
          cellRect.y);
      }
    };
    //---
    /**
     * Als Konstanten definierte Spaltennamen
     */
    private final String[] columnNames = { "Kürzel", "Name", "Akz", "Gruppe", "Autor", "Betreuer" };
    //
    private final ColumnIdentifier[] columnIdentifier = { new ColumnIdentifier(columnNames[0]),
      new ColumnIdentifier(columnNames[1]), new ColumnIdentifier(columnNames[2]),
      new ColumnIdentifier(columnNames[3]), new ColumnIdentifier(columnNames[4]),
      new ColumnIdentifier(columnNames[5]) };
    //---
    private final CellStyle cellStyle = new CellStyle();
    //---
    private final CellStyle headerCellStyle = new CellStyle();
  }

  // ---
  /**
   * Fensterobjekt
   */
  private static volatile ArchivistDialog instance;
  /**
   * Titel des Fensters
   */
  private final static String windowTitle = "Dokumentationskürzel";
  //---
  /**
   * Minimale Größe des Fensters
   */
  private static Dimension minSize = new Dimension(450 * Globals.fontSizeInPercent / 100, 400 * Globals.fontSizeInPercent / 100);
  //---
  /**
   * true -> dontExit wird auf false gesetzt und das Fenster bleibt offen
   */
  private boolean dontExit;
  /**
   * Set on each enableDialog call; when true, exit() never asks for an archivist password.
   */
  private boolean dontAskForArchivistPassword;
  /**
   * Zähler für Fehleingabe
   */
  private int numTrys;
  /**
   * The archive key used to look up archivistPrmHashMap and to build server requests and titles.
   */
  private String uci;
  private ServerConnect serverConnect;
  /**
   * The result of the last exit() call, returned by enableDialog once the dialog is hidden.
   */
  private Archivist selectedArchivist;
  /**
   * Sorted by acronym; used by exit() to check whether the current global archivist's acronym is
   * in the loaded list.
   */
  private NavigableMap<String, Archivist> archivistMap;
  /**
   * row-model - archivist
   */
  private HashMap<Integer, Archivist> archivistTableMap;
  /**
   * Archive parameters by archive key; a missing entry makes every nieohne and nopassfra rule in
   * exit() and LogoutAction not apply.
   */
  private HashMap<String, ArchivistPrm> archivistPrmHashMap;
  //---
  private JLabel tableLabel;
  private JScrollPane tableScroll;
  //---
  private JButton okButton;
  private JButton cancelButton;
  private JButton logoutButton;
  //---
  private Action okAction;
  private Action cancelAction;
  private Action logoutAction;
  //---
  private JPanel buttonPane;
  private JPanel tablePane;
  //---
  private WindowEventListener windowEventListener;
  private TableKeyListener tableKeyListener;
  private TableMouseListener tableMouseListener;
  //---
  private ArchivistTableModel archivistTableModel;
  /**
   * Sorted and filterable view of archivistTableModel; its row indices are view rows and must be
   * converted before lookups in archivistTableMap.
   */
  private ArchivistTable archivistTable;
}
