// Stand-in für Aspose.Cells (com.aspose.cells.Worksheet), das kein Repository anbietet: ein Blatt mit einer leeren Seite.
package com.aspose.cells;

public class Worksheet
{
	int getPageCount()
	{
		return 1;
	}
}
