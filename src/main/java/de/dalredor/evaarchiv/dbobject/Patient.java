/*
 * Holds one patient's data as public string fields, filled by position from a caret-separated
 * server record, and formats it for display. The constructor fills the fields, and the birth-date
 * getters choose between the two stored date forms. The colour getters convert the caretaker
 * colour strings, and toString builds the one-line display text. A nummer of "0", the default,
 * stands for no called-up patient. equals and hashCode use the same 21 fields, leaving out the
 * three colour strings.
 */
package de.dalredor.evaarchiv.dbobject;

import de.dalredor.EVAJavaCouplingInterface.MumpsHelper;
import de.dalredor.evaarchiv.util.Misc;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Objects;

/**
 * Ein Patient. Bekommt als String im Konstruktor die Patientenparameter<br> die abgespeichert werden
 */
public class Patient {
    /**
     * The defaults stand for an empty record; the constructor overwrites only the fields present
     * in the server string.
     */
    public String uci = "EVA";
    public String nummer = "0";
    public String name = "";
    public String vorname = "";
    public String titel = "";
    public String zusatz = "";
    public String vorsatz = "";
    public String geburtsdatum = "";
    public String geburtsdatumTTMMJJJJ = "";

    public String strasse = "";

    public String ort = "";

    public String markierung = "";

    public String schein = "";
    public String hauptkarte = "";

    public String passwort = "";

    public String betreuer = "";
    public String betreuerFarben = "";
    public String betreuer2 = "";
    public String betreuer2Farben = "";
    public String betreuer3 = "";
    public String betreuer3Farben = "";

    public String verstorbenAm = "";
    public String epaStatus = "";
    public String epaKeinUpload = "";

