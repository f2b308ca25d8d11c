package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.net.ServerConnect;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Zwischenspeicher der Sender, die vom Server geladen werden.
 *
 */
public class SenderHashMap {

	/**
	 * Die senderHashMap enthält die Sender
	 */
	private final ConcurrentHashMap<Integer, Sender> senderHashMap = new ConcurrentHashMap<>();

	public synchronized Sender get(Integer key) {
		return senderHashMap.get(key);
	}

	/**
	 * Not synchronized. It returns the live view of the map; during a reload it keeps the
	 * previous senders until the new ones are merged in.
	 */
	public Collection<Sender> values() {
		return senderHashMap.values();
	}

	public synchronized void clear() {
		senderHashMap.clear();
	}

	/**
	 * Lädt die Sender neu vom Server.
	 *
	 * @param serverConnect die Verbindung zum Server
	 */
	synchronized public void reload(ServerConnect serverConnect) {
		// While offline or after a failed request the previous contents are kept.
		if (!Globals.serverIsOnline)
			return;

		Vector<String> fromServer = new Vector<>(100);
		if (serverConnect.sendRequest(fromServer, Constants.CLI_REQUEST.GET_ARC_SENDER, "*") != 0)
			return;

		// Collected first and merged in afterwards, so a reply with no senders leaves the map
		// empty.
		ConcurrentHashMap<Integer, Sender> loaded = new ConcurrentHashMap<>();
		for (String rawSender : fromServer) {
			if (rawSender.length() > 0) {

				Sender sender = new Sender(rawSender);
				// If the server sends the same DBIndex twice, the later sender replaces the
				// earlier one.
				loaded.put(sender.getDBIndex(), sender);
			}
		}
		senderHashMap.putAll(loaded);
		senderHashMap.keySet().retainAll(loaded.keySet());
	}
}
