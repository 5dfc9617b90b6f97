package com.report.swing;

import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * A table over a list of maps: a row per map, a column per key, titled by the title of the same
 * index. Column classes may be given; null gives Object for all.
 */
public class MapTableModel extends AbstractTableModel {
	public boolean editable = true;
	public List rows;
	private String[] keys;
	private String[] titles;
	private Class[] classes;

	public MapTableModel(String[] keys, String[] titles, Class[] classes, List rows) {
		this.keys = keys;
		this.titles = titles;
		this.classes = classes;
		this.rows = rows;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return keys.length;
	}

	public String getColumnName(int col) {
		return titles[col];
	}

	public Class getColumnClass(int col) {
		return classes == null ? Object.class : classes[col];
	}

	public Object getValueAt(int row, int col) {
		return ((Map)rows.get(row)).get(keys[col]);
	}

	public boolean isCellEditable(int row, int col) {
		return editable;
	}

	public void setValueAt(Object value, int row, int col) {
		((Map)rows.get(row)).put(keys[col], value);
		fireTableCellUpdated(row, col);
	}
}
