/*
 * Shows the shared logger's scroll pane in a single always-on-top, non-focusable window whose
 * position and size persist in user preferences. The frame never hides itself on close, Escape or
 * Ctrl+F12; each of these clicks the toggle button given at creation, and that button is expected
 * to call enableFrame or disableFrame. The window listener is attached only while the frame is
 * shown.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class ProtocolFrame extends JFrame {

    // -------------------------------------------------------------------------
    // Singleton:
    // -------------------------------------------------------------------------

    private static ProtocolFrame instance;

    /**
     * Only the button from the first call is stored; arguments to later calls are ignored.
     * Synchronized so concurrent first calls still create one frame.
     */
    public static synchronized ProtocolFrame getInstance(AbstractButton button) {
        if (instance == null) {
            instance = new ProtocolFrame(button);
        }
        return instance;
    }

    // -------------------------------------------------------------------------
    // Attributes:
    // -------------------------------------------------------------------------

    private WindowEventListener windowEventListener;
    private AbstractButton button;

    // -------------------------------------------------------------------------
    // Enable frame:
    // -------------------------------------------------------------------------

    public void enableFrame() {
        // The listener is attached here and removed in disableFrame, so window events reach the
        // button only while the frame is shown.
        addWindowListener(windowEventListener);
        setVisible(true);
    }

    // -------------------------------------------------------------------------
    // Disable frame:
    // -------------------------------------------------------------------------

    public void disableFrame() {
        // A hidden frame returns early, so its bounds are not saved again and the listener is not
        // removed twice.
        if (!isVisible()) {
            return;
        }
        // Save window bounds (screen coordinates):
        Rectangle bounds = getBounds();
        // Stored as "x,y,width,height", for example "30,30,640,480", which initComponents splits
        // on commas and parses back.
        Constants.USER_PREFS.put("protocol_frame_window_bounds", bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
        // Disable window event listener:
        removeWindowListener(windowEventListener);
        // Hide window:
        setVisible(false);
    }

    // -------------------------------------------------------------------------
    // Constructor:
    // -------------------------------------------------------------------------

    private ProtocolFrame(AbstractButton button) {
        // The field is set before initComponents because the key action and the window listener
        // both click this button.
        this.button = button;
        initComponents();
    }

    // -------------------------------------------------------------------------
    // Init components:
    // -------------------------------------------------------------------------

    private void initComponents() {
        windowEventListener = new WindowEventListener();

        setLayout(new BorderLayout());

        // Update look and feel UI of the scroll pane:
        SwingUtilities.updateComponentTreeUI(Globals.myLogger.getScrollPane());
        // The scroll pane belongs to the global logger, so its look and feel is refreshed before
        // it is placed in this frame.
        add(Globals.myLogger.getScrollPane(), BorderLayout.CENTER);

        // Border:
        rootPane.setBorder(Constants.EMPTY_BORDER_5);
        // Ctrl+F12 and Escape both trigger the toggle button:
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, InputEvent.CTRL_MASK), KeyEvent.VK_ESCAPE);
        // Both key strokes map to the same action key, so Ctrl+F12 and Escape behave identically.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), KeyEvent.VK_ESCAPE);
        rootPane.getActionMap().put(KeyEvent.VK_ESCAPE, new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                // Closing goes through the button rather than hiding the frame directly, so the
                // button and the frame stay in step.
                button.doClick();
            }
        });

        setTitle("EVA Archiv - Protokoll");
        setIconImages(Icons.getWindowIconImages());
        // The close box does nothing by default, and windowClosing clicks the button instead.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setAlwaysOnTop(true);
        setMinimumSize(new Dimension(640, 480));
        pack();
        // A non-focusable frame does not take keyboard focus from other windows when it appears.
        setFocusableWindowState(false);

        // Set window bounds (screen coordinates):
        String[] parts = Constants.USER_PREFS.get("protocol_frame_window_bounds", "30,30,640,480").split(",");
        int x = Integer.parseInt(parts[0]);
        int y = Integer.parseInt(parts[1]);
        int w = Integer.parseInt(parts[2]);
        int h = Integer.parseInt(parts[3]);
        // Applied after pack, so the saved size replaces the packed size.
        setBounds(new Rectangle(x, y, w, h));
    }

    // -------------------------------------------------------------------------
    // Classes:
    // -------------------------------------------------------------------------

    private class WindowEventListener extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            button.doClick();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            button.doClick();
        }
    }
}
