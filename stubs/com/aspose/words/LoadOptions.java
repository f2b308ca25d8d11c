// Stand-in für Aspose.Words (com.aspose.words.LoadOptions), das kein Repository anbietet.
package com.aspose.words;

public class LoadOptions
{
	private int loadFormat;

	public void setLoadFormat(int loadFormat) { this.loadFormat = loadFormat; }
}
