/*
 * Provides a non-modal Swing dialog for listing, adding, editing, soft-deleting, permanently
 * removing and restoring archive document types. Opening it may first ask for a password read from
 * the EVA database and loads the ePA mapping. It then fetches every type from the server into a
 * working map plus a separately parsed snapshot. Two sortable tables, one for active and one for
 * deleted types, share that working map through their own row-to-index maps, and only one table is
 * on screen at a time. Each edit rebuilds the row maps and compares working map to snapshot to
 * enable Apply. Apply, OK or a confirmed close sends every changed type back as a database command
 * and refreshes the snapshot.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellPainter;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableShrinkSearchableSupport;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;
import com.jidesoft.swing.SearchableUtils;
import com.jidesoft.swing.TableSearchable;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.KDLCode;
import de.dalredor.EVAJavaCouplingInterface.evaclient.epa.Mapping;
import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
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
import java.util.Objects;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.AbstractAction;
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
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

/**
 * A single shared dialog whose state survives hiding; each reopening reloads the document types
 * from the server and discards whatever was in the working maps.
 */
public class DocTypeManagementDialog extends JDialog {
//<editor-fold defaultstate="collapsed" desc="public instance-methods">
    private static volatile DocTypeManagementDialog instance;

    /**
     * Lazy double-checked creation: the volatile field is read into a local once, and only a null
     * result takes the class lock, so calls after the first creation do no locking.
     */
    public static DocTypeManagementDialog getInstance() {
        DocTypeManagementDialog i = instance;
        if (i == null) {
            synchronized (DocTypeManagementDialog.class) {
                i = instance;
                if (i == null) {
                    instance = i = new DocTypeManagementDialog();
                }
            }
        }
        return i;
    }

