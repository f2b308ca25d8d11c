/*
 * Holds one user record and converts it to and from a caret-separated line of seven fields: index,
 * identifier, name, password, admin flag, deleted flag and killed flag. The String constructor
 * reads that line field by field, and toString writes the fields in the same order. A line from
 * toString therefore reads back into an equal User, as long as no field contains a caret. The
 * setters for identifier, name and password cut values to the length limits at the end of the
 * class, and equals and hashCode both use all seven fields.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.evaarchiv.util.Misc;

/**
 * User
 */
public final class User {

    // <editor-fold defaultstate="collapsed" desc="Member">
    private Integer dbIndex = -1;
    private String identifier = "";
    private String name = "";
    private String password = "";
    private boolean isAdmin = false;
    private boolean isDeleted = false;
    private boolean isKilled = false;
    // </editor-fold>

    public User(String fromString) {
        // A null line leaves every field at its default, so the index stays -1, the value that
        // marks an index never set or not parsable.
        if (fromString == null) return;

        // The caret is escaped because split takes a regular expression. Missing trailing fields
        // keep their defaults, and fields after the seventh are ignored. For example "7^ABC^Anna"
        // gives index 7, identifier ABC, name Anna, an empty password and all flags false.
        String[] fs = fromString.split("\\^");
        for (int i = 0; i < fs.length; i++) {
            String s = fs[i];
            if (i == 0) {
                try {
                    dbIndex = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    // A non-numeric first field such as "x" falls back to -1 instead of failing
                    // the whole line.
                    dbIndex = -1;
                }
            }
            if (i == 1) identifier = s;
            if (i == 2) name = s;
            if (i == 3) password = s;
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // text, including "1", reads as false.
            if (i == 4) isAdmin = Boolean.parseBoolean(s);
            if (i == 5) isDeleted = Boolean.parseBoolean(s);
            if (i == 6) isKilled = Boolean.parseBoolean(s);
        }
    }

    /**
     * Only the index is set here; the strings stay empty and the flags stay false.
     */
    public User(Integer dbIndex) {
        this.dbIndex = dbIndex;
    }

    public User(Integer dbIndex, String identifier, String name, String password,
                boolean isAdmin, boolean isDeleted, boolean isKilled) {
        this.dbIndex = dbIndex;
        this.identifier = identifier;
        this.name = name;
        this.password = password;
        this.isAdmin = isAdmin;
        this.isDeleted = isDeleted;
        this.isKilled = isKilled;
    }

    public Integer getDBIndex() {
        return dbIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        // Upper-casing and conversion run before the cut, so the 10-character limit applies to the
        // converted text.
        identifier = Misc.convertUmlaute(identifier.toUpperCase());
        if (identifier.length() > ID_MAX_LEN) {
            identifier = identifier.substring(0, ID_MAX_LEN);
        }
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // A null or empty name is ignored and the current name is kept; a 35-character name keeps
        // its first 30 characters.
        if (name != null && name.length() > 0) {
            if (name.length() > NAME_MAX_LEN) {
                name = name.substring(0, NAME_MAX_LEN);
            }
            this.name = name;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Unlike setName, this accepts an empty password; only null is ignored.
        if (password != null) {
            if (password.length() > PASSWORD_MAX_LEN) {
                password = password.substring(0, PASSWORD_MAX_LEN);
            }
            this.password = password;
        }
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isKilled() {
        return isKilled;
    }

    public void setKilled(boolean isKilled) {
        this.isKilled = isKilled;
    }

    @Override
    public String toString() {
        return this.dbIndex + "^" + this.identifier + "^" + this.name + "^"
                + this.password + "^" + this.isAdmin + "^" + this.isDeleted + "^"
                + this.isKilled;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }

        if (!o.getClass().equals(getClass())) {
            return false;
        }
        User u = (User) o;
        return dbIndex.equals(u.dbIndex)
                && identifier.equals(u.identifier)
                && name.equals(u.name) 
                && password.equals(u.password)
                && isAdmin == u.isAdmin 
                && isDeleted == u.isDeleted 
                && isKilled == u.isKilled;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        final int multi = 59;
        // Each field is folded in with the multiplier 59, in the same set of fields that equals
        // compares, so equal users get equal hashes. Int overflow simply wraps, and dbIndex is
        // unboxed here.
        hash = hash * multi + this.dbIndex;
        hash = hash * multi + (this.identifier == null ? 0 : this.identifier.hashCode());
        hash = hash * multi + (this.name == null ? 0 : this.name.hashCode());
        hash = hash * multi + (this.password == null ? 0 : this.password.hashCode());
        hash = hash * multi + (this.isAdmin ? 1 : 0);
        hash = hash * multi + (this.isDeleted ? 1 : 0);
        hash = hash * multi + (this.isKilled ? 1 : 0);

        return hash;
    }

    public static final int ID_MAX_LEN = 10;
    public static final int NAME_MAX_LEN = 30;
    public static final int PASSWORD_MAX_LEN = 20;

}
