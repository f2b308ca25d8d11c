/*
 * Shows modal message boxes through static show methods. Every call reuses one JOptionPane, one
 * button panel and four buttons, all created once in the static initializer. A call picks the
 * icon, the sound and a fallback title from the message type, refills the shared panel with the
 * buttons for the option type, builds a fresh dialog around the pane and blocks until it closes.
 * Each button writes its number into the pane, so the result is 0 for Yes or OK, 1 for No, 2 for
 * Cancel and -1 when no value was set; these match the JOptionPane option constants. The left and
 * right arrow keys move the default button among the buttons shown.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Sound;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

/**
 * a simplified dialog box
 *
 */
@SuppressWarnings("javadoc")
public class SimpleDialog {
	
	/**
	 * show a dialog of the specified type and with specified option
	 * 
	 * @param owner
	 * @param title
	 * @param msg
	 * @param msgType
	 * @param optionType
	 * @param customIcon
	 * @return selected option
	 */
	public static int show(final Component owner, final String title, final String msg, final int msgType, final int optionType, final Icon customIcon) {
		// -1 matches no case of the default-button switch, so the option type alone decides the
		// default button.
		return show(owner, title, msg, msgType, optionType, customIcon, -1);
	}
	
	/**
	 * show a dialog of the specified type and with specified option
	 * and set the default button
	 * 
	 * @param owner
	 * @param title
	 * @param msg
	 * @param msgType
	 * @param optionType
	 * @param customIcon
	 * @param defaultButtonOption
	 * @return selected option
	 */
	public static int show(
			final Component owner,
			String title, final String msg, final int msgType, final int optionType, final Icon customIcon,
			final int defaultButtonOption
			) {
		// Only error and warning messages play a sound. The fallback title is used only when the
		// caller passes an empty title; for example, an empty title with WARNING_MESSAGE gives the
		// window title EVA Archiv - Warnung.
		Icon icon;
		switch (msgType) {
		case JOptionPane.ERROR_MESSAGE:
			Sound.play(Sound.NAME.error);
			icon = DIALOG_ERROR_ICON;
			if (title.isEmpty()) {
				title = "Fehlermeldung";
			}
			break;

		case JOptionPane.WARNING_MESSAGE:
			Sound.play(Sound.NAME.message);
			icon = DIALOG_WARNING_ICON;
			if (title.isEmpty()) {
				title = "Warnung";
			}
			break;
			
		case JOptionPane.QUESTION_MESSAGE:
			icon = DIALOG_QUESTION_ICON;
			if (title.isEmpty()) {
				title = "Frage";
			}
			break;
			
		default:
			icon = DIALOG_INFO_ICON;
			if (title.isEmpty()) {
				title = "Hinweis";
			}
			break;
		}
		
		// A custom icon replaces only the picture; the sound and the fallback title still follow
		// msgType.
		if (customIcon != null) {
			icon = customIcon;
		}

		// The panel is shared, so the buttons added by the previous call must be removed before
		// this call adds its own.
		buttonPane.removeAll();

		optionPane.setMessage(msg);
		optionPane.setIcon(icon);
		// Because the pane's options are the custom panel, the option type draws no buttons
		// itself. It is read by the switch below and by the arrow-key actions.
		optionPane.setOptionType(optionType);
				
		JDialog dialog;
		// Without an owner, the dialog is created with no parent component.
		if (owner != null) {
			dialog = optionPane.createDialog(owner, "EVA Archiv - " + title);
		} else {
			dialog = optionPane.createDialog("EVA Archiv - " + title);
		}

		dialog.setIconImages(Icons.getWindowIconImages());

		//buttons and default button
		switch (optionType) {
		case JOptionPane.YES_NO_CANCEL_OPTION:
			buttonPane.add(yesButton, "sg,gap push");
			buttonPane.add(noButton, "sg");
			buttonPane.add(cancelButton, "sg");
			dialog.getRootPane().setDefaultButton(yesButton);
			break;

		case JOptionPane.YES_NO_OPTION:
			buttonPane.add(yesButton, "sg,gap push");
			buttonPane.add(noButton, "sg");
			dialog.getRootPane().setDefaultButton(yesButton);
			break;

		case JOptionPane.OK_CANCEL_OPTION:
			buttonPane.add(okButton, "sg,gap push");
			buttonPane.add(cancelButton, "sg");
			dialog.getRootPane().setDefaultButton(okButton);
			break;

		// Any other option type, such as DEFAULT_OPTION, gets only the OK button.
		default:
			buttonPane.add(okButton, "sg,gap push");
			dialog.getRootPane().setDefaultButton(okButton);
			break;
		}

		//force a specific default button if defined
		switch (defaultButtonOption) {
		
		// The case numbers are the values the buttons store: 0 for Yes, 1 for No, 2 for Cancel.
		// The pane's root pane is the new dialog's, since createDialog placed the pane inside it.
		case 0:
			optionPane.getRootPane().setDefaultButton(yesButton);
			yesButton.requestFocusInWindow();
			break;

		case 1:
			optionPane.getRootPane().setDefaultButton(noButton);
			noButton.requestFocusInWindow();
			break;

		case 2:
			optionPane.getRootPane().setDefaultButton(cancelButton);
			cancelButton.requestFocusInWindow();
			break;
			
		default:
			//nothing to do
			break;
		}
		
		// The dialog from createDialog is modal, so setVisible returns only after a button has set
		// the value or the window has been closed. Dispose then releases this one-use dialog,
		// while the shared pane stays for the next call.
		dialog.pack();
		dialog.setVisible(true);
		dialog.dispose();
		
		Object value = optionPane.getValue();
		Integer intValue = -1;
		// A button click stores an Integer; for example, No stores 1. When no value is stored, the
		// result stays -1.
		if (value != null) {
			intValue = (Integer) value;
		}

		return intValue;
	}
	
