/*
 * Builds the panel shown for one page in a thumbnail list: a centered image label above a bar
 * holding an optional checkbox and a read-only page label. The image starts as a loading icon
 * until setImageIcon supplies the scaled picture, or a missing-image icon for null.
 * isCheckboxPosition lets a caller map a mouse point, given in the thumbnail's own coordinates,
 * onto the checkbox, whose state is read and written through getCheckBoxSelection and
 * setCheckBoxSelection. setActualPage marks the current page by changing the border of the page
 * label.
 */
package de.dalredor.evaarchiv.viewer;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.util.ConfigurationSettings;
import de.dalredor.evaarchiv.util.Icons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class Thumbnail extends JPanel {
    
    /**
     * The icons, the border and the small-icon setting are shared by all thumbnails and are fixed
     * once, when the class loads.
     */
    private static final Icon imageLoadingIcon = Icons.getImageIcon("32", "status", "image-loading");
    private static final Icon imageMissingIcon = Icons.getImageIcon("32", "status", "image-missing");
    private static final Border etchedBorder = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
    private static final boolean showSmallIcons = ConfigurationSettings.showSmallIcons(null);

    /**
     * Konstruktor
     */
    public Thumbnail(Dimension thumbnailSize, boolean showCheckBox, boolean isSelected, String text) {
        this.iconLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.iconLabel.setVerticalAlignment(SwingConstants.CENTER);
        this.iconLabel.setBorder(etchedBorder);
        // The label is two pixels larger than the thumbnail box in each direction; a 120x160
        // thumbnail size gives a 122x162 label.
        this.iconLabel.setPreferredSize(new Dimension(thumbnailSize.width + 2, thumbnailSize.height + 2));
        this.checkBox = new JCheckBox();
        this.checkBox.setSelected(isSelected);
        this.checkBox.setHorizontalAlignment(SwingConstants.CENTER);
        // Ohne kleine Icons die große Variante der Checkbox verwenden.
        if (!showSmallIcons) {
            this.checkBox.putClientProperty("JComponent.sizeVariant", "large");
        }
        this.checkBoxLocationInThumbnail = new Point();
        this.descriptionLabel = new JTextField(text);
        this.descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.descriptionLabel.setEditable(false);
        this.descriptionLabel.setBorder(Constants.LINE_BORDER_GREY_2);
        this.southPanel = new JPanel(new BorderLayout());
        this.southPanel.setBorder(etchedBorder);
        if (showCheckBox) {
            this.southPanel.add(this.checkBox, BorderLayout.WEST);
        }
        this.southPanel.add(this.descriptionLabel, BorderLayout.CENTER);
        setLayout(new BorderLayout());
        setBackground(Color.WHITE);
        setBorder(Constants.LINE_BORDER_GREY_2);
        add(this.iconLabel, BorderLayout.CENTER);
        add(this.southPanel, BorderLayout.SOUTH);
    }

    /**
     * Flushes the image of the icon shown so far before replacing it; a null argument shows the
     * shared missing-image icon.
     */
    protected void setImageIcon(ImageIcon imageIcon) {
        Icon icon = this.iconLabel.getIcon();
        if (icon != null) {
            ImageIcon oldImageIcon = (ImageIcon) icon;
            Image image = oldImageIcon.getImage();
            if (image != null) {
                image.flush();
            }
            icon = null;
        }
        if (imageIcon == null) {
            this.iconLabel.setIcon(imageMissingIcon);
        } else {
            this.iconLabel.setIcon(imageIcon);
        }
    }

    protected JTextField getDescriptionLabel() {
        return this.descriptionLabel;
    }

    protected boolean getCheckBoxSelection() {
        return this.checkBox.isSelected();
    }

    protected void setCheckBoxSelection(boolean selected) {
        this.checkBox.setSelected(selected);
    }

    /**
     * Prüft, ob die Position {@code positionInThumbnail} auf die Checkbox fällt.
     * 
     * @param positionInThumbnail Position des Mausklicks
     * 
     * @return true - Checkbox, false - keine Checkbox
     * 
     */
    protected boolean isCheckboxPosition(Point positionInThumbnail) {
        // The checkbox location is relative to southPanel, so adding southPanel's location
        // converts it to thumbnail coordinates. The Point and Dimension fields serve as reusable
        // return buffers and are allocated on the first call, when they are still null. Example:
        // southPanel at (0, 162) and the checkbox at (2, 3) with size 20x20 give a hit for x from
        // 2 to 22 and y from 165 to 185, edges included.
        this.checkBoxSize = this.checkBox.getSize(this.checkBoxSize);
        this.southPanelLocation = this.southPanel.getLocation(this.southPanelLocation);
        this.checkBoxLocation = this.checkBox.getLocation(this.checkBoxLocation);
        this.checkBoxLocationInThumbnail.x = this.southPanelLocation.x + this.checkBoxLocation.x;
        this.checkBoxLocationInThumbnail.y = this.southPanelLocation.y + this.checkBoxLocation.y;
        if (positionInThumbnail.x >= this.checkBoxLocationInThumbnail.x && positionInThumbnail.x <= this.checkBoxLocationInThumbnail.x + this.checkBoxSize.width && positionInThumbnail.y >= this.checkBoxLocationInThumbnail.y && positionInThumbnail.y <= this.checkBoxLocationInThumbnail.y + this.checkBoxSize.height) {
            return true;
        }
        return false;
    }

    /**
     * The current page's label gets a black border; every other page's label gets a grey one.
     */
    protected void setActualPage(boolean isActualPage) {
        if (isActualPage) {
            this.descriptionLabel.setBorder(Constants.LINE_BORDER_BLACK_2);
        } else {
            this.descriptionLabel.setBorder(Constants.LINE_BORDER_GREY_2);
        }
    }

    private final JLabel iconLabel = new JLabel(imageLoadingIcon);
    private final JCheckBox checkBox;
    private final JTextField descriptionLabel;
    private final JPanel southPanel;
    private Point southPanelLocation;
    private Point checkBoxLocation;
    private final Point checkBoxLocationInThumbnail;
    private Dimension checkBoxSize;
}
