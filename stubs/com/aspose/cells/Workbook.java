// Stand-in für Aspose.Cells (com.aspose.cells.Workbook), das kein Repository anbietet: XLS/XLSX
// werden hier nicht gelesen; jede Arbeitsmappe hat ein Blatt mit einer leeren Seite.
package com.aspose.cells;

import java.io.InputStream;

public class Workbook
{
	private final WorksheetCollection worksheets = new WorksheetCollection();

	public Workbook(InputStream stream) throws Exception
	{
		if (stream == null)
			throw new IllegalArgumentException("stream");
	}

	public WorksheetCollection getWorksheets()
	{
		return worksheets;
	}
}
