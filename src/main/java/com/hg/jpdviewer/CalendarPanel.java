/*
 * Shows one month of days as a grid of buttons and lets the user step between months and pick a
 * day. The selected date lives in cal. The month buttons and the day buttons change cal, and fill
 * then rebuilds the grid from it. Only a day pick reports the date to the single registered
 * listener.
 */
package com.hg.jpdviewer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A month of days to pick a date from, with buttons for the month before and after. Picking a day
 * sets the date and tells the action listeners, with the date as "yyyy-MM-dd" for command.
 */
public class CalendarPanel extends JPanel implements ActionListener {
	private Calendar cal = Calendar.getInstance();
	private JLabel month = new JLabel("", SwingConstants.CENTER);
	/**
	 * The first row holds the seven weekday names. The rows below hold up to six leading blanks
	 * and up to 31 days, which is at most 44 cells, so they fit in the 49 cells.
	 */
	private JPanel days = new JPanel(new GridLayout(7, 7));
	/**
	 * Only one listener is kept, so a later addActionListener replaces the earlier one.
	 */
	private ActionListener listener;

	public CalendarPanel() {
		super(new BorderLayout());
		JPanel head = new JPanel(new BorderLayout());
		head.add(button("<", -1), BorderLayout.WEST);
		head.add(month, BorderLayout.CENTER);
		head.add(button(">", 1), BorderLayout.EAST);
		add(head, BorderLayout.NORTH);
		add(days, BorderLayout.CENTER);
		setDate(new Date());
	}

	private JButton button(String text, final int months) {
		JButton b = new JButton(text);
		b.setMargin(new Insets(0, 4, 0, 4));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Calendar clamps the day of the month when the month changes, so January 31 plus
				// one month gives the last day of February.
				cal.add(Calendar.MONTH, months);
				fill();
			}
		});
		return b;
	}

	public void setDate(Date d) {
		cal.setTime(d);
		fill();
	}

	public Date getDate() {
		return cal.getTime();
	}

	public void addActionListener(ActionListener l) {
		listener = l;
	}

	private void fill() {
		days.removeAll();
		month.setText(new SimpleDateFormat("yyyy-MM").format(cal.getTime()));
		// The returned array has an empty entry at index 0, which is why the loop runs from SUNDAY
		// (1) to SATURDAY (7).
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
			days.add(new JLabel(names[i], SwingConstants.CENTER));
		}
		// The clone is moved to day 1 so that cal keeps the selected day for the highlight below.
		Calendar c = (Calendar) cal.clone();
		c.set(Calendar.DAY_OF_MONTH, 1);
		// When the first of the month falls on a Wednesday (DAY_OF_WEEK 4), three blanks fill the
		// Sunday to Tuesday cells.
		for (int i = Calendar.SUNDAY; i < c.get(Calendar.DAY_OF_WEEK); i++) {
			days.add(new JLabel());
		}
		for (int d = 1; d <= c.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			JButton b = new JButton(String.valueOf(d));
			b.setMargin(new Insets(0, 0, 0, 0));
			if (d == cal.get(Calendar.DAY_OF_MONTH)) {
				b.setForeground(Color.RED);
			}
			b.addActionListener(this);
			days.add(b);
		}
		revalidate();
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		// Each day button's text is its day number, so parsing that text gives back the day.
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(((JButton) e.getSource()).getText()));
		fill();
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, new SimpleDateFormat(Item.DATE_FORMAT).format(cal.getTime())));
		}
	}
}
