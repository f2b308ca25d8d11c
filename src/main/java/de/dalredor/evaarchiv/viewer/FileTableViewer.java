/*
 * Shows the pages of the selected postbox files as one combined document, loading the current
 * page, its text and the thumbnails in background SwingWorkers, and lets the user delete pages or
 * move flagged pages into a new file for PDF and TIF files. showDocument merges the rows into a
 * Document, then showThumbnails and showPage start workers that report back through
 * propertyChange, which updates the status bar, the thumbnail list and the read flags of the rows.
 * The delete and split actions each run a worker inside a ProgressDialog, and that worker stops
 * the viewer's workers before rewriting the file on disk. On success the action stores the page to
 * reopen in defaultPage and posts "update" to the file table's message queue; the next
 * showDocument call consumes defaultPage.
 */
package de.dalredor.evaarchiv.viewer;

import com.aspose.imaging.Image;
import com.aspose.imaging.fileformats.tiff.TiffFrame;
import com.aspose.imaging.fileformats.tiff.TiffImage;
import com.aspose.imaging.imageoptions.TiffOptions;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentEntry;
import de.dalredor.evaarchiv.dbobject.DocumentIO;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.PrintDocumentDialog;
import de.dalredor.evaarchiv.gui.PrintDocumentNativeDialog;
import de.dalredor.evaarchiv.gui.ProgressDialog;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.table.FileTableRowObject;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.ConfigurationSettingsPrint;
import de.dalredor.evaarchiv.util.FileUtil;
import de.dalredor.evaarchiv.util.Icons;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * The <code>FileTableViewer</code> displays the document pages of the postbox
 * files on the screen.
 */
public class FileTableViewer extends Viewer implements PropertyChangeListener {

	/**
	 * Worker loading the current page; showPage and stopWorker cancel a running one and replace or
	 * clear this field, so propertyChange ignores events from older workers.
	 */
	private GetPageWorker getPageWorker;
	/**
	 * Worker filling the thumbnail icons; it is replaced each time showThumbnails runs.
	 */
	private ThumbnailRetrieveWorker thumbnailRetrieveWorker;
	/**
	 * Rows of the document currently shown; propertyChange marks them as read once page 1 has
	 * loaded.
	 */
	private List<FileTableRowObject> fileTableRowObjectList;

	/**
	 * Document built by the previous showDocument call; a new one that is equal under
	 * Objects.equals returns early and keeps the running state.
	 */
	private Document lastDocument;

