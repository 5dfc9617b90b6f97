package com.hg.vdb;

import com.hg.data.Field;

/**
 * A field of an external table: the name it has here, the column name it has in its database
 * and the column's remarks.
 */
public class ColumnField extends Field {
	public String realName;
	public String remarks = "";

	public ColumnField(String name, String realName, int type) {
		super(name, type);
		this.realName = realName;
	}

	public ColumnField(String name, int type) {
		this(name, name, type);
	}
}
