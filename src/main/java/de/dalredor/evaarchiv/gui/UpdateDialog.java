/*
 * Checks whether newer program versions exist and can install them, reporting progress in a
 * ProtocolPane and a progress bar. Building the dialog starts a SearchForUpdateThread on
 * Constants.SW_EXECUTOR and hands it the shared updateFileList. UpdateProgressListener watches the
 * "progress" and "result" properties of both workers and switches the buttons. Update becomes
 * enabled only after the search reaches 100 with a non-empty list, and clicking it runs an
 * UpdateThread on the same list. Closing through the button, Escape or the window box goes through
 * askExit, which refuses while an update is still running.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.logging.ProtocolEntry;
import de.dalredor.evaarchiv.logging.ProtocolPane;
import de.dalredor.evaarchiv.threads.SearchForUpdateThread;
import de.dalredor.evaarchiv.threads.UpdateThread;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.UpdateFileInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * Dieser Dialog wird angezeigt, wenn ein Update gesucht werden soll.
 *
 * Die Klasse UpdateDialog prüft, ob neue Programmversionen zur Verfügung stehen.
 * Das Ergebnis wird über ein Protokollfenster bekannt gegeben.
 * Wenn Aktualisierungen vorhanden sind, können diese direkt von diesem Dialog aus installiert werden.
 *
 * Die eigentliche Prüfung und Aktualisierung erfolgt in eigenen Threads
 * {@link SearchForUpdateThread} und {@link UpdateThread},
 * die von diesem Dialog aus gestartet werden.
 */
public class UpdateDialog extends JDialog {

    public UpdateDialog() {
        super();
        initComponents();
    }

