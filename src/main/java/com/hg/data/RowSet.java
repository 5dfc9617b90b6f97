package com.hg.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows over one field list. The list given to the constructor is kept, so fields added to it
 * later belong to the set. add(Row), set(int,Row) and addAll store copies of the rows' values.
 */
public class RowSet {
	public String alise = "";
	private List fields;
	private ArrayList rows = new ArrayList();

	public RowSet() {
		this(new ArrayList());
	}

	public RowSet(List fields) {
		this.fields = fields;
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int i) {
		return (Field) fields.get(i);
	}

	public Field getField(String name) {
		int i = Row.find(fields, alise, name);
		return i < 0 ? null : fieldAt(i);
	}

	public ArrayList cloneFields() {
		return new ArrayList(fields);
	}

	public int size() {
		return rows.size();
	}

	public Row get(int i) {
		Row row = (Row) rows.get(i);
		row.rowno = i + 1;
		row.alise = alise;
		return row;
	}

	public HashMap getData(int i) {
		return get(i).data;
	}

	public Object getCellValue(int row, int col) {
		return get(row).get(col);
	}

	/** A new empty row of this set, not stored. */
	public Row createRow() {
		Row row = new Row(fields);
		row.alise = alise;
		return row;
	}

	/** A new empty row, stored at the end. */
	public Row add() {
		Row row = createRow();
		rows.add(row);
		row.rowno = rows.size();
		return row;
	}

	public Row add(Row row) {
		Row copy = add();
		copy.data = new HashMap(row.data);
		return copy;
	}

	public void addAll(RowSet set) {
		for (int i = 0; i < set.size(); i++) add(set.get(i));
	}

	public void set(int i, Row row) {
		Row copy = createRow();
		copy.data = new HashMap(row.data);
		rows.set(i, copy);
	}

	public void remove(int i) {
		rows.remove(i);
	}

	public void clear() {
		rows.clear();
	}
}
