// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// result of EVAConnector.doConnect, the remote service or null plus the exceptions of the attempt.
package de.dalredor.EVAJavaCouplingInterface;

import java.rmi.Remote;
import java.util.LinkedList;

public class ConnectionResult {

	final LinkedList<Exception> exceptions = new LinkedList<>();
	EVADirectInterface connection;

	public Remote getConnection() {
		return connection;
	}

	public LinkedList<Exception> getExceptions() {
		return exceptions;
	}
}
