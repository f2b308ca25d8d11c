// Stand-in für die TWAIN-Ausnahme der Morena-Bibliothek (TWAIN-Scanner-SDK), die kein Repository anbietet.
package SK.gnome.twain;

public class TwainException extends Exception
{
	public TwainException(String message)
	{
		super(message);
	}
}
