// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a code of an ePA metadata value set.
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

public class MappingCode {

	private final String code;
	private final String displayName;
	private final String description;
	private final boolean deprecated;

	public MappingCode(String code, String displayName, String description, boolean deprecated) {
		this.code = code;
		this.displayName = displayName;
		this.description = description;
		this.deprecated = deprecated;
	}

	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
