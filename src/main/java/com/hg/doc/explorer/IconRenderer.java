package com.hg.doc.explorer;

import com.report.swing.Resource;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a cell as the icon that its value names (a file's extension), without text.
 */
public class IconRenderer extends DefaultTableCellRenderer {
	protected void setValue(Object value) {
		setIcon(value == null ? null : Resource.getIcon(value.toString()));
		setText("");
	}
}
