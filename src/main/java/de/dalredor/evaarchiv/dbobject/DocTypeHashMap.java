package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.net.ServerConnect;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class DocTypeHashMap {
    /**
     * Keyed by dbIndex. Records whose index could not be parsed all share key -1, so only the last
     * one of them stays.
     */
    private final ConcurrentHashMap<Integer, DocType> docTypeHashMap = new ConcurrentHashMap<>();

    public DocType get(final Integer key) {
        return docTypeHashMap.get(key);
    }

    public Collection<DocType> values() {
        return docTypeHashMap.values();
    }

    public synchronized void clear() {
        docTypeHashMap.clear();
    }

    /**
     * When the server is offline this returns before clearing, so the previous entries stay
     * available.
     */
    public synchronized void reload(final ServerConnect serverConnect) {
        if (!Globals.serverIsOnline) {
            return;
        }
        // Clearing and refilling are synchronized against each other, but get and values are not.
        // A reader can see an empty or partial map during a reload.
        clear();
        Vector<String> fromServer = new Vector<>(20);
        serverConnect.sendRequest(fromServer, Constants.CLI_REQUEST.GET_ARC_DOCTYPE, "*");

        for (String s : fromServer) {
            // Empty response lines are skipped. A later record with the same index replaces the
            // earlier one.
            if (s.length() > 0) {
                DocType docType = new DocType(s);
                docTypeHashMap.put(docType.getDBIndex(), docType);
            }
        }
    }
}
