// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a MUMPS command failed on the EVA server.
package de.dalredor.EVAJavaCouplingInterface.exceptions;

public class MumpsExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public MumpsExecuteException(String message) {
		super(message);
	}
}
