package com.hg.vdb;

import com.hg.data.Field;

/**
 * A field of an external table: its name in the engine and its column name in the source.
 */
public class ColumnField extends Field {
	public String columnName;
	public String remarks = "";

	public ColumnField(String name, String columnName, int type) {
		super(name, type);
		this.columnName = columnName;
	}

	public ColumnField(String name, int type) {
		this(name, name, type);
	}
}
