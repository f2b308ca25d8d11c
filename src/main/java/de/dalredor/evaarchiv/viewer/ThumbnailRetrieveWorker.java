/*
 * Renders a small image of every page of an archived document in the background. Each is reported
 * as a NEW_THUMB property change whose old value is the 1-based page number and whose new value is
 * the icon. The document is copied at construction and its pages are read through a DocumentIO set
 * up for thumbnail size and quality. A page that yields no image is reported with a shared
 * missing-image icon. Cancelling stops the loop between pages and suppresses the event for a page
 * that finishes rendering after the cancel.
 */
package de.dalredor.evaarchiv.viewer;

import de.dalredor.evaarchiv.dbobject.Document;
import de.dalredor.evaarchiv.dbobject.DocumentIO;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.SwingWorker;

public class ThumbnailRetrieveWorker extends SwingWorker<Void, Void> {

    /* Konstruktor.
     * Erzeugt lokale Klassenkopie von document
     * 
     *  @param document Objekt, dessen Daten geladen werden sollen
     *
     */
    public ThumbnailRetrieveWorker(Document document, Dimension thumbnailSize, boolean highQuality) {
        // Copies the document field by field so the background thread works on its own instance;
        // page rotations are not among the constructor arguments, so they are set afterwards.
        this.localDocument = new Document(document.getDBIndex(), document.getUCI(),
                document.getPatNumber(), document.getUserDbIndex(),
                document.getDocTypeDbIndex(), document.getDocDate(),
                document.getSenderDbIndex(), document.getTimestamp(),
                document.getArchiveFile(), document.getPages(),
                document.getSha1sum(), document.getDescription(),
                document.getEntrys(), document.getAcronym(),
                document.getMedicalAttendant(), document.getReadTimestamp(),
                document.getReadAcronym(), document.getIsStigmatizing(),
                document.getIsGenomeTest(), document.getIsDiscussionNecessary(),
                document.getEpaStatus());
        
        // Seitenrotationen nachziehen
        this.localDocument.setPageRotations(document.getPageRotations());
        
        this.thumbnailSize = thumbnailSize;
        
        this.highQuality = highQuality;
    }
    
    // Default image to load in thumbnail
    private static final ImageIcon noImageLoaded = Icons.getImageIcon("32", "status" ,"image-missing");

    /**
     * The DPI uses integer division: a thumbnail height of 170 gives 850 / 170 = 5, and 96 / 5 =
     * 19 DPI.
     */
    @Override
    protected Void doInBackground() throws Exception {

        // Get DocumentIO
        DocumentIO dio = new DocumentIO(this.localDocument, this, false, true);
        
        // DPI für die Thumbnails: 96 DPI, skaliert im Verhältnis der
        // Thumbnail-Höhe zu einer Seitenhöhe von 850 Pixeln
        dio.setDPI(96/(850/this.thumbnailSize.height));
        
        // Set size to which thumbnail should be rendered
        dio.setRenderSize(thumbnailSize);
        
        dio.setHighQuality(this.highQuality);
        
        // Do thumbnail loading
        for (int page = 1; page <= localDocument.getPages() && !isCancelled(); page++) {
            BufferedImage bi = dio.getBufferedImage(page);

            if(isCancelled()) break;               
            
            if(bi != null) {
                if(!isCancelled()) {
                    // Thumbnail an den Event-Dispatch-Thread weiterleiten
                    firePropertyChange("NEW_THUMB", page, new ImageIcon(bi));
                }
                // Flushing a BufferedImage drops only its cached copies, not its pixels, so the
                // icon built from it stays displayable.
                bi.flush();
            }
            else {
                firePropertyChange("NEW_THUMB", page, noImageLoaded);
            }
            
        }

        return null;
    }
    
    private Document localDocument;
    private Dimension thumbnailSize;
    private boolean highQuality;
}
