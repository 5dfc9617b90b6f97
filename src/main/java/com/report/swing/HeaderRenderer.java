/*
 * Renders table header cells through two shared components: a centered label for ordinary titles,
 * and a check box for model column 0 when the constructor is told there is a check column. In that
 * case a mouse listener on the header flips the box and writes its state into column 0 of every
 * row through the table model.
 */
package com.report.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the column titles. With a check column, the first column's title is a box that ticks or
 * clears the first column of every row when clicked.
 */
public class HeaderRenderer implements TableCellRenderer {
	private JLabel label = new JLabel();
	private JCheckBox checkBox = new JCheckBox();

	public HeaderRenderer(final JTable table, boolean checkColumn) {
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		checkBox.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		checkBox.setBorderPainted(true);
		// The enabled flag is how the renderer later knows a check column exists.
		checkBox.setEnabled(checkColumn);
		if(checkColumn) {
			table.getTableHeader().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(table.convertColumnIndexToModel(table.columnAtPoint(e.getPoint())) != 0)
						return;
					checkBox.setSelected(!checkBox.isSelected());
					// Rows receive the string "true" or "false", not a Boolean.
					String value = String.valueOf(checkBox.isSelected());
					for(int i = 0; i < table.getRowCount(); i++)
						table.getModel().setValueAt(value, i, 0);
					table.getTableHeader().repaint();
				}
			});
		}
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		if(checkBox.isEnabled() && table.convertColumnIndexToModel(column) == 0)
			return checkBox;
		label.setText(value == null ? "" : value.toString());
		return label;
	}
}
