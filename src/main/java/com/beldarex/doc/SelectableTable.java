package com.beldarex.doc;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.TableModel;

/**
 * A table of rows to tick: the space bar ticks or clears the first column of the selected rows.
 */
public class SelectableTable extends JTable {
	public SelectableTable(TableModel model) {
		super(model);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "tick");
		getActionMap().put("tick", new AbstractAction() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				int[] rows = getSelectedRows();
				for (int i = 0; i < rows.length; i++)
					setValueAt(String.valueOf(!"true".equals(String.valueOf(getValueAt(rows[i], 0)))), rows[i], 0);
				repaint();
			}
		});
	}
}
