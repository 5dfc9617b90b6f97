package com.hg.sql;

import java.util.HashMap;

import com.hg.data.Field;

/**
 * A result column: a field with its display names by key, such as "ALISE" for the alias.
 */
public class Column extends Field {
	public HashMap aliases = new HashMap();

	public Column(String name, int type) {
		super(name, type);
	}
}
