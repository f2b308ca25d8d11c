/*
 * Shows archived documents page by page with a thumbnail strip, and offers editing and exports for
 * the document on screen. showDocument cancels any running workers, stores the new document and
 * resets the page to 1, then starts a GetPageWorker for the page image and a
 * ThumbnailRetrieveWorker for the thumbnails. Both workers report back through propertyChange on
 * the event thread, which ignores events from any worker that has since been replaced. Thumbnails
 * can be dragged out as a file list that is built from the local cache, splitting multi-page TIFF
 * files into single-page files when needed.
 */
package de.dalredor.evaarchiv.viewer;

import com.aspose.imaging.Image;
import com.aspose.imaging.fileformats.tiff.TiffFrame;
import com.aspose.imaging.fileformats.tiff.TiffImage;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;
import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.dbobject.DocumentIO;
import de.dalredor.evaarchiv.dbobject.DocumentShowExtIO;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.DocumentDialog;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.ExportDocumentDialog;
import de.dalredor.evaarchiv.gui.OkDialog;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Misc;

import evamail.EVAMail;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import org.apache.commons.io.FileUtils;

/**
 * Viewer that owns the page and thumbnail workers for one Document at a time; the inherited
 * `document` field is the state that all actions and workers read.
 */
@SuppressWarnings("Convert2Lambda")
public class DocumentViewer extends Viewer implements PropertyChangeListener {

   /**
    * Current page loader; replaced on every page change, and propertyChange compares event sources
    * against this reference.
    */
   private GetPageWorker getPageWorker;
   /**
    * Current thumbnail loader; it is replaced whenever the thumbnail list is rebuilt.
    */
   private ThumbnailRetrieveWorker thumbnailRetrieveWorker;

   /**
    * The action fields below stay null when the viewer is not editable, so every use checks them
    * for null first.
    */
   private final EditDocumentAction editDocumentAction;
   private final ExportDocumentAction exportDocumentAction;
   private final EVAMailAction evaMailAction;
   private final EPAExportAction epaExportAction;
   private final AutomedicExportAction automedicExportAction;
   private final boolean showThumbnailCheckBox;

