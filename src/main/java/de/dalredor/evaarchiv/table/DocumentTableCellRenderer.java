/*
 * Renders cells of the document table as text, with the same HTML tooltip layout as the search
 * renderer. On each call the view column and row are mapped to model indices, and model column 1
 * is formatted as a German date. The model row's Document supplies the tooltip lines. A single
 * instance serves all cells, so its fields are scratch state overwritten on each call. It sets no
 * alignment or colours itself, leaving both to the superclass.
 */
package de.dalredor.evaarchiv.table;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * TableCellRenderer für Dokumente.
 */
public class DocumentTableCellRenderer extends DefaultTableCellRenderer {
   private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
   private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
   private Date timeStamp;
   private Date readTimeStamp;
   private String text;
   /**
    * Cleared with setLength(0) on each call and refilled, so one builder serves every cell.
    */
   private final StringBuilder ttText;
   private int modelCol;
   private int modelRow;
   private DocumentTableModel model;
   private Document document;

   /**
    * Konstruktor.
    *
    * @param model Tabellen-Model für Dokumente.
    */
   public DocumentTableCellRenderer(final DocumentTableModel model) {
      this.model = model;

      ttText = new StringBuilder(100);
   }

   @Override
   public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      modelCol = table.convertColumnIndexToModel(column);

      // Text für Anzeige ermitteln.
      text = "";
      // Non-null values must be Strings, or the cast fails. An empty column 1 value is shown as is
      // rather than parsed.
      if (value != null) { text = (String) value; }
      if (modelCol == 1 && !text.isEmpty()) {
         // Zeitstempel formatieren.
         text = dateFormatMedium.format(Misc.$hToDate(text));
      }

      // Abstand zu den Zellen-Rändern vorgeben.
      setBorder(Constants.EMPTY_BORDER_5);

      // Looking up the model row keeps the tooltip matched to the right Document after the view is
      // sorted or filtered.
      modelRow = table.convertRowIndexToModel(row);
      document = model.getDocumentAt(modelRow);
      // Parsed for every cell, since the tooltip always shows the document timestamp.
      timeStamp = Misc.$hToDate(document.getTimestamp());

      // Tooltip mit zusätzlichen Informationen erstellen.
      ttText.setLength(0);
      ttText.append("<html><table border='0' cellspacing='2' cellpadding='0'>");
      ttText.append("<tr><td>Dokument-ID: </td><td>");
      ttText.append(document.getDBIndex());
      ttText.append("</td></tr><tr><td>Seiten:      </td><td>");
      ttText.append(document.getPages());
      // An acronym of a single space reads "Ohne". An empty acronym falls back to the user found
      // by user DB index, or "unbekannt".
      if (!document.getAcronym().isEmpty()) {
         final String acronym = document.getAcronym();
         ttText.append("</td></tr><tr><td>Doku-Kürzel: </td><td>");
         ttText.append(acronym.equals(" ") ? "Ohne" : acronym);
      }
      else {
         final User user = Globals.userHashMap.get(document.getUserDbIndex());
         ttText.append("</td></tr><tr><td>Benutzer-ID: </td><td>");
         ttText.append(user != null ? user.getIdentifier() : "unbekannt");
      }
      ttText.append("</td></tr><tr><td>Zeitstempel: </td><td>");
      ttText.append(dateFormatMedium.format(timeStamp));
      ttText.append(" ");
      ttText.append(timeFormatMedium.format(timeStamp));
      if (!document.getMedicalAttendant().isEmpty()) {
         ttText.append("</td></tr><tr><td>Betreuer: </td><td>");
         ttText.append(document.getMedicalAttendant());
      }
      // Read details appear only when a read timestamp is set; a single-space read acronym shows
      // as "Unbekannt".
      if (!document.getReadTimestamp().isEmpty()) {
         readTimeStamp = Misc.$hToDate(document.getReadTimestamp());
         ttText.append("</td></tr><tr><td>Gelesen von: </td><td>");
         final String readAcronym = document.getReadAcronym();
         ttText.append(readAcronym.equals(" ") ? "Unbekannt" : readAcronym);
         ttText.append("</td></tr><tr><td align=right>am: </td><td>");
         ttText.append(dateFormatMedium.format(readTimeStamp));
         ttText.append(" ");
         ttText.append(timeFormatMedium.format(readTimeStamp));
      }
      ttText.append("</td></tr></table></html>");

      setToolTipText(ttText.toString());
      setText(text);

      // The superclass call configured this same component, so returning this hands back the cell
      // with the text and tooltip set above.
      return this;
   }

}
