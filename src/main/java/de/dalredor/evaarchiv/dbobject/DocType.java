package de.dalredor.evaarchiv.dbobject;

import java.util.Objects;

/**
 * Eine Dokumentart
 * (DOK<br>
 */
public final class DocType {
    /**
     * Parses one caret-separated record in the order dbIndex, name, deleted, killed, retention
     * period, read confirmation, KDL code, ePA upload. It is the inverse of toString.
     */
    public DocType(final String fromString) {
        if (fromString == null) {
            return;
        }
        String[] fs = fromString.split("\\^");
        String s;
        for (int i = 0; i < fs.length; i++) {
            s = fs[i];
            switch (i) {
                case 0:
                    try {
                        // A non-numeric index becomes -1, the same value as the default, so such
                        // records cannot be told apart by index.
                        dbIndex = Integer.valueOf(s);
                    } catch (NumberFormatException e) {
                        dbIndex = -1;
                    }
                    break;
                case 1:
                    name = s;
                    break;
                case 2:
                    // parseBoolean accepts "true" in any letter case. Every other value, including
                    // "J", gives false. toString writes true or false to match.
                    isDeleted = Boolean.parseBoolean(s);
                    break;
                case 3:
                    isKilled = Boolean.parseBoolean(s);
                    break;
                case 4:
                    try {
                        // A non-numeric retention period becomes 0.
                        retentionPeriod = Integer.parseInt(s);
                    } catch (NumberFormatException e) {
                        retentionPeriod = 0;
                    }
                    break;
                case 5:
                    hasReadConfirmation = Boolean.parseBoolean(s);
                    break;
                case 6:
                    kdlCode = s;
                    break;
                case 7:
                    isEpaUpload = Boolean.parseBoolean(s);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every other field keeps its default, e.g. the name is "" and the KDL code is "".
     */
    public DocType(final Integer dbIndex) {
        this.dbIndex = dbIndex;
    }

    /**
     * Stores the values as given, without the 30-character limit that setName applies.
     */
    public DocType(final int dbIndex,
                   final String name,
                   final boolean isDeleted,
                   final boolean isKilled,
                   final int retentionPeriod,
                   final boolean hasReadConfirmation,
                   final String kdlCode,
                   final boolean isEpaUpload) {
        this.dbIndex = dbIndex;
        this.name = name;
        this.isDeleted = isDeleted;
        this.isKilled = isKilled;
        this.retentionPeriod = retentionPeriod;
        this.hasReadConfirmation = hasReadConfirmation;
        this.kdlCode = kdlCode;
        this.isEpaUpload = isEpaUpload;
    }

    /**
     * Wichtig für Serialisierung (DocType = dbIndex)!
     */
    public Integer getDBIndex() {
        return dbIndex;
    }

    /**
     * Wichtig für Serialisierung (DocType = dbIndex)!
     */
    public void setDBIndex(final Integer dbIndex) {
        this.dbIndex = dbIndex;
    }

    /**
     * Länge 30
     *
     * @return Die Bezeichnung
     */
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        // A null or empty name is ignored and the previous name stays. Longer names are cut to 30
        // characters.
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
     * Grundsätzlich wird zwischen Löschen und Vernichten unterschieden.
     * Der Löschenzeitpunkt <u>und</u> der Vernichtungszeitpunkt werden gespeichert.
     * <p>Wird dieses Attribut auf <code>true</code> gesetzt, dann werden bei ":L" weder is_deleted noch destroy_date gesetzt.
     * <p>Wird es auf <code>false</code> gesetzt - bei Nutzung von ":L" - wird
     * is_deleted gesetzt und destroy_date bleibt <code>null</code>.
     */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Grundsätzlich wird zwischen Löschen und Vernichten unterschieden.
     * Der Löschenzeitpunkt <u>und</u> der Vernichtungszeitpunkt werden gespeichert.
     * <p>Wird dieses Attribut auf <code>true</code> gesetzt, dann werden bei ":L" weder is_deleted noch destroy_date gesetzt.
     * <p>Wird es auf <code>false</code> gesetzt - bei Nutzung von ":L" - wird
     * is_deleted gesetzt und destroy_date bleibt <code>null</code>.
     */
    public void setDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    /**
     * Grundsätzlich wird zwischen Löschen und Vernichten unterschieden.
     * Der Löschenzeitpunkt <u>und</u> der Vernichtungszeitpunkt werden gespeichert.
     * <p>Wird dieses Attribut auf <code>true</code> gesetzt, dann wird bei dem nächsten ":L" das Dok. vernichtet.
     */
    public boolean isKilled() {
        return isKilled;
    }

    /**
     * Grundsätzlich wird zwischen Löschen und Vernichten unterschieden.
     * Der Löschenzeitpunkt <u>und</u> der Vernichtungszeitpunkt werden gespeichert.
     * <p>Wird dieses Attribut auf <code>true</code> gesetzt, dann wird bei dem nächsten ":L" das Dok. vernichtet.
     */
    public void setKilled(final boolean isKilled) {
        this.isKilled = isKilled;
    }

    /**
     * Vom Server nicht gesetzt (bei GET_ARC_DOCTYPE)
     *
     * @return Die Aufbewahrungsfrist in Jahren
     */
    public int getRetentionPeriod() {
        return retentionPeriod;
    }

    /**
     * Vom Server nicht interpretiert
     *
     * @param retentionPeriod Die Aufbewahrungsfrist in Jahren
     */
    public void setRetentionPeriod(final int retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    /**
     * Vom Server nicht gesetzt (bei GET_ARC_DOCTYPE)
     *
     * @return Brauchen die Dokumente dieser Dokumentart ein Lesebestätigung?
     */

    public boolean hasReadConfirmation() {
        return hasReadConfirmation;
    }

    /**
     * Vom Server nicht interpretiert
     *
     * @param hasReadConfirmation Brauchen die Dokumente dieser Dokumentart ein Lesebestätigung?
     */
    public void setReadConfirmation(final boolean hasReadConfirmation) {
        this.hasReadConfirmation = hasReadConfirmation;
    }

    /**
     * @return Der KDL-Code, unter welchem die Dokumente dieser Dokumentart archiviert werden sollen.
     */
    public String getKdlCode() {
        return kdlCode;
    }

    /**
     * Vom Server nicht interpretiert
     *
     * @param kdlCode Der KDL-Code, unter welchem die Dokumente dieser Dokumentart archiviert werden sollen.
     */
    public void setKdlCode(final String kdlCode) {
        this.kdlCode = kdlCode;
    }

    /**
     * @return Wird diese Archivart mit dem ePA-Serverbetrieb assoziiert?
     */
    public boolean isIsEpaUpload() {
        return isEpaUpload;
    }

    /**
     * Vom Server nicht interpretiert
     *
     * @param isEpaUpload Wird diese Archivart mit dem ePA-Serverbetrieb assoziiert?
     */
    public void setIsEpaUpload(final boolean isEpaUpload) {
        this.isEpaUpload = isEpaUpload;
    }

    @Override
    public String toString() {
        // The booleans are written as "true" or "false", not "J" or "N" as in Archivist, because
        // the string constructor reads them with parseBoolean.
        return dbIndex +
                "^" +
                name +
                "^" +
                isDeleted +
                "^" +
                isKilled +
                "^" +
                retentionPeriod +
                "^" +
                hasReadConfirmation +
                "^" +
                kdlCode +
                "^" +
                isEpaUpload;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!o.getClass().equals(this.getClass())) {
            return false;
        } else {
            DocType _o = (DocType) o;
            // Compares the same eight fields that hashCode passes to Objects.hash, so both methods
            // must change together.
            return dbIndex.equals(_o.dbIndex) &&
                    name.equals(_o.name) &&
                    isDeleted == _o.isDeleted &&
                    isKilled == _o.isKilled &&
                    retentionPeriod == _o.retentionPeriod &&
                    hasReadConfirmation == _o.hasReadConfirmation &&
                    kdlCode.equals(_o.kdlCode) &&
                    isEpaUpload == _o.isEpaUpload;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbIndex, name, isDeleted, isKilled, retentionPeriod, hasReadConfirmation, kdlCode, isEpaUpload);
    }

    /* Wichtig für Serialisierung (DocType = dbIndex)! */
    private Integer dbIndex = -1;

    private String name = "";

    private boolean isDeleted = false;

    private boolean isKilled = false;

    private int retentionPeriod = 0;

    private boolean hasReadConfirmation = false;

    private String kdlCode = "";

    private boolean isEpaUpload = false;

    public static final int NAME_MAX_LEN = 30;
}
