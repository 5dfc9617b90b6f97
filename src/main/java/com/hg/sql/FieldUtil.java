package com.hg.sql;

import com.hg.data.Field;

import java.util.ArrayList;

public class FieldUtil {
	/**
	 * Copies of the fields, so a result set can change them without touching the source.
	 */
	public static ArrayList cloneFields(ArrayList fields) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			Field c = new Field(f.name, f.type);
			c.length = f.length;
			c.decimal = f.decimal;
			c.notnull = f.notnull;
			c.seq = f.seq;
			list.add(c);
		}
		return list;
	}
}
