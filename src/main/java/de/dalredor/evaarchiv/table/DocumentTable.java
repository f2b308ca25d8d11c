/*
 * Shows the archived documents of the current patient in a sortable Swing table, with a status bar
 * giving the total and selected counts. listDocumentPat cancels any running load, remembers the
 * selected row, clears the model when the patient changed and starts a SwingWorker. That worker
 * opens a socket, sends one request and turns each reply line into a Document. Its done() fills
 * the model on the Swing thread and restores the selection by database index or by the remembered
 * row. The selection model's valueIsAdjusting flag is set while a reload runs and cleared in
 * done(), so the selection listener, which drives the document viewer, skips the interim events.
 */
package de.dalredor.evaarchiv.table;

import com.jidesoft.grid.NavigationSortableTable;
import com.jidesoft.grid.RowStripeTableStyleProvider;
import com.jidesoft.grid.SortableTableHeader;
import com.jidesoft.grid.TableModelWrapperUtils;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.net.Protocol;
import de.dalredor.evaarchiv.net.ProtocolException;
import de.dalredor.evaarchiv.net.ServerConnect;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdesktop.swingx.JXStatusBar;

/**
 * Document table.
 *
 */
@SuppressWarnings("serial")
public class DocumentTable extends NavigationSortableTable {

   /**
    * Patient whose documents the model holds; listDocumentPat compares it with Globals.patient by
    * the concatenation of uci and nummer to decide whether the model must be cleared.
    */
   public Patient lastPatient = Globals.patient;