    /**
     * A null or empty string leaves every field at its default, which toString shows as no
     * patient.
     */
    public Patient(String on_server) {
        // ohne Daten vom Server bleiben die Vorgabewerte
        if (on_server == null || on_server.isEmpty())
            return;

        // Positions follow the server record, not the field order here: 12 is the dotted birth
        // date, and 13 to 18 come after the caretakers. split drops trailing empty parts, which
        // leaves those fields at their empty defaults; parts past index 18 are ignored.
        String[] pfs = on_server.split("\\^");

        for (int i = 0; i < pfs.length; i++) {
            String e = pfs[i];
            switch (i) {
                case 0:
                    uci = e;
                    break;
                case 1:
                    nummer = e;
                    break;
                case 2:
                    name = e;
                    break;
                case 3:
                    vorname = e;
                    break;
                case 4:
                    titel = e;
                    break;
                case 5:
                    zusatz = e;
                    break;
                case 6:
                    geburtsdatum = e;
                    break;
                case 7:
                    markierung = e;
                    break;
                case 8:
                    schein = e;
                    break;
                case 9:
                    hauptkarte = e;
                    break;
                case 10:
                    passwort = e;
                    break;

                case 11:
                    // Betreuer und ihre Farben, getrennt durch $&$&
                    String[] bts = e.split("\\$&\\$&");
                    // The caretaker part alternates name and colour string, up to three pairs;
                    // e.g. "A$&$&c1$&$&B" sets betreuer, betreuerFarben and betreuer2 and leaves
                    // the rest empty.
                    for (int j = 0; j < bts.length; j++) {
                        switch (j) {
                            case 0:
                                betreuer = bts[0];
                                break;
                            case 1:
                                betreuerFarben = bts[1];
                                break;
                            case 2:
                                betreuer2 = bts[2];
                                break;
                            case 3:
                                betreuer2Farben = bts[3];
                                break;
                            case 4:
                                betreuer3 = bts[4];
                                break;
                            case 5:
                                betreuer3Farben = bts[5];
                                break;
                        }
                    }
                    break;

                case 12:
                    geburtsdatumTTMMJJJJ = e;
                    break;
                case 13:
                    vorsatz = e;
                    break;
                case 14:
                    strasse = e;
                    break;
                case 15:
                    ort = e;
                    break;
                case 16:
                    verstorbenAm = e;
                    break;
                case 17:
                    epaStatus = e;
                    break;
                case 18:
                    epaKeinUpload = e;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Liefert das Geburtsdatum im Format TT.MM.JJJJ, falls vorhanden,
     * sonst das interne Geburtsdatum.
     *
     * @return das Geburtsdatum oder ein leerer String.
     */
    public String getGeburtsdatum() {
        // The dotted form is preferred; the final empty return is reached only when both forms are
        // empty.
        if (!geburtsdatumTTMMJJJJ.isEmpty())
            return geburtsdatumTTMMJJJJ;
        else {
            if (!geburtsdatum.isEmpty())
                return geburtsdatum;
            return "";
        }
    }

    /**
     * Liefert das Geburtsdatum des Patienten im JJJJMMTT-Format.
     *
     * @return das Geburtsdatum im JJJJMMTT-Format. Ansonsten ein leerer String.
     */
    public String getGeburtsdatumJJJJMMTT() {
        // A 10-character value is taken as TT.MM.JJJJ and reordered by position: "24.12.1980"
        // gives "1980" + "12" + "24" = "19801224". A non-empty value of any other length is
        // skipped, and geburtsdatum is used instead.
        if (geburtsdatumTTMMJJJJ.length() == 10)
            return geburtsdatumTTMMJJJJ.substring(6, 10) + geburtsdatumTTMMJJJJ.substring(3, 5) + geburtsdatumTTMMJJJJ.substring(0, 2);

        // The internal value is converted by Misc.$hToDate and formatted as yyyyMMdd.
        if (!geburtsdatum.isEmpty())
            return new SimpleDateFormat("yyyyMMdd").format(Misc.$hToDate(geburtsdatum));

        return "";
    }

    /**
     * Liefert das Geburtsdatum zur Anzeige: im Format TT.MM.JJJJ, falls vorhanden,
     * sonst das interne Geburtsdatum im deutschen Datumsformat.
     *
     * @return das Geburtsdatum oder "n.v."
     */
    public String getGebDatString() {

        // Follows the same order as getGeburtsdatum, but the internal value is formatted as a
        // German medium-style date, and "n.v." replaces the empty result.
        if (!geburtsdatumTTMMJJJJ.isEmpty())
            return geburtsdatumTTMMJJJJ;
        else if (!geburtsdatum.isEmpty())
            return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN).format(Misc.$hToDate(geburtsdatum));
        else return
                "n.v.";
    }

    /**
     * Liefert das Sterbedatum des Patienten.
     *
     * @return das Sterbedatum
     */
    public String getVerstorbenAm() {
        return verstorbenAm;
    }

    /**
     * Liefert den epaStatus des Patienten.
     *
     * @return epaStatus
     */
    public String getEpaStatus() {
        return epaStatus;
    }

    /**
     * Liefert den epaKeinUpload des Patienten.
     *
     * @return epaKeinUpload
     */
    public String getEpaKeinUpload() {
        return epaKeinUpload;
    }

    /**
     * Liefert die Betreuerfarben des ersten Betreuers.
     *
     * @return die Betreuerfarben des ersten Betreuers.
     */
    public Color[] getBetreuerFarbe() {
        // The colour string stored by the constructor is handed to MumpsHelper.getMumpsColors on
        // each call; nothing is cached.
        return MumpsHelper.getMumpsColors(betreuerFarben);
    }

    /**
     * Liefert die Betreuerfarben des zweiten Betreuers.
     *
     * @return die Betreuerfarben des zweiten Betreuers.
     */
    public Color[] getBetreuer2Farbe() {
        return MumpsHelper.getMumpsColors(betreuer2Farben);
    }

    /**
     * Liefert die Betreuerfarben des dritten Betreuers.
     *
     * @return die Betreuerfarben des dritten Betreuers.
     */
    public Color[] getBetreuer3Farbe() {
        return MumpsHelper.getMumpsColors(betreuer3Farben);
    }

    /**
     * For a patient, the text starts with an escaped marker symbol when verstorbenAm is not blank.
     * It shows "* fehlt " when both birth-date forms are empty, and it inserts " *  " instead of
     * two spaces when hauptkarte is non-empty.
     */
    @Override
    public String toString() {
        // The default nummer "0" means no patient is called up, and only uci is shown.
        if (nummer.equals("0")) {
            return "Es ist kein Patient aufgerufen (" + uci + ")";
        }
        else
            return (getVerstorbenAm().isBlank() ? "" : "\u271f ")
                        + name + ", " + vorname + "  "
                        + ((geburtsdatum.isEmpty() && geburtsdatumTTMMJJJJ.isEmpty()) ? "* fehlt " : getGebDatString())
                        + "  " + markierung
                        + "  " + uci + "  " + nummer
                        + ((hauptkarte.isEmpty()) ? "  " : " *  ") + betreuer + " " + betreuer2 + " " + betreuer3;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o == this)
            return true;

        // Requires the exact same class, so a subclass instance never equals a Patient.
        if (!o.getClass().equals(this.getClass()))
            return false;

        Patient p = (Patient) o;
        // The three colour strings are not compared, so patients that differ only in caretaker
        // colours are equal.
        return uci.equals(p.uci)
                && nummer.equals(p.nummer)
                && name.equals(p.name)
                && vorname.equals(p.vorname)
                && titel.equals(p.titel)
                && zusatz.equals(p.zusatz)
                && vorsatz.equals(p.vorsatz)
                && geburtsdatum.equals(p.geburtsdatum)
                && geburtsdatumTTMMJJJJ.equals(p.geburtsdatumTTMMJJJJ)
                && strasse.equals(p.strasse)
                && ort.equals(p.ort)
                && markierung.equals(p.markierung)
                && schein.equals(p.schein)
                && hauptkarte.equals(p.hauptkarte)
                && passwort.equals(p.passwort)
                && betreuer.equals(p.betreuer)
                && betreuer2.equals(p.betreuer2)
                && betreuer3.equals(p.betreuer3)
                && verstorbenAm.equals(p.verstorbenAm)
                && epaStatus.equals(p.epaStatus)
                && epaKeinUpload.equals(p.epaKeinUpload);
    }

    @Override
    public int hashCode() {
        // Uses exactly the 21 fields compared in equals, so equal patients always hash alike.
        return Objects.hash(uci, nummer, name, vorname, titel, zusatz, vorsatz, geburtsdatum, geburtsdatumTTMMJJJJ, markierung, strasse, ort, schein,
                hauptkarte, passwort, betreuer, betreuer2, betreuer3, verstorbenAm, epaStatus, epaKeinUpload);
    }

}
