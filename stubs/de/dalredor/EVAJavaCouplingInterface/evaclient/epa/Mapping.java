// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// the ePA metadata tables (here the KDL codes), loaded from the EVA server.
package de.dalredor.EVAJavaCouplingInterface.evaclient.epa;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import de.dalredor.EVAJavaCouplingInterface.EVAConnector;

public final class Mapping {

	private static volatile Map<String, KDLCode> kdlCodes = Collections.emptyMap();

	private Mapping() {
	}

	/**
	 * Lädt die KDL-Codes; Antwort des Servers: je Code "code$&anzeigename$&beschreibung$&veraltet(0/1)", die Codes
	 * durch $C(30) getrennt. false, wenn keine Verbindung besteht oder der Server den Befehl nicht ausführt.
	 */
	public static boolean initialize(EVAConnector connector, String uci) {
		if (connector == null || connector.getEVADirect() == null)
			return false;
		try {
			String reply = connector.executeCommand(uci, "W $$GetKDLCodes^EPA3Util");
			Map<String, KDLCode> codes = new LinkedHashMap<>();
			for (String line : (reply == null ? "" : reply).split("\u001E")) {
				String[] f = line.split("\\$&", -1);
				if (f.length >= 2 && !f[0].isBlank())
					codes.put(f[0], new KDLCode(f[0], f[1], f.length > 2 ? f[2] : "", f.length > 3 && "1".equals(f[3])));
			}
			kdlCodes = codes;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public static Collection<KDLCode> getKDLCodes() {
		return kdlCodes.values();
	}

	public static KDLCode getKDLCode(String code) {
		return code == null ? null : kdlCodes.get(code);
	}
}
