/*
 * A modal dialog for merging several senders into one target sender. The caller's senders are
 * filtered into a private map keyed by database index. Two tables hold ID and name rows: the left
 * lists candidates and the right lists the senders to merge. The move actions shift rows between
 * the tables and re-sort them by name, while the chooser picks the target and pulls it out of
 * whichever table held it. The merge action asks for confirmation, sends the joined IDs and the
 * target ID as a backend command in a SwingWorker, and then tidies the tables or shows an error
 * depending on the MergeResult returned.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Listens to the selection of both tables to enable or disable buttons, and to key presses on
 * tables and scroll panes for jump-to-name search.
 */
public class SenderMergeDialog extends JDialog implements ListSelectionListener, KeyListener {

    private final Action actionChooseMergeIntoAction = new ChooseMergeIntoAction();
    private final Action actionMoveMerge = new MoveMergeAction();
    private final Action actionMoveReset = new MoveResetAction();
    private final Action actionMerge = new MergeAction();
    private final Action actionClose = new CloseAction();

    private final JLabel lbMergeIntoSender = new JLabel("<html>Zu<u>s</u>ammenführen in:</html>");
    private final JTextField tfMergeInto = new JTextField();
    private final JButton btChooseMergeInto = new JButton(actionChooseMergeIntoAction);
    private final JLabel lbSenders = new JLabel("Absender");
    /**
     * Rows start as String cells from getRow, but sort writes Integer IDs back into column 0, so
     * every reader of the ID column goes through toString() to accept either form.
     */
    private final DefaultTableModel tbmSenders = new DefaultTableModel(new String[]{"ID", "Name"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable tbSenders = new JTable(tbmSenders);
    private final JScrollPane spSenders = new JScrollPane(tbSenders);
    private final JButton btMoveMerge = new JButton(actionMoveMerge);
    private final JButton btMoveReset = new JButton(actionMoveReset);
    private final JLabel lbMergeInto = new JLabel("Absender zusammenführen");
    private final DefaultTableModel tbmMerge = new DefaultTableModel(new String[]{"ID", "Name"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable tbMerge = new JTable(tbmMerge);
    private final JScrollPane spMerge = new JScrollPane(tbMerge);
    private final JPanel plButtons = new JPanel();
    private final JButton btMerge = new JButton(actionMerge);
    private final JButton btClose = new JButton(actionClose);

    /**
     * Only non-deleted, non-killed senders with a positive index are kept here. Every row ID in
     * all three tables is looked up in this map, so sort and the move actions rely on each shown
     * ID being present.
     */
    private final HashMap<Integer, Sender> senders = new HashMap<>();
    /**
     * The current merge target, or null while none is chosen. It is held out of both tables while
     * it is the target.
     */
    private Sender chosenSender;
    /**
     * True when the current target was taken from the left table. ChooseMergeIntoAction uses it to
     * put a replaced target back into the table it came from.
     */
    private boolean isChosenSenderOld;

    /**
     * The dialog is modal and made visible at the end, so the constructor returns only after the
     * dialog has been closed.
     */
    public SenderMergeDialog(JDialog parent, Map<Integer, Sender> senders) {
        super(parent, true);
        senders.values().stream().filter(sender -> !sender.isDeleted() && !sender.isKilled() && sender.getDBIndex() > 0).forEach(sender -> this.senders.put(sender.getDBIndex(), sender));
        setTitle("Absender zusammenführen");
        setIconImage(Icons.getSmallImageIcon("actions", "merge").getImage());
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        initComponents();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Builds the layout. Row 0 holds the target label, field and chooser button. Row 1 holds the
     * table captions. Rows 3 and 4 hold the two tables, with the move buttons in column 1 between
     * them. Row 5 holds the Merge and Close panel.
     */
    private void initComponents() {
        lbSenders.setIcon(Icons.getSmallImageIcon("apps", "office-address-book"));
        lbMergeInto.setIcon(Icons.getSmallImageIcon("apps", "office-address-book"));
        // Fixes the ID column of both tables to one scaled width, so only the name column takes
        // extra space.
        for (TableColumnModel tableColumnModel : new TableColumnModel[]{tbSenders.getColumnModel(), tbMerge.getColumnModel()}) {
            TableColumn tableColumn = tableColumnModel.getColumn(0);
            tableColumn.setMinWidth(size(40));
            tableColumn.setPreferredWidth(size(40));
            tableColumn.setMaxWidth(size(40));
        }
        spSenders.setPreferredSize(new Dimension(size(250), size(350)));
        spMerge.setPreferredSize(spSenders.getPreferredSize());
        plButtons.setLayout(new BoxLayout(plButtons, BoxLayout.X_AXIS));
        plButtons.add(btMerge);
        plButtons.add(Box.createHorizontalStrut(size(5)));
        plButtons.add(btClose);

        setLayout(new GridBagLayout());
        GridBagConstraints gbc;
        gbc = Misc.createGBC(0, 0, 3, new Insets(size(12), 0, size(15), size(5)));
        gbc.anchor = GridBagConstraints.LINE_END;
        add(lbMergeIntoSender, gbc);
        add(tfMergeInto, Misc.createGBC(3, 0, GridBagConstraints.RELATIVE, new Insets(size(12), 0, size(15), size(4))));
        add(btChooseMergeInto, Misc.createGBC(4, 0, 1, new Insets(size(12), 0, size(15), size(8))));
        gbc = Misc.createGBC(0, 1, 1, new Insets(0, size(8), size(5), 0));
        gbc.anchor = GridBagConstraints.LINE_START;
        add(lbSenders, gbc);
        gbc = Misc.createGBC(3, 1, 1, new Insets(0, 0, size(5), size(8)));
        gbc.anchor = GridBagConstraints.LINE_START;
        add(lbMergeInto, gbc);
        gbc = Misc.createGBC(0, 3, 1, new Insets(0, size(8), size(22), size(20)));
        gbc.gridheight = 2;
        add(spSenders, gbc);
        gbc = Misc.createGBC(3, 3, 2, new Insets(0, 0, size(22), size(8)));
        gbc.gridheight = 2;
        add(spMerge, gbc);
        gbc = Misc.createGBC(1, 3, 1, new Insets(size(20), 0, size(15), size(20)));
        gbc.weightx = 1;
        add(btMoveMerge, gbc);
        gbc = Misc.createGBC(1, 4, 1, new Insets(0, 0, size(8), size(20)));
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.PAGE_START;
        add(btMoveReset, gbc);
        gbc = Misc.createGBC(0, 5, 5, new Insets(0, 0, size(8), size(8)));
        gbc.anchor = GridBagConstraints.LINE_END;
        add(plButtons, gbc);

        pack();
        Misc.unifyComponentSize(new JComponent[]{btMerge, btClose});

        // Attached to every component, so Escape closes the dialog wherever focus is.
        KeyAdapter escapeListener = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    dispose();
                }
            }
        };
        // A press on anything other than a move button clears the selection of each table that was
        // not pressed. The move buttons are excluded so that the selection they act on survives
        // the click.
        MouseAdapter clearTableSelection = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                Object source = e.getSource();
                if (!source.equals(btMoveMerge) && !source.equals(btMoveReset)) {
                    if (!source.equals(tbSenders)) {
                        tbSenders.clearSelection();
                    }
                    if (!source.equals(tbMerge)) {
                        tbMerge.clearSelection();
                    }
                }
            }
        };
        // Only components that exist at this point receive the two listeners, so this runs after
        // every add call.
        Misc.getAllComponentsRecursively(this).forEach(component -> {
            component.addKeyListener(escapeListener);
            component.addMouseListener(clearTableSelection);
        });
        tbSenders.setDefaultRenderer(Object.class, new SenderTableCellRenderer());
        tbMerge.setDefaultRenderer(Object.class, new SenderTableCellRenderer());
        tbSenders.setRowHeight(size(20));
        tbMerge.setRowHeight(size(20));
        spSenders.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
        spMerge.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1));
        // Each selection change recomputes button states in valueChanged.
        tbSenders.getSelectionModel().addListSelectionListener(this);
        tbMerge.getSelectionModel().addListSelectionListener(this);
        // Tables and their scroll panes both feed keyPressed, which maps a scroll pane to its
        // table.
        tbSenders.addKeyListener(this);
        tbMerge.addKeyListener(this);
        spSenders.addKeyListener(this);
        spMerge.addKeyListener(this);

        // Fills the left table from the filtered map, then sorts it with an empty selection list,
        // leaving no row selected.
        senders.values().forEach(sender -> tbmSenders.addRow(getRow(sender)));
        sort(tbSenders, new ArrayList<>());

        tbSenders.getTableHeader().setReorderingAllowed(false);
        tbMerge.getTableHeader().setReorderingAllowed(false);

        // These controls take no keyboard focus, so focus stays in the tables for type-to-find.
        tfMergeInto.setFocusable(false);
        btChooseMergeInto.setFocusable(false);
        btMoveMerge.setFocusable(false);
        btMoveReset.setFocusable(false);

        // Every action button starts disabled until valueChanged finds a selection or a complete
        // merge setup.
        btMoveMerge.setEnabled(false);
        btMoveReset.setEnabled(false);
        btMerge.setEnabled(false);

        tbSenders.requestFocusInWindow();
    }

    /**
     * Scales a pixel size by the global font percentage and truncates the result. For example, at
     * 125 percent size(40) is 50, and at 110 percent size(5) is 5.5, truncated to 5.
     */
    private static int size(int px) {
        return (int) ((double) px * Globals.fontSizeInPercent / 100.);
    }

    /**
     * Re-sorts a table by name in place. It resolves each row's ID to its Sender through the map,
     * sorts with String.compareTo (case-sensitive, so "A", "a", "b" come out in that order), and
     * overwrites the rows without changing their count. It then reselects the rows whose IDs were
     * passed in, so the selection follows the senders rather than the old row positions. An empty
     * list leaves nothing selected.
     */
    private void sort(JTable table, ArrayList<Sender> selectedSenders) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        // IDs are captured before any row is rewritten, because the selection is restored by ID
        // after the rows move.
        ArrayList<Integer> selectedIDs = new ArrayList<>(selectedSenders.stream().map(sender -> sender.getDBIndex()).collect(Collectors.toList()));
        ArrayList<Sender> tableEntries = new ArrayList<>(model.getRowCount());
        for (int row = 0; row < model.getDataVector().size(); row++) {
            tableEntries.add(senders.get(Integer.valueOf(model.getValueAt(row, 0).toString())));
        }
        Collections.sort(tableEntries, (sender1, sender2) -> sender1.getName().compareTo(sender2.getName()));
        for (int row = 0; row < tableEntries.size(); row++) {
            Sender sender = tableEntries.get(row);
            model.setValueAt(sender.getDBIndex(), row, 0);
            model.setValueAt(sender.getName(), row, 1);
        }
        // Fired once after all rows are rewritten, and before the selection is rebuilt.
        model.fireTableDataChanged();
        table.clearSelection();
        for (int row = 0; row < table.getRowCount(); row++) {
            if (selectedIDs.contains(Integer.valueOf(table.getValueAt(row, 0).toString()))) {
                table.getSelectionModel().addSelectionInterval(row, row);
            }
        }
    }

    /**
     * Produces the two-column row: the database index as a decimal string, then the name.
     */
    private String[] getRow(Sender sender) {
        return new String[]{Integer.toString(sender.getDBIndex()), sender.getName()};
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        btMoveMerge.setEnabled(tbSenders.getSelectedRow() != -1);
        btMoveReset.setEnabled(tbMerge.getSelectedRow() != -1);
        btMerge.setEnabled(tbmMerge.getRowCount() > 0 && !tfMergeInto.getText().isEmpty());
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
        Object source = e.getSource();
        // Key events from other components, such as buttons, are ignored here.
        if (!(source instanceof JTable || source instanceof JScrollPane) || e.isAltDown()) {
            return;
        }
        JTable table;
        if (source instanceof JTable) {
            table = (JTable) source;
        } else {
            if (source.equals(spSenders)) {
                table = tbSenders;
            } else if (source.equals(spMerge)) {
                table = tbMerge;
            } else {
                return;
            }
        }
        String input = Character.toString(e.getKeyChar());
        for (int row = 0; row < table.getRowCount(); row++) {
            if (table.getValueAt(row, 1).toString().startsWith(input)) {
                // For the two main tables, a match clears the selection in both, so only one table
                // shows a selection afterwards. The chooser's table, which also uses this
                // listener, clears only its own selection.
                if (table.equals(tbSenders) || table.equals(tbMerge)) {
                    tbSenders.clearSelection();
                    tbMerge.clearSelection();
                } else {
                    table.clearSelection();
                }
                // Scrolls the matched row into view before selecting it, and stops at the first
                // match.
                table.scrollRectToVisible(table.getCellRect(row, 1, true));
                table.getSelectionModel().addSelectionInterval(row, row);
                return;
            }
        }
        for (int row = 0; row < table.getRowCount(); row++) {
            input = input.toLowerCase();
            if (table.getValueAt(row, 1).toString().toLowerCase().startsWith(input)) {
                if (table.equals(tbSenders) || table.equals(tbMerge)) {
                    tbSenders.clearSelection();
                    tbMerge.clearSelection();
                } else {
                    table.clearSelection();
                }
                table.scrollRectToVisible(table.getCellRect(row, 1, true));
                table.getSelectionModel().addSelectionInterval(row, row);
                return;
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Opens the chooser and makes the picked sender the merge target.
     */
    private class ChooseMergeIntoAction extends AbstractAction {

        public ChooseMergeIntoAction() {
            putValue(Action.SHORT_DESCRIPTION, "Sender auswählen, in den zusammengeführt wird");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-find-user"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The chooser is modal, so this blocks until it closes. An ID of -1 means it was
            // cancelled or closed without choosing.
            ChooseSenderDialog chooseSenderDialog = new ChooseSenderDialog();
            if (chooseSenderDialog.getSelectedID() == -1) {
                return;
            }
            // A previous target goes back into the table it came from, and that table's current
            // selection is preserved through the re-sort.
            if (chosenSender != null) {
                JTable table = isChosenSenderOld ? tbSenders : tbMerge;
                int[] selectedRows = table.getSelectedRows();
                ArrayList<Sender> selectedSenders = new ArrayList<>(selectedRows.length);
                for (int selectedRow : selectedRows) {
                    selectedSenders.add(senders.get(Integer.valueOf(table.getValueAt(selectedRow, 0).toString())));
                }
                DefaultTableModel model = isChosenSenderOld ? tbmSenders : tbmMerge;
                model.addRow(getRow(chosenSender));
                sort(table, selectedSenders);
            }
            chosenSender = senders.get(chooseSenderDialog.getSelectedID());
            // Shown as ID, two spaces, then name, for example "17  Müller". MergeAction recovers
            // the ID by splitting on the first space, which gives "17".
            tfMergeInto.setText(chosenSender.getDBIndex() + "  " + chosenSender.getName());
            isChosenSenderOld = false;
            // Removes the new target from whichever table holds it and records which one that was,
            // so it cannot also appear in the merge list.
            for (int row = 0; row < tbmSenders.getRowCount(); row++) {
                if (tbmSenders.getValueAt(row, 0).toString().equals(Integer.toString(chosenSender.getDBIndex()))) {
                    isChosenSenderOld = true;
                    tbmSenders.removeRow(row);
                    break;
                }
            }
            if (!isChosenSenderOld) {
                for (int row = 0; row < tbmMerge.getRowCount(); row++) {
                    if (tbmMerge.getValueAt(row, 0).toString().equals(Integer.toString(chosenSender.getDBIndex()))) {
                        tbmMerge.removeRow(row);
                        break;
                    }
                }
            }
            // Recomputes button states, since the target field has changed.
            valueChanged(null);
        }

    }

    /**
     * Moves the selected left-table senders into the merge table.
     */
    private class MoveMergeAction extends AbstractAction {

        public MoveMergeAction() {
            putValue(Action.SHORT_DESCRIPTION, "<html>Sender zum Zusammenführen markieren<br>Alt + E</html>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(Action.SMALL_ICON, Icons.getImageIcon("22", "actions", "go-next"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The work runs as a later event on the event dispatch thread.
            SwingUtilities.invokeLater(() -> {
                int[] selectedRows = tbSenders.getSelectedRows();
                // Selected senders are collected before any row is removed, because each removal
                // shifts the indices of the rows below it.
                ArrayList<Sender> selectedSenders = new ArrayList<>(selectedRows.length);
                for (int i = 0; i < selectedRows.length; i++) {
                    selectedSenders.add(senders.get(Integer.valueOf(tbSenders.getValueAt(selectedRows[i], 0).toString())));
                }
                // The merge table is cleared first, so after sorting only the newly moved senders
                // are selected there.
                tbMerge.clearSelection();
                for (Sender sender : selectedSenders) {
                    for (int row = 0; row < tbmSenders.getRowCount(); row++) {
                        if (tbmSenders.getValueAt(row, 0).toString().equals(Integer.toString(sender.getDBIndex()))) {
                            tbmSenders.removeRow(row);
                            break;
                        }
                    }
                    tbmMerge.addRow(getRow(sender));
                }
                tbSenders.clearSelection();
                sort(tbMerge, selectedSenders);
                tbMerge.requestFocusInWindow();
            });
        }

    }

    /**
     * Moves the selected merge-table senders back to the left table, mirroring MoveMergeAction.
     */
    private class MoveResetAction extends AbstractAction {

        public MoveResetAction() {
            putValue(Action.SHORT_DESCRIPTION, "<html>Sender nicht zusammenführen<br>Alt + W</html>");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_W);
            putValue(Action.SMALL_ICON, Icons.getImageIcon("22", "actions", "go-previous"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            SwingUtilities.invokeLater(() -> {
                int[] selectedRows = tbMerge.getSelectedRows();
                ArrayList<Sender> selectedSenders = new ArrayList<>(selectedRows.length);
                for (int i = 0; i < selectedRows.length; i++) {
                    selectedSenders.add(senders.get(Integer.valueOf(tbMerge.getValueAt(selectedRows[i], 0).toString())));
                }
                for (Sender sender : selectedSenders) {
                    for (int row = 0; row < tbmMerge.getRowCount(); row++) {
                        if (tbmMerge.getValueAt(row, 0).toString().equals(Integer.toString(sender.getDBIndex()))) {
                            tbmMerge.removeRow(row);
                            break;
                        }
                    }
                    tbmSenders.addRow(getRow(sender));
                }
                tbMerge.clearSelection();
                sort(tbSenders, selectedSenders);
                tbSenders.requestFocusInWindow();
            });
        }

    }

    /**
     * Runs the merge after confirmation, then updates the dialog and the application based on the
     * outcome.
     */
    private class MergeAction extends AbstractAction {

        public MergeAction() {
            putValue(Action.NAME, "Zusammenführen");
            putValue(Action.SHORT_DESCRIPTION, "Sender zusammenführen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Z);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "merge"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int choice = SimpleDialog.show(SenderMergeDialog.this,
                    "Absender zusammenführen",
                    "<html>Möchten Sie die ausgewählten Absender <i>wirklich</i> zusammenführen?<br>"
                    + "Diese Aktion kann <b>nicht rückgängig</b> gemacht werden."
                    + "</html>",
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.YES_NO_OPTION,
                    null
            );
            // Any answer other than Yes, including closing the dialog, cancels the merge.
            if (choice != JOptionPane.YES_OPTION) {
                return;
            }
            // Computes the merge off the event thread and reports its outcome as a "RESULT"
            // property change carrying a MergeResult.
            SwingWorker swingWorker = new SwingWorker() {
                @Override
                protected Void doInBackground() {
                    firePropertyChange("PROGRESS", null, 1);
                    StringBuilder oldSenderIDs = new StringBuilder();
                    // Joins the merge-table IDs with commas. For rows 12 and 15 the loop gives
                    // "12,15," and the trailing comma is then removed.
                    for (int row = 0; row < tbmMerge.getRowCount(); row++) {
                        oldSenderIDs.append(tbmMerge.getValueAt(row, 0)).append(",");
                    }
                    if (oldSenderIDs.length() > 0) {
                        oldSenderIDs.deleteCharAt(oldSenderIDs.length() - 1);
                        String newSenderID = tfMergeInto.getText().split(" ", 2)[0];
                        Constants.LOGGER.log(Level.FINE, "Führe Absender zusammen: {" + oldSenderIDs + "} -> " + newSenderID + "...");
                        try {
                            // Sends an M command to the backend, for example W
                            // $$MergeSenders^ARCHIV06("12,15",17). A reply of "1" counts as
                            // success, and any other reply is treated as blocked.
                            String mergeResult = Globals.evaConnector.executeCommand("EVA", "W $$MergeSenders^ARCHIV06(\"" + oldSenderIDs + "\"," + newSenderID + ")");
                            if (mergeResult.equals("1")) {
                                firePropertyChange("RESULT", null, MergeResult.SUCCESS);
                                Constants.LOGGER.log(Level.FINE, "Absender zusammengeführt");
                            } else {
                                firePropertyChange("RESULT", null, MergeResult.BLOCKED);
                                Constants.LOGGER.log(Level.FINE, "Absender nicht zusammengeführt, da Global-Lock aktiv war");
                            }
                        } catch (MumpsExecuteException | RemoteException ex) {
                            Constants.LOGGER.log(Level.SEVERE, "Zusammenführung der Absender ist fehlgeschlagen: {" + oldSenderIDs + "} -> " + newSenderID, ex);
                            firePropertyChange("RESULT", null, MergeResult.FAILED);
                        }
                    } else {
                        // An empty merge list is reported as FAILED without contacting the
                        // backend.
                        firePropertyChange("RESULT", null, MergeResult.FAILED);
                    }
                    return null;
                }
            };
            // The progress dialog runs the worker. MergeResult.CANCELLED is passed to it, and the
            // switch below handles that value the same way as FAILED.
            ProgressDialog progressDialog = new ProgressDialog(swingWorker, SenderMergeDialog.this, null, false, MergeResult.CANCELLED, true, "Absender zusammenführen", "Angegebene Absender werden zusammengeführt", "<html>Alle angegebenen Absender werden im ausgewählten Absender<br>zusammengeführt und als <i>gelöscht</i> markiert.<br><br>Bitte warten Sie einen Moment, während die betroffenen<br>EVA-Archiv-Dokumente umgeschrieben werden.") {
                @Override
                public Object showDialog() {
                    // Keeps the progress window above other windows while it is shown.
                    setAlwaysOnTop(true);
                    return super.showDialog();
                }
            };

            // The value returned by showDialog is cast to MergeResult, so it must be one of the
            // four constants.
            switch ((MergeResult) progressDialog.showDialog()) {
                case SUCCESS:
                    // The target survives the merge and goes back into the senders table. The
                    // merged senders are dropped from both tables and are not returned. They are
                    // also removed from the senders map, so no table or picker shows them again.
                    tbmSenders.addRow(getRow(senders.get(Integer.valueOf(tfMergeInto.getText().split(" ", 2)[0]))));
                    // Re-sorts the left table with the returned target in it and clears its
                    // selection.
                    sort(tbSenders, new ArrayList<>());
                    tfMergeInto.setText("");
                    chosenSender = null;
                    // Iterates from the last row down, so removing a row never shifts a row that
                    // has not been visited yet.
                    for (int row = tbmMerge.getRowCount() - 1; row >= 0; row--) {
                        senders.remove(Integer.valueOf(tbmMerge.getValueAt(row, 0).toString()));
                        tbmMerge.removeRow(row);
                    }
                    btMerge.setEnabled(false);
                    // Reloads the global sender data and refreshes the views that list senders or
                    // documents. Outside archive mode the current patient's document list is
                    // reloaded unless search mode is on. In archive mode, unless image import mode
                    // is on, an "update" message is queued for the file table.
                    Globals.senderHashMap.reload(Globals.serverConnect);
                    if (EvaArchiv.archivePanel != null) {
                        EvaArchiv.archivePanel.updateSenderList();
                    }
                    if (!EvaArchiv.archiveMode) {
                        if (!EvaArchiv.documentSearchMode) {
                            EvaArchiv.documentTable.listDocumentPat(Globals.patient.uci + "^" + Globals.patient.nummer, null);
                        }
                    } else if (!EvaArchiv.imageImportMode) {
                        EvaArchiv.fileTable.messageQueue.offer("update");
                    }
                    break;
                // The tables are left as they were, so the same merge can be retried from this
                // dialog.
                case BLOCKED:
                    SimpleDialog.show(SenderMergeDialog.this,
                            "Absender konnten nicht zusammengeführt werden",
                            "<html>Die angegebenen Absender konnten <b>nicht zusammengeführt</b> werden,<br>"
                            + "da gerade ein <b>anderer Arbeitsplatz auf benötigte Ressourcen zugreift</b>."
                            + "<br><br>"
                            + "Bitte versuchen Sie es in einigen Augenblicken erneut."
                            + "</html>",
                            JOptionPane.WARNING_MESSAGE,
                            JOptionPane.DEFAULT_OPTION,
                            null
                    );
                    break;
                case FAILED:
                case CANCELLED:
                    SimpleDialog.show(SenderMergeDialog.this,
                            "Absender konnten nicht zusammengeführt werden",
                            "<html>Es ist ein <b>unerwarteter Fehler aufgetreten</b>, der zur Folge hat, dass<br>"
                            + "die <b>Absender möglicherweise nicht zusammengeführt</b> wurden."
                            + "<br><br>"
                            + "Bitte <b>starten Sie das EVA Archiv neu</b> und <b>vergewissern Sie sich," + "<br>dass die Absender zusammengeführt wurden.</b>",
                            JOptionPane.ERROR_MESSAGE,
                            JOptionPane.DEFAULT_OPTION,
                            null
                    );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Closes the dialog without merging.
     */
    private class CloseAction extends AbstractAction {

        public CloseAction() {
            putValue(Action.NAME, "Schließen");
            putValue(Action.SHORT_DESCRIPTION, "Zusammenführung abbrechen");
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_C);
            putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-close"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }

    }

    /**
     * Renders both columns with a tooltip showing "ID  name". The ID is right-aligned with small
     * scaled padding, and the name is left-aligned with a wider scaled left indent. The border is
     * set on every call because the renderer reuses one label for all cells.
     */
    private class SenderTableCellRenderer extends DefaultTableCellRenderer {

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean cellHasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, cellHasFocus, row, column);
            label.setToolTipText(table.getValueAt(row, 0) + "  " + table.getValueAt(row, 1));
            if (column == 0) {
                label.setHorizontalAlignment(RIGHT);
                label.setBorder(new EmptyBorder(0, SenderMergeDialog.size(2), 0, SenderMergeDialog.size(2)));
            } else {
                label.setHorizontalAlignment(LEFT);
                label.setBorder(new EmptyBorder(0, SenderMergeDialog.size(10), 0, 0));
            }
            return label;
        }

    }

    /**
     * A modal single-selection picker over every sender in the map, whichever table it sits in.
     * The constructor blocks until the picker closes, then getSelectedID gives the chosen ID or
     * -1.
     */
    private class ChooseSenderDialog extends JDialog {

        private final DefaultTableModel model = new DefaultTableModel(new String[]{"ID", "Name"}, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

        };

        private final JTable table = new JTable(model);
        private final JScrollPane scrollPane = new JScrollPane(table);
        private final JButton btChoose = new JButton("Auswählen", Icons.getSmallImageIcon("apps", "office-address-book"));
        private final JButton btCancel = new JButton("Abbrechen", Icons.getSmallImageIcon("actions", "dialog-cancel"));
        /**
         * Stays -1 unless Choose is pressed with a row selected.
         */
        private int selectedID = -1;

        public ChooseSenderDialog() {
            super(SenderMergeDialog.this, "Absender auswählen", true);
            initComponents();
            setIconImage(Icons.getSmallImageIcon("actions", "edit-find-user").getImage());
            setResizable(false);
            setLocationRelativeTo(SenderMergeDialog.this);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setVisible(true);
        }

        private void initComponents() {
            TableColumn tableColumn = table.getColumnModel().getColumn(0);
            tableColumn.setMinWidth(size(40));
            tableColumn.setPreferredWidth(size(40));
            tableColumn.setMaxWidth(size(40));
            // Height grows with the number of senders up to a cap. At 100 percent, 5 senders give
            // 6 * 20 + 8 = 128, while 20 senders give 428, which is capped at 350.
            scrollPane.setPreferredSize(new Dimension(size(250), Math.min((senders.size() + 1) * size(20) + 8, size(350))));
            senders.values().forEach(sender -> model.addRow(getRow(sender)));
            // Uses the outer sort, which resolves rows through the outer map, so every row here
            // must come from that map.
            sort(table, new ArrayList<>());
            setLayout(new GridBagLayout());
            add(scrollPane, Misc.createGBC(0, 0, 2, new Insets(size(8), size(8), size(22), size(8))));
            add(btChoose, Misc.createGBC(0, 1, 1, new Insets(0, size(8), size(8), 0)));
            GridBagConstraints gbc;
            gbc = Misc.createGBC(1, 1, 1, new Insets(0, size(8), size(8), size(8)));
            gbc.anchor = GridBagConstraints.LINE_END;
            add(btCancel, gbc);
            pack();
            KeyAdapter escapeListener = new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        dispose();
                    }
                }
            };
            Misc.getAllComponentsRecursively(this).forEach(component -> component.addKeyListener(escapeListener));
            table.setDefaultRenderer(Object.class, new SenderTableCellRenderer());
            table.setRowHeight(size(20));
            table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Choose is enabled only while a row is selected, so its handler always has a selected
            // row to read.
            table.getSelectionModel().addListSelectionListener((ListSelectionEvent e) -> {
                btChoose.setEnabled(table.getSelectedRow() != -1);
            });
            // Preselects the current target in a later event, after a fresh data-changed
            // notification, and scrolls it into view.
            if (chosenSender != null) {
                SwingUtilities.invokeLater(() -> {
                    model.fireTableDataChanged();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        if (table.getValueAt(row, 0).toString().equals(Integer.toString(chosenSender.getDBIndex()))) {
                            table.getSelectionModel().setSelectionInterval(row, row);
                            scrollPane.scrollRectToVisible(table.getCellRect(row, 0, false));
                            break;
                        }
                    }
                });
            }

            // Shares the outer type-to-find search, which clears only this table's selection
            // before selecting a match.
            table.addKeyListener(SenderMergeDialog.this);
            btChoose.addActionListener((ActionEvent e) -> {
                // Takes the ID from the selected row and closes the picker. Closing ends the
                // blocking constructor in ChooseMergeIntoAction.
                selectedID = Integer.parseInt(table.getValueAt(table.getSelectedRow(), 0).toString());
                dispose();
            });
            btCancel.addActionListener((ActionEvent e) -> {
                dispose();
            });

            btChoose.setMnemonic('a');
            btCancel.setMnemonic('c');

            // Disabled until the selection listener sees a selected row.
            btChoose.setEnabled(false);

            table.requestFocusInWindow();
        }

        /**
         * Delegates to the outer scaling so the picker matches the main dialog's sizes.
         */
        private int size(int px) {
            return SenderMergeDialog.size(px);
        }

        public int getSelectedID() {
            return selectedID;
        }

    }

    /**
     * Outcome of a merge. BLOCKED is the backend's refusal reply, FAILED covers errors and an
     * empty merge list, and CANCELLED is the value handed to the progress dialog.
     */
    private enum MergeResult {
        SUCCESS, BLOCKED, FAILED, CANCELLED;
    }

}
