/*
 * Builds an archivist record (UCI, acronym, code, name, password, group, colour string and two J/N
 * flags) from a caret-separated string, or from separate values, and turns it back into that same
 * string. The string constructor and toString use the same nine positions, so a record read from
 * the server can be written back in the same layout. Setters for acronym, name and password cut
 * values to the length limits below, but neither constructor does. equals and hashCode cover all
 * nine fields.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;

import java.awt.Color;
import java.util.Objects;

/**
 * Bearbeiter und Absender
 */
public final class Archivist {
    /**
     * A null input leaves every field at its default. String.split drops trailing empty pieces, so
     * "EVA^ABC" fills only uci and acronym, and positions 2 to 8 keep their "" or false defaults.
     * Pieces past position 8 are ignored.
     */
    public Archivist(final String fromString) {
        if (fromString == null) {
            return;
        }
        // The caret is escaped because split takes a regular expression, in which an unescaped ^
        // is an anchor.
        String[] fs = fromString.split("\\^");
        for (int i = 0; i < fs.length; i++) {
            switch (i) {
                case 0:
                    uci = fs[i];
                    break;
                case 1:
                    acronym = fs[i];
                    break;
                case 2:
                    akz = fs[i];
                    break;
                case 3:
                    name = fs[i];
                    break;
                case 4:
                    password = fs[i];
                    break;
                case 5:
                    gruppe = fs[i];
                    break;
                case 6:
                    farbe = fs[i];
                    break;
                case 7:
                    // Only the exact text "J" yields true; "N", "j" or an empty piece all give
                    // false.
                    isAttendant = Objects.equals(fs[i], "J");
                    break;
                case 8:
                    isAuthor = Objects.equals(fs[i], "J");
                    break;
            }
        }
    }

    /**
     * Stores every value unchanged, with no length cut and no null check.
     */
    public Archivist(final String uci,
                     final String acronym,
                     final String akz,
                     final String name,
                     final String password,
                     final String gruppe,
                     final String farbe,
                     final boolean isAttendant,
                     final boolean isAuthor) {
        this.uci = uci;
        this.acronym = acronym;
        this.akz = akz;
        this.name = name;
        this.password = password;
        this.gruppe = gruppe;
        this.farbe = farbe;
        this.isAttendant = isAttendant;
        this.isAuthor = isAuthor;
    }

    /**
     * Pflichtfeld
     */
    public String getUCI() {
        return uci;
    }

    /**
     * Pflichtfeld
     * Primärschlüssel
     */
    public void setUCI(final String uci) {
        this.uci = uci;
    }

    /**
     * Länge 20, Pflichtfeld
     * Primärschlüssel
     */
    public String getAcronym() {
        return acronym;
    }

    /**
     * Länge 20, Pflichtfeld
     * Primärschlüssel
     */
    public void setAcronym(final String acronym) {
        String shortenedAcronym = acronym;
        // The acronym must not be null here. A 25-character acronym keeps its first 20 characters,
        // and one of 20 or fewer is stored whole.
        if (acronym.length() > ACRONYM_MAX_LEN) {
            shortenedAcronym = acronym.substring(0, ACRONYM_MAX_LEN);
        }
        this.acronym = shortenedAcronym;
    }

    public String getAKZ() {
        return akz;
    }

    public void setAKZ(final String akz) {
        this.akz = akz;
    }

    /**
     * Länge 60, Pflichtfeld
     */
    public String getName() {
        return name;
    }

    /**
     * Länge 60, Pflichtfeld
     */
    public void setName(final String name) {
        // A null or empty name is ignored and the previous name stays. A name longer than 60
        // characters is cut to its first 60.
        if (name != null) {
            if (name.length() > 0) {
                String shortenedName = name;
                if (name.length() > NAME_MAX_LEN) {
                    shortenedName = name.substring(0, NAME_MAX_LEN);
                }
                this.name = shortenedName;
            }
        }
    }

    /**
     * Länge 60
     */
    public String getPassword() {
        return password;
    }

