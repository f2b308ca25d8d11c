// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.util.HashMap;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

/** Global renderers keyed by cell class and editor context. */
public class CellRendererManager {
	private static final Map<Class<?>, Map<EditorContext, TableCellRenderer>> RENDERERS = new HashMap<>();

	public static synchronized void initDefaultRenderer() {
		RENDERERS.clear();
		BooleanCheckBoxCellRenderer r = new BooleanCheckBoxCellRenderer();
		registerRenderer(Boolean.class, r, BooleanCheckBoxCellEditor.CONTEXT);
		registerRenderer(boolean.class, r, BooleanCheckBoxCellEditor.CONTEXT);
	}

	public static synchronized void registerRenderer(Class<?> clazz, TableCellRenderer renderer, EditorContext context) {
		RENDERERS.computeIfAbsent(clazz, k -> new HashMap<>()).put(context, renderer);
	}

	/** The renderer for the class (or its nearest registered superclass) and context, or null. */
	static synchronized TableCellRenderer getRenderer(Class<?> clazz, EditorContext context) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			Map<EditorContext, TableCellRenderer> m = RENDERERS.get(c);
			if (m != null && m.containsKey(context)) {
				return m.get(context);
			}
		}
		return null;
	}
}
