// Stand-in for the JIDE combobox library (com.jidesoft.combobox), which no registry serves; written from the program's callers.
package com.jidesoft.combobox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Month calendar. A click on a day (or "Heute") selects it and tells the item listeners; days
 * outside the date model's min/max range cannot be chosen. Selected dates are days at 00:00.
 * Keys: arrows move the selection, Page up/down the month, Enter chooses the selected day.
 */
public class DateChooserPanel extends JPanel implements ItemSelectable {
	/**
	 * This stub always takes weekday names, month names and week numbers from the German locale,
	 * unlike JIDE's panel, which follows the component's locale.
	 */
	private static final Locale LOCALE = Locale.GERMANY;
	private final DefaultDateModel dateModel = new DefaultDateModel();
	private final JPanel titlePanel = new JPanel(new BorderLayout());
	private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
	private final SpinnerNumberModel yearModel = new SpinnerNumberModel(2000, 1, 9999, 1);
	private final JButton prevButton = navButton("\u2039", -1), nextButton = navButton("\u203A", 1);
	private final JButton[] dayButtons = new JButton[42];
	private final JLabel[] weekLabels = new JLabel[6];
	private final JButton todayButton = new JButton("Heute"), noneButton = new JButton("Keine");
	/** First day of the shown month. */
	private final Calendar shown = dayStart(new Date());
	private Calendar selected;
	private boolean updating;

