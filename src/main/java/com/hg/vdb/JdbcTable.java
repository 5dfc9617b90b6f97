/*
 * Maps a table onto one table of an external database reached through JdbcDatabase.getConnection
 * for the session. Each read runs "select * from realName" afresh and puts the result into the
 * inherited rows, so the base class privilege filtering works on current data. Inserts send each
 * row as its own parameterized statement. Updates and deletes build one statement from the SQL
 * text of their assignments and condition, and the database applies it.
 */
package com.hg.vdb;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.sql.Condition;
import com.hg.sql.Connection2;
import com.hg.sql.Privileges;
import com.hg.sql.SqlExpression;
import com.hg.sql.Table;
import com.alvotec.util.HgException;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A table of an external database, under its name there (realName). Reads and changes go to
 * the database in the session's connection, values converted to the fields' types (NULL is ""
 * or null). A condition or value of a statement is passed on as its SQL text.
 */
public class JdbcTable extends Table {
	public String realName;

	public JdbcTable(String name, JdbcDatabase db, String realName, ArrayList fields) {
		super(name, db, fields);
		this.realName = realName;
		db.tables.put(name, this);
	}

	public JdbcTable(String name, JdbcDatabase db, ArrayList fields) {
		this(name, db, name, fields);
	}

	/**
	 * A ColumnField carries the database column name. Any other field uses its own name.
	 */
	private static String columnOf(Field f) {
		return f instanceof ColumnField ? ((ColumnField) f).realName : f.name;
	}

	/** The rows the database has now */
	public RowSet getRows(Connection2 conn) throws HgException {
		RowSet rs = new RowSet(fields);
		PreparedStatement ps = null;
		try {
			ps = ((JdbcDatabase) schema).getConnection(conn).prepareStatement("select * from " + realName);
			ResultSet res = ps.executeQuery();
			ResultSetMetaData md = res.getMetaData();
			// Each field gets the number of the result column whose label matches its column name,
			// compared without regard to case. It stays 0 when no column matches, and then the
			// field reads as its type's value for "".
			int[] cols = new int[fields.size()];
			for (int i = 0; i < cols.length; i++) {
				for (int j = 1; j <= md.getColumnCount(); j++) {
					if (md.getColumnLabel(j).equalsIgnoreCase(columnOf((Field) fields.get(i))))
						cols[i] = j;
				}
			}
			while (res.next()) {
				Row row = rs.add();
				for (int i = 0; i < cols.length; i++) {
					Field f = (Field) fields.get(i);
					String s = cols[i] > 0 ? res.getString(cols[i]) : null;
					row.set(f.name, RowConverter.convert(s == null ? "" : s, f.type));
				}
			}
		} catch (SQLException ex) {
			throw new HgException("读取表" + realName + "错误", ex);
		} finally {
			// Closing the statement also closes its ResultSet, as JDBC defines.
			close(ps);
		}
		// The fresh rows replace the cached ones before super.getRows checks SELECT and applies
		// any row condition to them.
		rows = rs;
		return super.getRows(conn);
	}

	/** Inserts the values each row has, as parameters; "" is NULL but in a text field */
	public int insert(Connection2 conn, RowSet newRows) throws HgException {
		Privileges.checkTable(conn, Privileges.INSERT, this);
		Privileges.checkRows(conn, Privileges.INSERT_AT, this, newRows);
		schema.executeStatement(conn, name);
		Connection c = ((JdbcDatabase) schema).getConnection(conn);
		for (int i = 0; i < newRows.size(); i++) {
			HashMap values = newRows.get(i).data;
			ArrayList given = new ArrayList();
			StringBuffer cols = new StringBuffer();
			StringBuffer marks = new StringBuffer();
			for (int j = 0; j < fields.size(); j++) {
				Field f = (Field) fields.get(j);
				// Only fields that the row's data holds become columns of the statement. A field
				// left out gets whatever the database gives it, not a DEFAULT or sequence value
				// from here.
				if (MapUtil.findKey(values, f.name) == null)
					continue;
				// With fields A and B given, this builds "insert into T (A,B) values (?,?)".
				cols.append(given.isEmpty() ? "" : ",").append(columnOf(f));
				marks.append(given.isEmpty() ? "?" : ",?");
				given.add(f);
			}
			PreparedStatement ps = null;
			try {
				ps = c.prepareStatement("insert into " + realName + " (" + cols + ") values (" + marks + ")");
				for (int j = 0; j < given.size(); j++) {
					Field f = (Field) given.get(j);
					Object v = RowConverter.convert(values.get(MapUtil.findKey(values, f.name)), f.type);
					// A null value is sent as a typed NULL. A Date is sent as a Timestamp, so its
					// time of day is kept.
					if (v == null)
						ps.setNull(j + 1, f.type);
					else
						ps.setObject(j + 1, v instanceof Date ? new Timestamp(((Date) v).getTime()) : v);
				}
				// Each row runs as its own statement, so rows inserted before a failing one are
				// not removed here.
				ps.executeUpdate();
			} catch (SQLException ex) {
				throw new HgException("插入表" + realName + "错误", ex);
			} finally {
				close(ps);
			}
		}
		// The count is the number of rows passed in, not a sum of the database's update counts.
		return newRows.size();
	}

	public int delete(Connection2 conn, Condition condition) throws HgException {
		Privileges.checkTable(conn, Privileges.DELETE, this);
		return change(conn, "delete from " + realName, condition);
	}

	/** Sets each assigned column to the SQL text of its expression */
	public int update(Connection2 conn, HashMap assignments, Condition condition) throws HgException {
		Privileges.checkTable(conn, Privileges.UPDATE, this);
		StringBuffer sb = new StringBuffer("update ").append(realName).append(" set ");
		for (Iterator it = assignments.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// A name that matches no field goes into the SQL unchanged as the column name.
			Field f = rows.getField((String) e.getKey());
			sb.append(f == null ? (String) e.getKey() : columnOf(f)).append(" = ")
					.append(((SqlExpression) e.getValue()).getSql()).append(it.hasNext() ? ", " : "");
		}
		return change(conn, sb.toString(), condition);
	}

	private int change(Connection2 conn, String sql, Condition condition) throws HgException {
		schema.executeStatement(conn, name);
		PreparedStatement ps = null;
		try {
			ps = ((JdbcDatabase) schema).getConnection(conn).prepareStatement(
					condition == null ? sql : sql + " where " + condition.getSql());
			// The database's own count of the rows it changed is the result.
			return ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HgException("修改表" + realName + "错误", ex);
		} finally {
			close(ps);
		}
	}

	private static void close(PreparedStatement ps) {
		try {
			if (ps != null)
				ps.close();
		} catch (Exception ex) {
		}
	}
}
