// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a combo box whose popup grows wider than the box to show long entries in full.
package de.dalredor.EVAJavaCouplingInterface.helpers;

import java.awt.Dimension;

import javax.swing.JComboBox;

public class ExtendedPopupComboBox<E> extends JComboBox<E> {

	private static final long serialVersionUID = 1L;

	private boolean layingOut;

	public ExtendedPopupComboBox() {
	}

	@Override
	public void doLayout() {
		try {
			layingOut = true;
			super.doLayout();
		} finally {
			layingOut = false;
		}
	}

	// The popup takes its width from getSize(): outside the layout it reports the width of the widest entry.
	@Override
	public Dimension getSize() {
		Dimension size = super.getSize();
		if (!layingOut && isShowing()) {
			Object child = getUI().getAccessibleChild(this, 0);
			if (child instanceof javax.swing.plaf.basic.ComboPopup popup) {
				int width = popup.getList().getPreferredSize().width + 4;
				if (getItemCount() > getMaximumRowCount())
					width += javax.swing.UIManager.getInt("ScrollBar.width") > 0 ? javax.swing.UIManager.getInt("ScrollBar.width") : 16;
				size.width = Math.max(size.width, width);
			}
		}
		return size;
	}
}
