package de.dalredor.evaarchiv.util;

/**
 * Bezeichner einer Tabellenspalte (für ColumnIdentifierTableModel), gleich bei gleichem
 * Spaltennamen.
 */
public class ColumnIdentifier {

	public ColumnIdentifier(String columnName) {
		this.columnName = columnName;
	}

	/**
	 * @return Der Spaltenname
	 */
	@Override
	public String toString() {
		return columnName;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColumnIdentifier && columnName.equals(((ColumnIdentifier) o).columnName);
	}

	@Override
	public int hashCode() {
		return columnName.hashCode();
	}

	private final String columnName;
}
