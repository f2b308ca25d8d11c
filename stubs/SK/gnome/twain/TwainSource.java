// Stand-in für die TWAIN-Quelle der Morena-Bibliothek (TWAIN-Scanner-SDK), die kein Repository
// anbietet: eine Test-Quelle ohne eigene Oberfläche und ohne Einzug (eine Seite je Vorgang).
package SK.gnome.twain;

public class TwainSource
{
	private final String name;

	TwainSource(String name)
	{
		this.name = name;
	}

	/** Zeigt den Quellen-Dialog; die Test-Quelle hat keinen. */
	public void setVisible(boolean visible) throws TwainException {}

	public boolean hasMoreImages() throws TwainException
	{
		return false;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
