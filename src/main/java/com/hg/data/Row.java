package com.hg.data;

import com.alvotec.util.RowConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One row: values by field name in data. A row made by a RowSet shares the set's field list.
 * Names are looked up without regard to case, by full name first and then by short name; a
 * name "ALIAS.F" also finds the field F of a row whose set has that alias.
 */
public class Row {
	public HashMap data = new HashMap();
	/** 1-based position in its RowSet */
	public int rowno = 0;
	List fields;
	String alise = "";

	public Row(List fields) {
		this.fields = fields;
	}

	/**
	 * The fields are taken from the keys, typed by their values; the map itself becomes the data.
	 */
	public Row(HashMap values) {
		this.fields = new ArrayList();
		for (Iterator it = values.keySet().iterator(); it.hasNext();) {
			Object key = it.next();
			fields.add(new Field(String.valueOf(key), RowConverter.typeOf(values.get(key))));
		}
		this.data = values;
	}

	static int find(List fields, String alias, String name) {
		for (int i = 0; i < fields.size(); i++) {
			if (name.equalsIgnoreCase(((Field) fields.get(i)).name)) return i;
		}
		int dot = name.lastIndexOf('.');
		String shortName = name.substring(dot + 1);
		if (dot >= 0 && !name.substring(0, dot).equalsIgnoreCase(alias)) return -1;
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			if (shortName.equalsIgnoreCase(dot >= 0 ? f.name : f.getShortName())) return i;
		}
		return -1;
	}

	public int fieldSize() {
		return fields.size();
	}

	public Field fieldAt(int i) {
		return (Field) fields.get(i);
	}

	public Field getField(String name) {
		int i = find(fields, alise, name);
		return i < 0 ? null : fieldAt(i);
	}

	/**
	 * The field's name, qualified by the row set's alias when it has one and the name has none.
	 */
	public String fullFieldNameAt(int i) {
		String name = fieldAt(i).name;
		return alise != null && alise.length() > 0 && name.indexOf('.') < 0 ? alise + "." + name : name;
	}

	private String keyOf(String name) {
		int i = find(fields, alise, name);
		return i < 0 ? name : fieldAt(i).name;
	}

	public Object get(String name) {
		return data.get(keyOf(name));
	}

	public Object get(int i) {
		return data.get(fieldAt(i).name);
	}

	/** null gives "" */
	public String getString(String name) {
		return getString(name, "");
	}

	public String getString(String name, String def) {
		Object v = get(name);
		return v == null ? def : RowConverter.toText(v);
	}

	/** A name that is no field of the row is kept under that name. */
	public void set(String name, Object value) {
		data.put(keyOf(name), value);
	}

	public void set(int i, Object value) {
		data.put(fieldAt(i).name, value);
	}

	public void setData(HashMap data) {
		this.data = data;
	}

	public HashMap toMap() {
		return new HashMap(data);
	}

	/** Drops the values; a map shared with a RowSet is left as it was. */
	public void clear() {
		data = new HashMap();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < fieldSize(); i++) {
			if (i > 0) sb.append(", ");
			sb.append(fieldAt(i).name).append('=').append(RowConverter.toText(get(i)));
		}
		return sb.append('}').toString();
	}
}
