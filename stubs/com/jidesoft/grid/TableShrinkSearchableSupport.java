// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.TableSearchable;
import com.jidesoft.swing.event.SearchableEvent;

/** While the search popup is open, the table shows only the rows that contain the search text. */
public class TableShrinkSearchableSupport {
	public TableShrinkSearchableSupport(Searchable searchable) {
		searchable.addSearchableListener(e -> {
			if (!(searchable.getComponent() instanceof NavigationSortableTable table)) {
				return;
			}
			int[] columns = searchable instanceof TableSearchable ts ? ts.getSearchColumnIndices() : null;
			String text = e.getID() == SearchableEvent.SEARCHABLE_END ? null : e.getSearchingText();
			table.setShrinkFilter(text, columns, searchable.isCaseSensitive());
		});
	}
}
