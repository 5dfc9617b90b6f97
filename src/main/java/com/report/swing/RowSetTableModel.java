package com.report.swing;

import com.alvotec.util.RowConverter;
import com.hg.data.RowSet;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a RowSet: a column per field, titled by its name, and a row per row. An edit is
 * stored in the row set as the field's type.
 */
public class RowSetTableModel extends AbstractTableModel {
	public RowSet rowSet;

	public RowSetTableModel(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	public int getRowCount() {
		return rowSet.size();
	}

	public int getColumnCount() {
		return rowSet.fieldSize();
	}

	public String getColumnName(int col) {
		return rowSet.fieldAt(col).name;
	}

	public Object getValueAt(int row, int col) {
		return rowSet.getCellValue(row, col);
	}

	public boolean isCellEditable(int row, int col) {
		return true;
	}

	public void setValueAt(Object value, int row, int col) {
		rowSet.get(row).set(col, RowConverter.convert(value, rowSet.fieldAt(col).type));
		fireTableCellUpdated(row, col);
	}
}
