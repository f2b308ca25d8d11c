// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// snapshot of a global subtree as returned by EVAConnector.getGlobals.
package de.dalredor.EVAJavaCouplingInterface;

import java.io.Serializable;

public class Globals implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String reference;
	private final GlobalMap globalMap;

	public Globals(String reference, GlobalMap globalMap) {
		this.reference = reference;
		this.globalMap = globalMap;
	}

	public String getReference() {
		return reference;
	}

	public GlobalMap getGlobalMap() {
		return globalMap;
	}
}
