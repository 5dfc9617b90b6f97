package com.hg.jpdviewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

/**
 * A date field of a form item: the text field (child 0), where the date is typed as "yyyy-MM-dd"
 * and checked by the item when it loses the focus, and a button (child 1) that opens a calendar.
 */
public class DatePicker extends JPanel implements ActionListener {
	private JTextField field = new JTextField();
	private JButton button = new JButton("...");
	private CalendarPanel calendar;
	private JPopupMenu popup;

	public DatePicker(Item item) {
		super(new BorderLayout());
		setOpaque(false);
		field.addFocusListener(item);
		button.setBorder(null);
		button.addActionListener(this);
		add(field, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public void setAlignment(int alignment) {
		field.setHorizontalAlignment(alignment);
	}

	public void setDate(String date) {
		field.setText(date);
	}

	public String getDate() {
		return field.getText().trim();
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		field.setEnabled(b);
		button.setEnabled(b);
	}

	/**
	 * The button opens the calendar at the typed date; a day picked there becomes the text.
	 */
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == button) {
			if (popup == null) {
				calendar = new CalendarPanel();
				calendar.addActionListener(this);
				popup = new JPopupMenu();
				popup.add(calendar);
			}
			try {
				calendar.setDate(new SimpleDateFormat(Item.DATE_FORMAT).parse(getDate()));
			} catch (Exception ex) {
			}
			popup.show(this, 0, getHeight());
		} else {
			setDate(e.getActionCommand());
			popup.setVisible(false);
		}
	}
}
