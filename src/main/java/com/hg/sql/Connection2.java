package com.hg.sql;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * A session of the SQL engine. execute runs a script; result holds what its last statement gave
 * (a RowSet, status 9001, or a count, status -5) and status its type.
 */
public class Connection2 {
	private static int lastId = 0;

	public String id;
	public User user;
	/** The catalog the session works on: schemas, users, dictionary */
	public Catalog database;
	public ExpressionContext context = new ExpressionContext();
	public Debugger debugger;
	/** The rows of $OUTPUT */
	public RowSet output = new RowSet();
	public Map properties = new HashMap();
	public int status = 12;
	public Object result;
	public ConnectionFactory factory;
	private boolean autoCommit = true;
	/** The variables a script assigns, kept for the session's next scripts */
	private HashMap variables = new HashMap();

	public Connection2() {
		synchronized (Connection2.class) {
			id = String.valueOf(++lastId);
		}
		database = new Catalog();
	}

	public Object execute(String sql) throws HgException {
		return execute(sql, null);
	}

	/**
	 * Runs a script in the session's variables; names are also looked up in vars.
	 * EXIT outside a loop ends it.
	 */
	public Object execute(String sql, Query vars) throws HgException {
		Query script = new Query(vars);
		script.vars = variables;
		script.parse(sql);
		try {
			script.execute(this);
		} catch (HgException e) {
			if (!"$SYS_SQL_EXIT$".equals(e.getMessage()))
				throw e;
		}
		result = script.cachedValue;
		status = script.typeCode;
		return result;
	}

	public RowSet query(String sql, Query vars) throws HgException {
		return RowConverter.toRowSet(execute(sql, vars));
	}

	public RowSet executeQuery(String sql) throws HgException {
		return query(sql, null);
	}

	/**
	 * Runs the stored procedure name and gives its result.
	 */
	public Object executeNamed(Query parent, String name) throws HgException {
		// TODO #6: procedures of the catalog
		throw new HgException(LocaleSettings.getString("obj.procedure") + ": " + name);
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) throws HgException {
		this.autoCommit = autoCommit;
	}

	public void commit() throws HgException {
		// TODO #6: tables changed in this session are written
	}

	public void rollback() throws HgException {
		// TODO #6: tables changed in this session are restored
	}

	public void close() throws HgException {
		// TODO #6: rolls back and leaves the catalog's sessions
		result = null;
		output.clear();
	}

	/** The schema a statement names; "" is the session's current one */
	public String resolveSchema(String schema) {
		return schema; // TODO #6: the current schema
	}

	public boolean hasTable(String schema, String table) {
		// TODO #6: tables of the catalog
		return false;
	}

	public Database getSchema(String schema) throws HgException {
		return database.getSchema(resolveSchema(schema));
	}

	public int insertRow(String schema, String table, HashMap row) throws HgException {
		throw new HgException("catalog tables: TODO #6"); // TODO #6
	}

	public int insertRows(String schema, String table, RowSet rows) throws HgException {
		throw new HgException("catalog tables: TODO #6"); // TODO #6
	}

	public int deleteRows(String schema, String table, Condition condition) throws HgException {
		throw new HgException("catalog tables: TODO #6"); // TODO #6
	}

	public int updateRows(String schema, String table, HashMap assignments, Condition condition)
			throws HgException {
		throw new HgException("catalog tables: TODO #6"); // TODO #6
	}
}
