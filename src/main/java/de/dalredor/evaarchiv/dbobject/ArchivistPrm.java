/*
 * Parses a caret-separated parameter record into public fields: position 0 is the UCI, 1 an
 * integer, 7 a string and the other positions up to 9 booleans. Positions missing from the input
 * leave their field null, except uci, which starts as "EVA".
 */
package de.dalredor.evaarchiv.dbobject;

public class ArchivistPrm {
    public ArchivistPrm(final String fromString) {
        if (fromString == null) {
            return;
        }
        String[] fs = fromString.split("\\^");
        String s;
        for (int i = 0; i < fs.length; i++) {
            s = fs[i];
            if (i == 0) {
                uci = s;
            } else if (i == 1) {
                try {
                    // A non-numeric piece such as "abc" sets 300, but a record with no position 1
                    // at all leaves EIO null.
                    EIO = Integer.valueOf(s);
                } catch (final NumberFormatException e) {
                    EIO = 300;
                }
            } else if (i == 2) {
                // Boolean.valueOf yields true only for "true" in any case, so a "J" here reads as
                // false.
                wahl = Boolean.valueOf(s);
            } else if (i == 3) {
                logindef = Boolean.valueOf(s);
            } else if (i == 4) {
                dok = Boolean.valueOf(s);
            } else if (i == 5) {
                patwahl = Boolean.valueOf(s);
            } else if (i == 6) {
                nieohne = Boolean.valueOf(s);
            } else if (i == 7) {
                eio_dokkue = s;
            } else if (i == 8) {
                eio_fra = Boolean.valueOf(s);
            } else if (i == 9) {
                nopassfra = Boolean.valueOf(s);
            }
        }
    }

    public String uci = "EVA";
    public Integer EIO;
    public Boolean wahl;
    public Boolean logindef;
    public Boolean dok;
    public Boolean patwahl;
    public Boolean nieohne;
    public String eio_dokkue;
    public Boolean eio_fra;
    public Boolean nopassfra;
}