    /**
     * Länge 60
     */
    public void setPassword(final String password) {
        // Unlike setName, an empty password is accepted; only null is ignored.
        if (password != null) {
            String shortenedPwd = password;
            if (password.length() > PASSWORD_MAX_LEN) {
                shortenedPwd = password.substring(0, PASSWORD_MAX_LEN);
            }
            this.password = shortenedPwd;
        }
    }

    /**
     * eine gültige UCI
     * @return Wenn leer, dann wird dieser DS GLOBAL angewendet
     */
    public String getGruppe() {
        return gruppe;
    }

    /**
     * eine gültige UCI; wenn leer, dann wird dieser DS GLOBAL angewendet
     */
    public void setGruppe(final String gruppe) {
        this.gruppe = gruppe;
    }

    public Color[] getFarbe() {
        // The raw colour string is kept and handed to MumpsHelper.getMumpsColors on every call, so
        // each call builds a new result.
        return MumpsHelper.getMumpsColors(farbe);
    }

    /**
     * Ob der Akt. Attendant ist
     */
    public boolean isAttendant() {
        return isAttendant;
    }

    /**
     * Ob der Akt. Attendant ist
     */
    public void setAttendant(final boolean isAttendant) {
        this.isAttendant = isAttendant;
    }

    /**
     * Ob der Akt. ein Author ist
     */
    public boolean isAuthor() {
        return isAuthor;
    }

    /**
     * Ob der Akt. Author ist
     */
    public void setAuthor(final boolean isAuthor) {
        this.isAuthor = isAuthor;
    }

    @Override
    public String toString() {
        // Writes the fields in the constructor's parse order, with the flags as J or N, so new
        // Archivist(a.toString()) reads the same values back.
        return uci +
                '^' +
                acronym +
                '^' +
                akz +
                '^' +
                name +
                '^' +
                password +
                '^' +
                gruppe +
                '^' +
                farbe +
                '^' +
                (isAttendant ? "J" : "N") +
                '^' +
                (isAuthor ? "J" : "N");
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null)
            return false;
        else if (o == this)
            return true;
        else if (!o.getClass().equals(this.getClass()))
            return false;
        else {
            Archivist _o = (Archivist) o;
            // All nine fields must match, so two records that differ only in password or colour
            // string are unequal.
            return uci.equals(_o.uci) && acronym.equals(_o.acronym) && akz.equals(_o.akz) && name.equals(_o.name) && password.equals(_o.password) && gruppe.equals(_o.gruppe) && farbe.equals(_o.farbe) && (isAttendant == _o.isAttendant) && (isAuthor == _o.isAuthor);
        }
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields as equals, so equal records get equal hashes. A null field
        // counts as 0.
        int hash = 17; // prime
        int multi = 59; // prime
        hash = hash * multi + (uci == null ? 0 : uci.hashCode());
        hash = hash * multi + (acronym == null ? 0 : acronym.hashCode());
        hash = hash * multi + (akz == null ? 0 : akz.hashCode());
        hash = hash * multi + (name == null ? 0 : name.hashCode());
        hash = hash * multi + (password == null ? 0 : password.hashCode());
        hash = hash * multi + (gruppe == null ? 0 : gruppe.hashCode());
        hash = hash * multi + (farbe == null ? 0 : farbe.hashCode());
        hash = hash * multi + (isAttendant ? 1 : 0);
        hash = hash * multi + (isAuthor ? 1 : 0);

        return hash;
    }

    /**
     * Empty defaults mean that fields the parsing constructor never reaches read as "" rather than
     * null.
     */
    private String uci = "";

    private String acronym = "";

    private String akz = "";

    private String name = "";

    private String password = "";

    /* evtl. leer */
    private String gruppe = "";

    private String farbe = "";

    private boolean isAttendant = false;

    private boolean isAuthor = false;

    /**
     * These limits are enforced only by the setters, not by the constructors.
     */
    public static final int PASSWORD_MAX_LEN = 60;

    public static final int ACRONYM_MAX_LEN = 20;

    public static final int NAME_MAX_LEN = 60;
}
