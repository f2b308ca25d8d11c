/*
 * Shows a single modal Swing dialog that lists the ISO images the server reports and acts on the
 * selected one. It can copy the image to a local folder, open it with the desktop's default
 * program, or mark it archived or defective on the server. enableDialog must run before the dialog
 * is shown: it stores the connection, user and archivist, works out the server's ISO directory and
 * fills two maps that the table model reads on every paint. Selecting a row sets selectedIsoImage
 * and enables the actions that fit its status. exit saves the window bounds and the folder to user
 * preferences, which getPrefs reads back when the dialog is built.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.IsoImage;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.table.AbstractTableModel;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

public class IsoImageManagementDialog extends javax.swing.JDialog {
    
    /**
     * Lazily created single dialog; only getInstance assigns it, and the constructor builds the
     * whole UI once.
     */
    private static IsoImageManagementDialog instance = null;
    private static final String windowTitle = "ISO-Abbilder verwalten";
    
    /**
     * Synchronized so that two concurrent first calls cannot build two dialogs.
     */
    public static synchronized IsoImageManagementDialog getInstance() {
        if (instance == null)
            instance = new IsoImageManagementDialog();
        return instance;
    }
    
    /**
     * The listener added here is removed again in exit, so each enable pairs with one removal.
     * Server data is loaded before setVisible because the dialog is modal, so setVisible(true)
     * blocks until exit hides the window.
     */
    public void enableDialog(final ServerConnect serverConnect,
            final User user, final Archivist archivist) {
        if (instance == null)
            return;
        this.serverConnect = serverConnect;
        this.user          = user;
        this.archivist     = archivist;
        addWindowListener(windowEventListener);
        getServerIsoDir();
        getIsoImagesFromServer();
        requestFocus();
        setVisible(true);
    }
    
    /**
     * Returns exit's result, which is always true.
     */
    public boolean disableDialog() {
        if (instance == null)
            return true;
        return exit();
    }
    
    /**
     * Static check that needs no dialog: it asks the server for all images with pattern "*" and
     * returns true at the first one with status 0. A server error (status above zero) or a reply
     * with no such image gives false, so an error reads as "nothing pending".
     */
    public static boolean searchForNonArchivedIsoImages(final ServerConnect serverConnect) {
        Vector<String> isoImages = new Vector<>();
        int srvStatus = serverConnect.sendRequest(isoImages,
                Constants.CLI_REQUEST.GET_ARC_ISO_IMAGE, "*");
        if (srvStatus > 0)
            return false;
        // Each non-empty reply line holds one serialized image that the IsoImage constructor
        // parses.
        for (String s : isoImages) {
            if (s.length() == 0)
                continue;
            IsoImage isoImage = new IsoImage(s);
            // status 0: not archived yet
            if (isoImage.getStatus().intValue() == 0)
                return true;
        }
        return false;
    }
    
////////////////////////////////////////////////////////////////////////////////
    
    private ServerConnect serverConnect;
    /**
     * Directory holding the server's ISO files as seen from this client; it is both the copy
     * source and the file handed to the external program.
     */
    private File serverIsoDir;
    private User user;
    private Archivist archivist;
    
    /**
     * Set only by the selection handler and null when no row is selected. The four row actions
     * read it without a null check; they are disabled whenever it is null.
     */
    private IsoImage selectedIsoImage = null;
    
    /**
     * Target folder for copies. It is restored in getPrefs, changed only through the folder
     * chooser and written back by setPrefs.
     */
    private File sharedFolder = null;
    private final JTextField sharedFolderTextField = new JTextField();
    
    /**
     * Images keyed by their database index.
     */
    private final NavigableMap<Integer, IsoImage> isoImageMap =
        new TreeMap<>();
    /**
     * Maps a model row to a database index in the order of the server reply. For example, a reply
     * listing indexes 7 then 3 gives 0→7 and 1→3. Its size is the table's row count.
     */
    private final HashMap<Integer, Integer> isoImageTableMap =
        new HashMap<>();
    private final IsoImageTableModel isoImageTableModel =
        new IsoImageTableModel();
    private final IsoImageTable isoImageTable =
        new IsoImageTable();
    
    /**
     * Kept as fields so the selection handler can switch them on and off; each constructor starts
     * them disabled.
     */
    private final Action archiveToSharedFolderAction =
        new ArchiveToSharedFolderAction();
    private final Action archiveToOpticalMediaAction =
        new ArchiveToOpticalMediaAction();
    private final Action markAsArchivedAction =
        new MarkAsArchivedAction();
    private final Action markAsDefektAction =
        new MarkAsDefektAction();
    
    /**
     * One shared instance, so removeWindowListener in exit removes exactly what enableDialog
     * added.
     */
    private final WindowEventListener windowEventListener =
        new WindowEventListener();
    
