/*
 * Modal dialog that shows an image with a list of text lines scrolling upward over it in an
 * endless loop. initComponents measures the lines in a bold font to get the widest line and the
 * total text height, loads the image and builds the inner Animation panel. A thread owned by that
 * panel raises the shared scrollPosition by 2 pixels every 50 ms and, once the whole text has
 * passed, sets it back to startPosition. paintComponent turns that position into the first visible
 * line and its baseline. The thread starts when the panel becomes displayable and is interrupted
 * when the panel is removed, which happens when the dialog is disposed by OK, Escape or closing.
 */
package de.dalredor.evaarchiv.gui;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

public class TeamDialog extends JDialog {

  /**
   * Panel size used when the image cannot be loaded.
   */
  private static final int IMAGE_WIDTH = 654;
  private static final int IMAGE_HEIGHT = 277;

  /**
   * Creates new form TeamDialog
   */
  public TeamDialog() {
    initComponents();
  }

  /**
   * Vertical margins in pixels kept free of text above and below the text column.
   */
  private static final int TOP = 2;
  private static final int BOTTOM = 2;

  /**
   * Scroll offset the text starts from and returns to; a negative value puts the first line below
   * the top of the panel, so the text rises into view from there.
   */
  private int startPosition = -IMAGE_HEIGHT;

  private JPanel contentPanel;

  private JPanel buttonPanel;

  private JButton okButton;

  private Action exitAction;

  /**
   * Stays null when no icon is found; painting then skips the image.
   */
  private Image image;

