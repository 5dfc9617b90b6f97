package com.hg.vdb;

import com.hg.sql.Table;

import java.util.ArrayList;

/**
 * A table of an external JDBC database: its name in the engine and its name in the source.
 */
public class JdbcTable extends Table {
	public String sourceName;
	/** the name the database lists the table under */
	public String key;
	public String remarks = "";

	public JdbcTable(String name, JdbcDatabase database, String sourceName, ArrayList fields) {
		super(name, database, fields);
		this.sourceName = sourceName;
		key = name;
		database.tables.put(key, this);
	}

	public JdbcTable(String name, JdbcDatabase database, ArrayList fields) {
		this(name, database, name, fields);
	}
	// TODO #8: rows read and written through the source's connection
}
