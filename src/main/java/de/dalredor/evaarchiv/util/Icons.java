/*
 * Looks up PNG icons under /icons/ by size, context and name, and draws a placeholder when none is
 * found. Requested sizes are scaled by the configured GUI font percentage and snapped to 16, 22,
 * 32 or 48. The same percentage also picks the Swing size variant for components in a container
 * tree. Both settings are read once when the class loads, and the window icon list is filled at
 * that time too.
 */
package de.dalredor.evaarchiv.util;

import de.dalredor.evaarchiv.Constants;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

/**
 * class for providing image-resources
 */
public class Icons {

	/**
	 * Static final, so a changed font scale only takes effect once the class is loaded again.
	 */
	private static final int fontSizeInPercent = ConfigurationSettings.guiFontScalePercent(null);

	private static final boolean showSmallIcons = ConfigurationSettings.showSmallIcons(null);

	/**
	 * The static block fills this list once, and the getter hands out this same list rather than a
	 * copy.
	 */
	private static final List<Image> iconImages = new ArrayList<>(6);
	static {
		String iconName = "evaarchiv";
		// Windows reporting a version that starts with "5.1" gets the alternate icon name.
		if (Constants.OS_NAME.toLowerCase().contains("windows")
				&& Constants.OS_VERSION.startsWith("5.1")) {
			iconName = "evaarchiv_xp";
		}
		// Every size goes through getImageIcon, so 16 and 24 are scaled. For example, "24" at 100%
		// becomes 22, then 24 again because the name contains "eva". Sizes 64 and 256 are above 32
		// and stay unchanged.
		iconImages.add(getImageIcon("16", "abasoft", iconName).getImage());
		iconImages.add(getImageIcon("24", "abasoft", iconName).getImage());
		iconImages.add(getImageIcon("32", "abasoft", iconName).getImage());
		iconImages.add(getImageIcon("48", "abasoft", iconName).getImage());
		iconImages.add(getImageIcon("64", "abasoft", iconName).getImage());
		iconImages.add(getImageIcon("256", "abasoft", iconName).getImage());
	}

	public static int getFontSizeInPercent() {
		return fontSizeInPercent;
	}

	public static List<Image> getWindowIconImages(){
		return iconImages;
	}

	public static ImageIcon getSmallImageIcon(String context, String name) {
		return getImageIcon("16", context, name);
	}

	public static ImageIcon getLargeImageIcon(String context, String name) {
		// Large icons are 22 pixels before scaling, unless small icons are configured.
		return getImageIcon(showSmallIcons ? "16" : "22", context, name);
	}

	public static ImageIcon getImageIcon(String size, String context, String name) {
		StringBuilder resource = new StringBuilder("/icons/");
		// With an empty size, the path has no size directory.
		if (!size.isEmpty()) {
			size = getScaledSize(size);
			// For these names and for the tapi context, a 22 is replaced by 24.
			if (size.equals("22") && (name.contains("abasoft") || name.contains("eva") || context.equals("tapi"))) {
				size = "24";
			}
			resource.append(size).append("x").append(size).append("/");
		}
		if (!context.isEmpty()) {
			resource.append(context).append("/");
		}
		resource.append(name).append(".png");
		URL imageURL = Misc.getURL(resource.toString());
		if (imageURL != null) {
			return new ImageIcon(imageURL);
		} else {
			// If the resource is missing, the placeholder uses the parsed size, or 16 when the
			// size is not numeric.
			int s = 16;
			try {
				s = Integer.parseInt(size);
			} catch (NumberFormatException e) {
				// do nothing
			}
			return getMissingImageIcon(s);
		}
	}

	public static String getScaledSize(String size) {
		int newSize;
		try {
			newSize = Integer.parseInt(size);
		} catch (NumberFormatException e) {
			return size;
		}
		// Sizes above 32 are returned unscaled. Non-numeric sizes were already returned unchanged
		// above.
		if (newSize > 32) {
			return size;
		}
		// Integer math that is then snapped to a bucket. For example, 16 at 125% gives 20, which
		// becomes 22; 22 at 150% gives 33, which becomes 32.
		newSize = newSize * fontSizeInPercent / 100;
		if (newSize < 20) {
			newSize = 16;
		} else if (newSize < 32) {
			newSize = 22;
		} else if (newSize < 40) {
			newSize = 32;
		} else {
			newSize = 48;
		}
		return String.valueOf(newSize);
	}

	public static int getScaledSizeInt(int size) {
		try {
			return Integer.parseInt(getScaledSize(String.valueOf(size)));
		} catch (NumberFormatException e) {
			return size;
		}
	}

	public static ImageIcon getMissingImageIcon(int size) {
		BufferedImage bi = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		// The cross is inset by 30% on each side. With size 16, o1 is 4, o2 is 12 and the stroke
		// is 2.
		int o1 = size * 30 / 100;
		int o2 = size - o1;
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, size - 1, size - 1);
		g2.setColor(Color.GRAY);
		g2.draw3DRect(0, 0, size-1, size-1, false);
		g2.setColor(Color.RED);
		g2.setStroke(new BasicStroke(size / 8f));
		g2.drawLine(o1, o1, o2, o2);
		g2.drawLine(o1, o2, o2, o1);
		g2.dispose();
		return new ImageIcon(bi);
	}

	/**
	 * Walks the tree depth-first and returns every descendant, each one listed before its own
	 * children. A null container gives an empty immutable list.
	 */
	public static List<Component> setContainerSizeVariant(Container c){
		if (c == null) {
			return Collections.emptyList();
		}
		Component[] comps = c.getComponents();
		List<Component> compList = new ArrayList<>();
		for (Component comp: comps) {
			if(comp instanceof JComponent jComponent) {
				setComponentSizeVariant(jComponent);
			}
			compList.add(comp);
			if (comp instanceof Container container){
				compList.addAll(setContainerSizeVariant(container));
			}
		}
		return compList;
	}

	/**
	 * At 125% and above, check boxes, sliders and radio buttons become large. Scroll bars have
	 * three steps: small below 125, regular below 150, large otherwise.
	 */
	public static void setComponentSizeVariant(JComponent comp){
		if (comp instanceof JCheckBox jCheckBox){
			jCheckBox.putClientProperty( "JComponent.sizeVariant", fontSizeInPercent < 125 ? "regular" : "large" );
		} else if (comp instanceof JSlider jSlider){
			jSlider.putClientProperty( "JComponent.sizeVariant", fontSizeInPercent < 125 ? "regular" : "large" );
		} else if (comp instanceof JRadioButton jRadioButton) {
			jRadioButton.putClientProperty( "JComponent.sizeVariant", fontSizeInPercent < 125 ? "regular" : "large" );
		}else if (comp instanceof JScrollBar jScrollBar) {
			if (fontSizeInPercent < 125){
				jScrollBar.putClientProperty( "JComponent.sizeVariant", "small" );
			} else if (fontSizeInPercent < 150){
				jScrollBar.putClientProperty( "JComponent.sizeVariant", "regular" );
			} else {
				jScrollBar.putClientProperty( "JComponent.sizeVariant", "large" );
			}
		}
	}
}