   /**
    * menuObjects is extended in place before initComponents receives it, so the added actions and
    * separator appear ahead of whatever the caller put in.
    */
   public DocumentViewer(final List<Object> menuObjects, final Preferences preferences, final boolean isEditable,
      final boolean fullScreenAllowed, final boolean showThumbnailCheckBox) {
      super("Dokumentbetrachter", fullScreenAllowed, preferences);

      // Must be set before initComponents and before any call to toggleActionUI, which reads it
      // without a null check.
      savePageRotationsAction = new SavePageRotationsAction();

      if (isEditable) {
         editDocumentAction = new EditDocumentAction();
         exportDocumentAction = new ExportDocumentAction();
         evaMailAction = new EVAMailAction();
         epaExportAction = new EPAExportAction();

         menuObjects.add(editDocumentAction);
         menuObjects.add(exportDocumentAction);
         menuObjects.add(evaMailAction);
         menuObjects.add(epaExportAction);

         // The Automedic export entry is only offered while that license is active; otherwise the
         // field is null like the other disabled actions.
         if (Misc.isLicenseActive(Misc.License.AUTOMEDIC_MEDICATION_ORDER_CHAT)) {
            automedicExportAction = new AutomedicExportAction();
            menuObjects.add(automedicExportAction);
         } else {
            automedicExportAction = null;
         }

         // Separates the document actions from the entries that initComponents adds afterwards.
         menuObjects.add(new JSeparator());
      } else {
         editDocumentAction = null;
         exportDocumentAction = null;
         evaMailAction = null;
         epaExportAction = null;
         automedicExportAction = null;
      }

      // Assigned before initComponents, because the final field has to hold its value by the time
      // the inherited setup runs.
      this.showThumbnailCheckBox = showThumbnailCheckBox;
      initComponents(menuObjects);

      // showTextAction comes from the superclass and may be absent, hence the null check.
      if (showTextAction != null) {
         showTextAction.setEnabled(true);
      }

      imageStatusDocumentSizeLabel.setToolTipText("Die Größe der Archivdatei");
      imageStatusFileSizeLabel
         .setToolTipText("Die komprimierte- und die unkomprimierte Größe des Archiveintrags");
      // Dragging thumbnails exports the selected pages as files; the handler below supplies them.
      thumbnailList.setDragEnabled(true);
      // Only copy is offered; the drag never removes anything from the list.
      thumbnailList.setTransferHandler(new TransferHandler() {
         @SuppressWarnings("unchecked")
         @Override
         public Transferable createTransferable(final JComponent c) {
            // Drags only start for a document with a database index of at least 1, because that
            // index names the cache directory.
            if (document != null && document.getDBIndex() >= 1) {
               if (!(c instanceof JList)) {
                  return null;
               }
               final List<Thumbnail> thumbnails = new ArrayList<>();
               for (Object value : ((JList) c).getSelectedValuesList()) {
                  if (value instanceof Thumbnail) {
                     thumbnails.add((Thumbnail)value);
                  }
               }
               if (thumbnails.isEmpty()) {
                  return null;
               }
               // The file list is built lazily in getTransferData, so pages are read from the
               // cache or split only when a drop target asks for the data.
               return new Transferable() {

                  // The flavor argument is not checked; the only advertised flavor is the Java
                  // file list.
                  @Override
                  public Object getTransferData(final DataFlavor flavor) {
                     // Splitting TIFF files can take time, so the wait cursor is shown and the
                     // finally block always restores the default one.
                     setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                     try {
                     List<File> fileList = new LinkedList<>();
                     // Cache layout: for DB index 1234 the directory is cache/123/1234_ followed
                     // by the server IP with its dots removed.
                     File cacDir = new File("cache/" + (document.getDBIndex() / 10) + "/"
                        + document.getDBIndex() + "_" + Globals.serverIP.replaceAll("\\.", ""));
                     // Labelled so that a finished or unusable thumbnail can skip straight to the
                     // next one from inside the nested loops.
                     thumbnail:
                     for (Thumbnail thumbnail : thumbnails) {
                        // The label text is the 1-based page number written by showThumbnails, and
                        // it is compared with a running page count across all entries.
                        final String page = thumbnail.getDescriptionLabel().getText();
                        // Example: entries with 3 and 2 pages give absolute pages 1 to 5, so label
                        // "4" matches the second entry at relativePage 1.
                        int absolutePage = 0;
                        for (DocumentEntry documentEntry : document.getEntrys()) {
                           for (int relativePage = 1; relativePage <= documentEntry.getPages(); relativePage++) {
                              absolutePage++;
                              if (Objects.equals(page, String.valueOf(absolutePage))) {
                                 File cacFile = new File(cacDir + "/" + documentEntry.getName());
                                 // If the entry is not cached yet, the whole document is fetched
                                 // into the cache once, and the thumbnail is skipped if the file
                                 // still does not appear.
                                 if (!cacFile.exists()) {
                                    new DocumentShowExtIO(document, null).getCachedFiles();
                                    if (!cacFile.exists()) {
                                       continue thumbnail;
                                    }
                                 }
                                 // Files whose extension does not start with TIF are added whole,
                                 // so a non-TIFF entry contributes one file no matter which of its
                                 // pages was selected.
                                 if (documentEntry.getPages() <= 0 || !FileUtil.getFileExtension(cacFile).startsWith("TIF")) {
                                    fileList.add(cacFile);
                                    continue thumbnail;
                                 } else {
                                    // split multitiff
                                    File tiffFile = new File(cacFile.getParent() + "/" + FileUtil.getFileWithoutExtension(cacFile)
                                       + "-" + relativePage + "." + FileUtil.getFileExtension(cacFile));
                                    // A split page is named after the cached file with
                                    // -relativePage before the extension, for example scan.TIF
                                    // page 2 becomes scan-2.TIF, and an existing split file is
                                    // reused.
                                    if (!tiffFile.exists()) {
                                       // split single file
                                       try (TiffImage multiTiffImage = (TiffImage) Image.load(cacFile.getAbsolutePath())) {
                                          // Frames are 0-based while relativePage is 1-based; if
                                          // the file holds fewer frames than expected, the page is
                                          // silently left out of the list.
                                          TiffFrame[] tiffFrames = multiTiffImage.getFrames();
                                          if (tiffFrames.length > relativePage - 1) {
                                             TiffFrame tiffFrame = tiffFrames[relativePage - 1];
                                             tiffFrame.save(tiffFile.getAbsolutePath(), tiffFrame.getFrameOptions());
                                             fileList.add(tiffFile);
                                             // Each saved frame is disposed here, and
                                             // try-with-resources closes the multi-page image.
                                             tiffFrame.dispose();
                                          }
                                       }
                                    } else {
                                       fileList.add(tiffFile);
                                    }
                                 }
                              }
                           }
                        }
                     }
                     // The list may be empty if no selected page could be resolved to a file.
                     return fileList;
                     } finally {
                        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                     }
                  }

                  @Override
                  public DataFlavor[] getTransferDataFlavors() {
                     return new DataFlavor[]{DataFlavor.javaFileListFlavor};
                  }

                  @Override
                  public boolean isDataFlavorSupported(final DataFlavor flavor) {
                     return flavor.equals(DataFlavor.javaFileListFlavor);
                  }
               };
            }
            return null;
         }

         @Override
         public int getSourceActions(final JComponent c) {
            return TransferHandler.COPY;
         }
      });
   }

