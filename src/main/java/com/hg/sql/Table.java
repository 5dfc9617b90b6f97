package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A table of a schema: its fields, the default of each (its type's empty value) and its rows.
 * Its key fields ("A,B") must be unique while the key constraint is enabled; NOT NULL fields
 * must have a value. Sessions change it through insert, update and delete, which check their
 * privileges and run the table's triggers.
 */
public class Table {
	public String name;
	public Database schema;
	public ArrayList fields;
	public HashMap defaults = new HashMap();
	protected RowSet rows;
	public String key = "";
	public String keyName = "";
	public boolean keyEnabled = true;
	public String remarks = "";
	public HashMap options = new HashMap();
	/** The session whose open transaction changed the table, and the rows before it */
	String owner;
	RowSet saved;

	public Table(String name, Database schema, ArrayList fields) {
		this.name = name;
		this.schema = schema;
		this.fields = fields;
		rows = new RowSet(fields);
		reload();
	}

	/** Works out again what follows from the fields: the defaults */
	public void reload() {
		defaults.clear();
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			Object value = RowConverter.convert("0", f.type);
			defaults.put(f.name, value instanceof String ? "" : value);
		}
	}

	public String fullName() {
		return schema == null ? name : schema.name + "." + name;
	}

	/**
	 * The rows a session may read: it needs SELECT on the table, and a "SELECT@" row condition
	 * leaves only the rows it holds for.
	 */
	public RowSet getRows(Connection2 conn) throws HgException {
		Privileges.checkTable(conn, Privileges.SELECT, this);
		if (conn == null || Privileges.privilegeCondition(conn.user, Privileges.SELECT_AT + fullName()).length() == 0)
			return rows;
		RowSet visible = new RowSet(fields);
		visible.addAll(rows);
		Privileges.filterRows(conn, Privileges.SELECT_AT, this, visible);
		return visible;
	}

	/** The session's transaction ends and its changes stay */
	public void post(Connection2 conn) {
		if (Connection2.sessionKey(conn, "").equals(owner)) {
			owner = null;
			saved = null;
		}
	}

	/** The session's transaction ends and the rows are as they were before it */
	public void unpost(Connection2 conn) {
		if (Connection2.sessionKey(conn, "").equals(owner)) {
			rows = saved;
			owner = null;
			saved = null;
		}
	}

	/**
	 * Inserts the rows: a field left out takes its DEFAULT, else the next value of its
	 * sequence. Either all rows go in, or none.
	 */
	public int insert(Connection2 conn, RowSet newRows) throws HgException {
		Privileges.checkTable(conn, Privileges.INSERT, this);
		Privileges.checkRows(conn, Privileges.INSERT_AT, this, newRows);
		ArrayList list = new ArrayList();
		for (int i = 0; i < newRows.size(); i++) {
			HashMap values = newRows.get(i).data;
			HashMap data = new HashMap();
			for (int j = 0; j < fields.size(); j++) {
				Field f = (Field) fields.get(j);
				Object key = MapUtil.findKey(values, f.name);
				Object v = values.get(key);
				if (!values.containsKey(key) && f instanceof TemplateColumn && ((TemplateColumn) f).defaultValue != null)
					v = ((TemplateColumn) f).defaultValue;
				else if (!values.containsKey(key) && f.seq.length() > 0)
					v = new Long(sequence(f.seq).next());
				data.put(f.name, RowConverter.convert(v, f.type));
			}
			list.add(data);
		}
		check(list, keysExcept(new ArrayList()));
		schema.executeStatement(conn, name);
		for (int i = 0; i < list.size(); i++)
			rows.add().setData((HashMap) list.get(i));
		fire(conn, "INSERT");
		return list.size();
	}

	/** Deletes the rows the condition (null: all) holds for and the session may delete */
	public int delete(Connection2 conn, Condition condition) throws HgException {
		Privileges.checkTable(conn, Privileges.DELETE, this);
		schema.executeStatement(conn, name);
		int count = 0;
		for (int i = rows.size() - 1; i >= 0; i--) {
			if (matches(conn, rows.get(i), condition)
					&& Privileges.hasRowPrivilege(conn, Privileges.DELETE_AT, this, rows.get(i))) {
				rows.remove(i);
				count++;
			}
		}
		fire(conn, "DELETE");
		return count;
	}

	/**
	 * Sets the assigned fields (name to SqlExpression) of the rows the condition holds for. The
	 * values of a row are worked out from the row as it was; the checks are made on all changed
	 * rows before any changes.
	 */
	public int update(Connection2 conn, HashMap assignments, Condition condition) throws HgException {
		Privileges.checkTable(conn, Privileges.UPDATE, this);
		ArrayList changed = new ArrayList();
		ArrayList list = new ArrayList();
		for (int i = 0; i < rows.size(); i++) {
			Row row = rows.get(i);
			if (!matches(conn, row, condition) || !Privileges.hasRowPrivilege(conn, Privileges.UPDATE_AT, this, row))
				continue;
			HashMap data = new HashMap(row.data);
			for (Iterator it = assignments.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				Field f = rows.getField((String) e.getKey());
				if (f == null)
					throw new HgException(LocaleSettings.getString("obj.2", fullName() + "." + e.getKey()));
				SqlExpression exp = (SqlExpression) e.getValue();
				exp.currentRow = row;
				exp.startNo = 1;
				exp.execute(conn);
				data.put(f.name, RowConverter.convert(exp.cachedValue, f.type));
			}
			changed.add(new Integer(i));
			list.add(data);
		}
		check(list, keysExcept(changed));
		schema.executeStatement(conn, name);
		for (int i = 0; i < changed.size(); i++)
			rows.get(((Integer) changed.get(i)).intValue()).setData((HashMap) list.get(i));
		fire(conn, "UPDATE");
		return changed.size();
	}

	/**
	 * Checks new rows: NOT NULL fields have a value, and with the key enabled no two rows, old
	 * (their keys given) or new, have the same key.
	 */
	private void check(ArrayList list, HashSet keys) throws HgException {
		for (int i = 0; i < list.size(); i++) {
			HashMap data = (HashMap) list.get(i);
			for (int j = 0; j < fields.size(); j++) {
				Field f = (Field) fields.get(j);
				if (f.notnull && RowConverter.toText(data.get(f.name)).length() == 0)
					throw new HgException(LocaleSettings.getString("table.2", new String[] { fullName(), f.name }));
			}
			if (key.length() > 0 && keyEnabled && !keys.add(keyOf(data)))
				throw new HgException(LocaleSettings.getString("table.1", new String[] { fullName(), keyOf(data) }));
		}
	}

	/** The keys of the rows but those at the changed positions */
	private HashSet keysExcept(ArrayList changed) {
		HashSet keys = new HashSet();
		for (int i = 0; key.length() > 0 && i < rows.size(); i++) {
			if (!changed.contains(new Integer(i)))
				keys.add(keyOf(rows.get(i).data));
		}
		return keys;
	}

	/** The key values of a row, "1,A" */
	String keyOf(HashMap data) {
		String[] names = key.split(",");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(RowConverter.toText(data.get(rows.getField(names[i]).name)));
		}
		return sb.toString();
	}

	private Sequence sequence(String seq) throws HgException {
		String s = RemotePath.schemaOf(seq);
		Database d = s.length() > 0 && schema.catalog != null ? schema.catalog.getSchema(s) : schema;
		return d.getSequence(RemotePath.tableOf(seq));
	}

	private static boolean matches(Connection2 conn, Row row, Condition condition) throws HgException {
		if (condition == null)
			return true;
		condition.currentRow = row;
		return condition.evaluate(conn);
	}

	/** Runs the triggers of the table on the event, in the session */
	private void fire(Connection2 conn, String event) throws HgException {
		for (Iterator it = schema.triggers.values().iterator(); it.hasNext();) {
			Trigger t = (Trigger) it.next();
			if (t.table.equals(name) && t.event.equals(event) && conn != null)
				conn.execute(t.sql, null);
		}
	}
}
