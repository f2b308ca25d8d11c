package de.dalredor.evaarchiv.dbobject;

import java.util.Objects;

/**
 * Ein Absender
 * (Satz von GET_ARC_SENDER, gespeichert mit D SET2^ARCHIV06)
 */
public final class Sender implements Cloneable {
    /**
     * Parses one caret-separated record in the order dbIndex, name, deleted, killed, as DocType
     * does. It is the inverse of toString.
     */
    public Sender(final String fromString) {
        if (fromString == null) {
            return;
        }
        String[] fs = fromString.split("\\^");
        for (int i = 0; i < fs.length; i++) {
            switch (i) {
                case 0:
                    try {
                        dbIndex = Integer.valueOf(fs[i]);
                    } catch (NumberFormatException e) {
                        dbIndex = -1;
                    }
                    break;
                case 1:
                    name = fs[i];
                    break;
                case 2:
                    isDeleted = Boolean.parseBoolean(fs[i]);
                    break;
                case 3:
                    isKilled = Boolean.parseBoolean(fs[i]);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Der Index -1 ist der Platzhalter "Ohne Absender" der Auswahllisten.
     */
    public Sender(final Integer dbIndex) {
        this.dbIndex = dbIndex;
        if (dbIndex == -1) {
            name = "Ohne Absender";
        }
    }

    public Sender(final Integer dbIndex, final String name, final boolean isDeleted, final boolean isKilled) {
        this.dbIndex = dbIndex;
        this.name = name;
        this.isDeleted = isDeleted;
        this.isKilled = isKilled;
    }

    public Integer getDBIndex() {
        return dbIndex;
    }

    /**
     * Länge 100
     *
     * @return Der Name des Absenders
     */
    public String getName() {
        return name;
    }

    /**
     * Stores the name as given. An empty name marks a new sender whose dialog was cancelled;
     * SenderDialog checks the length and the '^'.
     */
    public void setName(final String name) {
        this.name = name;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(final boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public boolean isKilled() {
        return isKilled;
    }

    public void setKilled(final boolean isKilled) {
        this.isKilled = isKilled;
    }

    @Override
    public Sender clone() {
        return new Sender(dbIndex, name, isDeleted, isKilled);
    }

    @Override
    public String toString() {
        return dbIndex + "^" + name + "^" + isDeleted + "^" + isKilled;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (o == null || !o.getClass().equals(this.getClass())) {
            return false;
        }
        Sender _o = (Sender) o;
        return Objects.equals(dbIndex, _o.dbIndex) &&
                Objects.equals(name, _o.name) &&
                isDeleted == _o.isDeleted &&
                isKilled == _o.isKilled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbIndex, name, isDeleted, isKilled);
    }

    private Integer dbIndex = -1;

    private String name = "";

    private boolean isDeleted = false;

    private boolean isKilled = false;
}
