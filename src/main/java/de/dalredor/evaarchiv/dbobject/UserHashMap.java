/*
 * Keeps the user records in a concurrent map keyed by database index, starting with a placeholder
 * entry at index 0. reload fetches every user from the server and replaces the contents in place,
 * so code holding this object sees the new set without getting a new map.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.Constants;
import de.dalredor.evaarchiv.Globals;
import de.dalredor.evaarchiv.net.ServerConnect;

import java.util.Collection;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class UserHashMap {

    // <editor-fold defaultstate="collapsed" desc="Member">
    private final ConcurrentHashMap<Integer, User> userHashMap;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Constructors">
    public UserHashMap() {
        // Grundeintrag für den NN
        this.userHashMap = new ConcurrentHashMap<Integer, User>();
        userHashMap.put(0, new User(0, "NN", "Nomen nescio", "", false, false, false));
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Get, Put, Values, Clear...">
    public User get(Integer key) {
        return userHashMap.get(key);
    }

    public Collection<User> values() {
        // Returns the map's live view, so later reloads show through it.
        return userHashMap.values();
    }

    public void clear() {
        userHashMap.clear();
    }
    // </editor-fold>

    /**
     * Lade User nach
     *
     * @param serverConnect
     */
    synchronized public void reload(ServerConnect serverConnect) {
        // While the server is offline, or when the request returns non-zero, the current entries
        // stay as they are.
        if (!Globals.serverIsOnline) {
            return;
        }

        Vector<String> fromServer = new Vector<String>(10);
        if (serverConnect.sendRequest(fromServer, 
                Constants.CLI_REQUEST.GET_ARC_USER, "*") != 0) {
            return;
        }
        ConcurrentHashMap<Integer, User> loaded = new ConcurrentHashMap<Integer, User>();
        for (String s : fromServer) {
            if (s.length() > 0) {
                User u = new User(s);
                loaded.put(u.getDBIndex(), u);
            }
        }
        /* Eintrag für den NN. */
        if (loaded.isEmpty()) {
            // An empty server answer still leaves the placeholder at index 0.
            loaded.put(0, new User(0, "NN", "Nomen nescio", "", false, false, false));
        }
        // Entries are added first and only then are keys the server did not send dropped, so the
        // map is never empty during the swap. A non-empty answer without index 0 removes the
        // placeholder.
        userHashMap.putAll(loaded);
        userHashMap.keySet().retainAll(loaded.keySet());
    }

}
