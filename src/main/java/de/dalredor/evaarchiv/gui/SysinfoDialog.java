/*
 * Modal dialog that, as soon as it is constructed, reads operating system, display, Java runtime,
 * memory and user properties into labels on three tabs and shows itself. Everything is read once
 * in initComponents, so the figures, notably the memory ones, are a snapshot from the moment of
 * opening. The OK button, the Enter key through the default button, the Escape key and closing the
 * window all dispose the dialog. Because the dialog is modal, the final setVisible(true) blocks,
 * and the constructor returns only after the dialog is closed.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

/**
 * For displaying information about the system.
 */
public class SysinfoDialog extends JDialog {

  /**
   * For displaying system information OS, runtime environment and user information.
   */
  private Box osBox, javaBox, userBox;
  /**
   * The ok button.
   */
  private JButton okButton;
  /**
   * For displaying some information.
   */
  private JLabel label;
  /**
   * For easily show and switch between the information panels.
   */
  private JTabbedPane infoPane;
  /**
   * The button box.
   */
  private Box buttonBox;
  /**
   * Abstract Actions.
   */
  private Action exitAction;
  /**
   * For generating infos.
   */
  private String txt;

  /**
   * Creates new form SysinfoDialog
   */
  public SysinfoDialog() {
    // Field initializers, including the runtime field below, have already run at this point, so
    // initComponents can use them.
    initComponents();
  }

  /**
   * Create System runtime environment.
   */
  private Runtime runtime = Runtime.getRuntime();

  /**
   * Creates nd installs components.
   */
  private void initComponents() {
    // A single action serves both the OK button and the Escape binding, and both dispose the
    // dialog.
    exitAction = new AbstractActions.AbstractOkAction() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        SysinfoDialog.this.dispose();
      }
    };
    //first tab OS box with system information
    infoPane = new JTabbedPane();
    // Every label is created into the shared label field and added to its box at once, before the
    // next label replaces the reference.
    osBox = new Box(BoxLayout.PAGE_AXIS);
    osBox.setBorder(BorderFactory.createTitledBorder("System"));
    label = new JLabel();
    label.setText(Constants.OS_NAME);
    osBox.add(label);
    label = new JLabel();
    label.setText("Version: " + Constants.OS_VERSION);
    osBox.add(label);
    label = new JLabel();
    label.setText("Architektur: " + Constants.OS_ARCH);
    osBox.add(label);
    label = new JLabel();
    label.setText("Verfügbare Prozessoren: " + runtime.availableProcessors());
    osBox.add(label);
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    // Each screen device becomes its own label line.
    GraphicsDevice[] devices = env.getScreenDevices();
    label = new JLabel();
    label.setText("Anzeigegeräte:");
    osBox.add(label);
    txt = "keine";
    if (devices.length > 0) {
      for (GraphicsDevice device : devices) {
        // The empty prefix gives the wording for devices with exclusive full-screen support, while
        // the "keine " prefix negates it for the others.
        txt = " - Anzeige " + device.getIDstring() + ": " + (device.isFullScreenSupported() ? "" : "keine ") + "Unterstützung für exclusiven Vollbildmodus, "
                  + "verfügbarer Speicher: " + device.getAvailableAcceleratedMemory();
        label = new JLabel();
        label.setText(txt);
        osBox.add(label);
      }
    }
    //second tab Java box with Java runtime enviromentsystem information
    javaBox = new Box(BoxLayout.PAGE_AXIS);
    javaBox.setBorder(BorderFactory.createTitledBorder("Java"));
    label = new JLabel();
    label.setText("Version: " + System.getProperty("java.version"));
    javaBox.add(label);
    label = new JLabel();
    label.setText("Vendor: " + System.getProperty("java.vendor"));
    javaBox.add(label);
    label = new JLabel();
    label.setText("Installations-Verzeichnis: " + System.getProperty("java.home"));
    javaBox.add(label);
    label = new JLabel();
    label.setText("Temporäres-Verzeichnis: " + System.getProperty("java.io.tmpdir"));
    javaBox.add(label);
    label = new JLabel();
    label.setText("Unterstüzte Bildformate (Image I/0 Library): ");
    javaBox.add(label);
    label = new JLabel();
    // The sorted reader suffixes are split at "MHTM" across two labels: headSet with true keeps
    // everything up to and including it, and tailSet with false keeps everything after it, so each
    // suffix appears exactly once.
    label.setText(" - lesen: " + Globals.imageIOReaderFileSuffixes.headSet("MHTM", true));
    javaBox.add(label);
    label = new JLabel();
    label.setText(" - lesen: " + Globals.imageIOReaderFileSuffixes.tailSet("MHTM", false));
    javaBox.add(label);
    label = new JLabel();
    // Writer suffixes come straight from ImageIO rather than from the shared set; Arrays.asList
    // gives the array a readable list form in the text.
    label.setText(" - schreiben: " + Arrays.asList(ImageIO.getWriterFileSuffixes()));
    javaBox.add(label);
    // The three values are read one after another: freeMemory is the unused part of totalMemory,
    // the heap currently allocated, and maxMemory is the limit the heap may grow to.
    long freeMem = runtime.freeMemory();
    long totalMem = runtime.totalMemory();
    long maxMem = runtime.maxMemory();
    String msg = "Freier Speicher: " + Misc.longBytesToString(freeMem)
            + " Gesamter Speicher: " + Misc.longBytesToString(totalMem)
            + " Maximaler Speicher: " + Misc.longBytesToString(maxMem);
    label = new JLabel();
    label.setText("Speicher: " + msg);
    javaBox.add(label);
    //third tab user box with user settings information
    userBox = new Box(BoxLayout.PAGE_AXIS);
    userBox.setBorder(BorderFactory.createTitledBorder("Benutzer"));
    label = new JLabel();
    label.setText("Name: " + System.getProperty("user.name"));
    userBox.add(label);
    label = new JLabel();
    label.setText("Benutzer-Verzeichnis: " + System.getProperty("user.home"));
    userBox.add(label);
    label = new JLabel();
    label.setText("Arbeits-Verzeichnis: " + System.getProperty("user.dir"));
    userBox.add(label);
    // JTabbedPane
    infoPane.add("System", osBox);
    infoPane.add("Java-Umgebung", javaBox);
    infoPane.add("Benutzereinstellungen", userBox);
    // JButton with exit action
    okButton = new JButton(exitAction);
    // Glue on both sides of the button centers it horizontally in the bottom row.
    buttonBox = new Box(BoxLayout.LINE_AXIS);
    buttonBox.add(Box.createHorizontalGlue());
    buttonBox.add(okButton);
    buttonBox.add(Box.createHorizontalGlue());
    //set the JDialog
    setTitle("EVA Archiv - Systeminformation");
    // Being modal, the dialog blocks the caller of setVisible(true) below until it is disposed.
    setModal(true);
    setIconImages(Icons.getWindowIconImages());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    setResizable(false);
    add(infoPane, BorderLayout.CENTER);
    add(buttonBox, BorderLayout.PAGE_END);
    // As the default button, OK is also triggered by the Enter key.
    rootPane.setDefaultButton(okButton);
    rootPane.setBorder(Constants.EMPTY_BORDER_5);
    // use of accelerator keys like ESC
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", exitAction);
    // The dialog is packed before it is positioned, so the centering uses its final size.
    pack();
    // Centers the dialog over the main window, or on the screen when that reference is null.
    setLocationRelativeTo(Globals.evaArchiv);
    setVisible(true);
  }
}
