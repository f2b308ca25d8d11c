// Stand-in for the JIDE combobox library (com.jidesoft.combobox), which no registry serves; written from the program's callers.
package com.jidesoft.combobox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The selectable date range of a DateChooserPanel; keeps copies of the calendars it gets. */
public class DefaultDateModel {
	private Calendar minDate, maxDate;
	private final List<ChangeListener> listeners = new ArrayList<>();

	public Calendar getMinDate() {
		return minDate == null ? null : (Calendar) minDate.clone();
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate == null ? null : (Calendar) minDate.clone();
		fireChanged();
	}

	public Calendar getMaxDate() {
		return maxDate == null ? null : (Calendar) maxDate.clone();
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate == null ? null : (Calendar) maxDate.clone();
		fireChanged();
	}

	void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	private void fireChanged() {
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : listeners) {
			l.stateChanged(e);
		}
	}
}
