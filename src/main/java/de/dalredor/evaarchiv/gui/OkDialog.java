/*
 * Shows a modal message with a single OK button, styled by a type code, and returns "1" when
 * confirmed or "0" when cancelled or closed. The widgets are built once and reused. showDialog
 * sets title, icon, colour and texts, picks a position and blocks in setVisible(true). It returns
 * once an action calls exit, which stores the code and hides the dialog.
 */
package de.dalredor.evaarchiv.gui;

import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.PartialEtchedBorder;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Sound;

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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class OkDialog extends JDialog {

	/**
	 * The holder class delays building the shared dialog until the first getInstance call, and the
	 * JVM's class initialisation makes that happen only once.
	 */
	private static class InstanceHolder {

		static final OkDialog instance = new OkDialog();

	}

	public static OkDialog getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Loaded once for all showings; showDialog swaps the banner icon by type.
	 */
	private static final ImageIcon informationIcon = Icons.getImageIcon("48", "status", "dialog-information");
	private static final ImageIcon warningIcon = Icons.getImageIcon("48", "status", "dialog-warning");
	private static final ImageIcon errorIcon = Icons.getImageIcon("48", "status", "dialog-error");

	private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
	private String returnValue;
	private JLabel iconLabel;
	private JLabel titleLabel;
	private JLabel subTitleLabel;
	private JLabel messageLabel;
	private JButton okButton;
	private Action okAction;
	private Action cancelAction;

	public OkDialog() {
		initComponents();
	}

	/**
	 * type 2 is an error, with error title, error icon, dark red text and the error sound. type 1
	 * is a warning, with dark blue text and the message sound. Any other value gives a silent hint
	 * in black. Blocks until the dialog is hidden, and a given location is shifted in place.
	 */
	public String showDialog(Component parent, Point location, int type, String title, String subTitle, String message) {
		// Reset so that closing through the window frame, which only hides the dialog, returns
		// "0".
		returnValue = "0";
		if (isVisible()) {
			setVisible(false);
		}
		if (2 == type) {
			setTitle(Globals.getWindowTitle() + " - Fehler");
			iconLabel.setIcon(errorIcon);
			// Each branch sets the message colour, because the reused dialog would otherwise keep
			// the previous call's colour.
			messageLabel.setForeground(Color.RED.darker());
			Sound.play(Sound.NAME.error);
		} else if (1 == type) {
			setTitle(Globals.getWindowTitle() + " - Warnung");
			iconLabel.setIcon(warningIcon);
			messageLabel.setForeground(Color.BLUE.darker());
			Sound.play(Sound.NAME.message);
		} else {
			setTitle(Globals.getWindowTitle() + " - Hinweis");
			iconLabel.setIcon(informationIcon);
			messageLabel.setForeground(Color.BLACK);
		}
		titleLabel.setText(title);
		subTitleLabel.setText(subTitle);
		messageLabel.setText(message);
		// OK is the only button, so it is made default and focused each time.
		setDefaultButton(okButton);
		// Packed after texts and icon are set, so the window fits them.
		pack();

		if (parent != null) {
			setLocationRelativeTo(parent); // Relativ zu Bezugsfenster
		} else if (location != null) {
			// Keeps the dialog on the primary screen. For example, screen height 1080, dialog
			// height 300 and y 900 reach 1200, so y moves up by 120 to 780.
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
		// Modal, so execution waits here until exit or a window close hides the dialog.
		setVisible(true);

		return returnValue;
	}

	private void initComponents() {
		okAction = new OkAction();
		cancelAction = new CancelAction();

		add(createBannerPanel(), BorderLayout.NORTH);
		add(createContentPanel(), BorderLayout.CENTER);
		add(createButtonPanel(), BorderLayout.SOUTH);

		String enterPushed = "EnterPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
		// Enter is bound straight to okAction, so it always confirms, as O does; Escape and
		// Shift+3 cancel.
		rootPane.getActionMap().put(enterPushed, okAction);

		String escapePushed = "EscapePushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
		rootPane.getActionMap().put(escapePushed, cancelAction);

		String okPushed = "OkPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0), okPushed);
		rootPane.getActionMap().put(okPushed, okAction);

		String abbrechenPushed = "CancelPushed";
		rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
		rootPane.getActionMap().put(abbrechenPushed, cancelAction);

		setIconImages(Icons.getWindowIconImages());
		// Hiding rather than disposing keeps the components for reuse and returns the reset "0".
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		setResizable(false);
		setModal(true);
		pack();

	}

	private void exit(String returnValue) {
		// A null code leaves the dialog open and the result unchanged.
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
				// Fills the banner with a gradient from a darker shade of the constant colour to
				// the colour itself, behind the white labels.
				JideSwingUtilities.fillGradient((Graphics2D) g,
						new Rectangle(getWidth(), getHeight()),
						Constants.ABASOFT_BLAU.darker(), Constants.ABASOFT_BLAU, false);
			}

		};
		// Left empty here; showDialog sets the icon for each type.
		iconLabel = new JLabel();
		// Platzhalter in Symbolgröße gegenüber dem Symbol:
		JLabel dummyLabel = new JLabel();
		// Matches the icon's size on the far side, so title and subtitle stay centred between
		// them.
		dummyLabel.setPreferredSize(new Dimension(48, 48));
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

		// The label itself fills the centre, with no wrapping panel.
		return messageLabel;
	}

	private ButtonPanel createButtonPanel() {
		okButton = new JButton(okAction);

		ButtonPanel buttonPanel = new ButtonPanel();
		buttonPanel.setAlignment(SwingConstants.CENTER);
		buttonPanel.setSizeConstraint(1);
		buttonPanel.add(okButton, "AFFIRMATIVE");
		Border border = BorderFactory.createCompoundBorder(
				new PartialEtchedBorder(1, 1),
				BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonPanel.setBorder(border);
		return buttonPanel;
	}

	private void setDefaultButton(JButton defaultButton) {
		rootPane.setDefaultButton(defaultButton);
		defaultButton.setSelected(true);
		defaultButton.requestFocusInWindow();
	}

	private class OkAction extends AbstractActions.AbstractOkAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Confirming returns "1", which showDialog hands back to the caller.
			exit("1");
		}

	}

	private class CancelAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {
			exit("0");
		}

	}
}
