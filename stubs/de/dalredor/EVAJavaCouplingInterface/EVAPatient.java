// Stand-in for the maker's coupling library (EVA Java Coupling Interface), written from the program's callers:
// a patient record of the EVA server, read through the connector.
package de.dalredor.EVAJavaCouplingInterface;

import java.rmi.RemoteException;

import de.dalredor.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

public class EVAPatient {

	private final String uci;
	private final long pnr;
	private final String hauptkarte;

	/** Liest die Hauptkarte des Patienten: "" wenn er selbst eine ist, sonst die PNR der Hauptkarte. */
	public EVAPatient(EVAConnector connector, String uci, long pnr) throws RemoteException, MumpsExecuteException {
		if (connector == null)
			throw new RemoteException("Keine Verbindung zum EVA-Server");
		this.uci = uci;
		this.pnr = pnr;
		String reply = connector.executeCommand(uci, "W $$GetHauptkarte^PATIENT(" + pnr + ")");
		hauptkarte = (reply == null ? "" : reply.trim());
	}

	public String getUci() {
		return uci;
	}

	public long getPnr() {
		return pnr;
	}

	public boolean isHauptkarte() {
		return hauptkarte.isEmpty();
	}

	public String getHauptkarte() {
		return hauptkarte;
	}
}
