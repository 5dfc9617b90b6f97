package com.hg.sql;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A schema: its tables and the other objects by name, all upper case. A view or a synonym is
 * read as a table. The catalog that holds it resolves synonyms to other schemas.
 */
public class Database {
	public String name = "";
	public String type = "MEMORY";
	public Catalog catalog;
	public HashMap tables = new HashMap();
	public HashMap views = new HashMap();
	public HashMap sequences = new HashMap();
	public HashMap procedures = new HashMap();
	public HashMap triggers = new HashMap();
	public HashMap indexes = new HashMap();
	public HashMap synonyms = new HashMap();
	/** Named dictionaries: name to their options */
	public HashMap dictionaries = new HashMap();
	/** Entities: name to the Table of their attributes */
	public HashMap entities = new HashMap();
	/** Entity relations: "ENTITY>TARGET" to the ON condition */
	public HashMap relations = new HashMap();
	public HashMap options = new HashMap();
	/** Session key to transaction state */
	private HashMap states = new HashMap();

	/**
	 * A table, a view, or the table or view a synonym stands for.
	 */
	public Table getTable(String name) throws HgException {
		Object t = tables.get(name);
		if (t == null)
			t = views.get(name);
		if (t == null && synonyms.get(name) != null && catalog != null) {
			String target = ((Synonym) synonyms.get(name)).target;
			String schema = RemotePath.schemaOf(target);
			return catalog.getSchema(schema.length() > 0 ? schema : this.name).getTable(RemotePath.tableOf(target));
		}
		return (Table) find(tables, "table", name, t);
	}

	public View getView(String name) throws HgException {
		return (View) find(views, "view", name, null);
	}

	public Sequence getSequence(String name) throws HgException {
		return (Sequence) find(sequences, "sequence", name, null);
	}

	public Procedure getProcedure(String name) throws HgException {
		return (Procedure) find(procedures, "procedure", name, null);
	}

	public Trigger getTrigger(String name) throws HgException {
		return (Trigger) find(triggers, "trigger", name, null);
	}

	public TableIndex getIndex(String name) throws HgException {
		return (TableIndex) find(indexes, "index", name, null);
	}

	public Synonym getSynonym(String name) throws HgException {
		return (Synonym) find(synonyms, "synonym", name, null);
	}

	/** The object found, else the one in map, else the "not found" message of its kind */
	Object find(HashMap map, String kind, String name, Object found) throws HgException {
		Object o = found != null ? found : map.get(name);
		if (o == null)
			throw new HgException(LocaleSettings.getString("obj.2",
					LocaleSettings.getString("obj." + kind) + ":" + this.name + "." + name));
		return o;
	}

	/** Adds an object; a name taken by one of its kind gives its message */
	void add(HashMap map, String kind, String name, Object o) throws HgException {
		if (map.containsKey(name))
			throw new HgException(LocaleSettings.getString("obj.3",
					LocaleSettings.getString("obj." + kind) + ":" + this.name + "." + name));
		map.put(name, o);
	}

	/** Creates the table of the fields in this schema, in memory (a JdbcDatabase, in its database) */
	public void createTable(ExpressionContext ec, String name, ArrayList fields) throws HgException {
		add(tables, "table", name, new Table(name, this, fields));
	}

	/** Removes an object, or gives the "not found" message */
	Object remove(HashMap map, String kind, String name) throws HgException {
		Object o = find(map, kind, name, null);
		map.remove(name);
		return o;
	}

	/**
	 * Called before a statement of the session changes the table tn. In a transaction the table
	 * keeps its rows as they were, for rollback, and no other session may change it until the
	 * transaction ends.
	 */
	public void executeStatement(Connection2 conn, String tn) throws HgException {
		lock(conn, tn);
	}

	/** Called before the session reads the table tn to change it (SELECTX): as executeStatement */
	public void queryWithLock(Connection2 conn, String tn) throws HgException {
		lock(conn, tn);
	}

	private void lock(Connection2 conn, String tn) throws HgException {
		Table t = (Table) find(tables, "table", tn, null);
		String key = Connection2.sessionKey(conn, "");
		if (t.owner != null && !t.owner.equals(key))
			throw new HgException(LocaleSettings.getString("table.3", new String[] { t.fullName(), t.owner }));
		if (t.owner == null && conn != null && !conn.isAutoCommit()) {
			t.owner = key;
			t.saved = new RowSet(t.fields);
			t.saved.addAll(t.rows);
		}
	}

	/** The session's transaction state: 1 while its changes are posted, else 0 */
	public int transactionState(Connection2 conn) {
		Integer state = (Integer) states.get(Connection2.sessionKey(conn, ""));
		return state == null ? 0 : state.intValue();
	}

	public void setTransactionState(Connection2 conn, int state) {
		states.put(Connection2.sessionKey(conn, ""), new Integer(state));
	}

	/** Whether the session has changes to post: it is in a transaction */
	public boolean canPost(Connection2 conn) {
		return conn != null && !conn.isAutoCommit();
	}

	/** Ends the session's transaction: its changes stay */
	public void commit2(Connection2 conn) throws HgException {
		for (Iterator it = tables.values().iterator(); it.hasNext();)
			((Table) it.next()).post(conn);
	}

	/** Ends the session's transaction: its changes are undone */
	public void rollback2(Connection2 conn) throws HgException {
		for (Iterator it = tables.values().iterator(); it.hasNext();)
			((Table) it.next()).unpost(conn);
	}
}
