/*
 * Sets up a sortable, navigable JIDE table for the model given to its constructor. It configures
 * row striping, hidden grid lines, whole-row multiple selection, font-based row height and column
 * widths, a header popup for fitting column widths, and a border that shows focus. All setup
 * happens once in the constructor, and the model must supply at least nine columns because indices
 * 0 to 8 are addressed. Two methods move a single-row selection up or down with wraparound.
 */
package de.dalredor.evaarchiv.table;

import com.jidesoft.grid.AutoResizePopupMenuCustomizer;
import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableHeaderPopupMenuInstaller;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * Dokument-Tabelle.
 */
public class ExhaustedDocumentTable extends NavigationSortableTable {
  public ExhaustedDocumentTable(ExhaustedDocumentTableModel tableModel) {
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    // Tabellenstil
    setModel(tableModel);
    setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
    setFillsViewportWithStripe(true);
    setShowSortOrderNumber(false);
    setShowVerticalLines(false);
    setShowHorizontalLines(false);
    setFillsBottom(true);
    setFillsRight(true);
    setFillsSelection(false);
    // This mode is replaced by AUTO_RESIZE_SUBSEQUENT_COLUMNS once the preferred widths have been
    // set below.
    setAutoResizeMode(256);
    setColumnResizable(false);
    setColumnAutoResizable(true);
    setOptimized(true);
    // Sorting uses one column at a time and shows no sort order numbers in the header.
    setMultiColumnSortable(false);
  
    SortableTableHeader tableHeader = new SortableTableHeader(this);
    // Außer unter Windows: Spaltenköpfe mit eigener Höhe und weißem Hintergrund.
    if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
      // This header height of font height plus 10 is overwritten below with a height derived from
      // the row height.
      tableHeader.setPreferredSize(new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
      tableHeader.setBackground(Color.WHITE);
    }
    tableHeader.setReorderingAllowed(false);
    tableHeader.setResizingAllowed(true);
    setTableHeader(tableHeader);

    // Popup-Menü, um Spaltenbreiten am Inhalt anzugleichen.
    TableHeaderPopupMenuInstaller installer = new TableHeaderPopupMenuInstaller(this);
    installer.addTableHeaderPopupMenuCustomizer(new AutoResizePopupMenuCustomizer());

    // Zeilenhöhe anhand der Schriftart.
    FontMetrics fm = getFontMetrics(getFont());
    // Row height is the font line height plus 5; for a font height of 16 that gives 21 pixels.
    setRowHeight(fm.getHeight() + 5);

    if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
      // On non-Windows platforms this replaces the earlier header size with the row height plus
      // 10, for example 31 pixels for a row height of 21.
      getTableHeader().setPreferredSize(new Dimension(1000, getRowHeight() + 10));
    }

    // Spaltenbreiten in Abhängigkeit von der Schriftart.
    getColumnModel().getColumn(0).setResizable(false);
    // Columns 2, 7 and 8 are left resizable; the other columns keep a fixed width.
    getColumnModel().getColumn(1).setResizable(false);
    getColumnModel().getColumn(3).setResizable(false);
    getColumnModel().getColumn(4).setResizable(false);
    getColumnModel().getColumn(5).setResizable(false);
    getColumnModel().getColumn(6).setResizable(false);
    // Each preferred width is the pixel width of a sample string in the table font, so the widths
    // scale with the font instead of being fixed pixel values.
    getColumnModel().getColumn(0).setPreferredWidth(fm.stringWidth("@@"));
    getColumnModel().getColumn(1).setPreferredWidth(fm.stringWidth("0000000"));
    getColumnModel().getColumn(2).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@@@@"));
    getColumnModel().getColumn(3).setPreferredWidth(fm.stringWidth("@00 Jahre"));
    getColumnModel().getColumn(4).setPreferredWidth(fm.stringWidth("00000000000"));
    getColumnModel().getColumn(5).setPreferredWidth(fm.stringWidth("@000J  00M  00T"));
    getColumnModel().getColumn(6).setPreferredWidth(fm.stringWidth("000000000"));
    getColumnModel().getColumn(7).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@"));
    getColumnModel().getColumn(8).setPreferredWidth(fm.stringWidth("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@"));
    setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

    setShowGrid(false);                     // Trennlinien im Dokumentenbereich ausblenden!
    setColumnSelectionAllowed(false);       // Nur Zeilen selektierbar
    setFillsViewportHeight(true);

    // Empty border of the same size as the focus border.
    setBorder(Constants.EMPTY_BORDER_2);

    Misc.patchFocusTraversalKeys(this);

    // Empty the line border if lost focus else change the line color to blue.
    addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
      }  // focusGained

      @Override
      public void focusLost(FocusEvent e) {
        setBorder(Constants.EMPTY_BORDER_2);
      }  // focusLost
    });
  }  // ExhaustedDocumentTable

  /**
   * Make the previous row selected and scroll it into view.
   */
  public void selectPreviousRow() {
    if (getRowCount() == 0) {
      return;
    }
    // Starts from the lowest selected row. With no selection (-1) or the first row selected, the
    // selection wraps to the last row; for example, with 5 rows and row 0 selected it moves to row
    // 4. A multiple selection collapses to that single row.
    int curIndex = getSelectionModel().getMinSelectionIndex();
    int newIndex = curIndex > 0 ? curIndex - 1 : getModel().getRowCount() - 1;
    setRowSelectionInterval(newIndex, newIndex);
    scrollRowToVisible(newIndex);
  }  // selectPreviousRow

  /**
   * Make the next row selected and scroll it into view.
   */
  public void selectNextRow() {
    if (getRowCount() == 0) {
      return;
    }
    // Starts from the highest selected row. With no selection or the last row selected it wraps to
    // row 0, otherwise it moves one row down; for example, with rows 2 to 3 selected it moves to
    // row 4.
    int curIndex = getSelectionModel().getMaxSelectionIndex();
    int newIndex = curIndex != -1 && curIndex != getModel().getRowCount() - 1 ? curIndex + 1 : 0;
    setRowSelectionInterval(newIndex, newIndex);
    scrollRowToVisible(newIndex);
  }  // selectNextRow
}