    /**
     * The final fields declared below are already initialized when this runs, because Java runs
     * field initializers right after super() returns.
     */
    private void initComponents() {
        protocolLabel.setBorder(Constants.EMPTY_BORDER_5);

        // 800x480 is scaled by the font percentage, so 150 gives 1200x720. The minimum size uses
        // the same numbers, so the dialog cannot shrink below this area.
        protocolScrollPane.setPreferredSize(new Dimension((800 * Globals.fontSizeInPercent) / 100, (480 * Globals.fontSizeInPercent) / 100));

        // The buttons take their text, icon and enabled state from the actions. Enabling or
        // disabling updateAction and cancelAction, which both start disabled, therefore directly
        // controls these buttons.
        updateButton.setAction(updateAction);
        cancelButton.setAction(cancelAction);
        closeButton.setAction(closeAction);

        protocolPanel.add(protocolLabel, BorderLayout.PAGE_START);
        protocolPanel.add(protocolScrollPane, BorderLayout.CENTER);

        buttonPanel.setLayout(new MigLayout("nogrid,fillx")); //NON-NLS
        buttonPanel.add(progressBar, "span,growx,wrap,gapbottom 5"); //NON-NLS
        buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5"); //NON-NLS
        buttonPanel.add(updateButton, "sg,gap push"); //NON-NLS
        buttonPanel.add(cancelButton, "sg"); //NON-NLS
        buttonPanel.add(closeButton, "sg"); //NON-NLS

        this.setLayout(new BorderLayout());
        this.add(protocolPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.PAGE_END);

        this.setTitle("EVA Archiv - Update"); //NON-NLS
        this.setModal(true);
        this.setMinimumSize(new Dimension((800 * Globals.fontSizeInPercent) / 100, (480 * Globals.fontSizeInPercent) / 100));
        this.setIconImages(Icons.getWindowIconImages());
        // Closing the window does nothing by itself; the listener below disposes the dialog only
        // when askExit allows it.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                if(askExit()) {
                    dispose();
                }
            }
        });

        // Close is the default button until the search finds updates; at that point the progress
        // listener makes Update the default.
        rootPane.setDefaultButton(closeButton);
        rootPane.setBorder(Constants.EMPTY_BORDER_5);

        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC"); //NON-NLS
        // Escape shares closeAction, so it is subject to the same askExit check as the Close
        // button.
        rootPane.getActionMap().put("ESC", closeAction); //NON-NLS

        pack();

        setLocationRelativeTo(Globals.evaArchiv);

        // The worker is started after its listener is attached and before setVisible(true),
        // because the modal setVisible blocks this method until the dialog is disposed.
        searchForUpdateThread = new SearchForUpdateThread(updateFileList, protocolPane, Globals.serverEvaext);
        searchForUpdateThread.addPropertyChangeListener(updateProgressListener);
        Constants.SW_EXECUTOR.execute(searchForUpdateThread);

        setVisible(true);
    }

    private final JLabel protocolLabel = new JLabel("Status:"); //NON-NLS
    private final ProtocolPane protocolPane = new ProtocolPane();
    private final JScrollPane protocolScrollPane = new JScrollPane(protocolPane);
    private final JPanel protocolPanel = new JPanel(new BorderLayout());

    private final JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx")); //NON-NLS
    private final JProgressBar progressBar = new JProgressBar();
    private final UpdateProgressListener updateProgressListener = new UpdateProgressListener();

    private final Action cancelAction = new CancelAction();
    private final Action updateAction = new UpdateAction();
    private final Action closeAction = new CloseAction();

    private final JButton updateButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JButton closeButton = new JButton();

    /**
     * Passed to both workers. When the search reaches 100, the progress listener reads isEmpty()
     * on this list to decide whether Update may be offered.
     */
    private final LinkedList<UpdateFileInfo> updateFileList = new LinkedList<>();

    /**
     * Closing is allowed when no update was started or the update worker is done, and a cancelled
     * worker also counts as done. A running search never blocks closing. In every other case an
     * error message is shown and false is returned.
     */
    private boolean askExit() {
        if(updateThread == null || updateThread.isDone()) {
            return true;
        }
        SimpleDialog.show(this, 
                          "Hinweis", //NON-NLS
                          "Die Aktualisierung von EVA Archivwurde noch nicht abgeschlossen.\nBitte warten Sie, bis die Aktualisierung beendet ist.", //NON-NLS
                          JOptionPane.ERROR_MESSAGE, 
                          JOptionPane.DEFAULT_OPTION, 
                          null);
        return false;
    }

    private class CloseAction extends AbstractActions.AbstractExitProgAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            if(askExit()) {
                dispose();
            }
        }
    }

    /**
     * Enabled only when UpdateAction starts a worker, and disabled again when that worker reports
     * progress 100.
     */
    private class CancelAction extends AbstractActions.AbstractCancelAction {

        public CancelAction() {
            super();
            setEnabled(false);
            putValue(Action.NAME, "Update abbrechen"); //NON-NLS
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if(SimpleDialog.show(UpdateDialog.this, "Bestätigung erforderlich", "Möchten Sie das Update abbrechen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) { //NON-NLS
                return;
            }
            // After the user confirms, each worker that is still running is cancelled with
            // interruption and its field is cleared. A cleared updateThread lets askExit permit
            // closing.
            if(searchForUpdateThread != null && !searchForUpdateThread.isDone()) {
                searchForUpdateThread.cancel(true);
                searchForUpdateThread = null;
            }
            if(updateThread != null && !updateThread.isDone()) {
                updateThread.cancel(true);
                updateThread = null;
            }
        }
    }

    private class UpdateAction extends AbstractAction {
        public UpdateAction() {
            super();
            setEnabled(false);
            putValue(Action.NAME, "Update starten"); //NON-NLS
            putValue(Action.MNEMONIC_KEY, KeyEvent.VK_U);
            putValue(Action.SMALL_ICON, Icons.getLargeImageIcon("actions", "dialog-ok-apply")); //NON-NLS
            putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-ok-apply")); //NON-NLS
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // A new worker is created for each start, because a SwingWorker can be executed only
            // once. Update is disabled before execute, so a second click cannot start a parallel
            // update.
            updateThread = new UpdateThread(updateFileList, protocolPane);
            updateThread.addPropertyChangeListener(updateProgressListener);
            updateAction.setEnabled(false);
            cancelAction.setEnabled(true);
            Constants.SW_EXECUTOR.execute(updateThread);
        }
    }

    /**
     * Überwacht den Fortschritt eines SwingWorkers und aktualisiert die ProgressBar dazu.
     */
    private class UpdateProgressListener implements PropertyChangeListener {

        /**
         * Wird von den Klassen {@link SearchForUpdateThread} und {@link UpdateThread} aufgerufen,
         * um den Fortschritt zu propagieren.
         * <p>
         * Zum einen wird die ProgressBar aktualisiert,
         * zum anderen werden die Buttons der Aktions-Buttons dem Status des Threads angepasst.
         *
         * @param e das an dieser Stelle erzeugte @code{PropertyChangeEvent}.
         */
        @Override
        public void propertyChange(PropertyChangeEvent e) {
            // SwingWorker progress runs from 0 to 100. At 100 the bar leaves indeterminate mode
            // and the buttons are switched according to the source. For example, a search that
            // ends with two entries enables, focuses and defaults Update, while a search with none
            // moves the focus to Close.
            if (e.getPropertyName().equals("progress")) { //NON-NLS
                int progress = (Integer) e.getNewValue();
                if (progress == 100) {
                    if(progressBar.isIndeterminate()) {
                        progressBar.setIndeterminate(false);
                    }
                    // The source is compared with the current fields, so events from a worker
                    // whose field Cancel has already set to null match neither branch.
                    if(e.getSource().equals(searchForUpdateThread)) {
                        if(!updateFileList.isEmpty()) {
                            updateAction.setEnabled(true);
                            updateButton.requestFocusInWindow();
                            rootPane.setDefaultButton(updateButton);
                        } else {
                            closeButton.requestFocusInWindow();
                        }
                    }
                    if(e.getSource().equals(updateThread)) {
                        cancelAction.setEnabled(false);
                    }
                }
                // The bar value is set for every progress event, including the final 100.
                progressBar.setValue(progress);
            }
            // This branch does not check the source, so a "result" event from either worker is
            // handled here. false is ignored. true asks whether to install now: yes calls
            // Globals.shutDown(2), no logs a warning entry in the protocol.
            if(e.getPropertyName().equals("result")) { //NON-NLS
                boolean result = (Boolean) e.getNewValue();
                if(!result) {
                    return;
                }
                if(SimpleDialog.show(UpdateDialog.this, "Update", "Zum Installieren des Updates muss EVA Archiv beendet werden.\nNach der Installation wird das Programm automatisch neu gestartet.\n\nBitte beenden Sie ggf. alle an diesem Arbeitsplatz aufgerufenen EVA Archive.\n\n Möchten Sie das Update jetzt installieren?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) == JOptionPane.YES_OPTION) { //NON-NLS
                    Globals.shutDown(2);
                } else {
                    protocolPane.addToProtocol(new ProtocolEntry(Level.WARNING, "Das Update wurde abgebrochen!")); //NON-NLS
                }
            }
        }
    }

    /**
     * Set in initComponents and when Update starts, and set back to null by CancelAction. askExit
     * and the progress listener both read these fields.
     */
    private SearchForUpdateThread searchForUpdateThread;
    private UpdateThread updateThread;
}
