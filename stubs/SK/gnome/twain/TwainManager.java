// Stand-in für den TWAIN-Manager der Morena-Bibliothek (TWAIN-Scanner-SDK), die kein Repository
// anbietet: TWAIN-Treiber gibt es hier nicht, angeboten wird eine Test-Quelle (siehe MorenaImage).
package SK.gnome.twain;

public final class TwainManager
{
	private TwainManager() {}

	public static boolean isAvailable() throws TwainException
	{
		return true;
	}

	/** Jeder Aufruf liefert neue Quellen-Objekte, also einen neuen Einlesevorgang. */
	public static TwainSource[] listSources() throws TwainException
	{
		return new TwainSource[] { new TwainSource("Test-Scanner (Stand-in)") };
	}

	public static void close() {}
}
