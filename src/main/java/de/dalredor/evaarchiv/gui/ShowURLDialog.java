package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * show the content of a URL as plain text in a window
 *
 */
@SuppressWarnings("serial")
public class ShowURLDialog extends JDialog {
	
	private String title;
	private URL url;
	
	private JScrollPane scrollPane;
	private JPanel buttonPanel;
	private JButton okButton;
	private Action exitAction;
	
	/**
	 * Constructor
	 * 
	 * @param title
	 * @param url
	 */
	public ShowURLDialog(final String title, final URL url) {
		this.title = title;
		this.url = url;
		
		// title and url must be set first, because initComponents and the inner editor pane read
		// them.
		initComponents();
	}
	
	/**
	 * Initialize GUI-Elements 
	 */
	private void initComponents() {
		// if no title is provided use the filename
		if (title == null) {
			// URL.getFile() gives the path plus any query string.
			title = url.getFile();
		}
		
		//action
		exitAction = new AbstractAction() {
			
			@Override
			public void actionPerformed(final ActionEvent evt) {
				dispose();
			}
		};
		
		//init exit button
		okButton = new JButton(" OK ", Icons.getLargeImageIcon("actions", "dialog-ok"));
		okButton.setMnemonic('O');
		// The action is added as a listener rather than set with setAction, so the button keeps
		// its own text and icon.
		okButton.addActionListener(exitAction);

		buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPanel.add(new JSeparator(), "span,growx,wrap,gapbottom 5");
		buttonPanel.add(okButton, "align center");

		//initialize scroll pane
		scrollPane = new JScrollPane(new ShowHistoryFile());
		
		//build window
		setTitle("EVA Archiv - " + title);
		setModal(true);
		setIconImages(Icons.getWindowIconImages());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setLayout(new BorderLayout());
		setResizable(true);
		add(scrollPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.PAGE_END);

		rootPane.setDefaultButton(okButton);
		rootPane.setBorder(Constants.EMPTY_BORDER_5);
		
		//Declare the ESC-Key
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		rootPane.getActionMap().put("ESC", exitAction);

		pack();
		setLocationRelativeTo(Globals.evaArchiv);
		okButton.requestFocusInWindow();
		// The dialog is modal, so this call and the constructor block until it is closed.
		setVisible(true);
	}

	/**
	 * Read-only editor pane showing the content of the URL
	 *
	 */
	private class ShowHistoryFile extends JEditorPane {

		ShowHistoryFile() {

			//do not allow to change
			setEditable(false);
			
			//set background
			setBackground(Color.white);

			//set preferred size scaled by the font size
			setPreferredSize(new Dimension(640 * Globals.fontSizeInPercent / 100, 480 * Globals.fontSizeInPercent / 100));

			//show the content of the URL if it is defined
			if (url != null) {
				try {
					//show the content as plain text
					setContentType("text/plain; charset=UTF-8");
					setPage(url);
				} catch (IOException e) {
					// A URL that cannot be read only logs a warning, and the dialog still opens
					// with an empty pane.
					Constants.LOGGER.warning(e.toString());
				}
			} else {
				setText("\nDie Datei ist nicht vorhanden!");
			}
		}
	}
}