  private Dimension imageSize = new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT);

  /**
   * Text lines, one entry per drawn row; entries holding only the line separator appear as blank
   * rows between groups.
   */
  private Vector<String> text;

  private Font font;

  private FontMetrics fontMetric;

  private Thread animationThread;

  /**
   * Pixels the text has scrolled so far; the animation thread writes it and paintComponent reads
   * it.
   */
  private int scrollPosition;

  /**
   * Total text height, number of lines times line height; once scrollPosition exceeds it, the last
   * line has left the panel.
   */
  private int maxPosition;

  /**
   * Width of the widest line plus 10 pixels; the text column and the repaint area are sized from
   * it.
   */
  private int maxWidth;

  /**
   * Line height that maps scroll pixels to line indices in paintComponent.
   */
  private int fontHeight;

  /**
   * Creates and installs components
   */
  private void initComponents() {
    font = new Font("SansSerif", Font.BOLD, Icons.getScaledSizeInt(20));
    // Metrics for the chosen font; their line height and string widths drive all the scroll and
    // centering arithmetic.
    fontMetric = getFontMetrics(font);
    fontHeight = fontMetric.getHeight();
    text = new Vector<String>();
    setVector();
    for (int i = 0; i < text.size(); i++) {
      // Example: if the widest line measures 200 px, maxWidth becomes 210.
      maxWidth = Math.max(maxWidth, fontMetric.stringWidth(text.get(i)) + 10);
    }
    // Example: 50 lines at 24 px give a maxPosition of 1200.
    maxPosition = text.size() * fontMetric.getHeight();
    // Falls back to 16 px when the metrics report a zero height, so the divisions by fontHeight in
    // paintComponent cannot divide by zero; maxPosition was already computed from the metrics
    // value.
    if (fontHeight == 0) {
      fontHeight = 16;
    }
    ImageIcon icon = Icons.getImageIcon("", "", "abasoftlogobig");
    // When no icon is returned, the default 654 by 277 size and start position remain in effect.
    if (icon != null) {
      image = icon.getImage();
      imageSize = new Dimension(icon.getIconWidth(), icon.getIconHeight());
      // Example: a 277 px high image gives a startPosition of -227, so the first line appears
      // about 227 px down, within the image's lower 50 px, and rises from there.
      startPosition = -imageSize.height + 50;
    }
    scrollPosition = startPosition;
    // A single action serves both the OK button and the Escape binding, and both dispose the
    // dialog, which also stops the animation.
    exitAction = new AbstractActions.AbstractOkAction() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        TeamDialog.this.dispose();
      }
    };
    okButton = new JButton(exitAction);
    buttonPanel = new JPanel();
    buttonPanel.setBackground(Color.WHITE);
    buttonPanel.add(okButton);
    contentPanel = new JPanel();
    contentPanel.setBackground(Color.WHITE);
    // Creating the panel creates its thread but does not start it; the thread starts once the
    // panel becomes displayable.
    contentPanel.add(new Animation());
    setTitle("EVA Archiv - Mitwirkende");
    setModal(true);
    setIconImages(Icons.getWindowIconImages());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // MigLayout docks the animation panel at the top, and the button panel takes the remaining
    // space below it.
    setLayout(new MigLayout());
    setResizable(false);
    getContentPane().setBackground(Color.WHITE);
    add(contentPanel, "north");
    add(buttonPanel, "center");
    rootPane.setDefaultButton(okButton);
    // Accelerator-Key erhalten (ESC)
    rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    rootPane.getActionMap().put("ESC", exitAction);
    // pack makes the dialog displayable, which calls Animation.addNotify and so starts the
    // scrolling before the dialog is visible.
    pack();
    setLocationRelativeTo(Globals.evaArchiv);
    // Focus goes to OK before the dialog is shown, and as the default button OK also answers the
    // Enter key.
    okButton.requestFocusInWindow();
    // Being modal, the dialog blocks this call until it is disposed.
    setVisible(true);
  }

  /**
   * Panel that draws the image and the visible slice of the text; it owns the scroll thread, while
   * the state that thread changes lives in the enclosing dialog.
   */
  private class Animation extends JPanel {

    public Animation() {
      setFont(font);
      // The thread is only created here; addNotify starts it and removeNotify interrupts it.
      animationThread = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            for (;;) {
              // With 50 ms per step and 2 px per step, the text moves about 40 px per second.
              Thread.sleep(50);
              scrollPosition += 2;
              // Example: with maxPosition 1200, reaching 1202 puts the text back at startPosition
              // for the next pass.
              if (scrollPosition > maxPosition) {
                scrollPosition = startPosition;
              }
              // Requests a repaint of a band 2 times maxWidth wide, centered on the panel and
              // between the margins, which covers the centered text column; repaint only queues
              // the request for the event thread.
              repaint((getWidth() / 2) - maxWidth, TOP, 2 * maxWidth, getHeight() - TOP - BOTTOM);
            }
          } catch (InterruptedException e) {
            // animation stopped
          }
        }
      });
    }

    /**
     * Paints the panel.
     *
     * @param g The graphics.
     */
    @Override
    public void paintComponent(Graphics g) {
      Graphics2D g2d = (Graphics2D) g;
      g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
      g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      g2d.setBackground(Color.WHITE);
      // The whole panel is cleared to white first, since the image may not cover all of it.
      g2d.clearRect(0, 0, getWidth(), getHeight());
      g2d.setColor(Constants.COLOR_RED);
      if (image != null) {
        // Transparent image pixels are filled with white; no observer is passed because an
        // ImageIcon has its image loaded already.
        g2d.drawImage(image, 0, 0, Color.WHITE, null);
      }
      // Further drawing is confined to a column maxWidth wide, centered horizontally and kept
      // between TOP and BOTTOM, and its coordinates start at that column's corner.
      g2d = (Graphics2D) g2d.create((getWidth() - maxWidth) / 2, TOP, maxWidth, getHeight() - TOP - BOTTOM);
      final int firstLine = scrollPosition / fontHeight;
      final int firstLineOffset = fontHeight - (scrollPosition % fontHeight);
      final int lines = (getHeight() - TOP - BOTTOM) / fontHeight;
      int y = firstLineOffset;
      // The loop runs lines + 1 times, so a partly visible row at the bottom edge is drawn too.
      for (int i = 0; i <= lines; i++) {
        // Indices before the start of the text, from a negative scrollPosition, or past its end
        // produce empty rows but still move y down.
        if (i + firstLine >= 0 && i + firstLine < text.size()) {
          String line = text.get(i + firstLine);
          // Each line is centered within the column using its own measured width.
          g2d.drawString(line, (maxWidth - fontMetric.stringWidth(line)) / 2, y);
        }
        y += fontMetric.getHeight();
      }
    }

    /**
     * Returns the preferred size of the animation panel.
     *
     * @return The size.
     */
    @Override
    public Dimension getPreferredSize() {
      // Without an image, the panel falls back to the default size constants.
      if (image == null) {
        return new Dimension(IMAGE_WIDTH, IMAGE_HEIGHT);
      } else {
        return imageSize;
      }
    }

    /**
     * Adds a notification that this component is now displayable and starts the animation.
     */
    @Override
    public void addNotify() {
      super.addNotify();
      // Starts the scrolling once the panel has a native peer, so repaint requests have somewhere
      // to go.
      animationThread.start();
    }

    /**
     * Removes a notification that this component is no longer displayable and stops the animation.
     */
    @Override
    public void removeNotify() {
      super.removeNotify();
      // Interrupting wakes the sleeping thread, which then leaves its loop.
      animationThread.interrupt();
    }
  }

  /**
   * Create vector.
   */
  private void setVector() {
    // Each entry becomes one drawn row, and the order here is the order in which the rows scroll
    // past.
    text.addElement("Geschäftsleitung:" + System.getProperty("line.separator"));
    text.addElement("Lukas Brenner" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Assistenz Geschäftsleitung:" + System.getProperty("line.separator"));
    text.addElement("Jana Weidmann" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Berater:" + System.getProperty("line.separator"));
    text.addElement("Konrad Haberl" + System.getProperty("line.separator"));
    text.addElement("Tobias Lerch" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Vertrieb:" + System.getProperty("line.separator"));
    text.addElement("Jonas Falkner" + System.getProperty("line.separator"));
    text.addElement("Lea Bachmann" + System.getProperty("line.separator"));
    text.addElement("Nina Hollmann" + System.getProperty("line.separator"));
    text.addElement("Milan Kovac" + System.getProperty("line.separator"));
    text.addElement("Paul Reuter" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Projektmanagement:" + System.getProperty("line.separator"));
    text.addElement("Greta Winkler" + System.getProperty("line.separator"));
    text.addElement("Laura Seidel" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Verwaltung:" + System.getProperty("line.separator"));
    text.addElement("Heike Brenner" + System.getProperty("line.separator"));
    text.addElement("Svea Dorn" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Buchhaltung:" + System.getProperty("line.separator"));
    text.addElement("Ute Lindner" + System.getProperty("line.separator"));
    text.addElement("Marco Rinaldi" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Öffentlichkeitsarbeit:" + System.getProperty("line.separator"));
    text.addElement("Carla Vogt" + System.getProperty("line.separator"));
    text.addElement("Helena Pappas " + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Servicetechnik:" + System.getProperty("line.separator"));
    text.addElement("Moritz Engel" + System.getProperty("line.separator"));
    text.addElement("Rainer Kuhnt" + System.getProperty("line.separator"));
    text.addElement("Dimitris Petrakis" + System.getProperty("line.separator"));
    text.addElement("Stefan Wolny" + System.getProperty("line.separator"));
    text.addElement("Emre Aydin" + System.getProperty("line.separator"));
    text.addElement("Gerd Lohse" + System.getProperty("line.separator"));
    text.addElement("Ralf Krauß" + System.getProperty("line.separator"));
    text.addElement("Kostas Lembert" + System.getProperty("line.separator"));
    text.addElement("Fabian Mertz" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Hotline:" + System.getProperty("line.separator"));
    text.addElement("Doris Haberl" + System.getProperty("line.separator"));
    text.addElement("Heidi Stangl" + System.getProperty("line.separator"));
    text.addElement("Ronja Ebner" + System.getProperty("line.separator"));
    text.addElement("Miriam Kessler" + System.getProperty("line.separator"));
    text.addElement("Timo Harder" + System.getProperty("line.separator"));
    text.addElement("Merle Jansen" + System.getProperty("line.separator"));
    text.addElement("Ina Gruber" + System.getProperty("line.separator"));
    text.addElement("Tanja Pohl" + System.getProperty("line.separator"));
    text.addElement("Anna Sophie Kranz" + System.getProperty("line.separator"));
    text.addElement(System.getProperty("line.separator"));
    text.addElement("Softwareentwicklung:" + System.getProperty("line.separator"));
    text.addElement("Dirk Brandl" + System.getProperty("line.separator"));
    text.addElement("Kai Morawe" + System.getProperty("line.separator"));
    text.addElement("Jan Oswald" + System.getProperty("line.separator"));
    text.addElement("Dr. Bernd Kohlhaas" + System.getProperty("line.separator"));
    text.addElement("Silke Rausch" + System.getProperty("line.separator"));
    text.addElement("Chiara Bellini" + System.getProperty("line.separator"));
    text.addElement("Martin Nowak" + System.getProperty("line.separator"));
    text.addElement("Felix Sander" + System.getProperty("line.separator"));
    text.addElement("Martin Quast" + System.getProperty("line.separator"));
    text.addElement("Moritz Baumgart" + System.getProperty("line.separator"));
    text.addElement("Goran Babic" + System.getProperty("line.separator"));
    text.addElement("Wei Zhang" + System.getProperty("line.separator"));
    text.addElement("Laura Eichner" + System.getProperty("line.separator"));
  }
}