   /**
    * Document table.
    */
   public DocumentTable() {
      addMouseListener(new DocumentTableMouseListener());
      setModel(tableModel);
      getSelectionModel().addListSelectionListener(new DocumentTableSelectionListener());
      setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      setTableStyleProvider(new RowStripeTableStyleProvider(Constants.TABLE_ROW_COLORS));
      setFillsViewportWithStripe(true);
      setShowSortOrderNumber(false);
      setShowVerticalLines(false);
      setShowHorizontalLines(false);
      setFillsBottom(true);
      setFillsRight(true);
      setFillsSelection(false);
      setColumnResizable(false);
      setColumnAutoResizable(true);
      setOptimized(true);
      setMultiColumnSortable(true);
      // The initial sort is on the column named Datum; multi-column sorting is enabled just above.
      sortColumn("Datum", true, false);
      SortableTableHeader tableHeader = new SortableTableHeader(this);
      // On platforms other than Windows the header gets an explicit preferred height (font height
      // + 10) and a white background.
      if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
         tableHeader.setPreferredSize(
            new Dimension(1000, tableHeader.getFontMetrics(tableHeader.getFont()).getHeight() + 10));
         tableHeader.setBackground(Color.WHITE);
      }
      tableHeader.setReorderingAllowed(false);
      tableHeader.setResizingAllowed(true);
      setTableHeader(tableHeader);
      FontMetrics fm = getFontMetrics(getFont());
      setRowHeight(fm.getHeight() + 5);
      // Column widths come from sample strings measured in the table font, padded with '@'; column
      // 3 (title) is sized last from whatever width remains.
      int pw0 = fm.stringWidth("@Dokumentart zum Testen@");
      getColumnModel().getColumn(0).setPreferredWidth(pw0);
      int pw1 = fm.stringWidth("@00.00.0000"); // Datum
      getColumnModel().getColumn(1).setPreferredWidth(pw1);
      int pw2 = fm.stringWidth("@abasoft EDV-Programme GmbH@");
      getColumnModel().getColumn(2).setPreferredWidth(pw2);
      // Spalte 3 : Titel
      int pw4 = fm.stringWidth("@ePA@");
      getColumnModel().getColumn(4).setPreferredWidth(pw4);
      int pw5 = fm.stringWidth("@Gendiagnostik + stigmatisierend@");
      getColumnModel().getColumn(5).setPreferredWidth(pw5);
      int pw6 = fm.stringWidth("@Gelesen@");
      getColumnModel().getColumn(6).setPreferredWidth(pw6);
      String[] s = Constants.USER_PREFS.get("evaarchiv_window_bounds", "30,30,1000,750").split(",");
      // The third value of the stored window bounds is the window width. With the default
      // "30,30,1000,750" it is 1000, so pw3 = 1000 - 50 - (sum of the other six widths); if that
      // sum were 800, pw3 would be 150 and the floor of 250 applies. The preference must hold at
      // least three comma-separated integers, or parsing fails here.
      int pw3 = Integer.parseInt(s[2]) - 50 - pw0 - pw1 - pw2 - pw4 - pw5 - pw6;
      getColumnModel().getColumn(3).setPreferredWidth((pw3 > 250) ? pw3 : 250);
      setAutoResizeMode(AUTO_RESIZE_SUBSEQUENT_COLUMNS);
      setShowGrid(false);
      setColumnSelectionAllowed(false);
      setFillsViewportHeight(true);
      setBorder(Constants.EMPTY_BORDER_2);
      Misc.patchFocusTraversalKeys(this);
      // Ctrl+C, Left and Right are removed from the UI input map, so these keys no longer trigger
      // the table's default copy and cell-navigation actions.
      InputMap map = SwingUtilities.getUIInputMap(this, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
      map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
      map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0));
      map.remove(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0));
      // The action stored under "selectRev" inverts the current row selection.
      getActionMap().put("selectRev", new AbstractActions.AbstractMarkRevAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            toggleRowSelection();
         }
      });
      addKeyListener(new KeyAdapter() {
         @Override
         public void keyReleased(KeyEvent e) {
            // Space acts only when a single row is selected. The view row is mapped to the model
            // row because sorting reorders the view, and the model receives null for column 6
            // ("Gelesen").
            if ((e.getKeyCode() == KeyEvent.VK_SPACE) && (getSelectedRowCount() == 1)) {
               tableModel.setValueAt(null,
                  TableModelWrapperUtils.getActualRowAt(getModel(), getSelectedRow()), 6);
            }
         }
      });
      // The border swap gives keyboard focus a visible frame; both borders come from Constants.
      addFocusListener(new FocusListener() {
         @Override
         public void focusGained(FocusEvent e) {
            setBorder(Constants.LINE_BORDER_NIMBUS_FOCUS_2);
         }
         @Override
         public void focusLost(FocusEvent e) {
            setBorder(Constants.EMPTY_BORDER_2);
         }
      });
      // Begin: Statuszeile für die Anzahl der Dokumente und der selektierten Dokumente
      fm = numOfDocumentsLabel.getFontMetrics(numOfDocumentsLabel.getFont());
      // The status labels get fixed preferred widths measured from sample texts, so the status bar
      // does not change size as the counts change.
      numOfDocumentsLabel.setPreferredSize(new Dimension(fm.stringWidth(" Keine Dokumente "), fm.getHeight()));
      numOfSelectedDocumentsLabel.setPreferredSize(
         new Dimension(fm.stringWidth(" Kein Dokumente ausgewählt "), fm.getHeight()));
      tableStatusBar.add(numOfDocumentsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
      tableStatusBar.add(numOfSelectedDocumentsLabel, JXStatusBar.Constraint.ResizeBehavior.FIXED);
      // Starts both labels at their "none" texts until the first load finishes.
      setNumOfDocumentsLabelText(0);
      setNumOfSelectedDocumentsLabelText(0);
      // End Statuszeile für die Anzahl der Dokumente und der selektierten Dokumente
   }

   /**
    * Gets the table status bar.
    *
    * @return Returns the table status bar.
    */
   public JXStatusBar getTableStatusBar() {
      return tableStatusBar;
   }

   /**
    * Gets the documents for the specified patient parameter. The last selected document will
    * be selected again. If this is not possible, the selection is retracted.
    *
    * @param patPrm The patient specific parameter as a full UCI.
    * @param dbIndex The database index of the document.
    */
   public void listDocumentPat(String patPrm, final Integer dbIndex) {
      // While the server is offline nothing is reloaded and the table keeps its current content.
      if (!Globals.serverIsOnline) {
         return;
      }
      // A still-running load is cancelled with interruption; its done() then only resets the
      // adjusting flag and leaves the model alone.
      if ((getDocumentsThread != null) && !getDocumentsThread.isCancelled()){
         getDocumentsThread.cancel(true);
         getDocumentsThread = null;
      }
      // Suppress selection events while the documents are reloaded.
      getSelectionModel().setValueIsAdjusting(true);
      // The view index of the first selected row, or -1 when nothing is selected; done() and the
      // selection listener both use it.
      lastSelectedIndex = getSelectionModel().getMinSelectionIndex(); // Remember the selected document
      // A different patient discards the remembered row and empties the model, so no row of the
      // previous patient can be reselected.
      if (!Objects.equals(lastPatient.uci + lastPatient.nummer, Globals.patient.uci + Globals.patient.nummer)) {
         lastSelectedIndex = -1;
         lastPatient = Globals.patient;
         tableModel.clear();
      }
      setNumOfDocumentsLabelText(0);
      setNumOfSelectedDocumentsLabelText(0);
      // Starting the thread for reading the documents.
      getDocumentsThread = new GetDocumentsThread(patPrm, dbIndex);
      Constants.SW_EXECUTOR.execute(getDocumentsThread);
   }

   /**
    * Selects the document specified by the database index.
    *
    * @param dbIndex Database index of the document.
    */
   private void selectDocument(Integer dbIndex) {
      // With no rows the viewer is told to show nothing.
      if (getRowCount() == 0) {
         EvaArchiv.documentViewer.showDocument(null);
         return;
      }
      // Scans view rows in order and maps each to its model row, because sorting reorders the
      // view. The first document with a matching database index is selected and scrolled into
      // view; if none matches, the selection stays as it was.
      for (int rowView = 0; rowView < getRowCount(); rowView++) {
         Document document = tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), rowView));
         if ((document != null) && document.getDBIndex().equals(dbIndex)) {
            setRowSelectionInterval(rowView, rowView);
            scrollRectToVisible(getCellRect(rowView, 0, true));
            break;
         }
      }
   }

   /**
    * Returns selected documents.
    * @return Selected documents.
    */
   public List<Document> getSelectedDocuments() {
      // The returned documents follow the view order of the selected rows; with no selection an
      // empty immutable list is returned.
      if (getSelectedRowCount() == 0) {
         return Collections.emptyList();
      }
      ArrayList<Document> documentList = new ArrayList<>();
      for (int rowView : getSelectedRows()) {
         documentList.add(tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), rowView)));
      }
      return documentList;
   }

   /**
    * Selects the previous document.
    */
   public void selectPreviousRow() {
      if (getRowCount() == 0) {
         return;
      }
      final int curIndex = getSelectionModel().getMinSelectionIndex();
      // Moves up from the first selected row and wraps around. With 5 rows, a selected row 0 or no
      // selection (-1) both give row 4.
      final int newIndex = (curIndex > 0) ? (curIndex - 1) : (tableModel.getRowCount() - 1);
      setRowSelectionInterval(newIndex, newIndex);
      scrollRectToVisible(getCellRect(newIndex, 0, true));
   }

   /**
    * Selects the next document.
    */
   public void selectNextRow() {
      if (getRowCount() == 0) {
         return;
      }
      final int curIndex = getSelectionModel().getMaxSelectionIndex();
      // Moves down from the last selected row and wraps around. With 5 rows, a selected row 4 or
      // no selection gives row 0, and row 2 gives row 3.
      final int newIndex = (curIndex == -1 || curIndex == (tableModel.getRowCount() - 1)) ? 0 : (curIndex + 1);
      setRowSelectionInterval(newIndex, newIndex);
      scrollRectToVisible(getCellRect(newIndex, 0, true));
   }

   /**
    * Toggles the row selection.
    */
   public void toggleRowSelection() {
      final int rowCount = getRowCount();
      if (rowCount == 0) {
         return;
      }
      final int selectedRowCount = getSelectedRowCount();
      // Marks the selection as adjusting so the listener ignores the intermediate events; the
      // single final event comes when the flag is cleared at the end.
      getSelectionModel().setValueIsAdjusting(true);
      // Toggle: all selected or deselected, none selected or selected
      if (selectedRowCount == 0) {
         selectAll();
      }
      else if (selectedRowCount == rowCount) {
         clearSelection();
      }
      else {
         // Inverts a partial selection. With 5 rows and rows 1 and 3 selected, the unselected rows
         // {0, 2, 4} are collected, the selection is cleared and each of them is added. The row
         // added last (4) becomes the lead index, which the listener prefers when showing a
         // document.
         final int nonSelectedRowCount = rowCount - selectedRowCount;
         final int nonSelectedRows[] = new int[nonSelectedRowCount];
         // Get the non-selected rows
         int j = 0;
         int i = 0;
         for (; i < rowCount; i++) {
            if (!isRowSelected(i)) {
               nonSelectedRows[j] = i;
               j++;
            }
         }
         // Select all non-selected rows
         clearSelection();
         for (i = 0; i < nonSelectedRowCount - 1; i++) {
            final int nsr = nonSelectedRows[i];
            addRowSelectionInterval(nsr, nsr);
         }
         final int nsr = nonSelectedRows[nonSelectedRowCount - 1];
         addRowSelectionInterval(nsr, nsr);
      }
      getSelectionModel().setValueIsAdjusting(false);
   }

   /**
    * Sets the number of documents and adjusts the label.
    *
    * @param num number of documents.
    */
   public void setNumOfDocumentsLabelText(int num) {
      // Chooses the German singular or plural form; zero and any negative count read "Keine
      // Dokumente".
      if (num > 1) {
         numOfDocumentsLabel.setText(" " + num + " Dokumente");
      }
      else if (num == 1) {
         numOfDocumentsLabel.setText(" 1 Dokument");
      }
      else {
         numOfDocumentsLabel.setText(" Keine Dokumente");
      }
   }

   /**
    * Sets the number of selected documents and adjusts the label.
    *
    * @param selected number of selected documents.
    */
   public void setNumOfSelectedDocumentsLabelText(int selected) {
      // Same pattern as the document count: more than one, exactly one, otherwise "Kein Dokument
      // ausgewählt".
      if (selected > 1) {
         numOfSelectedDocumentsLabel.setText(" " + selected + " Dokumente ausgewählt");
      }
      else if (selected == 1) {
         numOfSelectedDocumentsLabel.setText(" 1 Dokument ausgewählt");
      }
      else {
         numOfSelectedDocumentsLabel.setText(" Kein Dokument ausgewählt");
      }
   }

   /**
    * Initialised before the constructor body runs, so setModel in the constructor already receives
    * this model.
    */
   private final DocumentTableModel tableModel = new DocumentTableModel();
   /**
    * The current load worker; it is replaced on every listDocumentPat call and cancelled there if
    * it is still running.
    */
   private GetDocumentsThread getDocumentsThread;
   /**
    * View row remembered before a reload, -1 for none; it is a view index and not a model index.
    */
   private int lastSelectedIndex = -1;
   private final JXStatusBar tableStatusBar = new JXStatusBar();
   private final JLabel numOfDocumentsLabel = new JLabel();
   private final JLabel numOfSelectedDocumentsLabel = new JLabel();

   /**
    * To manage the document selection in the table.
    */
   private class DocumentTableSelectionListener implements ListSelectionListener {

      @Override
      public void valueChanged(ListSelectionEvent e) {
         // Skips events fired while a reload or a toggle is in progress; only the final event
         // updates the label and the viewer.
         if (e.getValueIsAdjusting()) {
            return;
         }
         int selectedRowCount = getSelectedRowCount();
         setNumOfSelectedDocumentsLabelText(selectedRowCount);
         // Picks one row to show. One selected row is shown directly. When every row is selected,
         // the last one is shown (e.g. 5 rows → row 4). Otherwise the lead row is used if it is
         // selected, then the row remembered before the last reload, then the highest selected
         // row. No selection leaves -1, and the viewer receives null.
         int selectedRowToShow = -1;
         if (selectedRowCount == 1) {
            selectedRowToShow = getSelectedRow();
         }
         else if (selectedRowCount > 1) {
            if (selectedRowCount == getRowCount()) {
               selectedRowToShow = getSelectionModel().getMaxSelectionIndex();
            }
            else if (getSelectionModel().isSelectedIndex(getSelectionModel().getLeadSelectionIndex())) {
               selectedRowToShow = getSelectionModel().getLeadSelectionIndex();
            }
            else if (lastSelectedIndex > -1) {
               selectedRowToShow = lastSelectedIndex;
            }
            else if (getSelectionModel().getMaxSelectionIndex() > -1) {
               selectedRowToShow = getSelectionModel().getMaxSelectionIndex();
            }
         }
         Document document = null;
         if (selectedRowToShow > -1) {
            // Maps the view row to the model row before fetching the document, since sorting
            // reorders the view.
            document = tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), selectedRowToShow));
         }
         EvaArchiv.documentViewer.showDocument(document);
      }

   } //class DocumentTableSelectionListener

   /**
    * To manage the mouse events for the document table.
    */
   private class DocumentTableMouseListener extends MouseAdapter {

      private final JPopupMenu popupMenu = new JPopupMenu();

      /**
       * To manage the mouse events for the document table.
       */
      public DocumentTableMouseListener() {
         // The popup menu is built once from the shared actions; the medication-order export entry
         // is added only if that license is active when this listener is created.
         popupMenu.add(EvaArchiv.editDocumentAction);
         popupMenu.add(EvaArchiv.exportDocumentAction);
         popupMenu.add(EvaArchiv.evaMailAction);
         popupMenu.add(EvaArchiv.epaExportAction);
         if (Misc.isLicenseActive(Misc.License.AUTOMEDIC_MEDICATION_ORDER_CHAT)) {
            popupMenu.add(EvaArchiv.automedicExportAction);
         }
         popupMenu.add(EvaArchiv.showExtDocumentAction);
      }

      @Override
      public void mouseClicked(MouseEvent e) {
         // On a double click the external document is opened only when exactly one row is
         // selected; otherwise showExtDocument receives null.
         if (e.getClickCount() == 2) {
            setNumOfSelectedDocumentsLabelText(getSelectedRowCount());
            Document document = null;
            if (getSelectedRowCount() == 1) {
               document = tableModel.getDocumentAt(TableModelWrapperUtils.getActualRowAt(getModel(), getSelectedRow()));
            }
            EvaArchiv.showExtDocument(document);
         }
      }

      /**
       * Both press and release are checked because isPopupTrigger fires on different events
       * depending on the platform.
       */
      @Override
      public void mousePressed(MouseEvent e) {
         maybeShowPopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
         maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e) {
         final int row = rowAtPoint(e.getPoint());
         // On a normal click without Ctrl, over an unselected row or empty space (row -1, which
         // counts as unselected), the selection is cleared. Clicks on an already selected row keep
         // a multi-row selection intact.
         if (!e.isPopupTrigger()) {
            // If it was not triggered by a right click, the selection needs to be cleared, if no selection key is pressed
            if (((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != MouseEvent.CTRL_DOWN_MASK) && !isRowSelected(row)) {
               clearSelection();
            }
            return;
         }
         // The popup appears only over a row. A right click on an unselected row replaces the
         // selection with that row, so the menu actions act on what was clicked.
         if (row > -1) {
            if (!isRowSelected(row)) {
               getSelectionModel().setSelectionInterval(row, row);
            }
            popupMenu.show(e.getComponent(), e.getX(), e.getY());
         }
      }

   } //class DocumentTableMouseListener

   /**
    * To run the "getDocuments"-command for time-consuming operations on a worker thread.
    */
   private class GetDocumentsThread extends SwingWorker<List<Document>, Void> {

      /**
       * Prefix for every log line written by this worker.
       */
      private final String simpleThreadName = getClass().getSimpleName();

      public GetDocumentsThread(String patPrm, Integer dbIndex) {
         this.patPrm = patPrm;
         this.dbIndex = dbIndex;
      }

      private final String patPrm;
      private final Integer dbIndex;

      @Override
      protected List<Document> doInBackground() throws Exception {
         Constants.LOGGER.finest(simpleThreadName + " " + getState());
         Socket socket = null;
         PrintWriter pw = null;
         BufferedReader br = null;
         final String connectInfo = Globals.serverIP + ":" + Globals.serverPort1
            + " - " + Constants.CLI_REQUEST.GET_ARC_DOCUMENT + " - ";
         // Stays empty when the load is cancelled or fails, so done() then receives an empty list.
         List<Document> documents = Collections.emptyList();
         Constants.LOGGER.finest(simpleThreadName + " - " + connectInfo + "Verbindungsversuch");
         try {
            // A null socket is turned into an IOException so it is logged by the same handler as a
            // failed connection; 5000 is passed as the connect timeout.
            socket = ServerConnect.getConnectedSocket(Constants.LOGGER, Globals.serverIP, Globals.serverPort1, 5000);
            if (socket == null) {
               throw new IOException("Socket == null");
            }
            // Auto-flush on a PrintWriter applies only to println, printf and format, so the
            // request written with print below is flushed explicitly.
            pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), Constants.evaCharset), true);
            br = new BufferedReader(new InputStreamReader(socket.getInputStream(), Constants.evaCharset));
            Constants.LOGGER.finest(simpleThreadName + " - " + connectInfo + "Verbindung hergestellt - " + socket.toString());
            // Cancellation is checked between steps; returning early still runs the finally block
            // that closes the connection.
            if (isCancelled()) {
               return documents;
            }
            // Create the request and log it
            String out = Protocol.processRequest(Globals.EIO, Constants.CLI_REQUEST.GET_ARC_DOCUMENT, patPrm);
            Constants.LOGGER.finest(simpleThreadName + " - Sende: " + out);
            pw.print(out);
            pw.flush();
            if (isCancelled()) {
               return documents;
            }
            // Get the response
            documents = readReply(br);
         } catch (ProtocolException e1) {
            Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Protokoll-Fehler - " + e1);
         } catch (IOException e2) {
            Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Keine Verbindung - " + e2);
         } finally {
            // Closes writer, reader and socket in that order; a failure closing the reader is
            // ignored, a failure closing the socket is logged.
            if (pw != null) {
               pw.close();
            }
            if (br != null) {
               try { br.close(); } catch (IOException e3) { /**/ }
            }
            if (socket != null) {
               try {
                  socket.close();
                  Constants.LOGGER.finest(simpleThreadName + " - " + connectInfo + "Verbindung geschlossen");
               } catch (IOException e4) {
                  Constants.LOGGER.severe(simpleThreadName + " - " + connectInfo + "Schließen der Verbindung fehlgeschlagen - " + e4);
               }
            }
         }
         return documents;
      }

      @Override
      protected void done() {
         List<Document> documents = Collections.emptyList();
         Constants.LOGGER.finest(simpleThreadName + " " + getState());
         try {
            // done() runs after the background work has ended, so get normally returns at once;
            // the 10000 ms limit only bounds a wait. A cancelled worker throws
            // CancellationException here, which is ignored.
            documents = get(10000, TimeUnit.MILLISECONDS);
         } catch (CancellationException | InterruptedException ex) {
            // Do nothing
         } catch (ExecutionException ex) {
            Constants.LOGGER.severe(simpleThreadName + " " + ex.toString());
         } catch (TimeoutException ex) {
            Constants.LOGGER.warning(simpleThreadName + " " + ex.toString());
         }
         // A cancelled load only releases the adjusting flag and leaves the model and selection
         // untouched.
         if (isCancelled()) {
            getSelectionModel().setValueIsAdjusting(false);
            return;
         }
         // The flag is cleared only after the documents are added, so the listener does not react
         // to the rows being inserted.
         tableModel.addDocuments(documents);
         getSelectionModel().setValueIsAdjusting(false);
         // Buttons for next and previous documents
         EvaArchiv.nextDocumentAction.setEnabled(!documents.isEmpty());
         EvaArchiv.previousDocumentAction.setEnabled(!documents.isEmpty());
         // Counts view rows, which include any rows the model already held.
         setNumOfDocumentsLabelText(getRowCount());
         // Restore the old selection or the new one
         if (dbIndex != null) {
            selectDocument(dbIndex);
         }
         else if (lastSelectedIndex > -1 && lastSelectedIndex < getRowCount()) {
            setRowSelectionInterval(lastSelectedIndex, lastSelectedIndex);
            scrollRectToVisible(getCellRect(lastSelectedIndex, 0, true));
         }
         else {
            EvaArchiv.documentViewer.showDocument(null);
         }
         setNumOfSelectedDocumentsLabelText(getSelectedRowCount());
      }

      /**
       * Reading the server replies. Each reply is parsed and converted into a Document.
       *
       * @param br Reference to BufferedReader.
       * @return The documents' list.
       * @exception ProtocolException Disconnected or other protocol violation.
       */
      private List<Document> readReply(BufferedReader br) throws ProtocolException {
         // Each reply line starts with a one-digit status followed by one separator character, and
         // the rest is a document record. Status 1 means more lines follow, 0 ends the list and 2
         // or more is a server error. "1 abc" adds Document("abc") and keeps reading; a
         // two-character line like "0 " adds nothing and ends the loop.
         String line = "";
         int status = 1;
         List<Document> documents = new ArrayList<>(20);
         final boolean isLoggable = Constants.LOGGER.isLoggable(Level.FINEST);
         // Cancellation also stops the loop, and the documents read so far are returned.
         while ((status == 1) && !isCancelled()) {
            // Read response
            try {
               // A read timeout and other read failures become distinct ProtocolException codes,
               // which doInBackground logs.
               line = br.readLine();
            } catch (SocketTimeoutException e1) {
               throw new ProtocolException("SRV_TIMEOUT");
            } catch (IOException e2) {
               throw new ProtocolException("NET_IO");
            }
            // End of stream before a line with status 0 counts as the server closing the
            // connection.
            if (line == null) {
               throw new ProtocolException("SRV_CLOSED");
            }
            // Log the reply if FINEST logging is enabled
            if (isLoggable) {
               Constants.LOGGER.finest(simpleThreadName + " - Empfange: " + line);
            }
            if (line.length() < 2) {
               throw new ProtocolException("SRV_BAD_REPLY");
            }
            try {
               status = Integer.parseInt(line.substring(0, 1));
            } catch (NumberFormatException e1) {
               throw new ProtocolException("SRV_BAD_REPLY");
            }
            // Status 0 still adds the document carried on its line before the loop ends; any
            // status of 2 or more aborts the whole list.
            if (status >= 2) {
               throw new ProtocolException("SRV_ERROR " + status);
            }
            if (line.length() > 2) {
               documents.add(new Document(line.substring(2)));
            }
         }
         return documents;
      }

   } //class GetDocumentsThread

} //class DocumentTable
