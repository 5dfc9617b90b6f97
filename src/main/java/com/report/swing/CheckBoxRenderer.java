package com.report.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a cell holding true or "true" as a ticked box, anything else as an empty one.
 */
public class CheckBoxRenderer extends JCheckBox implements TableCellRenderer {
	public CheckBoxRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		setSelected("true".equals(String.valueOf(value)));
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return this;
	}
}
