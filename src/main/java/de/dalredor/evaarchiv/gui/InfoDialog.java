/*
 * Builds a lazily created, reusable about window: the private constructor lays out every panel and
 * action once, and enableDialog sets modality, positions the window and shows it. Three panels are
 * stacked with MigLayout: product and version details, contact data, and a button row. The OK
 * button, the Enter key (through the default button) and the Escape key share one action, which
 * only hides the window, so later calls to getInstance return the same, fully built object. The
 * link actions open the system browser or mail program through the Desktop API and are enabled
 * only when the platform supports that action.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.Version;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXHyperlink;

/**
 * The singleton dialog to display information.
 *
 */
public class InfoDialog extends JDialog {

	/**
	 * Thread safe singleton instance of this dialog. Instanciate it only on demand.
	 */
	private static volatile InfoDialog instance;

	/**
	 * This method returns the single instance of {@link #instance}. Ensuring that
	 * there won't be two different instances.
	 *
	 * @return {@link #instance}
	 */
	public static synchronized InfoDialog getInstance() {
		// Synchronizing on the class together with the volatile field guarantees that concurrent
		// first calls construct just one dialog.
		if(instance == null) {
			instance = new InfoDialog();
		}
		return instance;
	}

	// Shows the dialog, either modal or non-modal.
	public void enableDialog(boolean modal) {

		// Do nothing if no instance exists.
		if (instance == null) {
			return;
		}

		// Set modal and show up this dialog.
		this.setModal(modal);
		// Positioning is redone on every call, so the dialog stays centred on the main window even
		// if that window has moved since the last display.
		this.setLocationRelativeTo(Globals.evaArchiv);
		this.okButton.requestFocusInWindow();
		// Modality must be set before this call; when it is modal, this call blocks until the exit
		// action hides the dialog.
		this.setVisible(true);
	}

	private InfoDialog() {
		this.initComponents();
	}

	/**
	 * Field initializers run before the constructor body, so this value is already set when
	 * initComponents reads it, even though it is declared below the constructor. It stays null on
	 * platforms without desktop support.
	 */
	private Desktop desktop = (Desktop.isDesktopSupported()) ? Desktop.getDesktop() : null;

	private JButton okButton;

