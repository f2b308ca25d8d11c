// Stand-in für EVA-Mail (evamail.EVAMail), das Mailprogramm des Herstellers, das kein Repository
// anbietet: die E-Mail-Funktion ist hier nie freigeschaltet, isAllowed() liefert false.
package evamail;

import java.awt.Frame;
import java.io.File;
import java.util.List;
import java.util.logging.Logger;

public class EVAMail
{
	public EVAMail(Frame owner, double fontScale, Object connector, String uci, Logger logger, int eio, String title,
			int patientNumber, List<?> attachments, File exportDir, String acronym, boolean flag)
	{
	}

	public boolean isAllowed()
	{
		return false;
	}

	/** Wird nur bei freigeschalteter Funktion aufgerufen; der Stand-in hat keinen Dialog. */
	public void showDialog()
	{
		throw new UnsupportedOperationException("EVA-Mail ist nicht verfügbar");
	}
}
