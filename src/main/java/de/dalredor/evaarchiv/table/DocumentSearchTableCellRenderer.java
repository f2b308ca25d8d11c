/*
 * Renders each cell of the document search table as text and attaches an HTML tooltip describing
 * that row's document. One instance serves every cell, so the fields are per-call scratch state
 * that each getTableCellRendererComponent call overwrites. Each call first maps the view column
 * and row to model indices. The column decides text formatting, alignment and, for column 5,
 * colours from Globals.archivistHashMap. The row selects the Document whose fields build the
 * tooltip.
 */
package de.dalredor.evaarchiv.table;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Archivist;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.User;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.awt.Component;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * TableCellRenderer für Dokumente in der Suche.
 */
public class DocumentSearchTableCellRenderer extends DefaultTableCellRenderer {
   private final DateFormat dateFormatMedium = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
   private final DateFormat timeFormatMedium = DateFormat.getTimeInstance(DateFormat.MEDIUM, Locale.GERMAN);
   private Date timeStamp;
   private Date readTimeStamp;
   private String text;
   /**
    * Reused tooltip buffer: each rendering call resets its length to zero instead of allocating a
    * new builder.
    */
   private final StringBuilder ttText;
   private int modelCol;
   private int modelRow;
   private DocumentSearchTableModel model;
   private Document document;

   /**
    * Konstruktor.
    *
    * @param model Tabellen-Model für Dokumente.
    */
   public DocumentSearchTableCellRenderer(final DocumentSearchTableModel model) {
      this.model = model;

      ttText = new StringBuilder(100);
   }

   @Override
   public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
      // The superclass applies default selection colours and the value, and returns this same
      // component; the code below overrides those settings.
      final DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

      modelCol = table.convertColumnIndexToModel(column);

      // Text für Anzeige ermitteln.
      text = "";
      if (value != null) { text = (String) value; }
      // Column 0 values with a leading zero go through parseInt, so "00042" becomes "42". Such
      // values must be decimal digits within int range.
      if (modelCol == 0 && text.startsWith("0")) {
         // Führende(n) Null(en) bei der Dokument-Indizierung abschneiden.
         text = Integer.toString(Integer.parseInt(text));
      }
      else if (modelCol == 3 && !text.isEmpty()) {
         // Zeitstempel formatieren.
         text = dateFormatMedium.format(Misc.$hToDate(text));
      }

      // Text-Ausrichtung bestimmen.
      if (modelCol == 0) {
         // Both branches set alignment because the component is reused; otherwise a right
         // alignment from column 0 would stay on later cells.
         setHorizontalAlignment(SwingConstants.RIGHT);
      }
      else {
         setHorizontalAlignment(SwingConstants.LEFT);
      }

      // Abstand zu den Zellen-Rändern vorgeben.
      setBorder(Constants.EMPTY_BORDER_5);

      modelRow = table.convertRowIndexToModel(row);
      document = model.getDocumentAt(modelRow);
      // Parsed for every cell, even in columns that do not show it, because the tooltip always
      // includes the document timestamp.
      timeStamp = Misc.$hToDate(document.getTimestamp());

      if (isSelected) {
         renderer.setBackground(table.getSelectionBackground());
         renderer.setForeground(table.getSelectionForeground());
      }
      else {
         // Farbige Unterlegung für Befunder.
         Color foregroundColor = null;
         Color backgroundColor = null;
         if (modelCol == 5) {
            // The key joins the current patient's uci and the document's medical attendant with
            // "^". Colours apply only when an entry exists and its array has exactly two entries,
            // foreground first.
            final Archivist archivist = Globals.archivistHashMap.get(Globals.patient.uci + "^" + document.getMedicalAttendant());
            if (archivist != null) {
               final Color[] colors = archivist.getFarbe();
               if (colors != null && colors.length == 2) {
                  foregroundColor = colors[0];
                  backgroundColor = colors[1];
               }
            }
         }
         // Nulls are set on purpose in every other case. DefaultTableCellRenderer keeps colours
         // set here as its unselected colours for later calls, so clearing them stops a column 5
         // cell's colours from leaking into other cells.
         renderer.setForeground(foregroundColor);
         renderer.setBackground(backgroundColor);
      }

      // Tooltip mit zusätzlichen Informationen erstellen.
      ttText.setLength(0);
      ttText.append("<html><table border='0' cellspacing='2' cellpadding='0'>");
      ttText.append("<tr><td>Dokument-ID: </td><td>");
      ttText.append(document.getDBIndex());
      ttText.append("</td></tr><tr><td>Seiten:      </td><td>");
      ttText.append(document.getPages());
      // An acronym of a single space shows as "Ohne". An empty acronym shows the user found in
      // Globals.userHashMap instead, or "unbekannt" if the index is missing.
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
      // The read block appears only when a read timestamp exists; a single-space read acronym
      // shows as "Unbekannt".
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

      return renderer;
   }

}
