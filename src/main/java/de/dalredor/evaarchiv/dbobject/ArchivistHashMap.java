package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.net.ServerConnect;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class ArchivistHashMap {
    /**
     * Keyed by uci + '^' + acronym, e.g. "EVA^ABC". Two archivists with the same acronym in
     * different UCIs are kept apart.
     */
    private final ConcurrentHashMap<String, Archivist> acronymHashMap = new ConcurrentHashMap<>();

    public Archivist get(final String key) {
        return acronymHashMap.get(key);
    }

    public Collection<Archivist> values() {
        return acronymHashMap.values();
    }

    public void clear() {
        acronymHashMap.clear();
    }

    /**
     * When the server is offline or the request fails, this returns without changes, so the
     * previously loaded entries stay available.
     */
    public synchronized void reload(final ServerConnect serverConnect) {
        if (!Globals.serverIsOnline) {
            return;
        }
        // The new entries are collected first and then merged in, so unsynchronized get and
        // values calls keep seeing the previous entries while a reload runs.
        ConcurrentHashMap<String, Archivist> loaded = new ConcurrentHashMap<>();
        Vector<String> fromServer = new Vector<>(10);
        if (serverConnect.sendRequest(fromServer, Constants.CLI_REQUEST.GET_ARCHIVIST_OBJECT, "*^0") != 0) {
            return;
        }

        for (String s : fromServer) {
            // Empty response lines are skipped. A later record with the same UCI and acronym
            // replaces the earlier one.
            if (s.length() > 0) {
                Archivist archivist = new Archivist(s);
                loaded.put(archivist.getUCI() + '^' + archivist.getAcronym(), archivist);
            }
        }
        acronymHashMap.putAll(loaded);
        acronymHashMap.keySet().retainAll(loaded.keySet());
    }
}
