/*
 * Shows one shared modal dialog that accepts a password when it equals any entry of a list the
 * caller passes in. getInstance creates the single instance lazily. showDialog resets the state,
 * fills in the banner and message texts, positions the dialog and blocks in setVisible until exit
 * hides it, then returns the result exit stored. exit also overwrites every array in the caller's
 * list with '0' characters, whether the check passed or failed. The OK and Cancel buttons, Enter
 * and Escape all end in that exit path, and focus listeners decide which button Enter presses.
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

/**
 * PasswordDialog
 * <p>
 * Implementiert als Singleton -> getInstance()
 * </p>
 */
@SuppressWarnings("serial")
public class CommonPasswordDialog extends JDialog {

    // <editor-fold defaultstate="collapsed" desc="Singleton">
    private static volatile CommonPasswordDialog instance = null;

    /**
     * Double-checked locking: the volatile field lets the first unlocked read see a fully built
     * dialog, and the second read inside the lock keeps two threads from both creating one.
     */
    public static CommonPasswordDialog getInstance() {
        CommonPasswordDialog inst = instance;
        if (inst == null) {
            synchronized (CommonPasswordDialog.class) {
                inst = instance;
                if (inst == null) {
                    instance = inst = new CommonPasswordDialog();
                }
            }

        }
        return inst;
    }
    // </editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Member">
    private static final ImageIcon warningIcon = Icons.getImageIcon("48",
                                                                    "status",
                                                                    "dialog-password");
    /**
     * Plain version of the banner title font, shared by the banner texts, the message and the
     * password label and field.
     */
    private final Font font = new BannerPanel().getTitleFont().deriveFont(Font.PLAIN);
    /**
     * Result of the last showDialog call, written only by exit.
     */
    private boolean returnValue;
    //</editor-fold>

    /**
     * Constructor
     */
    public CommonPasswordDialog() {
        initComponents();
    }

    //<editor-fold defaultstate="collapsed" desc="Swing Components">
    private JLabel iconLabel;
    private JLabel titleLabel;
    private JLabel subTitleLabel;
    private JLabel messageLabel;
    private JButton okButton;
    private JButton cancelButton;
    private Action okAction;
    private Action cancelAction;
    //</editor-fold>

    public boolean showDialog(Component parent, Point location, List<char[]>
            passwordList, String title, String subTitle, String message) {
        // Reset first, because closing with the window button hides the dialog without calling
        // exit, which then leaves false as the answer.
        returnValue = false;
        if (isVisible()) {
            setVisible(false);
        }
        // The list is kept by reference, and exit overwrites these same arrays, so the caller
        // cannot reuse them after the dialog closes.
        this.passwordList = passwordList;
        passwordField.setText("");
        // Each call starts again with three attempts.
        trysLeft = 3;
        iconLabel.setIcon(warningIcon);
        messageLabel.setForeground(Color.BLUE.darker());
        setTitle(title);
        titleLabel.setText(title);
        subTitleLabel.setText(subTitle);
        messageLabel.setText(message);
        setDefaultButton(okButton);
        pack();
        // The dialog is centred on the parent if one is given. Otherwise it goes at the given
        // point moved back onto the screen, and without a point it is centred on the main window.
        if (parent != null) {
            setLocationRelativeTo(parent);
        } else {
            if (location != null) {
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // Shifts the point left by the overhang: with x 1800, width 300 and a 1920-pixel
                // screen, x becomes 1620. The caller's Point is changed in place, and a point left
                // of or above the screen is not moved.
                if (location.x + getWidth() > screenSize.width) {
                    location.x -= (location.x + getWidth() - screenSize.width);
                }
                if (location.y + getHeight() > screenSize.height) {
                    location.y -= (location.y + getHeight() - screenSize.height);
                }
                this.setLocation(location);
            } else {
                setLocationRelativeTo(Globals.evaArchiv);
            }
        }
        passwordField.requestFocusInWindow();
        // The dialog is modal, so this blocks until exit or the window button hides it.
        setVisible(true);
        return returnValue;
    }

