package com.alvotec.util;

import java.util.HashMap;

/**
 * The answer of a service call: success or an error with its cause, and named results.
 */
public class ServiceResponse {
	public boolean success = false;
	public String errorMessage = "";
	public String cause = "";
	private HashMap values = new HashMap();

	public void put(String name, Object value) {
		values.put(name, value);
	}

	public Object get(String name) {
		return values.get(name);
	}

	/** A missing result gives "". */
	public String getString(String name) {
		return RowConverter.toText(values.get(name));
	}

	/** The result with its type code: 9001 for a RowSet, 9000 for a Row, else a java.sql.Types code. */
	public QueryResult getQueryResult(String name) {
		Object value = values.get(name);
		return new QueryResult(name, RowConverter.typeOf(value), value);
	}
}
