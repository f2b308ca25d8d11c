// Stand-in für die Ereignisdaten des mmsc-Scanner-SDK (uk.co.mmscomputing), das kein Repository
// anbietet: Ereignistyp-Konstanten, TWAIN-Zustände, Gerät und Bild eines Einlesevorgangs.
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;

/**
 * Immutable event record, built by package code, holding the old and new state plus an optional
 * image, exception or text; getStateStr reads a fixed table, so a state outside 0 to 7 throws.
 */
public class ScannerIOMetadata
{
	public static class Type
	{
		private final String name;

		private Type(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	public static final Type ACQUIRED = new Type("ACQUIRED");
	public static final Type NEGOTIATE = new Type("NEGOTIATE");
	public static final Type STATECHANGE = new Type("STATECHANGE");
	public static final Type INFO = new Type("INFO");
	public static final Type EXCEPTION = new Type("EXCEPTION");
	public static final Type MEMORY = new Type("MEMORY");

	private static final String[] STATES = { "", "Vor der Sitzung", "Source Manager geladen", "Source Manager geöffnet",
			"Source geöffnet", "Source aktiviert", "Übertragung bereit", "Übertragung läuft" };

	private final ScannerDevice device;
	private final int lastState, state;
	private final BufferedImage image;
	private final Exception exception;
	private final String info;

	ScannerIOMetadata(ScannerDevice device, int lastState, int state, BufferedImage image, Exception exception, String info)
	{
		this.device = device;
		this.lastState = lastState;
		this.state = state;
		this.image = image;
		this.exception = exception;
		this.info = info;
	}

	public ScannerDevice getDevice() { return device; }

	public int getLastState() { return lastState; }

	public int getState() { return state; }

	public String getStateStr() { return STATES[state]; }

	/** Der Vorgang ist beendet, wenn die Source wieder geschlossen ist (Zustand 4 nach 3). */
	public boolean isFinished() { return lastState == 4 && state == 3; }

	public BufferedImage getImage() { return image; }

	public Exception getException() { return exception; }

	public String getInfo() { return info; }
}
