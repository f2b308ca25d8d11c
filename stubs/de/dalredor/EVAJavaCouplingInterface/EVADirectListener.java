// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// receives messages and commands from the EVA server. The connector exports a relay of this type, which the
// service calls back over RMI.
package de.dalredor.EVAJavaCouplingInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface EVADirectListener extends Remote {

	void showMessage(String message) throws RemoteException;

	void informAboutShutdown() throws RemoteException;

	void sendCommand(String command) throws RemoteException;
}
