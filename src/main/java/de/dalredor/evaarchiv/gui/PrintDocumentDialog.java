/*
 * Prints a list of archive documents through the J2Printer14 from Globals while a modal progress
 * dialog shows the current sheet. showDialog lets PrintDialog group the document pages into
 * numbered sheets, builds the dialog, starts a DocumentPrintWorker on Constants.SW_EXECUTOR and
 * then blocks in the modal dialog until the worker's done() hides it. The worker either prints one
 * Book of multi-page sheets directly or, when a header or footer is configured, renders each sheet
 * to an image wrapped in a J2ComponentPrinter whose header and footer lines are filled from
 * placeholders. Progress reaches the dialog through "SHEET" property events from the worker, and
 * the cancel action closes the dialog and cancels the worker.
 */
package de.dalredor.evaarchiv.gui;

import com.wildcrest.j2printerworks.J2ComponentPrinter;
import com.wildcrest.j2printerworks.J2Printer14;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentIO;
import de.dalredor.evaarchiv.dbobject.DocumentMultipagePrintable;
import de.dalredor.evaarchiv.dbobject.Patient;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.event.ActionEvent;
import java.awt.print.Book;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public class PrintDocumentDialog implements PropertyChangeListener{

  /**
   * Set in initComponents and used by the worker for the page format, rendering and printing, and
   * by done() for cleanup.
   */
  private J2Printer14 printer;
  private List<Document> documents;
  private DocumentPrintWorker documentPrintWorker;
  /**
   * Number of keys in the sheet map. It is at least 1 once showDialog passes the empty-map check,
   * so the percentage division in propertyChange never divides by zero.
   */
  private int numSheets;

  private JProgressBar progressBarSheet;
  private JOptionPane optionPane;
  private JDialog dialog;
  private JPanel buttonPane;
  /** Abbrechen Action */
  private Action cancelAction;
  private JButton cancelButton;



  /**
   * Returns without printing when the list is null or empty (after an error message) or when the
   * sheet dialog yields an empty map.
   */
  public void showDialog(List<Document> documents) {
    if (documents == null || documents.isEmpty()) {
      SimpleDialog.show(Globals.evaArchiv, "Fehler", "Es wurden keine Dokumente zum Drucken ausgewählt",
          JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      return;
    }
    this.documents = documents;
    // Maps sheet numbers to the document pages placed on each sheet. The worker's loop looks up
    // the keys 1 to n, so the keys are expected to be exactly those numbers.
    Map<Integer, ArrayList<DocumentIO>> sheet2docPagesMap = PrintDialog.getInstance().showDialog(Globals.evaArchiv, documents);
    if(sheet2docPagesMap.isEmpty()) {
      return;
    }

    this.numSheets = sheet2docPagesMap.keySet().size();

    initComponents();

    // The worker is created after initComponents because its constructor reads the printer's page
    // format. It is started before setVisible because the dialog from JOptionPane.createDialog is
    // modal and blocks this call until done() hides it.
    this.documentPrintWorker = new DocumentPrintWorker(sheet2docPagesMap);
    this.documentPrintWorker.addPropertyChangeListener(this);
    Constants.SW_EXECUTOR.execute(this.documentPrintWorker);
    this.dialog.setVisible(true);
  }

  private void initComponents() {
    this.printer = Globals.getJ2Printer();

    this.progressBarSheet = new JProgressBar();
    this.progressBarSheet.setStringPainted(true);
    this.progressBarSheet.setString("1 / " + this.numSheets);

    this.cancelAction = new CancelAction();
    this.cancelButton = new JButton(this.cancelAction);

    this.buttonPane = new JPanel(new MigLayout("nogrid,fillx"));
    this.buttonPane.add(this.cancelButton, "sg,gap push");

    String msg1 = "Bitte warten Sie, bis ";
    // The singular or plural wording depends on the number of documents, not on the number of
    // sheets.
    if(this.documents.size() > 1) {
      msg1 += "die Dokumente gedruckt wurden.";
    } else {
      msg1 += "das Dokument gedruckt wurde.";
    }

    final Object[] array = {msg1, this.progressBarSheet};
    final Object[] options = {this.buttonPane};
    this.optionPane = new JOptionPane(array);
    this.optionPane.setIcon(Icons.getImageIcon("48", "status", "dialog-information"));
    // Using the button panel as the only option replaces the option pane's standard buttons with
    // the single cancel button.
    this.optionPane.setOptions(options);
    this.optionPane.setInitialValue(options[0]);

    this.dialog = this.optionPane.createDialog(Globals.evaArchiv, "EVA Archiv - Dokument drucken");
    this.dialog.setIconImages(Icons.getWindowIconImages());

    // Escape and the default button (Enter) both run the same cancel action.
    this.dialog.getRootPane().getInputMap(JRootPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESC");
    this.dialog.getRootPane().getActionMap().put("ESC", this.cancelAction);
    this.dialog.getRootPane().setDefaultButton(this.cancelButton);
    this.dialog.pack();
  }

  @Override
  public void propertyChange(PropertyChangeEvent e) {
    // Only "SHEET" events from the current worker count. After a cancel, documentPrintWorker is
    // null, so late events from the old worker no longer match and are ignored.
    if (e.getSource().equals(this.documentPrintWorker) && e.getPropertyName().equals("SHEET")) {
      Integer newValue = (Integer) e.getNewValue();
      // Turns the sheet number into a percentage: sheet 3 of 4 gives 300 / 4 = 75. The bar only
      // moves forward, and values above 100 (a sheet number larger than numSheets, such as 5 of 4
      // giving 125) are dropped.
      int progress = (newValue*100) / this.numSheets;
      if (progress < 101 && progress > this.progressBarSheet.getValue()) {
        this.progressBarSheet.setValue(progress);
        this.progressBarSheet.setString(newValue + " / " + this.numSheets);
      }
    }
  }

  private class CancelAction extends AbstractActions.AbstractCancelAction {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Setting a value on the option pane closes the dialog made by createDialog, so the window
      // disappears at once, before the worker has ended.
      PrintDocumentDialog.this.optionPane.setValue(JOptionPane.CANCEL_OPTION);
      //Thread stoppen
      if (PrintDocumentDialog.this.documentPrintWorker != null && !PrintDocumentDialog.this.documentPrintWorker.isDone()) {
        // cancel(false) does not interrupt the running print call. SwingWorker still runs done(),
        // which sees isCancelled() and asks the printer to cancel the job.
        PrintDocumentDialog.this.documentPrintWorker.cancel(false);
        // Clearing the reference makes later property events from this worker fail the source
        // check in propertyChange.
        PrintDocumentDialog.this.documentPrintWorker = null;
      }
    }
  }

  /**
   * Reads the print settings once, builds the sheet Book, and then prints it on a background
   * thread. One instance serves one print job.
   */
  private class DocumentPrintWorker extends SwingWorker<Void, Void>{

    private final String simpleThreadName = getClass().getSimpleName();
    private final boolean autoRotate;
    private final boolean fitToPrintableArea;
    private final boolean printPageOutlines;
    private final Integer pagesPerSheet;
    private final Book book;
    private final Integer sheets;
    private final boolean printHeader;
    private final boolean printFooter;
    private final Map<Integer, ArrayList<DocumentIO>> sheetMap;
    private final HashMap<String, Patient> patientHash;

    /**
     * Konstruktor
     */
    public DocumentPrintWorker(Map<Integer, ArrayList<DocumentIO>> sheetMap) {
      Constants.LOGGER.finest(this.simpleThreadName + " - " + getState());
      // Each setting is read once here, so the whole job uses the values in force when the worker
      // was created.
      this.autoRotate = ConfigurationSettingsPrint.autoRotate(null);
      this.fitToPrintableArea = ConfigurationSettingsPrint.fitToPrintableArea(null);
      this.printPageOutlines = ConfigurationSettingsPrint.printPageOutlines(null);
      this.pagesPerSheet = ConfigurationSettingsPrint.pagesPerSheet(null);
      this.printHeader = ConfigurationSettingsPrint.printHeader(null);
      this.printFooter = ConfigurationSettingsPrint.printFooter(null);

      DocumentMultipagePrintable dpp = new DocumentMultipagePrintable(sheetMap, this.pagesPerSheet, this.printPageOutlines, this.fitToPrintableArea, this.autoRotate, this);
      this.sheets = sheetMap.keySet().size();
      this.book = new Book();
      // A single Book entry covers all sheets: the same DocumentMultipagePrintable is appended
      // once per sheet, each time with the printer's current page format.
      this.book.append(dpp, printer.getPageFormat(), this.sheets);

      this.sheetMap = sheetMap;
      this.patientHash = new HashMap<>();
    }

    @Override
    protected Void doInBackground() throws Exception {
      Constants.LOGGER.finer(this.simpleThreadName + " - " + getState());

      //kein explizites Drucken des Headers und/oder Footers notwendig
      if(!this.printHeader && !this.printFooter) {
        // With neither a header nor a footer, the Book is printed as it is, without rendering
        // sheets to images.
        printer.setPageable(this.book);
        printer.setJobName(getPrintJobName());
        printer.print();
      } else {
        // Holds the server's reply to the patient lookup. Its first element is read as the patient
        // data.
        Vector<String> srvReply = new Vector<>(1);

        // Date and time are taken once, so every sheet of the job shows the same [DATUM] and
        // [ZEIT]. [SEITEN] is the total sheet count.
        Date date = new Date();
        Map<String, String> replaceMap = new HashMap<>();
        replaceMap.put("[SEITEN]", this.sheets.toString());
        replaceMap.put("[DATUM]", new SimpleDateFormat("dd.MM.yyyy").format(date));
        replaceMap.put("[ZEIT]",   new SimpleDateFormat("H:mm").format(date));

        List<J2ComponentPrinter> pageableList = new ArrayList<>();

        // The per-sheet placeholders in replaceMap are overwritten on each pass, while the
        // job-wide ones set above stay as they are.
        for (Integer sheet = 1; sheet <= this.sheets; sheet++) {
          replaceMap.put("[SEITE]", sheet.toString());

          // A sheet's header data comes from the document of its first page entry, so a sheet
          // holding pages of several documents shows only the first document's data.
          Document document = this.sheetMap.get(sheet).get(0).getDocument();
          String docDate = "";
          // An empty document date leaves [DOKUMENT_DATUM] empty instead of being parsed.
          if(!document.getDocDate().isEmpty()) {
            docDate = new SimpleDateFormat("dd.MM.yyyy").format(Misc.$hToDate(document.getDocDate()));
          }
          replaceMap.put("[DOKUMENT_DATUM]", docDate);

          // Patients are cached for the job under "UCI patientNumber", so several sheets of one
          // patient cause a single server request. The server is asked only when the patient
          // number is not "0", the server is online and the cache has no entry. If no request is
          // made and nothing is cached, a Patient built from an empty string with name and first
          // name "N." is used.
          Patient patient = this.patientHash.get(document.getUCI() + " " + document.getPatNumber());
          if(!document.getPatNumber().equals("0") && Globals.serverIsOnline && patient == null) {
            Globals.serverConnect.sendRequest(srvReply, Constants.CLI_REQUEST.GET_PAT_OBJECT, document.getUCI() + " " + document.getPatNumber());
            patient = new Patient(srvReply.firstElement());
          }
          if(patient == null) {
            patient = new Patient("");
            patient.name = "N.";
            patient.vorname = "N.";
          }
          // The key is built from the patient's own uci and nummer fields, so a later sheet hits
          // the cache only when they equal the document's UCI and patient number.
          this.patientHash.putIfAbsent(patient.uci + " " + patient.nummer, patient);

          replaceMap.put("[PATIENT_NAME]", patient.name);
          replaceMap.put("[PATIENT_VORNAME]", patient.vorname);
          String patientGebDat = "";
          // An empty birth date leaves the placeholder empty instead of formatting it.
          if(!patient.getGeburtsdatum().isEmpty()) {
            patientGebDat = patient.getGebDatString();
          }
          replaceMap.put("[PATIENT_GEBURTSDATUM]", patientGebDat);
          replaceMap.put("[PATIENT_TITEL]", patient.titel);
          replaceMap.put("[PATIENT_ZUSATZ]", patient.zusatz);
          replaceMap.put("[PATIENT_VORSATZ]", patient.vorsatz);
          replaceMap.put("[PATIENT_STRASSE]", patient.strasse);
          replaceMap.put("[PATIENT_WOHNORT]", patient.ort);

          J2ComponentPrinter jcp = new J2ComponentPrinter();
          jcp.setHorizontalAlignment(SwingConstants.CENTER);
          jcp.setVerticalAlignment(SwingConstants.CENTER);

          jcp.setHorizontalPageRule(0);
          jcp.setVerticalPageRule(0);

          jcp.setHeaderStyle(0);
          jcp.setFooterStyle(0);

          //Header hinzufügen
          if(this.printHeader) {
            // Each header position gets its own label, which ConfigurationSettingsPrint builds
            // from the current replaceMap values.
            jcp.setLeftHeader(ConfigurationSettingsPrint.getHeaderLabel(ConfigurationSettingsPrint.LINE_POSITION.LEFT, replaceMap));
            jcp.setCenterHeader(ConfigurationSettingsPrint.getHeaderLabel(ConfigurationSettingsPrint.LINE_POSITION.CENTER, replaceMap));
            jcp.setRightHeader(ConfigurationSettingsPrint.getHeaderLabel(ConfigurationSettingsPrint.LINE_POSITION.RIGHT, replaceMap));
          }

          //Footer hinzufügen
          if(this.printFooter) {
            jcp.setLeftFooter(ConfigurationSettingsPrint.getFooterLabel(ConfigurationSettingsPrint.LINE_POSITION.LEFT, replaceMap));
            jcp.setCenterFooter(ConfigurationSettingsPrint.getFooterLabel(ConfigurationSettingsPrint.LINE_POSITION.CENTER, replaceMap));
            jcp.setRightFooter(ConfigurationSettingsPrint.getFooterLabel(ConfigurationSettingsPrint.LINE_POSITION.RIGHT, replaceMap));
          }

          // The sheet is rendered from the Book into an image, so the J2ComponentPrinter prints
          // the sheet content as a picture framed by its header and footer.
          jcp.setImage(printer.getPageImage(this.book, sheet, 4.0, 0, false));

          pageableList.add(jcp);
        }

        // All sheets are rendered before any of them is added, so the printer receives them
        // together and prints them as one job under one name.
        for (J2ComponentPrinter jcp : pageableList) {
          printer.addPageable(jcp);
        }
        printer.setJobName(getPrintJobName());
        printer.print();
        // The component printers are released only after print() has returned.
        for (J2ComponentPrinter jcp : pageableList) {
          jcp.dispose();
        }
      }
      return null;
    }

    @Override
    protected void done() {
      Constants.LOGGER.finer(this.simpleThreadName + " - " + getState());
      // get() brings exceptions from doInBackground to the surface. A cancellation is reported
      // through isCancelled() below, and a failure is logged with its cause's message and shown to
      // the user.
      boolean failed = false;
      String why = null;
      try {
        get();
      } catch (CancellationException | InterruptedException e) {
      } catch (ExecutionException e) {
        failed = true;
        why = (e.getCause() != null) ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage();
        Constants.LOGGER.log(Level.SEVERE, this.simpleThreadName, new Object[] {why});
      }

      // The dialog is hidden in every case. A cancelled job gets an info message, a failed job an
      // error message.
      dialog.setVisible(false);
      if (failed) {
        SimpleDialog.show(Globals.evaArchiv, "Fehler", "Der Druckauftrag ist fehlgeschlagen: " + why,
            JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
      }
      String msg = isCancelled() ? "abgebrochen." : "abgeschlossen.";
      if (isCancelled()) {
        // The printer is told to cancel because cancel(false) left the print call running.
        printer.cancelPrinting();
        SimpleDialog.show(Globals.evaArchiv, "Info", "Der Druckauftrag wurde " + msg, JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.DEFAULT_OPTION, null);
      }
      // Runs in every outcome. It removes the page images and the pageables of this job from the
      // printer.
      printer.disposePageImageBuffers();
      printer.clearPageable();
    }

    private String getPrintJobName() {
      // => evafax-<EVAClient-.*-Base64 encoded>-<EIO>-<UCI>-<Patientennummer>
      if (printer.getPrinter().toLowerCase().matches(".*eva.*fax.*")) {
        String uci = documents.get(0).getUCI();
        String patientNumber = documents.get(0).getPatNumber();
        // All documents must carry the same non-empty UCI and a patient number that is neither
        // empty nor "0". The loop stops at the first document that differs.
        if (uci != null && !uci.isEmpty() && patientNumber != null && !patientNumber.isEmpty() && !patientNumber.equals("0")) {
          boolean patientRelatable = true;
          for (int i = 1; i < documents.size() && patientRelatable; i++) {
            patientRelatable = uci.equals(documents.get(i).getUCI()) && patientNumber.equals(documents.get(i).getPatNumber());
          }

          if (patientRelatable) {
            // The name is "evafax-", then the Base64 form of the literal text "EVAClient-.*", then
            // Globals.EIO, Globals.UCI and the patient number, joined by hyphens. The UCI part
            // comes from Globals, not from the documents.
            return "evafax-" + new String(Base64.getEncoder().encode("EVAClient-.*".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8) + "-" + Globals.EIO + "-"
                + Globals.UCI + "-" + patientNumber;
          }
        }
      }
      // Fallback name: several documents, or one with DB index -1, give "EVAArchiv Patient-ID"
      // plus the number of Globals.patient ("0" when it is null). A single stored document gives
      // "EVAArchiv Dokument-ID" plus its DB index, e.g. 42.
      return ((documents.size() > 1) || (documents.get(0).getDBIndex() == -1) ? "EVAArchiv Patient-ID " + (Globals.patient != null ? Globals.patient.nummer : "0")
          : "EVAArchiv Dokument-ID " + documents.get(0).getDBIndex());
    }
  }
}