	private void initComponents() {

		Action exitAction = new AbstractActions.AbstractOkAction() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Hiding instead of disposing keeps the built components, so the singleton can be
				// shown again without being rebuilt.
				InfoDialog.this.setVisible(false);
			}
		};

		// When fonts are scaled above 140 percent, a larger logo variant is used so the logo
		// matches the enlarged text.
		JLabel abaIconLabel = new JLabel(Icons.getImageIcon("", "", Globals.fontSizeInPercent > 140 ? "abasoftlogobig" : "abasoftlogo"));
		JLabel archivIconLabel = new JLabel(Icons.getImageIcon("256", "abasoft", "evaarchiv"));
		JLabel gtmIconLabel = new JLabel(Icons.getImageIcon("", "", "abasoft_powered_by_gtm"));

		JLabel titleLabel = new JLabel("EVA Archiv");
		titleLabel.setFont(new Font("SansSerif", Font.BOLD, 40));

		JLabel versionLabel = new JLabel("Version " + Version.getVersion());
		JLabel copyrightLabel = new JLabel("\u00a9 2008 - 2026 Musterfirma Software");
		JLabel thirdPartyLabel = new JLabel("<html>EVA Archiv verwendet Bibliotheken und <br>Komponenten von Drittanbietern.</html>");

		JXHyperlink wwwButton = new JXHyperlink();
		try {
			URI uri = new URI("https://www.musterfirma.example");
			wwwButton.setAction(new AbstractAction() {
				{
					this.putValue(Action.NAME, "www.musterfirma.example");
					this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_W));
					this.putValue(Action.SHORT_DESCRIPTION, uri.toString());
					// Disabling the link when browsing is unsupported also keeps actionPerformed
					// from running with a null desktop.
					this.setEnabled(InfoDialog.this.desktop != null && InfoDialog.this.desktop.isSupported(Desktop.Action.BROWSE));

				}

				@Override
				public void actionPerformed(ActionEvent evt) {
					try {
						InfoDialog.this.desktop.browse(uri);
						// Marks the hyperlink as visited only after the browser call returned
						// without an IOException.
						wwwButton.setClicked(true);
					} catch (IOException e) {
						Constants.LOGGER.warning(e.toString());
						SimpleDialog.show(wwwButton, "Fehlermeldung", "Der Aufruf des Webbrowsers ist fehlgeschlagen", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
					}
				}

			});
		} catch (URISyntaxException e) {
			// With an invalid URI the link keeps no action and shows only plain, non-clickable
			// text.
			wwwButton.setText("www.musterfirma.example");
			Constants.LOGGER.warning(e.toString());
		}

		JXHyperlink emsButton = new JXHyperlink();
		try {
			// The three-argument constructor takes scheme, scheme-specific part and fragment, so
			// this yields a mailto URI with no fragment.
			URI uri = new URI("mailto", "support@musterfirma.example", null);
			emsButton.setAction(new AbstractAction() {
				{
					this.putValue(Action.NAME, "support@musterfirma.example");
					this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_S));
					this.putValue(Action.SHORT_DESCRIPTION, uri.toString());
					// Mail links depend on MAIL support rather than BROWSE, so they can be enabled
					// or disabled independently of the web link.
					this.setEnabled(InfoDialog.this.desktop != null && InfoDialog.this.desktop.isSupported(Desktop.Action.MAIL));
				}

				@Override
				public void actionPerformed(ActionEvent evt) {
					try {
						InfoDialog.this.desktop.mail(uri);
						emsButton.setClicked(true);
					} catch (IOException e) {
						Constants.LOGGER.warning(e.toString());
						SimpleDialog.show(emsButton, "Fehlermeldung", "Der Aufruf des E-Mail-Programms ist fehlgeschlagen", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
					}

				}
			});
		} catch (URISyntaxException e) {
			emsButton.setText("support@musterfirma.example");
			Constants.LOGGER.warning(e.toString());
		}

		JXHyperlink emvButton = new JXHyperlink();
		try {
			URI uri = new URI("mailto", "vertrieb@musterfirma.example", null);
			emvButton.setAction(new AbstractAction() {
				{
					this.putValue(Action.NAME, "vertrieb@musterfirma.example");
					this.putValue(Action.MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_V));
					this.putValue(Action.SHORT_DESCRIPTION, uri.toString());
					this.setEnabled(InfoDialog.this.desktop != null && InfoDialog.this.desktop.isSupported(Desktop.Action.MAIL));
				}

				@Override
				public void actionPerformed(ActionEvent evt) {
					try {
						InfoDialog.this.desktop.mail(uri);
						emvButton.setClicked(true);
					} catch (IOException e) {
						Constants.LOGGER.warning(e.toString());
						SimpleDialog.show(emvButton, "Fehlermeldung", "Der Aufruf des E-Mail-Programms ist fehlgeschlagen", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
					}

				}
			});
		} catch (URISyntaxException e) {
			emvButton.setText("vertrieb@musterfirma.example");
			Constants.LOGGER.warning(e.toString());
		}

		// Create the buttons to control the dialog
		this.okButton = new JButton(exitAction);

		JButton teamButton = new JButton("Mitwirkende");
		teamButton.setMnemonic(KeyEvent.VK_M);
		teamButton.setIcon(Icons.getSmallImageIcon("emotes", "face-angel"));
		// Each click constructs a new dialog; no instance is kept in this class.
		teamButton.addActionListener((ActionEvent e1) -> new TeamDialog());

		JButton historyButton = new JButton("Versionshinweise");
		historyButton.setMnemonic(KeyEvent.VK_H);
		historyButton.setIcon(Icons.getSmallImageIcon("actions", "view-history"));
		// The release notes are loaded from a classpath resource path and shown in a generic URL
		// viewer dialog.
		historyButton.addActionListener((ActionEvent e1) -> new ShowURLDialog("Versionshinweise", Misc.getURL("/de/dalredor/evaarchiv/history.txt")));


		JButton sysButton = new JButton("Systeminformation");
		sysButton.setMnemonic(KeyEvent.VK_I);
		sysButton.setIcon(Icons.getSmallImageIcon("status", "dialog-information"));
		sysButton.addActionListener((ActionEvent e1) -> new SysinfoDialog());
		
		JButton thirdPartyButton = new JButton("Weitere Informationen");
		thirdPartyButton.setMnemonic(KeyEvent.VK_R);
		thirdPartyButton.addActionListener(e -> new ThirdPartyDialog());

		// Panel with EVA Archiv information
		JPanel infoPanel = new JPanel(new MigLayout("", "[]10[]", ""));
		infoPanel.setBackground(Color.WHITE);
		// "west" docks the large icon to the left edge, so the text rows below share the remaining
		// two columns.
		infoPanel.add(archivIconLabel, "west");
		infoPanel.add(titleLabel, "span 2, wrap");
		infoPanel.add(versionLabel, "span 2, wrap");
		// "wrap 10" ends the row and adds a 10 pixel gap before the next one, which separates the
		// text block from the button.
		infoPanel.add(copyrightLabel, "span 2, wrap 10");
		infoPanel.add(historyButton, "wrap 10");
		infoPanel.add(new JSeparator(), "growx, span 2, wrap 10");
		infoPanel.add(thirdPartyLabel, "span 2, wrap");
		infoPanel.add(thirdPartyButton);
		infoPanel.add(gtmIconLabel, "gapleft 10, wrap");

		// Contact info panel
		JPanel kontaktPanel = new JPanel(new MigLayout("", "[]10[]",""));
		kontaktPanel.setBackground(Color.WHITE);
		kontaktPanel.setBorder(BorderFactory.createTitledBorder("Kontakt"));
		// The contact panel uses three columns per row: an icon label, the value, and an optional
		// note placed after a paragraph gap.
		kontaktPanel.add(new JLabel("Anschrift", Icons.getSmallImageIcon("apps", "office-address-book"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel("Musterfirma Software, Musterstra\u00dfe 1, 12345 Musterstadt"), "span 2, wrap 10");

		kontaktPanel.add(new JLabel("Internet", Icons.getSmallImageIcon("apps", "internet-web-browser"), SwingConstants.LEFT));
		kontaktPanel.add(wwwButton, "wrap 10");

		kontaktPanel.add(new JLabel("E-Mail", Icons.getSmallImageIcon("apps", "internet-mail"), SwingConstants.LEFT));
		kontaktPanel.add(emsButton, "");
		kontaktPanel.add(emvButton, "gap para, wrap 10");

		// The separator spans all three columns so it crosses the whole contact block.
		kontaktPanel.add(new JSeparator(), "span 3, growx, wrap 10");

		kontaktPanel.add(new JLabel("EVA-Hotline", Icons.getSmallImageIcon("apps", "help-browser"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel("01234\u202f56789\u202f01"));
		kontaktPanel.add(new JLabel("Montag bis Freitag von 08:00\u202fUhr - 18:00\u202fUhr"), "gap para, wrap 10");

		kontaktPanel.add(new JLabel("Technische Hotline  ", Icons.getSmallImageIcon("actions", "configure"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel("01234\u202f56789\u202f02"));
		kontaktPanel.add(new JLabel("Montag bis Freitag von 08:00\u202fUhr - 18:00\u202fUhr"), "gap para, wrap 10");

		kontaktPanel.add(new JLabel("Vertrieb", Icons.getSmallImageIcon("mimetypes", "package-x-generic"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel("01234\u202f56789\u202f03"));
		kontaktPanel.add(new JLabel("Montag bis Freitag von 08:00\u202fUhr - 18:00\u202fUhr"), "gap para, wrap 10");

		kontaktPanel.add(new JLabel("Zentrale", Icons.getSmallImageIcon("actions", "go-home"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel("01234\u202f56789\u202f04"));
		kontaktPanel.add(new JLabel("Montag bis Freitag von 08:00\u202fUhr - 18:00\u202fUhr"), "gap para, wrap 10");

		kontaktPanel.add(new JLabel("Fax", Icons.getSmallImageIcon("tapi", "fax"), SwingConstants.LEFT));
		kontaktPanel.add(new JLabel("01234\u202f56789\u202f05"));

		// Create a panel that contains the info dialog buttons
		JPanel buttonPanel = new JPanel(new MigLayout("nogrid,fillx"));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.add(new JSeparator(), "span, growx, wrap, gapbottom 5");
		// "sg" puts the three buttons in one size group so they get equal widths, and "gap push"
		// pushes the group to the right edge.
		buttonPanel.add(this.okButton, "sg, gap push");
		buttonPanel.add(teamButton, "sg");
		buttonPanel.add(sysButton, "sg");
		

		this.setTitle("EVA Archiv - Informationen");
		this.setIconImages(Icons.getWindowIconImages());
		// Closing through the window frame disposes the native resources; a later setVisible(true)
		// on the same instance can create them again.
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setLayout(new MigLayout());
		this.setResizable(false);

		this.getContentPane().setBackground(Color.WHITE);

		this.add(infoPanel, "north");
		this.add(new JSeparator(), "span,growx,wrap,gaptop 5,gapbottom 5");
		this.add(abaIconLabel, "center,wrap");		
		this.add(kontaktPanel, "growx,wrap");
		this.add(buttonPanel, "south");

		// Configure the root pane
		this.rootPane.setBackground(Color.WHITE);
		// As the default button, OK is fired by the Enter key wherever focus is inside the dialog.
		this.rootPane.setDefaultButton(this.okButton);
		this.rootPane.setBorder(Constants.EMPTY_BORDER_10);

		// Set action for special keys
		this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
		// Binding in the focused-window input map makes Escape run the same hide action from any
		// component in the dialog.
		this.rootPane.getActionMap().put("ESC", exitAction);

		// Packing after all components are added sizes the fixed-size dialog to the preferred size
		// of its content.
		this.pack();
	}
}