   /**
    * A null document clears the viewer; the same non-null document again is ignored, so
    * reselecting it does not reload the pages.
    */
   public void showDocument(final Document document) {
      // Nur anzeigen, wenn sich das Dokument geändert hat
      if (document != null && Objects.equals(document, this.document)) {
         return;
      }

      // Abbrechen und zurücksetzen aller laufenden Worker
      if (getPageWorker != null && !getPageWorker.isDone()) {
         // Unlike showPage, a document switch interrupts the running page worker, since its result
         // belongs to the old document.
         getPageWorker.cancel(true);
         getPageWorker = null;
      }

      if (thumbnailRetrieveWorker != null && !thumbnailRetrieveWorker.isDone()) {
         thumbnailRetrieveWorker.cancel(true);
         thumbnailRetrieveWorker = null;
      }

      if (getTextWorker != null && !getTextWorker.isDone()) {
         getTextWorker.cancel(true);
         getTextWorker = null;
      }

      // Das dargestellte Dokument merken
      this.document = document;

      // Edit, export and mail are simply enabled or disabled here; the ePA and Automedic actions
      // are updated by Misc using the document list, with null standing for no document.
      if (editDocumentAction != null) {
         editDocumentAction.setEnabled(this.document != null);
      }

      if (exportDocumentAction != null) {
         exportDocumentAction.setEnabled(this.document != null);
      }

      if (evaMailAction != null) {
         evaMailAction.setEnabled(this.document != null);
      }

      if (epaExportAction != null) {
         List<Document> documents = (this.document != null)
            ? new ArrayList<>(Arrays.asList(this.document))
            : null;
         Misc.updateEPAExportAction(epaExportAction, documents);
      }

      if (automedicExportAction != null) {
         Misc.updateAutomedicExportAction(automedicExportAction,
            (this.document != null) ? Collections.singletonList(this.document) : null);
      }

      // With no document the page index becomes 0, the image and thumbnails are cleared, and both
      // status texts are empty.
      if (this.document == null) {
         page = 0;
         memImage.setImage(null);
         clearThumbnailList();
         displayPage("", "");
         return;
      }

      // A new document always opens on its first page.
      page = 1;
      showThumbnails();
      showPage(page);
   }

