// Stand-in for the JIDE combobox library (com.jidesoft.combobox), which no registry serves; written from the program's callers.
package com.jidesoft.combobox;

import javax.swing.JComboBox;

/** Combo box of the JIDE family; plain JComboBox behaviour. */
public class ExComboBox extends JComboBox<Object> {
}
