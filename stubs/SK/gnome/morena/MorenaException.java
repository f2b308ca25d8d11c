// Stand-in für die Ausnahme der Morena-Bibliothek (TWAIN-Scanner-SDK), die kein Repository anbietet.
package SK.gnome.morena;

public class MorenaException extends Exception
{
	public MorenaException(String message)
	{
		super(message);
	}
}
