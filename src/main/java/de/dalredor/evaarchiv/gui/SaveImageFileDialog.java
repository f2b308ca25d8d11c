package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.threads.ImageWriteThread;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog showing the progress while images are written to a file
 * 
 *
 */
public class SaveImageFileDialog {
	
	private ImageWriteThread imageWriteThread;
	private JProgressBar progressBar;
	private JOptionPane optionPane;
	private JDialog dialog;
	private JPanel buttonPane;
	private JButton cancelButton;
	private Boolean result;
	
	/**
	 * Constructor
	 * 
	 * @param parentComponent
	 */
	public SaveImageFileDialog(final Component parentComponent) {
		initComponents(parentComponent);
	}
	
	/**
	 * Save the images to the file using an image write thread
	 * 
	 * @param file
	 *            
	 * @return null if user aborted or file could not be written;<br>
	 *         otherwise return the image file
	 */
	public File saveFile(final File file, final List<BufferedImage> images, final String compressionType, final float compressionQuality) {
		//preset the result
		result = Boolean.FALSE;
		
		imageWriteThread = new ImageWriteThread(file, images, compressionType, compressionQuality);
		// The listener is registered before the thread is started, so no progress or RESULT event
		// can fire unheard and leave the dialog open.
		imageWriteThread.addPropertyChangeListener(new ImageWriteThreadChangeListener());
		
		Constants.SW_EXECUTOR.execute(imageWriteThread);
		
		//now show dialog. Since the call to dialog.setVisible(...) will not
		//return until the dialog becomes invisible we'll set it invisible
		//after the corresponding event has been fired.
		dialog.setVisible(true);
		
		// Closing the dialog by the window close button or Escape stops the write as well.
		if (!result.booleanValue() && imageWriteThread != null && !imageWriteThread.isDone()) {
			imageWriteThread.cancel(true);
		}
		
		// result stays FALSE after a cancel, because only a RESULT event changes it.
		return result.booleanValue() ? file : null;
	}
	
	/**
	 * Initialize GUI-Elements 
	 * 
	 * @param parentComponent
	 */
	private void initComponents(final Component parentComponent) {
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		cancelButton = new JButton(new CancelAction());
		buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPane.add(cancelButton, "sg,gap push");
		
		//build message
		String msg1 = "Bitte warten Sie, bis die Datei gespeichert wurde.";
		
		//create the JOptionPane
		Object[] array = { msg1, progressBar };
		// The button pane replaces the standard option buttons, so the cancel button is the only
		// choice shown.
		Object[] options = { buttonPane };
		optionPane = new JOptionPane(array);
		optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
		optionPane.setOptions(options);
		optionPane.setInitialValue(options[0]);
		
		//dialog
		dialog = optionPane.createDialog(parentComponent, "EVA Archiv - Datei speichern");
		dialog.setIconImages(Icons.getWindowIconImages());
		// Enter cancels the write, as cancel is the only button.
		dialog.getRootPane().setDefaultButton(cancelButton);
		dialog.pack();
	}
	
	/**
	 * Listener for the image write thread. 
	 * 
	 *
	 */
	private class ImageWriteThreadChangeListener implements PropertyChangeListener {
		
		@Override
		public void propertyChange(final PropertyChangeEvent e) {
			String propertyName = e.getPropertyName();
			Object newValue = e.getNewValue();
			if (propertyName.equals("progress")) {
				int progress = (Integer) newValue;
				progressBar.setValue(progress);
			} else if (propertyName.equals("RESULT")) {
				// Hiding the dialog makes the blocked setVisible(true) in saveFile return, and
				// saveFile then reads this result.
				result = (Boolean) newValue;
				dialog.setVisible(false);
				dialog.dispose();
			}
		}
	}
		
	/**
	 * Abort writing the file
	 */
	private class CancelAction extends AbstractActions.AbstractCancelAction {
		
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Setting a value closes a dialog made by JOptionPane.createDialog, so saveFile
			// returns null unless a RESULT of TRUE has already arrived.
			optionPane.setValue(JOptionPane.CANCEL_OPTION);
			if (imageWriteThread != null) {
				if (!imageWriteThread.isDone()) {
					// A finished thread is not cancelled. Clearing the field makes later clicks
					// skip the cancel.
					imageWriteThread.cancel(true);
					imageWriteThread = null;
				}
			}
		}
	}
}
