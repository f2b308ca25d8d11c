/*
 * A non-modal, single-instance dialog that lets the user list, add, edit, soft-delete, permanently
 * delete, restore and merge archive senders held on the EVA server. getSenderFromServer loads
 * every sender into senderMap, keyed by DB index, and keeps a cloned snapshot in senderMapOld. It
 * also builds two row maps that turn table rows into DB indexes for the active and deleted tables;
 * both tables use the same model class. User actions change the Sender objects in senderMap, and
 * checkIfDataHasChanged compares them with the snapshot to enable Apply. setSenderOnServer writes
 * only the changed senders and then resets the snapshot. enableDialog must run before the other
 * operations because it supplies the ServerConnect that loading and the title depend on.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.Vector;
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
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

public class SenderManagementDialog extends JDialog {

    /**
     * Lazily creates the single dialog with double-checked locking on the class. The local copy
     * means the volatile field is read only once on the usual path, when the instance already
     * exists.
     */
    public static SenderManagementDialog getInstance() {
        SenderManagementDialog result = instance;
        if (result == null) {
            synchronized (SenderManagementDialog.class) {
                result = instance;
                if (result == null) {
                    instance = result = new SenderManagementDialog();
                }
            }
        }
        return result;
    }

    /**
     * Opens the dialog or brings it to the front. The password gate and the data reload run only
     * when the dialog is hidden, so calling this on an open dialog only updates the title and
     * focus. If the server has no sender passwords, or no connector is present, the dialog opens
     * without a prompt. A failed or cancelled password dialog, or a connection error, returns
     * without showing anything.
     */
    public void enableDialog(ServerConnect serverConnect) {
        if (instance == null) {
            return;
        }
        if (!isVisible()) {
            try {
                if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null
                        && Globals.evaConnector.existsSubnode(Globals.UCI, "^KZ(\"EA_SENDER\")")) {
                    List<char[]> passwordList = new LinkedList<>();
                    // Reads the EA_SENDER subtree two levels deep; each key of the resulting map
                    // becomes one accepted password, passed on as a char array.
                    Globals.evaConnector.getGlobals(Globals.UCI, "KZ", 2, new String[]{ "EA_SENDER" }).getGlobalMap()
                            .getGlobalMap().entrySet().forEach(entry -> passwordList
                                    .add(((String) entry.getKey()).toCharArray()));
                    if (!passwordList.isEmpty()) {
                        if (!CommonPasswordDialog.getInstance().showDialog(Globals.evaArchiv, null, passwordList,
                                Globals.UCI + " Archiv - Absender verwalten", "Passwort eingeben",
                                "Bitte geben Sie ein Passwort für die Verwaltung der Absender ein:")) {
                            return;
                        }
                    }
                }
            } catch (RemoteException | MumpsExecuteException ex) {
                Constants.LOGGER.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 2, Globals.UCI + " Archiv",
                        "Passwort eingeben", "Es besteht keine Verbindung zum EVA Server");
                return;
            }
        }
        this.serverConnect = serverConnect;
        setTitle(" Archiv " + serverConnect.getEIO() + " - Absender verwalten");
        // Adding the listener and reloading only when hidden pairs with exit, which removes the
        // listener again; this keeps one listener registered at a time and loads fresh data on
        // each opening.
        if (!isVisible()) {
            addWindowListener(windowEventListener);
            getSenderFromServer();
        }
        setAlwaysOnTop(true);
        requestFocus();
        setVisible(true);
    }

    /**
     * Returns true when there is nothing to close. Otherwise it runs the same path as Cancel,
     * which returns false if the user chooses to keep the dialog open or if saving fails.
     */
    public boolean disableDialog() {
        return !(instance != null && this.isVisible()) || exit(true);
    }

    /**
     * Creates a sender, lets the user name it in SenderDialog, and saves it to the server at once.
     * Returns null when the dialog is hidden or the argument is null, and "" when the name is left
     * empty. Otherwise it returns the name, even when the save failed; in that case the sender
     * stays in senderMap and Apply stays enabled.
     */
    public String addNewSender(String newSenderName) {
        if (instance != null && newSenderName != null && this.isVisible()) {
            // New senders are always active, so the view switches back to the active table before
            // adding; this keeps the later row selection on the table that will hold the new row.
            if (showDeletedSender) {
                switchShownSenderButton.doClick();
            }
            // The new index is one above the highest existing key, so keys {0, 3, 7} give 8, and
            // an empty map gives 0. Deleted and killed senders still hold their keys, so no index
            // is reused.
            Integer newDBIndex = senderMap.isEmpty() ? 0 : senderMap.lastKey() + 1;
            Sender sender = new Sender(newDBIndex, newSenderName, false, false);
            new SenderDialog(addButton, senderMap, sender, true);
            // The name is read back from the same Sender object after the SenderDialog call; an
            // empty name means nothing is stored.
            if (sender.getName().isEmpty()) {
                return "";
            }
            senderMap.put(newDBIndex, sender);
            checkIfDataHasChanged();
            try {
                String cmd = "D SET2^ARCHIV06(\"" + MumpsHelper.escapeQuotationMarks(sender.toString()) + "\")";
                String out = Globals.evaConnector.executeCommand(Globals.UCI, cmd);
                // A null reply or a reply starting with "2" counts as failure. It is raised as
                // MumpsExecuteException so the catch below reports it.
                if (out == null || out.startsWith("2")) {
                    throw new MumpsExecuteException("Keine Antwort der Datenbank");
                }
                // Reloading replaces senderMap, the snapshot and both row maps with server data,
                // so other unsaved local edits do not survive this step.
                getSenderFromServer();
                Globals.senderHashMap.reload(Globals.serverConnect);
                if (EvaArchiv.archivePanel != null) {
                    EvaArchiv.archivePanel.updateSenderList();
                }
                // Tells other listening archive clients to reload their senders; the random id is
                // appended to the message.
                Globals.evaConnector.sendCommandToListener("EVAArchiv.*",
                        "ARCHIV^RELOAD_SENDER^^^^" + Globals.randomId);
                applyAction.setEnabled(false);
                // Model rows are numbered in ascending DB-index order, so the last active row
                // holds the highest index, which is the one just assigned. The sorting wrapper
                // then converts that model row into the view row to select.
                int newSelectedRowModel = senderTableMap.size() - 1;
                int newSelectedRowView = TableModelWrapperUtils.getRowAt(senderTable.getModel(), newSelectedRowModel);
                senderTable.setRowSelectionInterval(newSelectedRowView, newSelectedRowView);
                senderTable.scrollRowToVisible(newSelectedRowView);
                okButton.requestFocusInWindow();
            } catch (RemoteException | MumpsExecuteException ex) {
                Constants.LOGGER.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                SimpleDialog.show(this, "Absender verwalten",
                        "Der neue Absender konnte nicht erfasst werden:\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
            return sender.getName();
        }
        return null;
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private SenderManagementDialog() {
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        senderTableLabel.setText("Absender");
        senderTableLabel.setIcon(Icons.getLargeImageIcon("apps", "office-address-book"));
        senderTableLabel.setDisplayedMnemonic(KeyEvent.VK_S);
        senderTableLabel.setLabelFor(senderTable);

        switchShownSenderButton.setAction(switchShownSenderAction);
        switchShownSenderButton.setHorizontalAlignment(SwingConstants.LEFT);
        // The width is fixed to fit the longer of the two texts this toggle shows, plus the icon
        // and padding, so switching views does not resize the button.
        switchShownSenderButton.setPreferredSize(new Dimension(switchShownSenderButton.getFontMetrics(
                switchShownSenderButton.getFont()).stringWidth("Gelöschte Absender anzeigen")
                + Icons.getScaledSizeInt(32) + 10, switchShownSenderButton.getPreferredSize().height));

        addButton.setAction(addAction);
        addButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Sized for "Wiederherstellen" because this button swaps between the add and restore
        // actions depending on the view.
        addButton.setPreferredSize(new Dimension(addButton.getFontMetrics(addButton.getFont()).stringWidth(
                "Wiederherstellen") + Icons.getScaledSizeInt(32) + 30, addButton.getPreferredSize().height));
        editButton.setAction(editAction);
        editButton.setHorizontalAlignment(SwingConstants.LEFT);
        deleteButton.setAction(deleteAction);
        deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

        mergeButton.setAction(mergeAction);
        mergeButton.setHorizontalAlignment(SwingConstants.LEFT);

        okButton.setAction(okAction);
        applyButton.setAction(applyAction);
        cancelButton.setAction(cancelAction);

        senderScroll.setBorder(null);
        senderDeletedScroll.setBorder(null);

        senderTablePane.setBorder(Constants.EMPTY_BORDER_2);
        senderTablePane.add(senderScroll, BorderLayout.CENTER);

        senderPane.setBorder(Constants.EMPTY_BORDER_5);
        senderPane.add(senderTableLabel, BorderLayout.PAGE_START);
        senderPane.add(senderTablePane, BorderLayout.CENTER);

        buttonPane1.setLayout(new MigLayout("nogrid,fillx"));
        buttonPane1.add(switchShownSenderButton, "wrap 10");
        buttonPane1.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        // "gap push" moves the OK, Apply and Cancel group to the right, and the "sg" size group
        // gives the three buttons equal size.
        buttonPane1.add(okButton, "sg,gap push");
        buttonPane1.add(applyButton, "sg");
        buttonPane1.add(cancelButton, "sg");

        buttonPane2.setLayout(new MigLayout("wrap,filly"));
        buttonPane2.add(new JLabel(""), "dock center");
        buttonPane2.add(addButton, "sg");
        buttonPane2.add(editButton, "sg");
        buttonPane2.add(deleteButton, "sg");
        buttonPane2.add(mergeButton, "sg,gaptop 20");
        buttonPane2.add(new JLabel(""), "dock center");

        setLayout(new BorderLayout());
        add(senderPane, BorderLayout.CENTER);
        add(buttonPane2, BorderLayout.LINE_END);
        add(buttonPane1, BorderLayout.PAGE_END);

        setIconImages(Icons.getWindowIconImages());
        setModal(false);
        // Closing is routed through the window listener to exit(true), which can refuse to close
        // while unsaved changes exist.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        rootPane.setDefaultButton(okButton);
        // Escape runs the same cancel logic as the Cancel button, anywhere in the window.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
                0), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);

        setMinimumSize(new Dimension(430, 400));
        // pack computes component sizes first; getPrefs then overrides the window bounds with the
        // saved ones.
        pack();
        getPrefs();

        // Both tables share one surrounding pane, whose border shows a focus line while either
        // table has focus.
        senderTable.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                senderTablePane.setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
            }

            @Override
            public void focusLost(FocusEvent e) {
                senderTablePane.setBorder(Constants.EMPTY_BORDER_2);
            }
        });
        senderDeletedTable.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent e) {
                senderTablePane.setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
            }

            @Override
            public void focusLost(FocusEvent e) {
                senderTablePane.setBorder(Constants.EMPTY_BORDER_2);
            }
        });
    }

    /**
     * Rebuilds all local state from the server. All four maps are cleared first, then every sender
     * ("*") is requested. On an error status the message is shown but any lines already received
     * are still processed.
     */
    private void getSenderFromServer() {
        senderMap.clear();
        senderMapOld.clear();
        senderTableMap.clear();
        senderDeletedTableMap.clear();

        // Starts with room for 100 lines and grows by 100 at a time.
        Vector<String> senders = new Vector<>(100, 100);
        int status = serverConnect.sendRequest(senders, Constants.CLI_REQUEST.GET_ARC_SENDER, "*");
        if (status > 0) {
            SimpleDialog.show(this, "Absender verwalten",
                    "Beim Empfang der Daten vom Server ist ein Fehler aufgetreten!\nServer-Status: " + status,
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        }

        for (String senderString : senders) {
            // Empty lines from the reply are skipped rather than parsed.
            if (senderString.length() == 0) {
                continue;
            }
            Sender sender = new Sender(senderString);
            int dbIndex = sender.getDBIndex();
            senderMap.put(dbIndex, sender);
            // The snapshot stores clones, so later in-place edits of the senderMap objects differ
            // from it and can be detected.
            senderMapOld.put(dbIndex, sender.clone());
        }

        int rowCount = 0;
        int rowCountDeleted = 0;

        // TreeMap iteration runs in ascending DB index, so row numbers follow index order.
        // Example: index 1 active, 2 deleted, 4 active gives active rows {0→1, 1→4} and deleted
        // rows {0→2}. Killed senders get no row in either table.
        for (Sender sender : senderMap.values()) {
            if (sender.isKilled()) {
                continue;
            }
            int dbIndex = sender.getDBIndex();
            if (sender.isDeleted()) {
                senderDeletedTableMap.put(rowCountDeleted++, dbIndex);
            } else {
                senderTableMap.put(rowCount++, dbIndex);
            }
        }
        senderTableModel.fireTableDataChanged();
        senderDeletedTableModel.fireTableDataChanged();
    }

    /**
     * Sends each sender that has no equal value in the snapshot, one command per sender; killed
     * and deleted senders are included because they remain in senderMap with their flags. The
     * first failing command aborts the loop, so earlier senders are already stored while Apply
     * stays enabled and the snapshot is left unchanged.
     */
    private void setSenderOnServer() {
        try {
            boolean sendEjcCommand = false;
            for (Sender sender : senderMap.values()) {
                if (!senderMapOld.containsValue(sender)) {
                    String cmd = "D SET2^ARCHIV06(\"" + MumpsHelper.escapeQuotationMarks(sender.toString()) + "\")";
                    String out = Globals.evaConnector.executeCommand(Globals.UCI, cmd);
                    if (out == null || out.startsWith("2")) {
                        throw new MumpsExecuteException("Keine Antwort der Datenbank");
                    }
                    sendEjcCommand = true;
                }
            }
            // Reached only when every write succeeded. Disabling Apply here is how exit learns
            // that the save succeeded.
            applyAction.setEnabled(false);
            senderMapOld.clear();
            for (Sender sender : senderMap.values()) {
                senderMapOld.put(sender.getDBIndex(), sender.clone());
            }
            // The shared sender cache and the archive panel are refreshed even when nothing was
            // sent. Other clients are notified only if at least one sender was written.
            Globals.senderHashMap.reload(Globals.serverConnect);
            if (EvaArchiv.archivePanel != null) {
                EvaArchiv.archivePanel.updateSenderList();
            }
            if (sendEjcCommand) {
                Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIV^RELOAD_SENDER^^^^"
                        + Globals.randomId);
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Constants.LOGGER.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
            SimpleDialog.show(this, "Absender verwalten",
                    "Die neu erfassen Absender konnten nicht gespeichert werden:\n" + ex.getMessage(),
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        }
    }

    private void setPrefs() {
        Rectangle r = getBounds();
        // Saved as "x,y,w,h", the same format getPrefs splits.
        Constants.USER_PREFS.put("sendermanagement_window_bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    private void getPrefs() {
        // The default bounds match the minimum window size of 430 by 400 set in initComponents.
        String[] s = Constants.USER_PREFS.get("sendermanagement_window_bounds", "30,30,430,400").split(",");
        int x = Integer.parseInt(s[0]);
        int y = Integer.parseInt(s[1]);
        int w = Integer.parseInt(s[2]);
        int h = Integer.parseInt(s[3]);
        setBounds(new Rectangle(x, y, w, h));
    }

    /**
     * Closes the dialog and returns true, or returns false when the user chooses to stay or the
     * save fails. With exitWithCancel false (OK), pending changes are saved without asking.
     */
    private boolean exit(boolean exitWithCancel) {
        // Apply being enabled is the sign of unsaved changes. Option 0 means Yes, which is also
        // the preset for OK so that OK saves without asking. Option 1 means No. Any other value,
        // Cancel or closing the question, keeps the dialog open.
        if (applyAction.isEnabled()) {
            int option = 0;
            if (exitWithCancel) {
                option = SimpleDialog.show(this, "Bestätigung erforderlich",
                        "Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?",
                        JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
            }
            if (option == 0) {
                setSenderOnServer();
                // Apply stays enabled when the save failed, so the dialog stays open.
                if (applyAction.isEnabled()) {
                    return false;
                }
            } else if (option == 1) {
                // Discarding only disables Apply and leaves the edited objects in senderMap. The
                // next enableDialog on a hidden dialog reloads them from the server anyway.
                applyAction.setEnabled(false);
            } else {
                return false;
            }
        }
        setPrefs();
        setAlwaysOnTop(false);
        setVisible(false);
        // Pairs with the addWindowListener in enableDialog, so reopening does not register a
        // second listener.
        removeWindowListener(windowEventListener);
        return true;
    }

    /**
     * Detects unsaved changes: a size difference counts as a change, and otherwise each current
     * sender is looked up among the snapshot values by equality. For example, renaming one sender
     * leaves the sizes equal, but its new state matches no snapshot entry, so the result is true.
     * The result drives the Apply action, and focus returns to the visible table.
     */
    private boolean checkIfDataHasChanged() {
        boolean hasChanged = senderMap.size() != senderMapOld.size();
        if (!hasChanged) {
            for (Sender s : senderMap.values()) {
                if (!senderMapOld.containsValue(s)) {
                    hasChanged = true;
                    break;
                }
            }
        }
        applyAction.setEnabled(hasChanged);
        if (showDeletedSender) {
            senderDeletedTable.requestFocusInWindow();
        } else {
            senderTable.requestFocusInWindow();
        }
        return hasChanged;
    }

    /**
     * Edits the sender cached by the selection listener for the visible table, in place through
     * SenderDialog. Then it repaints that row and rechecks for changes.
     */
    private void editSelectedSender() {
        Sender sender = showDeletedSender ? selectedSenderDeleted : selectedSender;
        if (sender == null) {
            return;
        }
        new SenderDialog(editButton, senderMap, sender, false);
        SenderTable table = showDeletedSender ? senderDeletedTable : senderTable;
        SenderTableModel model = showDeletedSender ? senderDeletedTableModel : senderTableModel;
        int selectedRowView = table.getSelectedRow();
        // The selected index is a view row after sorting; the wrapper converts it into the model
        // row that the update event must name.
        int selectedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowView);
        model.fireTableRowsUpdated(selectedRowModel, selectedRowModel);
        table.scrollRowToVisible(table.getSelectedRow());
        checkIfDataHasChanged();
    }

    /**
     * Deletion has two stages. In the active view the sender is only marked deleted and moves to
     * the deleted table. In the deleted view it is marked killed, disappears from both tables, but
     * stays in senderMap so that Apply sends the flag. Deleted senders with an index below 1
     * cannot be killed, which matches the rule that enables the delete action.
     */
    private void deleteSelectedSender() {
        Sender sender = showDeletedSender ? selectedSenderDeleted : selectedSender;
        if (sender == null) {
            return;
        }
        if (showDeletedSender && sender.getDBIndex() < 1) {
            return;
        }
        if (SimpleDialog.show(this, "Löschen bitte bestätigen", "Möchten Sie den Absender " + sender.getName()
                + (showDeletedSender ? " endgültig" : "") + " löschen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null)
                != JOptionPane.YES_OPTION) {
            return;
        }
        if (showDeletedSender) {
            sender.setKilled(true);
        } else {
            sender.setDeleted(true);
        }
        SenderTable table = showDeletedSender ? senderDeletedTable : senderTable;
        int newSelectedRow;
        int selectedRow = table.getSelectedRow();
        int viewRowCount = table.getRowCount();
        // The selection stays at the same view position, which now shows the next row, unless the
        // last row was removed. Example: with 5 rows, deleting row 4 selects row 3, while deleting
        // row 2 keeps row 2.
        if (selectedRow == viewRowCount - 1) {
            newSelectedRow = selectedRow - 1;
        } else {
            newSelectedRow = selectedRow;
        }

        // The row maps are rebuilt in the same way as in getSenderFromServer, so that model rows
        // stay contiguous from 0 after a sender changes table.
        senderTableMap.clear();
        senderDeletedTableMap.clear();
        int rowCount = 0;
        int rowCountDeleted = 0;

        for (Sender s : senderMap.values()) {
            if (s.isKilled()) {
                continue;
            }
            int dbIndex = s.getDBIndex();
            if (s.isDeleted()) {
                senderDeletedTableMap.put(rowCountDeleted++, dbIndex);
            } else {
                senderTableMap.put(rowCount++, dbIndex);
            }
        }
        senderTableModel.fireTableDataChanged();
        senderDeletedTableModel.fireTableDataChanged();

        viewRowCount = table.getRowCount();
        // newSelectedRow is -1 when nothing was selected or when the only row was removed; in
        // those cases no row is selected.
        if (newSelectedRow > -1 && newSelectedRow < viewRowCount) {
            table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
            table.scrollRowToVisible(newSelectedRow);
        }

        checkIfDataHasChanged();
    }

    /**
     * Clears the deleted flag so the sender moves back to the active table. Its button only offers
     * this action in the deleted view, and the same row-map rebuild and selection rule as deletion
     * follow.
     */
    private void restoreSelectedSender() {
        Sender sender = showDeletedSender ? selectedSenderDeleted : selectedSender;
        if (sender == null) {
            return;
        }
        if (SimpleDialog.show(this, "Bestätigung erforderlich", "Möchten Sie den Absender " + sender.getName()
                + " wiederherstellen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null)
                != JOptionPane.YES_OPTION) {
            return;
        }
        sender.setDeleted(false);
        SenderTable table = showDeletedSender ? senderDeletedTable : senderTable;
        int newSelectedRow;
        int selectedRow = table.getSelectedRow();
        int viewRowCount = table.getRowCount();
        if (selectedRow == viewRowCount - 1) {
            newSelectedRow = selectedRow - 1;
        } else {
            newSelectedRow = selectedRow;
        }

        senderTableMap.clear();
        senderDeletedTableMap.clear();
        int rowCount = 0;
        int rowCountDeleted = 0;

        for (Sender s : senderMap.values()) {
            if (s.isKilled()) {
                continue;
            }
            int dbIndex = s.getDBIndex();
            if (s.isDeleted()) {
                senderDeletedTableMap.put(rowCountDeleted++, dbIndex);
            } else {
                senderTableMap.put(rowCount++, dbIndex);
            }
        }
        senderTableModel.fireTableDataChanged();
        senderDeletedTableModel.fireTableDataChanged();

        viewRowCount = table.getRowCount();
        if (newSelectedRow > -1 && newSelectedRow < viewRowCount) {
            table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
            table.scrollRowToVisible(newSelectedRow);
        }
        checkIfDataHasChanged();
    }

    /**
     * Swaps which table's scroll pane fills the central pane. It also flips the view flag,
     * retitles the toggle and label, binds the add button to restore or add, and disables merging
     * in the deleted view.
     */
    private class SwitchShownSenderAction extends AbstractAction {

        public SwitchShownSenderAction() {
            putValue(NAME, "Gelöschte Absender anzeigen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_G);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("places", "user-trash"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("places", "user-trash"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            switchShownSender();
        }

        public void switchShownSender() {
            // The pane for the current view is removed before the flag flips; this order makes the
            // ternary pick the pane that is actually shown.
            senderTablePane.remove(showDeletedSender ? senderDeletedScroll : senderScroll);
            showDeletedSender = !showDeletedSender;
            putValue(NAME, (showDeletedSender ? "" : "Gelöschte ") + "Absender anzeigen");
            senderTableLabel.setText((showDeletedSender ? "Gelöschte " : "") + "Absender");
            senderTableLabel.setLabelFor(showDeletedSender ? senderDeletedTable : senderTable);
            addButton.setAction(showDeletedSender ? restoreAction : addAction);
            mergeButton.setEnabled(!showDeletedSender);
            senderTablePane.add(showDeletedSender ? senderDeletedScroll : senderScroll, BorderLayout.CENTER);
            // The children of a visible container changed, so it needs a new layout and repaint
            // before the new table appears.
            senderTablePane.validate();
            senderTablePane.repaint();
            if (showDeletedSender) {
                senderDeletedTable.requestFocusInWindow();
            } else {
                senderTable.requestFocusInWindow();
            }
        }
    }

    private class AddAction extends AbstractActions.AbstractAddAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Starts SenderDialog with an empty name; the returned name is not needed here.
            addNewSender("");
        }
    }

    private class EditAction extends AbstractActions.AbstractEditAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            editSelectedSender();
        }
    }

    private class DeleteAction extends AbstractActions.AbstractDeleteAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            deleteSelectedSender();
        }
    }

    private class MergeAction extends AbstractAction {

        public MergeAction() {
            putValue(NAME, "Zusammenführen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_Z);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "merge"));
            putValue(LARGE_ICON_KEY, Icons.getSmallImageIcon("actions", "merge"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The merge dialog works on senderMap. Afterwards everything is reloaded from the
            // server, which replaces local state and the snapshot.
            new SenderMergeDialog(SenderManagementDialog.this, senderMap);
            getSenderFromServer();
        }
    }

    private class RestoreAction extends AbstractActions.AbstractRestoreAction {

        public RestoreAction() {
            putValue(MNEMONIC_KEY, KeyEvent.VK_H);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            restoreSelectedSender();
        }
    }

    private class OkAction extends AbstractActions.AbstractOkAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            // exitWithCancel false saves pending changes without asking.
            exit(false);
        }
    }

    private class ApplyAction extends AbstractActions.AbstractApplyAction {

        @Override
        public void actionPerformed(ActionEvent e) {
            setSenderOnServer();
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
            // Both closing and closed events go through exit(true). When nothing is pending, exit
            // only hides the window and saves its bounds again.
            exit(true);
        }

        @Override
        public void windowClosed(WindowEvent e) {
            exit(true);
        }
    }

    /**
     * One class serves both the active and the deleted table, sorted by name. It has type-ahead
     * search on the Name column, double-click and Delete-key shortcuts, and a selection listener
     * that caches the selected sender and enables the matching actions.
     */
    private class SenderTable extends NavigationSortableTable {

        public SenderTable(SenderTableModel tableModel) {
            this.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.setModel(tableModel);
            this.setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
            this.setFillsViewportWithStripe(true);
            setShowSortOrderNumber(false);
            setShowVerticalLines(false);
            setShowHorizontalLines(false);
            setFillsBottom(true);
            setFillsRight(true);
            setFillsSelection(false);
            setAutoResizeMode(256);
            setColumnResizable(false);
            setColumnAutoResizable(true);
            setOptimized(true);
            setMultiColumnSortable(false);

            TableSearchable tableSearchable = SearchableUtils.installSearchable(this);
            // The search column is found by header name. setFromStart(false) lets typed text match
            // anywhere in a name, not only at its start.
            tableSearchable.setSearchColumnIndices(new int[]{ tableModel.findColumn("Name") });
            tableSearchable.setFromStart(false);
            tableSearchable.setForeground(Color.BLUE);
            tableSearchable.setPopupTimeout(3000);
            tableSearchable.setPopupLocationRelativeTo(senderTableLabel);
            new TableShrinkSearchableSupport(tableSearchable);

            SortableTableHeader tableHeader = new SortableTableHeader(this);
            // On systems other than Windows the header gets extra height and a white background,
            // matching the header style set in SenderTableModel.
            if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
                tableHeader.setPreferredSize(new Dimension(1_000, tableHeader.getFontMetrics(tableHeader.getFont())
                        .getHeight() + 10));
                tableHeader.setBackground(Color.WHITE);
            }
            tableHeader.setReorderingAllowed(false);
            tableHeader.setResizingAllowed(true);
            setTableHeader(tableHeader);
            FontMetrics fm = getFontMetrics(getFont());
            setRowHeight(fm.getHeight() + 5);
            // Preferred widths come from sample strings of 4 and 30 '@' characters in the table
            // font, so they scale with the font.
            getColumnModel().getColumn(0).setPreferredWidth(fm.stringWidth("@@@@"));
            getColumnModel().getColumn(1).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@"));
            setShowGrid(false);
            setColumnSelectionAllowed(false);
            // Sorts ascending by name at start; selection and edits therefore work with view rows,
            // converted through TableModelWrapperUtils.
            sortColumn("Name", true, true);

            addMouseListener(new MouseAdapter() {

                @Override
                public void mousePressed(MouseEvent e) {
                    // Only a left-button double-click opens the editor for the selected sender.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        editSelectedSender();
                    }
                }
            });

            getSelectionModel().addListSelectionListener(new ListSelectionListener() {

                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Intermediate events during a drag are ignored, so the cached sender is
                    // updated once the selection is settled.
                    if (e.getValueIsAdjusting()) {
                        return;
                    }
                    Sender sender = null;
                    ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                    if (!lsm.isSelectionEmpty()) {
                        // The table and row map are chosen by the current view flag rather than by
                        // the event source, then the model row is mapped to a DB index and the
                        // Sender.
                        SenderTable table = showDeletedSender ? senderDeletedTable : senderTable;
                        int selectedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), lsm
                                .getLeadSelectionIndex());
                        HashMap<Integer, Integer> tableMap = showDeletedSender ? senderDeletedTableMap
                                : senderTableMap;
                        if (tableMap.get(selectedRowModel) != null) {
                            sender = senderMap.get(tableMap.get(selectedRowModel));
                        }
                    }
                    // Editing requires an index above 0. Restoring needs only a selection. Delete
                    // needs only a selection in the active view, but an index above 0 in the
                    // deleted view, where it deletes permanently.
                    editAction.setEnabled(sender != null && sender.getDBIndex() > 0);
                    restoreAction.setEnabled(sender != null);
                    if (showDeletedSender) {
                        deleteAction.setEnabled(sender != null && sender.getDBIndex() > 0);
                        selectedSenderDeleted = sender;
                    } else {
                        deleteAction.setEnabled(sender != null);
                        selectedSender = sender;
                    }
                }
            });
            getActionMap().put("EDIT", new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    editSelectedSender();
                }
            });
            // The Delete key works only while this table has focus.
            getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
                    "DELETE");
            getActionMap().put("DELETE", new AbstractAction() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedSender();
                }
            });
            Misc.patchFocusTraversalKeys(SenderTable.this);
        }
    }

    /**
     * Two-column model: ID (Integer) and Name. Each model row is resolved through the row map
     * given to the constructor into a DB index, and then into a Sender in senderMap. The active
     * and deleted tables each own an instance with their own map.
     */
    private class SenderTableModel extends AbstractTableModel implements ColumnIdentifierTableModel, HeaderStyleModel {

        public SenderTableModel(HashMap<Integer, Integer> tableModelMap) {
            this.tableModelMap = tableModelMap;
            if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
                headerCellStyle.setBackground(Color.WHITE);
                headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
                                new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                        BorderFactory.createEmptyBorder(0, 5, 0, 15)));
            } else {
                headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
            }

            // Merging needs at least two rows of the active senders (both models fire on reload).
            addTableModelListener((TableModelEvent e) -> {
                // Only the active model while the active view is shown updates mergeAction; the
                // deleted model's events leave it alone.
                if (!showDeletedSender && this == senderTableModel) {
                    mergeAction.setEnabled(getRowCount() > 1);
                }
            });
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Class getColumnClass(int col) {
            Class c;
            switch (col) {
                case 0:
                    c = Integer.class;
                    break;
                default:
                    c = String.class;
                    break;
            }
            return c;
        }

        @Override
        public int getRowCount() {
            return tableModelMap.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            // A row with no map entry or no sender yields "" instead of throwing, which can happen
            // briefly while the maps are being rebuilt.
            if (tableModelMap.isEmpty() || tableModelMap.get(row) == null) {
                return "";
            }
            Sender sender = senderMap.get(tableModelMap.get(row));
            if (sender == null) {
                return "";
            }
            Object dbIndex;
            switch (col) {
                case 0:
                    dbIndex = sender.getDBIndex();
                    break;
                case 1:
                    dbIndex = sender.getName();
                    break;
                default:
                    dbIndex = "";
            }
            return dbIndex;
        }

        @Override
        public Object getColumnIdentifier(int columnIndex) {
            return columnIdentifier[columnIndex];
        }

        @Override
        public boolean isHeaderStyleOn() {
            return true;
        }

        @Override
        public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
            // One CellStyle object is shared and changed on each call: the ID header is
            // right-aligned and the others left-aligned.
            headerCellStyle.setHorizontalAlignment(columnIndex == 0 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            return headerCellStyle;
        }

        private final String[] columnNames = {
            "ID",
            "Name"
        };
        private final ColumnIdentifier[] columnIdentifier = {
            new ColumnIdentifier(columnNames[0]),
            new ColumnIdentifier(columnNames[1])
        };
        private final CellStyle headerCellStyle = new CellStyle();

        private final HashMap<Integer, Integer> tableModelMap;
    }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built dialog to
     * other threads.
     */
    private static volatile SenderManagementDialog instance;
    private final String windowTitle = "Absender verwalten";

    /**
     * False at start, so the active table is shown first; SwitchShownSenderAction flips it.
     */
    private boolean showDeletedSender;
    private ServerConnect serverConnect;
    /**
     * Selections are cached separately per table, so switching views keeps what was selected in
     * each.
     */
    private Sender selectedSender;
    private Sender selectedSenderDeleted;

    /**
     * Working copy of all senders, including deleted and killed ones, keyed by DB index. TreeMap
     * order gives the row numbering and lastKey gives the next free index.
     */
    private final NavigableMap<Integer, Sender> senderMap = new TreeMap<>();
    /**
     * Cloned state as last loaded from or saved to the server; every change check compares against
     * it.
     */
    private final NavigableMap<Integer, Sender> senderMapOld = new TreeMap<>();
    /**
     * Maps a model row of the active table to a DB index; the map below does the same for the
     * deleted table. Both are rebuilt as a whole whenever a sender changes table.
     */
    private final HashMap<Integer, Integer> senderTableMap = new HashMap<>();
    private final HashMap<Integer, Integer> senderDeletedTableMap = new HashMap<>();

    /**
     * Fields initialize in textual order, so the row maps above must exist before these models
     * receive them, and the models before the tables.
     */
    private final SenderTableModel senderTableModel = new SenderTableModel(
            senderTableMap);
    private final SenderTableModel senderDeletedTableModel
            = new SenderTableModel(senderDeletedTableMap);
    private final SenderTable senderTable = new SenderTable(senderTableModel);
    private final SenderTable senderDeletedTable = new SenderTable(senderDeletedTableModel);

    private final JLabel senderTableLabel = new JLabel();
    private final JScrollPane senderScroll = new JScrollPane(senderTable);
    private final JScrollPane senderDeletedScroll = new JScrollPane(senderDeletedTable);

    private final JToggleButton switchShownSenderButton = new JToggleButton();
    private final JButton addButton = new JButton();
    private final JButton editButton = new JButton();
    private final JButton deleteButton = new JButton();
    private final JButton mergeButton = new JButton();
    private final JButton okButton = new JButton();
    private final JButton applyButton = new JButton();
    private final JButton cancelButton = new JButton();

    /**
     * Kept as separate fields because the table listener and the view switch enable, disable or
     * rebind them independently of their buttons.
     */
    private final SwitchShownSenderAction switchShownSenderAction = new SwitchShownSenderAction();
    private final Action addAction = new AddAction();
    private final Action editAction = new EditAction();
    private final Action deleteAction = new DeleteAction();
    private final Action mergeAction = new MergeAction();
    private final Action restoreAction = new RestoreAction();
    private final Action okAction = new OkAction();
    private final Action applyAction = new ApplyAction();
    private final Action cancelAction = new CancelAction();

    private final JPanel senderTablePane = new JPanel(new BorderLayout());
    private final JPanel buttonPane1 = new JPanel();
    private final JPanel buttonPane2 = new JPanel();
    private final JPanel senderPane = new JPanel(new BorderLayout());

    /**
     * One shared instance, so that exit can remove exactly the listener that enableDialog added.
     */
    private final WindowEventListener windowEventListener = new WindowEventListener();

}
