/*
 * Parses the text of an UPDATE statement once into its target, its WHERE text and its assignments
 * in SET order, each value a prepared SqlExpression. prepare has to run before the getters, since
 * they read the fields it sets.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * UPDATE target SET field = value, ... [WHERE condition]; the target is [schema.]table,
 * :variable or //directory/item.
 */
public class UpdateStatement extends SqlCommand {
	private String tableName;
	private String where = "";
	/**
	 * Kept in SET order, which is the order Table.update and JdbcTable.update walk the
	 * assignments.
	 */
	private HashMap assignments = new LinkedHashMap();

	public UpdateStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		// Drops "UPDATE " (seven characters): "UPDATE T SET A = 1 WHERE B = 2" leaves "T SET A = 1
		// WHERE B = 2", and tableName becomes "T".
		String s = sql.substring(7).trim();
		int set = SqlUtils.indexOf(s, " SET ", 0);
		if (set < 0)
			throw new HgException(LocaleSettings.getString("parser.1", "SET"));
		tableName = s.substring(0, set).trim();
		s = s.substring(set + 5).trim();
		// The WHERE text is cut off before the SET list is split, so a comma in the condition
		// never starts a new assignment.
		int w = SqlUtils.indexOf(s, " WHERE ", 0);
		if (w >= 0) {
			where = s.substring(w + 7).trim();
			s = s.substring(0, w);
		}
		String[] items = SqlUtils.splitBy(s, ',');
		for (int i = 0; i < items.length; i++) {
			int eq = SqlUtils.indexOf(items[i], "=", 0);
			// eq <= 0 covers both a missing "=" and an empty field name such as "= 1".
			if (eq <= 0)
				throw new HgException(LocaleSettings.getString("parser.1", "="));
			SqlExpression exp = new SqlExpression(parent, items[i].substring(eq + 1).trim());
			exp.prepare();
			assignments.put(items[i].substring(0, eq).trim(), exp);
		}
		prepared = true;
	}

	public String getSchemaName() {
		// A ":variable" or "//directory/item" target has no schema, and getTableName returns it
		// whole.
		return tableName.startsWith("//") || tableName.startsWith(":") ? "" : RemotePath.schemaOf(tableName);
	}

	public String getTableName() {
		return tableName.startsWith("//") || tableName.startsWith(":") ? tableName : RemotePath.tableOf(tableName);
	}

	public String getWhere() {
		return where;
	}

	/** Field name to the SqlExpression of its new value */
	public HashMap getAssignments() {
		return assignments;
	}
}