	/**
	 * The three page actions are created before initComponents(menuObjects) runs, and the text
	 * action is switched on for this viewer.
	 */
	public FileTableViewer(List<Object> menuObjects) {
		super("Postkorbbetrachter", true, Constants.USER_PREFS_VIEWER_POSTBOX);

		deleteImageAction = new DeleteImageAction();
		deleteImagesWithFlagAction = new DeleteImagesWithFlagAction();
		splitImagesWithFlagAction = new SplitImagesWithFlagAction();
		initComponents(menuObjects);
		this.imageStatusDocumentSizeLabel.setToolTipText("Die Gesamtgröße des Dokuments");
        this.imageStatusFileSizeLabel.setToolTipText("Die Größe der angezeigten Datei");
        if (showTextAction != null) {
			showTextAction.setEnabled(true);
		}

        // Space or Enter in the text area inserts the selected text into the description of the archive panel
		InputMap im = textArea.getInputMap();
        ActionMap am = textArea.getActionMap();
        Action selectedTextAction = new AbstractAction() {
			@Override
			 public void actionPerformed(ActionEvent e) {
				 JTextArea descriptionArea = EvaArchiv.archivePanel.getDescriptionArea();
				 String seletedText = textArea.getSelectedText();
				 // Only a non-blank selection is inserted, trimmed, at the caret. A space goes
				 // before it when the description already has text, so selecting " Labor " with
				 // the description "Befund" inserts " Labor".
				 if (seletedText != null && !seletedText.isBlank()) {
					 try {
						 descriptionArea.insert((descriptionArea.getText().isBlank() ? "" : " ") + seletedText.trim(), descriptionArea.getCaretPosition());
						 // Clearing the selection means a second key press finds no selected text
						 // and inserts nothing more.
						 textArea.select(0, 0);
					 } catch (RuntimeException e1) {
					 }
				 }
			 }
		 };
		 // Plain Space and Enter are bound to the Integer action keys VK_SPACE and VK_ENTER, which
		 // replaces whatever the text area had bound to these keys without modifiers.
		 im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), KeyEvent.VK_SPACE);
		 im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), KeyEvent.VK_ENTER);
		 am.put(KeyEvent.VK_SPACE, selectedTextAction);
		 am.put(KeyEvent.VK_ENTER, selectedTextAction);
	}

	/**
	 * Merges the given rows into one virtual Document whose pages run on across the files, then
	 * starts thumbnail and page loading, unless the merged document equals the one already shown.
	 */
	public void showDocument(List<FileTableRowObject> fileTableRowObjectList) {
		// With no rows, all workers stop and the viewer is reset to an empty page without a
		// message.
		if (fileTableRowObjectList == null || fileTableRowObjectList.isEmpty()) {
			stopWorker();
			document = null;
			lastDocument = null;
			page = 0;
			memImage.setImage(null);
			clearThumbnailList();
			displayPage("", "");
			return;
		}

        int documentPages = 0;
        long documentSize = 0l;
		List<DocumentEntry> documentEntrys = new ArrayList<>(fileTableRowObjectList.size());
		TreeMap<Integer, Constants.ROTATION> pageRotations = new TreeMap<>();
		Integer documentPage = 0;
		for (FileTableRowObject fileTableRowObject : fileTableRowObjectList) {
			// A row counts only if it has at least one page and its file still exists; skipped
			// rows add no pages, size or entry.
			if (fileTableRowObject.numPages >= 1 && fileTableRowObject.file.exists()) {
                documentPages += fileTableRowObject.numPages;
                documentSize += fileTableRowObject.fileSize;
                DocumentEntry documentEntry = fileTableRowObject.documentEntry;
                documentEntrys.add(documentEntry);
                // documentPage numbers the pages across all entries, so an entry of 2 pages
                // followed by one of 3 gives the second entry's page 1 the document page 3. A page
                // with no stored rotation gets ROTATION._0.
                Integer entryPages = documentEntry.getPages();
                if (entryPages != null && documentEntry.getPageRotations() != null) {
                    for (int entryPage = 1; entryPage <= entryPages; entryPage++) {
                        documentPage++;
                        Constants.ROTATION rotation = documentEntry.getPageRotations().get(entryPage);
                        if (rotation == null) {
                            rotation = Constants.ROTATION._0;
                        }
                        pageRotations.put(documentPage, rotation);
                    }
                }
			}
		}

		// Rows were given but none was usable, so the reset matches the empty case except for the
		// message shown.
		if (documentEntrys.isEmpty()) {
			stopWorker();
			document = null;
			lastDocument = null;
			page = 0;
			memImage.setImage(null);
			clearThumbnailList();
			displayPage("Das Dokument kann nicht angezeigt werden", "");
			return;
		}

		// The merged document carries the summed page count and the usable entries, and the page
		// rotations are attached next.
		document = new Document(-1, "", "", 0, 0, "", 0, "", "", documentPages, "", "", documentEntrys, "", "", "", "", "", "", "", "");
		document.setPageRotations(pageRotations);
		// Equal to the last document: the running workers, current page and thumbnails are left
		// untouched.
		if (Objects.equals(lastDocument, document)) {
			return;
		}
		stopWorker();
		lastDocument = document;
		this.fileTableRowObjectList = fileTableRowObjectList;
		this.imageStatusDocumentSizeLabel.setText(" " + Misc.longBytesToString(documentSize) + " ");

		// defaultPage is set by the delete and split actions and is used once here, clamped to the
		// new page count. For example, defaultPage 5 with 3 pages left opens page 3. Without it,
		// page 1 is opened.
		if (this.defaultPage > 0 && documentPages > 0) {
			page = this.defaultPage;
			this.defaultPage = 0;
			if (this.page > documentPages) {
				this.page = documentPages;
			}
		} else {
			this.page = 1;
		}
		// Placeholder thumbnails are created first, so that showPage can mark the current page in
		// the list.
		this.showThumbnails();
		this.showPage(page);
	}

	@Override
	public int getPages() {
		if (document == null) {
			return 0;
		}
		return document.getPages();
	}

	/**
	 * Print the document
	 */
	@Override
	public void print() {
		// The shown document is printed as a one-element list, through the native or the program's
		// own dialog depending on the print settings.
		List<Document> documentList = new ArrayList<>();
		documentList.add(document);
		if (ConfigurationSettingsPrint.useNativePrintDialog(null)) {
			new PrintDocumentNativeDialog().showDialog(documentList);
		} else {
			new PrintDocumentDialog().showDialog(documentList);
		}
	}

	@Override
	protected void toggleActionUI() {
		// Deleting needs at least one page; moving flagged pages also needs more than one page,
		// because the original must keep a page.
		deleteImageAction.setEnabled(this.getPages() > 0);
		deleteImagesWithFlagAction.setEnabled(!getSelectedThumbnailPages().isEmpty());
		splitImagesWithFlagAction.setEnabled(this.getPages() > 1 && !getSelectedThumbnailPages().isEmpty());
		EvaArchiv.toggleActionUI();
	}

	@Override
	protected void setSelectedPages(List<Integer> selectedPages) {
		if (document != null) {
			document.getSelectedPages().clear();
			document.getSelectedPages().addAll(selectedPages);
			deleteImagesWithFlagAction.setEnabled(this.getPages() > 0 && !selectedPages.isEmpty());
			splitImagesWithFlagAction.setEnabled(this.getPages() > 1 && !selectedPages.isEmpty());
		}
	}


	@Override
	protected void showPage(int previousPage) {
		this.setThumbnailPage(previousPage);

		if (getPageWorker != null && !getPageWorker.isDone()) {
			getPageWorker.cancel(true);
			getPageWorker = null;
		}
		if (getTextWorker != null && !getTextWorker.isDone()) {
			getTextWorker.cancel(true);
			getTextWorker = null;
		}

		if (document != null) {
			// Status text such as " 3/7 " for page 3 of 7.
			imageStatusPageLabel.setText(" " + page + "/" + this.getPages() + " ");
			getPageWorker = new GetPageWorker(document, page);
			getPageWorker.addPropertyChangeListener(this);
			Constants.SW_EXECUTOR.execute(getPageWorker);
			if (showText) {
				getTextWorker = new GetTextWorker();
				Constants.SW_EXECUTOR.execute(getTextWorker);
			}
		} else {
			displayPage("", "");
		}
	}

	@Override
	protected void showThumbnails() {
		if (thumbnailRetrieveWorker != null && !thumbnailRetrieveWorker.isDone()) {
			thumbnailRetrieveWorker.cancel(true);
			thumbnailRetrieveWorker = null;
		}
		clearThumbnailList();

		if (showThumbnail && document != null) {
			List<Thumbnail> thumbnails = new ArrayList<>(document.getPages());
			for (Integer pageNumber=1; pageNumber<=document.getPages(); pageNumber++) {
				// An Integer counter lets contains() match the selected-page list and gives the
				// label text.
				thumbnails.add(new Thumbnail(thumbnailSize, true, document.getSelectedPages().contains(pageNumber), pageNumber.toString()));
			}
			thumbnailListModel.addAll(thumbnails);

			// start worker
			thumbnailRetrieveWorker = new ThumbnailRetrieveWorker(document, thumbnailSize, scaleHQ);
			thumbnailRetrieveWorker.addPropertyChangeListener(this);
			Constants.SW_EXECUTOR.execute(thumbnailRetrieveWorker);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		Object source = e.getSource();
		String propertyName = e.getPropertyName();
		Object newValue = e.getNewValue();
		Object oldValue = e.getOldValue();
		if (source == getPageWorker) {
			// LOADING_PAGE switches the progress bar to indeterminate with the page text,
			// ENTRY_SIZE shows the file size, and PAGE_PROGRESS sets a determinate value.
			if (propertyName.equals("LOADING_PAGE")) {
				imageStatusLoadProgressBar.setIndeterminate(true);
				imageStatusLoadProgressBar.setString(" Die Seite " + newValue + " wird geladen... ");
			} else if (propertyName.equals("ENTRY_SIZE")) {
				imageStatusFileSizeLabel.setText(" " + newValue + " ");
			} else if (propertyName.equals("PAGE_PROGRESS")) {
				imageStatusLoadProgressBar.setIndeterminate(false);
				imageStatusLoadProgressBar.setValue((Integer) newValue);
			} else if (propertyName.equals("PAGE_LOADED")) {
				// Only the first page loaded triggers auto-read, and only when the setting is on.
				// Every row is marked read, and the viewer fires its own PAGE_LOADED once, only if
				// at least one row changed.
				if (newValue.equals(1) && ConfigurationSettings.postboxAutoMarkRead(null)) {
					boolean statusChanged = false;
					for (FileTableRowObject rowObject : fileTableRowObjectList) {
						if (!rowObject.isRead) {
							rowObject.isRead = true;
							if (!statusChanged) {
								statusChanged = true;
							}
						}
					}
					if (statusChanged) {
						firePropertyChange("PAGE_LOADED", null, null);
					}
				}
			} else if ("state".equals(propertyName) && newValue.toString().equals("DONE")) {
				imageStatusLoadProgressBar.setIndeterminate(false);
				imageStatusLoadProgressBar.setValue(0);
			}
		} else if (source == thumbnailRetrieveWorker) {
			// oldValue carries the 1-based page number and newValue the icon or null. Setting the
			// same Thumbnail back into the model makes the list register the change and redraw
			// that cell.
			if (propertyName.equals("NEW_THUMB") && oldValue != null) {
				Integer pageIndex = (Integer) oldValue;
				if ((pageIndex <= thumbnailListModel.getSize())) {
					ImageIcon imageIcon = null;
					if (newValue != null) {
						imageIcon = (ImageIcon) newValue;
					}
					Thumbnail thumbnail = thumbnailListModel.get(pageIndex-1);
					thumbnail.setImageIcon(imageIcon);
					thumbnailListModel.set(pageIndex-1, thumbnail);
				}
			}
		}
	}

	/**
	 * Stop the thumbnail, page and text workers
	 */
	public void stopWorker() {
		if (thumbnailRetrieveWorker != null && !thumbnailRetrieveWorker.isDone()) {
			thumbnailRetrieveWorker.cancel(true);
			thumbnailRetrieveWorker = null;
		}
		if (getPageWorker != null && !getPageWorker.isDone()) {
			getPageWorker.cancel(true);
			getPageWorker = null;
		}
		if (getTextWorker != null && !getTextWorker.isDone()) {
			getTextWorker.cancel(true);
			getTextWorker = null;
		}
	}

	/**
	 * A worker to retrieve a document page in background.
	 */
	private class GetPageWorker extends SwingWorker<BufferedImage, Void> {

        /**
         * Prefix for log messages from this worker.
         */
        private final String simpleThreadName = getClass().getSimpleName();
        private final Document localDocument;
        private final int page;
        private final DocumentIO dio;

        public GetPageWorker(Document document, int page) {
            // A new Document is built from the given one's getters, so this worker keeps reading
            // the same document after the viewer's document field is replaced. The entry list and
            // rotations are passed as the getters return them.
            this.localDocument = new Document(
					document.getDBIndex(),
					document.getUCI(),
					document.getPatNumber(),
                    document.getUserDbIndex(),
                    document.getDocTypeDbIndex(),
                    document.getDocDate(),
                    document.getSenderDbIndex(),
                    document.getTimestamp(),
                    document.getArchiveFile(),
					document.getPages(),
                    document.getSha1sum(),
                    document.getDescription(),
                    document.getEntrys(),
                    document.getAcronym(),
                    document.getMedicalAttendant(),
                    document.getReadTimestamp(),
                    document.getReadAcronym(),
                    document.getIsStigmatizing(),
                    document.getIsGenomeTest(),
                    document.getIsDiscussionNecessary(),
					document.getEpaStatus()
            );
            this.localDocument.setPageRotations(document.getPageRotations());
			this.page = page;
            // DocumentIO receives this worker and loads pages at the DPI set for the page view.
            this.dio = new DocumentIO(localDocument, this, false, false);
            this.dio.setDPI(ConfigurationSettings.pageViewDpi(null));
        }

		@Override
		protected void done() {
			BufferedImage bi = null;
			try {
				bi = get();
			} catch (CancellationException e) {
				bi = null;
			} catch (InterruptedException e) {
				Constants.LOGGER.fine(simpleThreadName + " - " + e.toString());
			} catch (ExecutionException e) {
				Constants.LOGGER.severe(simpleThreadName + " - " + e.toString());
			}
			if (!isCancelled()) {
				memImage.setImage(bi);
				memImage.setRotation(localDocument.getPageRotation(page));
                FontMetrics fm = imageStatusLoadProgressBar.getFontMetrics(imageStatusLoadProgressBar.getFont());
                // Space left for the entry name: the bar width minus the " / n" suffix and 20
                // pixels. With a bar 300 px wide and a 30 px suffix, names wider than 250 px are
                // cut one character at a time, while they are longer than 10 characters, and then
                // get "…".
                int maxWidth = imageStatusLoadProgressBar.getWidth() - fm.stringWidth(" / " + dio.getLastDocumentEntryPage()) - 20;
                String name = dio.getLastDocumentEntryName();
                if (fm.stringWidth(name) > maxWidth) {
                    while (name.length() > 10 && fm.stringWidth(name) > maxWidth) {
                        name = name.substring(0, name.length()-1);
                    }
                    name = name + "…";
                }
                displayPage(
                        name + " / " + dio.getLastDocumentEntryPage(),
                        bi == null ? "Fehler beim Laden des Dokuments" : ""
                );
				if (bi != null) {
					// Reaches this viewer's propertyChange, which is registered on the worker,
					// carrying the page number that was loaded.
					firePropertyChange("PAGE_LOADED", null, page);
				}
			} else {
				// A cancelled worker's image is never shown, so its resources are released here.
				if (bi != null) {
					bi.flush();
				}
			}
		}

		@Override
		protected BufferedImage doInBackground() throws Exception {
			return dio.getBufferedImage(page);
		}

	}

    /**
     * Deletes the pages flagged in the thumbnail list from the single selected PDF or TIF file, or
     * the whole file when all pages are flagged. Bound to Shift+Delete and disabled until pages
     * are flagged.
     */
    protected class DeleteImagesWithFlagAction extends AbstractAction {
        public DeleteImagesWithFlagAction() {
            this.putValue(NAME, "Gekennzeichnete Seiten löschen");
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-delete"));
            this.putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-delete"));
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
            this.setEnabled(false);
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            LinkedList<Integer> thumbnailsWithFlag = getSelectedThumbnailPages();
            if (thumbnailsWithFlag.isEmpty()) {
                return;
            }
            // Works on the files selected in the file table, which must be exactly one.
            List<File> fileList = EvaArchiv.fileTable.getSelectedFiles();
            if (fileList.isEmpty()) {
                return;
            }
            if (fileList.size() > 1) {
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichte Seiten löschen", "Bitte die Dokumente im Postkorb einzeln bearbeiten.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            File file = fileList.get(0);
            String fileExtension = file != null ? FileUtil.getFileExtension(file) : "";
            // Accepts the extension "PDF" or any extension starting with "TIF", compared as
            // FileUtil returns it.
            if (file == null || (!Objects.equals("PDF", FileUtil.getFileExtension(file)) && !fileExtension.startsWith("TIF"))) {
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichte Seiten löschen", "Diese Funktion steht nur für PDF- und TIF-Dateien zur Verfügung.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            Boolean deleteOk = false;
            final int currentPage = page;
            // All pages flagged: after confirmation the file itself is deleted. Workers are
            // stopped first, and one retry follows after 500 ms if the first delete fails.
            if (thumbnailsWithFlag.size() == getPages()) {
                String msg = "<html>Es sind <b>alle</b> Seiten des Dokuments gekennzeichnet.<br>Soll das Dokument <b>komplett</b> gelöscht werden?";
                if (SimpleDialog.show(FileTableViewer.this, "Gekennzeichte Seiten löschen", msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, 1) != JOptionPane.YES_OPTION) {
                    return;
                }
                stopWorker();
                deleteOk = file.delete();
                if (!deleteOk) {
                    try {
                        Thread.sleep(500l);
                    } catch (InterruptedException interruptedException) {}
                    deleteOk = file.delete();
                }
                if (deleteOk) {
                    document = null;
                }
            } else {
                // Builds the page list for the dialog, such as "2, 5". Longer lists keep their
                // first 20 characters plus "...", so "10, 11, 12, 13, 14, 15" becomes "10, 11, 12,
                // 13, 14, ...".
                String pages = thumbnailsWithFlag.toString().replace("[", "").replace("]", "");
                if (pages.length() > 19) {
                    pages = pages.substring(0, 20) + "...";
                }
                String msg = "<html>Möchten Sie die gekennzeichnete" + (thumbnailsWithFlag.size() > 1 ? "n Seiten" : " Seite") + " <b>" + pages + "</b> löschen?</html>";
                if (SimpleDialog.show(FileTableViewer.this, "Bestätigung erforderlich", msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                    return;
                }
                // The dialog's result is cast to Boolean; a null result counts as failure below.
                deleteOk = (Boolean) new ProgressDialog(
                        new DeletePageWorker(file, thumbnailsWithFlag), FileTableViewer.this, null, false, null, true,
                        "Seite löschen", null, "Bitte warten, die " + (thumbnailsWithFlag.size() > 1 ? "Seiten " + pages + " werden" : "Seite " + pages + " wird") + " gelöscht..."
                ).showDialog();
            }

            if (deleteOk != null && deleteOk) {
                // The page to reopen moves back by the number of deleted pages in front of it.
                // Current page 5 with flagged pages 2, 3 and 7 gives 5 − 2 = 3.
                defaultPage = currentPage;
                if (defaultPage > 1) {
                    int toSubstract = 0;
                    for (int deletedPage : thumbnailsWithFlag) {
                        if (deletedPage < defaultPage) {
                            toSubstract++;
                        }
                    }
                    defaultPage -= toSubstract;
                }
                EvaArchiv.fileTable.messageQueue.offer("update");
            } else {
                // Shown for a failed delete, a failed rewrite or a null dialog result.
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichte Seiten löschen", "<html>Es ist ein Fehler aufgetreten:<br>Die Datei konnte nicht geändert werden:<br>" + file.getAbsolutePath() + "</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
        }
    }

    /**
     * Deletes the displayed page of the single selected PDF or TIF file, or the whole file when it
     * has one page. Bound to Ctrl+Delete.
     */
    protected class DeleteImageAction extends AbstractActions.AbstractDeleteImageAction {
        protected DeleteImageAction() {
            this.putValue(NAME, "Seite Löschen");
            this.putValue(SHORT_DESCRIPTION, "Die angezeigte Seite löschen");
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK));
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "archive-remove"));
            this.putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "archive-remove"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            List<File> fileList = EvaArchiv.fileTable.getSelectedFiles();
            if (fileList.isEmpty()) {
                return;
            }
            if (fileList.size() > 1) {
                SimpleDialog.show(FileTableViewer.this, "Seite löschen", "Bitte die Dokumente im Postkorb einzeln bearbeiten.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            File file = fileList.get(0);
            String fileExtension = file != null ? FileUtil.getFileExtension(file) : "";
            if (file == null || (!Objects.equals("PDF", fileExtension) && !fileExtension.startsWith("TIF"))) {
                SimpleDialog.show(FileTableViewer.this, "Seite löschen", "Diese Funktion steht nur für PDF- und TIF-Dateien zur Verfügung.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            Boolean deleteOk = false;
            final int currentPage = page;
            // The only page is being deleted, so after confirmation the whole file goes, with the
            // same stop and retry as the flagged-pages action.
            if (getPages() == 1) {
                String msg = "<html>Das Dokument enthält nur eine Seite.<br>Soll das Dokument <b>komplett</b> gelöscht werden?";
                if (SimpleDialog.show(FileTableViewer.this, "Seite löschen", msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null, 1) != JOptionPane.YES_OPTION) {
                    return;
                }
                stopWorker();
                deleteOk = file.delete();
                if (!deleteOk) {
                    try {
                        Thread.sleep(500l);
                    } catch (InterruptedException interruptedException) {}
                    deleteOk = file.delete();
                }
                if (deleteOk) {
                    document = null;
                }
            } else {
                String msg = "Möchten Sie die Seite " + page + " löschen?";
                if (SimpleDialog.show(FileTableViewer.this, "Seite löschen - Bestätigung erforderlich", msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                    return;
                }
                // The page number is captured before the dialog, because stopping and reloading
                // may change the page field.
                deleteOk = (Boolean) new ProgressDialog(
                        new DeletePageWorker(file, Arrays.asList(currentPage)), FileTableViewer.this, null, false, null, true,
                        "Seite löschen", null, "Bitte warten, die Seite " + currentPage + " wird gelöscht..."
                ).showDialog();
            }

            if (deleteOk != null && deleteOk) {
                // The deleted page's number is kept as the next page. Deleting page 4 of 4 stores
                // 4, which showDocument clamps to the 3 pages left.
                defaultPage = currentPage;
                EvaArchiv.fileTable.messageQueue.offer("update");
            } else {
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichte Seiten löschen", "<html>Es ist ein Fehler aufgetreten:<br>Die Datei konnte nicht geändert werden:<br>" + file.getAbsolutePath() + "</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
        }
    }

    /**
     * Removes the given 1-based pages from a PDF or TIF file in the background, firing PROGRESS at
     * the start and RESULT from done().
     */
    private class DeletePageWorker extends SwingWorker<Boolean, Void> {
        private File file;
        private List<Integer> pageListToDelete;

        public DeletePageWorker(File file, List<Integer> pageListToDelete) {
            this.file = file;
            this.pageListToDelete = pageListToDelete;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            firePropertyChange("PROGRESS", null, 1);

            // Waits until the viewer's workers are stopped on the event thread, so none of them is
            // reading the file while it is rewritten.
            SwingUtilities.invokeAndWait(FileTableViewer.this::stopWorker);
            // Sorts the caller's list in place, in descending order, so each removal leaves the
            // indices of the pages still to remove unchanged. Pages 2 and 5 are removed as index 4
            // and then index 1.
            Collections.sort(pageListToDelete, Collections.reverseOrder());
            String fileExtension = file != null ? FileUtil.getFileExtension(file) : "";

            if (Objects.equals("PDF", fileExtension)) {
                // An encrypted PDF raises an exception, which done() receives as an
                // ExecutionException.
                try (PDDocument pdfDocument = Loader.loadPDF(file)) {
                    if (pdfDocument.isEncrypted()) {
                        throw new RuntimeException("Die PDF-Datei kann nicht geändert werden, sie ist geschützt");
                    }
                    for (int pageNumber : pageListToDelete) {
                        pdfDocument.removePage(pageNumber - 1);
                    }
                    // The result is saved to a random name under the relative tmp directory and
                    // then moved over the original file.
                    File outputFile = new File("tmp/" + Globals.random.nextLong() + "." + file.getName());
                    pdfDocument.save(outputFile);
                    pdfDocument.close();
                    Files.move(outputFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return true;
                }
            } else if (fileExtension.startsWith("TIF")) {
                // Because the indices are descending, the active frame at index 0 is only reached
                // by the last removal. At that point the active frame is switched to frame 1, and
                // then index 0 is removed.
                try (TiffImage tiffImage = (TiffImage) Image.load(file.getAbsolutePath())) {
                    int activeTiffFrameIndex = 0;
                    for (int pageNumber : pageListToDelete) {
                        int tiffFrameIndex = pageNumber -1;
                        if (tiffFrameIndex == activeTiffFrameIndex) {
                            TiffFrame[] tiffFrames = tiffImage.getFrames();
                            if (tiffFrames.length > 1) {
                                activeTiffFrameIndex = (activeTiffFrameIndex == 0) ? 1 : 0;
                                tiffImage.setActiveFrame(tiffFrames[activeTiffFrameIndex]);
                            }
                        }
                        TiffFrame tiffFrame = tiffImage.removeFrame(tiffFrameIndex);
                        tiffFrame.dispose();
                    }
                    // save() with no path writes the image back to the file it was loaded from.
                    tiffImage.save();
                    return true;
                }
            } else {
                // Any other extension leaves the file unchanged and reports false.
                return false;
            }
        }
        @Override
        protected void done() {
            Boolean retVal = false;
            try {
                retVal = get();
            } catch (InterruptedException | CancellationException | ExecutionException e) {
                Constants.LOGGER.warning(e.toString());
                return;
            } finally {
                firePropertyChange("RESULT", null, retVal);
            }
        }
    }

    /**
     * Page to open on the next showDocument call; 0 means none, and showDocument resets it to 0
     * once used.
     */
    private int defaultPage = 0;

    /**
     * Exposes the delete-page action for use outside this viewer.
     */
    public Action getDeleteImageAction() {
        return deleteImageAction;
    }

    /**
     * Moves the flagged pages into a new file next to the selected one and removes them from the
     * original. Bound to Shift+Insert and enabled through toggleActionUI and setSelectedPages.
     */
    protected class SplitImagesWithFlagAction extends AbstractAction {
        protected SplitImagesWithFlagAction() {
            this.putValue(NAME, "Gekennzeichnete Seiten verschieben");
            this.putValue(SHORT_DESCRIPTION, "Die gekennzeichneten Seiten in ein neues Dokument verschieben");
            this.putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK));
            this.putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "document-multiple"));
            this.putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "document-multiple"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            LinkedList<Integer> thumbnailsWithFlag = getSelectedThumbnailPages();
            if (thumbnailsWithFlag.isEmpty()) {
                return;
            }
            List<File> fileList = EvaArchiv.fileTable.getSelectedFiles();
            if (fileList.isEmpty()) {
                return;
            }
            if (fileList.size() > 1) {
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichnete Seiten verschieben", "Bitte die Dokumente im Postkorb einzeln bearbeiten.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            File file = fileList.get(0);
            String fileExtension = file != null ? FileUtil.getFileExtension(file) : "";
            if (file == null || (!Objects.equals("PDF", fileExtension) && !fileExtension.startsWith("TIF"))) {
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichnete Seiten verschieben", "Diese Funktion steht nur für PDF- und TIF-Dateien zur Verfügung.", JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            final int currentPage = page;
            // A one-page document, or a selection of every page, is refused, so the original
            // always keeps at least one page.
            if (getPages() == 1) {
                String msg = "<html>Das Dokument enthält nur eine Seite.";
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichnete Seiten verschieben", msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }
            if (thumbnailsWithFlag.size() == getPages()) {
                String msg = "<html>Sie haben <b>alle</b> Seiten des Dokuments ausgewählt.";
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichnete Seiten verschieben", msg, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
                return;
            }

            String pages = thumbnailsWithFlag.toString().replace("[", "").replace("]", "");
            if (pages.length() > 19) {
                pages = pages.substring(0, 20) + "...";
            }
            String msg = "<html>Möchten Sie die gekennzeichnete" + (thumbnailsWithFlag.size() > 1 ? "n Seiten" : " Seite") + " <b>" + pages + "</b> in ein neues Dokument verschieben?</html>";
            if (SimpleDialog.show(FileTableViewer.this, "Gekennzeichnete Seiten verschieben", msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                return;
            }
            // The dialog's Boolean result decides between reloading and showing the error.
            Boolean spiltOk = (Boolean) new ProgressDialog(
                    new SplitDocumentWorker(file, thumbnailsWithFlag), FileTableViewer.this, null, false, null, true,
                    "Gekennzeichnete Seiten verschieben", null, "Bitte warten, die neue Datei wird erstellt ..."
            ).showDialog();

            // Same adjustment as for deleting: the moved pages in front of the current page are
            // subtracted from it.
            if (spiltOk != null && spiltOk) {
                defaultPage = currentPage;
                if (defaultPage > 1) {
                    int toSubstract = 0;
                    for (int deletedPage : thumbnailsWithFlag) {
                        if (deletedPage < defaultPage) {
                            toSubstract++;
                        }
                    }
                    defaultPage -= toSubstract;
                }
                EvaArchiv.fileTable.messageQueue.offer("update");
            } else {
                SimpleDialog.show(FileTableViewer.this, "Gekennzeichte Seiten verschieben", "<html>Es ist ein Fehler aufgetreten:<br>Die Datei konnte nicht geändert werden:<br>" + file.getAbsolutePath() + "</html>", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null);
            }
        }
    }

    /**
     * Writes the listed pages to a new file named after the original with a "#nn" suffix, then
     * removes them from the original. The new file must be readable before the original is
     * changed.
     */
    private class SplitDocumentWorker extends SwingWorker<Boolean, Void> {
        private File file;
        private List<Integer> pageListToSplit;

        public SplitDocumentWorker(File file, List<Integer> pageListToSplit) {
            this.file = file;
            this.pageListToSplit = pageListToSplit;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            firePropertyChange("PROGRESS", null, 1);

            SwingUtilities.invokeAndWait(FileTableViewer.this::stopWorker);
            String fileExtension = file != null ? FileUtil.getFileExtension(file) : "";
            // Without an extension no new name can be built, so nothing is changed.
            if (fileExtension.isEmpty()) {
                return false;
            }
            String newFileName = FileUtil.getFileWithoutExtension(file);
            // A name already ending in '#' plus two digits loses that suffix, so "scan#03" becomes
            // "scan" and splits do not pile up suffixes.
            if (newFileName.matches(".*#{1}[0-9]{2}")) {
                newFileName = newFileName.substring(0, newFileName.lastIndexOf("#"));
            }
            int fileCount = 0;
            File newFile;
            // Tries "#00" to "#99" with the extension in lower case and takes the first free name.
            // For "scan.PDF" with "scan#00.pdf" present, it uses "scan#01.pdf"; when all 100 names
            // exist, fileCount reaches 100 and the worker returns false.
            do {
                newFile = new File(file.getParent() + "/" + newFileName + "#" + StringUtils.leftPad(String.valueOf(fileCount), 2, "0") + "." + fileExtension.toLowerCase());
            } while (newFile.exists() && (++fileCount) < 100);
            if (fileCount > 99) {
                return false;
            }

            if (Objects.equals("PDF", fileExtension)) {
                try (PDDocument pdfDocument = Loader.loadPDF(file)) {
                    if (pdfDocument.isEncrypted()) {
                        throw new RuntimeException("Die PDF-Datei kann nicht geändert werden, sie ist geschützt");
                    }
                    // The pages for the new file come from a separate copy of the file, not from
                    // pdfDocument, from which the same pages are removed later. The copy is
                    // deleted in the finally block.
                    File tmpFile = new File("tmp/" + Globals.random.nextLong() + "." + file.getName());
                    Files.copy(file.toPath(),tmpFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    try (PDDocument newPdfDocument = new PDDocument(); PDDocument tmpPdfDocument = Loader.loadPDF(tmpFile)) {
                        // Pages are added in the order of the list as passed in, which is not
                        // sorted here.
                        this.pageListToSplit.forEach(pageNumber -> newPdfDocument.addPage(tmpPdfDocument.getPage(pageNumber - 1)));
                        newPdfDocument.save(newFile);
                    } finally {
                        tmpFile.delete();
                    }
                    if (!newFile.canRead()) {
                        return false;
                    }
                    // A sorted stream removes the pages from the highest number down, so the
                    // indices stay valid and the list itself keeps its order.
                    this.pageListToSplit.stream().sorted(Collections.reverseOrder()).forEach(pageNumber -> pdfDocument.removePage(pageNumber - 1));
                    tmpFile = new File("tmp/" + Globals.random.nextLong() + "." + file.getName());
                    pdfDocument.save(tmpFile);
                    pdfDocument.close();
                    Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return true;
                }
            } else if (fileExtension.startsWith("TIF")) {
                // The list is sorted in descending order for the removal loop below. The frames
                // for the new image are still copied in frame order, because the loop walks the
                // frames and counts them from 1.
                try (TiffImage tiffImage = (TiffImage) Image.load(file.getAbsolutePath())) {
                    Collections.sort(this.pageListToSplit, Collections.reverseOrder());
                    TiffImage newTiffImage = null;
                    int tiffFrameNumber = 0;
                    for (TiffFrame tiffFrame : tiffImage.getFrames()) {
                        if (this.pageListToSplit.contains(++tiffFrameNumber)) {
                            if (newTiffImage == null) {
                                newTiffImage = new TiffImage(TiffFrame.copyFrame(tiffFrame));
                            } else {
                                newTiffImage.addFrame(TiffFrame.copyFrame(tiffFrame));
                            }
                        }
                    }
                    // No frame matched the list, so no file is written.
                    if (newTiffImage == null) {
                        return false;
                    }
                    // Save options depend on the source image: one compression for 1-bit images,
                    // another for images with alpha, and the default otherwise.
                    TiffOptions tiffOptions = new TiffOptions(14);
                    if (tiffImage.getBitsPerPixel() == 1) {
                        tiffOptions.setCompression(8);
                    } else if (tiffImage.hasAlpha()) {
                        tiffOptions.setCompression(3);
                    }
                    newTiffImage.save(newFile.getAbsolutePath(), tiffOptions);
                    newTiffImage.close();
                    if (!newFile.canRead()) {
                        return false;
                    }
                    // Removes the moved frames from the original in the same way as
                    // DeletePageWorker, switching the active frame away from index 0 before it is
                    // removed.
                    int activeTiffFrameIndex = 0;
                    for (int pageNumber : this.pageListToSplit) {
                        int tiffFrameIndex = pageNumber -1;
                        if (tiffFrameIndex == activeTiffFrameIndex) {
                            TiffFrame[] tiffFrames = tiffImage.getFrames();
                            if (tiffFrames.length > 1) {
                                activeTiffFrameIndex = (activeTiffFrameIndex == 0) ? 1 : 0;
                                tiffImage.setActiveFrame(tiffFrames[activeTiffFrameIndex]);
                            }
                        }
                        TiffFrame tiffFrame = tiffImage.removeFrame(tiffFrameIndex);
                        tiffFrame.dispose();
                    }
                    tiffImage.save();
                    return true;
                }
            } else {
                return false;
            }
        }
        @Override
        protected void done() {
            Boolean retVal = false;
            try {
                retVal = get();
            } catch (InterruptedException | CancellationException | ExecutionException e) {
                Constants.LOGGER.warning(e.toString());
                return;
            } finally {
                firePropertyChange("RESULT", null, retVal);
            }
        }
    }

}