////////////////////////////////////////////////////////////////////////////////
    
    private IsoImageManagementDialog() {
        initComponents();
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {
        // Read-only display; the folder changes only through changeSharedFolder.
        sharedFolderTextField.setEditable(false);
        JLabel isoImageTableLabel = new JLabel("ISO-Abbilder");
        isoImageTableLabel.setIcon(
            Icons.getLargeImageIcon("mimetypes", "application-x-cd-image"));
        isoImageTableLabel.setDisplayedMnemonic(KeyEvent.VK_I);
        Misc.patchFocusTraversalKeys(isoImageTable);
        isoImageTableLabel.setLabelFor(isoImageTable);
        JScrollPane isoImageScroll = new JScrollPane(isoImageTable);
        
        Action changeSharedFolderAction = new ChangeSharedFolderAction();
        JButton changeSharedFolderButton =
            new JButton(changeSharedFolderAction);
        
        JButton archiveToSharedFolderButton =
            new JXHyperlink(archiveToSharedFolderAction);
        archiveToSharedFolderButton.setRolloverEnabled(true);
        
        JButton archiveToOpticalMediaButton =
            new JXHyperlink(archiveToOpticalMediaAction);
        
        JButton markAsArchivedButton =
            new JXHyperlink(markAsArchivedAction);
        
        JButton markAsDefektButton =
            new JXHyperlink(markAsDefektAction);
        
        Action okAction = new OkAction();
        JButton okButton = new JButton(okAction);
        
        JPanel tablePane = new JPanel(new BorderLayout());
        tablePane.add(isoImageTableLabel,
                BorderLayout.PAGE_START);
        tablePane.add(isoImageScroll,
                BorderLayout.CENTER);
        
        // MigLayout grid: "split 2" places the copy link and the browse button in one row, and
        // "gap push" pushes the button to the right edge.
        JPanel buttonPane1 = new JPanel(
                new MigLayout("fillx"));
        buttonPane1.add(archiveToOpticalMediaButton,   "wrap 10");
        buttonPane1.add(archiveToSharedFolderButton,   "split 2");
        buttonPane1.add(changeSharedFolderButton,      "gap push,wrap");
        buttonPane1.add(sharedFolderTextField,      "span, growx, wrap 5");
        buttonPane1.add(new JSeparator(),       "span,growx,wrap,gapbottom 5");
        buttonPane1.add(markAsArchivedButton,          "wrap 10");
        buttonPane1.add(markAsDefektButton);
        
        JPanel buttonPane2 = new JPanel(
                new MigLayout("nogrid,fillx"));
        buttonPane2.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
        buttonPane2.add(okButton, "sg,gap push");
        
        JPanel buttonPane = new JPanel(new BorderLayout());
        buttonPane.add(buttonPane1,
                BorderLayout.PAGE_START);
        buttonPane.add(buttonPane2,
                BorderLayout.PAGE_END);
        
        add(tablePane, BorderLayout.CENTER);
        add(buttonPane, BorderLayout.PAGE_END);
        
        setTitle("EVA Archiv - " + windowTitle);
        setIconImages(Icons.getWindowIconImages());
        // Modal dialog whose window close is ignored by Swing itself; closing is handled by
        // WindowEventListener, which calls exit so the preferences are saved.
        setModal(true);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        rootPane.setDefaultButton(okButton);
        rootPane.setBorder(Constants.EMPTY_BORDER_5);
        // Escape is bound to the same action as OK, so both close through exit.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESC");
        rootPane.getActionMap().put("ESC", okAction);
        setMinimumSize(new Dimension(600, 500));
        // Scales the base size by the global font percentage; at 125 the preferred size becomes
        // 750 × 625.
        setPreferredSize(new Dimension(
                600  * Globals.fontSizeInPercent / 100, 
                500 * Globals.fontSizeInPercent / 100));
        pack();
        
        // Runs after pack, so the stored bounds override the packed size.
        getPrefs();
    }
    
    /**
     * The return status is not checked; an empty reply or an empty first line falls back to the
     * relative directory "tmp". The share path is joined to "ISO" without a separator, so
     * "/srv/share/" becomes "/srv/share/ISO".
     */
    private void getServerIsoDir() {
        Vector<String> srvReply = new Vector<>();
        serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_SRV_SHARE, "");
        if (srvReply.isEmpty() || srvReply.firstElement().isEmpty()) {
            serverIsoDir = new File("tmp");
        } else {
            serverIsoDir = new File(srvReply.firstElement() + "ISO");
        }
    }
    
    /**
     * Both maps are cleared before the request, so after a failed request the table holds only
     * whatever lines did arrive. The error dialog does not stop the loop.
     */
    private void getIsoImagesFromServer() {
        Integer rowCount = 0;
        isoImageMap.clear();
        isoImageTableMap.clear();
        Vector<String> isoImages = new Vector<>();
        int srvStatus = serverConnect.sendRequest(isoImages,
                Constants.CLI_REQUEST.GET_ARC_ISO_IMAGE, "*");
        if (srvStatus > 0)
            SimpleDialog.show(this, windowTitle,
                    "Beim Empfang der Daten vom Server ist ein Fehler aufgetreten!\n" +
                    "Server-Status: " + srvStatus,
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        // rowCount grows only for non-empty lines, so rows stay contiguous from 0. A repeated
        // database index overwrites the image entry but still adds a row, giving two rows that
        // show the same image.
        for (String s : isoImages) {
            if (s.length() == 0)
                continue;
            IsoImage isoImage = new IsoImage(s);
            Integer dbIndex = isoImage.getDBIndex();
            isoImageMap.put(dbIndex, isoImage);
            isoImageTableMap.put(rowCount, dbIndex);
            rowCount++;
        }
        // Tells the table to re-read row count and cells from the refreshed maps.
        isoImageTableModel.fireTableDataChanged();
    }
    
    /**
     * Asks for confirmation first; 1 is worded as archived and any other value as defective (the
     * callers pass 1 and -1). The message joins index, status, user identifier and archivist
     * acronym with "^", for example "42^1^<id>^<acronym>". The list is reloaded only when the
     * server reports success.
     */
    private void setStatus(int status) {
        if (SimpleDialog.show(this, "Die Aktion bitte bestätigen",
                        "Möchten Sie das ISO-Abbild " + selectedIsoImage.getDBIndex() +
                        " als " + (status == 1 ? "archiviert" : "defekt") +
                        " kennzeichnen",
                        JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION)
            return;
        
        String cliMsg = selectedIsoImage.getDBIndex() + "^" + status +
                        "^" + user.getIdentifier() + "^" + archivist.getAcronym();
        int srvStatus = serverConnect.sendRequest(null,
                Constants.CLI_REQUEST.SET_ARC_ISO_IMAGE, cliMsg);
        if (srvStatus > 0)
            SimpleDialog.show(this, windowTitle,
                    "Beim Senden der Daten an den Server ist ein Fehler aufgetreten!\n" +
                    "Server-Status: " + srvStatus,
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        else
            getIsoImagesFromServer();
    }
    
    /**
     * Copies serverIsoDir/<index>.iso into the shared folder. The same-folder check compares the
     * two File paths as written, not resolved paths. An existing file with the same name stops the
     * copy before anything is written.
     */
    private void archiveToSharedFolder() {
        File src = new File(serverIsoDir + "/" + selectedIsoImage.getDBIndex() + ".iso");
        File dst = new File(sharedFolder + "/");
        if (serverIsoDir.equals(sharedFolder)) {
            SimpleDialog.show(this, windowTitle,
                    "Das Quell- und das Zielverzeichnis können nicht identisch sein.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        if (new File(sharedFolder + "/" + selectedIsoImage.getDBIndex() + ".iso").exists()) {
            SimpleDialog.show(this, windowTitle,
                    "Eine Datei mit dem Namen " + src.getName() +
                    " ist im Verzeichnis\n" + dst.getAbsolutePath() +
                    " bereits vorhanden.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
        }
        
        CopyIsoFileDialog copyIsoFileDialog = new CopyIsoFileDialog(src, dst);
        // The copy dialog returns a checksum that must equal the image's stored SHA-1. Only then
        // is the image marked archived, and setStatus asks the user to confirm once more.
        String sha1sum = copyIsoFileDialog.copyFile();
        if (sha1sum.equals(selectedIsoImage.getSha1sum())) {
            SimpleDialog.show(this, windowTitle,
                    "Das Archivieren des ISO-Abbilds " +
                    selectedIsoImage.getDBIndex() + " war erfolgreich.",
                    JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            setStatus(1);
        } else {
            SimpleDialog.show(this, windowTitle,
                    "Das Archivieren des ISO-Abbilds " +
                    selectedIsoImage.getDBIndex() + " ist fehlgeschlagen.",
                    JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
        }
    }
    
    /**
     * Limits the chooser to directories and shows system icons. Cancelling leaves the current
     * folder and the text field unchanged.
     */
    private void changeSharedFolder() {
        final FileSystemView fsv = FileSystemView.getFileSystemView();
        
        final JFileChooser fileChooser = new JFileChooser();
        fileChooser.setCurrentDirectory(sharedFolder);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setAcceptAllFileFilterUsed(false);
        fileChooser.setDialogTitle("Ordner für die Archivierung der ISO-Abbilder");
        fileChooser.setFileView(new FileView() {
            @Override
            public Icon getIcon(File file) {
                return fsv.getSystemIcon(file);
            }
        });
        if (fileChooser.showOpenDialog(IsoImageManagementDialog.this) != JFileChooser.APPROVE_OPTION)
            return;
        sharedFolder = fileChooser.getSelectedFile();
        sharedFolderTextField.setText(sharedFolder.getAbsolutePath());
    }
    
    /**
     * Stores the bounds as "x,y,w,h", the exact format getPrefs splits and parses.
     */
    private void setPrefs() {
        Rectangle r = getBounds();
        Constants.USER_PREFS.put("isoimagemanagement_window_bounds",
                r.x + "," + r.y + "," + r.width + "," + r.height);
        Constants.USER_PREFS.put("isoimagemanagement_shared_folder",
                sharedFolder.getAbsolutePath());
    }
    
    /**
     * Defaults are the root folder and the bounds 30,30,430,400. The stored bounds string must
     * hold four comma-separated integers, or parsing throws.
     */
    private void getPrefs() {
         String sharedFolderStr = Constants.USER_PREFS.get(
                 "isoimagemanagement_shared_folder", "/");
         sharedFolder = new File(sharedFolderStr);
         sharedFolderTextField.setText(sharedFolder.getAbsolutePath());
         
         String[] s = Constants.USER_PREFS.get("isoimagemanagement_window_bounds",
                 "30,30,430,400").split(",");
         int x = Integer.parseInt(s[0]);
         int y = Integer.parseInt(s[1]);
         int w = Integer.parseInt(s[2]);
         int h = Integer.parseInt(s[3]);
         setBounds(new Rectangle(x, y, w, h));
    }
    
    /**
     * Saves the preferences before hiding so the bounds are those of the visible window. Removing
     * the listener keeps the next enableDialog from registering it twice. It may run more than
     * once per close, because both window events call it.
     */
    private boolean exit() {
        setPrefs();
        setVisible(false);
        removeWindowListener(windowEventListener);
        return true;
    }

////////////////////////////////////////////////////////////////////////////////
// Inner classes
    
    private class ChangeSharedFolderAction extends
            AbstractActions.AbstractBrowseFolderAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            changeSharedFolder();
        }
    }
    
    /**
     * Enabled by the selection handler only for images with status 0.
     */
    private class ArchiveToSharedFolderAction extends AbstractAction {
        public ArchiveToSharedFolderAction() {
            setEnabled(false);
            putValue(Action.NAME, "In folgendem Ordner archivieren");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(Action.SMALL_ICON,
                    Icons.getSmallImageIcon("places", "folder-remote"));
            putValue(Action.LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("places", "folder-remote"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            archiveToSharedFolder();
        }
    }
    
    private class ArchiveToOpticalMediaAction extends AbstractAction {
        public ArchiveToOpticalMediaAction() {
            setEnabled(false);
            putValue(Action.NAME, "Auf einem optischen Datenträger" +
                    " archivieren (externes Programm)");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_O);
            putValue(Action.SMALL_ICON,
                    Icons.getSmallImageIcon("actions", "tools-media-optical-burn"));
            putValue(Action.LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("actions", "tools-media-optical-burn"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Opens the server-side ISO file with the program the desktop associates with it. It
            // returns silently when the file is not readable, and does nothing when the desktop
            // cannot open files.
            File isoImage = new File(serverIsoDir + "/" + selectedIsoImage.getDBIndex() + ".iso");
            if (!isoImage.canRead())
                return;
            if (desktopOpenIsSupported) {
                try {
                    Desktop.getDesktop().open(isoImage);
                } catch (Exception ex) {
                    Constants.LOGGER.warning(ex.getMessage());
                    // Parents the error dialog to the singleton dialog, since the inner action has
                    // no window of its own.
                    SimpleDialog.show(IsoImageManagementDialog.instance, "Fehlermeldung",
                            "Der Aufruf des Programms ist fehlgeschlagen.\n" +
                            "Möglicherweise ist kein Programm mit der Dateiendung" +
                            " iso verknüpft",
                        JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                }
            }
        }
        
        /**
         * Computed once, when the action is built during dialog construction.
         */
        private final boolean desktopOpenIsSupported = Desktop.isDesktopSupported() ?
           Desktop.getDesktop().isSupported(Desktop.Action.OPEN) : false;
    }
    
    private class MarkAsArchivedAction extends AbstractAction {
        public MarkAsArchivedAction() {
            setEnabled(false);
            putValue(Action.NAME, "Als archiviert kennzeichnen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
            putValue(Action.SMALL_ICON,
                    Icons.getSmallImageIcon("status", "security-high"));
            putValue(Action.LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("status", "security-high"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Status 1 means archived; setStatus confirms with the user and then reloads the list.
            setStatus(1);
        }
    }
    
    private class MarkAsDefektAction extends AbstractAction {
        public MarkAsDefektAction() {
            setEnabled(false);
            putValue(Action.NAME, "Als defekt kennzeichnen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(Action.SMALL_ICON,
                    Icons.getSmallImageIcon("status", "security-low"));
            putValue(Action.LARGE_ICON_KEY,
                    Icons.getLargeImageIcon("status", "security-low"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Status -1 means defective; the handler enables this only for images already archived
            // (status 1).
            setStatus(-1);
        }
    }
    
    private class OkAction extends AbstractActions.AbstractOkAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            exit();
        }
    }
    
    /**
     * Both closing and closed end in exit.
     */
    private class WindowEventListener extends WindowAdapter {
        @Override
        public void windowClosing(WindowEvent e) {
            exit();
        }
        
        @Override
        public void windowClosed(WindowEvent e) {
            exit();
        }
    }
    
    /**
     * Single-selection sortable table over the dialog's model, sorted by the ID column from the
     * start.
     */
    private class IsoImageTable extends NavigationSortableTable {
        public IsoImageTable() {
            getSelectionModel().addListSelectionListener(new IsoImageTableSelectionHandler());
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setModel(isoImageTableModel);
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
            sortColumn("ID", true, false);
            SortableTableHeader tableHeader = new SortableTableHeader(this);
            // On systems other than Windows, the header gets a white background and a height of
            // the font height plus 10 pixels.
            if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
                tableHeader.setPreferredSize(new Dimension(1000,
                        tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
                tableHeader.setBackground(Color.WHITE);
            }
            tableHeader.setReorderingAllowed(false);
            tableHeader.setResizingAllowed(true);
            setTableHeader(tableHeader);
            TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
            installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());
            // Row height is the font height plus 5, so a 15-pixel font gives 20-pixel rows. Column
            // widths are measured from sample strings in the table font, with "@" characters
            // adding padding.
            FontMetrics fm = getFontMetrics(getFont());
            setRowHeight(fm.getHeight() + 5);
            int pw0 = fm.stringWidth("@000@");
            getColumnModel().getColumn(0).setPreferredWidth(pw0);
            int pw1 = fm.stringWidth("@Dokumente@");
            getColumnModel().getColumn(1).setPreferredWidth(pw1);
            int pw2 = fm.stringWidth("@000,0 MB@");
            getColumnModel().getColumn(2).setPreferredWidth(pw2);
            int pw3 = fm.stringWidth("@00.00.00 00:00@");
            getColumnModel().getColumn(3).setPreferredWidth(pw3);
            // The status column also allows room for the 16-pixel icon, scaled.
            int pw4 = fm.stringWidth("@@Archiviert am 00.00.00 00:00@") + Icons.getScaledSizeInt(16);
            getColumnModel().getColumn(4).setPreferredWidth(pw4);
            setAutoResizeMode(256);
            setShowGrid(false);
            setColumnSelectionAllowed(false);
            setFillsViewportHeight(true);
            setBorder(Constants.EMPTY_BORDER_2);
            Misc.patchFocusTraversalKeys(this);
        }
    }
    
    /**
     * Turns the lead selection into an image and enables actions by its status.
     */
    private class IsoImageTableSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Ignores intermediate events while the selection is still being dragged.
            if (e.getValueIsAdjusting())
                return;
            selectedIsoImage = null;
            ListSelectionModel lsm = (ListSelectionModel)e.getSource();
            if (!lsm.isSelectionEmpty()) {
                // The sortable table wraps the model, so the view row must be converted to the
                // model row before the row→index map is looked up. Otherwise, after sorting, the
                // wrong image would be selected.
                int selectedUserTableIndex = TableModelWrapperUtils.getActualRowAt(
                    isoImageTable.getModel(), lsm.getLeadSelectionIndex());
                selectedIsoImage = isoImageMap.get(isoImageTableMap.
                        get(selectedUserTableIndex));
            }
            if (selectedIsoImage == null) {
                archiveToSharedFolderAction.setEnabled(false);
                archiveToOpticalMediaAction.setEnabled(false);
                markAsArchivedAction.setEnabled(false);
                markAsDefektAction.setEnabled(false);
                return;
            }
            // status 0: not archived, status 1: archived
            archiveToSharedFolderAction.setEnabled(selectedIsoImage.
                    getStatus().equals(0));
            archiveToOpticalMediaAction.setEnabled(selectedIsoImage.
                    getStatus().equals(0));
            markAsArchivedAction.setEnabled(selectedIsoImage.
                    getStatus().equals(0));
            markAsDefektAction.setEnabled(selectedIsoImage.
                    getStatus().equals(1));
        }
    }
    
    /**
     * Reads the dialog's two maps directly, so fireTableDataChanged after a reload is enough to
     * refresh it. Display text comes from the cell styles, and raw values from getValueAt.
     */
    private class IsoImageTableModel
            extends AbstractTableModel
            implements ColumnIdentifierTableModel, HeaderStyleModel, StyleModel {
        /**
         * On systems other than Windows, the header cells get a white background and light gray
         * partial line borders; on every system, 5 pixels of padding on the left and 15 on the
         * right.
         */
        public IsoImageTableModel() {
            if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
                headerCellStyle.setBackground(Color.WHITE);
                headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
                        new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
                        BorderFactory.createEmptyBorder(0, 5, 0, 15)));
            } else {
                headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
            }
        }
        
        @Override
        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }
        
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }
        
        @Override
        public Object getColumnIdentifier(int columnIndex) {
            return columnIdentifier[columnIndex];
        }
        
        /**
         * Column classes match the raw values from getValueAt (Integer, Long, String), so ID,
         * count, size and status sort numerically, while the creation timestamp sorts as text.
         */
        @Override
        public Class getColumnClass(int columnIndex) {
             Class c;
            switch (columnIndex) {
                case 0:
                case 1:
                case 4:
                    c = Integer.class; break;
                case 2:
                    c = Long.class; break;
                default:
                    c = String.class;
            }
            return c;
        }
        
        @Override
        public boolean isHeaderStyleOn() {
            return true;
        }
        
        /**
         * Returns one shared style, changed on each call: left-aligned for the date and status
         * columns, right-aligned otherwise.
         */
        @Override
        public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 3:
                case 4:
                    headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT); break;
                default:
                    headerCellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            }
            return headerCellStyle;
        }
        
        @Override
        public int getRowCount() {
            return isoImageTableMap.size();
        }
        
        @Override
        public boolean isCellStyleOn() {
            return true;
        }
        
        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            // The single CellStyle is reused for every cell, so text, alignment, tooltip and icon
            // are reset first; otherwise the previous cell's values would show through.
            cellStyle.setText(null);
            cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            cellStyle.setToolTipText(null);
            cellStyle.setIcon(null);
            
            // An empty table or a row with no image returns the reset style, so the table's own
            // rendering of getValueAt is used.
            if (isoImageTableMap.isEmpty())
                return cellStyle;
            IsoImage isoImage = isoImageMap.get(isoImageTableMap.get(rowIndex));
            if (isoImage == null)
                return cellStyle;
            switch (columnIndex) {
                case 0:
                    cellStyle.setText(isoImage.getDBIndex().toString());
                    break;
                case 1:
                    cellStyle.setText(isoImage.getNumFiles().toString());
                    break;
                case 2:
                    // Size text is produced by Misc.longBytesToStringDP from the raw byte count.
                    cellStyle.setText(Misc.longBytesToStringDP(isoImage.getSize()));
                    break;
                case 3:
                    String str = isoImage.getTimestampCreate();
                    // An empty creation timestamp leaves the text unset and the cell
                    // right-aligned.
                    if (!str.isEmpty()) {
                        Date date = Misc.$hToDate(str);
                        cellStyle.setText(dateFormatShort.format(date) + " " + timeFormatShort.format(date));
                        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
                    }
                    break;
                case 4:
                    // Status codes shown: -2 in progress, 0 not archived, 1 archived, -3 invalid,
                    // -1 marked defective; any other value shows "Unbekannt" with no icon.
                    switch (isoImage.getStatus()) {
                        case -2:
                            cellStyle.setText("In Bearbeitung");
                            break;
                        case 0:
                            cellStyle.setText("Nicht archiviert");
                            cellStyle.setIcon(securityMediumIcon);
                            break;
                        case 1:
                            String tsa = isoImage.getTimestampArchive();
                            if (!tsa.isEmpty()) {
                                Date date = Misc.$hToDate(tsa);
                                cellStyle.setText("Archiviert am " + dateFormatShort.format(date) + " " + timeFormatShort.format(date));
                                cellStyle.setIcon(securityHighIcon);
                            } else {
                                // An archived image without an archive timestamp gets placeholder
                                // text and the medium icon instead of the high one.
                                cellStyle.setText("Archiviert am ??.??.??");
                                cellStyle.setIcon(securityMediumIcon);
                            }
                            break;
                        case -3:
                            String tsi = isoImage.getTimestampInvalid();
                            if (!tsi.isEmpty()) {
                                Date date = Misc.$hToDate(tsi);
                                cellStyle.setText("Ungültig am " + dateFormatShort.format(date) + " " + timeFormatShort.format(date));
                                cellStyle.setIcon(invalidIcon);
                            } else {
                                cellStyle.setText("Ungültig am ??.??.??");
                                cellStyle.setIcon(securityMediumIcon);
                            }
                            break;
                        case -1:
                            cellStyle.setText("Als defekt markiert");
                            cellStyle.setIcon(securityLowIcon);
                            break;
                        default:
                               cellStyle.setText("Unbekannt");
                    }
                    cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            }
            return cellStyle;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // An empty string stands in for an empty table or a missing image, regardless of the
            // column class.
            if (isoImageTableMap.isEmpty())
                return "";
            IsoImage isoImage = isoImageMap.get(isoImageTableMap.get(rowIndex));
            if (isoImage == null)
                return "";
            Object obj;
            switch (columnIndex) {
                case 0:
                    obj = isoImage.getDBIndex(); break;
                case 1:
                    obj = isoImage.getNumFiles(); break;
                case 2:
                    obj = isoImage.getSize(); break;
                case 3:
                    obj = isoImage.getTimestampCreate(); break;
                case 4:
                    obj = isoImage.getStatus(); break;
                default:
                     obj = "";
            }
            return obj;
        }
        
        /**
         * The column order here fixes the index used in every switch above and in the width
         * settings of IsoImageTable.
         */
        private final String[] columnNames = {
            "ID",
            "Dokumente",
            "Gr\u00f6\u00dfe",
            "Erstellt",
            "Archivierungsstatus"
        };
        
        private final ColumnIdentifier[] columnIdentifier = {
            new ColumnIdentifier(columnNames[0]),
            new ColumnIdentifier(columnNames[1]),
            new ColumnIdentifier(columnNames[2]),
            new ColumnIdentifier(columnNames[3]),
            new ColumnIdentifier(columnNames[4])
        };
        
        /**
         * Single instances shared by every cell, so each getter call must set all fields it relies
         * on.
         */
        private final CellStyle cellStyle = new CellStyle();
        private final CellStyle headerCellStyle = new CellStyle();
        
        private final ImageIcon securityHighIcon   = Icons.getImageIcon("16", "status", "security-high");
        private final ImageIcon securityMediumIcon = Icons.getImageIcon("16", "status", "security-medium");
        private final ImageIcon securityLowIcon  = Icons.getImageIcon("16", "status", "security-low");
        private final ImageIcon invalidIcon   = Icons.getImageIcon("16", "actions", "dialog-cancel");
        
        /**
         * German short date and time formats, which the date sample string in IsoImageTable is
         * sized for.
         */
        private final DateFormat dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
        private final DateFormat timeFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);
    }
}