   /**
    * Returns 0 without a document, which also gives a page count of 0 for the status label and the
    * thumbnail list.
    */
   @Override
   public int getPages() {
      if (document == null) {
         return 0;
      }
      return document.getPages();
   }

   @Override
   public void print() {
      // Keine Aktion
   }

   /**
    * The argument only goes to setThumbnailPage; the page that is loaded and shown in the status
    * label is the field page.
    */
   @Override
   protected void showPage(final int previousPage) {
      setThumbnailPage(previousPage);

      if (fullScreenFrame != null) {
         fullScreenFrame.setBusyCursor(true);
      }

      // A pending page load is cancelled without interrupting it, and its late events are then
      // ignored because the field no longer points to it.
      if (getPageWorker != null && !getPageWorker.isDone()) {
         getPageWorker.cancel(false);
         getPageWorker = null;
      }

      if (getTextWorker != null && !getTextWorker.isDone()) {
         getTextWorker.cancel(true);
         getTextWorker = null;
      }

      // Status text such as " 2/5 " is set at once, before the image arrives.
      if (document != null) {
         imageStatusPageLabel.setText(" " + page + "/" + getPages() + " ");
         getPageWorker = new GetPageWorker(page);
         getPageWorker.addPropertyChangeListener(this);
         Constants.SW_EXECUTOR.execute(getPageWorker);

         // The text worker is only restarted while text display is switched on.
         if (showText) {
            getTextWorker = new Viewer.GetTextWorker();
            Constants.SW_EXECUTOR.execute(getTextWorker);
         }
      } else {
         displayPage("", "");
      }
   }

   /**
    * Saving rotations is possible only when the current document reports changed rotations.
    */
   @Override
   protected void toggleActionUI() {
      savePageRotationsAction.setEnabled(document != null && document.pageRotationsHasChanged());
      EvaArchiv.toggleActionUI();
   }

   /**
    * The document's selection list is cleared and refilled in place, so the list object itself is
    * kept.
    */
   @Override
   protected void setSelectedPages(final List<Integer> selectedPages) {
      if (document != null) {
         document.getSelectedPages().clear();
         document.getSelectedPages().addAll(selectedPages);
      }
   }

   /**
    * Rebuilds the list in two steps: placeholder thumbnails first, then a worker that fills in
    * images as they load.
    */
   @Override
   protected void showThumbnails() {
      if (thumbnailRetrieveWorker != null && !thumbnailRetrieveWorker.isDone()) {
         thumbnailRetrieveWorker.cancel(true);
         thumbnailRetrieveWorker = null;
      }

      // Cleared even when thumbnails are hidden or no document is shown, so old pages never stay
      // visible.
      clearThumbnailList();
      if (showThumbnail && document != null) {
         // Each placeholder carries its page number as label text and is marked selected if the
         // document's selected pages contain it; the drag handler relies on this label.
         List<Thumbnail> thumbnails = new ArrayList<>(document.getPages());
         for (Integer p = 1; p <= document.getPages(); p++) {
            thumbnails
               .add(new Thumbnail(thumbnailSize, true, document.getSelectedPages().contains(p),
                  p.toString()));
         }
         thumbnailListModel.addAll(thumbnails);

         // The worker gets the document, size and quality flag at start, so changing them later
         // needs another call to showThumbnails.
         thumbnailRetrieveWorker = new ThumbnailRetrieveWorker(document, thumbnailSize, scaleHQ);
         thumbnailRetrieveWorker.addPropertyChangeListener(this);
         Constants.SW_EXECUTOR.execute(thumbnailRetrieveWorker);
      }
   }

