/*
 * Puts an icon with a popup menu into the desktop system tray, if the platform has one, and offers
 * methods to show or remove it, pop up notifications and switch on the update entry. The
 * constructor builds the icon and menu in initComponents and then adds the icon through enable.
 * Without tray support nothing is built, so all fields stay null and each public method checks its
 * field for null and does nothing. The update entry stays disabled until enableUpdateItem is
 * called. The icon's own action event restores the main window from the minimized state.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * For displaying the system tray icon.
 */
public class SysTray {

  /**
   * The tray icon.
   */
  private TrayIcon trayIcon;
  /**
   * Shared desktop tray; stays null when the platform has none, which is what enable and disable
   * test before using it.
   */
  private SystemTray systemTray;
  /**
   * The popup menu.
   */
  private PopupMenu popupMenu;
  /**
   * The about menu item.
   */
  private MenuItem aboutItem;
  /**
   * The update menu item.
   */
  private MenuItem updateItem;
  /**
   * The reset window bounds menu item.
   */
  private MenuItem resetWindowBoundsItem;
  /**
   * The exit menu item.
   */
  private MenuItem exitItem;

  /**
   * The constructor.
   */
  public SysTray() {
    if (!SystemTray.isSupported()) {
      Constants.LOGGER.warning("Das System-Tray wird nicht unterstützt.");
    } else {
      initComponents();
      enable();
    }
  }

  /**
   * Enables the tray icon.
   */
  public final void enable() {
    if (systemTray != null) {
      try {
        systemTray.add(trayIcon);
      } catch (AWTException e) {
        // Only AWTException, raised when the tray is not available at this moment, is caught; the
        // icon then simply is not shown.
        Constants.LOGGER.warning("Das System-Tray-Symbol kann nicht angezeigt werden.");
      }
    }
  }

  /**
   * Disables the tray icon.
   */
  public void disable() {
    if (systemTray != null) {
      // Removing an icon that is not in the tray takes no action, so disable may be called more
      // than once.
      systemTray.remove(trayIcon);
    }
  }

  /**
   * Displays a popup notification.
   *
   * @param caption The popup caption.
   * @param message The popup message.
   * @param messageType The popup message type.
   */
  public void displayMessage(String caption, String message, TrayIcon.MessageType messageType) {
    // Without a tray the message is dropped, so callers need not check for tray support first.
    if (trayIcon != null) {
      trayIcon.displayMessage(caption, message, messageType);
    }
  }

  /**
   * Enables the update menu item.
   */
  public void enableUpdateItem() {
    if (updateItem != null) {
      updateItem.setEnabled(true);
    }
  }

  /**
   * Creates and installs components (menu etc.).
   */
  private void initComponents() {
    popupMenu = new PopupMenu("EVA Archiv");
    // Uses the fourth image of the window icon list; auto-size scales it to whatever size the tray
    // asks for.
    trayIcon = new TrayIcon(Icons.getWindowIconImages().get(3));
    trayIcon.setImageAutoSize(true);
    systemTray = SystemTray.getSystemTray();
    aboutItem = new MenuItem("Über");
    aboutItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        InfoDialog infoDialog = InfoDialog.getInstance();
        infoDialog.enableDialog(true);
      }
    });
    updateItem = new MenuItem("Update installieren");
    updateItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        new UpdateDialog();
      }
    });
    // Starts disabled; only enableUpdateItem switches it on.
    updateItem.setEnabled(false);
    resetWindowBoundsItem = new MenuItem("Fensterposition zurücksetzen");
    resetWindowBoundsItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Moves and resizes the main window to the rectangle returned for the user preferences,
        // which is passed a 1000 by 750 rectangle at (20, 10).
        Globals.evaArchiv.setBounds(ConfigurationSettings.windowBoundsEvaArchiv(Constants.USER_PREFS, new Rectangle(20, 10, 1000, 750)));
      }
    });
    exitItem = new MenuItem("Ausblenden");
    exitItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Hides only the tray icon; the application keeps running, and enable can add the icon
        // again.
        systemTray.remove(trayIcon);
      }
    });
    popupMenu.add(aboutItem);
    popupMenu.add(updateItem);
    popupMenu.addSeparator();
    popupMenu.add(resetWindowBoundsItem);
    popupMenu.addSeparator();
    popupMenu.add(exitItem);
    trayIcon.setPopupMenu(popupMenu);
    trayIcon.setImageAutoSize(true);
    trayIcon.setToolTip("EVA Archiv");
    trayIcon.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The main window may not exist yet when the icon is used; NORMAL de-iconifies it.
        if (Globals.evaArchiv != null) {
          Globals.evaArchiv.setState(Frame.NORMAL);
        }
      }
    });
  }
}
