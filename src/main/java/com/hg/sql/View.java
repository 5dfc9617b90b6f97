package com.hg.sql;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;

import java.util.ArrayList;

/**
 * A stored SELECT of a schema, read as a table: its rows are the query's, each time.
 */
public class View extends Table {
	public String sql;

	public View(String name, Database schema, String sql) {
		super(name, schema, new ArrayList());
		this.sql = sql;
	}

	public RowSet getRows(Connection2 conn) throws HgException {
		Privileges.checkView(conn, Privileges.SELECT, this);
		SubQuery query = new SubQuery(null, sql);
		query.execute(conn);
		return (RowSet) query.cachedValue;
	}
}
