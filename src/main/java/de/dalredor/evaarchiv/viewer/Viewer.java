/*
 * Shows one page image of a paged document at a time, and surrounds it with a thumbnail strip,
 * toolbar, popup menus, status bar, an optional text view and a separate full screen window.
 * Subclasses supply the page count, page loading, thumbnail filling and flag handling through the
 * abstract methods. Optional actions that a subclass sets before calling initComponents are wired
 * in, and those left null are skipped. Navigation first updates the shared page field and then
 * calls showPage with the old page; subclasses then call displayPage. Zoom and fit state live in
 * shared flags and in two scale factors, one for the embedded view and one for the full screen
 * frame.
 */
package de.dalredor.evaarchiv.viewer;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentIO;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.imgscalr.Scalr;
import org.jdesktop.swingx.JXStatusBar;

/**
 * The panel is what the owner places on screen; its children exist only after initComponents,
 * under a BorderLayout with a fixed top and bottom and a center that setComponents rebuilds.
 */
public abstract class Viewer extends JPanel {

  /**
   * Image of the shown page together with its rotation. The rotate actions replace the image with
   * a rotated copy, and a null image makes displayPage disable copy, rotate and zoom.
   */
  protected MemImage memImage;
  protected MemImages memImages;
  protected Document document;
  /**
   * One-based number of the shown page, and 0 until a page is loaded. The navigation methods
   * update it before calling showPage, so showPage reads the new value and gets the old one as its
   * argument.
   */
  protected int page;
  protected String windowTitle;
  protected boolean showThumbnail;
  protected Dimension thumbnailSize;
  protected JList<Thumbnail> thumbnailList;
  protected DefaultListModel<Thumbnail> thumbnailListModel;
  /**
   * Passed to ViewPanel.setImage on each redraw; ScaleHQAction toggles and persists it.
   */
  protected boolean scaleHQ;
  /**
   * Optional actions a subclass may assign before initComponents. Each one left null is not added
   * to the toolbar, the popup menus or the key bindings.
   */
  protected Action savePageRotationsAction;
  protected Action deleteImageAction;
  protected Action deleteImagesWithFlagAction;
  protected Action splitImagesWithFlagAction;
  protected Action pasteFromClipBoardAction;
  protected JProgressBar imageStatusLoadProgressBar;
  protected JPanel imageStatusLoadPanel;
  protected JLabel imageStatusPageLabel;
  protected JLabel imageStatusDocumentSizeLabel;
  protected JLabel imageStatusFileSizeLabel;
  /**
   * These bounds apply only to the ten percent zoom steps; the fit modes compute their factor
   * without clamping.
   */
  private static final double SCALE_FACTOR_MIN = 0.2;
  private static final double SCALE_FACTOR_MAX = 5.0;
  /**
   * The four sizes offered in the thumbnail size menu, in menu order.
   */
  private static final Dimension[] THUMBNAIL_SIZES = {new Dimension(100, 100), new Dimension(150, 150), new Dimension(200, 200), new Dimension(250, 250)};
  /**
   * Read from the preferences in the constructor. It decides which side of the split pane the
   * strip takes and how visible rows are counted.
   */
  private Constants.THUMBNAIL_POSITION thumbnailPosition;
  private ShowThumbnailAction showThumbnailAction;
  private ThumbnailResizeAction thumbnailResizeAction1;
  private ThumbnailResizeAction thumbnailResizeAction2;
  private ThumbnailResizeAction thumbnailResizeAction3;
  private ThumbnailResizeAction thumbnailResizeAction4;
  private ThumbnailPositionAction thumbnailPositionActionTop;
  private ThumbnailPositionAction thumbnailPositionActionBottom;
  private ThumbnailPositionAction thumbnailPositionActionLeft;
  private ThumbnailPositionAction thumbnailPositionActionRight;
  private ThumbnailListDataListener thumbnailListDataListener;
  private ThumbnailListMouseListener thumbnailListMouseListener;
  private ScrollPaneThumbnailResizeListener scrollPaneThumbnailResizeListener;
  private ScrollPaneViewMouseListener scrollPaneViewMouseListener;
  private Preferences preferences;
  /**
   * splitPane is null until thumbnails are first shown. After that it keeps the last split pane
   * even while the strip is hidden, so code that uses it also checks showThumbnail.
   */
  private JScrollPane scrollPaneThumbnail;
  private JSplitPane splitPane;
  private boolean fullScreenAllowed;
  protected boolean showText;
  private boolean showToolBar;
  /**
   * After setScaleFactor at most one of the three fit flags is true, because it clears all three
   * and sets only the one for a fit mode. They are also loaded from and saved to the user
   * preferences.
   */
  private boolean fitToWindowSize;
  private boolean fitToWindowWidth;
  private boolean fitToWindowHeight;
  private boolean fullScreenMode;
  /**
   * Zoom factor of the embedded view, where 1.0 is original size. scaleFactorFS is the matching
   * factor for the full screen frame and is kept apart because that frame has a different visible
   * area.
   */
  protected double scaleFactor = 1.0d;
  private double scaleFactorFS = 1.0d;
  /**
   * Non-null only while full screen mode is on; setScaleFactor and displayBufferedImageFS test it
   * to decide whether to compute or redraw the second view.
   */
  protected FullScreenFrame fullScreenFrame;
  protected FirstPageAction firstPageAction;
  protected PageBackwardAction pageBackwardAction;
  protected PageForwardAction pageForwardAction;
  protected LastPageAction lastPageAction;
  private CopyToClipBoardAction copyToClipBoardAction;
  private FullScreenAction fullScreenAction;
  private FitToWindowSizeAction fitToWindowSizeAction;
  private FitToWindowHeightAction fitToWindowHeightAction;
  private FitToWindowWidthAction fitToWindowWidthAction;
  private SetToOriginSizeAction setToOriginSizeAction;
  private ZoomInAction zoomInAction;
  private ZoomOutAction zoomOutAction;
  private ScaleHQAction scaleHQAction;
  private RotateLeftAction rotateLeftAction;
  private RotateRightAction rotateRightAction;
  private ShowToolBarAction showToolBarAction;
  private MarkAllThumbnailAction markAllThumbnailAction;
  private MarkRevThumbnailAction markRevThumbnailAction;
  private ToggleFlagSelectedThumbnailAction toggleFlagSelectedThumbnailAction;
  protected ShowTextAction showTextAction;
  private JToolBar toolBar;
  private JPanel toolBarPanel;
  /**
   * Context menu of the image view, built once in initComponents. The thumbnail list builds a
   * fresh menu on each popup instead.
   */
  private JPopupMenu popupMenu;
  protected ViewPanel viewPanel;
  private JScrollPane scrollPaneView;
  protected JTextArea textArea;
  private JScrollPane scrollPaneText;
  private JXStatusBar imageStatusBar;
  private JLabel imageStatusMemSizeLabel;
  private JLabel imageStatusPixelLabel;
  private JLabel imageStatusRotationLabel;
  private JLabel imageStatusZoomLabel;
  private NumberFormat percentFormat = NumberFormat.getPercentInstance();
  /**
   * Small icons shared by the actions and by the zoom label, whose icon shows the active zoom
   * mode.
   */
  private Icon zoomFitBestIcon = Icons.getSmallImageIcon("actions", "zoom-fit-best");
  private Icon zoomFitWidthIcon = Icons.getSmallImageIcon("actions", "zoom-fit-width");
  private Icon zoomFitHeightIcon = Icons.getSmallImageIcon("actions", "zoom-fit-height");
  private Icon zoomOriginalIcon = Icons.getSmallImageIcon("actions", "zoom-original");
  private Icon zoomInIcon = Icons.getSmallImageIcon("actions", "zoom-in");
  private Icon zoomOutIcon = Icons.getSmallImageIcon("actions", "zoom-out");
  private ThumbnailRenderer thumbnailRenderer;
  /**
   * The text worker last started, kept so that a new text request can cancel one still running.
   */
  protected GetTextWorker getTextWorker;

