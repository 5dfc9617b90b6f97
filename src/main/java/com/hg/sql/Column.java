package com.hg.sql;

import com.hg.data.Field;

import java.util.HashMap;

/**
 * A field with other names for it, such as the label ("ALISE") a column is shown under.
 */
public class Column extends Field {
	public HashMap aliases = new HashMap();

	public Column(String name, int type) {
		super(name, type);
	}
}
