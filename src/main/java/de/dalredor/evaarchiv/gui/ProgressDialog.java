/*
 * Shows a modal, non-resizable progress window for a SwingWorker and returns a value the worker
 * reports. showDialog starts the worker and then blocks in setVisible until the dialog is hidden,
 * after which it returns whatever returnValue holds. The worker talks to the dialog through
 * property events: "PROGRESS" sets the bar, "PUBLISH" sets the bar text, and "RESULT" stores the
 * return value and closes the window. One CancelAction, bound to the button, Enter, Escape,
 * Shift+3 and the window's close button, interrupts the worker when cancelling is allowed.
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * Diese Klasse erzeugt einen Progressbar Dialog, der
 * den Fortschritt eines SwingWorkers anzeigt<br/>
 *
 */
public class ProgressDialog extends JDialog implements PropertyChangeListener{

  /**
   * When true, the bar shows no text and stays animated until a PROGRESS value of 100 arrives.
   */
  private final boolean indeterminate;
  private final SwingWorker workerThread;
  private Object returnValue;
  /** die ProgressBar */
  private JProgressBar progressBar;

  /**
   * Konstruktor
   *
   * @param workerThread  Thread
   * @param parent    Parent
   * @param location    Position
   * @param cancelAllowed Abbruch erlaubt
   * @param returnValueOnCancel  Rückgabewert
   * @param indeterminate  unbestimmter Fortschritt
   * @param title     Titel
   * @param subTitle    Untertitel
   * @param message    Nachricht
   */
  public ProgressDialog(SwingWorker workerThread, Component parent, Point location, boolean cancelAllowed, Object returnValueOnCancel, boolean indeterminate, String title, String subTitle, String message) {

    this.workerThread = workerThread;
    // The dialog registers for the worker's property events here, before showDialog executes the
    // worker, so no early event is missed.
    this.workerThread.addPropertyChangeListener(this);

    this.indeterminate = indeterminate;
    // Returned by showDialog when no "RESULT" event arrives before the dialog closes, e.g. when
    // the window is closed after the worker ended without one.
    this.returnValue = returnValueOnCancel;
    // Built before the panels because the button panel uses it. When cancelling is not allowed, it
    // is created disabled and no button panel is added.
    this.cancelAction = new CancelAction(cancelAllowed);

    add(createBannerPanel(), BorderLayout.NORTH);
    add(createContentPanel(), BorderLayout.CENTER);

    if (cancelAllowed) {
      add(createButtonPanel(),  BorderLayout.SOUTH);
    }

    String enterPushed = "EnterPushed";
    // Enter, Escape and Shift+3 all run the cancel action. While the action is disabled, these key
    // bindings do nothing.
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
    rootPane.getActionMap().put(enterPushed, this.cancelAction);

    String escapePushed = "EscapePushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
    rootPane.getActionMap().put(escapePushed, this.cancelAction);

    String abbrechenPushed = "CancelPushed";
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.SHIFT_DOWN_MASK), abbrechenPushed);
    rootPane.getActionMap().put(abbrechenPushed, this.cancelAction);

    setIconImages(Icons.getWindowIconImages());
    // These labels exist because createBannerPanel and createContentPanel ran above.
    // informationIcon and font are field initializers, which Java runs before this constructor
    // body even though they are declared further down.
    this.iconLabel.setIcon(this.informationIcon);
    this.messageLabel.setForeground(Color.BLACK);

    this.titleLabel.setText(title);
    this.subTitleLabel.setText(subTitle);
    this.messageLabel.setText(message);

    // The first pack gives the real size needed for the screen-edge checks below.
    pack();
    // Placement order: centred on the parent if one is given, otherwise at location pulled back
    // onto the screen, otherwise centred on the main window. Example: with a screen width of 1920,
    // a dialog width of 400 and location.x of 1700, the dialog overshoots by 180, so x becomes
    // 1520. Only the right and bottom edges are checked, and the caller's Point is changed in
    // place.
    if (parent != null) {
      setLocationRelativeTo(parent);
    } else if (location != null) {
      final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      if (location.x + getWidth() > screenSize.width) {
        location.x -= (location.x + getWidth()) - screenSize.width;
      }

      if (location.y + getHeight() > screenSize.height) {
        location.y -= (location.y + getHeight()) - screenSize.height;
      }
      setLocation(location);
    } else {
      setLocationRelativeTo(Globals.evaArchiv);
    }

    // While the worker runs, the window's close button acts as "Abbrechen" and does nothing when
    // cancelling is not allowed; once the worker has ended, it closes the window.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        if (workerThread.isDone()) {
          setVisible(false);
        } else if (cancelAction.isEnabled()) {
          cancelAction.actionPerformed(null);
        }
      }
    });
    setResizable(false);
    // Modal, so setVisible(true) in showDialog blocks until the dialog is hidden.
    setModal(true);
    pack();

    requestFocusInWindow();
  }// CONSTRUCTOR END

  /**
   * Startet den Worker und zeigt den Dialog an
   *
   * @return Object
   */
  public Object showDialog() {
    // The value returned is returnValueOnCancel unless a RESULT event has replaced it.
    this.workerThread.execute();
    setVisible(true);
    return this.returnValue;
  }

  // PRIVATE Member
  private final ImageIcon informationIcon = Icons.getImageIcon("48", "status", "dialog-information");
  /**
   * A plain variant of the banner title font, shared by the banner labels and the message label.
   */
  private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
  private JLabel iconLabel, titleLabel, subTitleLabel, messageLabel;
  /**
   * Einen "Abbrechen" Knopf
   */
  private JButton cancelButton;
  /**
   * Abbrechen Action
   */
  private final Action cancelAction;

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    String propertyName = e.getPropertyName();
    Object newValue = e.getNewValue();

    // Event names are matched exactly and are case-sensitive. Any other property, such as
    // SwingWorker's own "state" or lowercase "progress", is ignored.
    if (propertyName.equals("PROGRESS")) {
      int progress = (Integer) newValue;
      // In indeterminate mode, a value of 100 switches the bar to determinate so it shows as full.
      // Any other value keeps it animated.
      if (this.indeterminate) {
        this.progressBar.setIndeterminate(progress != 100);
      }
      this.progressBar.setValue(progress);
    } else if (propertyName.equals("PUBLISH")) {
      String message = (String) newValue;
      // The text is drawn only when string painting is on, which createContentPanel enables only
      // for determinate bars.
      this.progressBar.setString(message);
    } else if (propertyName.equals("RESULT")) {
      // Hiding the modal dialog lets showDialog return this value.
      this.returnValue = newValue;
      setVisible(false);
      dispose();
    }
  }

  /**
   * Erzeugt einer Banner am Anfang des Dialogs
   *
   * @return JComponent die Bannerkomponente zurück
   */
  private JComponent createBannerPanel() {
    // Also sets the window title from Globals.UCI.
    setTitle(Globals.UCI + " Archiv - Fortschritt");
    this.titleLabel = new JLabel("", SwingConstants.CENTER);
    this.titleLabel.setForeground(Color.WHITE);
    this.titleLabel.setFont(this.font);
    this.subTitleLabel = new JLabel("", SwingConstants.CENTER);
    this.subTitleLabel.setForeground(Color.WHITE);
    this.subTitleLabel.setFont(this.font);
    JPanel bannerPanel = new JPanel(new MigLayout("fillx")) {
      @Override
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        //Erzeuge einen Farbverlauf vom Abasoft Rot zum Hellen Abasoft Rot
        JideSwingUtilities.fillGradient((Graphics2D) g, new Rectangle(getWidth(), getHeight()), Constants.ABASOFT_ROT, Constants.ABASOFT_ROT.brighter(), false);
      }
    };

    this.iconLabel = new JLabel();
    // The empty 48×48 label on the right balances the icon cell on the left, keeping the title and
    // subtitle centred.
    JLabel dummyLabel = new JLabel();
    dummyLabel.setPreferredSize(new Dimension(48, 48));

    // The icon and the spacer each span both rows. The wrap after the spacer puts the subtitle on
    // the second row.
    bannerPanel.add(this.iconLabel, "span 1 2");
    bannerPanel.add(this.titleLabel, "align center");
    bannerPanel.add(dummyLabel, "span 1 2, gap push, wrap");
    bannerPanel.add(this.subTitleLabel, "align center");
    return bannerPanel;
  }

  /**
   * Erzeugt den Panel des Dialogfensters mit dem Nachrichtenlabel und der
   * ProgressBar
   *
   * @return JComponent die Contentkomponente zurück
   */
  private JComponent createContentPanel() {
    this.messageLabel = new JLabel();
    this.messageLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    this.messageLabel.setOpaque(true);
    this.messageLabel.setBackground(new Color(245, 245, 245));
    this.messageLabel.setFont(this.font);
    this.messageLabel.setForeground(Color.BLACK);

    this.progressBar = new JProgressBar();
    this.progressBar.setStringPainted(this.indeterminate ? false : true);
    this.progressBar.setIndeterminate(this.indeterminate);
    this.progressBar.setBackground(new Color(245, 245, 245));
    this.progressBar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(this.messageLabel, BorderLayout.CENTER);
    contentPanel.add(this.progressBar, BorderLayout.SOUTH);

    return contentPanel;
  }

  /**
   * Erzeuge Buttonpanel
   *
   * @return JPanel ButtonPanel zurück
   */
  private ButtonPanel createButtonPanel() {
    this.cancelButton = new JButton(this.cancelAction);
    // The cancel button becomes the default button, so Enter also presses it.
    rootPane.setDefaultButton(this.cancelButton);

    ButtonPanel buttonPanel = new ButtonPanel();
    buttonPanel.setAlignment(SwingConstants.CENTER);
    buttonPanel.setSizeConstraint(1);
    buttonPanel.add(this.cancelButton, "AFFIRMATIVE");

    Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setBorder(border);
    return buttonPanel;
  }

  /**
   * Inner Class für Abbrechen
   *
   *
   */
  private class CancelAction extends AbstractAction {

    /**
     * Konstruktor
     *
     * @param enable Enabled
     */
    public CancelAction(boolean enable) {
      // The enabled state is fixed here. A disabled action also blocks the key bindings and the
      // close-button cancel in the window listener.
      setEnabled(enable);
      putValue(Action.NAME, "Abbrechen");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_A);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // cancel(true) interrupts the worker thread, and a worker that has already finished is left
      // alone. Cancelling does not close the dialog by itself: it closes on a RESULT event or
      // through the close button once the worker is done.
      if (workerThread != null) {
        if (!workerThread.isDone()) {
          workerThread.cancel(true);
        }
      }
    }
  }
}
