package com.hg.sql;

/**
 * A script run after each INSERT, UPDATE or DELETE (event) on a table of its schema.
 */
public class Trigger {
	public String name;
	public String schema;
	public String table;
	public String event;
	public String sql;

	public Trigger(String name, String schema, String table, String event, String sql) {
		this.name = name;
		this.schema = schema;
		this.table = table;
		this.event = event;
		this.sql = sql;
	}
}