  /**
   * Returns the Thumbnail component stored in the model as the cell itself and recolors it on
   * every paint. Selected cells get selection colors; others get a light grey panel with a white
   * label. Only the focused cell gets the black border.
   */
  private static class ThumbnailRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
      Thumbnail thumbnail = (Thumbnail) value;
      if (isSelected) {
        thumbnail.setBackground(list.getSelectionBackground());
        thumbnail.getDescriptionLabel().setBackground(list.getSelectionBackground());
        thumbnail.getDescriptionLabel().setForeground(list.getSelectionForeground());
      } else {
        thumbnail.setBackground(Constants.COLOR_GREY_L);
        thumbnail.getDescriptionLabel().setBackground(Color.WHITE);
        thumbnail.getDescriptionLabel().setForeground(list.getForeground());
      }
      if (cellHasFocus) {
        thumbnail.setBorder(Constants.LINE_BORDER_BLACK_2);
      } else {
        thumbnail.setBorder(Constants.LINE_BORDER_GREY_2);
      }
      return thumbnail;
    }
  }

  /**
   * Selects every thumbnail, from index 0 to the last one.
   */
  private class MarkAllThumbnailAction extends AbstractActions.AbstractMarkAllAction {

    @Override
    public void actionPerformed(final ActionEvent e) {
      thumbnailList.setSelectionInterval(0, thumbnailListModel.getSize() - 1);
    }
  }

  private class MarkRevThumbnailAction extends AbstractActions.AbstractMarkRevAction {

    @Override
    public void actionPerformed(final ActionEvent e) {
      if (thumbnailListModel.isEmpty()) {
        return;
      }
      int listSize = thumbnailListModel.getSize();
      int[] selectedIndices = thumbnailList.getSelectedIndices();
      // An empty selection inverts to all and a full selection inverts to none, so no array is
      // built for either case.
      if (thumbnailList.isSelectionEmpty()) {
        thumbnailList.setSelectionInterval(0, listSize - 1);
      } else if (listSize == selectedIndices.length) {
        thumbnailList.clearSelection();
      } else {
        // Builds the complement of the selection. With five thumbnails and indices 1 and 3
        // selected, the array has 5 - 2 = 3 slots and ends as {0, 2, 4}. j advances only on
        // unselected indices, so it fills exactly those slots.
        int nonSelectedIndices[] = new int[listSize - selectedIndices.length];
        for (int i = 0, j = 0; i < listSize; i++) {
          if (!thumbnailList.isSelectedIndex(i)) {
            nonSelectedIndices[j] = i;
            j++;
          }
        }
        thumbnailList.setSelectedIndices(nonSelectedIndices);
      }
    }
  }

  /**
   * Bound to Enter in the thumbnail list. It shows the page of the lead selected thumbnail by
   * turning its zero-based index into a one-based page. It does nothing when there is no lead (-1)
   * or that page is already shown.
   */
  private class LeadingSelectedThumbnailAction extends AbstractAction {

    @Override
    public void actionPerformed(final ActionEvent e) {
      int leadIndex = thumbnailList.getLeadSelectionIndex();
      if (leadIndex > -1 && leadIndex + 1 != page) {
        int previousPage = page;
        page = leadIndex + 1;
        showPage(previousPage);
      }
    }
  }

  private class ToggleFlagSelectedThumbnailAction extends AbstractAction {

    public ToggleFlagSelectedThumbnailAction() {
      putValue(Action.NAME, "Seitenkennzeichnung umschalten");
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      int leadIndex = thumbnailList.getLeadSelectionIndex();
      if (leadIndex < 0 || leadIndex >= thumbnailListModel.getSize()) {
        return;
      }
      Thumbnail leadThumbnail = thumbnailListModel.get(leadIndex);
      // The new flag is the opposite of the lead thumbnail's flag and is applied to all selected
      // thumbnails alike, so a mixed selection becomes uniform. If the lead is flagged, every
      // selected thumbnail is cleared.
      boolean selectCheckBox = !leadThumbnail.getCheckBoxSelection();
      for (Integer selectedIndex : thumbnailList.getSelectedIndices()) {
        Thumbnail thumbnail = thumbnailListModel.get(selectedIndex);
        thumbnail.setCheckBoxSelection(selectCheckBox);
        // Storing the same object back through set makes the model fire a change event, which
        // repaints the cell with its new check box state.
        thumbnailListModel.set(selectedIndex, thumbnail);
      }
      // The subclass receives the one-based pages of all flagged thumbnails, not only of the
      // selected ones.
      setSelectedPages(getSelectedThumbnailPages());
    }
  }

  /**
   * Sets (true) or clears (false) the flag on every selected thumbnail, whatever its current
   * state. A new pair of these actions is created each time the thumbnail popup opens.
   */
  private class FlagSelectedThumbnailAction extends AbstractAction {

    private boolean selected;

    public FlagSelectedThumbnailAction(final boolean selected) {
      this.selected = selected;
      putValue(Action.NAME, "Seitenkennzeichnung " + (selected ? "setzen" : "löschen"));
      putValue(Action.MNEMONIC_KEY, selected ? KeyEvent.VK_S : KeyEvent.VK_L);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      for (Integer selectedIndex : thumbnailList.getSelectedIndices()) {
        Thumbnail thumbnail = thumbnailListModel.get(selectedIndex);
        thumbnail.setCheckBoxSelection(selected);
        thumbnailListModel.set(selectedIndex, thumbnail);
      }
      setSelectedPages(getSelectedThumbnailPages());
    }
  }

  /**
   * Registered on the thumbnail list only while the strip is shown; setComponents adds and removes
   * it.
   */
  private class ThumbnailListMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(final MouseEvent e) {
      Point clickPointInList = e.getPoint();
      int index = thumbnailList.locationToIndex(clickPointInList);
      // No cell under the pointer. A plain click clears the selection, while Shift or Ctrl keep it
      // so that range and toggle selection still work.
      if (index == -1) {
        if (!e.isShiftDown() && !e.isControlDown()) {
          thumbnailList.clearSelection();
        }
        return;
      }
      // A click with any modifier held is left to the list's own selection handling. Flag toggles
      // and page changes react only to plain clicks.
      if (e.getModifiersEx() != 0) {
        return;
      }
      Thumbnail thumbnail = thumbnailListModel.get(index);
      Rectangle cellBoundsThumbnail = thumbnailList.getCellBounds(index, index);
      // Converts the click from list coordinates to coordinates inside the cell, which is what
      // isCheckboxPosition tests. For example, a click at (230, 40) in a cell starting at (200, 0)
      // becomes (30, 40).
      Point clickPointInThumbnail = new Point(clickPointInList.x - cellBoundsThumbnail.x, clickPointInList.y - cellBoundsThumbnail.y);
      if (thumbnail.isCheckboxPosition(clickPointInThumbnail)) {
        thumbnail.setCheckBoxSelection(!thumbnail.getCheckBoxSelection());
        thumbnailListModel.set(index, thumbnail);
        setSelectedPages(getSelectedThumbnailPages());
        return;
      }
      // A double click on the thumbnail body, outside the check box, shows that page unless it is
      // already shown.
      if (e.getClickCount() == 2) {
        if (index + 1 != page) {
          int previousPage = page;
          page = index + 1;
          showPage(previousPage);
        }
      }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
      // A right click on an unselected thumbnail selects only that thumbnail, so the popup actions
      // apply to it. A right click inside an existing selection keeps the whole selection.
      if (e.getButton() == MouseEvent.BUTTON3) {
        int index = thumbnailList.locationToIndex(e.getPoint());
        if (index > -1 && !thumbnailList.isSelectedIndex(index)) {
          thumbnailList.setSelectedIndex(index);
        }
      }
      // The popup trigger is checked on both press and release because platforms differ in which
      // event carries it.
      if (e.isPopupTrigger()) {
        showPopupMenu(e);
      }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
      if (e.isPopupTrigger()) {
        showPopupMenu(e);
      }
    }

    /**
     * Builds a new menu on each call. The page, mark and view entries use the shared action
     * instances, so their enabled and checked states match the toolbar. The delete and split
     * entries appear only when the subclass supplied those actions.
     */
    private void showPopupMenu(final MouseEvent e) {
      JPopupMenu popupMenu = new JPopupMenu();
      JMenuItem title = new JMenuItem("Vorschaubilder");
      title.setEnabled(false);
      popupMenu.add(title);
      popupMenu.add(new JSeparator());

      popupMenu.add(toggleFlagSelectedThumbnailAction);
      popupMenu.add(new FlagSelectedThumbnailAction(true));
      popupMenu.add(new FlagSelectedThumbnailAction(false));
      if (deleteImagesWithFlagAction != null) {
        popupMenu.add(new JSeparator());
        popupMenu.add(deleteImagesWithFlagAction);
      }
      if (splitImagesWithFlagAction != null) {
        popupMenu.add(splitImagesWithFlagAction);
      }

      popupMenu.add(new JSeparator());
      popupMenu.add(markAllThumbnailAction);
      popupMenu.add(markRevThumbnailAction);

      popupMenu.add(new JSeparator());
      popupMenu.add(firstPageAction);
      popupMenu.add(pageBackwardAction);
      popupMenu.add(pageForwardAction);
      popupMenu.add(lastPageAction);

      popupMenu.add(new JSeparator());
      popupMenu.add(new JCheckBoxMenuItem(showThumbnailAction));
      popupMenu.add(getThumbnailPositionMenu());
      popupMenu.add(getThumbnailSizeMenu());

      popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }
  }

  /**
   * Keeps the strip's row count and labels in step with the model while thumbnails are shown.
   */
  private class ThumbnailListDataListener implements ListDataListener {

    @Override
    public void intervalAdded(final ListDataEvent e) {
      thumbnailList.setVisibleRowCount(calculateThumbnailRows());
    }

    @Override
    public void intervalRemoved(final ListDataEvent e) {
      // After a removal every label is renumbered from 1, so removing the second of four
      // thumbnails relabels the rest 1, 2, 3.
      for (int i = 0; i < thumbnailListModel.getSize(); i++) {
        Thumbnail thumbnail = thumbnailListModel.get(i);
        thumbnail.getDescriptionLabel().setText("" + (i + 1));
      }
      thumbnailList.setVisibleRowCount(calculateThumbnailRows());
    }

    /**
     * Left empty on purpose. The set calls used for flags and for the current page marker fire
     * this event, and they change neither the count nor the numbering.
     */
    @Override
    public void contentsChanged(final ListDataEvent e) {
    }
  }

  /**
   * Recomputes the visible row count whenever the thumbnail scroll pane changes size, for example
   * when the divider is dragged.
   */
  private class ScrollPaneThumbnailResizeListener extends ComponentAdapter {

    @Override
    public void componentResized(final ComponentEvent e) {
      thumbnailList.setVisibleRowCount(calculateThumbnailRows());
    }
  }

  /**
   * Handles drag to pan, Shift drag to export the image, double click for full screen, and the
   * wheel to zoom or turn pages. One instance serves the embedded scroll pane and another the full
   * screen one, each with its own scroll bars.
   */
  private class ScrollPaneViewMouseListener extends MouseAdapter {

    public ScrollPaneViewMouseListener(final JScrollPane sp) {
      scrollPane = sp;
      vScrollBar = scrollPane.getVerticalScrollBar();
      hScrollBar = scrollPane.getHorizontalScrollBar();
    }

    /**
     * Last pointer position during a pan. It is set on press and updated after each drag step.
     */
    private int curX = 0;
    private int curY = 0;
    private JScrollPane scrollPane;
    private JScrollBar vScrollBar;
    private JScrollBar hScrollBar;

    @Override
    public void mousePressed(final MouseEvent e) {
      if (e.isPopupTrigger()) {
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      }
      if (e.getButton() == MouseEvent.BUTTON1) {
        if (e.getClickCount() == 1) {
          // Shift with a single left press hands the gesture to the component's transfer handler
          // as a copy drag instead of panning.
          if (e.isShiftDown()) {
            JComponent c = (JComponent) e.getSource();
            TransferHandler transferHandler = c.getTransferHandler();
            if (transferHandler != null) {
              transferHandler.exportAsDrag(c, e, TransferHandler.COPY);
            }
          } else {
            curX = e.getX();
            curY = e.getY();
            scrollPane.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
          }
        } else {
          // A second quick left press toggles full screen, but only for viewers created with full
          // screen allowed.
          if (fullScreenAllowed) {
            fullScreenAction.toggleFullScreenMode();
          }
        }
      }
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
      // Moves the view opposite to the pointer so the image follows the hand: dragging 30 pixels
      // to the right lowers the horizontal value by 30. Both branches reduce to the old value
      // minus the pointer movement.
      if (curX < e.getX()) {
        hScrollBar.setValue(hScrollBar.getValue() - (e.getX() - curX));
      } else {
        hScrollBar.setValue(hScrollBar.getValue() + (curX - e.getX()));
      }
      if (curY < e.getY()) {
        vScrollBar.setValue(vScrollBar.getValue() - (e.getY() - curY));
      } else {
        vScrollBar.setValue(vScrollBar.getValue() + (curY - e.getY()));
      }
      curX = e.getX();
      curY = e.getY();
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
      // Restores the normal cursor after a pan, unless the release opens the popup menu instead.
      if (e.isPopupTrigger()) {
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
      } else {
        scrollPane.setCursor(Cursor.getDefaultCursor());
      }
    }

    @Override
    public void mouseWheelMoved(final MouseWheelEvent e) {
      // Ctrl with the wheel zooms by one step: a rotation above zero zooms out, and anything else
      // zooms in.
      if (e.isControlDown()) {
        setScaleFactor(e.getWheelRotation() > 0 ? scaleModi.DOWN : scaleModi.UP);
        displayBufferedImage();
      } else if (page < getPages() && vScrollBar.getValue() == vScrollBar.getMaximum() - vScrollBar.getVisibleAmount() && e.getWheelRotation() > 0) {
        pageForward();
        vScrollBar.setValue(0);
      } else if (page > 1 && vScrollBar.getValue() == vScrollBar.getMinimum() && e.getWheelRotation() < 0) {
        pageBackward();
        vScrollBar.setValue(vScrollBar.getMaximum() - vScrollBar.getVisibleAmount());
      }
    }
  }

  /**
   * Refits the image when the view is resized, but only while a fit mode is active. A fixed zoom
   * is left as it is and nothing is redrawn.
   */
  private class ScrollPaneViewResizeListener extends ComponentAdapter {

    @Override
    public void componentResized(final ComponentEvent e) {
      if (fitToWindowSize) {
        setScaleFactor(scaleModi.FIT);
      } else if (fitToWindowHeight) {
        setScaleFactor(scaleModi.FIT_H);
      } else if (fitToWindowWidth) {
        setScaleFactor(scaleModi.FIT_W);
      } else {
        return;
      }
      displayBufferedImage();
    }
  }

  /**
   * One radio entry for each size in THUMBNAIL_SIZES; it starts selected when its size equals the
   * stored thumbnail size.
   */
  private class ThumbnailResizeAction extends AbstractAction {

    private final Dimension size;

    public ThumbnailResizeAction(final Dimension size) {
      this.size = size;
      putValue(Action.NAME, size.width + " x " + size.height);
      putValue(Action.SELECTED_KEY, size.equals(thumbnailSize));
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // Stores and persists the size, then rebuilds the layout, because the divider position
      // depends on the size. It also asks the subclass to refill the thumbnails.
      thumbnailSize = size;
      ConfigurationSettings.thumbnailSize(preferences, thumbnailSize);
      setComponents();
      showThumbnails();
    }
  }

  /**
   * Changing the position persists it and rebuilds the layout. The existing thumbnails are kept.
   */
  private class ThumbnailPositionAction extends AbstractAction {

    private final Constants.THUMBNAIL_POSITION position;

    public ThumbnailPositionAction(final Constants.THUMBNAIL_POSITION position, final int mnemonicKeyEvent) {
      this.position = position;
      putValue(Action.NAME, position.toGermanString());
      putValue(Action.SELECTED_KEY, thumbnailPosition == position);
      putValue(Action.MNEMONIC_KEY, mnemonicKeyEvent);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      thumbnailPosition = position;
      ConfigurationSettings.thumbnailPosition(preferences, thumbnailPosition);
      setComponents();
    }
  }

  protected class ShowThumbnailAction extends AbstractActions.AbstractShowThumbnailAction {

    public ShowThumbnailAction() {
      super(preferences);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      // Toggles and persists the strip. showThumbnails is called in both directions, and the
      // subclass decides what to load or drop.
      showThumbnail = !showThumbnail;
      ConfigurationSettings.showThumbnail(preferences, showThumbnail);
      setComponents();
      showThumbnails();
    }
  }

  /**
   * The four page actions start disabled; togglePageActionUI enables them from page and getPages.
   */
  protected class FirstPageAction extends AbstractActions.AbstractFirstPageAction {

    public FirstPageAction() {
      setEnabled(false);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      firstPage();
    }
  }

  protected class PageBackwardAction extends AbstractActions.AbstractPageBackwardAction {


    public PageBackwardAction() {
      setEnabled(false);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      pageBackward();
    }
  }

  protected class PageForwardAction extends AbstractActions.AbstractPageForwardAction {


    public PageForwardAction() {
      setEnabled(false);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      pageForward();
    }
  }

  protected class LastPageAction extends AbstractActions.AbstractLastPageAction {


    public LastPageAction() {
      setEnabled(false);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      lastPage();
    }
  }

  private class CopyToClipBoardAction extends AbstractActions.AbstractCopyToClipBoardAction {

    public CopyToClipBoardAction() {
      putValue(Action.SHORT_DESCRIPTION, "Die angezeigte Seite in die Zwischenablage kopieren");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      Transferable ti = null;
      if (showText) {
        // Copies the selected text, or the whole text when nothing is selected. Blank text copies
        // nothing.
        String text = (textArea.getSelectedText() == null) ? textArea.getText() : textArea.getSelectedText();
        if (text == null || text.isBlank()) {
          ti = null;
        } else {
          ti = new Transferable() {
            @Override
            public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
              if (flavor.equals(DataFlavor.stringFlavor)) {
                return text;
              } else {
                throw new UnsupportedFlavorException(flavor);
              }
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
              return new DataFlavor[] {DataFlavor.stringFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(final DataFlavor flavor) {
              return flavor.equals(DataFlavor.stringFlavor);
            }
          };
        }
      }

      else if (memImage.getImage() != null) {
        // Draws the page into a new integer RGB image, with an alpha channel only when the source
        // is not opaque. The instance initializer below runs when the Transferable is created, so
        // the clipboard holds the page as it looked at copy time.
        ti = new Transferable() {
          BufferedImage bi = new BufferedImage(memImage.getImage().getWidth(), memImage.getImage().getHeight(), memImage.getImage().getTransparency() == Transparency.OPAQUE ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);

          {
            Graphics2D g2d = bi.createGraphics();
            g2d.drawImage(memImage.getImage(), 0, 0, null);
            g2d.dispose();
          }

          @Override
          public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException, IOException {
            if (flavor.equals(DataFlavor.imageFlavor)) {
              return bi;
            } else {
              throw new UnsupportedFlavorException(flavor);
            }
          }

          @Override
          public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.imageFlavor};
          }

          @Override
          public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return flavor.equals(DataFlavor.imageFlavor);
          }
        };
      }

      // The wait cursor covers the clipboard call. An IllegalStateException, which the system
      // clipboard throws when it is unavailable, is only logged, and the finally block restores
      // the cursor in every case.
      if (ti != null) {
        try {
          setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ti, null);
        } catch (IllegalStateException ise) {
          Constants.LOGGER.warning(ise.getLocalizedMessage());
        } finally {
          setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
    }
  }

  /**
   * Enabled only for viewers constructed with full screen allowed. The same toggle serves the
   * toolbar, F11, the double click and the frame's exit keys.
   */
  protected class FullScreenAction extends AbstractAction {

    public FullScreenAction() {
      setEnabled(fullScreenAllowed);
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "view-fullscreen"));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "view-fullscreen"));
      putValue(Action.NAME, "Vollbild");
      putValue(Action.SHORT_DESCRIPTION, "Vollbild");
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0));
      putValue(Action.SELECTED_KEY, fullScreenMode);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      toggleFullScreenMode();
    }


    /**
     * Flips the mode and swaps the icon, tooltip and checked state between the enter and restore
     * variants.
     */
    public void toggleFullScreenMode() {
      fullScreenMode = !fullScreenMode;
      String actionName = "view-" + (fullScreenMode ? "restore" : "fullscreen");
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", actionName));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", actionName));
      putValue(Action.SHORT_DESCRIPTION, "Vollbild" + (fullScreenMode ? " schließen" : ""));
      putValue(Action.SELECTED_KEY, fullScreenMode);
      if (fullScreenMode) {
        // on
        fullScreenFrame = new FullScreenFrame();
        if (fitToWindowSize) {
          setScaleFactor(scaleModi.FIT);
        } else if (fitToWindowHeight) {
          setScaleFactor(scaleModi.FIT_H);
        } else if (fitToWindowWidth) {
          setScaleFactor(scaleModi.FIT_W);
        }
        displayBufferedImageFS();
      } else {
        // off
        if (fullScreenFrame != null) {
          // Leaving full screen releases the device and disposes of the frame. Dropping the
          // reference stops further full screen redraws.
          fullScreenFrame.disableFrame();
          fullScreenFrame = null;
        }
      }
    }
  }

  /**
   * Persists the choice under viewer_show_toolbar, which the constructor reads back with a default
   * of true. The bar can float only while it is visible.
   */
  private class ShowToolBarAction extends AbstractAction {

    public ShowToolBarAction() {
      putValue(Action.NAME, "Symbolleiste");
      putValue(Action.SELECTED_KEY, showToolBar);
      putValue(Action.SHORT_DESCRIPTION, "Symbolleiste " + (showToolBar ? "ausblenden" : "einblenden"));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_L);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      showToolBar = !showToolBar;
      Constants.USER_PREFS.putBoolean("viewer_show_toolbar", showToolBar);
      putValue(Action.SHORT_DESCRIPTION, "Symbolleiste " + (showToolBar ? "ausblenden" : "einblenden"));
      toolBar.setVisible(showToolBar);
      toolBar.setFloatable(showToolBar);
    }
  }

  protected class ShowTextAction extends AbstractActions.AbstractShowDocumentTextAction {

    protected ShowTextAction() {
      setEnabled(false);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      showText = !showText;
      putValue(Action.NAME, "Dokument als Text anzeigen");
      putValue(Action.SHORT_DESCRIPTION, "Dokument als Text anzeigen " + (showText ? "ausschalten" : "einschalten"));
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_X);
      putValue(Action.SELECTED_KEY, showText);
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F11, InputEvent.CTRL_MASK));
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("mimetypes", showText ? "image-x-generic" : "text-plain"));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("mimetypes", showText ? "image-x-generic" : "text-plain"));
      // Turning text on cancels a worker that is still running before starting a new one on the
      // shared executor, so only the newest result reaches the text area. Turning it off empties
      // the area.
      if (showText && document != null) {
        if (getTextWorker != null && !getTextWorker.isDone()) {
          getTextWorker.cancel(true);
          getTextWorker = null;
        }
        getTextWorker = new GetTextWorker();
        Constants.SW_EXECUTOR.execute(getTextWorker);
      } else {
        textArea.setText(null);
      }
      // Inside the split pane only the non-thumbnail side is swapped, on the same side that
      // setComponents gave it for each position, and the divider is put back where it was. Without
      // thumbnails, the BorderLayout center is replaced instead.
      if (showThumbnail && splitPane != null) {
        int dividerLocation = splitPane.getDividerLocation();
        switch (thumbnailPosition) {
          case TOP:
            splitPane.setBottomComponent(showText ? scrollPaneText : scrollPaneView);
            break;
          case RIGHT:
            splitPane.setLeftComponent(showText ? scrollPaneText : scrollPaneView);
            break;
          case LEFT:
            splitPane.setRightComponent(showText ? scrollPaneText : scrollPaneView);
            break;
          default:
            splitPane.setTopComponent(showText ? scrollPaneText : scrollPaneView);
            break;
        }
        splitPane.setDividerLocation(dividerLocation);
      } else {
        remove(showText ? scrollPaneView : scrollPaneText);
        add(showText ? scrollPaneText : scrollPaneView, BorderLayout.CENTER);
      }
      // validate is needed after adding and removing components so that the new center gets laid
      // out.
      validate();
      repaint();
    }
  }

  /**
   * Reads the text of the current page in the background. page and document are read when the
   * worker runs, not when it is created.
   */
  protected class GetTextWorker extends SwingWorker<String, Document> {

    @Override
    protected String doInBackground() throws Exception {
      Constants.LOGGER.finer(getClass().getSimpleName() + " - " + getState());
      // Works on a new Document built from the string form of the current one and passes this
      // worker to DocumentIO.
      return new DocumentIO(new Document(document.toString()), this, false, true).getText(page);
    }

    @Override
    protected void done() {
      Constants.LOGGER.finer(getClass().getSimpleName() + " - " + getState());
      // done runs on the event dispatch thread, so writing the text area here is allowed. A
      // cancelled worker, replaced by a newer request, is ignored without logging. An extraction
      // failure arrives as an ExecutionException and is logged as severe.
      try {
        textArea.setText(get());
        textArea.setCaretPosition(0);
      } catch (CancellationException e) {
      } catch (InterruptedException e) {
        Constants.LOGGER.fine(getClass().getSimpleName() + " - " + e.toString());
      } catch (ExecutionException e) {
        Constants.LOGGER.severe(getClass().getSimpleName() + " - " + e.toString());
      }
    }
  }

  private class ScaleHQAction extends AbstractAction {

    public ScaleHQAction() {
      putValue(Action.NAME, "Skalierung mit hoher Qualität");
      // The tooltip names the quality a click would switch to, the opposite of the current
      // setting. A click persists the new value and redraws the image.
      putValue(Action.SHORT_DESCRIPTION, "Skalierung mit " + (scaleHQ ? "normaler" : "hoher") + " Qualität");
      putValue(Action.MNEMONIC_KEY, KeyEvent.VK_Q);
      putValue(Action.SELECTED_KEY, scaleHQ);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      scaleHQ = !scaleHQ;
      ConfigurationSettings.viewerScaleHQ(scaleHQ);
      putValue(Action.SHORT_DESCRIPTION, "Skalierung mit " + (scaleHQ ? "normaler" : "hoher") + " Qualität");
      displayBufferedImage();
    }
  }

  /**
   * Zoom requests for setScaleFactor: ten percent steps down and up, fit to the whole window, to
   * its width or to its height, and original size.
   */
  private enum scaleModi {
    DOWN, FIT, FIT_W, FIT_H, ORI, UP
  }

  /**
   * Each of the three fit actions sets its mode and then persists all three fit flags, so that the
   * stored state has exactly that one set. It then redraws the image.
   */
  private class FitToWindowSizeAction extends AbstractAction {

    public FitToWindowSizeAction() {
      putValue(Action.SMALL_ICON, zoomFitBestIcon);
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "zoom-fit-best"));
      putValue(Action.NAME, "Größe an Fenster anpassen");
      putValue(Action.SHORT_DESCRIPTION, "Die Größe des Bildes an die Größe des Fenster anpassen");
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK));
      putValue(Action.SELECTED_KEY, fitToWindowSize);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      setScaleFactor(scaleModi.FIT);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_size", fitToWindowSize);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_width", fitToWindowWidth);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_height", fitToWindowHeight);
      displayBufferedImage();
    }
  }

  private class FitToWindowWidthAction extends AbstractAction {

    public FitToWindowWidthAction() {
      putValue(Action.SMALL_ICON, zoomFitWidthIcon);
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "zoom-fit-width"));
      putValue(Action.NAME, "Breite an Fenster anpassen");
      putValue(Action.SHORT_DESCRIPTION, "Die Breite des Bildes an die Breite des Fenster anpassen");
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
      putValue(Action.SELECTED_KEY, fitToWindowWidth);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      setScaleFactor(scaleModi.FIT_W);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_size", fitToWindowSize);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_width", fitToWindowWidth);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_height", fitToWindowHeight);
      displayBufferedImage();
    }
  }

  private class FitToWindowHeightAction extends AbstractAction {

    public FitToWindowHeightAction() {
      putValue(Action.SMALL_ICON, zoomFitHeightIcon);
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "zoom-fit-height"));
      putValue(Action.NAME, "Höhe an Fenster anpassen");
      putValue(Action.SHORT_DESCRIPTION, "Die Höhe des Bildes an die Höhe des Fenster anpassen");
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK));
      putValue(Action.SELECTED_KEY, fitToWindowHeight);
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      setScaleFactor(scaleModi.FIT_H);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_size", fitToWindowSize);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_width", fitToWindowWidth);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_height", fitToWindowHeight);
      displayBufferedImage();
    }
  }

  /**
   * Original size clears every fit flag, persists them as false and resets both scale factors to
   * 1.0. It starts checked only when no fit mode was stored.
   */
  private class SetToOriginSizeAction extends AbstractAction {

    public SetToOriginSizeAction() {
      putValue(Action.SMALL_ICON, zoomOriginalIcon);
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "zoom-original"));
      putValue(Action.NAME, "Originale Größe");
      putValue(Action.SHORT_DESCRIPTION, "Das Bild in der originalen Größe anzeigen");
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
      if (!fitToWindowSize && !fitToWindowHeight && !fitToWindowWidth) {
        putValue(Action.SELECTED_KEY, true);
      } else {
        putValue(Action.SELECTED_KEY, false);
      }
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      setScaleFactor(scaleModi.ORI);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_size", fitToWindowSize);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_width", fitToWindowWidth);
      Constants.USER_PREFS.putBoolean("viewer_fit_to_window_height", fitToWindowHeight);
      displayBufferedImage();
    }
  }

  /**
   * Disabled until a page with an image is displayed. Each click changes scaleFactor by ten
   * percent of its current value, up to SCALE_FACTOR_MAX.
   */
  private class ZoomInAction extends AbstractAction {

    public ZoomInAction() {
      setEnabled(false);
      putValue(Action.SMALL_ICON, zoomInIcon);
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "zoom-in"));
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0));
      putValue(Action.NAME, "Vergrößern");
      putValue(Action.SHORT_DESCRIPTION, "Vergrößern");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      setScaleFactor(scaleModi.UP);
      displayBufferedImage();
    }
  }

  /**
   * Mirrors the zoom in action, bounded below by SCALE_FACTOR_MIN.
   */
  private class ZoomOutAction extends AbstractAction {

    public ZoomOutAction() {
      setEnabled(false);
      putValue(Action.SMALL_ICON, zoomOutIcon);
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "zoom-out"));
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0));
      putValue(Action.NAME, "Verkleinern");
      putValue(Action.SHORT_DESCRIPTION, "Verkleinern");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      setScaleFactor(scaleModi.DOWN);
      displayBufferedImage();
    }
  }

  private class RotateLeftAction extends AbstractAction {

    public RotateLeftAction() {
      setEnabled(false);
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "object-rotate-left"));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "object-rotate-left"));
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK));
      putValue(Action.NAME, "Links drehen");
      putValue(Action.SHORT_DESCRIPTION, "Links drehen");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      if (memImage.getImage() == null) {
        return;
      }
      // Steps the stored rotation a quarter turn counter-clockwise: 0 to 270, 180 to 90, 270 to
      // 180, and the remaining case, 90, to 0.
      switch (memImage.getRotation()) {
        case _0:
          memImage.setRotation(Constants.ROTATION._270);
          break;
        case _180:
          memImage.setRotation(Constants.ROTATION._90);
          break;
        case _270:
          memImage.setRotation(Constants.ROTATION._180);
          break;
        default:
          memImage.setRotation(Constants.ROTATION._0);
          break;
      }
      // Rotates the pixels themselves; a clockwise turn of 270 degrees equals one left turn. Width
      // and height swap, so any active fit mode is recomputed.
      memImage.setImage(Scalr.rotate(memImage.getImage(), Scalr.Rotation.CW_270));
      if (fitToWindowSize) {
        setScaleFactor(scaleModi.FIT);
      } else if (fitToWindowHeight) {
        setScaleFactor(scaleModi.FIT_H);
      } else if (fitToWindowWidth) {
        setScaleFactor(scaleModi.FIT_W);
      }
      // The label is the rotation name without its first character, so _270 becomes 270.
      imageStatusRotationLabel.setText(" " + memImage.getRotation().toString().substring(1) + "° ");
      // With a document loaded, the page's rotation is recorded there and the subclass refreshes
      // its actions.
      if (document != null) {
        document.setPageRotation(page, memImage.getRotation());
        toggleActionUI();
      }
      displayBufferedImage();
    }
  }

  private class RotateRightAction extends AbstractAction {

    public RotateRightAction() {
      setEnabled(false);
      putValue(Action.SMALL_ICON, Icons.getSmallImageIcon("actions", "object-rotate-right"));
      putValue(Action.LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "object-rotate-right"));
      putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
      putValue(Action.NAME, "Rechts drehen");
      putValue(Action.SHORT_DESCRIPTION, "Rechts drehen");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
      if (memImage.getImage() == null) {
        return;
      }
      // Steps the stored rotation a quarter turn clockwise: 0 to 90, 90 to 180, 180 to 270, and
      // the remaining case, 270, back to 0.
      switch (memImage.getRotation()) {
        case _0:
          memImage.setRotation(Constants.ROTATION._90);
          break;
        case _90:
          memImage.setRotation(Constants.ROTATION._180);
          break;
        case _180:
          memImage.setRotation(Constants.ROTATION._270);
          break;
        default:
          memImage.setRotation(Constants.ROTATION._0);
          break;
      }
      // The pixel rotation matches the stored step. The same refit, label, document and redraw
      // steps as in RotateLeftAction follow.
      memImage.setImage(Scalr.rotate(memImage.getImage(), Scalr.Rotation.CW_90));
      if (fitToWindowSize) {
        setScaleFactor(scaleModi.FIT);
      } else if (fitToWindowHeight) {
        setScaleFactor(scaleModi.FIT_H);
      } else if (fitToWindowWidth) {
        setScaleFactor(scaleModi.FIT_W);
      }
      imageStatusRotationLabel.setText(" " + memImage.getRotation().toString().substring(1) + "° ");
      if (document != null) {
        document.setPageRotation(page, memImage.getRotation());
        toggleActionUI();
      }
      displayBufferedImage();
    }
  }

  /**
   * Undecorated window with its own ViewPanel and scroll pane that shows the current page at
   * scaleFactorFS. It shares the viewer's actions, so navigation and zoom keys act on both views.
   */
  protected class FullScreenFrame extends JFrame {

    public ViewPanel viewPanelFS;
    public JScrollPane scrollPaneFS;

    public FullScreenFrame() {
      Action exitAction = new ExitAction();
      viewPanelFS = new ViewPanel(Viewer.this, Color.DARK_GRAY);
      scrollPaneFS = new JScrollPane();
      ScrollPaneViewMouseListener scrollPaneMouseListenerFS = new ScrollPaneViewMouseListener(scrollPaneFS);
      scrollPaneFS.addMouseListener(scrollPaneMouseListenerFS);
      scrollPaneFS.addMouseMotionListener(scrollPaneMouseListenerFS);
      scrollPaneFS.addMouseWheelListener(scrollPaneMouseListenerFS);
      scrollPaneFS.getVerticalScrollBar().setUnitIncrement(25);
      scrollPaneFS.getHorizontalScrollBar().setUnitIncrement(25);
      scrollPaneFS.getViewport().setOpaque(true);
      scrollPaneFS.setViewportView(viewPanelFS);
      JRootPane rp = getRootPane();
      // These bindings apply whenever the frame is the focused window. Up and Down switch
      // documents through the application's shared actions. Left, Right, Home and End turn pages,
      // and F11 or Escape leave full screen.
      InputMap im = rp.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      ActionMap am = rp.getActionMap();
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "UP");
      am.put("UP", EvaArchiv.previousDocumentAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "DOWN");
      am.put("DOWN", EvaArchiv.nextDocumentAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "LEFT");
      am.put("LEFT", pageBackwardAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "RIGHT");
      am.put("RIGHT", pageForwardAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "HOME");
      am.put("HOME", firstPageAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), "END");
      am.put("END", lastPageAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "ADD");
      am.put("ADD", zoomInAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "SUBTARCT");
      am.put("SUBTARCT", zoomOutAction);
      im.put(KeyStroke.getKeyStroke("F11"), "F11");
      am.put("F11", exitAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK), "CTRL_O");
      am.put("CTRL_O", setToOriginSizeAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_MASK), "CTRL_G");
      am.put("CTRL_G", fitToWindowSizeAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK), "CTRL_W");
      am.put("CTRL_W", fitToWindowWidthAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_MASK), "CTRL_H");
      am.put("CTRL_H", fitToWindowHeightAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "CTRL_R");
      am.put("CTRL_R", rotateRightAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_L, InputEvent.CTRL_MASK), "CTRL_L");
      am.put("CTRL_L", rotateLeftAction);
      im.put(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK), "CTRL_P");
      am.put("CTRL_P", EvaArchiv.printAction);
      im.put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
      am.put("ESC", exitAction);
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(scrollPaneFS, BorderLayout.CENTER);
      // Undecorated and not resizable, so the window acts as a bare full screen surface.
      setUndecorated(true);
      setIconImages(Icons.getWindowIconImages());
      setTitle(Globals.getWindowTitle() + " - Vollbild");
      setResizable(false);
      GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
      GraphicsDevice[] graphicsDevices = graphicsEnvironment.getScreenDevices();
      // prefer a second screen for exclusive full screen mode
      if (graphicsDevices.length > 1) {
        graphicsDevice = graphicsDevices[1];
        // The second device is used only if it supports exclusive mode and no other window holds
        // it. Otherwise graphicsDevice is reset to null, and the frame becomes a normal window
        // sized to the default screen.
        if (graphicsDevice.isFullScreenSupported() && graphicsDevice.getFullScreenWindow() == null) {
          graphicsDevice.setFullScreenWindow(this);
        } else {
          graphicsDevice = null;
        }
      }
      if (graphicsDevice == null) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(screenSize.width, screenSize.height);
        setVisible(true);
      }
    }

    /**
     * The device this frame holds in exclusive full screen mode, or null when the frame is a plain
     * window. The field has no initializer, so the value set in the constructor stays.
     */
    private GraphicsDevice graphicsDevice;

    public void setBusyCursor(final boolean on) {
      J2Printer14.setBusyCursor(this, on);
    }

    /**
     * Exclusive mode is released before the frame is hidden and disposed of, which returns the
     * device to normal display.
     */
    public void disableFrame() {
      if (graphicsDevice != null && graphicsDevice.getFullScreenWindow() != null) {
        graphicsDevice.setFullScreenWindow(null);
      }
      setVisible(false);
      dispose();
    }

    /**
     * Leaving goes through the viewer's FullScreenAction, so the mode flag, icons and frame
     * reference are reset together.
     */
    private class ExitAction extends AbstractAction {

      @Override
      public void actionPerformed(final ActionEvent e) {
        fullScreenAction.toggleFullScreenMode();
      }
    }
  }

  /**
   * Only reads settings; no component exists until a subclass calls initComponents. The
   * ConfigurationSettings helpers are called here with null and their results used as the stored
   * values, while the actions call them with a value to save it.
   */
  public Viewer(final String windowTitle, final boolean fullScreenAllowed, final Preferences prefs) {
    this.windowTitle = windowTitle;
    this.fullScreenAllowed = fullScreenAllowed;
    preferences = prefs;
    memImage = new MemImage();
    page = 0;
    scaleHQ = ConfigurationSettings.viewerScaleHQ(null);
    showToolBar = Constants.USER_PREFS.getBoolean("viewer_show_toolbar", true);
    fitToWindowSize = Constants.USER_PREFS.getBoolean("viewer_fit_to_window_size", false);
    fitToWindowWidth = Constants.USER_PREFS.getBoolean("viewer_fit_to_window_width", false);
    fitToWindowHeight = Constants.USER_PREFS.getBoolean("viewer_fit_to_window_height", false);
    thumbnailSize = ConfigurationSettings.thumbnailSize(prefs, null);
    showThumbnail = ConfigurationSettings.showThumbnail(prefs, null);
    thumbnailPosition = ConfigurationSettings.thumbnailPosition(prefs, null);
  }

  /**
   * Must run after the subclass has assigned any optional actions, since each one still null is
   * skipped. The actions are created first because the toolbar, menus and key bindings below refer
   * to them. setComponents at the end places the center components.
   */
  protected void initComponents(final java.util.List<Object> menuObjects) {
    thumbnailResizeAction1 = new ThumbnailResizeAction(THUMBNAIL_SIZES[0]);
    thumbnailResizeAction2 = new ThumbnailResizeAction(THUMBNAIL_SIZES[1]);
    thumbnailResizeAction3 = new ThumbnailResizeAction(THUMBNAIL_SIZES[2]);
    thumbnailResizeAction4 = new ThumbnailResizeAction(THUMBNAIL_SIZES[3]);
    thumbnailPositionActionTop = new ThumbnailPositionAction(Constants.THUMBNAIL_POSITION.TOP, KeyEvent.VK_O);
    thumbnailPositionActionBottom = new ThumbnailPositionAction(Constants.THUMBNAIL_POSITION.BOTTOM, KeyEvent.VK_U);
    thumbnailPositionActionLeft = new ThumbnailPositionAction(Constants.THUMBNAIL_POSITION.LEFT, KeyEvent.VK_L);
    thumbnailPositionActionRight = new ThumbnailPositionAction(Constants.THUMBNAIL_POSITION.RIGHT, KeyEvent.VK_R);
    showThumbnailAction = new ShowThumbnailAction();
    copyToClipBoardAction = new CopyToClipBoardAction();
    firstPageAction = new FirstPageAction();
    pageBackwardAction = new PageBackwardAction();
    pageForwardAction = new PageForwardAction();
    lastPageAction = new LastPageAction();
    fullScreenAction = new FullScreenAction();
    fitToWindowSizeAction = new FitToWindowSizeAction();
    fitToWindowHeightAction = new FitToWindowHeightAction();
    fitToWindowWidthAction = new FitToWindowWidthAction();
    setToOriginSizeAction = new SetToOriginSizeAction();
    zoomInAction = new ZoomInAction();
    zoomOutAction = new ZoomOutAction();
    scaleHQAction = new ScaleHQAction();
    rotateLeftAction = new RotateLeftAction();
    rotateRightAction = new RotateRightAction();
    showToolBarAction = new ShowToolBarAction();
    markAllThumbnailAction = new MarkAllThumbnailAction();
    markRevThumbnailAction = new MarkRevThumbnailAction();
    toggleFlagSelectedThumbnailAction = new ToggleFlagSelectedThumbnailAction();
    showTextAction = new ShowTextAction();
    popupMenu = new JPopupMenu();
    toolBar = new JToolBar("EVA Archiv - " + windowTitle);
    toolBar.setName("EVA Archiv - " + windowTitle);
    toolBar.setVisible(showToolBar);
    toolBar.setFloatable(showToolBar);
    if (menuObjects != null) {
      for (Object o : menuObjects) {
        // Menu objects are sorted by exact class. Labels and combo boxes go only to the toolbar,
        // and separators go to both. Any object whose direct superclass name contains Action is
        // added to both as an action. Anything else, such as a subclass of JLabel, is ignored.
        if (o.getClass().equals(JLabel.class)) {
          toolBar.add((JLabel) o);
        } else if (o.getClass().equals(JComboBox.class)) {
          toolBar.add((JComboBox) o);
        } else if (o.getClass().equals(JSeparator.class)) {
          toolBar.addSeparator();
          popupMenu.add((JSeparator) o);
        } else if (o.getClass().getSuperclass().toString().contains("Action")) {
          toolBar.add((Action) o);
          popupMenu.add((Action) o);
        }
      }
    }
    if (deleteImageAction != null) {
      toolBar.add(deleteImageAction);
      toolBar.addSeparator();
      popupMenu.add(deleteImageAction);
      popupMenu.add(new JSeparator());
    }
    toolBar.add(firstPageAction);
    toolBar.add(pageBackwardAction);
    toolBar.add(pageForwardAction);
    toolBar.add(lastPageAction);
    toolBar.addSeparator();
    toolBar.add(copyToClipBoardAction);
    if (pasteFromClipBoardAction != null) {
      toolBar.add(pasteFromClipBoardAction);
    }
    toolBar.addSeparator();
    toolBar.add(fullScreenAction);
    toolBar.add(setToOriginSizeAction);
    toolBar.add(fitToWindowSizeAction);
    toolBar.add(fitToWindowWidthAction);
    toolBar.add(fitToWindowHeightAction);
    toolBar.add(zoomInAction);
    toolBar.add(zoomOutAction);
    toolBar.addSeparator();
    toolBar.add(rotateLeftAction);
    toolBar.add(rotateRightAction);
    if (savePageRotationsAction != null) {
      toolBar.add(savePageRotationsAction);
    }
    toolBar.addSeparator();
    toolBar.add(showTextAction);
    // Toolbar buttons do not take focus, so key presses keep going to the image view or the
    // thumbnail list.
    for (Component c : toolBar.getComponents()) {
      c.setFocusable(false);
    }
    popupMenu.add(firstPageAction);
    popupMenu.add(pageBackwardAction);
    popupMenu.add(pageForwardAction);
    popupMenu.add(lastPageAction);
    popupMenu.addSeparator();
    popupMenu.add(copyToClipBoardAction);
    if (pasteFromClipBoardAction != null) {
      popupMenu.add(pasteFromClipBoardAction);
    }
    popupMenu.addSeparator();
    // Moves the items of a newly built view menu into the popup. getMenuComponents returns an
    // array, so the loop is not disturbed as each item leaves the temporary menu.
    for (Component c : getViewMenu().getMenuComponents()) {
      popupMenu.add(c);
    }
    popupMenu.addSeparator();
    popupMenu.add(new JCheckBoxMenuItem(showToolBarAction));
    toolBarPanel = new JPanel(new BorderLayout());
    toolBarPanel.add(toolBar);
    // Only the page label and the load bar are shown until displayPage adds the remaining labels.
    imageStatusPageLabel = new JLabel(" 0/0 ");
    imageStatusPageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusLoadProgressBar = new JProgressBar();
    imageStatusLoadProgressBar.setStringPainted(true);
    imageStatusLoadProgressBar.setOpaque(true);
    imageStatusLoadProgressBar.setString(" Es ist kein Bild geladen ");
    imageStatusLoadPanel = new JPanel();
    imageStatusLoadPanel.setLayout(new BorderLayout(0, 0));
    imageStatusLoadPanel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusLoadPanel.add(imageStatusLoadProgressBar, BorderLayout.CENTER);
    imageStatusDocumentSizeLabel = new JLabel();
    imageStatusDocumentSizeLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusFileSizeLabel = new JLabel();
    imageStatusFileSizeLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusMemSizeLabel = new JLabel();
    imageStatusMemSizeLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusMemSizeLabel.setToolTipText("Verwendeter Arbeitsspeicher");
    imageStatusPixelLabel = new JLabel();
    imageStatusPixelLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusRotationLabel = new JLabel();
    imageStatusRotationLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusRotationLabel.setToolTipText("Drehung");
    imageStatusZoomLabel = new JLabel();
    imageStatusZoomLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    imageStatusZoomLabel.setToolTipText("Zoom");
    imageStatusZoomLabel.setIcon(zoomOriginalIcon);
    imageStatusBar = new JXStatusBar();
    imageStatusBar.add(imageStatusPageLabel);
    imageStatusBar.add(imageStatusLoadPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);
    viewPanel = new ViewPanel(this, Color.DARK_GRAY);
    scrollPaneView = new JScrollPane(viewPanel);
    scrollPaneViewMouseListener = new ScrollPaneViewMouseListener(scrollPaneView);
    scrollPaneView.getVerticalScrollBar().setUnitIncrement(25);
    scrollPaneView.getHorizontalScrollBar().setUnitIncrement(25);
    scrollPaneView.addMouseListener(scrollPaneViewMouseListener);
    scrollPaneView.addMouseWheelListener(scrollPaneViewMouseListener);
    scrollPaneView.addMouseMotionListener(scrollPaneViewMouseListener);
    scrollPaneView.addComponentListener(new ScrollPaneViewResizeListener());
    scrollPaneView.getViewport().setOpaque(true);
    scrollPaneView.setMinimumSize(new Dimension(100, 100));
    // Transfer handler behind the Shift drag. It offers only the image flavor and hands out
    // memImage's current image at the moment the data is requested.
    scrollPaneView.setTransferHandler(new TransferHandler() {
      @Override
      public Transferable createTransferable(final JComponent c) {
        return new Transferable() {
          @Override
          public Object getTransferData(final DataFlavor flavor) {
            return memImage.getImage();
          }

          @Override
          public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] {DataFlavor.imageFlavor};
          }

          @Override
          public boolean isDataFlavorSupported(final DataFlavor flavor) {
            return flavor.equals(DataFlavor.imageFlavor);
          }
        };
      }

      @Override
      public int getSourceActions(final JComponent c) {
        return COPY;
      }
    });
    textArea = new JTextArea();
    textArea.setLineWrap(false);
    textArea.setEditable(false);
    scrollPaneText = new JScrollPane(textArea);
    thumbnailListModel = new DefaultListModel<>();
    thumbnailList = new JList<Thumbnail>(thumbnailListModel) {
      // clicks on the empty area outside of any cell hit no thumbnail
      @Override
      public int locationToIndex(final Point location) {
        int index = super.locationToIndex(location);
        // JList returns the nearest index even for points past the last cell; checking the cell
        // bounds turns those points into -1.
        if (index != -1 && !getCellBounds(index, index).contains(location)) {
          return -1;
        } else {
          return index;
        }
      }
    };
    // Horizontal wrap fills rows from left to right. With a visible row count of 0, the list puts
    // as many items in a row as the width allows, until calculateThumbnailRows sets a real count.
    thumbnailList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    thumbnailList.setBackground(Color.LIGHT_GRAY);
    thumbnailList.setVisibleRowCount(0);
    thumbnailList.setBorder(Constants.EMPTY_BORDER_2);
    thumbnailRenderer = new ThumbnailRenderer();
    thumbnailRenderer.setPreferredSize(thumbnailSize);
    thumbnailList.setCellRenderer(thumbnailRenderer);
    // Space toggles the flags of the selection, and Enter shows the lead thumbnail's page.
    thumbnailList.getInputMap().put(KeyStroke.getKeyStroke("SPACE"), "flagSelectedThumbnails");
    thumbnailList.getActionMap().put("flagSelectedThumbnails", toggleFlagSelectedThumbnailAction);
    thumbnailList.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "selectLeadingThumbnail");
    thumbnailList.getActionMap().put("selectLeadingThumbnail", new LeadingSelectedThumbnailAction());
    thumbnailList.getActionMap().put("selectRev", markRevThumbnailAction);
    thumbnailList.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(final FocusEvent e) {
        thumbnailList.setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
      }

      @Override
      public void focusLost(final FocusEvent e) {
        thumbnailList.setBorder(Constants.EMPTY_BORDER_2);
      }
    });
    // Shift+Delete and Shift+Insert are bound only when the subclass supplied the matching
    // actions.
    if (deleteImagesWithFlagAction != null) {
      thumbnailList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK), "deleteImagesWithFlag");
      thumbnailList.getActionMap().put("deleteImagesWithFlag", deleteImagesWithFlagAction);
    }
    if (splitImagesWithFlagAction != null) {
      thumbnailList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK), "splitImagesWithFlag");
      thumbnailList.getActionMap().put("splitImagesWithFlag", splitImagesWithFlagAction);
    }
    thumbnailListDataListener = new ThumbnailListDataListener();
    thumbnailListMouseListener = new ThumbnailListMouseListener();
    scrollPaneThumbnail = new JScrollPane(thumbnailList);
    scrollPaneThumbnail.setMinimumSize(new Dimension(100, 100));
    scrollPaneThumbnailResizeListener = new ScrollPaneThumbnailResizeListener();
    // The toolbar at the top and the status bar at the bottom stay for the viewer's lifetime; only
    // the center is rebuilt by setComponents.
    setLayout(new BorderLayout());
    add(toolBarPanel, BorderLayout.PAGE_START);
    add(imageStatusBar, BorderLayout.PAGE_END);
    setComponents();
  }

  /**
   * Rebuilds the center area for the current thumbnail, position and text settings. It is called
   * at startup and after each change to those settings.
   */
  protected void setComponents() {
    if (splitPane != null) {
      splitPane.removeAll();
      remove(splitPane);
    }

    // The thumbnail listeners are always removed first and added again only when the strip is
    // shown. Repeated rebuilds therefore never register them twice, and a hidden strip gets no
    // events.
    scrollPaneThumbnail.removeComponentListener(scrollPaneThumbnailResizeListener);
    thumbnailList.removeMouseListener(thumbnailListMouseListener);
    thumbnailListModel.removeListDataListener(thumbnailListDataListener);
    JComponent scrollPane = showText ? scrollPaneText : scrollPaneView;
    if (showThumbnail) {
      scrollPaneThumbnail.setPreferredSize(new Dimension(thumbnailSize.width + 50, thumbnailSize.height + 50));
      int orientation;
      JComponent leftComponent;
      JComponent rightComponent;
      double resizeWeight;
      // Each position fixes which side the strip takes. The resize weight gives all extra space to
      // the image side: 0 when the strip comes first, and 1 when it comes second.
      switch (thumbnailPosition) {
        case TOP:
          orientation = JSplitPane.VERTICAL_SPLIT;
          leftComponent = scrollPaneThumbnail;
          rightComponent = scrollPane;
          resizeWeight = 0;
          break;
        case RIGHT:
          orientation = JSplitPane.HORIZONTAL_SPLIT;
          leftComponent = scrollPane;
          rightComponent = scrollPaneThumbnail;
          resizeWeight = 1;
          break;
        case LEFT:
          orientation = JSplitPane.HORIZONTAL_SPLIT;
          leftComponent = scrollPaneThumbnail;
          rightComponent = scrollPane;
          resizeWeight = 0;
          break;
        case BOTTOM:
        default:
          orientation = JSplitPane.VERTICAL_SPLIT;
          leftComponent = scrollPane;
          rightComponent = scrollPaneThumbnail;
          resizeWeight = 1;
          break;
      }
      splitPane = new JSplitPane(orientation, true, leftComponent, rightComponent);
      splitPane.setOneTouchExpandable(true);
      splitPane.setResizeWeight(resizeWeight);
      // The image or text pane may still be a direct child from a layout without thumbnails, so it
      // is removed before the split pane takes it.
      remove(scrollPane);
      add(splitPane, BorderLayout.CENTER);
      thumbnailList.setVisibleRowCount(calculateThumbnailRows());
      scrollPaneThumbnail.addComponentListener(scrollPaneThumbnailResizeListener);
      thumbnailList.addMouseListener(thumbnailListMouseListener);
      thumbnailListModel.addListDataListener(thumbnailListDataListener);
    } else {
      add(scrollPane, BorderLayout.CENTER);
    }
    // Layout must happen before the divider is placed, because the right and bottom cases read the
    // split pane's laid-out size.
    validate();
    repaint();
    if (showThumbnail) {

      if (thumbnailPosition == Constants.THUMBNAIL_POSITION.TOP) {
        // The divider leaves room for the thumbnails plus a margin. With 150 pixel thumbnails on
        // top, it lands at the top inset plus 204. On the right, it lands 150 + 32 pixels plus the
        // divider size and the right inset before the right edge.
        splitPane.setDividerLocation(splitPane.getInsets().top + thumbnailSize.height + 54);
      } else if (thumbnailPosition == Constants.THUMBNAIL_POSITION.RIGHT) {
        splitPane.setDividerLocation(splitPane.getSize().width - splitPane.getInsets().right - splitPane.getDividerSize() - thumbnailSize.width - 32);
      } else if (thumbnailPosition == Constants.THUMBNAIL_POSITION.LEFT) {
        splitPane.setDividerLocation(splitPane.getInsets().left + thumbnailSize.width + 32);
      } else {
        splitPane.setDividerLocation(splitPane.getSize().height - splitPane.getInsets().bottom - splitPane.getDividerSize() - thumbnailSize.height - 54);
      }
    }
  }

  /**
   * Moves the current page marker from previousPage to page, both one-based. It does nothing when
   * thumbnails are hidden, the model is empty or page is out of range. Clearing the old marker is
   * skipped when previousPage is 0, out of range or equal to page.
   */
  protected void setThumbnailPage(final int previousPage) {
    if (!showThumbnail ||
      page < 1 || page > getPages() ||
      thumbnailListModel.isEmpty()) {
      return;
    }

    if (previousPage > 0 && previousPage <= thumbnailListModel.size() && previousPage != page) {
      Thumbnail previousThumbnail = thumbnailListModel.get(previousPage - 1);
      previousThumbnail.setActualPage(false);
      thumbnailListModel.set(previousPage - 1, previousThumbnail);
    }
    Thumbnail actualThumbnail = thumbnailListModel.get(page - 1);
    actualThumbnail.setActualPage(true);
    // Writing each element back fires a change event, so both cells repaint. Going from page 3 to
    // page 4, index 2 loses the marker and index 3 gains it.
    thumbnailListModel.set(page - 1, actualThumbnail);
    thumbnailList.ensureIndexIsVisible(page - 1);
  }

  /**
   * Returns the visible row count for the wrapping list. For a top or bottom strip it is the rows
   * needed, but no more than fit in the height: a 520 x 260 viewport with 100 x 100 thumbnails
   * fits 5 per row and 2 rows, and 12 thumbnails need 3 rows, so 2 is used. For a side strip it is
   * the larger of the two, so 12 thumbnails in a 250 x 600 viewport get 6 rows of 2.
   */
  private int calculateThumbnailRows() {
    int numThumbs = thumbnailListModel.getSize();
    int visibleRows;
    if (thumbnailPosition == Constants.THUMBNAIL_POSITION.BOTTOM || thumbnailPosition == Constants.THUMBNAIL_POSITION.TOP) {
      visibleRows = 1;
    } else {
      visibleRows = numThumbs;
    }
    // Fallbacks for when nothing can be measured yet, such as no thumbnails or a zero-sized cell
    // or viewport: one row for a horizontal strip, and one row per thumbnail for a vertical one.
    if (numThumbs < 1) {
      return visibleRows;
    }

    Thumbnail thumbnail = thumbnailListModel.firstElement();
    double thumbHeight = thumbnail.getPreferredSize().getHeight();
    double thumbWidth = thumbnail.getPreferredSize().getWidth();
    if (thumbHeight < 1 || thumbWidth < 1) {
      return visibleRows;
    }

    double viewWidth = scrollPaneThumbnail.getViewportBorderBounds().getWidth();
    double maxThumbsInViewWitdh = Math.floor(viewWidth / thumbWidth);
    if (maxThumbsInViewWitdh < 1) {
      return visibleRows;
    }

    double viewHeight = scrollPaneThumbnail.getViewportBorderBounds().getHeight();
    double maxThumbsInViewHeight = Math.floor(viewHeight / thumbHeight);
    if (maxThumbsInViewHeight < 1) {
      return visibleRows;
    }

    if (thumbnailPosition == Constants.THUMBNAIL_POSITION.BOTTOM || thumbnailPosition == Constants.THUMBNAIL_POSITION.TOP) {
      visibleRows = Math.min((int) maxThumbsInViewHeight, (int) Math.ceil(numThumbs / maxThumbsInViewWitdh));
    } else {
      visibleRows = Math.max((int) maxThumbsInViewHeight, (int) Math.ceil(numThumbs / maxThumbsInViewWitdh));
    }
    return visibleRows;
  }

  /**
   * Returns the one-based page numbers of flagged thumbnails in list order; flags on the first and
   * third give [1, 3]. The list selection plays no part.
   */
  protected LinkedList<Integer> getSelectedThumbnailPages() {
    LinkedList<Integer> selectedPages = new LinkedList<>();
    int p = 0;
    for (Object object : thumbnailListModel.toArray()) {
      Thumbnail thumbnail = (Thumbnail) object;
      p++;
      if (thumbnail.getCheckBoxSelection()) {
        selectedPages.add(p);
      }
    }
    return selectedPages;
  }

  /**
   * pageIndex is one-based, and values out of range are ignored. The removal fires
   * intervalRemoved, which renumbers the remaining labels while the data listener is registered.
   */
  protected void removeThumbnail(final int pageIndex) {
    if (pageIndex > 0 && pageIndex <= thumbnailListModel.size()) {
      Thumbnail thumbnail = thumbnailListModel.get(pageIndex - 1);
      if (thumbnail != null) {
        thumbnail.setImageIcon(null);
      }
      thumbnailListModel.remove(pageIndex - 1);
    }
  }

  /**
   * Drops every thumbnail's icon before clearing the model.
   */
  protected void clearThumbnailList() {
    Enumeration<?> e = thumbnailListModel.elements();
    while (e.hasMoreElements()) {
      Thumbnail thumb = (Thumbnail) e.nextElement();
      thumb.setImageIcon(null);
    }
    thumbnailListModel.clear();
  }

  /**
   * On page 1 of 3 only forward and last are enabled; with a single page all four are disabled.
   */
  protected void togglePageActionUI() {
    firstPageAction.setEnabled(page > 1);
    pageForwardAction.setEnabled(page < getPages());
    pageBackwardAction.setEnabled(page > 1);
    lastPageAction.setEnabled(page < getPages());
  }

  /**
   * Called by subclasses once a page has been loaded into memImage, with a display name and a
   * message. Both may be empty but must not be null, since isEmpty is called on them. It refreshes
   * the actions, rebuilds the full status bar, applies the active fit mode and redraws.
   */
  protected void displayPage(final String name, final String message) {
    togglePageActionUI();
    toggleActionUI();
    imageStatusBar.removeAll();
    imageStatusBar.add(imageStatusPageLabel);
    imageStatusBar.add(imageStatusLoadPanel, JXStatusBar.Constraint.ResizeBehavior.FILL);
    imageStatusBar.add(imageStatusDocumentSizeLabel);
    imageStatusBar.add(imageStatusFileSizeLabel);
    imageStatusBar.add(imageStatusMemSizeLabel);
    imageStatusBar.add(imageStatusPixelLabel);
    imageStatusBar.add(imageStatusZoomLabel);
    imageStatusBar.add(imageStatusRotationLabel);
    imageStatusLoadProgressBar.setValue(0);
    imageStatusLoadProgressBar.setIndeterminate(false);
    if (memImage.getImage() != null) {
      if (fitToWindowSize) {
        setScaleFactor(scaleModi.FIT);
      } else if (fitToWindowHeight) {
        setScaleFactor(scaleModi.FIT_H);
      } else if (fitToWindowWidth) {
        setScaleFactor(scaleModi.FIT_W);
      }
      long w = memImage.getImage().getWidth();
      long h = memImage.getImage().getHeight();
      long t = memImage.getImage().getColorModel().getPixelSize();
      // Uncompressed size in bytes: width times height times bits per pixel, divided by 8. It is
      // computed in long because 10000 x 10000 x 24 = 2,400,000,000 exceeds the int range; that
      // image gives 300,000,000 bytes.
      long memSize = (w * h * t) / 8;
      // The message is appended in parentheses only when it is not empty.
      imageStatusLoadProgressBar.setString(" " + name + (message.isEmpty() ? " " : " (" + message + ") "));
      imageStatusMemSizeLabel.setText(" " + Misc.longBytesToString(memSize) + " ");
      imageStatusPixelLabel.setText(" " + w + " x " + h + " x " + t + " ");
      imageStatusRotationLabel.setText(" " + memImage.getRotation().toString().substring(1) + "° ");
    } else {
      // Without an image, the bar shows the name or a no-image text. The file and document sizes
      // are cleared only when the name is empty too.
      imageStatusLoadProgressBar.setString(" " + (name.isEmpty() ? "Es ist kein Bild geladen" : name) + (message.isEmpty() ? " " : " (" + message + ") "));
      if (name.isEmpty()) {
        imageStatusFileSizeLabel.setText("");
        imageStatusDocumentSizeLabel.setText("");
      }
      imageStatusMemSizeLabel.setText("");
      imageStatusPixelLabel.setText("");
      imageStatusRotationLabel.setText("");
    }
    imageStatusBar.validate();
    // Copy, rotate and zoom need an image, so their enabled state follows whether one is present.
    copyToClipBoardAction.setEnabled(memImage.getImage() != null);
    rotateLeftAction.setEnabled(memImage.getImage() != null);
    rotateRightAction.setEnabled(memImage.getImage() != null);
    zoomInAction.setEnabled(memImage.getImage() != null);
    zoomOutAction.setEnabled(memImage.getImage() != null);
    displayBufferedImage();
  }

  /**
   * Sets the zoom label from the default locale's percent format, so 1.1 shows as 110 percent,
   * with HQ appended when high-quality scaling is on. It then redraws the embedded view and, if it
   * is open, the full screen view.
   */
  private void displayBufferedImage() {
    imageStatusZoomLabel.setText(percentFormat.format(scaleFactor).concat(scaleHQ ? " HQ " : " "));
    viewPanel.setImage(memImage.getImage(), scaleFactor, scaleHQ);
    displayBufferedImageFS();
  }

  /**
   * Uses scaleFactorFS, so the full screen view can have a different zoom than the embedded one.
   */
  private void displayBufferedImageFS() {
    if (fullScreenFrame != null) {
      fullScreenFrame.viewPanelFS.setImage(memImage.getImage(), scaleFactorFS, scaleHQ);
    }
  }

  /**
   * Clears all fit flags and sets the one matching the mode. It computes scaleFactor and, while
   * the frame exists, scaleFactorFS, then updates the zoom label icon and the checked state of the
   * four size actions. It does not redraw; callers follow it with a redraw.
   */
  private void setScaleFactor(final scaleModi modus) {
    fitToWindowSize = false;
    fitToWindowHeight = false;
    fitToWindowWidth = false;
    if (modus == scaleModi.FIT_W || modus == scaleModi.FIT_H || modus == scaleModi.FIT) {
      if (modus == scaleModi.FIT) {
        fitToWindowSize = true;
        imageStatusZoomLabel.setIcon(zoomFitBestIcon);
      } else if (modus == scaleModi.FIT_W) {
        fitToWindowWidth = true;
        imageStatusZoomLabel.setIcon(zoomFitWidthIcon);
      } else {
        fitToWindowHeight = true;
        imageStatusZoomLabel.setIcon(zoomFitHeightIcon);
      }
      // Without an image the fit mode is still recorded, but no factor can be computed, so the
      // earlier factors stay. The method then returns before the action check states below are
      // updated.
      if (memImage.getImage() == null) {
        return;
      }
      int width1 = memImage.getImage().getWidth();
      int height1 = memImage.getImage().getHeight();
      Rectangle drawArea = scrollPaneView.getViewportBorderBounds();
      // Two pixels are kept free of the viewport size. For a width-only or height-only fit, the
      // other limit is raised to 100000 pixels, so the window's size on that side plays no part in
      // the values passed to Misc.scaleToFit.
      int width2 = drawArea.width - 2;
      int height2 = drawArea.height - 2;
      if (modus == scaleModi.FIT_W) {
        height2 = 100000;
      }
      if (modus == scaleModi.FIT_H) {
        width2 = 100000;
      }
      scaleFactor = Misc.scaleToFit(width1, height1, width2, height2);

      if (fullScreenFrame != null) {
        // The full screen factor uses the frame's visible scroll pane area instead of the embedded
        // viewport, with the same margin and one-sided limits.
        drawArea = fullScreenFrame.scrollPaneFS.getVisibleRect();
        width2 = drawArea.width - 2;
        height2 = drawArea.height - 2;
        if (modus == scaleModi.FIT_W) {
          height2 = 100000;
        }
        if (modus == scaleModi.FIT_H) {
          width2 = 100000;
        }
        scaleFactorFS = Misc.scaleToFit(width1, height1, width2, height2);
      }
    } else {
      if (modus == scaleModi.ORI) {
        imageStatusZoomLabel.setIcon(zoomOriginalIcon);
        scaleFactor = 1.0d;
        scaleFactorFS = 1.0d;
      } else {
        // The step is ten percent of the embedded factor and is added to or taken from both
        // factors; from 1.0, zooming in gives 1.1 and then 1.21. The results are clamped to the
        // range 0.2 to 5.0.
        double percent = (scaleFactor * 10) / 100;
        if (modus == scaleModi.UP) {
          scaleFactor = scaleFactor + percent;
          scaleFactorFS = scaleFactorFS + percent;
          if (scaleFactor > SCALE_FACTOR_MAX) {
            scaleFactor = SCALE_FACTOR_MAX;
          }
          if (scaleFactorFS > SCALE_FACTOR_MAX) {
            scaleFactorFS = SCALE_FACTOR_MAX;
          }
        } else {
          scaleFactor = scaleFactor - percent;
          scaleFactorFS = scaleFactorFS - percent;
          if (scaleFactor < SCALE_FACTOR_MIN) {
            scaleFactor = SCALE_FACTOR_MIN;
          }
          if (scaleFactorFS < SCALE_FACTOR_MIN) {
            scaleFactorFS = SCALE_FACTOR_MIN;
          }
        }
        // Below original size the label shows the zoom-out icon, and otherwise the zoom-in icon.
        if (scaleFactor < 1) {
          imageStatusZoomLabel.setIcon(zoomOutIcon);
        } else {
          imageStatusZoomLabel.setIcon(zoomInIcon);
        }
      }
    }
    // Only the action for the requested fit mode is checked. Original size stays checked only
    // after an ORI request, and a zoom step unchecks all four.
    fitToWindowSizeAction.putValue(Action.SELECTED_KEY, modus == scaleModi.FIT);
    fitToWindowWidthAction.putValue(Action.SELECTED_KEY, modus == scaleModi.FIT_W);
    fitToWindowHeightAction.putValue(Action.SELECTED_KEY, modus == scaleModi.FIT_H);
    if (fitToWindowSize || fitToWindowHeight || fitToWindowWidth) {
      setToOriginSizeAction.putValue(Action.SELECTED_KEY, false);
    } else {
      setToOriginSizeAction.putValue(Action.SELECTED_KEY, modus == scaleModi.ORI);
    }
  }

  /**
   * Builds a new menu on each call. Its check box items are bound to the shared actions, whose
   * selected state keeps every copy of the menu in agreement.
   */
  public JMenu getViewMenu() {
    JMenu viewMenu = new JMenu();
    viewMenu.add(new JCheckBoxMenuItem(fullScreenAction));
    viewMenu.add(new JCheckBoxMenuItem(setToOriginSizeAction));
    viewMenu.add(new JCheckBoxMenuItem(fitToWindowSizeAction));
    viewMenu.add(new JCheckBoxMenuItem(fitToWindowWidthAction));
    viewMenu.add(new JCheckBoxMenuItem(fitToWindowHeightAction));
    viewMenu.add(zoomInAction);
    viewMenu.add(zoomOutAction);
    viewMenu.add(new JCheckBoxMenuItem(scaleHQAction));
    viewMenu.add(new JSeparator());
    viewMenu.add(rotateLeftAction);
    viewMenu.add(rotateRightAction);
    viewMenu.add(new JSeparator());
    viewMenu.add(new JCheckBoxMenuItem(showThumbnailAction));
    viewMenu.add(getThumbnailPositionMenu());
    viewMenu.add(getThumbnailSizeMenu());
    viewMenu.add(new JSeparator());
    viewMenu.add(new JCheckBoxMenuItem(showTextAction));
    return viewMenu;
  }

  /**
   * The button group makes the four sizes exclusive within this menu; the starting choice comes
   * from each action's selected state.
   */
  public JMenu getThumbnailSizeMenu() {
    JMenu thumbnailsizeMenu = new JMenu("Größe der Vorschaubilder");
    thumbnailsizeMenu.setMnemonic(KeyEvent.VK_G);
    ButtonGroup thumbnailSizeButtonGroup = new ButtonGroup();
    JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(thumbnailResizeAction1);
    thumbnailSizeButtonGroup.add(menuItem);
    thumbnailsizeMenu.add(menuItem);
    menuItem = new JRadioButtonMenuItem(thumbnailResizeAction2);
    thumbnailSizeButtonGroup.add(menuItem);
    thumbnailsizeMenu.add(menuItem);
    menuItem = new JRadioButtonMenuItem(thumbnailResizeAction3);
    thumbnailSizeButtonGroup.add(menuItem);
    thumbnailsizeMenu.add(menuItem);
    menuItem = new JRadioButtonMenuItem(thumbnailResizeAction4);
    thumbnailSizeButtonGroup.add(menuItem);
    thumbnailsizeMenu.add(menuItem);
    return thumbnailsizeMenu;
  }

  /**
   * Follows the same pattern as the size menu, for the four strip positions.
   */
  public JMenu getThumbnailPositionMenu() {
    JMenu thumbnailPositionMenu = new JMenu("Position der Vorschaubilder");
    thumbnailPositionMenu.setMnemonic(KeyEvent.VK_O);
    ButtonGroup thumbnailPositionButtonGroup = new ButtonGroup();
    JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(thumbnailPositionActionTop);
    thumbnailPositionButtonGroup.add(menuItem);
    thumbnailPositionMenu.add(menuItem);
    menuItem = new JRadioButtonMenuItem(thumbnailPositionActionBottom);
    thumbnailPositionButtonGroup.add(menuItem);
    thumbnailPositionMenu.add(menuItem);
    menuItem = new JRadioButtonMenuItem(thumbnailPositionActionLeft);
    thumbnailPositionButtonGroup.add(menuItem);
    thumbnailPositionMenu.add(menuItem);
    menuItem = new JRadioButtonMenuItem(thumbnailPositionActionRight);
    thumbnailPositionButtonGroup.add(menuItem);
    thumbnailPositionMenu.add(menuItem);
    return thumbnailPositionMenu;
  }

  public Action getCopyToClipBoardAction() {
    return copyToClipBoardAction;
  }

  /**
   * Each navigation method changes page only when a move is possible. It remembers the old page
   * and lets the subclass load the new one through showPage. On the first page, firstPage and
   * pageBackward do nothing.
   */
  public void firstPage() {
    if (page > 1) {
      int previousPage = page;
      page = 1;
      showPage(previousPage);
    }
  }

  public void pageForward() {
    if (page < getPages()) {
      int previousPage = page;
      page++;
      showPage(previousPage);
    }
  }

  public void pageBackward() {
    if (page > 1) {
      int previousPage = page;
      page--;
      showPage(previousPage);
    }
  }

  /**
   * Jumps straight to getPages() and skips the pages in between.
   */
  public void lastPage() {
    if (page < getPages()) {
      int previousPage = page;
      page = getPages();
      showPage(previousPage);
    }
  }

  public boolean isFullScreenMode() {
    return fullScreenMode;
  }

  /**
   * Leaves full screen through the action, so the flag, icons and frame are reset together; does
   * nothing outside full screen.
   */
  public void disableFullScreenMode() {
    if (fullScreenMode) {
      fullScreenAction.toggleFullScreenMode();
    }
  }

  public abstract void print();

  /**
   * Called after page already holds the new value. previousPage is the page shown before, or 0
   * when none was, and is used to unmark its thumbnail.
   */
  protected abstract void showPage(final int previousPage);

  /**
   * Subclass hook for refreshing its own action states. It is called from displayPage and after
   * each rotation of a loaded document.
   */
  protected abstract void toggleActionUI();

  /**
   * Number of pages in the current document; it bounds navigation and thumbnail marking.
   */
  public abstract int getPages();

  /**
   * Subclass hook called after the strip is toggled or resized; the subclass refills or drops the
   * thumbnails.
   */
  protected abstract void showThumbnails();

  /**
   * Receives the one-based pages flagged by check box, after each flag change.
   */
  protected abstract void setSelectedPages(final List<Integer> selectedPages);
}