	/**
	 * The icons are loaded once, when the class is initialised, and are reused by every call.
	 */
	private static final ImageIcon DIALOG_ERROR_ICON = Icons.getImageIcon("48", "status", "dialog-error");
	private static final ImageIcon DIALOG_QUESTION_ICON = Icons.getImageIcon("48", "status", "dialog-question");
	private static final ImageIcon DIALOG_INFO_ICON = Icons.getImageIcon("48", "status", "dialog-information");
	private static final ImageIcon DIALOG_WARNING_ICON = Icons.getImageIcon("48", "status", "dialog-warning");
	
	/**
	 * A single pane is shared by all calls; its message, icon and option type are overwritten each
	 * time.
	 */
	private static JOptionPane optionPane = new JOptionPane();
	
	/**
	 * Holds only the button panel, so the pane shows that panel instead of generating its own
	 * buttons.
	 */
	private static final Object[] options = new Object[1];
	private static final JPanel buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
	private static final JButton yesButton = new JButton("  Ja  ", Icons.getLargeImageIcon("actions", "dialog-ok"));
	private static final JButton noButton = new JButton(" Nein ", Icons.getLargeImageIcon("actions", "process-stop"));
	private static final JButton okButton = new JButton("  OK  ", Icons.getLargeImageIcon("actions", "dialog-ok"));
	private static final JButton cancelButton = new JButton("Abbrechen", Icons.getLargeImageIcon("actions", "dialog-cancel"));

