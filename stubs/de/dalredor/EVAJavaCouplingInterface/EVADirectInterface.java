// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// the remote "EVA Direct" service of the EVA server (RMI, port 21000, name EVADIRECT). Paths are server paths.
package de.dalredor.EVAJavaCouplingInterface;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;

import com.healthmarketscience.rmiio.RemoteInputStream;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

public interface EVADirectInterface extends Remote {

	/* Dateien */
	RemoteInputStream getZipFileInputStream(String zipPath, String entryName, boolean compress, long handle) throws RemoteException;

	RemoteInputStream getFileInputStream(String path, boolean compress) throws RemoteException;

	void closeZipFile(long handle) throws RemoteException;

	ArrayList<String> getZipEntryNames(String zipPath) throws RemoteException;

	long getFileSize(String path) throws RemoteException;

	long getZipEntryCompressedSize(String zipPath, String entryName) throws RemoteException;

	long getZipEntrySize(String zipPath, String entryName) throws RemoteException;

	String getPathToEvaarcOnServer() throws RemoteException;

	String getServerHostname() throws RemoteException;

	/* Listener: name is matched by the pattern of sendCommandToListener */
	void addListener(String name, EVADirectListener listener) throws RemoteException;

	void removeListener(EVADirectListener listener) throws RemoteException;

	void sendCommandToListener(String pattern, String command) throws RemoteException;

	/* MUMPS */
	String executeCommand(String uci, String command) throws RemoteException, MumpsExecuteException;

	String getValue(String uci, String globalReference, boolean escape) throws RemoteException, MumpsExecuteException;

	Globals getGlobals(String uci, String globalName, int level, String[] subscripts) throws RemoteException, MumpsExecuteException;

	void killGlobal(String uci, String globalName, String[] subscripts) throws RemoteException, MumpsExecuteException;

	boolean existsSubnode(String uci, String globalReference) throws RemoteException, MumpsExecuteException;

	String getHorolog(String uci) throws RemoteException, MumpsExecuteException;

	Date getServerTime() throws RemoteException, MumpsExecuteException;

	String getMyEvaext(String uci, int eio) throws RemoteException, MumpsExecuteException;
}
