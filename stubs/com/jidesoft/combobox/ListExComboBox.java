// Stand-in for the JIDE combobox library (com.jidesoft.combobox), which no registry serves; written from the program's callers.
package com.jidesoft.combobox;

/** Combo box with a list popup; the popup switches are kept as properties. */
public class ListExComboBox extends ExComboBox {
	private boolean popupVolatile;
	private int popupCancelBehavior;

	public void setPopupVolatile(boolean popupVolatile) {
		this.popupVolatile = popupVolatile;
	}

	public void setPopupCancelBehavior(int popupCancelBehavior) {
		this.popupCancelBehavior = popupCancelBehavior;
	}
}
