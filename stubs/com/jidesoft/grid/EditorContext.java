// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import java.util.Objects;

/** Names the kind of editor/renderer a cell wants; equal by name. */
public class EditorContext {
	private final String name;
	private final Object userObject;

	public EditorContext(String name) {
		this(name, null);
	}

	public EditorContext(String name, Object userObject) {
		this.name = name;
		this.userObject = userObject;
	}

	public Object getUserObject() {
		return userObject;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof EditorContext c && Objects.equals(name, c.name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}
}
