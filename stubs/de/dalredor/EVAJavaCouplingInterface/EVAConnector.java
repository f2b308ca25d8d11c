// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// the client's connection to the "EVA Direct" RMI service of the EVA server. Every call is handed on to the
// remote EVADirectInterface; commands for the listeners arrive through an exported relay.
package de.dalredor.EVAJavaCouplingInterface;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

public class EVAConnector {

	public static final int PORT = 21000;
	public static final String BIND_NAME = "EVADIRECT";

	private final Logger logger;
	private final List<EVADirectListener> listeners = new CopyOnWriteArrayList<>();
	private volatile EVADirectInterface evaDirect;
	private String host;
	private String name = "";
	private Relay relay;

	public EVAConnector(Logger logger) {
		this.logger = (logger != null ? logger : Logger.getLogger(EVAConnector.class.getName()));
	}

	/** Verbindet sich mit dem RMI-Dienst rmi://host:port/bindName; Fehler stehen im Ergebnis. */
	public static ConnectionResult doConnect(String host, int port, String bindName) {
		ConnectionResult result = new ConnectionResult();
		try {
			result.connection = (EVADirectInterface) LocateRegistry.getRegistry(host, port).lookup(bindName);
		} catch (Exception ex) {
			result.exceptions.add(ex);
		}
		return result;
	}

	public void connect(String serverIP) throws RemoteException {
		ConnectionResult result = doConnect(serverIP, PORT, BIND_NAME);
		if (result.connection == null)
			throw new RemoteException("Keine Verbindung zu rmi://" + serverIP + ":" + PORT + "/" + BIND_NAME, result.exceptions.getFirst());
		host = serverIP;
		evaDirect = result.connection;
		logger.config("Verbunden mit rmi://" + serverIP + ":" + PORT + "/" + BIND_NAME);
	}

	public synchronized void register(String listenerName) throws RemoteException {
		name = listenerName;
		if (relay != null)
			direct().addListener(name, relay);
	}

	public synchronized void addListener(EVADirectListener listener) throws RemoteException {
		if (!listeners.contains(listener))
			listeners.add(listener);
		if (relay == null) {
			// Callbacks come back on the address over which this host reaches the server.
			if (System.getProperty("java.rmi.server.hostname") == null)
				System.setProperty("java.rmi.server.hostname", localAddressTowards(host));
			Relay r = new Relay();
			UnicastRemoteObject.exportObject(r, 0);
			relay = r;
		}
		direct().addListener(name, relay);
	}

	public synchronized void removeListener(EVADirectListener listener) throws RemoteException {
		listeners.remove(listener);
		if (listeners.isEmpty())
			dropRelay();
	}

	public synchronized void disconnect() throws RemoteException {
		listeners.clear();
		try {
			dropRelay();
		} finally {
			evaDirect = null;
		}
	}

	public EVADirectInterface getEVADirect() {
		return evaDirect;
	}

	public String getServerHostname() {
		try {
			return direct().getServerHostname();
		} catch (RemoteException ex) {
			return host;
		}
	}

	public String getPathToEvaarcOnServer() throws RemoteException {
		return direct().getPathToEvaarcOnServer();
	}

	public String executeCommand(String uci, String mumpsCommand) throws RemoteException, MumpsExecuteException {
		return direct().executeCommand(uci, mumpsCommand);
	}

	public String getValue(String uci, String globalReference, boolean escape) throws RemoteException, MumpsExecuteException {
		return direct().getValue(uci, globalReference, escape);
	}

	public Globals getGlobals(String uci, String globalName, int level, String[] subscripts) throws RemoteException, MumpsExecuteException {
		return direct().getGlobals(uci, globalName, level, subscripts);
	}

	public void killGlobal(String uci, String globalName, String[] subscripts) throws RemoteException, MumpsExecuteException {
		direct().killGlobal(uci, globalName, subscripts);
	}

	public boolean existsSubnode(String uci, String globalReference) throws RemoteException, MumpsExecuteException {
		return direct().existsSubnode(uci, globalReference);
	}

	public String getHorolog(String uci) throws RemoteException, MumpsExecuteException {
		return direct().getHorolog(uci);
	}

	public Date getServerTime() throws RemoteException, MumpsExecuteException {
		return direct().getServerTime();
	}

	public String getMyEvaext(String uci, int eio) throws RemoteException, MumpsExecuteException {
		return direct().getMyEvaext(uci, eio);
	}

	public void sendCommandToListener(String pattern, String command) throws RemoteException {
		direct().sendCommandToListener(pattern, command);
	}

	private EVADirectInterface direct() throws RemoteException {
		EVADirectInterface d = evaDirect;
		if (d == null)
			throw new RemoteException("Keine Verbindung zum EVA-Direct-Dienst");
		return d;
	}

	private void dropRelay() throws RemoteException {
		if (relay == null)
			return;
		Relay r = relay;
		relay = null;
		try {
			if (evaDirect != null)
				evaDirect.removeListener(r);
		} catch (NoSuchObjectException | ConnectException ex) {
			// Server neu gestartet oder nicht erreichbar: er kennt den Listener nicht mehr
		} finally {
			try {
				UnicastRemoteObject.unexportObject(r, true);
			} catch (NoSuchObjectException ex) {
				// schon abgemeldet
			}
		}
	}

	private static String localAddressTowards(String host) {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.connect(InetAddress.getByName(host), PORT);
			InetAddress local = socket.getLocalAddress();
			if (local != null && !local.isAnyLocalAddress())
				return local.getHostAddress();
		} catch (Exception ex) {
			// Standard der RMI-Laufzeit
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	/** Remote object through which the service delivers to this connector's listeners. */
	private class Relay implements EVADirectListener {

		@Override
		public void showMessage(String message) {
			listeners.forEach(l -> deliver(l, () -> l.showMessage(message)));
		}

		@Override
		public void informAboutShutdown() {
			listeners.forEach(l -> deliver(l, l::informAboutShutdown));
		}

		@Override
		public void sendCommand(String command) {
			listeners.forEach(l -> deliver(l, () -> l.sendCommand(command)));
		}

		private void deliver(EVADirectListener l, Call call) {
			try {
				call.run();
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Listener-Aufruf fehlgeschlagen", ex);
			}
		}
	}

	private interface Call {
		void run() throws Exception;
	}
}
