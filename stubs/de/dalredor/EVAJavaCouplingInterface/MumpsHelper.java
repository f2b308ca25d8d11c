// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// helpers for text exchanged with MUMPS.
package de.dalredor.EVAJavaCouplingInterface;

import java.awt.Color;

public final class MumpsHelper {

	// EVA keeps text in the German 7-bit set: the umlauts stand for the bracket characters of ASCII.
	private static final String EVA = "ÄÖÜäöüß";
	private static final String JAVA = "[\\]{|}~";

	private MumpsHelper() {
	}

	/** Doppelt die Anführungszeichen, damit der Text in ein MUMPS-Stringliteral passt. */
	public static String escapeQuotationMarks(String text) {
		return text == null ? "" : text.replace("\"", "\"\"");
	}

	/** Wandelt einen von EVA gespeicherten Text (z.B. "C:ÖevaextÖx") in Java-Text ("C:\evaext\x"). */
	public static String stringEVA2Java(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			int i = EVA.indexOf(c);
			sb.append(i < 0 ? c : JAVA.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Farbangabe "Vordergrund,Hintergrund" (je z.B. "#RRGGBB", "0xRRGGBB" oder RGB als Dezimalzahl; auch mit ";"
	 * oder "/" getrennt) in {Vordergrund, Hintergrund}; null, wenn keine zwei Farben angegeben sind.
	 */
	public static Color[] getMumpsColors(String spec) {
		if (spec == null || spec.isBlank())
			return null;
		String[] parts = spec.trim().split("\\s*[,;/]\\s*");
		if (parts.length != 2)
			return null;
		try {
			return new Color[] { Color.decode(parts[0]), Color.decode(parts[1]) };
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