    /**
     * Opens the dialog for the given connection. The password check and the ePA mapping load run
     * only while the dialog is hidden, so a call on an open dialog just brings it to the front. It
     * returns without showing the dialog if the password is refused, the EVA server is unreachable
     * or the mapping fails to load.
     */
    public void enableDialog(final ServerConnect serverConnect) {
        // Nothing happens until getInstance has created the dialog and set the shared field.
        if (instance == null) {
            return;
        }
        if (!isVisible()) {
            Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Without an EVA connector or its direct link, both the password check and the ePA
            // mapping load are skipped and the dialog opens directly.
            if(Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
                try {
                    // The password prompt appears only when the node exists and yields at least
                    // one key; each subscript key found below it is passed to the password dialog
                    // as an accepted password.
                    if (Globals.evaConnector.existsSubnode(Globals.UCI, "^KZ(\"EA_DOCTYPE\")")) {
                        final List<char[]> passwordList = new LinkedList<>();
                        Globals.evaConnector.getGlobals(Globals.UCI, "KZ", 2, new String[]{"EA_DOCTYPE"})
                                .getGlobalMap().getGlobalMap().entrySet()
                                .forEach(entry -> passwordList.add(((String) entry.getKey()).toCharArray()));
                        // The wait cursor is dropped before the prompt so the user gets a normal
                        // pointer while typing, and set again after a successful check.
                        Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                        if (!passwordList.isEmpty() && !CommonPasswordDialog.getInstance().showDialog(Globals.evaArchiv, null, passwordList, Globals.UCI + " Archiv - Dokumentarten verwalten",
                                "Passwort eingeben", "Bitte geben Sie ein Passwort für die Verwaltung der Dokumentarten ein:")) {
                            return;
                        }
                    }
                } catch (RemoteException | MumpsExecuteException ex) {
                    Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    Constants.LOGGER.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
                    // The dialog is always on top by default, so this is turned off before the
                    // error box is shown on the main window.
                    setAlwaysOnTop(false);
                    OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 2, Globals.UCI + " Archiv", "Passwort eingeben", "Es besteht keine Verbindung zum EVA-Server");
                    return;
                }
                Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The mapping has to be loaded here because the KDL column looks up display names
                // and tooltips through it for every painted cell.
                if(!Mapping.initialize(Globals.evaConnector, Globals.UCI)) {
                    Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 2, Globals.UCI + " Archiv", "Laden der ePA-Metadaten aus der Datenbank", "Es besteht keine Verbindung zum EVA-Server");
                    return;
                }
            }
        }
        // Stored on every call, including for an already visible dialog, so later loads and saves
        // use the connection passed last.
        this.serverConnect = serverConnect;
        setTitle(" Archiv " + serverConnect.getEIO() + " - " + windowTitle);
        if (!isVisible()) {
            // The window listener is added each time the dialog is opened and removed again in
            // exit, which keeps it from being registered more than once.
            addWindowListener(windowEventListener);
            // Reloading only when hidden keeps unsaved edits of an open dialog; a fresh open
            // always starts from the server's current state.
            getDocTypesFromServer();
        }
        requestFocus();
        Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        setVisible(true);
    }

    /**
     * Returns true when the dialog was not open or was closed; false means the user cancelled the
     * save prompt or the save failed, and the dialog stays open.
     */
    public boolean disableDialog() {
        if ((instance == null) || !isVisible()) {
            return true;
        }
        return exit(true);
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="private instance-fields">
    private final String windowTitle = "Dokumentarten verwalten";

    /**
     * True while the deleted-types table is on screen; it decides which table, row map and
     * selection field the actions work on.
     */
    private boolean showDeletedDocTypes;
    /**
     * Connection used to fetch the types and whose name appears in the title; the save path goes
     * through the global EVA connector instead.
     */
    private ServerConnect serverConnect;
    /**
     * Set by the selection listener of the active table and read by edit and delete; null when
     * nothing is selected.
     */
    private DocType selectedDocType;
    /**
     * Same role as selectedDocType for the deleted-types table, so each view keeps its own
     * selection.
     */
    private DocType selectedDocTypeDeleted;

    /**
     * Working copy keyed by database index; edits change these objects in place, and entries
     * marked killed stay in it but appear in neither table.
     */
    private final NavigableMap<Integer, DocType> docTypeMap     = new TreeMap<>();
    /**
     * Snapshot of the last loaded or saved state, built from separately parsed copies so in-place
     * edits on the working objects do not touch it.
     */
    private final NavigableMap<Integer, DocType> docTypeMapOld  = new TreeMap<>();

    /**
     * Maps each model row of the active table to a database index, numbered 0 to n-1 in ascending
     * index order.
     */
    private final HashMap<Integer, Integer>     docTypeTableMap         = new HashMap<>();
    /**
     * Maps each model row of the deleted-types table to a database index, built in the same pass
     * as the active table's map.
     */
    private final HashMap<Integer, Integer>     docTypeDeletedTableMap  = new HashMap<>();
    /**
     * Both models read from the shared working map and differ only in the row map passed in.
     */
    private final DocTypeTableModel             docTypeTableModel       = new DocTypeTableModel(docTypeTableMap);
    private final DocTypeTableModel             docTypeDeletedTableModel= new DocTypeTableModel(docTypeDeletedTableMap);
    private final DocTypeTable                  docTypeTable            = new DocTypeTable(docTypeTableModel);
    private final DocTypeTable                  docTypeDeletedTable     = new DocTypeTable(docTypeDeletedTableModel);
    private final JLabel                        docTypeTableLabel       = new JLabel();
    private final JScrollPane                   docTypeScroll           = new JScrollPane(docTypeTable);
    private final JScrollPane                   docTypeDeletedScroll    = new JScrollPane(docTypeDeletedTable);

    /**
     * Its action swaps the view between active and deleted types.
     */
    private final JToggleButton switchShownDocTypesButton = new JToggleButton();
    /**
     * Shows the add action in the active view and the restore action in the deleted view.
     */
    private final JButton       addButton                 = new JButton();
    private final JButton       editButton                = new JButton();
    private final JButton       deleteButton              = new JButton();
    private final JButton       okButton                  = new JButton();
    private final JButton       applyButton               = new JButton();
    private final JButton       cancelButton              = new JButton();

    private final SwitchShownDocTypesAction switchShownDocTypesAction   = new SwitchShownDocTypesAction();
    private final AddAction                 addAction                   = new AddAction();
    private final EditAction                editAction                  = new EditAction();
    private final DeleteAction              deleteAction                = new DeleteAction();
    private final RestoreAction             restoreAction               = new RestoreAction();
    private final OkAction                  okAction                    = new OkAction();
    private final ApplyAction               applyAction                 = new ApplyAction();
    private final CancelAction              cancelAction                = new CancelAction();

    private final JPanel                    docTypeTablePane        = new JPanel(new BorderLayout());
    private final JPanel                    buttonPane1             = new JPanel();
    private final JPanel                    buttonPane2             = new JPanel();
    private final JPanel                    docTypePane             = new JPanel(new BorderLayout());
    private final WindowEventListener       windowEventListener     = new WindowEventListener();
//</editor-fold>

    private DocTypeManagementDialog() {
        initComponents();
    }

    private void initComponents() {
        docTypeTableLabel.setText("Dokumentarten");
        docTypeTableLabel.setIcon(Icons.getLargeImageIcon("mimetypes", "x-office-document"));
        docTypeTableLabel.setDisplayedMnemonic('D');
        docTypeTableLabel.setLabelFor(docTypeTable);

        switchShownDocTypesButton.setAction(switchShownDocTypesAction);
        switchShownDocTypesButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Width is the text width of the longer label plus icon and padding, so the button does
        // not resize when its label toggles.
        switchShownDocTypesButton.setPreferredSize(new Dimension(switchShownDocTypesButton.getFontMetrics(switchShownDocTypesButton.getFont()).stringWidth("Gelöschte Dokumentarten anzeigen") + Icons.getScaledSizeInt(32) + 10, switchShownDocTypesButton.getPreferredSize().height));

        addButton.setAction(addAction);
        addButton.setHorizontalAlignment(SwingConstants.LEFT);
        // Sized for the restore label, the longer one, because the same button later carries the
        // restore action.
        addButton.setPreferredSize(new Dimension(addButton.getFontMetrics(addButton.getFont()).stringWidth("Wiederherstellen") + Icons.getScaledSizeInt(32) + 30, addButton.getPreferredSize().height));
        editButton.setAction(editAction);
        editButton.setHorizontalAlignment(SwingConstants.LEFT);
        deleteButton.setAction(deleteAction);
        deleteButton.setHorizontalAlignment(SwingConstants.LEFT);

        okButton.setAction(okAction);
        applyButton.setAction(applyAction);
        cancelButton.setAction(cancelAction);

        docTypeScroll.setBorder(null);
        docTypeDeletedScroll.setBorder(null);
        docTypeTablePane.setBorder(Constants.EMPTY_BORDER_2);
        // Only the active table's scroll pane is added at start; the switch action exchanges the
        // two scroll panes later.
        docTypeTablePane.add(docTypeScroll, BorderLayout.CENTER);

        docTypePane.setBorder(Constants.EMPTY_BORDER_5);
        docTypePane.add(docTypeTableLabel, BorderLayout.PAGE_START);
        docTypePane.add(docTypeTablePane, BorderLayout.CENTER);


        buttonPane1.setLayout(new MigLayout("nogrid,fillx"));
        buttonPane1.add(switchShownDocTypesButton, "wrap 10");
        // The separator spans the whole row and ends it, so the three dialog buttons start a new
        // row pushed to the right.
        buttonPane1.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPane1.add(okButton, "sg,gap push");
        buttonPane1.add(applyButton, "sg");
        buttonPane1.add(cancelButton, "sg");

        buttonPane2.setLayout(new MigLayout("wrap,filly"));
        // Empty labels docked at the centre above and below fill the space so the three edit
        // buttons sit vertically centred.
        buttonPane2.add(new JLabel(""), "dock center");
        buttonPane2.add(addButton, "sg");
        buttonPane2.add(editButton, "sg");
        buttonPane2.add(deleteButton, "sg");
        buttonPane2.add(new JLabel(""), "dock center");

        setLayout(new BorderLayout());
        add(docTypePane, BorderLayout.CENTER);
        add(buttonPane2, BorderLayout.LINE_END);
        add(buttonPane1, BorderLayout.PAGE_END);

        setIconImages(Icons.getWindowIconImages());
        setModal(false);
        setAlwaysOnTop(true);
        // Closing goes through the window listener to exit, which may ask about saving and can
        // keep the dialog open.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        rootPane.setDefaultButton(okButton);
        // Escape anywhere in the window runs the cancel action, which behaves like closing the
        // window.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        rootPane.getActionMap().put("ESC", cancelAction);
        setMinimumSize(new Dimension(430, 400));
        pack();
        // Runs after pack so the saved or default bounds replace the packed size.
        getPrefs();

        // Both tables draw the focus frame on the shared pane, so the border follows whichever
        // table is shown.
        docTypeTable.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                docTypeTablePane.setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
            }
            @Override
            public void focusLost(FocusEvent e) {
                docTypeTablePane.setBorder(Constants.EMPTY_BORDER_2);
            }
        });
        docTypeDeletedTable.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                docTypeTablePane.setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
            }
            @Override
            public void focusLost(FocusEvent e) {
                docTypeTablePane.setBorder(Constants.EMPTY_BORDER_2);
            }
        });
    }

    /**
     * Clears all four maps, then fills the working map and snapshot from the server reply, one
     * parsed DocType per non-empty line keyed by its database index.
     */
    private void getDocTypesFromServer() {
        docTypeMap.clear();
        docTypeMapOld.clear();
        docTypeTableMap.clear();
        docTypeDeletedTableMap.clear();
        final Vector<String> docTypes = new Vector<>(10, 10);
        final int status = serverConnect.sendRequest(docTypes, Constants.CLI_REQUEST.GET_ARC_DOCTYPE, "*");
        // A positive status shows an error, but the loop still runs over whatever lines arrived,
        // so the tables may be partly filled or empty.
        if (status > 0) {
            SimpleDialog.show(this, windowTitle, "Beim Empfang der Daten vom Server ist ein Fehler aufgetreten!\nServer-Status: " + status, JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        }
        for (final String docTypeString : docTypes) {
            if (docTypeString.length() == 0) {
                continue;
            }
            final DocType docType = new DocType(docTypeString);
            final int dbIndex = docType.getDBIndex();
            docTypeMap.put(dbIndex, docType);
            // Parsed a second time instead of sharing the object, so the snapshot keeps the
            // original values after in-place edits.
            docTypeMapOld.put(dbIndex, new DocType(docTypeString));
        }

        int rowCount = 0;
        int rowCountDeleted = 0;
        int dbIndex;
        // Walks the working map in ascending index order; killed types are skipped and the others
        // go to the deleted or active row map. For example, indexes 0, 2 and 5 with 2 deleted give
        // active rows 0→0, 1→5 and deleted row 0→2.
        for(final DocType docType : docTypeMap.values()) {
            if(docType.isKilled()) {
                continue;
            }
            dbIndex = docType.getDBIndex();
            if(docType.isDeleted()) {
                docTypeDeletedTableMap.put(rowCountDeleted++, dbIndex);
            } else {
                docTypeTableMap.put(rowCount++, dbIndex);
            }
        }
        // Both models are told to reload because both row maps were rebuilt.
        docTypeTableModel.fireTableDataChanged();
        docTypeDeletedTableModel.fireTableDataChanged();
    }

    /**
     * Sends a save command for each working entry that has no equal value in the snapshot, which
     * includes edited, new, deleted, restored and killed types.
     */
    private void setDocTypesOnServer() {
        try {
            for (final DocType docType : docTypeMap.values()) {
                if (!docTypeMapOld.containsValue(docType)) {
                    // The type's text form is embedded in a quoted command argument, so quotation
                    // marks in it are escaped first.
                    String cmd = "D SET2^ARCHIV04(\"" + MumpsHelper.escapeQuotationMarks(docType.toString()) + "\")";
                    String out = Globals.evaConnector.executeCommand(Globals.UCI, cmd);
                    // A null reply or one starting with "2" is turned into an exception; commands
                    // already executed in earlier loop passes are not undone here.
                    if (out == null || out.startsWith("2")) {
                        throw new MumpsExecuteException("Keine Antwort der Datenbank");
                    }
                }
            }
            // Reached only when every command succeeded; Apply is disabled and the snapshot is
            // rebuilt from text copies of the current objects, so the next compare finds no
            // difference.
            applyAction.setEnabled(false);
            docTypeMapOld.clear();
            for (final DocType docType : docTypeMap.values()) {
                docTypeMapOld.put(docType.getDBIndex(), new DocType(docType.toString()));
            }
            // Other parts of the program reread the types from the server so their lists show the
            // saved state.
            Globals.docTypeHashMap.reload(Globals.serverConnect);
            if(EvaArchiv.archivePanel != null) {
                EvaArchiv.archivePanel.updateDocTypeList();
            }
        } catch (RemoteException | MumpsExecuteException ex) {
            Constants.LOGGER.log(Level.WARNING, "Keine Verbindung zum EVA Server", ex);
            SimpleDialog.show(this, windowTitle, "Die neu erfassen Dokumentarten konnten nicht gespeichert werden:\n" + ex.getMessage(), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        }
    }

    /**
     * Stores the bounds as one "x,y,width,height" string under the window key.
     */
    private void setPrefs() {
        final Rectangle r = getBounds();
        Constants.USER_PREFS.put("doctypemanagement_window_bounds",
                r.x + "," + r.y + "," + r.width + "," + r.height);
    }

    private void getPrefs() {
        // Without a stored value the default is 30,30 with size 430 by 400; a stored value must
        // hold four comma-separated integers, or parsing throws.
        final String[] s = Constants.USER_PREFS.get("doctypemanagement_window_bounds", "30,30,430,400").split(",");
        final int x = Integer.parseInt(s[0]); // x-position
        final int y = Integer.parseInt(s[1]); // y-position
        final int w = Integer.parseInt(s[2]); // width
        final int h = Integer.parseInt(s[3]); // height
        setBounds(new Rectangle(x, y, w, h));
    }

    /**
     * Closes the dialog and returns true, or returns false and keeps it open. With unsaved
     * changes, OK (false) saves without asking, while cancel or close (true) asks Yes, No or
     * Cancel.
     */
    private boolean exit(final boolean exitWithCancel) {
        int option;
        if (applyAction.isEnabled()) {
            option = 0;
            if (exitWithCancel) {
                // The return values are compared by position: 0 saves, 1 discards, and anything
                // else, such as Cancel or a closed prompt, keeps the dialog open.
                option = SimpleDialog.show(this, "Bestätigung erforderlich", "Die Einstellungen wurden geändert.\nSollen die Änderungen gespeichert werden?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
            }
            if (option == 0) {
                setDocTypesOnServer();
                // Apply stays enabled when the save failed, so the dialog stays open.
                if (applyAction.isEnabled()) {
                    return false;
                }
            } else if (option == 1) {
                // Discarding only disables Apply; the edited objects stay in memory until the next
                // open reloads them from the server.
                applyAction.setEnabled(false);
            } else {
                return false;
            }
        }
        // Bounds are stored only when the dialog really closes.
        setPrefs();
        setVisible(false);
        removeWindowListener(windowEventListener);
        return true;
    }

    /**
     * Changed means a different entry count or a working entry with no equal value in the
     * snapshot; the result sets Apply and is also returned.
     */
    private boolean checkIfDataHasChanged() {
        boolean hasChanged = docTypeMap.size() != docTypeMapOld.size();
        if(!hasChanged) {
            for (final DocType d : docTypeMap.values()) {
                // Relies on DocType equality comparing content, because working entries and
                // snapshot entries are always different objects.
                if (docTypeMapOld.containsValue(d)) {
                    continue;
                }
                hasChanged = true;
                break;
            }
        }
        applyAction.setEnabled(hasChanged);
        // Focus goes back to the visible table after a sub-dialog or confirmation so keyboard work
        // can go on.
        if(showDeletedDocTypes) {
            docTypeDeletedTable.requestFocusInWindow();
        } else {
            docTypeTable.requestFocusInWindow();
        }

        return hasChanged;
    }

    private void addNewDocType() {
        // The next index is one above the highest key, or 0 for an empty map; with keys 0, 3 and 7
        // the new type gets 8, so gaps are never reused.
        final Integer newDBIndex = docTypeMap.isEmpty() ? 0 : docTypeMap.lastKey() + 1;

        // A blank, not deleted type with retention 0 is handed to the edit dialog together with
        // the working map.
        final DocType docType = new DocType(newDBIndex, "", false, false, 0, false, "", false);
        new DocTypeDialog(addButton, docTypeMap, docType);

        // An empty name after the dialog returns is taken as cancelled, and nothing is added.
        if (docType.getName().isEmpty()) {
            return;
        }
        // set new item
        docTypeMap.put(newDBIndex, docType);
        // The new type always goes to the active table as the last model row.
        docTypeTableMap.put(docTypeTableMap.size(), newDBIndex);

        final int newSelectedRowModel = (docTypeTableMap.size() - 1);
        docTypeTableModel.fireTableRowsInserted(newSelectedRowModel, newSelectedRowModel);
        // The model row is converted to a view row because the table is sorted by name and the new
        // entry may be shown anywhere.
        final int newSelectedRowView = TableModelWrapperUtils.getRowAt(docTypeTable.getModel(), newSelectedRowModel);
        docTypeTable.setRowSelectionInterval(newSelectedRowView, newSelectedRowView);
        docTypeTable.scrollRowToVisible(newSelectedRowView);

        checkIfDataHasChanged();
    }

    /**
     * Edits the selected type of the visible view in place, then repaints its row and recomputes
     * whether there are changes.
     */
    private void editSelectedDocType() {
        final DocType docType = showDeletedDocTypes ? selectedDocTypeDeleted : selectedDocType;
        if(docType == null) {
            return;
        }
        new DocTypeDialog(editButton, docTypeMap, docType);
        final DocTypeTable table = showDeletedDocTypes ? docTypeDeletedTable : docTypeTable;
        final DocTypeTableModel model = showDeletedDocTypes ? docTypeDeletedTableModel : docTypeTableModel;
        final int selectedRowView = table.getSelectedRow();
        // The selected view row is mapped back to its model row because the update event has to
        // name model rows.
        final int selectedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), selectedRowView);
        model.fireTableRowsUpdated(selectedRowModel, selectedRowModel);
        table.scrollRowToVisible(table.getSelectedRow());

        checkIfDataHasChanged();
    }

    /**
     * In the active view a confirmed delete only marks the type deleted, moving it to the deleted
     * table; in the deleted view it marks it killed, hiding it from both tables.
     */
    private void deleteSelectedDocType() {
        final DocType docType = showDeletedDocTypes ? selectedDocTypeDeleted : selectedDocType;
        if(docType == null) {
            return;
        }
        // In the deleted view, types with database index below 1 cannot be removed for good; the
        // selection listener also disables the delete action for them.
        if(showDeletedDocTypes && docType.getDBIndex() < 1) {
            return;
        }
        if(SimpleDialog.show(this, "Löschen bitte bestätigen", "Möchten Sie die Dokumentart " + docType.getName() + (showDeletedDocTypes ? " endgültig" : "") + " löschen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
            return;
        }

        if(showDeletedDocTypes) {
            docType.setKilled(true);
        } else {
            docType.setDeleted(true);
        }
        final DocTypeTable table = showDeletedDocTypes ? docTypeDeletedTable : docTypeTable;
        final int selectedRow = table.getSelectedRow();
        int viewRowCount = table.getRowCount();
        final int newSelectedRow;
        // Keeps the selection at the same view position, or one row up when the last row goes
        // away; with 5 rows and row 4 selected, row 3 is selected afterwards.
        if(selectedRow == viewRowCount - 1) {
            newSelectedRow = selectedRow - 1;
        } else {
            newSelectedRow = selectedRow;
        }

        // Both row maps are rebuilt in full because the type leaves one table and may enter the
        // other.
        docTypeTableMap.clear();
        docTypeDeletedTableMap.clear();

        int rowCount = 0;
        int rowCountDeleted = 0;
        int dbIndex;
        for(final DocType d : docTypeMap.values()) {
            if(d.isKilled()) {
                continue;
            }
            dbIndex = d.getDBIndex();
            if(d.isDeleted()) {
                docTypeDeletedTableMap.put(rowCountDeleted++, dbIndex);
            } else {
                docTypeTableMap.put(rowCount++, dbIndex);
            }
        }
        docTypeTableModel.fireTableDataChanged();
        docTypeDeletedTableModel.fireTableDataChanged();
        // Re-read after the rebuild; an empty table gives 0, so no selection is set.
        viewRowCount = table.getRowCount();
        if(newSelectedRow > -1 && newSelectedRow < viewRowCount) {
            table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
            table.scrollRowToVisible(newSelectedRow);
        }

        checkIfDataHasChanged();
    }

    /**
     * Clears the deleted flag of the selected type after confirmation, moving it back to the
     * active table, and keeps the selection position the same way delete does.
     */
    private void restoreSelectedDocType() {
        final DocType docType = showDeletedDocTypes ? selectedDocTypeDeleted : selectedDocType;
        if(docType == null) {
            return;
        }
        if(SimpleDialog.show(this, "Bestätigung erforderlich", "Möchten Sie die Dokumentart " + docType.getName() + " wiederherstellen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
            return;
        }

        docType.setDeleted(false);
        final DocTypeTable table = showDeletedDocTypes ? docTypeDeletedTable : docTypeTable;
        final int selectedRow = table.getSelectedRow();
        int viewRowCount = table.getRowCount();
        final int newSelectedRow;
        // With 3 deleted rows and row 2 selected, row 1 is selected after the restore; with only
        // one row nothing is selected.
        if(selectedRow == viewRowCount - 1) {
            newSelectedRow = selectedRow - 1;
        } else {
            newSelectedRow = selectedRow;
        }

        docTypeTableMap.clear();
        docTypeDeletedTableMap.clear();

        int rowCount = 0;
        int rowCountDeleted = 0;
        int dbIndex;
        // Same rebuild as in delete, so both tables list the types in ascending index order.
        for(final DocType d : docTypeMap.values()) {
            if(d.isKilled()) {
                continue;
            }
            dbIndex = d.getDBIndex();
            if(d.isDeleted()) {
                docTypeDeletedTableMap.put(rowCountDeleted++, dbIndex);
            } else {
                docTypeTableMap.put(rowCount++, dbIndex);
            }
        }
        docTypeTableModel.fireTableDataChanged();
        docTypeDeletedTableModel.fireTableDataChanged();
        viewRowCount = table.getRowCount();
        if(newSelectedRow > -1 && newSelectedRow < viewRowCount) {
            table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
            table.scrollRowToVisible(newSelectedRow);
        }

        checkIfDataHasChanged();
    }

    //<editor-fold defaultstate="collapsed" desc="inner classes">
    //<editor-fold defaultstate="collapsed" desc="Actions">
    private class SwitchShownDocTypesAction extends AbstractAction {
        public SwitchShownDocTypesAction() {
            putValue(NAME, "Gelöschte Dokumentarten anzeigen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_G);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("places", "user-trash"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("places", "user-trash"));
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Removes the current scroll pane before the flag flips, since the flag still names
            // the view being left.
            docTypeTablePane.remove(showDeletedDocTypes ? docTypeDeletedScroll : docTypeScroll);
            showDeletedDocTypes = !showDeletedDocTypes;
            putValue(NAME, (showDeletedDocTypes ? "" : "Gelöschte ") + "Dokumentarten anzeigen");
            docTypeTableLabel.setText((showDeletedDocTypes ? "Gelöschte " : "") + "Dokumentarten");
            docTypeTableLabel.setLabelFor(showDeletedDocTypes ? docTypeDeletedTable : docTypeTable);
            // The shared side button switches between add and restore; edit and delete stay the
            // same actions in both views.
            addButton.setAction(showDeletedDocTypes ? restoreAction : addAction);
            docTypeTablePane.add(showDeletedDocTypes ? docTypeDeletedScroll : docTypeScroll, BorderLayout.CENTER);
            // The pane's child changed at runtime, so it is laid out and painted again.
            docTypeTablePane.validate();
            docTypeTablePane.repaint();
            if(showDeletedDocTypes) {
                docTypeDeletedTable.requestFocusInWindow();
            } else {
                docTypeTable.requestFocusInWindow();
            }
        }
    }

    private class AddAction extends AbstractActions.AbstractAddAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            addNewDocType();
        }
    }
    private class EditAction extends AbstractActions.AbstractEditAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            editSelectedDocType();
        }
    }
    private class DeleteAction extends AbstractActions.AbstractDeleteAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            deleteSelectedDocType();
        }
    }
    private class RestoreAction extends AbstractActions.AbstractRestoreAction {
        /**
         * Sets its own mnemonic, because the restore action shares a button with add.
         */
        public RestoreAction() {
            putValue(MNEMONIC_KEY, KeyEvent.VK_H);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            restoreSelectedDocType();
        }
    }

    private class OkAction extends AbstractActions.AbstractOkAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // OK saves pending changes without asking and closes only if that save succeeds.
            exit(false);
        }
    }
    private class ApplyAction extends AbstractActions.AbstractApplyAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            // On success Apply disables itself, and the dialog stays open.
            setDocTypesOnServer();
        }
    }
    private class CancelAction extends AbstractActions.AbstractCancelAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit(true);
        }
    }
    //</editor-fold>

    private class WindowEventListener extends WindowAdapter {
        @Override
        public void windowClosing(final WindowEvent e) {
            exit(true);
        }
        @Override
        public void windowClosed(final WindowEvent e) {
            exit(true);
        }
    }

    /**
     * A single-selection, name-sorted table; mouse, keyboard and selection events are routed to
     * the dialog's edit and delete methods and to its selection fields.
     */
    private class DocTypeTable extends NavigationSortableTable {
        public DocTypeTable(final DocTypeTableModel tableModel) {
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setModel(tableModel);
            setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
            setFillsViewportWithStripe(true);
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

            final TableSearchable tableSearchable = SearchableUtils.installSearchable(this);
            // Typing searches the name column only, and may match anywhere in the name rather than
            // only at its start.
            tableSearchable.setSearchColumnIndices(new int[] {tableModel.findColumn("Name")});
            tableSearchable.setFromStart(false);
            tableSearchable.setForeground(Color.BLUE);
            tableSearchable.setPopupTimeout(3000);
            tableSearchable.setPopupLocationRelativeTo(docTypeTableLabel);
            new TableShrinkSearchableSupport(tableSearchable);

            final SortableTableHeader tableHeader = new SortableTableHeader(this);
            // Header size and background are set only when the operating system name does not
            // contain "windows", matching the header style set in the model.
            if(!Constants.OS_NAME.toLowerCase().contains("windows")) {
                tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
                tableHeader.setBackground(Color.WHITE);
            }
            tableHeader.setReorderingAllowed(false);
            tableHeader.setResizingAllowed(true);
            setTableHeader(tableHeader);
            final TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
            installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

            final FontMetrics fm = getFontMetrics(getFont());
            setRowHeight(fm.getHeight() + 5);
            // Preferred widths come from sample strings in the table font, so columns scale with
            // font size; the index order must match the model's column names.
            getColumnModel().getColumn(0).setPreferredWidth(fm.stringWidth("@ID@"));
            getColumnModel().getColumn(1).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@@@"));
            getColumnModel().getColumn(2).setPreferredWidth(fm.stringWidth("@Aufbewahrungsfrist"));
            getColumnModel().getColumn(3).setPreferredWidth(fm.stringWidth("@Lesebestätigung"));
            getColumnModel().getColumn(4).setPreferredWidth(fm.stringWidth("@ePA-Upload"));
            getColumnModel().getColumn(5).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@"));

            setShowGrid(false);
            setColumnSelectionAllowed(false);
            // Sorts by name from the start, which is why model and view row numbers differ and
            // every access converts between them.
            sortColumn("Name", true, true);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // A double left click opens the edit dialog for the row selected by the first
                    // click.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        editSelectedDocType();
                    }
                }
            });
            getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(final ListSelectionEvent e) {
                    // Only the final selection is handled, not the intermediate events while the
                    // user drags.
                    if(e.getValueIsAdjusting()) {
                        return;
                    }

                    DocType docType = null;
                    final ListSelectionModel lsm = (ListSelectionModel)e.getSource();
                    if(!lsm.isSelectionEmpty()) {
                        // Picks table and row map from the current view flag, maps the lead view
                        // row to a model row, then the model row to a database index and the type.
                        final DocTypeTable table = showDeletedDocTypes ? docTypeDeletedTable : docTypeTable;
                        final int selectedRowModel = TableModelWrapperUtils.getActualRowAt(table.getModel(), lsm.getLeadSelectionIndex());
                        final HashMap<Integer, Integer> tableMap = showDeletedDocTypes ? docTypeDeletedTableMap : docTypeTableMap;
                        if(tableMap.get(selectedRowModel) != null) {
                            docType = docTypeMap.get(tableMap.get(selectedRowModel));
                        }
                    }
                    // Edit and restore are enabled whenever a type is selected, in either view.
                    editAction.setEnabled(docType != null);
                    restoreAction.setEnabled(docType != null);
                    if(showDeletedDocTypes) {
                        // In the deleted view, delete is enabled only for index above 0, matching
                        // the guard in deleteSelectedDocType.
                        deleteAction.setEnabled(docType != null && (docType.getDBIndex() > 0));
                        selectedDocTypeDeleted = docType;
                    } else {
                        deleteAction.setEnabled(docType != null);
                        selectedDocType = docType;
                    }
                }
            });

            // Enter on the focused table edits, and Delete deletes, both through the same methods
            // as the buttons.
            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "EDIT");
            getActionMap().put("EDIT", new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    editSelectedDocType();
                }
            });
            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "DELETE");
            getActionMap().put("DELETE", new AbstractAction() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    deleteSelectedDocType();
                }
            });

            TableUtils.autoResizeColumn(this, 2, true);
            Misc.patchFocusTraversalKeys(this);
        }
    }

    /**
     * Table model over the shared working map; its row map turns row numbers into database
     * indexes, and columns are resolved by name, so the names array fixes their order.
     */
    private class DocTypeTableModel extends AbstractTableModel implements StyleModel, ColumnIdentifierTableModel, HeaderStyleModel, ToolTipSupport {
        public DocTypeTableModel(HashMap<Integer, Integer> tableModelMap) {
            this.tableModelMap = tableModelMap;
            // Outside Windows the header cells get a white background and light grey partial-line
            // borders; on Windows only the inner padding is set.
            if(!Constants.OS_NAME.toLowerCase().contains("windows")) {
                headerCellStyle.setBackground(Color.WHITE);
                headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)), BorderFactory.createEmptyBorder(0, 5, 0, 15)));
            } else {
                headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
            }
        }

        @Override
        public String getColumnName(final int column) {
            return columnNames[column];
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            Class c;
            // The class decides sorting and rendering: ID and retention sort as numbers, and the
            // two flags as booleans.
            switch (getColumnName(columnIndex)) {
                case "ID":
                case "Aufbewahrungsfrist":
                    c = Integer.class;
                    break;
                case "Lesebestätigung":
                case "ePA-Upload":
                    c = Boolean.class;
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
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            // An empty row map or a row without a type in the working map yields an empty string
            // instead of a value.
            if(tableModelMap.isEmpty()) {
                return "";
            }
            final DocType docType = docTypeMap.get(tableModelMap.get(rowIndex));
            if(docType == null) {
                return "";
            }
            Object dbIndex;
            switch (getColumnName(columnIndex)) {
                case "ID":
                    dbIndex = docType.getDBIndex();
                    break;
                case "Name":
                    dbIndex = docType.getName();
                    break;
                case "Aufbewahrungsfrist":
                    dbIndex = docType.getRetentionPeriod();
                    break;
                case "Lesebestätigung":
                    dbIndex = docType.hasReadConfirmation();
                    break;
                case "ePA-Upload":
                    dbIndex = docType.isIsEpaUpload();
                    break;
                case "KDL-Zuordnung":
                    dbIndex = docType.getKdlCode();
                    break;
                default:
                    dbIndex = "";
                    break;
            }
            return dbIndex;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        /**
         * One shared style object is reset on each call before the column-specific parts are set,
         * so nothing carries over from another cell.
         */
        @Override
        public CellStyle getCellStyleAt(final int rowIndex, final int columnIndex) {
            cellStyle.setText(null);
            cellStyle.setToolTipText(null);
            cellStyle.setOverlayCellPainter(null);
            cellStyle.setHorizontalAlignment(columnIndex == 0 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            switch(getColumnName(columnIndex)) {
                case "Aufbewahrungsfrist":
                    final Object value = getValueAt(rowIndex, columnIndex);
                    // 0 shows as unlimited, 1 in singular and other values in plural, for example
                    // 1 gives "1 Jahr" and 5 gives "5 Jahre".
                    cellStyle.setText(value.equals(0) ? "unbegrenzt" : value + (value.equals(1) ? " Jahr" : " Jahre"));
                    break;
                case "KDL-Zuordnung":
                    final String kdlCode = String.valueOf(getValueAt(rowIndex, columnIndex));
                    // A blank code shows as the raw empty value; an unknown code is also shown
                    // unchanged, since the style text stays null.
                    if(!kdlCode.isBlank()) {
                        final KDLCode code = Mapping.getKDLCode(kdlCode);
                        if(code != null) {
                            cellStyle.setText(code.getDisplayName());
                            cellStyle.setToolTipText("<html><p width=\"500\">KDL-Code " + code.getCode() + "<br>" + code.getDescription() + "</p></html>");
                        }
                    }
                    break;
                case "Lesebestätigung":
                case "ePA-Upload":
                    // Boolean cells show no text; only true values get the overlay painter that
                    // draws a check icon.
                    cellStyle.setText("");
                    if(Objects.equals(getValueAt(rowIndex, columnIndex), true)) {
                        cellStyle.setOverlayCellPainter(cellPainterTrue);
                    }
                    break;
            }
            return cellStyle;
        }

        @Override
        public String getToolTipText(int columnIndex) {
            String s;
            switch (getColumnName(columnIndex)) {
                case "KDL-Zuordnung":
                    s = "Zuordnung zur „Klinische Dokumentenklassen-Liste“ (KDL)";
                    break;
                default:
                    s = null;
                    break;
            }
            return s;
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
            // Header alignment follows the cells: column 0 right-aligned, all others left-aligned.
            headerCellStyle.setHorizontalAlignment(columnIndex == 0 ? SwingConstants.RIGHT : SwingConstants.LEFT);
            return headerCellStyle;
        }

        private final String[] columnNames = {"ID", "Name", "Aufbewahrungsfrist", "Lesebestätigung", "ePA-Upload", "KDL-Zuordnung"};
        private final ColumnIdentifier[] columnIdentifier = {
            new ColumnIdentifier(columnNames[0]),
            new ColumnIdentifier(columnNames[1]),
            new ColumnIdentifier(columnNames[2]),
            new ColumnIdentifier(columnNames[3]),
            new ColumnIdentifier(columnNames[4]),
            new ColumnIdentifier(columnNames[5])
        };
        private final CellStyle cellStyle = new CellStyle();
        private final CellStyle headerCellStyle = new CellStyle();

        private final HashMap<Integer, Integer> tableModelMap;
        private final Icon iconTrue = Icons.getSmallImageIcon("actions", "dialog-ok-apply");
        /**
         * Draws the icon horizontally centred at the top of the cell; a 100-pixel cell with a
         * 16-pixel icon draws it at cell x + 42.
         */
        private final CellPainter cellPainterTrue = new CellPainter() {
            @Override
            public void paint(Graphics g, Component component, int row, int column, Rectangle cellRect, Object value) {
                iconTrue.paintIcon(component, g, cellRect.x + cellRect.width / 2 - iconTrue.getIconWidth() / 2, cellRect.y);
            }
        };
    }
    //</editor-fold>
}
