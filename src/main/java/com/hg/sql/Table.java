package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A table of a schema: its fields, the default of each (its type's empty value) and its rows.
 */
public class Table {
	public String name;
	public Database schema;
	public ArrayList fields;
	public HashMap defaults = new HashMap();
	protected RowSet rows;

	public Table(String name, Database schema, ArrayList fields) {
		this.name = name;
		this.schema = schema;
		this.fields = fields;
		rows = new RowSet(fields);
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			Object value = RowConverter.convert("0", f.type);
			defaults.put(f.name, value instanceof String ? "" : value);
		}
	}

	public String fullName() {
		return schema == null ? name : schema.name + "." + name;
	}

	public RowSet getRows(Connection2 conn) throws HgException {
		return rows;
	}
	// TODO #6: keys, post/unpost, storage
}
