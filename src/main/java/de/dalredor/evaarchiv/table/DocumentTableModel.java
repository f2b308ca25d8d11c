/*
 * Supplies a JIDE grid with rows of archived documents. Each row is backed by a Document kept in a
 * map keyed by its row index, and each column is identified by a fixed name in columnNames. Every
 * cell query (value, class, style, editability, editor) switches on the column name, so renaming
 * an entry in columnNames changes the behaviour of every switch that tests it. Rows are filled by
 * addDocuments or addDocument and emptied by clear, each firing the matching table event. The only
 * editable cell is the read flag: an edit toggles the read state, saves a changed copy through
 * saveDocument and, on success, updates and repaints the row.
 */
package de.dalredor.evaarchiv.table;

import com.jidesoft.converter.ConverterContext;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.ColumnIdentifierTableModel;
import com.jidesoft.grid.ContextSensitiveTableModel;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.EditorStyleTableModel;
import com.jidesoft.grid.HeaderStyleModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.ToolTipSupport;
import com.jidesoft.swing.PartialLineBorder;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.DocType;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.Sender;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.JnaDialog;
import de.dalredor.evaarchiv.gui.OkDialog;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.util.ColumnIdentifier;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * Das TableModel der Dokument-Tabelle
 */
public class DocumentTableModel extends AbstractTableModel implements ContextSensitiveTableModel, StyleModel, ColumnIdentifierTableModel, HeaderStyleModel, EditorStyleTableModel, ToolTipSupport {
  /**
   * On platforms other than Windows the shared header style gets a white background and two light
   * gray partial line borders. On every platform an inner empty border adds 5 pixels left and 15
   * pixels right of the header text.
   */
  public DocumentTableModel() {
    if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
      headerCellStyle.setBackground(Color.WHITE);
      headerCellStyle.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(new PartialLineBorder(Color.LIGHT_GRAY, 1, 4), new PartialLineBorder(Color.LIGHT_GRAY, 1, 2)),
        BorderFactory.createEmptyBorder(0, 5, 0, 15)));
    } else {
      headerCellStyle.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 15));
    }
  }  // DocumentTableModel

  @Override
  public String getColumnName(int column) {
    return columnNames[column];
  }  // getColumnName

  @Override
  public int getRowCount() {
    return tableHash.size();
  }  // getRowCount

  @Override
  public int getColumnCount() {
    return columnNames.length;
  }  // getColumnCount

  @Override
  public Object getColumnIdentifier(int columnIndex) {
    return columnIdentifier[columnIndex];
  }  // getColumnIdentifier

  @Override
  public boolean isHeaderStyleOn() {
    return true;
  } // isHeaderStyleOn

  @Override
  public CellStyle getHeaderStyleAt(int rowIndex, int columnIndex) {
    // The one header style object is shared by all columns, so its alignment is rewritten on each
    // call. ePA and Gelesen are centered and every other column is left aligned, matching the cell
    // alignment set in getCellStyleAt.
    switch (getColumnName(columnIndex)) {
      case "ePA", "Gelesen" -> headerCellStyle.setHorizontalAlignment(SwingConstants.CENTER);
      default -> headerCellStyle.setHorizontalAlignment(SwingConstants.LEFT);
    }
    return headerCellStyle;
  }  // getHeaderStyleAt

  @Override
  public int getEditorStyleAt(int rowIndex, int columnIndex) {
    return 1;
  }  // getEditorStyleAt

  @Override
  public ConverterContext getConverterContextAt(int rowIndex, int columnIndex) {
    return null;
  }  // getConverterContextAt(1)

  @Override
  public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
    // Returns the checkbox editor context only for a read-flag cell whose document type has read
    // confirmation. A missing row, an unknown type index or a type without confirmation yields
    // null, the same condition isCellEditable uses.
    switch (getColumnName(columnIndex)) {
      case "Gelesen" -> {
        Document document = tableHash.get(rowIndex);
        if (document != null) {
          DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
          if (docType != null && docType.hasReadConfirmation()) {
            return BooleanCheckBoxCellEditor.CONTEXT;
          }
        }
      } // gelesen
      default -> {
      }
    }
    return null;
  }  // getEditorContextAt(2)

  /**
   * Return the respective class for a column
   * @param columnIndex int
   * @return Class<?>
   */
  @Override
  public Class<?> getColumnClass(int columnIndex) {
    Class<?> c;
    // The class steers the renderer. ePA cells hold icons from EpaStatus and Gelesen holds a
    // Boolean for the checkbox. All other columns are text, including Datum, whose display text
    // comes from getCellStyleAt.
    switch(getColumnName(columnIndex)) {
      case "ePA" -> c = Icon.class;
      case "Gelesen" -> c = Boolean.class;
      default -> c = String.class;
    }
    return c;
  } // getColumnClass

  @Override
  public Class<?> getCellClassAt(int rowIndex, int columnIndex) {
    return getColumnClass(columnIndex);
  }  // getCellClassAt

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    // Only the read-flag column can be editable, and only when the row exists and its document
    // type is found and has read confirmation; every other case falls through to false.
    switch (getColumnName(columnIndex)) {
      case "Gelesen" -> {
        Document document = tableHash.get(rowIndex);
        if (document != null) {
          DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
          if (docType != null && docType.hasReadConfirmation()) {
            return true;
          }
        }
      } // Gelesen
      default -> {
      }
    }
    return false;
  }  // isCellEditable

  @Override
  public boolean isCellStyleOn() {
    return true;
  } // isCellStyleOn

  @Override
  public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
    // One CellStyle instance is returned for every cell, so everything a previous cell may have
    // set is reset first. Otherwise text, colours, icons or alignment would carry over into the
    // next cell rendered, including rows without a document.
    cellStyle.setText(null);
    cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
    cellStyle.setToolTipText(null);
    cellStyle.setSelectionBackground(null);
    cellStyle.setBackground(null);
    cellStyle.setSelectionForeground(null);
    cellStyle.setForeground(null);
    cellStyle.setIcon(null);

    Document document = tableHash.get(rowIndex);
    if (document != null) {
      Date timeStamp = Misc.$hToDate(document.getTimestamp());
      // The tooltip is rebuilt in the reused buffer on each call and describes the whole row, so
      // every column of a row shows the same HTML table.
      toolTipText.setLength(0);
      toolTipText.append("<html><table border='0' cellspacing='2' cellpadding='0'>");
      toolTipText.append("<tr><td>Dokument-ID: </td><td>");
      toolTipText.append(document.getDBIndex());
      toolTipText.append("</td></tr><tr><td>Seiten:      </td><td>");
      toolTipText.append(document.getPages());
      // A non-empty acronym is shown, with a single space displayed as Ohne. An empty acronym
      // falls back to the identifier of the user found by the document's user index, or unbekannt
      // if that user is not in the global map.
      if (!document.getAcronym().isEmpty()) {
        String acronym = document.getAcronym();
        toolTipText.append("</td></tr><tr><td>Doku-Kürzel: </td><td>");
        toolTipText.append(acronym.equals(" ") ? "Ohne" : acronym);
      } else {
        User user = Globals.userHashMap.get(document.getUserDbIndex());
        toolTipText.append("</td></tr><tr><td>Benutzer-ID: </td><td>");
        toolTipText.append(user != null ? user.getIdentifier() : "unbekannt");
      }
      toolTipText.append("</td></tr><tr><td>Zeitstempel: </td><td>");
      toolTipText.append(dateFormatMedium.format(timeStamp));
      toolTipText.append(" ");
      toolTipText.append(timeFormatMedium.format(timeStamp));
      if (!document.getMedicalAttendant().isEmpty()) {
        toolTipText.append("</td></tr><tr><td>Betreuer: </td><td>");
        toolTipText.append(document.getMedicalAttendant());
      }
      // Read details appear only when a read timestamp exists, and a read acronym of a single
      // space is shown as Unbekannt.
      if (!document.getReadTimestamp().isEmpty()) {
        Date readTimeStamp = Misc.$hToDate(document.getReadTimestamp());
        toolTipText.append("</td></tr><tr><td>Gelesen von: </td><td>");
        String readAcronym = document.getReadAcronym();
        toolTipText.append(readAcronym.equals(" ") ? "Unbekannt" : readAcronym);
        toolTipText.append("</td></tr><tr><td align=right>am: </td><td>");
        toolTipText.append(dateFormatMedium.format(readTimeStamp));
        toolTipText.append(" ");
        toolTipText.append(timeFormatMedium.format(readTimeStamp));
      }
      // Status strings missing from the EpaStatus label map are shown as Unbekannt.
      String epaStatus = EpaStatus.Status.statusToLabelMap.get(document.getEpaStatus());
      toolTipText.append("</td></tr><tr><td>ePA-Status: </td><td>");
      toolTipText.append(epaStatus == null ? "Unbekannt" : epaStatus);
      toolTipText.append("</td></tr></table></html>");
      cellStyle.setToolTipText(toolTipText.toString());
      switch (getColumnName(columnIndex)) {
        // For Datum, getValueAt keeps returning the raw date string, while the style text shows
        // that string converted by Misc.$hToDate and formatted as a medium German date.
        case "Datum" -> cellStyle.setText(dateFormatMedium.format(Misc.$hToDate(document.getDocDate())));
        case "ePA", "Gelesen" -> cellStyle.setHorizontalAlignment(SwingConstants.CENTER);
        default -> {
        }
      }
    } // document != null
    return cellStyle;
  }  // getCellStyleAt

  @Override
  public String getToolTipText(int columnIndex) {
    // Supplies header tooltip text only for the ePA column; every other column, Dokumentenstatus
    // included, gets null.
    return switch (getColumnName(columnIndex)) {
      case "ePA" -> "Status des Dokuments in der elektronischen Patientenakte (ePA)";
      case "Dokumentenstatus" -> null;
      default -> null;
    };
  }  // getToolTipText

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // An empty model, or a row index without a document, yields an empty string rather than null
    // for every column.
    if (tableHash.isEmpty()) {
      return "";
    }
    Document document = tableHash.get(rowIndex);
    if (document == null) {
      return "";
    } // document == null
    switch (getColumnName(columnIndex)) {
      case "Dokumentart" -> {
        DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
        if (docType != null) {
          return docType.getName();
        }
        return "Dokumentart ist defekt!";
      }
      case "Datum" -> {
        return document.getDocDate();
      }
      case "Absender" -> {
        // A sender index of -1 marks a document without a sender. Any other index missing from the
        // global sender map is reported as a defective sender, just as an unknown document type is
        // for Dokumentart.
        if (document.getSenderDbIndex().equals(-1)) {
          return "Ohne Absender";
        }
        Sender sender = Globals.senderHashMap.get(document.getSenderDbIndex());
        if (sender != null) {
          return sender.getName();
        }
        return "Absender ist defekt!";
      }
      case "Beschreibung" -> {
        return document.getDescription();
      }
      case "ePA" -> {
        // Yields null for status strings not in the map and for statuses with a blank icon name,
        // such as NO_STATUS, CREATED and METADATA_DOWNLOADED, so those cells stay empty.
        return EpaStatus.Status.statusToIconMap.get(document.getEpaStatus());
      }
      case "Dokumentenstatus" -> {
        // Documents with no ePA status, or that were only downloaded, get no status text.
        // Otherwise the checks run in priority order: any non-empty discussion flag other than no
        // wins, then genome test and stigmatizing both yes, then each alone. For example,
        // discussion yes and genome yes gives zu besprechen.
        if (Objects.equals(document.getEpaStatus(), EpaStatus.Status.NO_STATUS.status) || Objects.equals(document.getEpaStatus(),
                EpaStatus.Status.DOWNLOADED.status)) {
          return null;
        }                             // kein Status oder heruntergeladen => kein Dokumentenstatus
        if (!document.getIsDiscussionNecessary().isEmpty() && !Objects.equals(document.getIsDiscussionNecessary(), "no")) {
          return "zu besprechen";
        }
        if (!document.getIsGenomeTest().isEmpty() && !document.getIsStigmatizing().isEmpty()
          && Objects.equals(document.getIsGenomeTest(), "yes") && Objects.equals(document.getIsStigmatizing(), "yes")) {
          return "Gendiagnostik + stigmatisierend";
        }
        if (!document.getIsGenomeTest().isEmpty() && Objects.equals(document.getIsGenomeTest(), "yes")) {
          return "Gendiagnostik";
        }
        if (!document.getIsStigmatizing().isEmpty() && Objects.equals(document.getIsStigmatizing(), "yes")) {
          return "stigmatisierend";
        }
        return null;
      }
      case "Gelesen" -> {
        // For types without read confirmation this arm returns nothing and the method ends with an
        // empty string. So only confirmable documents produce a Boolean, which is true when a read
        // timestamp is set.
        DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
        if (docType != null && docType.hasReadConfirmation()) {
          return !document.getReadTimestamp().isEmpty();
        }
      } // Gelesen
      default -> {
      }
    }
    return "";
  }  // getValueAt

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    // The new state is derived from the document's current read timestamp, not from the value
    // passed in, so each edit toggles between read and unread.
    Document document = tableHash.get(rowIndex);
    switch (getColumnName(columnIndex)) {
      case "Gelesen" -> {
        DocType docType = Globals.docTypeHashMap.get(document.getDocTypeDbIndex());
        if (docType != null && docType.hasReadConfirmation()) {
          // When a permission entry for the current UCI exists, its dok flag is false and the
          // archivist is not an author, a message is shown and nothing changes.
          if (Globals.archivistPrmHashMap.get(Globals.UCI) != null && !Globals.archivistPrmHashMap.get(Globals.UCI).dok && !Globals.archivist.isAuthor()) {
            OkDialog.getInstance().showDialog(EvaArchiv.documentTable.getParent(), null, 0, Globals.UCI + " Archiv", "Dokument als (un)gelesen markieren",
              "<html>Diese Funktion ist nur erlaubt für <b>Autoren</b>.</html>");
            return;
          }
          // The change is made on a copy rebuilt from the document's string form, so the row's
          // document stays untouched until the server accepts the save.
          Document changedDocument = new Document(document.toString());

          boolean saveDocument = false;
          if (!document.getReadTimestamp().isEmpty()) {   // gelesen => ungelesen?
            // Unmarking needs confirmation. Only the dialog answer "2" clears the read timestamp;
            // any other answer leaves saveDocument false and nothing is sent.
            if (Objects.equals("2",
              JnaDialog.getInstance().showDialog(EvaArchiv.documentTable.getParent(), null, Globals.UCI + " Archiv", "Dokument als ungelesen markieren",
                "<html>Möchten Sie das Dokument wirklich als <b>ungelesen</b> markieren?</html>", "1", false, null))) {
              changedDocument.setReadTimestamp("");
              saveDocument = true;
            }
          } else {                                        // ungelesen => gelesen
            changedDocument.setReadAcronym(Globals.archivist.getAcronym());
            Date readDate;
            try {
              // The read time comes from the server clock. If that call fails, the local time is
              // used and the failure is logged, so marking as read still proceeds.
              readDate = Globals.evaConnector.getServerTime();
            } catch (RemoteException | MumpsExecuteException ex) {
              readDate = new Date();
              Constants.LOGGER.warning(ex.getMessage());
            }

            changedDocument.setReadTimestamp(Misc.dateTo$h(readDate, false));
            saveDocument = true;
          }

          if (saveDocument) {
            int serverStatus = saveDocument(changedDocument);
            // A status of 0 counts as success: the read acronym and timestamp are copied back into
            // the row's document and only that row is repainted. Any other status leaves the row
            // unchanged and reports the status number. The wording is based on the unchanged
            // original, so a failed unmark says ungelesen.
            if (serverStatus == 0) {
              document.setReadAcronym(changedDocument.getReadAcronym());
              document.setReadTimestamp(changedDocument.getReadTimestamp());
              fireTableRowsUpdated(rowIndex, rowIndex);
            } else {
              SimpleDialog.show(EvaArchiv.documentTable.getParent(), "Dokument als gelesen markieren",
                "Das Dokument konnte nicht als " + (!document.getReadTimestamp().isEmpty() ? "un" : "") + "gelesen markiert werden.\nFehler " + serverStatus,
                JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
          } // saveDocument
          // Focus returns to the document table after a save attempt or a declined confirmation.
          EvaArchiv.documentTable.requestFocusInWindow();
        } // docType.hasReadConfirmation()
      } // gelesen
      default -> {
      }
    }
  } // setValueAt

  /**
   * Save a document on the server after a change.
   * @param document Document
   * @return int
   */
  protected static int saveDocument(Document document) {
    // Sends the document's string form as a SET_ARC_DOCUMENT request and returns the server status
    // unchanged; the caller treats 0 as success.
    Vector<String> serverReply = new Vector<>(1);
    int serverStatus = Globals.serverConnect.sendRequest(serverReply, Constants.CLI_REQUEST.SET_ARC_DOCUMENT, document.toString());

    // Listeners are told that the patient's archive changed only after a successful save and only
    // when a direct connector is available. They receive a client-style command and a
    // caret-separated message carrying the UCI, the patient number and this instance's random ID.
    // A RemoteException here is only logged and does not change the returned status.
    if (serverStatus == 0 && Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
      try {
        Globals.evaConnector.sendCommandToListener("EVAClient.*", "EVACLIENT ARCHIV UPDATE " + document.getUCI() + " " + document.getPatNumber());
        Globals.evaConnector.sendCommandToListener("EVAArchiv.*", "ARCHIVU^" + document.getUCI() + "^" + document.getPatNumber() + "^^^" + Globals.randomId);
      } catch (RemoteException e) {
        Constants.LOGGER.warning(e.toString());
      }
    }

    return serverStatus;
  }  // saveDocument

  /**
   * Add documents to the table data model.
   * @param documents List
   */
  public void addDocuments(List<Document> documents) {
    // Replaces all rows: keys restart at 0 in list order, so row n holds the n-th list element.
    // One data-changed event is fired, even for an empty list.
    tableHash.clear();
    
    int key = 0;
    for (Document document : documents) {
      tableHash.put(key, document);
      key++;
    }
    
    fireTableDataChanged();
  }  // addDocuments

  /**
   * Add a document to the table data model.
   * @param document Document
   */
  public void addDocument(Document document) {
    if (document == null) {
      return;
    }
    
    // Using the current size as the key keeps keys contiguous from 0 as long as rows are only
    // added this way. A null document is ignored without an event.
    int key = tableHash.size();
    tableHash.put(key, document);
    fireTableRowsInserted(key, key);
  }  // addDocument

  /**
   * Return a document for a row.
   * @param row int
   * @return Document
   */
  public Document getDocumentAt(int row) {
    // Returns null for an index that has no row.
    return tableHash.get(row);
  }  // getDocumentAt

  /**
   * Empty the model.
   */
  public void clear() {
    // Fires no event if the model is already empty.
    if (tableHash.isEmpty()) {
      return;
    }
    tableHash.clear();
    fireTableDataChanged();
  }  // clear
  
  /**
   * Maps row index to document. getRowCount is the map size, so keys must run from 0 to size-1 for
   * every row to be reachable.
   */
  private final Map<Integer, Document> tableHash = new HashMap<>();
  /**
   * The array order fixes the column indices, and these strings are the labels every switch in
   * this class matches on.
   */
  private final String[] columnNames = new String[] {"Dokumentart", "Datum", "Absender", "Beschreibung", "ePA", "Dokumentenstatus", "Gelesen"};
  private final ColumnIdentifier[] columnIdentifier = new ColumnIdentifier[] {new ColumnIdentifier(columnNames[0]), new ColumnIdentifier(columnNames[1]), new ColumnIdentifier(columnNames[2]),
    new ColumnIdentifier(columnNames[3]), new ColumnIdentifier(columnNames[4]), new ColumnIdentifier(columnNames[5]), new ColumnIdentifier(columnNames[6])};
  /**
   * Shared mutable styles returned on every cell and header call; each call overwrites the
   * settings of the previous one.
   */
  private final CellStyle cellStyle = new CellStyle();
  private final CellStyle headerCellStyle = new CellStyle();
  /**
   * Medium German date and time formats used for the Datum column and the tooltip.
   */
  private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
  private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
  private final StringBuilder toolTipText = new StringBuilder(200);  
}       // DocumentTableModel
