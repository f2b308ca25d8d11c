// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// snapshot of a global subtree as returned by EVAConnector.getGlobals.
package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;

public class Globals implements Serializable {

	private static final long serialVersionUID = 1L;

	private final GlobalMap globalMap;

	public Globals(GlobalMap globalMap) {
		this.globalMap = globalMap;
	}

	public GlobalMap getGlobalMap() {
		return globalMap;
	}
}