    private void initComponents() {
        okAction = new CommonPasswordDialog.OkAction();
        cancelAction = new CommonPasswordDialog.CancelAction();

        add(createBannerPanel(), BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        add(createButtonPanel(), BorderLayout.SOUTH);

        String enterPushed = "EnterPushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), enterPushed);
        // Enter presses whichever button is currently the root pane's default, so it cancels while
        // the Cancel button has focus.
        rootPane.getActionMap().put(enterPushed, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                rootPane.getDefaultButton().doClick();
            }

        });
        String escapePushed = "EscapePushed";
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), escapePushed);
        rootPane.getActionMap().put(escapePushed, cancelAction);
        setIconImages(Icons.getWindowIconImages());
        // Hiding instead of disposing keeps the singleton's components for the next call.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setResizable(false);
        setModal(true);
        pack();
    }

    /**
     * exit
     * 
     * @param returnValue 
     */
    private void exit(boolean returnValue) {
        // Runs for both results, so the listed passwords are wiped on success and on failure
        // alike.
        if (passwordList != null) {
            passwordList.forEach(password -> {
                Arrays.fill(password, '0');
            });
        }
        // Stored before hiding, because hiding releases the blocked setVisible in showDialog,
        // which then returns this value.
        this.returnValue = returnValue;
        setVisible(false);
    }

    // <editor-fold defaultstate="collapsed" desc="Banner">
    private JComponent createBannerPanel() {
        titleLabel = new JLabel("", JLabel.CENTER);
        titleLabel.setForeground(Color.WHITE);
        titleLabel.setFont(font);
        subTitleLabel = new JLabel("", JLabel.CENTER);
        subTitleLabel.setForeground(Color.WHITE);
        subTitleLabel.setFont(font);
        // The gradient is painted after the normal background and before the child labels, which
        // Swing paints later, so the labels stay on top.
        JPanel p = new JPanel(new MigLayout("fillx")) {

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                JideSwingUtilities.fillGradient((Graphics2D) g,
                                                new Rectangle(getWidth(),
                                                              getHeight()),
                                                Constants.ABASOFT_ROT,
                                                Constants.ABASOFT_ROT.brighter(), false);
            }

        };

        iconLabel = new JLabel();
        JLabel dummyLabel = new JLabel();
        // Same 48-pixel size as the icon on the left, so the title and subtitle sit centred
        // between two equal columns.
        dummyLabel.setPreferredSize(new Dimension(48, 48));
        p.add(iconLabel, "span 1 2");
        p.add(titleLabel, "align center");
        p.add(dummyLabel, "span 1 2, gap push, wrap");
        p.add(subTitleLabel, "align center");

        return p;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Content">
    private JPasswordField passwordField;
    private int trysLeft;
    private List<char[]> passwordList;

    private JComponent createContentPanel() {
        messageLabel = new JLabel();
        messageLabel.setOpaque(true);
        messageLabel.setBackground(new Color(245, 245, 245));
        messageLabel.setFont(font);

        passwordField = new JPasswordField(30);
        passwordField.setFont(font);
        JLabel passwordLabel = new JLabel("Passwort:");
        passwordLabel.setDisplayedMnemonic(KeyEvent.VK_P);
        passwordLabel.setLabelFor(passwordField);
        passwordLabel.setOpaque(true);
        passwordLabel.setBackground(new Color(245, 245, 245));
        passwordLabel.setFont(font);

        JPanel contentPanel = new JPanel(new MigLayout());
        contentPanel.setBackground(new Color(245, 245, 245));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
        contentPanel.add(messageLabel, "wrap para");
        contentPanel.add(passwordLabel, "split 2");
        contentPanel.add(passwordField, "gap para");

        return contentPanel;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Button">
    // Button Panel
    private ButtonPanel createButtonPanel() {
        okButton = new JButton(okAction);
        // Focusing OK makes it the default again.
        okButton.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                setDefaultButton(okButton);
            }

        });
        cancelButton = new JButton(cancelAction);
        cancelButton.addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(FocusEvent e) {
                setDefaultButton(cancelButton);
            }

            @Override
            public void focusLost(FocusEvent e) {
                // When Cancel loses focus the default goes back to OK. It is set on the root pane
                // directly so that focus is not pulled to the button.
                rootPane.setDefaultButton(okButton);
            }

        });

        ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setAlignment(SwingConstants.CENTER);
        buttonPanel.setSizeConstraint(1);
        buttonPanel.add(okButton, "AFFIRMATIVE");
        buttonPanel.add(cancelButton, "CANCEL");
        Border border = BorderFactory.createCompoundBorder(new PartialEtchedBorder(EtchedBorder.LOWERED, SwingConstants.TOP),
                                                           BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setBorder(border);

        return buttonPanel;
    }

    /**
     * Also selects the button and asks focus for it. showDialog calls this before asking focus for
     * the password field, so the field ends up focused while OK stays the default.
     */
    private void setDefaultButton(JButton defaultButton) {
        rootPane.setDefaultButton(defaultButton);
        defaultButton.setSelected(true);
        defaultButton.requestFocusInWindow();
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Actions">
    /**
     * OkAction
     */
    private class OkAction extends AbstractActions.AbstractOkAction {

        public void actionPerformed(ActionEvent e) {
            // A null or empty list matches nothing, so every entry counts as wrong.
            if (passwordList != null && !passwordList.isEmpty()) {
                boolean exit = false;
                for (char[] password : passwordList) {
                    // Each listed password is tried in turn, and the first equal one ends the
                    // search.
                    if (Arrays.equals(passwordField.getPassword(), password)) {
                        exit = true;
                        break;
                    }
                }
                if (exit) {
                    exit(true);
                    return;
                }
            }
            OkDialog.getInstance().showDialog(CommonPasswordDialog.this,
                                              null,
                                              1,
                                              "Passwort",
                                              "Eingabefehler",
                                              "Das eingegebene Passwort ist falsch!");
            passwordField.requestFocusInWindow();
            // With three attempts, the third wrong entry closes the dialog with false.
            if (--trysLeft < 1) {
                exit(false);
            }
        }

    }

    /**
     * CancelAction
     */
    private class CancelAction extends AbstractActions.AbstractCancelAction {

        /**
         * Cancel and the Escape binding both end the dialog with false.
         */
        public void actionPerformed(ActionEvent e) {
            exit(false);
        }
    }
    // </editor-fold>

}
