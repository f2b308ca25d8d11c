// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a patient record of the EVA server, read through the connector.
package de.dalredor.EVAJavaCouplingInterface;

import java.rmi.RemoteException;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

public class EVAPatient {

	private final String hauptkarte;

	/** Liest die Hauptkarte des Patienten: "" wenn er selbst eine ist, sonst die PNR der Hauptkarte. */
	public EVAPatient(EVAConnector connector, String uci, long pnr) throws RemoteException, MumpsExecuteException {
		if (connector == null)
			throw new RemoteException("Keine Verbindung zum EVA-Server");
		String reply = connector.executeCommand(uci, "W $$GetHauptkarte^PATIENT(" + pnr + ")");
		hauptkarte = (reply == null ? "" : reply.trim());
	}

	public boolean isHauptkarte() {
		return hauptkarte.isEmpty();
	}

	public String getHauptkarte() {
		return hauptkarte;
	}
}
