/*
 * Shows the archivable files of one import folder (the "Postkorb") in a sortable JIDE table with
 * name, type, page count, size and modification time, and keeps that list current in the
 * background. changeDir starts a FileTableUpdateThread worker that loads the folder once, then
 * waits on messageQueue with a timeout and rescans. Each rescan publishes add, change and remove
 * row objects, which process applies on the event thread to tableRowObjectList, the list behind
 * FileTableModel. The worker reports "start", "clear", progress and "done" through propertyChange,
 * which updates the StatusPanel, resorts and restores a selection. In mailbox mode, snapshots of
 * read flags go into isReadFileSetBlockingDeque, and a SetIsReadFileThread writes the newest
 * snapshot to a text file in the folder; per-folder options are kept as Preferences nodes, and
 * files dropped on the table are copied into the folder.
 */
package de.dalredor.evaarchiv.table;

import com.aspose.cells.ImageOrPrintOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.WorkbookRender;
import com.aspose.email.MailMessage;
import com.aspose.email.SaveOptions;
import com.aspose.imaging.Image;
import com.aspose.imaging.fileformats.dicom.DicomImage;
import com.aspose.words.Document;
import com.aspose.words.LoadFormat;
import com.aspose.words.LoadOptions;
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
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.JnaDialog;
import de.dalredor.evaarchiv.gui.OkDialog;
import de.dalredor.evaarchiv.gui.ProgressDialog;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.RandomAccessReadBuffer;
import org.apache.pdfbox.pdmodel.PDDocument;

public class FileTable extends NavigationSortableTable implements PropertyChangeListener {

    /**
     * Wires the model, listeners, styling, key, mouse and focus handlers and the drop target. The
     * collections must exist before setModel, because FileTableModel answers getRowCount from
     * tableRowObjectList as soon as the table queries it.
     */
    public FileTable() {
        super();

        statusPanel = new StatusPanel();

        hiddenFileList = new CopyOnWriteArrayList<>();

        // Capacity 1: while one message is still waiting, offer returns false and drops the new
        // one, so a burst of "update" requests turns into a single rescan.
        messageQueue = new LinkedBlockingQueue<>(1);

        // Holds the rows in model order; each row object's row field must equal its index here,
        // because view/model conversions and the worker's change and remove indexes rely on it.
        tableRowObjectList = new LinkedList<>();

        tableModel = new FileTableModel();
        setModel(tableModel);
        tableModel.addTableModelListener(new FileTableModelListener());

        // Unbounded, but the writer thread only takes the newest entry and discards the rest, so
        // only the last snapshot is persisted.
        isReadFileSetBlockingDeque = new LinkedBlockingDeque<>();

        // The selection handler ignores adjusting events, which is why the batch selection changes
        // below bracket themselves with setValueIsAdjusting.
        getSelectionModel().addListSelectionListener(new FileTableSelectionHandler());

        setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        setShowVerticalLines(false);

        setShowHorizontalLines(false);

        setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
        setFillsViewportWithStripe(true);

        setShowSortOrderNumber(false);
        setFillsBottom(true);
        setFillsRight(true);
        setFillsSelection(false);

        setColumnResizable(false);
        setColumnAutoResizable(true);

        setOptimized(true);
        // With auto-resort off, rows inserted one by one by the worker do not trigger a resort
        // each; propertyChange resorts once on "done".
        setAutoResort(false);
        setMultiColumnSortable(false);
        setRowAutoResizes(false);
        // The table starts sorted by the Name column, which must match the first entry of
        // columnNames in FileTableModel.
        sortColumn("Name", true, true);

        SortableTableHeader tableHeader = new SortableTableHeader(FileTable.this);
        // Outside Windows the header gets a fixed height of font height plus 10 pixels and a white
        // background, matching the header cell style set in FileTableModel.
        if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
            tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
            tableHeader.setBackground(Color.WHITE);
        }
        tableHeader.setReorderingAllowed(false);
        tableHeader.setResizingAllowed(true);
        setTableHeader(tableHeader);

        TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(FileTable.this);
        installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

        FontMetrics fm = getFontMetrics(getFont());
        setRowHeight(fm.getHeight() + 5);
        // Column widths come from the user preferences keys filetable_column_N_width; the defaults
        // are sample strings measured in the table font, so for example the size column fits
        // "000,0 MiB".
        getColumnModel().getColumn(0).setPreferredWidth(Constants.USER_PREFS.getInt("filetable_column_0_width", 94));
        getColumnModel().getColumn(1).setPreferredWidth(Constants.USER_PREFS.getInt("filetable_column_1_width", fm.stringWidth("Typ@")));
        getColumnModel().getColumn(2).setPreferredWidth(Constants.USER_PREFS.getInt("filetable_column_2_width", fm.stringWidth("Seiten")));
        getColumnModel().getColumn(3).setPreferredWidth(Constants.USER_PREFS.getInt("filetable_column_3_width", fm.stringWidth("000,0 MiB")));
        getColumnModel().getColumn(4).setPreferredWidth(Constants.USER_PREFS.getInt("filetable_column_4_width", fm.stringWidth("00.00.00 00:00@")));
        setAutoResizeMode(AUTO_RESIZE_NEXT_COLUMN);

        setShowGrid(false);

        setColumnSelectionAllowed(false);

        setFillsViewportHeight(true);

        setBorder(Constants.EMPTY_BORDER_2);

        Misc.patchFocusTraversalKeys(this);

