/*
 * Copies an ISO image from a source file to a destination file on a background task while a modal
 * dialog shows its progress, and returns the task's result text. copyFile starts the task on the
 * shared executor and blocks on the dialog. A listener moves the bar on "PROGRESS" events, and on
 * "RESULT" it stores the text and closes the dialog. Cancel sets the option pane's value, which
 * closes the dialog, and stops a running task.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.threads.CopyIsoFileThread;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * CopyIsoFileDialog
 */
public class CopyIsoFileDialog {

    // <editor-fold defaultstate="collapsed" desc="Member">
    private File src;
    private File dst;
    private CopyIsoFileThread copyFileThread;
    // </editor-fold>

    /**
     * Constructor
     *
     * @param src
     * @param dst
     */
    public CopyIsoFileDialog(File src, File dst) {
        this.src = src;
        this.dst = dst;
        initComponents();
    }

    public String copyFile() {
        // Reset so that a copy ended by cancelling returns an empty string instead of an earlier
        // result.
        result = "";
        // Copy Thread
        copyFileThread = new CopyIsoFileThread(src, dst);
        // The listener is attached before execute, so it is in place before the task can fire any
        // event.
        copyFileThread.addPropertyChangeListener(new CopyFileThreadChangeListener());
        Constants.SW_EXECUTOR.execute(copyFileThread);
        // wait here ...
        dialog.setVisible(true);
        // Closing the dialog by the window close button or Escape stops the copy as well.
        if (copyFileThread != null && !copyFileThread.isDone()) {
            copyFileThread.cancel(true);
        }

        return result;
    }

    // <editor-fold defaultstate="collapsed" desc="Swing Components">
    private JProgressBar progressBar;
    private JOptionPane optionPane;
    private JDialog dialog;
    private JPanel buttonPane;
    private JButton cancelButton;
    /**
     * Set only by the RESULT event; it stays empty when the copy is stopped first.
     */
    private String result;
    // </editor-fold>

    private void initComponents() {
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        cancelButton = new JButton(new CancelAction());
        buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
        buttonPane.add(cancelButton, "sg,gap push");

        final String msg1 = "Bitte warten Sie, bis das ISO-Image  " + src.getAbsolutePath()
                + "\nnach  " + dst.getAbsolutePath() + "  kopiert und die SHA1-Prüfsumme berechnet wurde.";
        Object[] array = {msg1, progressBar};
        Object[] options = {buttonPane};

        optionPane = new JOptionPane(array);
        optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
        optionPane.setOptions(options);
        // The panel holding the Cancel button is the option pane's only option, so the pane shows
        // no buttons of its own.
        optionPane.setInitialValue(options[0]);
        dialog = optionPane.createDialog("EVA Archiv - ISO-Image archivieren");
        dialog.setIconImages(Icons.getWindowIconImages());
        dialog.getRootPane().setDefaultButton(cancelButton);
        dialog.pack();
    }

    // <editor-fold defaultstate="collapsed" desc="PropertyChangeListener">
    private class CopyFileThreadChangeListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent e) {
            String propertyName = e.getPropertyName();
            Object newValue = e.getNewValue();
            if (propertyName.equals("PROGRESS")) {
                // The value goes straight to the bar, whose default range is 0 to 100.
                int progress = (Integer) newValue;
                progressBar.setValue(progress);
            } else if (propertyName.equals("RESULT")) {
                result = (String) newValue;
                // Closing the dialog returns control to copyFile, which then returns this text.
                dialog.setVisible(false);
                dialog.dispose();
            }
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Actions">
    private class CancelAction extends AbstractActions.AbstractCancelAction {

        public void actionPerformed(ActionEvent e) {
            // A dialog made by createDialog closes when the pane's value changes, so this line
            // ends the wait in copyFile.
            optionPane.setValue(JOptionPane.CANCEL_OPTION);
            if (copyFileThread != null && !copyFileThread.isDone()) {
                copyFileThread.cancel(true);
                // Cleared so that copyFile does not cancel the task a second time.
                copyFileThread = null;
            }
        }

    }
    // </editor-fold>

}
