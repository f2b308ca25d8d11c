// Stand-in für Aspose.Words (com.aspose.words.LoadFormat), das kein Repository anbietet; der Wert
// ist der, den table/FileTable.java als Zahl übergibt.
package com.aspose.words;

public final class LoadFormat
{
	public static final int MHTML = 51;

	private LoadFormat() {}
}