	public DateChooserPanel(boolean showWeekNumbers, boolean showNoneButton, boolean showTodayButton) {
		super(new BorderLayout(0, 4));
		shown.set(Calendar.DAY_OF_MONTH, 1);
		JSpinner yearSpinner = new JSpinner(yearModel);
		yearSpinner.setEditor(new JSpinner.NumberEditor(yearSpinner, "#"));
		yearModel.addChangeListener(e -> {
			if (!updating) {
				shown.set(Calendar.YEAR, (Integer) yearModel.getValue());
				refresh();
			}
		});
		JPanel center = new JPanel(new BorderLayout(4, 0));
		center.setOpaque(false);
		center.add(monthLabel, BorderLayout.CENTER);
		center.add(yearSpinner, BorderLayout.EAST);
		titlePanel.add(prevButton, BorderLayout.WEST);
		titlePanel.add(center, BorderLayout.CENTER);
		titlePanel.add(nextButton, BorderLayout.EAST);
		titlePanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		JPanel days = new JPanel(new GridLayout(7, showWeekNumbers ? 8 : 7, 1, 1));
		days.setOpaque(false);
		if (showWeekNumbers) {
			days.add(new JLabel("KW", SwingConstants.CENTER));
		}
		String[] names = DateFormatSymbols.getInstance(LOCALE).getShortWeekdays();
		for (int i = 0; i < 7; i++) {
			days.add(new JLabel(names[(Calendar.MONDAY + i - 1) % 7 + 1].replace(".", ""), SwingConstants.CENTER));
		}
		for (int i = 0; i < 42; i++) {
			if (showWeekNumbers && i % 7 == 0) {
				weekLabels[i / 7] = new JLabel("", SwingConstants.CENTER);
				weekLabels[i / 7].setForeground(Color.GRAY);
				days.add(weekLabels[i / 7]);
			}
			JButton b = new JButton();
			b.setMargin(new java.awt.Insets(1, 2, 1, 2));
			b.setFocusable(false);
			b.addActionListener(e -> choose(dayStart((Date) b.getClientProperty("date"))));
			dayButtons[i] = b;
			days.add(b);
		}
		JPanel buttons = new JPanel();
		buttons.setOpaque(false);
		todayButton.addActionListener(e -> choose(dayStart(new Date())));
		noneButton.addActionListener(e -> choose(null));
		todayButton.setVisible(showTodayButton);
		noneButton.setVisible(showNoneButton);
		buttons.add(todayButton);
		buttons.add(noneButton);
		add(titlePanel, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		setFocusable(true);
		key("LEFT", Calendar.DAY_OF_MONTH, -1);
		key("RIGHT", Calendar.DAY_OF_MONTH, 1);
		key("UP", Calendar.DAY_OF_MONTH, -7);
		key("DOWN", Calendar.DAY_OF_MONTH, 7);
		key("PAGE_UP", Calendar.MONTH, -1);
		key("PAGE_DOWN", Calendar.MONTH, 1);
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ENTER"), "choose");
		getActionMap().put("choose", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choose(selected != null ? (Calendar) selected.clone() : clamp(dayStart(new Date())));
			}
		});
		dateModel.addChangeListener(e -> refresh());
		refresh();
	}

	private JButton navButton(String text, int months) {
		JButton b = new JButton(text);
		b.setFocusable(false);
		b.addActionListener(e -> {
			shown.add(Calendar.MONTH, months);
			refresh();
		});
		return b;
	}

	private void key(String stroke, int field, int amount) {
		getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(stroke), stroke);
		getActionMap().put(stroke, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Calendar c = selected != null ? (Calendar) selected.clone() : dayStart(new Date());
				c.add(field, amount);
				setSelected(clamp(c));
			}
		});
	}

	private static Calendar dayStart(Date date) {
		Calendar c = Calendar.getInstance(LOCALE);
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	private Calendar bound(Calendar c) {
		return c == null ? null : dayStart(c.getTime());
	}

	/** The day moved into the date model's range. */
	private Calendar clamp(Calendar day) {
		Calendar min = bound(dateModel.getMinDate()), max = bound(dateModel.getMaxDate());
		if (min != null && day.before(min)) {
			return min;
		}
		return max != null && day.after(max) ? max : day;
	}

	private void setSelected(Calendar day) {
		selected = day;
		if (day != null) {
			shown.setTime(day.getTime());
			shown.set(Calendar.DAY_OF_MONTH, 1);
		}
		refresh();
	}

	private void choose(Calendar day) {
		Date old = getSelectedDate();
		setSelected(day == null ? null : clamp(day));
		Date now = getSelectedDate();
		ItemEvent e = now != null ? new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, now, ItemEvent.SELECTED)
			: new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, old, ItemEvent.DESELECTED);
		for (ItemListener l : listenerList.getListeners(ItemListener.class)) {
			l.itemStateChanged(e);
		}
	}

	private void refresh() {
		Calendar min = bound(dateModel.getMinDate()), max = bound(dateModel.getMaxDate());
		Calendar firstAllowed = min == null ? null : (Calendar) min.clone(), lastAllowed = max == null ? null : (Calendar) max.clone();
		if (firstAllowed != null) {
			firstAllowed.set(Calendar.DAY_OF_MONTH, 1);
			if (shown.before(firstAllowed)) {
				shown.setTime(firstAllowed.getTime());
			}
		}
		if (lastAllowed != null) {
			lastAllowed.set(Calendar.DAY_OF_MONTH, 1);
			if (shown.after(lastAllowed)) {
				shown.setTime(lastAllowed.getTime());
			}
		}
		prevButton.setEnabled(firstAllowed == null || shown.after(firstAllowed));
		nextButton.setEnabled(lastAllowed == null || shown.before(lastAllowed));
		updating = true;
		yearModel.setMinimum(min == null ? 1 : min.get(Calendar.YEAR));
		yearModel.setMaximum(max == null ? 9999 : max.get(Calendar.YEAR));
		yearModel.setValue(shown.get(Calendar.YEAR));
		updating = false;
		monthLabel.setText(DateFormatSymbols.getInstance(LOCALE).getMonths()[shown.get(Calendar.MONTH)]);
		Calendar today = dayStart(new Date());
		todayButton.setEnabled(clamp(today).equals(today));
		Calendar c = (Calendar) shown.clone();
		c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7));
		for (int i = 0; i < 42; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
			if (i % 7 == 0 && weekLabels[i / 7] != null) {
				Calendar thursday = (Calendar) c.clone();
				thursday.add(Calendar.DAY_OF_MONTH, 3);
				boolean rowInMonth = c.get(Calendar.MONTH) == shown.get(Calendar.MONTH) || i == 0;
				weekLabels[i / 7].setText(rowInMonth ? String.valueOf(thursday.get(Calendar.WEEK_OF_YEAR)) : "");
			}
			JButton b = dayButtons[i];
			boolean inMonth = c.get(Calendar.MONTH) == shown.get(Calendar.MONTH);
			b.setVisible(inMonth);
			b.setText(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
			b.putClientProperty("date", c.getTime());
			b.setEnabled(inMonth && clamp((Calendar) c.clone()).equals(c));
			boolean isSelected = c.equals(selected);
			b.setFont(b.getFont().deriveFont(isSelected ? Font.BOLD : Font.PLAIN));
			b.setForeground(c.equals(today) ? Color.BLUE : null);
			b.setContentAreaFilled(isSelected);
			b.setBorderPainted(isSelected);
		}
	}

	public DefaultDateModel getDateModel() {
		return dateModel;
	}

	/** The month/year bar above the days. */
	public JComponent getTitlePanel() {
		return titlePanel;
	}

	public void setShowTodayButton(boolean show) {
		todayButton.setVisible(show);
	}

	/** Shows the month of the date and marks its day (moved into the allowed range); tells no listener. */
	public void setSelectedDate(Date date) {
		setSelected(date == null ? null : clamp(dayStart(date)));
	}

	/** The selected day at 00:00 within the allowed range, or null. */
	public Date getSelectedDate() {
		return selected == null ? null : clamp((Calendar) selected.clone()).getTime();
	}

	@Override
	public Object[] getSelectedObjects() {
		Date d = getSelectedDate();
		return d == null ? null : new Object[] { d };
	}

	@Override
	public void addItemListener(ItemListener l) {
		listenerList.add(ItemListener.class, l);
	}

	@Override
	public void removeItemListener(ItemListener l) {
		listenerList.remove(ItemListener.class, l);
	}
}