   /**
    * Runs on the event thread for both workers; events are matched by comparing the source with
    * the current worker references.
    */
   @Override
   public void propertyChange(final PropertyChangeEvent e) {
      // Events der Threads getPageWorker und thumbnailRetrieveWorker
      Object source = e.getSource();
      String propertyName = e.getPropertyName();
      Object newValue = e.getNewValue();
      Object oldValue = e.getOldValue();
      // Events from a replaced worker fail both identity checks and are dropped.
      if (source == getPageWorker) {
         if (propertyName.equals("GET_PAGE_INFO")) {
            imageStatusLoadProgressBar.setIndeterminate(true);
            imageStatusLoadProgressBar.setString(" Seiteninformation wird geladen... ");
         } else if (propertyName.equals("LOADING_PAGE")) {
            imageStatusLoadProgressBar.setIndeterminate(true);
            imageStatusLoadProgressBar.setString(
               " Die Seite " + newValue + " des Dokuments wird geladen... ");
         } else if (propertyName.equals("ARCHIVE_SIZE")) {
            imageStatusDocumentSizeLabel.setText(" " + newValue + " ");
         } else if (propertyName.equals("ENTRY_SIZE")) {
            imageStatusFileSizeLabel.setText(" " + newValue + " ");
         } else if (propertyName.equals("PAGE_PROGRESS")) {
            imageStatusLoadProgressBar.setIndeterminate(false);
            imageStatusLoadProgressBar.setValue((Integer) newValue);
         } else if (propertyName.equals("state") && newValue.toString().equals("DONE")) {
            // The SwingWorker state change to DONE resets the progress bar after the page load
            // ends.
            imageStatusLoadProgressBar.setIndeterminate(false);
            imageStatusLoadProgressBar.setValue(0);
         }
      } else if (source == thumbnailRetrieveWorker) {
         // NEW_THUMB carries the 1-based page index as the old value and the icon, or null, as the
         // new value.
         if (propertyName.equals("NEW_THUMB")) {
            // The index is checked against the current list size because the list can be cleared
            // or rebuilt while the worker is still running.
            if (oldValue == null) {
               return;
            }
            Integer pageIndex = (Integer) oldValue;
            if (pageIndex < 1 || pageIndex > thumbnailListModel.getSize()) {
               return;
            }

            ImageIcon imageIcon = null;
            if (newValue != null) {
               imageIcon = (ImageIcon) newValue;
            }

            // Thumbnail setzen
            Thumbnail thumbnail = thumbnailListModel.get(pageIndex - 1);
            // A null icon is stored as well, which removes any previous image from that thumbnail.
            thumbnail.setImageIcon(imageIcon);
            // The same instance is written back so the model registers the change and the list
            // repaints that cell.
            thumbnailListModel.set(pageIndex - 1, thumbnail);
         }
      }
   }

   /**
    * Starts disabled; toggleActionUI enables it once the document reports changed rotations.
    */
   protected class SavePageRotationsAction extends AbstractActions.AbstractSavePageRotationsAction {
      protected SavePageRotationsAction() {
         setEnabled(false);
      }

