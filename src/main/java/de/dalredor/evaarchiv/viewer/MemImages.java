package de.dalredor.evaarchiv.viewer;

import java.util.LinkedList;
import java.util.List;

/**
 * Ordered list of in-memory pages. Indices are 0-based, so callers holding 1-based page numbers
 * subtract 1.
 */
public class MemImages {

    /**
     * Konstruktor
     */
    public MemImages() {
        this.memImages = new LinkedList<>();
    }

    /**
     * Liefert die Anzahl der im Speicher befindlichen Bilder zurück.
     * 
     * @return Anzahl im Speicher befindlichen Bilder
     * 
     */
    public int getPages() {
        return this.memImages.size();
    }

    /**
     * Fügt die {@code MemImage}-Instanz {@code memImage} an.
     * @param memImage     {@code MemImage}-Instanz
     * 
     */
    public void addMemImage(MemImage memImage) {
        this.memImages.add(memImage);
    }

    /**
     * Liefert die {@code MemImage}-Instanz an der Seitenposition {@code page} zurück.
     * 
     * @param page Seitenposition
     * @return {@code MemImage}-Instanz an der Seitenposition {@code page} bzw. {@code null}, falls {@code page}
     *         ungültig ist
     * 
     */
    public MemImage getMemImage(int page) {
        // Out-of-range indices, including -1 for page 0, return null instead of throwing.
        if (this.memImages.size() < 1) {
            return null;
        }
        if (page >= 0 && page < this.memImages.size()) {
            return this.memImages.get(page);
        }
        return null;
    }

    /**
     * Entfernt die {@code MemImage}-Instanz von der Seitenposition {@code page}.
     *
     * @param page Seitenposition
     * 
     */
    public void removeMemImage(int page) {
        // Out-of-range indices are ignored. The image is flushed and reset through setImage(null)
        // before the entry is removed.
        if (page >= 0 && page < this.memImages.size()) {
            MemImage memImage = getMemImage(page);
            if (memImage != null) {
                memImage.setImage(null);
            }
            this.memImages.remove(page);
        }
    }

    /**
     * Setzt die {@code MemImage}-Instanz an der Seitenposition {@code page}
     *
     * @param page     Seitenposition
     * @param memImage {@code MemImage}-Instanz
     * 
     */
    public void setMemImage(int page, MemImage memImage) {
        // Only replaces an existing entry; it never appends.
        if (page >= 0 && page < this.memImages.size()) {
            this.memImages.set(page, memImage);
        }
    }

    /**
     * Liefert die Liste der im Speicher befindlichen {@code MemImage}-Instanzen zurück.
     * 
     * @return Liste der im Speicher befindlichen {@code MemImage}-Instanzen
     */
    public List<MemImage> getMemImages() {
        // Returns the live list, not a copy, so changes made through it affect this instance.
        return this.memImages;
    }

    /**
     * Setzt die Liste der im Speicher befindlichen {@code MemImage}-Instanzen.
     * 
     * @param memImages Liste der im Speicher befindlichen {@code MemImage}-Instanzen
     * 
     */
    public void setMemImages(List<MemImage> memImages) {
        // The given list is adopted as is, without copying.
        this.memImages = memImages;
    }

    /**
     * Leert die Liste der im Speicher befindlichen {@code MemImage}-Instanzen.
     */
    public void clear() {
        // Each image is flushed before the list is emptied.
        for (MemImage memImage : this.memImages) {
            memImage.setImage(null);
        }
        this.memImages.clear();
    }

    private List<MemImage> memImages;
}
