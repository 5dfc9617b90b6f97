/*
 * Shows a row set read-only in a single-selection table inside a dialog and hands back the chosen
 * row. pick builds the dialog and shows it. accept is reached by a double click on a selected row
 * or through the dialog itself. It stores the selected row in picked before the dialog's own
 * accept runs, so picked stays null unless accept ran.
 */
package com.beldarex.doc;

import com.alvotec.util.LocaleSettings;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.report.swing.RowSetTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * A dialog that picks a row of a row set from a table; a double click picks at once.
 */
public class RowPicker extends BaseDialog {
	private JTable table;
	private Row picked;

	private RowPicker(Component parent, RowSet rows) {
		super(parent);
		setTitle(LocaleSettings.getString("swing.Select"));
		// With no cell editable, a double click on a cell isn't taken by a cell editor and reaches
		// the mouse listener below.
		table = new JTable(new RowSetTableModel(rows) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		});
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && table.getSelectedRow() >= 0)
					accept();
			}
		});
		JScrollPane scroller = new JScrollPane(table);
		scroller.setPreferredSize(new Dimension(400, 240));
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(scroller, BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	public void accept() {
		int row = table.getSelectedRow();
		// The table's selected index serves directly as the index into the model's row set; with
		// no selection, picked is null.
		picked = row < 0 ? null : ((RowSetTableModel) table.getModel()).rowSet.get(row);
		super.accept();
	}

	/**
	 * The row the user picks, or null when cancelled.
	 */
	public static Row pick(Component parent, RowSet rows) {
		RowPicker picker = new RowPicker(parent, rows);
		picker.setVisible(true);
		return picker.picked;
	}
}
