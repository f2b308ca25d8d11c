// Stand-in für Aspose.Cells (com.aspose.cells.WorkbookRender), das kein Repository anbietet: Seiten aller Blätter.
package com.aspose.cells;

public class WorkbookRender
{
	private final Workbook workbook;

	public WorkbookRender(Workbook workbook, ImageOrPrintOptions options) throws Exception
	{
		this.workbook = workbook;
	}

	public int getPageCount() throws Exception
	{
		int pages = 0;
		for (Worksheet worksheet : workbook.getWorksheets())
			pages += worksheet.getPageCount();
		return pages;
	}
}
