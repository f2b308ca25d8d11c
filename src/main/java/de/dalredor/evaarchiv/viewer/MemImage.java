/*
 * Holds one imported page in memory: its BufferedImage, a rotation, and whether its thumbnail
 * checkbox is set. Setting the image to null, as MemImages does when it removes or clears pages,
 * flushes the old image and resets rotation and selection.
 */
package de.dalredor.evaarchiv.viewer;

import de.dalredor.evaarchiv.Constants;

import java.awt.image.BufferedImage;

public class MemImage {

    /**
     * Default-Konstruktor.
     */
    public MemImage() {
        this(null, Constants.ROTATION._0, false);
    }

    /**
     * Konstruktor.
     * 
     * @param bufferedImage Bild
     * @param rotation Rotationswert
     * @param isSelected gibt an, ob die Seite im Bildbetrachter selektiert ist
     */
    public MemImage(BufferedImage bufferedImage, Constants.ROTATION rotation, boolean isSelected) {
        setImage(bufferedImage);
        this.rotation = rotation;
        this.isSelected = isSelected;
    }
    
    public BufferedImage getImage() {
        return this.bufferedImage;
    }

    /**
     * Flushes the previous image before replacing it. The constructor calls this first and assigns
     * rotation and selection afterwards, so it keeps the values passed in.
     */
    public final void setImage(BufferedImage bufferedImage) {
        if (this.bufferedImage != null) {
            this.bufferedImage.flush();
        }
        if (bufferedImage == null) {
            this.rotation = Constants.ROTATION._0;
            this.isSelected = false;
            this.bufferedImage = null;
            return;
        }
        this.bufferedImage = bufferedImage;
    }

    public Constants.ROTATION getRotation() {
        return rotation;
    }

    public void setRotation(Constants.ROTATION rotation) {
        this.rotation = rotation;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
    
    private BufferedImage bufferedImage;
    private Constants.ROTATION rotation;
    private boolean isSelected;
}
