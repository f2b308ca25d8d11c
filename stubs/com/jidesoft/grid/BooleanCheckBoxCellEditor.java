// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/** Check-box editor for cells whose model returns {@link #CONTEXT}; one click toggles. */
public class BooleanCheckBoxCellEditor extends DefaultCellEditor {
	public static final EditorContext CONTEXT = new EditorContext("BooleanCheckBox");

	public BooleanCheckBoxCellEditor() {
		super(new JCheckBox());
		((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
	}
}
