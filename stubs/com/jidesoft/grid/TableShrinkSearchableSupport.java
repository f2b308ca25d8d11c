// Stand-in for the JIDE grid library (com.jidesoft.grid), which no registry serves; written from the program's callers.
package com.jidesoft.grid;

import com.jidesoft.swing.Searchable;
import com.jidesoft.swing.TableSearchable;
import com.jidesoft.swing.event.SearchableEvent;

import javax.swing.SwingUtilities;

/** While the search popup is open, the table shows only the rows that contain the search text. */
public class TableShrinkSearchableSupport {
	public TableShrinkSearchableSupport(Searchable searchable) {
		searchable.addSearchableListener(e -> {
			if (!(searchable.getComponent() instanceof NavigationSortableTable table)) {
				return;
			}
			if (e.getID() == SearchableEvent.SEARCHABLE_MODEL_CHANGE) {
				return; // the text stays; sorting inside the model event would corrupt the row sorter
			}
			int[] columns = searchable instanceof TableSearchable ts ? ts.getSearchColumnIndices() : null;
			if (e.getID() == SearchableEvent.SEARCHABLE_END) {
				// also fired by hidePopup inside a model event: drop the filter after it
				SwingUtilities.invokeLater(() -> table.setShrinkFilter(null, columns, searchable.isCaseSensitive()));
				return;
			}
			table.setShrinkFilter(e.getSearchingText(), columns, searchable.isCaseSensitive());
		});
	}
}
