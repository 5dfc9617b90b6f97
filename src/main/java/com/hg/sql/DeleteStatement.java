/*
 * Parses DELETE text into a target and an optional WHERE condition, and gives the target as schema
 * and table names; it holds no run logic of its own.
 */
package com.hg.sql;

import com.alvotec.util.HgException;

/**
 * DELETE [FROM] target [WHERE condition]; the target is [schema.]table, :variable or
 * //directory/item.
 */
public class DeleteStatement extends SqlCommand {
	private String tableName;
	private String where = "";

	public DeleteStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		// substring(7) drops "DELETE " and FROM is optional. "DELETE FROM S.T WHERE A = 1" gives
		// the target "S.T" and the condition "A = 1".
		String s = sql.substring(7).trim();
		if (s.startsWith("FROM "))
			s = s.substring(5).trim();
		int w = SqlUtils.indexOf(s, " WHERE ", 0);
		if (w >= 0) {
			where = s.substring(w + 7).trim();
			s = s.substring(0, w);
		}
		tableName = s.trim();
		prepared = true;
	}

	public String getSchemaName() {
		// A directory item or a variable has no schema, and getTableName gives it back whole.
		return tableName.startsWith("//") || tableName.startsWith(":") ? "" : RemotePath.schemaOf(tableName);
	}

	public String getTableName() {
		return tableName.startsWith("//") || tableName.startsWith(":") ? tableName : RemotePath.tableOf(tableName);
	}

	public String getWhere() {
		return where;
	}
}
