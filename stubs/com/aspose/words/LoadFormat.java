// Stand-in für Aspose.Words (com.aspose.words.LoadFormat), das kein Repository anbietet.
package com.aspose.words;

public final class LoadFormat
{
	public static final int MHTML = 51;

	private LoadFormat() {}
}
