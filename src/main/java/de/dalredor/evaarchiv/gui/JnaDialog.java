/*
 * Shows a modal yes/no/cancel question and returns the answer as a string: "2" for yes, "1" for
 * no, "0" for cancel or a closed window. The widgets are built once in the constructor and reused.
 * showDialog refills the texts, picks the default button, sizes and places the window, then blocks
 * in setVisible(true). It returns once an action calls exit, which stores the answer in
 * returnValue and hides the dialog. An optional confirmation checkbox keeps yes disabled until it
 * is ticked, and the focus listener lets Enter trigger whichever button has focus.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class JnaDialog extends JDialog implements FocusListener {

	/**
	 * The holder class is loaded only on the first getInstance call, so the shared dialog is built
	 * then, and the JVM's class initialisation builds it only once even with concurrent callers.
	 */
	private static class InstanceHolder {

		static final JnaDialog instance = new JnaDialog();

	}

	public static JnaDialog getInstance() {
		return InstanceHolder.instance;
	}

	private static final ImageIcon questionIcon = Icons.getImageIcon("48", "status", "dialog-question");

	/**
	 * Plain variant of the JIDE banner title font, shared by the title, subtitle, message and
	 * checkbox.
	 */
	private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
	private String returnValue;
	private JLabel titleLabel;
	private JLabel subTitleLabel;
	private JLabel messageLabel;
	private JButton yesButton;
	private JButton noButton;
	private JButton cancelButton;
	/**
	 * Button chosen from defaultValue in showDialog; unticking the confirmation box hands the
	 * default back to it.
	 */
	private JButton defaultButton;
	private Action enterAction;
	private Action yesAction;
	private Action noAction;
	private Action cancelAction;
	private Action confirmationAction;
	private JCheckBox confirmationCheckBox;

	public JnaDialog() {
		initComponents();
	}

	/**
	 * Blocks the caller until the dialog is hidden. defaultValue "2" preselects yes, and "0"
	 * preselects cancel only when cancel is shown. Anything else, including null or "0" without
	 * cancel, preselects no. A null or empty confirmationText hides the checkbox. A given location
	 * is adjusted in place, so the caller's Point changes.
	 */
	public String showDialog(Component parent, Point location, String title, String subTitle, String message, String defaultValue, boolean showCancelButton, String confirmationText) {
		// Reset first, so closing the window through its frame, which only hides it, yields "0".
		returnValue = "0";
		if (isVisible()) {
			setVisible(false);
		}

		setTitle(Globals.getWindowTitle() + " - Frage");

		if ("2".equals(defaultValue)) {
			defaultButton = yesButton;
		} else if ("0".equals(defaultValue) && showCancelButton) {
			defaultButton = cancelButton;
		} else {
			defaultButton = noButton;
		}

		if (confirmationText == null) {
			confirmationText = "";
		}
		// With a text the checkbox appears unticked and yes stays disabled until it is ticked;
		// without one the box is hidden and yes is enabled at once.
		confirmationAction.setEnabled(!confirmationText.isEmpty());
		confirmationCheckBox.setText(confirmationText);
		confirmationCheckBox.setVisible(!confirmationText.isEmpty());
		confirmationCheckBox.setSelected(false);
		yesAction.setEnabled(confirmationText.isEmpty());

		cancelButton.setVisible(showCancelButton);
		setDefaultButton(defaultButton);

		titleLabel.setText(title);
		subTitleLabel.setText(subTitle);
		messageLabel.setText(message);
		// Packed after the texts are set, so the window fits the new title, subtitle and message.
		pack();

		if (parent != null) {
			setLocationRelativeTo(parent); // Relativ zu Bezugsfenster
		} else if (location != null) {
			// Moves the dialog back so its right and bottom edges stay on the primary screen. For
			// example, screen width 1920, dialog width 400 and x 1700 reach 2100, so x moves left
			// by 180 to 1520.
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (location.x + getWidth() > screenSize.width) {
				location.x -= (location.x + getWidth()) - screenSize.width;
			}
			if (location.y + getHeight() > screenSize.height) {
				location.y -= (location.y + getHeight()) - screenSize.height;
			}
			setLocation(location);  // Absolut im ersten Bildschirm
		} else {
			setLocationRelativeTo(Globals.evaArchiv);
		}

		requestFocusInWindow();
		// Modal, so this returns only after exit or a window close has hidden the dialog.
		setVisible(true);

		return returnValue;
	}

	private void initComponents() {
		// Actions must exist before the panels, because the buttons and checkbox are built from
		// them.
		enterAction = new EnterAction();
		yesAction = new YesAction();
		noAction = new NoAction();
		cancelAction = new CancelAction();
		confirmationAction = new ConfirmationAction();

		add(createBannerPanel(), BorderLayout.NORTH);
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		String enterPushed = "EnterPushed";
		// WHEN_IN_FOCUSED_WINDOW makes each binding fire whatever has focus. Enter goes through
		// enterAction, so it acts on the current default button rather than on a fixed answer.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		rootPane.getActionMap().put(enterPushed, enterAction);

		String escapePushed = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, cancelAction);

		String jaPushed = "YesPushed";
		// J and N answer without a modifier. A disabled yesAction is not run by its binding, so J
		// does nothing until the confirmation is ticked.
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_J, 0), jaPushed);
		rootPane.getActionMap().put(jaPushed, yesAction);

		String neinPushed = "NoPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, 0), neinPushed);
		rootPane.getActionMap().put(neinPushed, noAction);

		String abbrechenPushed = "CancelPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		rootPane.getActionMap().put(abbrechenPushed, cancelAction);

		setIconImages(Icons.getWindowIconImages());
		// Hiding instead of disposing keeps the components for the next showDialog call and leaves
		// returnValue at its reset "0".
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(false);
		setModal(true);
		pack();

	}

	private void exit(String returnValue) {
		// A null command leaves the dialog open and the answer unchanged.
		if (returnValue == null) {
			return;
		}
		this.returnValue = returnValue;
		setVisible(false);
	}

	private JComponent createBannerPanel() {
		titleLabel = new JLabel("", SwingConstants.CENTER);
		titleLabel.setForeground(Color.WHITE);
		titleLabel.setFont(font);
		subTitleLabel = new JLabel("", SwingConstants.CENTER);
		subTitleLabel.setForeground(Color.WHITE);
		subTitleLabel.setFont(font);

		JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				// Fills the whole banner with a gradient from a darker shade of the constant
				// colour to the colour itself, behind the white labels.
				JideSwingUtilities.fillGradient((Graphics2D) g,
						new Rectangle(getWidth(), getHeight()),
						Constants.ABASOFT_BLAU.darker(), Constants.ABASOFT_BLAU, false);
			}

		};
		JLabel iconLabel = new JLabel(questionIcon);
		// Platzhalter in Symbolgröße gegenüber dem Symbol:
		JLabel dummyLabel = new JLabel();
		dummyLabel.setPreferredSize(new Dimension(48, 48));
		// Icon and placeholder each span both rows, so title and subtitle share the middle column;
		// gap push moves the placeholder to the right edge, keeping the texts centred.
		bannerPanel.add(iconLabel, "span 1 2");
		bannerPanel.add(titleLabel, "align center");
		bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
		bannerPanel.add(subTitleLabel, "align center");

		return bannerPanel;
	}

	private JComponent createContentPanel() {
		messageLabel = new JLabel();
		messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		messageLabel.setOpaque(true);
		messageLabel.setBackground(new Color(245, 245, 245));
		messageLabel.setFont(font);

		// Built from confirmationAction, so each tick or untick runs its actionPerformed.
		confirmationCheckBox = new JCheckBox(confirmationAction);
		confirmationCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
		confirmationCheckBox.setOpaque(true);
		confirmationCheckBox.setBackground(new Color(245, 245, 245));
		confirmationCheckBox.setFont(font);
		confirmationCheckBox.putClientProperty("JComponent.sizeVariant", "large");

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(messageLabel, BorderLayout.CENTER);
		contentPanel.add(confirmationCheckBox, BorderLayout.SOUTH);

		return contentPanel;
	}

	private ButtonPanel createButtonPanel() {
		yesButton = new JButton(yesAction);
		// Each button reports focus to this dialog so that the focused button becomes the default.
		yesButton.addFocusListener(this);
		noButton = new JButton(noAction);
		noButton.addFocusListener(this);
		cancelButton = new JButton(cancelAction);
		cancelButton.addFocusListener(this);

		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setButtonOrder("AOC");
		buttonPanel.setSizeConstraint(0);
		buttonPanel.add(yesButton, "AFFIRMATIVE");
		buttonPanel.add(noButton, "ALTERNATIVE");
		buttonPanel.add(cancelButton, "CANCEL");
		Border border = BorderFactory.createCompoundBorder(
				new PartialEtchedBorder(1, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		return buttonPanel;
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public void focusGained(FocusEvent e) {
		// The cast holds because only the three buttons register this listener; tabbing to a
		// button makes Enter press it.
		setDefaultButton((JButton) e.getSource());
	}

	private void setDefaultButton(JButton defaultButton) {
		rootPane.setDefaultButton(defaultButton);
		defaultButton.setSelected(true);
		// Focusing the button also fires focusGained, which sets the same default again.
		defaultButton.requestFocusInWindow();
	}

	private class EnterAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The button's action command comes from its action's ACTION_COMMAND_KEY, so Enter
			// returns the same code as a click. A disabled yes button, with the confirmation
			// unticked, makes Enter do nothing.
			JButton button = rootPane.getDefaultButton();
			if (button.isEnabled()) {
				exit(button.getActionCommand());
			}
		}

	}

	private class YesAction extends AbstractAction {

		public YesAction() {
			putValue(NAME, "Ja");
			putValue(ACTION_COMMAND_KEY, "2");
			putValue(MNEMONIC_KEY, KeyEvent.VK_J);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-ok"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-ok"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit("2");
		}

	}

	private class NoAction extends AbstractAction {

		public NoAction() {
			putValue(NAME, "Nein");
			putValue(ACTION_COMMAND_KEY, "1");
			putValue(MNEMONIC_KEY, KeyEvent.VK_N);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-close"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-close"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit("1");
		}

	}

	private class CancelAction extends AbstractAction {

		public CancelAction() {
			putValue(NAME, "Abbrechen");
			putValue(ACTION_COMMAND_KEY, "0");
			putValue(MNEMONIC_KEY, KeyEvent.VK_A);
			putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "dialog-cancel"));
			putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "dialog-cancel"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			exit("0");
		}

	}

	private class ConfirmationAction extends AbstractAction {

		public ConfirmationAction() {
			putValue(NAME, "Bestätigung");
			putValue(MNEMONIC_KEY, KeyEvent.VK_B);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (confirmationCheckBox.isVisible()) {
				// Ticking enables yes and makes it the default. Unticking disables yes and
				// restores the default chosen in showDialog.
				yesAction.setEnabled(confirmationCheckBox.isSelected());
				setDefaultButton(confirmationCheckBox.isSelected() ? yesButton : defaultButton);
			}
		}

	}

}
