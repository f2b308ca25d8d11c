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
     * When the server is offline or the request fails, this returns without changes, so the
     * previous entries stay available.
     */
    public synchronized void reload(final ServerConnect serverConnect) {
        if (!Globals.serverIsOnline) {
            return;
        }
        // The new entries are collected first and then merged in, so get and values keep seeing
        // the previous entries until the server response has been read.
        ConcurrentHashMap<Integer, DocType> loaded = new ConcurrentHashMap<>();
        Vector<String> fromServer = new Vector<>(20);
        if (serverConnect.sendRequest(fromServer, Constants.CLI_REQUEST.GET_ARC_DOCTYPE, "*") != 0) {
            return;
        }

        for (String s : fromServer) {
            // Empty response lines are skipped. A later record with the same index replaces the
            // earlier one.
            if (s.length() > 0) {
                DocType docType = new DocType(s);
                loaded.put(docType.getDBIndex(), docType);
            }
        }
        docTypeHashMap.putAll(loaded);
        docTypeHashMap.keySet().retainAll(loaded.keySet());
    }
}