      /**
       * After confirmation the whole document, in its string form, is sent to the server; status 0
       * counts as success and any other value is shown as an error number.
       */
      @Override
      public void actionPerformed(final ActionEvent e) {
         if (SimpleDialog.show(
            DocumentViewer.this, "Bestätigung erforderlich",
            "Möchten Sie die Drehung der Seiten dieses Dokuments speichern?",
            JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
            return;
         }

         int serverStatus = Globals.serverConnect
            .sendRequest(null, Constants.CLI_REQUEST.SET_ARC_DOCUMENT, document.toString());
         if (serverStatus != 0) {
            SimpleDialog.show(
               DocumentViewer.this, "Dokument ändern",
               "Das Dokument konnte nicht gändert werden.\nFehler " + serverStatus,
               JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
         } else {
            // Other listeners are notified only when the EVA connector and its direct interface
            // are available; a RemoteException is only logged, because the save itself already
            // succeeded.
            if (Globals.evaConnector != null && Globals.evaConnector.getEVADirect() != null) {
               try {
                  Globals.evaConnector.sendCommandToListener("EVAClient.*",
                     "EVACLIENT ARCHIV UPDATE " + document.getUCI() + " " + document
                        .getPatNumber());
                  Globals.evaConnector.sendCommandToListener("EVAArchiv.*",
                     "ARCHIVU^" + document.getUCI() + "^" + document.getPatNumber() + "^^^"
                        + Globals.randomId);
               } catch (RemoteException ex) {
                  Constants.LOGGER.warning(ex.toString());
               }
            }
            // Once the rotation backup is reset, thumbnails are rebuilt and the save action's
            // enabled state is refreshed.
            document.resetPageRotationsBackup();
            showThumbnails();
            toggleActionUI();
         }
      }
   }

   /**
    * Opens the edit dialog for the document shown now.
    */
   private class EditDocumentAction extends AbstractActions.AbstractEditDocumentAction {
      @Override
      public void actionPerformed(final ActionEvent e) {
         new DocumentDialog(document, Globals.archivist);
      }
   }

   /**
    * Exports only the document shown now; the false flag is passed to the dialog as given.
    */
   private class ExportDocumentAction extends AbstractActions.AbstractExportDocumentAction {
      @Override
      public void actionPerformed(final ActionEvent e) {
         new ExportDocumentDialog(Arrays.asList(document), false);
      }
   }

   /**
    * Exports the current document into a temporary directory and hands that directory to EVAMail.
    */
   private class EVAMailAction extends AbstractActions.AbstractEVAMailAction {
      /**
       * A failed delete is only logged at FINE level, so cleanup problems never reach the user.
       */
      private void deleteExportDir(final Path exportDir) {
         try {
            FileUtils.deleteDirectory(exportDir.toFile());
         } catch (IOException ex) {
            Constants.LOGGER.log(
               Level.FINE, "Löschung eines temporären Verzeichnisses fehlgeschlagen: "
                  + exportDir.toAbsolutePath(), ex);
         }
      }

      @Override
      public void actionPerformed(final ActionEvent e) {
         // The class is looked up at runtime so that a missing EVAMail class produces a warning
         // dialog instead of an error.
         try {
            Class.forName("evamail.EVAMail");
         } catch (ClassNotFoundException ex) {
            SimpleDialog.show(
               Globals.evaArchiv, "EVA-Version V235 benötigt",
               "<html>Um die <b>aktualisierte Version</b> von <b>EVA-Mail</b> nutzen zu können,<br>müssen Sie zuvor das <b>EVA-Quartalsupdate V235 einspielen</b>.</html>",
               JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
         }

         final Path exportDir;
         try {
            // The folder is kept only when it is handed to EVAMail. Otherwise it is deleted.
            exportDir = Files.createTempDirectory("evaarchiv_autoexport_");
         } catch (IOException ex) {
            Constants.LOGGER.log(
               Level.SEVERE, "Erzeugung eines temporären Verzeichnisses fehlgeschlagen", ex);
            SimpleDialog.show(
               Globals.evaArchiv, "Dateiexport fehlgeschlagen",
               "<html>Die Erzeugung eines temporären Verzeichnisses ist fehlgeschlagen.</html>",
               JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            return;
         }

         // The export dialog gets null when no document is shown.
         List<Document> selectedDocuments = (document != null)
            ? new ArrayList<>(Arrays.asList(document))
            : null;
         ExportDocumentDialog exportDocumentDialog = new ExportDocumentDialog(
            selectedDocuments, false, exportDir.toFile());

         // The directory is kept only when the mail dialog is opened; every other path deletes it.
         switch (exportDocumentDialog.getExportResult()) {
            // With INCOMPLETE the user can continue anyway; YES falls through into the SUCCESS
            // branch, while No or Cancel deletes the directory.
            case INCOMPLETE:
               int choice = SimpleDialog.show(
                  Globals.evaArchiv, "Dateiexport unvollständig",
                  "<html>Es konnten nicht alle Dateien exportiert werden.<br>Möchten Sie dennoch fortfahren?</html>",
                  JOptionPane.WARNING_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, null);
               if (choice != JOptionPane.YES_OPTION) {
                  deleteExportDir(exportDir);
                  return;
               }
            case SUCCESS:
               // The patient number is used only if it consists of digits; otherwise 0 is passed
               // and the dialog title says Allgemein instead of Patient.
               int patientNumber = 0;
               if (document != null
                  && document.getPatNumber() != null && document.getPatNumber()
                  .matches("\\d+")) {
                  patientNumber = Integer.parseInt(document.getPatNumber());
               }
               var evaMail = new EVAMail(
                  Globals.evaArchiv, Globals.fontSizeInPercent / 100D, Globals.evaConnector,
                  Globals.UCI, Constants.LOGGER, Integer.parseInt(Globals.EIO),
                  "EVA Archiv - " + (patientNumber == 0 ? "Allgemein" : "Patient"),
                  patientNumber,
                  new LinkedList<>(), exportDir.toFile(),
                  Globals.archivist != null ? Globals.archivist.getAcronym() : null, false
               );
               // When mail is not allowed, the exported files are deleted right after the warning.
               if (evaMail.isAllowed()) {
                  evaMail.showDialog();
               } else {
                  SimpleDialog.show(
                     Globals.evaArchiv, "EVA-Mail nicht aktiv",
                     "<html>Die E-Mail-Funktion ist nicht aktiv.<br><br>Wenn Sie diese Funktion nutzen möchten,<br>kontaktieren Sie bitte die EVA-Hotline.</html>",
                     JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                  deleteExportDir(exportDir);
               }
               break;
            case FAILURE:
            case CANCELLED:
               // Only deleted if the directory still exists, because the dialog may already have
               // removed it.
               if (Files.exists(exportDir)) {
                  deleteExportDir(exportDir);
               }

               break;
            default:
               break;
         }
      }
   }

   /**
    * Prepares the current document for the ePA through a database command and reports the outcome
    * in a dialog.
    */
   private class EPAExportAction extends AbstractActions.AbstractEPAExportAction {
      @Override
      public void actionPerformed(final ActionEvent e) {
         if (document == null) {
            return;
         }

         try {
            // A missing connector is raised as a RemoteException, so it shares the same logging
            // and error dialog as network failures.
            if (Globals.evaConnector == null || Globals.evaConnector.getEVADirect() == null) {
               throw new RemoteException("Die Datenbankschnittstelle EJC ist offline");
            }

            // Die Vorbereitung für die ePA wird auf der Datenbank durch $$documentToEpa^ARCHIV10 ausgeführt
            Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // The command contains the document's DB index and EIO; the database answers with a
            // document ID.
            String cmd = "W $$documentToEpa^ARCHIV10(\"" + document.getDBIndex() + "\",\""
               + Globals.EIO + "\")";
            String archivIdEpa = Globals.evaConnector.executeCommand(Globals.UCI, cmd);
            Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            // It counts as success only if the answer equals the document's own DB index, and only
            // then are other listeners notified.
            if (Objects.equals(document.getDBIndex().toString(), archivIdEpa)) {
               Globals.evaConnector.sendCommandToListener("EVAClient.*",
                  "EVACLIENT ARCHIV UPDATE " + document.getUCI() + " "
                     + document.getPatNumber());
               Globals.evaConnector.sendCommandToListener("EVAArchiv.*",
                  "ARCHIVU^" + document.getUCI() + "^" + document.getPatNumber());
               OkDialog.getInstance().showDialog(
                  Globals.evaArchiv, null, 0, Globals.UCI + " Archiv",
                  String.valueOf(epaExportAction.getValue(Action.NAME)),
                  "<html>Das Dokument wurde für den Upload in die ePA vorbereitet.</html>");
            } else {
               OkDialog.getInstance().showDialog(
                  Globals.evaArchiv, null, 2, Globals.UCI + " Archiv",
                  String.valueOf(epaExportAction.getValue(Action.NAME)),
                  "<html>Das Dokument konnte nicht für den Upload in die ePA vorbereitet werden.</html>");
            }
         } catch (MumpsExecuteException | RemoteException ex) {
            // The cursor is reset here too, because an exception can skip the reset after
            // executeCommand.
            Globals.evaArchiv.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            Constants.LOGGER.log(Level.SEVERE, "Fehler beim Aufruf einer Datenbankfunktion", ex);
            OkDialog.getInstance().showDialog(
               Globals.evaArchiv, null, 2, Globals.UCI + " Archiv",
               String.valueOf(epaExportAction.getValue(Action.NAME)),
               "Aufgrund eines Netzwerkproblems konnte das Dokument nicht in die ePA hochgeladen werden."
            );
         }
      }
   }

   /**
    * Exports the current document and then refreshes the action's state for it.
    */
   private class AutomedicExportAction extends AbstractActions.AbstractAutomedicExportAction {
      @Override
      public void actionPerformed(final ActionEvent e) {
         if (document != null) {
            Globals.evaArchiv
               .exportDocumentsToAutomedic(Collections.singletonList(document));
            Misc.updateAutomedicExportAction(
               automedicExportAction, Collections.singletonList(document));
         }
      }
   }

   /**
    * Loads one page image in the background and shows it in done on the event thread.
    */
   private class GetPageWorker extends SwingWorker<BufferedImage, Document> {
      /**
       * Used only as a prefix in log messages.
       */
      private final String simpleThreadName = this.getClass().getSimpleName();
      /**
       * A separate copy of the document, so background loading never changes the shared document
       * object.
       */
      private final Document localDocument;
      private final int page;
      private final DocumentIO dio;

      /**
       * Runs on the calling thread and reads the field document, which must not be null; showPage
       * only creates the worker when a document is shown.
       */
      public GetPageWorker(final int page) {
         // The copy is built from the document's string form.
         this.localDocument = new Document(document.toString());
         this.page = page;
         // DocumentIO receives the worker itself along with the copy.
         this.dio = new DocumentIO(localDocument, this, false, false);
         // The page is rendered at the configured view DPI.
         this.dio.setDPI(ConfigurationSettings.pageViewDpi(null));
      }

      /**
       * Runs on an executor thread; any exception reaches done as an ExecutionException.
       */
      @Override
      protected BufferedImage doInBackground() throws Exception {
         return dio.getBufferedImage(page);
      }

      /**
       * Runs on the event thread, so it may update the image and labels directly.
       */
      @Override
      protected void done() {
         Constants.LOGGER.finer(simpleThreadName + " - " + getState());

         // bi stays null on cancel, interrupt or failure; for a worker that was not cancelled, a
         // null image leads to the error text in the status line.
         BufferedImage bi = null;
         try {
            bi = get();
         } catch (CancellationException ignore) {
         } catch (InterruptedException e) {
            Constants.LOGGER.fine(simpleThreadName + " - " + e.toString());
         } catch (ExecutionException e) {
            Constants.LOGGER.severe(simpleThreadName + " - " + e.toString());
         }

         // A cancelled worker must not overwrite what a newer worker shows, so only a live worker
         // updates the view.
         if (!isCancelled()) {
            memImage.setImage(bi);
            // The rotation is taken from the copy for the page this worker loaded.
            memImage.setRotation(localDocument.getPageRotation(page));
            // The location text is built from the archive file name, the last entry name and that
            // entry's page number.
            displayPage(
               dio.getZipFileName() + "/" + dio.getLastDocumentEntryName()
                  + " / " + dio.getLastDocumentEntryPage(),
               (bi == null) ? "Fehler beim Laden des Dokuments" : "");
            // Page count and entries found while loading are copied back only when the shown
            // document does not have them yet.
            if (document != null) {
               if (document.getPages() < 1) {
                  document.setPages(localDocument.getPages());
               }
               if (document.getEntrys() == null && !localDocument.getEntrys().isEmpty()) {
                  document.setEntrys(localDocument.getEntrys());
               }
            }
         } else {
            // A cancelled result is discarded and its image resources are released right away.
            if (bi != null) {
               bi.flush();
            }
         }
      }
   }
}
