// Stand-in für Aspose.Email (com.aspose.email.SaveOptions), das kein Repository anbietet.
package com.aspose.email;

public class SaveOptions
{
	private SaveOptions() {}

	public static SaveOptions getDefaultMhtml()
	{
		return new SaveOptions();
	}
}
