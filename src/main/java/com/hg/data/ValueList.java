package com.hg.data;

/**
 * A list of values of one SQL type, such as a column's values or a list variable.
 */
public class ValueList extends TypedList {
	public ValueList() {
		super();
	}

	public ValueList(int type) {
		super(type);
	}
}
