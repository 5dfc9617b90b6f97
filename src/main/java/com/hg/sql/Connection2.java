package com.hg.sql;

import com.hg.data.RowSet;
import com.alvotec.util.Config;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A session of the SQL engine. execute runs a script; result holds what its last statement gave
 * (a RowSet, status 9001, or a count, status -5) and status its type.
 */
public class Connection2 {
	private static int lastId = 0;

	public String id;
	public User user;
	/** The schema of names without one: the user's */
	public String schema = "";
	/** The catalog the session works on: schemas, users, dictionary */
	public Catalog database;
	/** The database's setting: its name is the one the session was opened on */
	public Config config = new Config();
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
		user = (User) database.users.get("HG");
		schema = user.name;
		context.directory = database.directories;
		database.sessions.put(id, this);
	}

	/** The key of the session's own resources, such as its JDBC connection: "nullConnId" for none */
	public static String sessionKey(Connection2 conn, String name) {
		return (conn == null ? "null" : conn.id) + (name == null ? "" : name) + "ConnId";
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
		Procedure p = getSchema(RemotePath.schemaOf(name)).getProcedure(RemotePath.tableOf(name));
		Privileges.checkProcedure(this, Privileges.EXECUTE_PROCEDURE, p.database.name, p.name);
		Query block = new Query(parent);
		block.parse(p.sql);
		block.execute(this);
		return block.cachedValue;
	}

	public boolean isAutoCommit() {
		return autoCommit;
	}

	public void setAutoCommit(boolean autoCommit) throws HgException {
		if (autoCommit && !this.autoCommit)
			commit();
		this.autoCommit = autoCommit;
	}

	public void commit() throws HgException {
		for (Iterator it = database.schemas.values().iterator(); it.hasNext();)
			((Database) it.next()).commit2(this);
	}

	public void rollback() throws HgException {
		for (Iterator it = database.schemas.values().iterator(); it.hasNext();)
			((Database) it.next()).rollback2(this);
	}

	public void close() throws HgException {
		if (database != null) {
			rollback();
			database.sessions.remove(id);
		}
		result = null;
		output.clear();
	}

	/** The schema a statement names; "" is the session's current one */
	public String resolveSchema(String schema) {
		return schema == null || schema.length() == 0 ? this.schema : schema;
	}

	public boolean hasTable(String schema, String table) {
		try {
			getSchema(schema).getTable(table);
			return true;
		} catch (HgException e) {
			return false;
		}
	}

	public Database getSchema(String schema) throws HgException {
		return database.getSchema(resolveSchema(schema));
	}

	/**
	 * The schema of the name, else the database the factory opens for it, which the catalog then
	 * holds; null if neither has it.
	 */
	public Object findDatabase(String name) throws HgException {
		Object db = database.schemas.get(resolveSchema(name));
		if (db == null && factory != null) {
			db = factory.connect(name);
			if (db != null)
				database.schemas.put(name, db);
		}
		return db;
	}

	public int insertRow(String schema, String table, HashMap row) throws HgException {
		RowSet rows = new RowSet();
		rows.add().setData(row);
		return insertRows(schema, table, rows);
	}

	public int insertRows(String schema, String table, RowSet rows) throws HgException {
		return getSchema(schema).getTable(table).insert(this, rows);
	}

	public int deleteRows(String schema, String table, Condition condition) throws HgException {
		return getSchema(schema).getTable(table).delete(this, condition);
	}

	public int updateRows(String schema, String table, HashMap assignments, Condition condition)
			throws HgException {
		return getSchema(schema).getTable(table).update(this, assignments, condition);
	}
}
