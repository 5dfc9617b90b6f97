package com.alvotec.util;

/**
 * A named, typed parameter value.
 */
public class QueryResult {
	/**
	 * Parameter name.
	 */
	public String name = "";

	/**
	 * Defaults to 12, which Params writes as type "string".
	 */
	public int type = 12;

	public Object value;

	public QueryResult(String name, int type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
