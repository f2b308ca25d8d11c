/*
 * Collects images pasted from the clipboard or dropped onto the viewer as an in-memory list of
 * pages, and shows them one page at a time beside a thumbnail strip. An import goes through
 * ImportTransferHandler, which fires a NEW_IMAGE property change that the viewer receives as its
 * own listener. propertyChange then appends a MemImage, jumps to the new last page and starts a
 * ThumbnailScaleWorker, whose NEW_THUMB events fill the matching placeholder in
 * thumbnailListModel. Pages in page and in the thumbnails count from 1 while memImages counts from
 * 0, so lookups use page - 1; page 0 means no page is shown.
 */
package de.dalredor.evaarchiv.viewer;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.gui.AbstractActions;
import de.dalredor.evaarchiv.gui.EvaArchiv;
import de.dalredor.evaarchiv.gui.SimpleDialog;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;

import org.imgscalr.Scalr;

public class ImageImportViewer extends Viewer implements PropertyChangeListener {
    
    /**
     * Constructor
     */
    public ImageImportViewer() {
        super("Bildimportbetrachter", false, Constants.USER_PREFS_VIEWER_IMAGEIMPORT);
        this.deleteImageAction = new DeleteImageAction();
        this.deleteImagesWithFlagAction = new DeleteImagesWithFlagAction();
        this.pasteFromClipBoardAction = new PasteFromClipBoardAction();
        initComponents(null);
        // Strg+V der Miniaturansicht geht an das Hauptfenster, das damit aus der Zwischenablage einfügt.
        this.thumbnailList.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), "none");
        // setSelectedPages and showThumbnails check memImages for null, so they do not fail if
        // they are called before this assignment.
        this.memImages = new MemImages();
        // Registering the viewer on itself is what routes the NEW_IMAGE event fired by
        // ImportTransferHandler into propertyChange.
        addPropertyChangeListener(this);
        this.importTransferHandler = new ImportTransferHandler();
        setTransferHandler(importTransferHandler);
        // The paste action follows the system clipboard: whenever the offered flavors change, it
        // is enabled only if an image flavor is among them.
        Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(new FlavorListener() {
            @Override
            public void flavorsChanged(FlavorEvent fe) {
                pasteFromClipBoardAction.setEnabled(isDataFlavorIsSupported());
            }
        });
    }
    
    /**
     * Returns the live MemImages instance, so callers work on the same list the viewer displays.
     */
    public MemImages getImages() {
        return this.memImages;
    }
    
    /**
     * Liefert die {@code deleteImageAction}-Instanz zurück.
     * 
     * @return {@code deleteImageAction}-Instanz
     */
    public Action getDeleteImageAction() {
        return this.deleteImageAction;
    }

    /**
     * Liefert die {@code pasteFromClipBoardAction}-Instanz zurück.
     * 
     * @return {@code pasteFromClipBoardAction}-Instanz
     */
    public Action getPasteFromClipBoardAction() {
        return this.pasteFromClipBoardAction;
    }

    /**
     * Resets to page 0, releases every image through MemImages.clear, empties the thumbnails and
     * displays an empty page.
     */
    public void deleteAllImages() {
        // Alle Bilder löschen.
        this.page = 0;
        this.memImages.clear();
        // Thumbnails löschen.
        clearThumbnailList();
        displayPage("", "");
    }
    
    public LinkedList<Integer> getSelectedPageList() {
        return getSelectedThumbnailPages();
    }

    /**
     * Removes every page whose thumbnail is checked and keeps the view near the current image.
     * Example with five pages, pages 2 and 4 checked and page 4 shown: page 4 goes first, is
     * recorded as previousPage, and page drops to 3; then page 2 goes and page drops to 2, which
     * is the former page 3, now page 2 of 3.
     */
    public void deleteImagesWithFlag() {
        // Hole die Seiten, die einen gesetzten Haken haben
        LinkedList<Integer> thumbnailsWithFlag = getSelectedThumbnailPages();
        // With nothing checked, the page, the thumbnails and the actions stay as they are.
        if (thumbnailsWithFlag.isEmpty()) {
            return;
        }
        int pageIndex;
        int previousPage = 0;
        Iterator<Integer> iterator = thumbnailsWithFlag.descendingIterator();
        // Iteriere rückwärts über die Liste, d.h. beginne mit den höchsten
        // Seitenzahlen, da sich sonst die Seitennummern der folgenden Seiten durch
        // das Löschen verschieben würden.
        while (iterator.hasNext()) {
            // Hole die Seitenzahl
            pageIndex = iterator.next();
            // Entferne Bild (MemImage)
            this.memImages.removeMemImage(pageIndex - 1);
            // Entferne Bild (Thumbnail)
            removeThumbnail(pageIndex);
            // Passe die Seitennummer an
            if (pageIndex == this.page) {
                previousPage = this.page;
            }
            // Every deletion at or before the current page moves it down by one, but never below 0.
            if (this.page > 0 && pageIndex <= this.page) {
                this.page--;
            }
        }
        // Passe die Seitennummer an: Seite 0 nur ohne verbliebene Seiten
        if (getPages() == 0) {
            this.page = 0;
        } else if (this.page == 0) {
            this.page = 1;
        }
        // previousPage stays 0 unless the shown page itself was deleted; showPage passes it on to
        // setThumbnailPage.
        showPage(previousPage);
        toggleActionUI();
    }
    
    @Override
    public int getPages() {
        // Die Bildanzahl im Speicher.
        return this.memImages.getPages();
    }

    @Override
    public void print() {
    }

    /**
     * Enables single-page delete whenever a page exists and flagged delete whenever a thumbnail is
     * checked, then lets EvaArchiv update its own actions.
     */
    @Override
    protected void toggleActionUI() {
        this.deleteImageAction.setEnabled(getPages() > 0);
        this.deleteImagesWithFlagAction.setEnabled(!getSelectedThumbnailPages().isEmpty());
        EvaArchiv.toggleActionUI();
    }

    /**
     * Copies the checkbox state into the MemImages. selectedPages holds 1-based page numbers, so i
     * is incremented before each lookup; for example, [1, 3] selects the first and third MemImage
     * and clears every other one.
     */
    @Override
    protected void setSelectedPages(List<Integer> selectedPages) {
        if (this.memImages != null) {
            List<MemImage> mms = this.memImages.getMemImages();
            int i = 0;
            for (MemImage mm : mms) {
                i++;
                mm.setSelected(selectedPages.contains(i));
            }
            this.deleteImagesWithFlagAction.setEnabled(!selectedPages.isEmpty());
        }
    }

    /**
     * Updates the " page/total " label and loads the MemImage for the 1-based page. When page is 0
     * or beyond the list, getMemImage returns null and an empty MemImage is shown instead, so
     * memImage is never null afterwards.
     */
    @Override
    protected void showPage(int previousPage) {
        // Setze die Seitenzahlanzeige.
        setThumbnailPage(previousPage);
        this.imageStatusPageLabel.setText(" " + this.page + "/" + getPages() + " ");
        this.memImage = this.memImages.getMemImage(this.page - 1);
        if (this.memImage == null) {
            this.memImage = new MemImage();
            displayPage("", "");
        } else {
            displayPage("Bild im Speicher geladen", "");
        }
    }

    /**
     * Rebuilds the strip from scratch. A running full-run worker is cancelled first so that it
     * stops scaling; then one placeholder per page is added, numbered from 1 and checked according
     * to its MemImage, and a new worker fills them all. With showThumbnail off, the strip is only
     * cleared.
     */
    @Override
    protected void showThumbnails() {
        if (this.thumbnailScaleWorker != null && !this.thumbnailScaleWorker.isDone()) {
            this.thumbnailScaleWorker.cancel(true);
            this.thumbnailScaleWorker = null;
        }
        this.thumbnailListModel.clear();
        if (this.showThumbnail) {
            if (this.memImages != null) {
                int p = 0;
                for (MemImage mi : this.memImages.getMemImages()) {
                    p++;
                    this.thumbnailListModel.addElement(new Thumbnail(this.thumbnailSize, true, mi.isSelected(), p + ""));
                }
                // Erzeuge den Worker, der die Thumbnail-Images laden soll.
                this.thumbnailScaleWorker = new ThumbnailScaleWorker(0);
                Constants.SW_EXECUTOR.execute(this.thumbnailScaleWorker);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent pce) {
        String propertyName = pce.getPropertyName();
        Object newValue = pce.getNewValue();
        Object oldValue = pce.getOldValue();
        // A new image becomes the last page. Deletion is disabled while the page is added, page
        // jumps to the new count, and with thumbnails on, a placeholder is appended and a worker
        // scales just that page; toggleActionUI then enables deletion again.
        if (propertyName.equals("NEW_IMAGE") && newValue != null) {
            this.deleteImageAction.setEnabled(false);
            BufferedImage bi = toBufferedImage((Image) newValue);
            this.memImages.addMemImage(new MemImage(bi, Constants.ROTATION._0, false));
            int previousPage = this.page;
            this.page = getPages();
            if (this.showThumbnail) {
                this.thumbnailListModel.addElement(new Thumbnail(this.thumbnailSize, true, false, this.page + ""));
                SwingWorker worker = new ThumbnailScaleWorker(this.page);
                Constants.SW_EXECUTOR.execute(worker);
            }
            showPage(previousPage);
            toggleActionUI();
        } else if (propertyName.equals("NEW_THUMB") && oldValue != null) {
            Integer pageIndex = (Integer) oldValue;
            if (pageIndex <= this.thumbnailListModel.getSize()) {
                ImageIcon imageIcon = null;
                if (newValue != null) {
                    imageIcon = (ImageIcon) newValue;
                }
                Thumbnail thumbnail = this.thumbnailListModel.get(pageIndex - 1);
                thumbnail.setImageIcon(imageIcon);
                this.thumbnailListModel.set(pageIndex - 1, thumbnail);
            }
        }
    }

    /**
     * Scales page images down to thumbnailSize on Constants.SW_EXECUTOR. A page of 0 means every
     * page; any other value means only that 1-based page. The BufferedImages are gathered in the
     * constructor on the caller's thread, so the background loop reads its own list rather than
     * memImages.
     */
    private class ThumbnailScaleWorker extends SwingWorker<Void, Void> {

        private final int page;
        private final List<BufferedImage> bis;

        public ThumbnailScaleWorker(int page) {
            this.page = page;
            this.bis = new ArrayList<>((page == 0) ? getPages() : 1);
            if (page == 0) {
                // Kompletter Durchlauf.
                for (MemImage mi : ImageImportViewer.this.memImages.getMemImages()) {
                    this.bis.add(mi.getImage());
                }
            } else {
                // Ersetze das Thumbnail auf Seite page.
                this.bis.add(ImageImportViewer.this.memImages.getMemImage(page - 1).getImage());
            }
            // Every NEW_THUMB fired below goes to the viewer's propertyChange, and SwingWorker
            // delivers these notifications on the event dispatch thread.
            addPropertyChangeListener(ImageImportViewer.this);
        }

        /**
         * scaleHQ chooses Scalr's AUTOMATIC method over SPEED, and Mode.AUTOMATIC fits the image
         * into the thumbnail box while keeping its proportions. Cancellation is checked before and
         * after each costly resize, so a cancelled run fires no further icons.
         */
        @Override
        protected Void doInBackground() {
            int p = 0;
            for (BufferedImage bi : this.bis) {
                if (isCancelled()) {
                    break;
                }
                ImageIcon imageIcon = new ImageIcon(Scalr.resize(bi, (ImageImportViewer.this.scaleHQ) ? Scalr.Method.AUTOMATIC : Scalr.Method.SPEED, Scalr.Mode.AUTOMATIC, ImageImportViewer.this.thumbnailSize.width, ImageImportViewer.this.thumbnailSize.height));
                if (isCancelled()) {
                    break;
                }
                p++;
                // In a full run, p numbers the images 1, 2, 3 and so on. A single-page run reports
                // its fixed page, so a worker for page 4 sends one event with old value 4.
                firePropertyChange("NEW_THUMB", (this.page > 0) ? this.page : p, imageIcon);
            }
            return null;
        }
    }
    
    /**
     * Returns the image as a BufferedImage, drawing it into a new one if needed.
     */
    private static BufferedImage toBufferedImage(Image image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        // new ImageIcon waits until the image has loaded, so its width and height are known before
        // it is drawn into the new ARGB image.
        Image loaded = new ImageIcon(image).getImage();
        BufferedImage bi = new BufferedImage(loaded.getWidth(null), loaded.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(loaded, 0, 0, null);
        g.dispose();
        return bi;
    }

    /**
     * Looks for any flavor with the image MIME type on the system clipboard. If the clipboard is
     * currently unavailable, the IllegalStateException is logged and false is returned.
     */
    private boolean isDataFlavorIsSupported() {
        try {
            DataFlavor[] dataflavors = Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors();
            for (DataFlavor df : dataflavors) {
                if (df.isMimeTypeEqual(DataFlavor.imageFlavor)) {
                    return true;
                }
            }
            return false;
        } catch (IllegalStateException ise) {
            Constants.LOGGER.warning(ise.toString());
            return false;
        }
    }
    
    /**
     * Bound to Shift+Delete and disabled until toggleActionUI or setSelectedPages sees a checked
     * thumbnail; after a yes in the confirmation dialog it runs deleteImagesWithFlag.
     */
    protected class DeleteImagesWithFlagAction extends AbstractAction {

        public DeleteImagesWithFlagAction() {
            putValue(NAME, "Gekennzeichnete Seiten l\u00f6schen");
            putValue(SMALL_ICON, Icons.getSmallImageIcon("actions", "edit-delete"));
            putValue(LARGE_ICON_KEY, Icons.getLargeImageIcon("actions", "edit-delete"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.SHIFT_DOWN_MASK));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Einverständnis einholen.
            if (SimpleDialog.show(ImageImportViewer.this, "Best\u00e4tigung erforderlich", "M\u00f6chten Sie die gekennzeichneten Seiten l\u00f6schen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                return;
            }
            deleteImagesWithFlag();
        }
    }

    /**
     * Löscht eine Seite.
     */
    protected class DeleteImageAction extends AbstractActions.AbstractDeleteImageAction {

        public DeleteImageAction() {
        }

        /**
         * Deletes the shown page after confirmation. Deleting the last page moves the view back
         * one, so page 3 of 3 leaves page 2. Otherwise the number stays and now shows the
         * following image, so deleting page 2 of 3 shows the former page 3. Deleting the only page
         * brings page to 0, which also clears the thumbnail list.
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            // Einverständnis einholen.
            if (SimpleDialog.show(ImageImportViewer.this, "Best\u00e4tigung erforderlich", "M\u00f6chten Sie die Seite " + ImageImportViewer.this.page + " l\u00f6schen?", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, null) != JOptionPane.YES_OPTION) {
                return;
            }
            // Bild aus dem Speicher löschen.
            ImageImportViewer.this.memImages.removeMemImage(ImageImportViewer.this.page - 1);
            // Thumbnail entfernen.
            removeThumbnail(ImageImportViewer.this.page);
            int previousPage = ImageImportViewer.this.page;
            // Lade das vorhergehende Bild, falls das letzte gelöscht wurde,
            // ansonsten die Seite mit derselben Nummer.
            if (ImageImportViewer.this.page - 1 == getPages()) {
                ImageImportViewer.this.page--;
            } else if (getPages() == 0) {
                ImageImportViewer.this.page = 0;
            }
            // Leere die Thumbnails im Speicher, wenn das letzte Bild gelöscht
            // wurde.
            if (ImageImportViewer.this.page == 0) {
                clearThumbnailList();
            }
            showPage(previousPage);
            toggleActionUI();
        }
    }
    
    protected class PasteFromClipBoardAction extends AbstractActions.AbstractPasteFromClipBoardAction {

        public PasteFromClipBoardAction() {
            // Starts enabled only if the clipboard already holds an image; the flavor listener
            // keeps the state current afterwards.
            super(isDataFlavorIsSupported());
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // Sends the clipboard contents down the same ImportTransferHandler path as a drop, so
            // a pasted image also arrives as a NEW_IMAGE event.
            ImageImportViewer.this.importTransferHandler.importData(new TransferHandler.TransferSupport(ImageImportViewer.this, Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)));
        }
    }

    /**
     * Accepts image transfers only, both for drops onto the viewer and for the paste action.
     */
    private class ImportTransferHandler extends TransferHandler {

        @Override
        public boolean canImport(TransferHandler.TransferSupport support) {
            if (!support.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                return false;
            }
            // For drops, COPY is chosen whenever the source offers it, so the source keeps its
            // data; otherwise the drop action is left as it is.
            if (support.isDrop()) {
                if ((DnDConstants.ACTION_COPY & support.getSourceDropActions()) == DnDConstants.ACTION_COPY) {
                    support.setDropAction(DnDConstants.ACTION_COPY);
                }
            }
            return true;
        }

        @Override
        public boolean importData(TransferHandler.TransferSupport support) {
            // canImport is checked again here because the paste action calls importData directly
            // rather than through Swing's drop handling.
            if (!canImport(support)) {
                return false;
            }
            Transferable transferable = support.getTransferable();
            if (support.isDataFlavorSupported(DataFlavor.imageFlavor)) {
                try {
                    Image importImage = (Image) transferable.getTransferData(DataFlavor.imageFlavor);
                    if (importImage == null) {
                        return false;
                    }
                    // The image travels as a NEW_IMAGE change with a null old value; since the
                    // viewer listens to itself, propertyChange runs synchronously here and appends
                    // the page.
                    ImageImportViewer.this.firePropertyChange("NEW_IMAGE", null, importImage);
                } catch (UnsupportedFlavorException | IOException e) {
                    Constants.LOGGER.warning(e.toString());
                    return false;
                }
            } else {
                return false;
            }
            return true;
        }
    }
    
    private ImportTransferHandler importTransferHandler;
    /**
     * Holds only the latest full-run worker, so that showThumbnails can cancel it; the single-page
     * workers started for new images are not kept here.
     */
    private ThumbnailScaleWorker thumbnailScaleWorker;
    
}
