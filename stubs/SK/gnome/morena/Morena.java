// Stand-in für die Morena-Bibliothek (TWAIN-Scanner-SDK), die kein Repository anbietet: nur close().
package SK.gnome.morena;

public final class Morena
{
	private Morena() {}

	/** Gibt die Ressourcen der Schnittstelle frei; der Stand-in hält keine. */
	public static void close() throws MorenaException {}
}
