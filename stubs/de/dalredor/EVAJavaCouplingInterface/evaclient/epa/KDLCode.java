// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a code of the KDL (Klinische Dokumentenklassen-Liste).
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

public class KDLCode extends MappingCode {

	public KDLCode(String code, String displayName, String description, boolean deprecated) {
		super(code, displayName, description, deprecated);
	}
}
