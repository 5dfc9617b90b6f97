package com.hg.sql;

/**
 * One key of an indexed lookup: the value and the operator, 4 =, 5 !=, 6 >, 7 >=, 8 <, 9 <=.
 */
public class Key {
	public Object value;
	public int operator;

	public Key(Object value, int operator) {
		this.value = value;
		this.operator = operator;
	}
}
