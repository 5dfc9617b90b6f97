package com.hg.sql;

/**
 * A stored script; "#NAME" runs it in the session's block.
 */
public class Procedure {
	public String name;
	public Database database;
	public String sql;

	public Procedure(String name, Database database, String sql) {
		this.name = name;
		this.database = database;
		this.sql = sql;
	}
}
