// Stand-in für Aspose.Cells (com.aspose.cells.WorksheetCollection), das kein Repository anbietet.
package com.aspose.cells;

import java.util.Iterator;
import java.util.List;

public class WorksheetCollection implements Iterable<Worksheet>
{
	private final List<Worksheet> sheets = List.of(new Worksheet());

	@Override
	public Iterator<Worksheet> iterator()
	{
		return sheets.iterator();
	}
}