	static {   
		//Buttons
		yesButton.setMnemonic('J');
		noButton.setMnemonic('N');
		okButton.setMnemonic('O');
		cancelButton.setMnemonic('C');
		
		//Optionpane
		options[0] = buttonPane;
		optionPane.setOptions(options);
		// Setting the value is what closes the dialog, because a dialog made by createDialog hides
		// itself when the pane's value changes. OK stores 0, the same as Yes.
		yesButton.addActionListener(e -> optionPane.setValue(0));
		// Whichever button receives focus, by Tab or by an arrow key, becomes the default, so
		// Enter presses the focused button.
		yesButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
		        optionPane.getRootPane().setDefaultButton(yesButton);
		    }
		});
		noButton.addActionListener(e -> optionPane.setValue(1));
		noButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
		        optionPane.getRootPane().setDefaultButton(noButton);
		    }
		});
		okButton.addActionListener(e -> optionPane.setValue(0));
		okButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
		        optionPane.getRootPane().setDefaultButton(okButton);
		    }
		});
		cancelButton.addActionListener(e -> optionPane.setValue(2));
		cancelButton.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(final FocusEvent e) {
		        optionPane.getRootPane().setDefaultButton(cancelButton);
		    }
		});
		
		//keyStroke right
		String rightPushed = "rightPushed";
		// Bound for the whole window, so the arrow keys work whichever button has focus.
		optionPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), rightPushed);
		optionPane.getActionMap().put(rightPushed, new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				JButton currentDefaultButton = optionPane.getRootPane().getDefaultButton();
				JButton newDefaultButton = null;
				// The right arrow cycles forward, for example Yes to No to Cancel and back to Yes.
				// A default button outside the cycle restarts it at the first button.
				switch (optionPane.getOptionType()) {
					case JOptionPane.YES_NO_OPTION: {
						newDefaultButton = Objects.equals(currentDefaultButton, yesButton) ? noButton : yesButton;
						break;
					}
					case JOptionPane.YES_NO_CANCEL_OPTION: {
						if (Objects.equals(currentDefaultButton, yesButton)) {
							newDefaultButton = noButton;
						} else if (Objects.equals(currentDefaultButton, noButton)) {
							newDefaultButton = cancelButton;
						} else {
							newDefaultButton = yesButton;
						}
						break;
					}
					case JOptionPane.OK_CANCEL_OPTION: {
						newDefaultButton = Objects.equals(currentDefaultButton, okButton) ? cancelButton : okButton;
						break;
					}
					default:
						//no default button in a default option pane, so we do nothing
						break;
				}
				if (newDefaultButton != null) {
					optionPane.getRootPane().setDefaultButton(newDefaultButton);
					newDefaultButton.setSelected(true);
					newDefaultButton.requestFocusInWindow();
				}
			}
		});
		
		//keyStroke left
		String leftPushed = "leftPushed";
		optionPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), leftPushed);
		optionPane.getActionMap().put(leftPushed, new AbstractAction() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				JButton currentDefaultButton = optionPane.getRootPane().getDefaultButton();
				JButton newDefaultButton = null;
				// The left arrow runs the same cycles backwards, for example Yes to Cancel to No
				// to Yes; with two buttons it simply toggles between them.
				switch (optionPane.getOptionType()) {
					case JOptionPane.YES_NO_OPTION: {
						newDefaultButton = Objects.equals(currentDefaultButton, yesButton) ? noButton : yesButton;
						break;
					}
					case JOptionPane.YES_NO_CANCEL_OPTION: {
						if (Objects.equals(currentDefaultButton, yesButton)) {
							newDefaultButton = cancelButton;
						} else if (Objects.equals(currentDefaultButton, noButton)) {
							newDefaultButton = yesButton;
						} else {
							newDefaultButton = noButton;
						}
						break;
					}
					case JOptionPane.OK_CANCEL_OPTION: {
						newDefaultButton = Objects.equals(currentDefaultButton, okButton) ? cancelButton : okButton;
						break;
					}
					default:
						//no default button in a default option pane, so we do nothing
						break;
				}
				if (newDefaultButton != null) {
					optionPane.getRootPane().setDefaultButton(newDefaultButton);
					newDefaultButton.setSelected(true);
					newDefaultButton.requestFocusInWindow();
				}
			}
		});
	}
}
