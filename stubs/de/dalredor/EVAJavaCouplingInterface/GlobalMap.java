// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// one node of a MUMPS global: its value (null if it has none) and its subnodes by subscript.
package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class GlobalMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String value;
	private final TreeMap<String, GlobalMap> globalMap = new TreeMap<>();

	public GlobalMap(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public Map<String, GlobalMap> getGlobalMap() {
		return globalMap;
	}
}
