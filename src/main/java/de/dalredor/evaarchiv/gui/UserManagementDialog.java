/*
 * A modal, single-instance dialog for listing, adding, editing, deleting and restoring the archive
 * users kept on a server. enableDialog loads every user through the ServerConnect into two maps
 * keyed by database index: userMap holds the working copies and userMapOld a separately parsed
 * snapshot. userTableMap links each table model row to a database index, and both the table model
 * and the row filter look users up through it. Each edit path ends in checkIfDataHasChanged, which
 * compares the working copies with the snapshot to enable Apply. Apply, OK or a confirmed cancel
 * send all users back through setUsersOnServer, and exit stores the window bounds and hides the
 * dialog.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

public class UserManagementDialog extends JDialog {

  /**
   * Shared dialog, created lazily by getInstance and reused on every later open.
   */
  private static UserManagementDialog instance = null;

  public static synchronized UserManagementDialog getInstance() {
    if (instance == null)  instance = new UserManagementDialog();
    return instance;
  }

  /**
   * Must be called with a connection before the dialog is shown, because getUsersFromServer reads
   * from serverConnect. The window listener is added on each open and removed again in exit, so it
   * is never registered twice. Since the dialog is modal, setVisible(true) blocks until the dialog
   * is hidden.
   */
  public void enableDialog(ServerConnect serverConnect) {
    if (instance == null) return;
    this.serverConnect = serverConnect;
    setTitle(" Archiv " + serverConnect.getEIO() + " - " + windowTitle);
    addWindowListener(windowEventListener);
    getUsersFromServer();
    requestFocus();
    setVisible(true);
  }

  /**
   * Returns true when the dialog is not showing or closes. It returns false when exit keeps it
   * open, either because the user cancelled the save prompt or because saving failed, so a caller
   * can stop its own shutdown.
   */
  public boolean disableDialog() {
    if (instance == null) return true;
    return (isVisible() ? exit(true) : true);
  }

  private final String windowTitle = "Benutzer verwalten";

  private boolean showDeletedUsers = false;
  private ServerConnect serverConnect;
  private User selectedUser = null;
  /**
   * TreeMap, so lastKey yields the highest index for new users and values() sends users to the
   * server in index order.
   */
  private final NavigableMap<Integer, User> userMap = new TreeMap<>();
  /**
   * Holds User objects distinct from those in userMap, so in-place edits to working copies never
   * change this snapshot.
   */
  private final NavigableMap<Integer, User> userMapOld = new TreeMap<>();
  /**
   * Model rows are only ever appended and never removed; deleted users keep their row and are
   * hidden by the row filter instead.
   */
  private final HashMap<Integer, Integer> userTableMap = new HashMap<>();

  private final UserTableModel userTableModel = new UserTableModel();
  private final UserTable userTable = new UserTable();

  private final JLabel userTableLabel = new JLabel();
  private final JScrollPane userScroll = new JScrollPane();
  private final JToggleButton switchShownUsersButton = new JToggleButton();
  private final JButton addButton = new JButton();
  private final JButton editButton = new JButton();
  private final JButton deleteButton = new JButton();
  private final JButton okButton = new JButton();
  private final JButton applyButton = new JButton();
  private final JButton cancelButton = new JButton();

  private final Action switchShownUsersAction = new SwitchShownUsersAction();
  private final Action addAction = new AddAction();
  private final Action editAction = new EditAction();
  private final Action deleteAction = new DeleteAction();
  private final Action restoreAction = new RestoreAction();
  private final Action okAction = new OkAction();
  private final Action applyAction = new ApplyAction();
  private final Action cancelAction = new CancelAction();

  private final JPanel buttonPane1 = new JPanel();
  private final JPanel buttonPane2 = new JPanel();
  private final JPanel userPane = new JPanel();

  private final WindowEventListener windowEventListener = new WindowEventListener();

  private UserManagementDialog() {
    initComponents();
  }

    private void initComponents() {
      userTableLabel.setText("Benutzer");
      userTableLabel.setIcon(Icons.getLargeImageIcon("apps","system-users"));
      // Alt+E moves focus to the table, because setLabelFor links the label to it.
      userTableLabel.setDisplayedMnemonic(KeyEvent.VK_E);
      userTableLabel.setLabelFor(userTable);
      userScroll.setViewportView(userTable);

      switchShownUsersButton.setAction(switchShownUsersAction);
      addButton.setAction(addAction);
      editButton.setAction(editAction);
      deleteButton.setAction(deleteAction);
      okButton.setAction(okAction);
      applyButton.setAction(applyAction);
      cancelButton.setAction(cancelAction);

      userPane.setLayout(new BorderLayout());
      userPane.add(userTableLabel, BorderLayout.PAGE_START);
      userPane.add(userScroll, BorderLayout.CENTER);

      buttonPane1.setLayout(new MigLayout("nogrid,fillx"));
      buttonPane1.add(switchShownUsersButton, "wrap 10");
      buttonPane1.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
      buttonPane1.add(okButton, "sg,gap push");
      buttonPane1.add(applyButton, "sg");
      buttonPane1.add(cancelButton, "sg");

      buttonPane2.setLayout(new MigLayout("wrap,filly"));
      buttonPane2.add(new JLabel(""), "dock center");
      buttonPane2.add(addButton, "sg");
      buttonPane2.add(editButton, "sg");
      buttonPane2.add(deleteButton, "sg");
      buttonPane2.add(new JLabel(""), "dock center");

      setLayout(new BorderLayout());
      add(userPane, BorderLayout.CENTER);
      add(buttonPane2, BorderLayout.LINE_END);
      add(buttonPane1, BorderLayout.PAGE_END);
      
      setIconImages(Icons.getWindowIconImages());
      setModal(true);
      // Closing via the window frame goes through WindowEventListener and exit(true), which can
      // veto the close.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      rootPane.setDefaultButton(okButton);
      rootPane.setBorder(Constants.EMPTY_BORDER_5);
      // Escape is routed to cancelAction, the same path as the Cancel button and the window close
      // button.
      rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
      rootPane.getActionMap().put("ESC", cancelAction);
      setMinimumSize(new java.awt.Dimension(430, 400));
      pack();
      // Called after pack so that the stored bounds override the packed size.
      getPrefs();
  }

  /**
   * Clears all three maps, then requests every user. An error status (above zero) is reported, but
   * any lines already received are still loaded. Empty lines are skipped. Each line is parsed
   * twice, so the working copy and the snapshot are separate objects. Model rows are numbered 0,
   * 1, 2 … in the order the lines arrive.
   */
  private void getUsersFromServer() {
    Integer rowCount = 0;
    userMap.clear();
    userMapOld.clear();
    userTableMap.clear();
    Vector<String> users = new Vector<>();
    int status = serverConnect.sendRequest(users, Constants.CLI_REQUEST.GET_ARC_USER, "*");
    if (status > 0) {
      SimpleDialog.show(this, windowTitle, "Beim Empfang der Daten vom Server ist ein Fehler aufgetreten!"+ "\n" + "Server-Status: " + status, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
    }
    for (String s: users) {
      if (s.length() == 0) continue;
      User user = new User(s);
      Integer dbIndex = user.getDBIndex();
      userMap.put(dbIndex, user);
      userMapOld.put(dbIndex, new User(s));
      userTableMap.put(rowCount, dbIndex);
      rowCount++;
    }
    userTableModel.fireTableDataChanged();
  }

  /**
   * Appends "^" after every user, the last one included; two users give "a^b^". Deleted and killed
   * users are still in userMap, so they are sent as well. Only on success is Apply disabled, the
   * snapshot rebuilt from the serialized working copies and the global user map reloaded. A
   * failure leaves Apply enabled, and exit depends on that.
   */
  private void setUsersOnServer() {
    StringBuilder toServer = new StringBuilder();
    for (User u : userMap.values()) toServer.append(u.toString()).append("^");
    int status = serverConnect.sendRequest(null, Constants.CLI_REQUEST.SET_ARC_USER, toServer.toString());
    if (status > 0) {
      SimpleDialog.show(this, windowTitle, "Beim Senden der Daten an den Server ist ein Fehler aufgetreten!" + "\n" + "Server-Status: " + status, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
    } else {
      applyAction.setEnabled(false);
      userMapOld.clear();
      for (User u : userMap.values()) userMapOld.put(u.getDBIndex(), new User(u.toString()));
      Globals.userHashMap.reload(Globals.serverConnect);
    }
  }

  private void setPrefs() {
    java.awt.Rectangle r = getBounds();
    // Stored as "x,y,width,height", the format getPrefs splits and parses.
    Constants.USER_PREFS.put("usermanagement_window_bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
  }

  private void getPrefs() {
    // The default 430x400 matches the minimum size. Parsing expects four comma-separated integers.
    String[] s = Constants.USER_PREFS.get("usermanagement_window_bounds", "30,30,430,400").split(",");
    int x = Integer.parseInt(s[0]);
    int y = Integer.parseInt(s[1]);
    int w = Integer.parseInt(s[2]);
    int h = Integer.parseInt(s[3]);
    setBounds(new java.awt.Rectangle(x, y, w, h));
  }

  /**
   * With Apply disabled the dialog just closes. With changes pending, OK (exitWithCancel false)
   * keeps option 0 and saves without asking. Cancel or close asks first: 0 saves, 1 discards, and
   * any other answer keeps the dialog open and returns false.
   */
  private boolean exit(boolean exitWithCancel) {
    if (applyAction.isEnabled()) {
      int option = 0; // 0 = speichern, 1 = verwerfen
      if (exitWithCancel) option = SimpleDialog.show(this, "Bestätigung erforderlich", "Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
      if (option == 0) {
        setUsersOnServer();
        // Apply stays enabled when the server rejected the data; keep the dialog open then.
        if (applyAction.isEnabled()) return false;
      } else if (option != 1) {
        return false;
      } else {
        // Discarding only disables Apply and does not revert the working copies; the next
        // enableDialog reloads them from the server.
        applyAction.setEnabled(false);
      }
    }
    setPrefs();
    setVisible(false);
    // Matches the addWindowListener call in enableDialog.
    removeWindowListener(windowEventListener);
    return true;
  }

  /**
   * A size difference counts as a change. Otherwise each working user must have an equal value in
   * the snapshot, found by scanning with containsValue, which relies on User.equals. An edit that
   * restores the original values therefore disables Apply again.
   */
  private boolean checkIfDataHasChanged() {
    boolean hasChanged = userMap.size() != userMapOld.size();
    if (!hasChanged) {
      for (User u : userMap.values()) {
        if (!userMapOld.containsValue(u)) {
          hasChanged = true;
          break;
        }
      }
    }
    applyAction.setEnabled(hasChanged);
    return hasChanged;
  }

  private void addNewUser() {
    // Next index is the highest existing key plus one, or 0 when empty; for example, keys 0, 1 and
    // 5 give 6.
    Integer newDBIndex = (userMap.isEmpty() ? 0 : userMap.lastKey() + 1);
    User user = new User(newDBIndex, "", "", "", false, false, false);
    new UserDialog(this, userMap, user);
    // An identifier still empty after UserDialog returns is taken as a cancelled entry, and
    // nothing is added.
    if (user.getIdentifier().equals("")) return;
    userMap.put(newDBIndex, user);
    userTableMap.put(userTableMap.size(), newDBIndex);
    int newSelectedRowModel = userTableMap.size() - 1; // could differ from view, because of sorting
    userTableModel.fireTableRowsInserted(newSelectedRowModel, newSelectedRowModel);
    // Converted only after the insert event, so the sorter already knows the new model row.
    int newSelectedRowView = userTable.convertRowIndexToView(newSelectedRowModel);
    userTable.setRowSelectionInterval(newSelectedRowView, newSelectedRowView);
    userTable.scrollRectToVisible(userTable.getCellRect(newSelectedRowView, 0, true)); // scroll to the new row
    checkIfDataHasChanged();
  }

  /**
   * UserDialog changes selectedUser in place. The row is then repainted, and Apply is re-evaluated
   * against the snapshot.
   */
  private void editSelectedUser() {
    if (selectedUser ==  null) return;
    new UserDialog(this, userMap, selectedUser);
    int selectedRowView = userTable.getSelectedRow();
    int selectedRowModel = userTable.convertRowIndexToModel(selectedRowView);
    userTableModel.fireTableRowsUpdated(selectedRowModel, selectedRowModel);
    userTable.scrollRectToVisible(userTable.getCellRect(selectedRowView, 0, true)); // scroll to the edited row

    checkIfDataHasChanged();
  }

  private void deleteSelectedUser() {
    if (selectedUser == null) return;
    // Users with index 0 or 1 can never be deleted; the selection handler disables the delete
    // action for them too.
    if (selectedUser.getDBIndex() < 2) return; // die ersten beiden Benutzer werden nicht entfernt
    if (SimpleDialog.show(this, "Löschen bitte bestätigen","Möchten Sie den Benutzer " + selectedUser.getIdentifier() + (showDeletedUsers ? " endgültig" : "")  + " löschen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) return;
    // In the deleted-users view the user is marked killed, which the filter hides permanently,
    // though it stays in userMap and is still sent to the server. In the normal view the user is
    // only marked deleted, moving it to the deleted-users view.
    if (showDeletedUsers) {
      selectedUser.setKilled(true);
    } else {
      selectedUser.setDeleted(true);
    }
    // The target row is computed before the data-changed event, because that event resets the
    // table selection. Example: with 5 visible rows and row 4 selected, row 3 is selected next;
    // otherwise the row that moves into the same position is selected.
    int selectedRow = userTable.getSelectedRow();
    int newSelectedRow;
    int viewRowCount = userTable.getRowSorter().getViewRowCount();
    if (selectedRow == viewRowCount - 1) { // last visible row selected? -> select the row above
      newSelectedRow = selectedRow - 1;
    } else {
      newSelectedRow = selectedRow;
    }
    userTableModel.fireTableDataChanged(); // let filters work
    viewRowCount = userTable.getRowSorter().getViewRowCount(); // get count after deleting
    // When the only visible row is removed, newSelectedRow is -1 and nothing is selected.
    if (newSelectedRow > -1 && newSelectedRow < viewRowCount) {
      userTable.setRowSelectionInterval(newSelectedRow, newSelectedRow);
      userTable.scrollRectToVisible(userTable.getCellRect(newSelectedRow, 0, true)); // scroll to the new row
    }
    checkIfDataHasChanged();
  }

  /**
   * Reachable only while deleted users are shown, because the add button carries restoreAction in
   * that view. Clearing the deleted flag moves the user out of this view, so the row is reselected
   * the same way as in deleteSelectedUser.
   */
  private void restoreSelectedUser() {
    if (selectedUser == null) return;
    if (SimpleDialog.show(this, "Bestätigung erforderlich","Möchten Sie den Benutzer " + selectedUser.getIdentifier() + " wiederherstellen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) return;
    selectedUser.setDeleted(false);
    int selectedRow = userTable.getSelectedRow();
    int newSelectedRow;
    int viewRowCount = userTable.getRowSorter().getViewRowCount();
    if (selectedRow == viewRowCount - 1) { // last visible row selected? -> select the row above
      newSelectedRow = selectedRow - 1;
    } else {
      newSelectedRow = selectedRow;
    }
    userTableModel.fireTableDataChanged(); // let filters work
    viewRowCount = userTable.getRowSorter().getViewRowCount(); // get count after restoring
    if (newSelectedRow > -1 && newSelectedRow < viewRowCount) {
      userTable.setRowSelectionInterval(newSelectedRow, newSelectedRow);
      userTable.scrollRectToVisible(userTable.getCellRect(newSelectedRow, 0, true)); // scroll to the new row
    }
    checkIfDataHasChanged();
  }
  
  private class SwitchShownUsersAction extends AbstractAction {
    public SwitchShownUsersAction() {
      putValue(AbstractAction.NAME, "Gelöschte Benutzer anzeigen ...");
      putValue(AbstractAction.MNEMONIC_KEY, KeyEvent.VK_G);
      putValue(AbstractAction.SMALL_ICON, Icons.getSmallImageIcon("places", "user-trash"));
      putValue(AbstractAction.LARGE_ICON_KEY, Icons.getLargeImageIcon("places", "user-trash"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Toggles between the active and the deleted view. It swaps the add button's action, and the
      // data-changed event makes the row filter re-evaluate every row.
      showDeletedUsers = !showDeletedUsers;
      putValue(AbstractAction.NAME, (showDeletedUsers ? "" : "Gelöschte ") + "Benutzer anzeigen ...");
      userTableLabel.setText("Benutzerliste" + (showDeletedUsers ? " (Gelöschte Benutzer)" : ""));
      addButton.setAction((showDeletedUsers ? restoreAction : addAction));
      userTableModel.fireTableDataChanged();
    }
  }

  private class AddAction extends AbstractActions.AbstractAddAction {
    public AddAction() {
      putValue(AbstractAction.SMALL_ICON, Icons.getSmallImageIcon("actions", "list-add-user"));
      putValue(AbstractAction.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "list-add-user"));
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      addNewUser();
    }
  }

  private class EditAction extends AbstractActions.AbstractEditAction {
    public EditAction() {
      putValue(AbstractAction.SMALL_ICON, Icons.getSmallImageIcon("actions", "user-properties"));
      putValue(AbstractAction.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "user-properties"));
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      editSelectedUser();
    }
  }

  private class DeleteAction extends AbstractActions.AbstractDeleteAction {
    public DeleteAction() {
      putValue(AbstractAction.SMALL_ICON, Icons.getSmallImageIcon("actions", "list-remove-user"));
      putValue(AbstractAction.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "list-remove-user"));
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      deleteSelectedUser();
    }
  }

  private class RestoreAction extends AbstractActions.AbstractRestoreAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      restoreSelectedUser();
    }
  }

  private class OkAction extends AbstractActions.AbstractOkAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      exit(false);
    }
  }

  private class ApplyAction extends AbstractActions.AbstractApplyAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      setUsersOnServer();
    }
  }

  private class CancelAction extends AbstractActions.AbstractCancelAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      exit(true);
    }
  }

  private class WindowEventListener extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e) {
      exit(true);
    }
    @Override
    public void windowClosed(WindowEvent e) {
      exit(true);
    }
  }

  /**
   * Created by a field initializer. It relies on userTableModel, userMap and userTableMap being
   * declared, and so initialized, before userTable. The actions used by the selection handler are
   * read only when events arrive.
   */
  private class UserTable extends JTable {
    public UserTable() {
      getSelectionModel().addListSelectionListener(new UserTableSelectionHandler());
      setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      setModel(userTableModel);
      TableRowSorter<UserTableModel> rowSorter = new TableRowSorter<>(userTableModel);
      List<RowSorter.SortKey> sortKeys = new ArrayList<>();
      sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
      rowSorter.setSortKeys(sortKeys);
      // Killed users are always hidden; any other user is shown only when its deleted flag matches
      // the current view.
      rowSorter.setRowFilter(new RowFilter<UserTableModel, Integer>() {
        @Override
        public boolean include(RowFilter.Entry<? extends UserTableModel, ? extends Integer> entry) {
          if (userTableMap.isEmpty()) return false;
          Integer modelRow = entry.getIdentifier();
          Integer dbIndex = userTableMap.get(modelRow); // get the key from the table to get the index in the treemap
          if (dbIndex == null) return false;
          User user = userMap.get(dbIndex);
          if (user == null) return false;
          if (user.isKilled()) return false; // endgültig gelöscht, wird nie angezeigt
          return (showDeletedUsers == user.isDeleted()); // Daten anzeigen, wenn gelöscht wurden angezeigt werden soll
        }
      });
      setRowSorter(rowSorter);
      getTableHeader().setReorderingAllowed(true);
      getTableHeader().setResizingAllowed(true);
      getColumnModel().getColumn(0).setPreferredWidth(100);
      getColumnModel().getColumn(1).setPreferredWidth(250);
      setShowGrid(false);
      setColumnSelectionAllowed(false);
      addKeyListener(new UserTableKeyListener());
      addMouseListener(new UserTableMouseListener());
      setFillsViewportHeight(true);
      Misc.patchFocusTraversalKeys(this);
    }
  }

  /**
   * The first press has already set selectedUser, so a left double-click edits that user.
   */
  private class UserTableMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent e) {
      if (e.getButton() != MouseEvent.BUTTON1) return;
      if (selectedUser == null) return;
      if (e.getClickCount() == 2) {
        editSelectedUser();
      }
    }
  }

  /**
   * Enter edits the selected user and Delete deletes it; both do nothing without a selection.
   */
  private class UserTableKeyListener extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent e) {
      if (selectedUser == null) return;
      if (e.getKeyCode() == KeyEvent.VK_ENTER) {
        editSelectedUser();
      } else if (e.getKeyCode() == KeyEvent.VK_DELETE) {
        deleteSelectedUser();
      }
    }
  }

  private class UserTableSelectionHandler implements ListSelectionListener {
    @Override
    public void valueChanged(ListSelectionEvent e) {
      // Intermediate events are ignored. The lead view row is converted to a model row, then to a
      // database index, then to a user. Delete and restore stay disabled for indexes 0 and 1.
      if (e.getValueIsAdjusting()) return;
      selectedUser = null;
      ListSelectionModel lsm = (ListSelectionModel) e.getSource();
      if (!lsm.isSelectionEmpty()) {
        int selectedUserTableIndex = userTable.convertRowIndexToModel(lsm.getLeadSelectionIndex());
        selectedUser = userMap.get(userTableMap.get(selectedUserTableIndex));
      }
      editAction.setEnabled(selectedUser != null);
      deleteAction.setEnabled(selectedUser != null && selectedUser.getDBIndex() > 1);
      restoreAction.setEnabled(selectedUser != null && selectedUser.getDBIndex() > 1);
    }
  }

  /**
   * The row count includes rows hidden by the filter, since userTableMap keeps every row. Column 0
   * shows the identifier with "*" appended for admins, for example "admin*".
   */
  private class UserTableModel extends AbstractTableModel {
    private final String[] colNames = {"ID", "Name"};

    @Override
    public String getColumnName(int col) { return colNames[col]; }
    
    @Override
    public int getColumnCount() { return colNames.length; }

    @Override
    public Class getColumnClass(int col) { return String.class; }

    @Override
    public int getRowCount() { return userTableMap.size(); }

    @Override
    public Object getValueAt(int row, int col) {
      if (userTableMap.isEmpty()) return "";
      User user = userMap.get(userTableMap.get(row)); // get the key from the table to get the index in the treemap
      if (user == null) return "";
      switch (col) {
        case 0 : return user.getIdentifier() + (user.isAdmin() ? "*" : "");
        case 1 : return user.getName();
        default: return "";
      }
    }
  }
}
