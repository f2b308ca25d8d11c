/*
 * Prints documents page by page with the platform's native page setup and print dialogs, one
 * printable per document page, without sheet layout, header or footer.
 */
package de.dalredor.evaarchiv.gui;

import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentPagePrintable;

import java.awt.print.Book;
import java.util.List;

import javax.swing.JOptionPane;

public class PrintDocumentNativeDialog {

  /**
   * Native Drucken von Dokumenten
   *
   * @param documents zu druckende Dokumente
   */
  public void showDialog(List<Document> documents) {

    if (documents == null || documents.isEmpty()) {
      SimpleDialog.show(Globals.evaArchiv, "Fehler", "Es wurden keine Dokumente zum Drucken ausgewählt",
          JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      return;
    }

    // Nativer Druck
    J2Printer14 printer = new J2Printer14("XXX-XXX-XXX-XXX");
    // Native dialogs and a separate print thread are switched on before any dialog is shown.
    printer.setCrossPlatformDialogs(false);
    printer.setSeparatePrintThread(true);
    // Job naming follows the same rule as PrintDocumentDialog's fallback: several documents or DB
    // index -1 name the current patient, otherwise the document ID.
    if (documents.size() > 1 || (documents.get(0).getDBIndex() == -1)) {
      printer.setJobName("EVAArchiv Patient-ID " + (Globals.patient != null ? Globals.patient.nummer : "0"));
    } else {
      printer.setJobName("EVAArchiv Dokument-ID " + documents.get(0).getDBIndex());
    }
    printer.showPageSetupDialog();
    // The page format is read after the page setup dialog, so each page uses the format chosen
    // there. Pages are numbered from 1, and a document with no pages adds nothing.
    Book book = new Book();
    for (Document doc : documents) {
      for (int i = 1; i <= doc.getPages(); i++) {
        DocumentPagePrintable dpp = new DocumentPagePrintable(doc, i, false, false, null);
        book.append(dpp, printer.getPageFormat());
      }
    }
    printer.setPageable(book);
    printer.print(book);
  }
}
