// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.CellEditor;

/** Global editor factories keyed by cell class and editor context. */
public class CellEditorManager {
	private static final Map<Class<?>, Map<EditorContext, CellEditorFactory>> FACTORIES = new HashMap<>();

	public static synchronized void initDefaultEditor() {
		FACTORIES.clear();
		registerEditor(Boolean.class, BooleanCheckBoxCellEditor::new, BooleanCheckBoxCellEditor.CONTEXT);
		registerEditor(boolean.class, BooleanCheckBoxCellEditor::new, BooleanCheckBoxCellEditor.CONTEXT);
	}

	public static synchronized void registerEditor(Class<?> clazz, CellEditorFactory factory, EditorContext context) {
		FACTORIES.computeIfAbsent(clazz, k -> new HashMap<>()).put(context, factory);
	}

	/** A new editor for the class (or its nearest registered superclass) and context, or null. */
	static CellEditor getEditor(Class<?> clazz, EditorContext context) {
		CellEditorFactory f = null;
		synchronized (CellEditorManager.class) {
			for (Class<?> c = clazz; c != null && f == null; c = c.getSuperclass()) {
				Map<EditorContext, CellEditorFactory> m = FACTORIES.get(c);
				f = m == null ? null : m.get(context);
			}
		}
		return f == null ? null : f.create();
	}
}