        // Removing these bindings from the ancestor input map stops the table's default actions
        // from taking Ctrl+C and the left and right arrows.
        InputMap map = SwingUtilities.getUIInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK));
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
        map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));

        // Registers the row-inversion action under the "selectRev" key in the action map; only the
        // action is set up here.
        getActionMap().put("selectRev", new AbstractActions.AbstractMarkRevAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FileTable.this.toggleRowSelection();
            }
        });

        // Ctrl+Q marks the selected rows read, but only in mailbox mode; Space loads metadata from
        // the first selected file, but only in archive mode outside image import.
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (useAsMailbox && e.getKeyCode() == KeyEvent.VK_Q && e.isControlDown()) {
                    markSelectedRowObjects(true);
                } else if (EvaArchiv.archiveMode && !EvaArchiv.imageImportMode && e.getKeyCode() == KeyEvent.VK_SPACE) {
                    List<File> fileList = getSelectedFiles();
                    if (!fileList.isEmpty()) {
                        loadMetadataFromFilename(fileList.get(0));
                    }
                }
            }
        });

        // A left double-click in archive mode (not image import) loads metadata from the first
        // selected file's name, like the Space key.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (EvaArchiv.archiveMode && !EvaArchiv.imageImportMode && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    List<File> fileList = getSelectedFiles();
                    if (!fileList.isEmpty()) {
                        loadMetadataFromFilename(fileList.get(0));
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            // Called on both press and release because Swing reports the popup trigger on
            // different events per platform. A plain click without Ctrl on an unselected row
            // clears the selection; a click below the last row gives rowAtPoint -1, which is never
            // selected, so it also clears.
            private void maybeShowPopup(final MouseEvent e) {
                int row = rowAtPoint(e.getPoint());

                if (!e.isPopupTrigger()) {
                    if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != MouseEvent.CTRL_DOWN_MASK && !isRowSelected(row)) {
                        clearSelection();
                    }
                    return;
                }

                // A popup on empty space shows the folder properties menu; on a row, that row
                // becomes the selection only if it was not already selected, so a right-click
                // inside a multi-selection keeps it.
                if (row == -1) {
                    showFileTablePopup(e);
                } else {
                    if (!isRowSelected(row)) {
                        getSelectionModel().setSelectionInterval(row, row);
                    }
                    showFilePopup(e);
                }
            }
        });

        // Swaps between a focus line border and an empty border of the same width, so the table
        // does not shift when focus changes.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                FileTable.this.setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
            }

            @Override
            public void focusLost(FocusEvent e) {
                FileTable.this.setBorder(Constants.EMPTY_BORDER_2);
            }
        });

        // Accepts a drag only as a copy, and only when it holds at least one file with a supported
        // suffix that is not already in the current folder.
        DropTargetListener dropTargetListener = new DropTargetAdapter() {
            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    try {
                        List<?> dragOverList = (List<?>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                        for (Object o : dragOverList) {
                            // A file whose parent is the current folder does not make the drag
                            // acceptable, but one other qualifying file in the same drag does,
                            // since the first match returns.
                            if (o instanceof File file
                                    && !Files.isSameFile(file.toPath().getParent(), FileTable.this.currentDir.toPath())
                                    && Globals.imageIOReaderFileSuffixes.contains(FileUtil.getFileExtension(file).toUpperCase())) {
                                dtde.acceptDrag(DnDConstants.ACTION_COPY);
                                return;
                            }
                        }
                    } catch (UnsupportedFlavorException | IOException ex) {
                        Constants.LOGGER.warning(ex.toString());
                    }
                }
                // Reached when no file qualifies or reading the transfer data fails.
                dtde.rejectDrag();
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // Collects supported files, resolves name clashes with the user, then copies them
                // in a worker shown by a ProgressDialog.
                try {
                    Transferable transferable = dtde.getTransferable();
                    if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                        dtde.acceptDrop(DnDConstants.ACTION_COPY);

                        List<?> fileList = (List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                        List<Path> filesToCopy = new ArrayList<>(fileList.size());

                        for (Object o : fileList) {
                            // Unlike dragOver, the drop does not skip files from the current
                            // folder; such a file resolves to itself as target and then meets the
                            // identical-file check below.
                            if (o instanceof File file
                                    && Globals.imageIOReaderFileSuffixes.contains(FileUtil.getFileExtension(file).toUpperCase())) {

                                Path source = file.toPath();
                                Path target = FileTable.this.currentDir.toPath().resolve(source.getFileName());

                                if (Files.exists(target)) {
                                    // Names match by construction, so equal size and equal
                                    // last-modified time decide that source and target are the
                                    // same file.
                                    if (Objects.equals(source.getFileName(), target.getFileName())
                                            && Objects.equals(Files.size(source), Files.size(target))
                                            && Objects.equals(Files.getLastModifiedTime(source), Files.getLastModifiedTime(target))) {
                                        // A dialog result of "0" breaks out of the loop, so the
                                        // remaining dropped files are not looked at while files
                                        // collected so far are still copied; any other result
                                        // skips only this file.
                                        if (Objects.equals("0", OkDialog.getInstance().showDialog(Globals.evaArchiv, null, 2,
                                                Globals.UCI + " Archiv", "Datei kopieren", "Die Quell- und die Zieldatei sind identisch."))) {
                                            break;
                                        }
                                        continue;
                                    } else {
                                        // Only a result of "2" lets the existing target be
                                        // overwritten; every other result skips this file.
                                        if (!Objects.equals("2", JnaDialog.getInstance().showDialog(Globals.evaArchiv, null, Globals.UCI + " Archiv",
                                                "Datei kopieren", "<html>Im Postkorb ist bereits eine Datei mit dem Namen<br><b>" + source.getFileName()
                                                + "</b> vorhanden.<br>Soll die Datei überschrieben werden?", "1", false, null))) {
                                            continue;
                                        }
                                    }
                                }

                                filesToCopy.add(source);
                            }
                        }

                        // Nothing to copy, so the drop is reported as failed.
                        if (filesToCopy.isEmpty()) {
                            dtde.getDropTargetContext().dropComplete(false);
                        } else {
                            // "pause" makes the worker wait 100000 seconds per poll, so it does
                            // not rescan half-copied files; the finally block offers "update" to
                            // resume it.
                            FileTable.this.messageQueue.offer("pause");

                            // Clearing the selection lets the rescan after copying select the last
                            // copied file through nextSelectedFile.
                            FileTable.this.clearSelection();

                            SwingWorker<Boolean, Void> fileCopyWorker = new SwingWorker<>() {
                                @Override
                                protected Boolean doInBackground() throws Exception {
                                    // Fires PROGRESS for the dialog; with 4 files the values after
                                    // each copy are 25, 50, 75 and 100.
                                    firePropertyChange("PROGRESS", null, 0);

                                    int filesCopied = 0;
                                    for (Path source : filesToCopy) {
                                        if (isCancelled()) {
                                            return false;
                                        }

                                        Path target = FileTable.this.currentDir.toPath().resolve(source.getFileName());

                                        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                                        // Overwritten on every copy, so after the next "done" the
                                        // file copied last is selected.
                                        FileTable.this.nextSelectedFile = target.toFile();

                                        firePropertyChange("PROGRESS", getProgress(), ++filesCopied * 100 / filesToCopy.size());
                                    }

                                    return true;
                                }

                                @Override
                                protected void done() {
                                    // RESULT carries true on success, false when the worker threw,
                                    // and null on cancel or interrupt.
                                    Boolean retVal = false;
                                    try {
                                        retVal = get();
                                    } catch (CancellationException | InterruptedException e) {
                                        retVal = null;
                                    } catch (ExecutionException e) {
                                        Constants.LOGGER.warning(e.toString());
                                    } finally {
                                        firePropertyChange("RESULT", null, retVal);
                                    }
                                }
                            };

                            // A null result counts as cancelled and shows no error; only an
                            // explicit false shows the error dialog.
                            Boolean copyOk = (Boolean) new ProgressDialog(fileCopyWorker, Globals.evaArchiv, null, true, null, false,
                                    "Dateien in den Postkorb kopieren", null, "Bitte warten, Dateien werden kopiert...").showDialog();

                            if (copyOk != null && !copyOk) {
                                SimpleDialog.show(Globals.evaArchiv, "Dateien in den Postkorb kopieren",
                                        "<html>Es ist ein Fehler aufgetreten.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                            }

                            // The drop is reported complete once accepted, regardless of whether
                            // copying succeeded.
                            dtde.getDropTargetContext().dropComplete(true);
                        }
                    } else {
                        dtde.rejectDrop();
                    }
                } catch (IOException | RuntimeException | UnsupportedFlavorException ex) {
                    Constants.LOGGER.warning(ex.toString());
                } finally {
                    // Runs on every path, including rejected drops and exceptions, so a preceding
                    // "pause" is always followed by an "update".
                    FileTable.this.messageQueue.offer("update");
                }
            }
        };

        // install DropTarget
        new DropTarget(FileTable.this, DnDConstants.ACTION_COPY, dropTargetListener, true);
    }

    /**
     * Switches the table to a folder: the same non-null folder is ignored, null clears everything,
     * otherwise preferences are read and a new worker is started. The old worker is cancelled
     * first; its late events are then dropped by the source check in propertyChange because the
     * field points to the new worker.
     */
    public void changeDir(File dir) {
        if (dir != null && currentDir != null && currentDir.equals(dir)) {
            return; // currentDir unchanged, ignore change
        }

        // cancel(true) interrupts the worker, which ends its blocking poll on messageQueue.
        if (fileTableUpdateThread != null && !fileTableUpdateThread.isDone()) {
            fileTableUpdateThread.cancel(true);
            fileTableUpdateThread = null;
        }
        // Drops messages meant for the previous folder so the new worker does not act on them.
        messageQueue.clear();

        /*
         * clear the table
         */
        if (!tableRowObjectList.isEmpty()) {
            lastSelectedRow = -1;
            lastFileMetaDataWasLoaded = null;
            tableRowObjectList.clear();
            tableModel.fireTableDataChanged();
        }

        // Empties the viewer, since the rows it showed are gone.
        EvaArchiv.fileTableViewer.showDocument(null);

        /*
         * no directory selected, clear files and exit
         */
        if (dir == null) { // show nothing
            // The read-flag writer is stopped only when no folder is selected; switching to a
            // folder without mailbox mode leaves it running, blocked on the deque.
            if (setIsReadFileThread != null && setIsReadFileThread.isAlive()) {
                setIsReadFileThread.interrupt();
                setIsReadFileThread = null;
            }
            statusPanel.setStatusString(0, 0);
            return;
        }

        /*
         * ready to assign the new directory
         */
        currentDir = dir;

        /*
         * get preferences
         */
        handleSubDirs = false;
        // Each flag is the existence of a Preferences node named by the absolute path with "/"
        // replaced by "\\" appended to the node base. Mailbox mode is only looked up when
        // subfolder handling is off, so the two flags are never both set here.
        useAsMailbox = false;
        try {
            handleSubDirs = Preferences.userRoot().nodeExists(HSD_NODE + currentDir.getAbsolutePath().replace("/", "\\"));
            if (!handleSubDirs) {
                useAsMailbox = Preferences.userRoot().nodeExists(UAM_NODE + currentDir.getAbsolutePath().replace("/", "\\"));
            }
        } catch (BackingStoreException ex) {
            Constants.LOGGER.log(Level.WARNING, "", ex.getLocalizedMessage());
        }

        // Starts a writer thread only when none is alive, so at most one started here runs.
        if (useAsMailbox && (setIsReadFileThread == null || !setIsReadFileThread.isAlive())) {
            setIsReadFileThread = new SetIsReadFileThread();
            setIsReadFileThread.start();
        }

        /*
         * update files
         */
        fileTableUpdateThread = new FileTableUpdateThread(currentDir);
        // The listener is attached before execute, so the worker's first "start" and "clear"
        // events reach propertyChange.
        fileTableUpdateThread.addPropertyChangeListener(this);
        Constants.SW_EXECUTOR.execute(fileTableUpdateThread);
    }

    /**
     * Adds absolute paths to the hidden list read by every scan. A rescan is requested only when a
     * hidden file's direct parent is the current folder; files in subfolders are hidden from the
     * next scan but do not trigger one.
     */
    public void addToHiddenFiles(List<String> filesToHide) {
        boolean updateTable = false;

        for (String fileName : filesToHide) {
            hiddenFileList.add(fileName);
            if (!updateTable && currentDir != null && Objects.equals(new File(fileName).getParent(), currentDir.getAbsolutePath())) {
                updateTable = true;
            }
        }

        if (updateTable) {
            messageQueue.offer("update");
        }
    }

    /**
     * Unlike hiding, a rescan is requested only for a shown file that still exists directly in the
     * current folder.
     */
    public void removeFromHiddenFiles(List<String> filesToShow) {
        boolean updateTable = false;

        for (String fileName : filesToShow) {
            hiddenFileList.remove(fileName);
            if (!updateTable && currentDir != null) {
                File file = new File(fileName);
                if (file.exists() && Objects.equals(file.getParent(), currentDir.getAbsolutePath())) {
                    updateTable = true;
                }
            }
        }

        if (updateTable) {
            messageQueue.offer("update");
        }
    }

    /**
     * Auswahl die vorherige Tabellenzeile, bei der ersten Tabellenzeile wird die letzte ausgewählt
     */
    public void selectPreviousRow() {
        if (this.getRowCount() == 0) {
            return;
        }

        // With nothing selected the min index is -1, so, like the first row, it wraps to the last
        // row; for 5 rows, selection at 0 moves to 4.
        int curIndex = this.getSelectionModel().getMinSelectionIndex();
        int newIndex = curIndex > 0 ? curIndex - 1 : this.getRowCount() - 1;

        this.setRowSelectionInterval(newIndex, newIndex);
        this.scrollRectToVisible(this.getCellRect(newIndex, 0, true));
    }

    /**
     * Auswahl die nächste Tabellenzeile, bei der letzten Tabellenzeile wird die erste ausgewählt
     */
    public void selectNextRow() {
        if (this.getRowCount() == 0) {
            return;
        }

        // With nothing selected (-1) or the last row selected the first row is chosen; for 5 rows,
        // selection at 2 moves to 3.
        int curIndex = this.getSelectionModel().getMaxSelectionIndex();
        int newIndex = curIndex == -1 || curIndex == this.getRowCount() - 1 ? 0 : curIndex + 1;

        this.setRowSelectionInterval(newIndex, newIndex);
        this.scrollRectToVisible(this.getCellRect(newIndex, 0, true));
    }

    /**
     * Invertiert die Auswahl. Die Auswahl aller Zeile wird in Auswahl komplementäre Zeilen geändert
     *
     */
    public void toggleRowSelection() {
        // Brackets the changes with setValueIsAdjusting so the selection handler reacts once, at
        // the end. Example with 5 rows and rows 1 and 3 selected: nonSelectedRows becomes 0, 2, 4,
        // and those three rows end up selected.
        int rowCount = this.getRowCount();
        if (rowCount == 0) {
            return;
        }

        int selectedRowCount = this.getSelectedRowCount();
        this.getSelectionModel().setValueIsAdjusting(true);
        if (selectedRowCount == 0) { // selection is empty, select all rows
            this.selectAll();
        } else if (selectedRowCount == rowCount) { // all rows are selected, clear selection
            this.clearSelection();
        } else { // some rows are selected, select unselected rows
            int nonSelectedRowCount = rowCount - selectedRowCount;
            int nonSelectedRows[] = new int[nonSelectedRowCount];
            for (int i = 0, j = 0; i < rowCount; i++) {
                if (!this.isRowSelected(i)) {
                    nonSelectedRows[j] = i;
                    j++;
                }
            }
            this.clearSelection();
            int nsr;
            for (int i = 0; i < nonSelectedRowCount - 1; i++) {
                nsr = nonSelectedRows[i];
                this.addRowSelectionInterval(nsr, nsr);
            }
            nsr = nonSelectedRows[nonSelectedRowCount - 1];
            this.addRowSelectionInterval(nsr, nsr);
        }
        this.getSelectionModel().setValueIsAdjusting(false);
    }


    /**
     * Sums the stored sizes of the selected rows, in bytes.
     */
    public long getSelectedFileSize() {
        return getSumOfFileSizeInBytes(true);
    }

    /**
     * Returns the document entries of selected rows, skipping rows with fewer than one page. View
     * rows are turned into model rows with getActualRowAt, because the table is sorted.
     */
    public List<DocumentEntry> getSelectedRowObjectsAsDocumentEntrys() {
        int selectedRowCount = getSelectedRowCount();
        if (selectedRowCount == 0) {
            return Collections.emptyList();
        } else {
            List<DocumentEntry> documentEntryList = new ArrayList<>(selectedRowCount);
            int selectedRowModel;
            FileTableRowObject rowObject;

            for (int selectedRowView : getSelectedRows()) {
                selectedRowModel = TableModelWrapperUtils.getActualRowAt(getModel(), selectedRowView);
                rowObject = tableRowObjectList.get(selectedRowModel);
                if (rowObject.numPages >= 1) {
                    documentEntryList.add(rowObject.documentEntry);
                }
            }
            return documentEntryList;
        }
    }

    public List<File> getSelectedFiles() {
        int selectedRowCount = getSelectedRowCount();
        if (selectedRowCount == 0) {
            return Collections.emptyList();
        } else {
            List<File> fileList = new ArrayList<>(selectedRowCount);
            int selectedRowModel;
            for (int selectedRowView : getSelectedRows()) {
                selectedRowModel = TableModelWrapperUtils.getActualRowAt(getModel(), selectedRowView);
                fileList.add(tableRowObjectList.get(selectedRowModel).file);
            }
            return fileList;
        }
    }

    /**
     * Handles events from the viewer and from the current update worker; worker events drive
     * clearing, progress, resort, selection restore and the status bar.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e) {
        final Object source = e.getSource();
        final String propertyName = e.getPropertyName();
        final Object newValue = e.getNewValue();

        // When the viewer reports a loaded page in mailbox mode, the names of rows flagged read
        // are queued for the writer thread and the unread count is refreshed.
        if (source.equals(EvaArchiv.fileTableViewer) && propertyName.equals("PAGE_LOADED") && useAsMailbox) {
            Set<String> isReadSet = new TreeSet<>();
            for (FileTableRowObject rowObject : tableRowObjectList) {
                if (rowObject.isRead) {
                    isReadSet.add(rowObject.file.getName());
                }
            }
            isReadFileSetBlockingDeque.offer(new IsReadFileSetObject(currentDir.getAbsolutePath(), isReadSet));
            statusPanel.setStatusString(getRowCount(), getNumOfUnreadObjects());
            this.repaint();
        }

        // Worker events always carry a non-null value ("" or a number), so null values are
        // skipped.
        if (newValue == null) {
            return;
        }

        // Events from a cancelled, replaced worker fail this check and are ignored.
        if (!source.equals(fileTableUpdateThread)) {
            return;
        }

        if (propertyName.equals("clear")) {
            if (!tableRowObjectList.isEmpty()) {
                lastSelectedRow = -1;
                lastFileMetaDataWasLoaded = null;
                tableRowObjectList.clear();
                tableModel.fireTableDataChanged();
            }
            return;
        }
        if (propertyName.equals("start")) {
            statusPanel.progressBar.setIndeterminate(true);
            statusPanel.progressBar.setString("Postkorb wird durchsucht...");
            return;
        }

        // Row count is read before "done" resorts; resort reorders rows without changing their
        // count.
        final int rowCount = getRowCount();
        int progress = 0;

        // "progress" is SwingWorker's own property filled by setProgress; any other worker
        // property, such as SwingWorker's "state", falls through with progress 0 and only
        // refreshes the status.
        if (propertyName.equals("progress")) {
            progress = (Integer) newValue;

        } else if (propertyName.equals("done")) {
            // Resorts once after all rows for this pass have been inserted, because auto-resort is
            // off.
            Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            resort();
            Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

            int newSelectedRow = -1;
            // A file set by the drop copy wins: its model row is turned into the view row and
            // selected, then the request is cleared.
            if (nextSelectedFile != null) {
                for (FileTableRowObject rowObject : tableRowObjectList) {
                    if (Objects.equals(rowObject.file, nextSelectedFile)) {
                        newSelectedRow = TableModelWrapperUtils.getRowAt(getModel(), rowObject.row);
                        break;
                    }
                }
                nextSelectedFile = null;

            } else if (getSelectedRow() == -1 && lastSelectedRow > -1 && rowCount > 0) {
                if (rowCount == 1) {
                    newSelectedRow = 0;
                } else {
                    // Keeps the previous view position, stepping back one when it is now past the
                    // end; for example lastSelectedRow 5 with 5 rows left selects row 4, while
                    // lastSelectedRow 3 stays 3.
                    newSelectedRow = lastSelectedRow < rowCount ? lastSelectedRow : lastSelectedRow - 1;
                }

            } else if (getSelectedRow() == -1 && rowCount == 1 && lastSelectedRow == -1) {
                // A folder that shows a single row and had no earlier selection gets that row
                // selected.
                newSelectedRow = 0;
            }

            if (newSelectedRow > -1 && newSelectedRow < rowCount) {
                // The adjusting bracket makes the selection handler run once, showing the document
                // and loading metadata.
                getSelectionModel().setValueIsAdjusting(true);
                this.setRowSelectionInterval(newSelectedRow, newSelectedRow);
                this.scrollRectToVisible(this.getCellRect(newSelectedRow, 0, true));
                getSelectionModel().setValueIsAdjusting(false);
            }

            // Next and previous file actions only make sense when there are rows.
            EvaArchiv.nextFileAction.setEnabled(rowCount > 0);
            EvaArchiv.previousFileAction.setEnabled(rowCount > 0);

            // After each reload the current read flags are queued again, so names of files that
            // disappeared drop out of the persisted file.
            if (useAsMailbox) {
                Set<String> isReadSet = new TreeSet<>();
                for (FileTableRowObject rowObject : tableRowObjectList) {
                    if (rowObject.isRead) {
                        isReadSet.add(rowObject.file.getName());
                    }
                }
                isReadFileSetBlockingDeque.offer(new IsReadFileSetObject(currentDir.getAbsolutePath(), isReadSet));
                statusPanel.setStatusString(getRowCount(), getNumOfUnreadObjects());
                this.repaint();
            }
        }

        // Every worker event that gets this far leaves a determinate bar with the latest progress
        // and refreshed counts.
        statusPanel.progressBar.setIndeterminate(false);
        statusPanel.progressBar.setValue(progress);
        statusPanel.setStatusString(rowCount, getNumOfUnreadObjects());

        if (rowCount > 0) {
            // Tooltip lists total pages and total size; for example 3 pages give " Seiten: 3  -  "
            // followed by the formatted size.
            int numPages = getNumOfPages(false);
            StringBuilder toolTipString = new StringBuilder("");
            if (numPages > 0) {
                toolTipString.append(" Seite");
                if (numPages > 1) {
                    toolTipString.append("n");
                }
                toolTipString.append(": ").append(numPages);
            }
            toolTipString.append("  -  ").append(Misc.longBytesToString(getSumOfFileSizeInBytes(false))).append(" ");
            statusPanel.progressBar.setToolTipText(toolTipString.toString());
        } else {
            statusPanel.progressBar.setToolTipText(null);
        }
    }

    /**
     * Bottom status bar with a folder icon and a progress bar whose text shows the folder state or
     * file counts; a right-click opens the folder menu.
     */
    public class StatusPanel extends JPanel {

        public StatusPanel() {
            super();

            iconLabel = new JLabel(mailFolderInboxIcon);

            progressBar = new JProgressBar();
            progressBar.setStringPainted(true);
            progressBar.setOpaque(true);
            progressBar.setIndeterminate(false);

            setLayout(new BorderLayout());
            setBorder(BorderFactory.createLoweredBevelBorder());

            this.add(iconLabel, BorderLayout.LINE_START);
            this.add(progressBar, BorderLayout.CENTER);

            MouseListener mouseListener = new StatusPanelMouseListener();
            this.addMouseListener(mouseListener);
            progressBar.addMouseListener(mouseListener);
        }

        /**
         * Attached to both the panel and its progress bar, so the popup also opens over the bar.
         */
        private class StatusPanelMouseListener extends MouseAdapter {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(final MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showFileTablePopup(e);
                }
            }
        }

        /**
         * Checks in order: missing folder or none set (red), unreadable (red), no files (orange),
         * else the count. Example: 3 files with 2 unread in mailbox mode give "  Dateien: 3  -
         * Ungelesen: 2" and the new-mail icon.
         */
        public void setStatusString(int total, int unread) {
            StringBuilder statusString = new StringBuilder(" ");
            // The base icon shows whether subfolders are included; in mailbox mode with unread
            // files it is replaced below.
            iconLabel.setIcon(handleSubDirs ? mailFolderSubDirIcon : mailFolderInboxIcon);
            if (currentDir == null || !currentDir.exists()) {
                statusString.append("Der Postkorb ist nicht vorhanden");
                progressBar.setBackground(Color.RED);
            } else if (!currentDir.canRead()) {
                progressBar.setBackground(Color.RED);
                statusString.append("Kein Lesezugriff auf den Postkorb");
            } else if (total == 0) {
                progressBar.setBackground(Color.ORANGE);
                statusString.append("Keine archivierbaren Dateien im Postkorb");
            } else {
                progressBar.setBackground(null);
                statusString.append(" Datei");
                if (total > 1) {
                    statusString.append("en");
                }
                statusString.append(": ").append(total);
                if (useAsMailbox) {
                    if (unread > 0) {
                        iconLabel.setIcon(mailUnreadNewIcon);
                    }
                    statusString.append("  -  Ungelesen: ").append(unread);
                }
            }
            progressBar.setString(statusString.toString());
        }

        public JProgressBar progressBar;
        private final JLabel iconLabel;
    }

    /**
     * Removes the current folder from the folder list: deletes its preference nodes, removes it
     * from the recent-folders list, refreshes the panel and switches to the first remaining entry.
     */
    public class RemovePostboxAction extends AbstractAction {

        public RemovePostboxAction() {
            putValue(NAME, "Postkorb aus der Liste entfernen");
            putValue(SHORT_DESCRIPTION, "Diesen Postkorb aus der Liste entfernen");
            putValue(MNEMONIC_KEY, KeyEvent.VK_P);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "list-remove"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            if (handleSubDirs) {
                try {
                    Preferences.userRoot().node(HSD_NODE + currentDir.getAbsolutePath().replace("/", "\\")).removeNode();
                } catch (BackingStoreException ex) {
                    Constants.LOGGER.log(Level.WARNING, "", ex.getLocalizedMessage());
                }
            }
            if (useAsMailbox) {
                try {
                    Preferences.userRoot().node(UAM_NODE + currentDir.getAbsolutePath().replace("/", "\\")).removeNode();
                } catch (BackingStoreException ex) {
                    Constants.LOGGER.log(Level.WARNING, "", ex.getLocalizedMessage());
                }
            }

            Globals.importDirMRU.remove(currentDir.getAbsolutePath());
            EvaArchiv.postboxPanel.updateList();
            // changeDir goes to the new first entry of the recent list.
            changeDir(Globals.importDirMRU.getFirst());
        }
    }

    /**
     * Opens the current folder in the system file manager through Desktop; failures are logged and
     * shown in an error dialog.
     */
    public class OpenWithExplorerAction extends AbstractAction {

        public OpenWithExplorerAction() {
            putValue(NAME, "Öffnen in Explorer");
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, 10);
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-open-folder"));
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            try {
                Desktop.getDesktop().open(currentDir);
            } catch (UnsupportedOperationException | IOException e) {
                Constants.LOGGER.warning(e.toString());
                SimpleDialog.show(Globals.evaArchiv, "Öffnen in Explorer",
                        "<html>Der Postkorb konnte nicht geöffnet werden.</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
        }
    }

    /**
     * Built anew each time the folder popup opens, so its enabled and selected states reflect the
     * current flags. It is disabled while subfolders are included, keeping the two modes
     * exclusive.
     */
    public class ToggleUseMailboxFunctionAction extends AbstractAction {

        public ToggleUseMailboxFunctionAction() {
            if (handleSubDirs || currentDir == null || !currentDir.exists()) {
                setEnabled(false);
            }
            putValue(NAME, "Benachrichtigungsfunktion");
            putValue(SHORT_DESCRIPTION, "Benachrichtigungsfunktion " + (useAsMailbox ? "ausschalten" : "einschalten"));
            putValue(MNEMONIC_KEY, KeyEvent.VK_B);
            putValue(SELECTED_KEY, useAsMailbox);
            putValue(SMALL_ICON, mailUnreadNewIcon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // node() creates the preference node, which is how the flag is stored; removeNode
            // deletes it when switching off.
            useAsMailbox = !useAsMailbox;
            if (useAsMailbox) {
                Preferences.userRoot().node(UAM_NODE + currentDir.getAbsolutePath().replace("/", "\\"));
            } else {
                try {
                    Preferences.userRoot().node(UAM_NODE + currentDir.getAbsolutePath().replace("/", "\\")).removeNode();
                } catch (BackingStoreException ex) {
                    Constants.LOGGER.log(Level.WARNING, "", ex.getLocalizedMessage());
                }
            }

            // Turning mailbox mode on starts a writer thread if none is alive; turning it off
            // leaves a running thread blocked.
            if (useAsMailbox && (setIsReadFileThread == null || !setIsReadFileThread.isAlive())) {
                setIsReadFileThread = new SetIsReadFileThread();
                setIsReadFileThread.start();
            }

            // Requests a rescan so unread styling and counts match the new mode.
            messageQueue.offer("update");
            statusPanel.setStatusString(getRowCount(), getNumOfUnreadObjects());
            FileTable.this.repaint();
        }
    }

    /**
     * Toggles scanning of subfolders for the current folder; disabled while mailbox mode is on and
     * refused for a root folder.
     */
    public class ToggleHandleSubDirFunctionAction extends AbstractAction {

        public ToggleHandleSubDirFunctionAction() {
            if (useAsMailbox || currentDir == null || !currentDir.exists()) {
                setEnabled(false);
            }
            putValue(NAME, "Unterverzeichnisse einbeziehen");
            putValue(SHORT_DESCRIPTION, "Unterverzeichnisse einbeziehen " + (handleSubDirs ? "ausschalten" : "einschalten"));
            putValue(MNEMONIC_KEY, KeyEvent.VK_U);
            putValue(SELECTED_KEY, handleSubDirs);
            putValue(SMALL_ICON, mailFolderSubDirIcon);
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // not allowed in a root directory
            if (currentDir.getParentFile() == null) {
                // A root folder has no parent, so the option is refused there with an information
                // dialog.
                SimpleDialog.show(statusPanel, "Postkorb - Unterverzeichnisse einbeziehen",
                        "In einem Wurzelverzeichnis kann diese Funktion nicht verwendet werden.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }

            // The flag is stored as the existence of a preference node, like the mailbox flag.
            handleSubDirs = !handleSubDirs;
            if (handleSubDirs) {
                Preferences.userRoot().node(HSD_NODE + currentDir.getAbsolutePath().replace("/", "\\"));
            } else {
                try {
                    Preferences.userRoot().node(HSD_NODE + currentDir.getAbsolutePath().replace("/", "\\")).removeNode();
                } catch (BackingStoreException ex) {
                    Constants.LOGGER.log(Level.WARNING, "", ex.getLocalizedMessage());
                }
            }

            messageQueue.offer("update");
            statusPanel.setStatusString(getRowCount(), getNumOfUnreadObjects());
            FileTable.this.repaint();
        }
    }

    /**
     * Popup action that marks every selected row as read.
     */
    public class MarkReadAction extends AbstractActions.AbstractMarkReadAction {
        @Override
        public void actionPerformed(ActionEvent evt) {
            markSelectedRowObjects(true);
        }
    }

    /**
     * Popup action that marks every selected row as unread.
     */
    public class MarkUnreadAction extends AbstractActions.AbstractMarkUnreadAction {
        @Override
        public void actionPerformed(ActionEvent evt) {
            markSelectedRowObjects(false);
        }
    }

    /**
     * Loads metadata only for names that FileUtil accepts as carrying metadata, and remembers the
     * file so the selection handler does not load the same file again; a rejected name clears that
     * memory.
     */
    private void loadMetadataFromFilename(File file) {
        if (file != null) {
            if (FileUtil.isFileNameWithMetadata(file)) {
                EvaArchiv.archivePanel.loadMetadataFromFilename(file);
                lastFileMetaDataWasLoaded = file;
            } else {
                lastFileMetaDataWasLoaded = null;
            }
        }
    }

    /**
     * The empty-list check covers a selection left behind after the rows were cleared, where
     * converting indexes would fail.
     */
    private List<FileTableRowObject> getSelectedRowObjects() {
        int selectedRowCount = getSelectedRowCount();
        if (selectedRowCount == 0 || tableRowObjectList.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<FileTableRowObject> rowObjectList = new ArrayList<>(selectedRowCount);
            int selectedRowModel;
            for (int selectedRowView : getSelectedRows()) {
                selectedRowModel = TableModelWrapperUtils.getActualRowAt(getModel(), selectedRowView);
                rowObjectList.add(tableRowObjectList.get(selectedRowModel));
            }
            return rowObjectList;
        }
    }

    /**
     * Sets the flag on selected rows, then queues the names of all read rows for the writer. Only
     * file names are stored, not paths, so equal names in different subfolders share one flag.
     */
    private void markSelectedRowObjects(boolean asRead) {
        for (FileTableRowObject rowObject : getSelectedRowObjects()) {
            if (rowObject.isRead != asRead) {
                rowObject.isRead = asRead;
            }
        }

        Set<String> isReadSet = new TreeSet<>();
        for (FileTableRowObject rowObject : tableRowObjectList) {
            if (rowObject.isRead) {
                isReadSet.add(rowObject.file.getName());
            }
        }

        isReadFileSetBlockingDeque.offer(new IsReadFileSetObject(currentDir.getAbsolutePath(), isReadSet));
        statusPanel.setStatusString(getRowCount(), getNumOfUnreadObjects());
        FileTable.this.repaint();
    }

    /**
     * Counts rows not flagged read; in non-mailbox folders rows are loaded unread, so this equals
     * the row count there.
     */
    private int getNumOfUnreadObjects() {
        int num = 0;
        for (FileTableRowObject rowObject : tableRowObjectList) {
            if (!rowObject.isRead) {
                num++;
            }
        }
        return num;
    }

    /**
     * With onlySelected, each model row is mapped to its view row via the row field before asking
     * the selection model.
     */
    private long getSumOfFileSizeInBytes(boolean onlySelected) {
        long sum = 0;
        for (FileTableRowObject rowObject : tableRowObjectList) {
            if (onlySelected && !isRowSelected(TableModelWrapperUtils.getRowAt(getModel(), rowObject.row))) {
                continue;
            }
            sum += rowObject.fileSize;
        }
        return sum;
    }

    /**
     * Same selection filter as the size sum; rows whose pages could not be counted add 0.
     */
    private int getNumOfPages(boolean onlySelected) {
        int num = 0;
        for (FileTableRowObject rowObject : tableRowObjectList) {
            if (onlySelected && !isRowSelected(TableModelWrapperUtils.getRowAt(getModel(), rowObject.row))) {
                continue;
            }
            num += rowObject.numPages;
        }
        return num;
    }

    /**
     * Folder popup; the toggle actions sit in check-box items so their SELECTED_KEY shows the
     * current state.
     */
    private void showFileTablePopup(MouseEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem title = new JMenuItem("Postkorb - Eigenschaften");
        title.setEnabled(false);
        popupMenu.add(title);
        popupMenu.add(new JSeparator());

        popupMenu.add(new JCheckBoxMenuItem(new ToggleUseMailboxFunctionAction()));
        popupMenu.add(new JCheckBoxMenuItem(new ToggleHandleSubDirFunctionAction()));
        popupMenu.add(new JSeparator());

        popupMenu.add(new JCheckBoxMenuItem(new RemovePostboxAction()));

        if (EvaArchiv.desktopOpenIsSupported) {
            popupMenu.add(new JSeparator());

            popupMenu.add(new JCheckBoxMenuItem(new OpenWithExplorerAction()));
        }

        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Mark items appear only in mailbox mode and only where they change something: a selection
     * with both read and unread rows shows both, an all-unread selection shows only "mark read".
     */
    private void showFilePopup(MouseEvent e) {
        boolean showMarkReadItem = false;
        boolean showMarkUnreadItem = false;

        if (useAsMailbox) {
            List<FileTableRowObject> rowObjectList = getSelectedRowObjects();
            for (FileTableRowObject rowObject : rowObjectList) {
                if (!showMarkReadItem && !rowObject.isRead) {
                    showMarkReadItem = true;
                }
                if (!showMarkUnreadItem && rowObject.isRead) {
                    showMarkUnreadItem = true;
                }
            }
        }

        JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem title = new JMenuItem("Postkorb - Dateiaktionen");
        title.setEnabled(false);
        popupMenu.add(title);
        popupMenu.add(new JSeparator());

        if (showMarkReadItem) {
            popupMenu.add(new MarkReadAction());
        }
        if (showMarkUnreadItem) {
            popupMenu.add(new MarkUnreadAction());
        }
        if (showMarkReadItem || showMarkUnreadItem) {
            popupMenu.add(new JSeparator());
        }

        popupMenu.add(EvaArchiv.deleteFilesAction);

        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }


    /**
     * Snapshot handed to the writer thread: the folder path and the names flagged read at the time
     * it was made.
     */
    private class IsReadFileSetObject {

        public String dir;
        public Set<String> isReadFileSet;

        public IsReadFileSetObject(String dir, Set<String> isReadFileSet) {
            this.dir = dir;
            this.isReadFileSet = isReadFileSet;
        }
    }


    /**
     * Background writer that persists read flags. It blocks on the deque, writes the newest
     * snapshot to a temporary file, then replaces the read-flag file, and ends when interrupted.
     */
    private class SetIsReadFileThread extends Thread {
        public SetIsReadFileThread() {
        }

        @Override
        public void run() {
            final String simpleThreadName = this.getClass().getSimpleName();

            this.setName(simpleThreadName);
            Constants.LOGGER.fine(simpleThreadName + " - " + this.getState());
            try {
                while (!this.isInterrupted()) {
                    Constants.LOGGER.log(Level.FINE, simpleThreadName, "Warten auf Dateiliste...");
                    // takeLast blocks until a snapshot arrives; clearing afterwards discards older
                    // snapshots queued meanwhile, so only the latest state is written.
                    IsReadFileSetObject isReadFileSetObject = isReadFileSetBlockingDeque.takeLast();
                    isReadFileSetBlockingDeque.clear(); // remove all file sets before last

                    // Output starts as a copy of the snapshot, so names not in the snapshot are
                    // dropped from the file.
                    Set<String> isReadFileSetOut = new TreeSet<>();
                    isReadFileSetOut.addAll(isReadFileSetObject.isReadFileSet);

                    final File uamf = new File(isReadFileSetObject.dir + "/" + IS_READ_FILE_NAME);

                    Constants.LOGGER.log(Level.FINE, simpleThreadName, new Object[]{"Bearbeite Dateiliste", uamf.getAbsolutePath()});

                    if (uamf.exists()) {
                        FileReader fr = null;
                        BufferedReader br = null;
                        try {
                            fr = new FileReader(uamf);
                            br = new BufferedReader(fr);

                            Constants.LOGGER.log(Level.FINE, simpleThreadName, new Object[]{"Lese Datei", uamf.getAbsolutePath()});

                            String line;
                            while ((line = br.readLine()) != null) {
                                // Lines naming files that no longer exist in the folder are
                                // skipped.
                                if (!new File(isReadFileSetObject.dir + "/" + line).exists()) {
                                    continue;
                                }

                                if (isReadFileSetObject.isReadFileSet.contains(line)) {
                                    Constants.LOGGER.log(Level.FINE, simpleThreadName, new Object[]{"Setze", line, "auf Dateiliste"});
                                    isReadFileSetOut.add(line);
                                }
                            }
                        } catch (IOException e) {
                            Constants.LOGGER.log(Level.SEVERE, simpleThreadName, e.getLocalizedMessage());
                        } finally {
                            if (br != null) {
                                try {
                                    br.close();
                                } catch (IOException ex) {
                                }
                            }
                            if (fr != null) {
                                try {
                                    fr.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }

                    // Writes to a .tmp file first, then deletes the old file and renames the
                    // temporary one over it.
                    File uamftmp = new File(isReadFileSetObject.dir + "/" + IS_READ_FILE_NAME + ".tmp");
                    FileWriter fw = null;
                    BufferedWriter bw = null;

                    try {
                        fw = new FileWriter(uamftmp);
                        bw = new BufferedWriter(fw);

                        Constants.LOGGER.log(Level.FINE, simpleThreadName, new Object[]{"Schreibe Datei", uamftmp.getAbsolutePath()});

                        for (String s : isReadFileSetOut) {
                            bw.write(s);
                            bw.newLine();
                        }
                    } catch (IOException e) {
                        Constants.LOGGER.log(Level.SEVERE, simpleThreadName, e.getLocalizedMessage());
                    } finally {
                        if (bw != null) {
                            try {
                                bw.close();
                            } catch (IOException ex) {
                            }
                        }
                        if (fw != null) {
                            try {
                                fw.close();
                            } catch (IOException ex) {
                            }
                        }

                        // Runs in finally, so the delete and rename also happen after a failed
                        // write.
                        uamf.delete();
                        Constants.LOGGER.log(Level.FINE, simpleThreadName, new Object[]{"Umbenenne Datei", uamftmp.getAbsolutePath(),
                                "in", uamf.getAbsolutePath()});
                        uamftmp.renameTo(uamf);
                    }
                }
            } catch (InterruptedException ie) {
                // An interrupt, for example from changeDir(null), ends the blocking take and the
                // thread.
                Constants.LOGGER.log(Level.FINE, simpleThreadName, ie.getLocalizedMessage());
            } finally {
                Constants.LOGGER.log(Level.FINE, simpleThreadName, "TERMINATING");
            }
        }
    }


    /**
     * SwingWorker that loads one folder and keeps rescanning it, publishing row objects that
     * process applies on the event thread. Row object field addChangeRemove is 0 for add, 1 for
     * change and 2 for remove.
     */
    private class FileTableUpdateThread extends SwingWorker<Void, FileTableRowObject> {
        private final String simpleThreadName;
        /**
         * Shadows the outer currentDir, so this worker keeps scanning the folder it was created
         * for.
         */
        private final File currentDir;

        public FileTableUpdateThread(File dir) {
            super();
            this.simpleThreadName = this.getClass().getSimpleName();
            this.currentDir = dir;
            Constants.LOGGER.log(Level.ALL, simpleThreadName + " " + this.getState());
        }

        @Override
        protected Void doInBackground() throws Exception {
            Constants.LOGGER.log(Level.ALL, simpleThreadName + " " + this.getState());

            // The first full load returns the initial wait in seconds.
            int delay = updateTableChangeDir();

            while (!isCancelled()) {
                Constants.LOGGER.log(Level.ALL, simpleThreadName + " wait for message " + delay + "s");
                // poll returns null on timeout, which is turned into the "timeout" message for a
                // quiet periodic check.
                String msg = messageQueue.poll(delay, TimeUnit.SECONDS);
                if (msg == null) {
                    msg = "timeout";
                }

                if (msg.equals("pause")) {
                    Constants.LOGGER.log(Level.ALL, simpleThreadName + " - Pause");
                    // A pause only lengthens the wait; the next message or timeout resumes normal
                    // rescans.
                    delay = 100_000;
                    continue;
                }

                Constants.LOGGER.log(Level.ALL, simpleThreadName + " - " + msg);
                // updateTable returns the next wait based on the current file count.
                delay = updateTable(msg);
            }
            return null;
        }

        @Override
        protected void process(List<FileTableRowObject> rowObjects) {
            if (isCancelled()) {
                return;
            }

            // A batch larger than 10 gets a wait cursor for its duration.
            if (rowObjects.size() > 10) {
                Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            }
            getSelectionModel().setValueIsAdjusting(true);

            for (FileTableRowObject rowObject : rowObjects) {
                if (isCancelled()) {
                    break;
                }

                int row = rowObject.row;
                int acr = rowObject.addChangeRemove;

                int size = getRowCount();
                // Change and remove need an existing row; an index outside the table is logged and
                // skipped.
                if (acr != 0 && (row >= size || row < 0)) {
                    Constants.LOGGER.log(Level.FINE, "Tabellenzeile nicht vorhanden", row);
                    continue;
                }

                if (acr == 0) { // add
                    // New rows are appended at the end and get their index as row; sorting is left
                    // to the resort on "done".
                    row = size;
                    rowObject.row = row;
                    tableRowObjectList.add(rowObject);
                    tableModel.fireTableRowsInserted(row, row);
                } else if (acr == 1) { // change
                    tableRowObjectList.set(row, rowObject);
                    tableModel.fireTableRowsUpdated(row, row);
                } else { // remove
                    // After removing, each later row's index drops by one, keeping row equal to
                    // the list index.
                    tableRowObjectList.remove(row);
                    for (Iterator<FileTableRowObject> rit = tableRowObjectList.listIterator(row); rit.hasNext(); ) {
                        rit.next().row--;
                    }
                    tableModel.fireTableRowsDeleted(row, row);
                }
            }

            if (rowObjects.size() > 10) {
                Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
            getSelectionModel().setValueIsAdjusting(false);
        }

        /**
         * Calls get() so an exception from doInBackground is logged; cancellation is expected on
         * folder change and is ignored.
         */
        @Override
        protected void done() {
            Constants.LOGGER.log(Level.ALL, simpleThreadName + " " + this.getState());
            getSelectionModel().setValueIsAdjusting(false);
            try {
                get();
            } catch (CancellationException e) {
                // ignore this exception
            } catch (InterruptedException e) {
                Constants.LOGGER.fine(simpleThreadName + " - " + e.getLocalizedMessage());
            } catch (ExecutionException e) {
                Constants.LOGGER.severe(simpleThreadName + " - " + e.getLocalizedMessage());
            }
        }

        /**
         * Size and modification time per absolute path from the last scan, used to detect changed
         * files.
         */
        private final HashMap<String, Long> hashFileLength = new HashMap<>();
        private final HashMap<String, Long> hashFileLastModified = new HashMap<>();


        /**
         * Reads the read-flag file line by line and keeps names of files that can still be read in
         * the folder; a missing file gives an empty set.
         */
        private Set<String> getIsReadFileSet() {
            final File uamf = new File(this.currentDir.getAbsolutePath() + "/" + IS_READ_FILE_NAME);
            if (!uamf.exists()) {
                return Collections.emptySet();
            }

            Set<String> isReadSet = new TreeSet<>();

            FileReader fr = null;
            BufferedReader br = null;

            try {
                fr = new FileReader(uamf);
                br = new BufferedReader(fr);

                String line;
                File f;
                while ((line = br.readLine()) != null) {
                    f = new File(currentDir.getAbsolutePath() + "/" + line);
                    if (f.canRead()) {
                        isReadSet.add(line);
                    }
                }
            } catch (IOException e) {
                Constants.LOGGER.severe(e.getLocalizedMessage());
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                    }
                }
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ex) {
                    }
                }
            }

            return isReadSet;
        }


        /**
         * Collects supported, non-empty, non-hidden files from the folder, and from all subfolders
         * when subfolder handling is on, using a stack for a depth-first walk.
         */
        private File[] getFileList() {
            long before = System.currentTimeMillis();

            final List<File> fileList = new LinkedList<>();
            final Stack<File> subDirs = new Stack<>();

            // Starting with only the folder itself, subfolders are pushed only when subfolder
            // handling is on.
            subDirs.push(this.currentDir);

            while (!subDirs.isEmpty()) {
                File nextDir = subDirs.pop();
                if (nextDir == null) {
                    continue;
                }

                File[] nextFiles = getFilesInDir(nextDir.toPath());

                // leere EvaArchiv-Posteingangsordner mit einem Alter von > 10 Tage löschen
                if (FileTable.this.handleSubDirs && nextFiles.length < 1 && nextDir.getAbsolutePath().contains("POSTKORB")
                        && nextDir.getParentFile() != null && nextDir.lastModified() < System.currentTimeMillis() - 864000000L) {
                    // With subfolder handling on, an empty folder whose path contains "POSTKORB",
                    // which has a parent and was last modified more than 864000000 ms (10 days)
                    // ago, is deleted and skipped.
                    Constants.LOGGER.info(simpleThreadName + " - Das Postkorb-Unterverzeichnis "
                            + nextDir.getAbsolutePath() + " ist leer, älter als 10 Tage und wird gelöscht");
                    if (!nextDir.delete()) {
                        Constants.LOGGER.info(simpleThreadName + " - Das Postkorb-Unterverzeichnis "
                                + nextDir.getAbsolutePath() + " konnte nicht gelöscht werden");
                    }
                    continue;
                }

                for (File file : nextFiles) {
                    if (file == null) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        if (FileTable.this.handleSubDirs) {
                            subDirs.push(file);
                        }
                    } else if (file.length() > 0) {
                        // A file is listed only with a non-empty extension that, upper-cased, is
                        // among the ImageIO reader suffixes, and whose absolute path is not
                        // hidden.
                        String fileExtension = FileUtil.getFileExtension(file).toUpperCase();
                        if (!fileExtension.isEmpty() && !FileTable.this.hiddenFileList.contains(file.getAbsolutePath())
                                && Globals.imageIOReaderFileSuffixes.contains(fileExtension)) {
                            fileList.add(file);
                        }
                    }
                }
            }

            Constants.LOGGER.log(Level.ALL, "Das Listen des Postkorbs dauerte " + (System.currentTimeMillis() - before) + " ms");
            // Order follows the directory stream and stack, not names; the table sorts after
            // loading.
            return fileList.toArray(File[]::new);
        }


        /**
         * Lists one folder's entries; on an error the entries read so far are returned and the
         * error is logged.
         */
        private File[] getFilesInDir(Path dir) {
            List<File> fileList = new LinkedList<>();

            try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                for (Path path : stream) {
                    fileList.add(path.toFile());
                }
            } catch (IOException | UnsupportedOperationException e) {
                Constants.LOGGER.warning(e.getLocalizedMessage());
            }
            return fileList.toArray(File[]::new);
        }


        /**
         * Full load for a new folder: clears the table and hash maps, publishes an add for every
         * file with its page count and read flag, then fires "done".
         */
        private int updateTableChangeDir() {
            firePropertyChange("start", null, "");
            firePropertyChange("clear", null, "");

            hashFileLength.clear();
            hashFileLastModified.clear();

            final File[] fList = getFileList();

            int fListLen = fList.length;
            if (fListLen > 0) {
                int i = 0;
                int progress = 0;
                // Read flags are only loaded in mailbox mode; otherwise every row starts unread.
                Set<String> isReadFileSet = Collections.emptySet();

                if (FileTable.this.useAsMailbox) {
                    isReadFileSet = getIsReadFileSet();
                }

                for (File f : fList) {
                    if (isCancelled()) {
                        return 0;
                    }

                    final String fName = f.getAbsolutePath();
                    final Long fLen = f.length();
                    final Long fLastMod = f.lastModified();

                    hashFileLength.put(fName, fLen);
                    hashFileLastModified.put(fName, fLastMod);

                    publish(new FileTableRowObject(0, 0, f, FileUtil.getFileWithoutExtension(f), FileUtil.getFileExtension(f), fLen, fLastMod,
                            getNumPages(f, fName), isReadFileSet.contains(f.getName())));

                    // Progress uses the index before incrementing, so 4 files report 0, 25, 50 and
                    // 75; "done" follows.
                    progress = i++ * 100 / fListLen;
                    setProgress(progress);
                }
            }

            firePropertyChange("done", null, "");
            // Returns the wait for the next poll in seconds.
            return getTimerDelay(fListLen);
        }


        /**
         * Rescan for "update" or "timeout": detects changes, then publishes adds, changes and
         * removes. "update" always shows the busy bar, "timeout" only when something changed.
         */
        private int updateTable(String msg) {
            if (msg.equals("update")) {
                firePropertyChange("start", null, "");
            }

            boolean update = false;

            File[] fList = getFileList();
            int fListLen = fList.length;
            // Quick check: same count and every file known with the same modification time means
            // no change.
            if (fListLen == getRowCount()) {
                for (File f : fList) {
                    if (isCancelled()) {
                        return 0;
                    }

                    String fileName = f.getAbsolutePath();

                    // A file not in the maps or with a different modification time marks the table
                    // for update.
                    if (!hashFileLength.containsKey(fileName) || hashFileLastModified.get(fileName) != f.lastModified()) {
                        update = true;
                        break;
                    }
                }
            } else {
                update = true;
            }

            // No change: an explicit update still ends with "done" to restore the bar, a timeout
            // stays silent.
            if (!update) {
                if (msg.equals("update")) {
                    firePropertyChange("done", null, "");
                }
                return getTimerDelay(fListLen);
            }

            // Shows the busy bar only now, so quiet periodic checks do not flash the status bar.
            if (msg.equals("timeout")) {
                firePropertyChange("start", null, "");
            }

            // An empty folder clears the table and the maps instead of publishing removes.
            if (fListLen < 1) {
                firePropertyChange("clear", null, "");
                hashFileLength.clear();
                hashFileLastModified.clear();
                firePropertyChange("done", null, "");
                return getTimerDelay(fListLen);
            }

            // tableList mirrors the model order of the current rows, so its indexes are model
            // indexes for change and remove.
            LinkedList<File> tableList = new LinkedList<>();
            Set<String> isReadFileSet = new TreeSet<>();
            for (FileTableRowObject rowObject : tableRowObjectList) {
                tableList.add(rowObject.file);
                if (rowObject.isRead) {
                    isReadFileSet.add(rowObject.file.getName());
                }
            }

            // Fixed progress steps, 50 before adds and changes and 75 before removes.
            setProgress(50);

            for (File f : fList) {
                if (isCancelled()) {
                    return 0;
                }

                String fName = f.getAbsolutePath();
                Long fLen = f.length();
                Long fLastMod = f.lastModified();

                // New files are published unread and appended to tableList, matching their append
                // at the end in process.
                if (!tableList.contains(f)) {
                    hashFileLength.put(fName, fLen);
                    hashFileLastModified.put(fName, fLastMod);
                    tableList.add(f);
                    publish(new FileTableRowObject(0, 0, f, FileUtil.getFileWithoutExtension(f), FileUtil.getFileExtension(f),
                            fLen, fLastMod, getNumPages(f, fName), false));

                } else if (!Objects.equals(hashFileLength.get(fName), fLen) || !Objects.equals(hashFileLastModified.get(fName), fLastMod)) {
                    // Changed size or modification time republishes the row at its model index,
                    // keeping its read flag.
                    hashFileLength.put(fName, fLen);
                    hashFileLastModified.put(fName, fLastMod);
                    publish(new FileTableRowObject(tableList.indexOf(f), 1, f, FileUtil.getFileWithoutExtension(f), FileUtil.getFileExtension(f),
                            fLen, fLastMod, getNumPages(f, fName), isReadFileSet.contains(f.getName())));
                }
            }

            setProgress(75);

            List<File> fileList = Arrays.asList(fList);
            Iterator<File> it;
            File f;
            String fName;
            // Walks from the end so indexes stay valid: with rows A, B, C, D where B and D are
            // gone, it publishes remove 3 then remove 1, and removing D first leaves B at index 1.
            int i = tableList.size() - 1;
            for (it = tableList.descendingIterator(); it.hasNext(); i--) {
                if (isCancelled()) {
                    return 0;
                }

                // Stops if the index runs below zero.
                if (i < 0) {
                    break;
                }
                f = it.next();
                if (!fileList.contains(f)) {
                    fName = f.getAbsolutePath();
                    hashFileLength.remove(fName);
                    hashFileLastModified.remove(fName);
                    publish(new FileTableRowObject(i, 2, f, null, null, null, null, null, false));
                    it.remove();
                }
            }

            firePropertyChange("done", null, "");
            return getTimerDelay(fListLen);
        }

        /**
         * Wait in seconds by file count: under 10 gives 2, 10 to 348 gives (150 + n) / 50, for
         * example 100 files give 5, and 349 or more give 10.
         */
        private int getTimerDelay(int fListLen) {
            final int delay;
            if (fListLen < 10) {
                delay = 2;
            } else if (fListLen < 349) {
                delay = (150 + fListLen) / 50;
            } else {
                delay = 10;
            }
            return delay;
        }

        /**
         * Counts pages with a library picked by extension; any failure is logged and gives the
         * count reached so far, which is 0 except in the image branch.
         */
        private Integer getNumPages(File file, String fileName) {
            Integer numPages = 0;

            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                // available() below 1 is taken as an empty file, giving 0 pages.
                int numBytes = bis.available();
                if (numBytes < 1) {
                    Constants.LOGGER.warning(simpleThreadName + " - Leere Datei: " + fileName);
                    return numPages;
                }

                String fileExtension = FileUtil.getFileExtension(fileName);

                // Branches use contains, so an extension such as DOCX or XLSX takes the DOC or XLS
                // branch.
                if (fileExtension.contains("PDF")) {
                    // PDF -> PDFBOX
                    try (PDDocument pdfDocument = Loader.loadPDF(new RandomAccessReadBuffer(bis))) {
                        return pdfDocument.getNumberOfPages();
                    }

                } else if (fileExtension.contains("DOC") || fileExtension.contains("RTF")
                        || fileExtension.contains("HTM") || fileExtension.contains("MHT")) {
                    // DOC, RTF, HTM, MHT -> ASPOSEWORDS
                    return new Document(bis).getPageCount();

                } else if (fileExtension.contains("EML") || fileExtension.contains("MSG")) {
                    // EML, MSG -> ASPOSEEMAIL -> MHT
                    MailMessage mailMessage = MailMessage.load(bis);
                    // Mail files are saved as MHTML into memory and loaded as an MHTML document to
                    // count pages.
                    ByteArrayOutputStream emlStream = new ByteArrayOutputStream();

                    mailMessage.save(emlStream, SaveOptions.getDefaultMhtml());
                    mailMessage.dispose();

                    LoadOptions loadOptions = new LoadOptions();
                    loadOptions.setLoadFormat(LoadFormat.MHTML);

                    return new Document(new ByteArrayInputStream(emlStream.toByteArray()), loadOptions).getPageCount();

                } else if (fileExtension.contains("DCM")) {
                    // DCM -> ASPOSEIMAGING
                    try (RandomAccessFile raf = new RandomAccessFile(file, "r");
                         DicomImage dicomImage = (DicomImage) Image.load(raf)) {
                        // DICOM files are opened again through a RandomAccessFile rather than the
                        // buffered stream.
                        return dicomImage.getPageCount();
                    }

                } else if (fileExtension.contains("XLS")) {
                    // XLS -> ASPOSECELLS
                    Workbook workbook = new Workbook(bis);
                    // Rendering each sheet with all columns on one page width makes the count
                    // depend on rows only.
                    ImageOrPrintOptions imgOptions = new ImageOrPrintOptions();
                    imgOptions.setAllColumnsInOnePagePerSheet(true);
                    return new WorkbookRender(workbook, imgOptions).getPageCount();

                } else if (fileExtension.contains("MP4")) {
                    // MP4 -> 1 Seite
                    String contentType = Files.probeContentType(file.toPath());
                    // A video counts as one page when its content type is message, video or
                    // application; an unknown type becomes "unknown" and gives 0.
                    if (contentType == null) {
                        contentType = "unknown";
                    }

                    if (contentType.startsWith("message/") || contentType.startsWith("video/") || contentType.startsWith("application/")) {
                        return 1;
                    } else {
                        Constants.LOGGER.warning(simpleThreadName + " - Dateikennung " + contentType
                                + " wird nicht unterstützt: " + fileName);
                        return numPages;
                    }

                } else {
                    // ImageIO
                    try (ImageInputStream iis = ImageIO.createImageInputStream(bis)) {
                        // Other files go through ImageIO; with no stream or no reader the file
                        // counts 0 pages.
                        if (iis == null) { // unsupported file
                            Constants.LOGGER.warning(simpleThreadName + " - Kein Imagereader für die Datei " + fileName);
                            return numPages;
                        }

                        Iterator<ImageReader> imageReaders = ImageIO.getImageReaders(iis);
                        if (!imageReaders.hasNext()) { // unsupported file
                            Constants.LOGGER.warning(simpleThreadName + " - Kein Imagereader für die Datei " + fileName);
                            return numPages;
                        }

                        ImageReader imageReader = imageReaders.next();

                        try {
                            imageReader.setInput(iis, false, true);

                            if (!isCancelled()) {
                                // Aborts the current image read when the worker is cancelled.
                                imageReader.addIIOReadProgressListener(new Misc.IIOReadProgressAdapter() {
                                    @Override
                                    public void imageStarted(ImageReader source, int imageIndex) {
                                        if (isCancelled()) {
                                            source.abort();
                                        }
                                    }
                                });

                                // getNumImages(false) may return -1 when the count is unknown
                                // without scanning; then up to 999 images are tried.
                                int np = imageReader.getNumImages(false);
                                if (np == -1) {
                                    np = 999;
                                }

                                // Each index whose size can be read adds a page; the first index
                                // that fails or has zero width or height ends the count.
                                for (int i = 0; i < np && !isCancelled(); i++) {
                                    try {
                                        if (imageReader.getWidth(i) < 1 || imageReader.getHeight(i) < 1) {
                                            return numPages;
                                        }
                                    } catch (IOException | IndexOutOfBoundsException ioe) {
                                        return numPages;
                                    }
                                    numPages++;
                                }
                            }
                        } finally {
                            // the reader is not closed automatically by the ImageInputStream
                            imageReader.removeAllIIOReadProgressListeners();
                            // Disposes the reader in every case, after removing the progress
                            // listener.
                            imageReader.dispose();
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is logged at info level and gives 0 pages.
                Constants.LOGGER.info(simpleThreadName + " - " + e.toString());
            } catch (IOException e) {
                Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
            } catch (RuntimeException e) {
                Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
            } catch (Exception e) {
                Constants.LOGGER.warning(simpleThreadName + " - " + e.toString());
            }

            // Reached after logged failures and by the image branch when the loop ends.
            return numPages;
        }
    }


    /**
     * When an update event covers a selected model row, the viewer reloads the whole selection, so
     * a changed file is shown again.
     */
    private class FileTableModelListener implements TableModelListener {
        @Override
        public void tableChanged(TableModelEvent e) {
            if (e.getType() == TableModelEvent.UPDATE && FileTable.this.getSelectedRowCount() > 0) {
                int selectedRowModel;
                for (int selectedRowView : FileTable.this.getSelectedRows()) {
                    selectedRowModel = TableModelWrapperUtils.getActualRowAt(FileTable.this.getModel(), selectedRowView);
                    if (e.getFirstRow() <= selectedRowModel && selectedRowModel <= e.getLastRow()) {
                        EvaArchiv.fileTableViewer.showDocument(getSelectedRowObjects());
                        break;
                    }
                }
            }
        }
    }


    /**
     * Reacts once per finished selection change: remembers the view row, shows the selected rows,
     * enables delete, fires "SELECTED_FILE" and may load metadata.
     */
    private class FileTableSelectionHandler implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            if (e.getValueIsAdjusting()) {
                return;
            }

            if (getSelectedRow() > -1) {
                // lastSelectedRow is a view index, used by propertyChange to restore a position
                // after rows disappear.
                lastSelectedRow = getSelectedRow();
            }

            List<FileTableRowObject> list = getSelectedRowObjects();
            EvaArchiv.fileTableViewer.showDocument(list);
            EvaArchiv.deleteFilesAction.setEnabled(!list.isEmpty());
            // Both values are null, and Component only suppresses events for equal non-null
            // values, so listeners always get it.
            FileTable.this.firePropertyChange("SELECTED_FILE", null, null);

            if (EvaArchiv.archiveMode && !EvaArchiv.imageImportMode && list.size() == 1) {
                File file = list.get(0).file;
                // Reloads metadata for a single selection unless the same file name with the same
                // modification time was loaded last.
                if (file != null && (lastFileMetaDataWasLoaded == null || !Objects.equals(lastFileMetaDataWasLoaded.getName(), file.getName())
                        || lastFileMetaDataWasLoaded.lastModified() != file.lastModified())) {
                    loadMetadataFromFilename(file);
                }
            }
        }
    }


    /**
     * Table model over tableRowObjectList with JIDE cell and header styles; values feed sorting,
     * while styles supply display text for pages, size and date.
     */
    private class FileTableModel extends AbstractTableModel implements StyleModel, ColumnIdentifierTableModel, HeaderStyleModel {
        public FileTableModel() {
            // Outside Windows the header gets white background and light gray partial line
            // borders; everywhere it gets padding of 5 left and 15 right.
            if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
                headerCellStyle.setBackground(Color.WHITE);
                headerCellStyle.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createCompoundBorder(
                                new PartialLineBorder(Color.LIGHT_GRAY, 1, 4),
                                new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)
                        ),
                        BorderFactory.createEmptyBorder(0, 5, 0, 15)));
            } else {
                headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
            }
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public int getRowCount() {
            return tableRowObjectList.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Typed classes let pages, size and date sort numerically rather than as text.
            return switch (columnIndex) {
                case 2 -> Integer.class;
                case 3, 4 -> Long.class;
                default -> String.class;
            };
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
            // Pages and size headers are right-aligned to match their cells.
            if (columnIndex == 2 || columnIndex == 3) {
                headerCellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            }
            return headerCellStyle;
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        @Override
        public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
            // One CellStyle object serves every cell, so each call resets all properties before
            // setting this cell's.
            cellStyle.setText(null);
            cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            cellStyle.setToolTipText(null);
            cellStyle.setBackground(null);
            cellStyle.setForeground(null);
            cellStyle.setSelectionBackground(null);
            cellStyle.setSelectionForeground(null);
            cellStyle.setFont(null);
            FileTableRowObject ro = tableRowObjectList.get(rowIndex);
            if (ro != null) {
                switch (columnIndex) {
                    case 2 -> {
                        cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                        // Display text for pages, size and date; name and type show their plain
                        // values.
                        cellStyle.setText(ro.numPages.toString());
                    }
                    case 3 -> {
                        cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
                        cellStyle.setText(Misc.longBytesToString(ro.fileSize));
                    }
                    case 4 -> {
                        date.setTime(ro.fileLastModified);
                        cellStyle.setText(dateFormatShort.format(date) + " " + timeFormatShort.format(date));
                    }
                }

                toolTipText.setLength(0);
                toolTipText.append("<html><table border='0' cellspacing='2' cellpadding='0'>");
                toolTipText.append("<tr><td>Pfad: </td><td>").append(ro.file.getParent()).append("</td></tr></table></html>");
                cellStyle.setToolTipText(toolTipText.toString());

                // In mailbox mode unread rows appear bold and dark red, also when selected.
                if (useAsMailbox && !ro.isRead) {
                    // ungelesen, hervorgehoben darstellen
                    cellStyle.setFont(boldFont);
                    cellStyle.setForeground(colorRedDarker);
                    cellStyle.setSelectionForeground(colorRedDarker);
                }
            }
            return cellStyle;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Returns raw values, numbers for pages, size and time, which the sort compares.
            FileTableRowObject ro = tableRowObjectList.get(rowIndex);
            if (ro != null) {
                switch (columnIndex) {
                    case 0 -> {
                        return ro.fileNameWithoutExtension;
                    }
                    case 1 -> {
                        return ro.fileExtension;
                    }
                    case 2 -> {
                        return ro.numPages;
                    }
                    case 3 -> {
                        return ro.fileSize;
                    }
                    case 4 -> {
                        return ro.fileLastModified;
                    }
                }
            }
            return null;
        }

        /**
         * Column order fixes the meaning of indexes 0 to 4 in every switch of this model.
         */
        private final String[] columnNames = new String[]{"Name", "Typ", "Seiten", "Größe", "Geändert"};
        private final ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[]{new ColumnIdentifier(columnNames[0]),
                new ColumnIdentifier(columnNames[1]), new ColumnIdentifier(columnNames[2]), new ColumnIdentifier(columnNames[3]),
                new ColumnIdentifier(columnNames[4])};

        private final CellStyle cellStyle = new CellStyle();
        private final CellStyle headerCellStyle = new CellStyle();

        /**
         * Reused Date and formatters avoid allocations per cell; they assume calls on the event
         * thread only.
         */
        private final Date date = new Date();
        private final DateFormat dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMAN);
        private final DateFormat timeFormatShort = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.GERMAN);
        private final StringBuilder toolTipText = new StringBuilder(200);

        private final Font boldFont = FileTable.this.getFont().deriveFont(Font.BOLD);
        private final Color colorRedDarker = Color.RED.darker();
    }


    /**
     * Status icons: folder inbox, unread new mail and subfolder search.
     */
    private final ImageIcon mailFolderInboxIcon = Icons.getSmallImageIcon("actions", "mail-mark-unread");
    private final ImageIcon mailUnreadNewIcon = Icons.getSmallImageIcon("actions", "mail-mark-unread-new");
    private final ImageIcon mailFolderSubDirIcon = Icons.getSmallImageIcon("actions", "edit-find-mail");

    /**
     * Base node paths for the per-folder flags; the folder path is appended to form the node name.
     */
    private static final String HSD_NODE = "/de/dalredor/evaarchiv/importfolder/handlesubdirs/";
    private static final String UAM_NODE = "/de/dalredor/evaarchiv/importfolder/useasmailbox/";
    /**
     * Name of the read-flag file kept in each mailbox folder, built around Globals.EIO.
     */
    private final String IS_READ_FILE_NAME = "seen." + Globals.EIO + ".txt";

    /**
     * Volatile because the update worker reads these flags on its own thread.
     */
    private volatile boolean handleSubDirs;
    private volatile boolean useAsMailbox;

    public StatusPanel statusPanel;

    /**
     * View index of the last selection, -1 when none; reset whenever the rows are cleared.
     */
    private int lastSelectedRow = -1;
    /**
     * File to select after the next "done", set by the drop copy and cleared once used.
     */
    private File nextSelectedFile;
    /**
     * Last file whose name metadata was loaded, used to skip reloading it.
     */
    private File lastFileMetaDataWasLoaded;

    private final BlockingDeque<IsReadFileSetObject> isReadFileSetBlockingDeque;
    private SetIsReadFileThread setIsReadFileThread;

    private FileTableUpdateThread fileTableUpdateThread;

    /**
     * Messages to the update worker: "update" for an immediate rescan and "pause" for a long wait.
     */
    public BlockingQueue<String> messageQueue;

    private File currentDir;

    private final FileTableModel tableModel;
    private final CopyOnWriteArrayList<String> hiddenFileList;
    /**
     * A LinkedList, so get by index walks the list.
     */
    private final LinkedList<FileTableRowObject> tableRowObjectList;
}
