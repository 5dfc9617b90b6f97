/*
 * Holds the schemas, users and roles in plain hash maps keyed by name, and carries out the DDL
 * that changes them. Lookups go through find, which throws a localized "obj.2" error for a missing
 * name, so the getters never return null. Creations go through add, which throws "obj.3" for a
 * duplicate. Drops look for dependents first and refuse with "obj.4" unless FULLY is given. Column
 * edits rewrite the table's field list, every stored row and the comma-separated key string, then
 * call reload; the maps have no locking in this class.
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.MapUtil;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * What the sessions of one server share: its schemas, users and roles, directories and
 * dictionary. A new catalog has the role DBA, its user HG (password "hg"), the schema HG and the
 * schema SYS, whose V_CONNECTION lists the sessions.
 * Names are upper case, as the parser gives them.
 */
public class Catalog {
	public Dictionary dictionary = new Dictionary();
	public Directory directories = new Directory();
	/** The open sessions by id */
	public HashMap sessions = new HashMap();
	/**
	 * Schema name to Database; getSchema casts whatever it finds here to Database.
	 */
	public HashMap schemas = new HashMap();
	/**
	 * User name to User; dropRole walks these values to strip a dropped role.
	 */
	public HashMap users = new HashMap();
	/**
	 * Role name to Role; the same Role object is referenced from each User.roles list, which is
	 * why role removal works by object.
	 */
	public HashMap roles = new HashMap();

	/**
	 * The DBA role must exist before HG can hold it, and HG holds that very object, so a later
	 * dropRole of DBA also strips it from HG.
	 */
	public Catalog() {
		Role dba = new Role("DBA");
		roles.put(dba.name, dba);
		User hg = new User("HG", "hg");
		hg.roles.add(dba);
		users.put(hg.name, hg);
		schemas.put("HG", newSchema("HG"));
		Database sys = newSchema("SYS");
		ArrayList fields = new ArrayList();
		fields.add(new Field("CONN_ID", Types.VARCHAR));
		fields.add(new Field("USER_NAME", Types.VARCHAR));
		fields.add(new Field("AUTOCOMMIT", Types.BOOLEAN));
		// V_CONNECTION keeps no stored rows: getRows is overridden so each read builds a fresh
		// RowSet from the live sessions map, reflecting sessions opened or closed since the last
		// query.
		sys.tables.put("V_CONNECTION", new Table("V_CONNECTION", sys, fields) {
			/** A row for each open session */
			public RowSet getRows(Connection2 conn) {
				RowSet rows = new RowSet(fields);
				for (Iterator it = sessions.values().iterator(); it.hasNext();) {
					Connection2 session = (Connection2) it.next();
					Row row = rows.add();
					row.set("CONN_ID", session.id);
					row.set("USER_NAME", session.user.name);
					row.set("AUTOCOMMIT", Boolean.valueOf(session.isAutoCommit()));
				}
				return rows;
			}
		});
		schemas.put(sys.name, sys);
	}

	/**
	 * Builds the object description used in the error messages here: the localized text for "obj."
	 * plus the kind, then a colon and the name, such as the schema text followed by ":HG".
	 */
	static String label(String kind, String name) {
		return LocaleSettings.getString("obj." + kind) + ":" + name;
	}

	private static Object find(HashMap map, String kind, String name) throws HgException {
		Object o = map.get(name);
		if (o == null)
			throw new HgException(LocaleSettings.getString("obj.2", label(kind, name)));
		return o;
	}

	/**
	 * Tests containsKey rather than get, so a taken name is refused even if its value were null;
	 * on a clash the map is left unchanged.
	 */
	private static void add(HashMap map, String kind, String name, Object o) throws HgException {
		if (map.containsKey(name))
			throw new HgException(LocaleSettings.getString("obj.3", label(kind, name)));
		map.put(name, o);
	}

	/**
	 * Creates a schema without registering it, so each caller decides where it goes: add rejects a
	 * duplicate, and createUser can skip a name that already exists.
	 */
	private Database newSchema(String name) {
		Database d = new Database();
		d.name = name;
		d.catalog = this;
		return d;
	}

	public Database getSchema(String name) throws HgException {
		return (Database) find(schemas, "schema", name);
	}

	public User getUser(String name) throws HgException {
		return (User) find(users, "user", name);
	}

	public Role getRole(String name) throws HgException {
		return (Role) find(roles, "role", name);
	}

	public void createSchema(String name) throws HgException {
		add(schemas, "schema", name, newSchema(name));
	}

	/**
	 * Every option is copied into the schema's options; TYPE, if given, also replaces type, read
	 * with the current type as the fallback.
	 */
	public void alterSchema(String name, HashMap options) throws HgException {
		Database d = getSchema(name);
		d.options.putAll(options);
		d.type = MapUtil.getString(options, "TYPE", d.type);
	}

	/** Drops a schema; one that still holds objects only FULLY, with them */
	public void dropSchema(String name, boolean fully) throws HgException {
		// Only these seven maps count toward "holds objects"; indexes, triggers and relations are
		// not part of the sum.
		Database d = getSchema(name);
		if (!fully && d.tables.size() + d.views.size() + d.sequences.size() + d.procedures.size()
				+ d.synonyms.size() + d.dictionaries.size() + d.entities.size() > 0)
			throw new HgException(LocaleSettings.getString("obj.4", label("schema", name)));
		// Removing the map entry takes the contained objects with it; nothing else is walked.
		schemas.remove(name);
	}

	/** A user with the schema of its name */
	public void createUser(String name, String password) throws HgException {
		// The user is added first, so a duplicate name throws before any schema is made; an
		// existing schema of that name, such as one from CREATE SCHEMA, is reused rather than
		// replaced.
		add(users, "user", name, new User(name, password));
		if (!schemas.containsKey(name))
			schemas.put(name, newSchema(name));
	}

	public void alterUser(String name, HashMap options) throws HgException {
		User user = getUser(name);
		// Only PASSWORD is read, with the old password as the fallback; other keys in the options
		// are ignored.
		user.password = MapUtil.getString(options, "PASSWORD", user.password);
	}

	public void dropUser(String name) throws HgException {
		// The lookup is there only to throw the not-found error; the user's schema stays in
		// schemas.
		getUser(name);
		users.remove(name);
	}

	public void createRole(String name) throws HgException {
		add(roles, "role", name, new Role(name));
	}

	/** Drops a role; its users lose it */
	public void dropRole(String name) throws HgException {
		// The lookup runs first so an unknown name throws before anything changes; the same object
		// is then removed from every user's roles list.
		Role role = getRole(name);
		roles.remove(name);
		for (Iterator it = users.values().iterator(); it.hasNext();)
			((User) it.next()).roles.remove(role);
	}

	/**
	 * Lookups run inside the loops, so an unknown name met midway throws after earlier users
	 * already got their roles; the contains test keeps a role from being listed twice.
	 */
	public void grantRolesToUsers(String[] users, String[] roles) throws HgException {
		for (int i = 0; i < users.length; i++) {
			User user = getUser(users[i]);
			for (int j = 0; j < roles.length; j++) {
				Role role = getRole(roles[j]);
				if (!user.roles.contains(role))
					user.roles.add(role);
			}
		}
	}

	/**
	 * Removing a role the user does not hold changes nothing, but an unknown user or role name
	 * still throws.
	 */
	public void revokeRolesFromUsers(String[] users, String[] roles) throws HgException {
		for (int i = 0; i < users.length; i++) {
			User user = getUser(users[i]);
			for (int j = 0; j < roles.length; j++)
				user.roles.remove(getRole(roles[j]));
		}
	}

	public void grantPrivilegeOnRoles(String[] roles, String privilege, String condition, boolean append)
			throws HgException {
		for (int i = 0; i < roles.length; i++)
			grant(getRole(roles[i]).privileges, privilege, condition, append);
	}

	public void grantPrivilegeToUsers(String[] users, String privilege, String condition, boolean append)
			throws HgException {
		for (int i = 0; i < users.length; i++)
			grant(getUser(users[i]).privileges, privilege, condition, append);
	}

	/**
	 * Each privilege of the list "A,B" is held where the condition holds; APPEND widens the
	 * condition it had with OR.
	 */
	private static void grant(HashMap privileges, String privilege, String condition, boolean append) {
		// Names are trimmed after splitting, so "SELECT, DELETE" yields the keys SELECT and
		// DELETE.
		String[] keys = privilege.split(",");
		for (int i = 0; i < keys.length; i++) {
			String old = (String) privileges.get(keys[i].trim());
			// Example: with DELETE held under "A=1", granting "SELECT,DELETE" on "B=2" with APPEND
			// stores SELECT as "B=2" and DELETE as "(A=1) OR (B=2)"; without APPEND, or with an
			// empty old condition, the new one replaces it.
			privileges.put(keys[i].trim(), append && old != null && old.length() > 0
					? "(" + old + ") OR (" + condition + ")" : condition);
		}
	}

	/** Roles null: the privileges are taken from the users */
	public void revokePrivilege(String[] users, String[] roles, String privilege) throws HgException {
		// Either array may be null, and that side is then skipped; a privilege the holder lacks is
		// ignored, but an unknown user or role throws.
		String[] keys = privilege.split(",");
		for (int i = 0; users != null && i < users.length; i++) {
			User user = getUser(users[i]);
			for (int j = 0; j < keys.length; j++)
				user.privileges.remove(keys[j].trim());
		}
		for (int i = 0; roles != null && i < roles.length; i++) {
			Role role = getRole(roles[i]);
			for (int j = 0; j < keys.length; j++)
				role.privileges.remove(keys[j].trim());
		}
	}

	/** Drops a table; one that has indexes or triggers only FULLY, with them */
	public void dropTable(String schema, String name, boolean fully) throws HgException {
		Database d = getSchema(schema);
		// Dependents are collected by name, indexes by tableName and triggers by table, before
		// anything is removed, so a refusal leaves the schema untouched.
		ArrayList dependents = new ArrayList();
		for (Iterator it = d.indexes.values().iterator(); it.hasNext();) {
			TableIndex index = (TableIndex) it.next();
			if (index.tableName.equals(name))
				dependents.add(index.name);
		}
		for (Iterator it = d.triggers.values().iterator(); it.hasNext();) {
			Trigger trigger = (Trigger) it.next();
			if (trigger.table.equals(name))
				dependents.add(trigger.name);
		}
		if (!fully && dependents.size() > 0)
			throw new HgException(LocaleSettings.getString("obj.4", label("table", schema + "." + name)));
		// The table goes before its dependents; each collected name is then removed from both the
		// index and the trigger map, a no-op in the map that lacks it.
		d.remove(d.tables, "table", name);
		for (int i = 0; i < dependents.size(); i++) {
			d.indexes.remove(dependents.get(i));
			d.triggers.remove(dependents.get(i));
		}
	}

	public void dropView(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.views, "view", name);
	}

	public void dropSequence(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.sequences, "sequence", name);
	}

	public void dropProcedure(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.procedures, "procedure", name);
	}

	public void dropTrigger(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.triggers, "trigger", name);
	}

	public void dropIndex(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.indexes, "index", name);
	}

	public void dropSynonym(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.synonyms, "synonym", name);
	}

	/**
	 * Only SQL is read, with the current text as the fallback, and only the first statement of the
	 * split text is kept.
	 */
	public void alterView(String schema, String name, HashMap options) throws HgException {
		View view = getSchema(schema).getView(name);
		// the option's text is quoted: read it as a statement is read
		view.sql = SqlUtils.split(MapUtil.getString(options, "SQL", view.sql))[0];
	}

	public void alterDictionary(String schema, String name, HashMap options) throws HgException {
		Database d = getSchema(schema);
		HashMap dictionary = (HashMap) d.find(d.dictionaries, "dictionary", name, null);
		dictionary.putAll(options);
		// RELOAD is removed after the merge, so it is never stored with the dictionary's other
		// options.
		dictionary.remove("RELOAD");
	}

	public void dropDictionary(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.dictionaries, "dictionary", name);
	}

	/** Options KEY (the key fields) and REMARKS; the others are kept as they are */
	public void setTableOptions(String schema, String name, HashMap options) throws HgException {
		Table table = getSchema(schema).getTable(name);
		// All options are also kept in the table's options map, so KEY and REMARKS appear there as
		// well as in their own fields.
		table.options.putAll(options);
		table.key = MapUtil.getString(options, "KEY", table.key);
		table.remarks = MapUtil.getString(options, "REMARKS", table.remarks);
	}

	public void reloadTable(String schema, String name) throws HgException {
		getSchema(schema).getTable(name).reload();
	}

	/** Adds columns (constraints among them aside); the rows get each column's default */
	public void addColumns(String schema, String name, ArrayList columns) throws HgException {
		addColumns(getSchema(schema).getTable(name), columns);
	}

	/**
	 * Columns are applied one at a time, so a duplicate name met midway leaves the earlier columns
	 * added and reload not called.
	 */
	private static void addColumns(Table table, ArrayList columns) throws HgException {
		for (int i = 0; i < columns.size(); i++) {
			TemplateColumn c = (TemplateColumn) columns.get(i);
			// Definitions that carry a constraint name are skipped here; addColumnDefs is the
			// routine that reads them.
			if (c.constraint != null)
				continue;
			if (table.rows.getField(c.name) != null)
				throw new HgException(LocaleSettings.getString("obj.3", table.fullName() + "." + c.name));
			table.fields.add(c);
			// The default is converted to the column's type once per stored row; a table with no
			// rows only gains the field.
			for (int j = 0; j < table.rows.size(); j++)
				table.rows.get(j).set(c.name, RowConverter.convert(c.defaultValue, c.type));
			if (c.key != null)
				table.key = table.key.length() > 0 ? table.key + "," + c.name : c.name;
		}
		table.reload();
	}

	public void dropColumns(String schema, String name, ArrayList columns) throws HgException {
		dropColumns(getSchema(schema).getTable(name), columns);
	}

	private static void dropColumns(Table table, ArrayList columns) throws HgException {
		for (int i = 0; i < columns.size(); i++) {
			TemplateColumn c = (TemplateColumn) columns.get(i);
			if (c.constraint != null)
				continue;
			Field f = field(table, c.name);
			table.fields.remove(f);
			for (int j = 0; j < table.rows.size(); j++)
				table.rows.get(j).data.remove(f.name);
			// Wrapping both in commas matches whole names only: with key "ID,CODE", CODE matches
			// ",CODE," but COD does not; any match clears the whole key rather than only the
			// dropped name.
			if (("," + table.key + ",").indexOf("," + f.name + ",") >= 0)
				table.key = "";
		}
		table.reload();
	}

	/**
	 * Each column named "OLD,NEW" takes the new name and definition; the values are converted
	 * to the new type.
	 */
	public void modifyColumns(String schema, String name, ArrayList columns) throws HgException {
		modifyColumns(getSchema(schema).getTable(name), columns);
	}

	private static void modifyColumns(Table table, ArrayList columns) throws HgException {
		for (int i = 0; i < columns.size(); i++) {
			TemplateColumn c = (TemplateColumn) columns.get(i);
			// c.name must contain a comma: "AMT,AMOUNT" gives old name AMT and new name AMOUNT,
			// and c itself, renamed, replaces the old field at its position.
			String old = c.name.substring(0, c.name.indexOf(','));
			c.name = c.name.substring(c.name.indexOf(',') + 1);
			Field f = field(table, old);
			table.fields.set(table.fields.indexOf(f), c);
			for (int j = 0; j < table.rows.size(); j++) {
				Row row = table.rows.get(j);
				// remove returns the old value, so moving it to the new key and converting it is
				// one step; when the name is unchanged the same key is rewritten.
				row.data.put(c.name, RowConverter.convert(row.data.remove(f.name), c.type));
			}
			// Example: key "ID,AMT" with AMT renamed AMOUNT becomes ",ID,AMOUNT," and then
			// "ID,AMOUNT"; an empty key goes ",," and then "".
			table.key = ("," + table.key + ",").replace("," + f.name + ",", "," + c.name + ",");
			table.key = table.key.length() > 1 ? table.key.substring(1, table.key.length() - 1) : "";
		}
		table.reload();
	}

	/**
	 * Looks the name up in the row set's fields and throws "obj.2" naming table.column when it is
	 * absent.
	 */
	private static Field field(Table table, String name) throws HgException {
		Field f = table.rows.getField(name);
		if (f == null)
			throw new HgException(LocaleSettings.getString("obj.2", table.fullName() + "." + name));
		return f;
	}

	/** Adds the key constraints among the definitions, after the rows are checked against them */
	public void addColumnDefs(Table table, ArrayList defs) throws HgException {
		for (int i = 0; i < defs.size(); i++) {
			TemplateColumn c = (TemplateColumn) defs.get(i);
			// Every definition here must carry a key; one without throws the PRIMARY KEY parser
			// error.
			if (c.key == null)
				throw new HgException(LocaleSettings.getString("parser.1", "PRIMARY KEY"));
			String key = table.key;
			// The new key is set before the check because keyOf reads table.key; on a duplicate
			// the old key is restored before throwing. Example: rows with ID 1, 2, 1 under key ID
			// fail on the third row, whose repeated keyOf value is named in "table.1".
			table.key = c.key;
			HashSet keys = new HashSet();
			for (int j = 0; j < table.rows.size(); j++) {
				String value = table.keyOf(table.rows.get(j).data);
				if (!keys.add(value)) {
					table.key = key;
					throw new HgException(LocaleSettings.getString("table.1", new String[] { table.fullName(), value }));
				}
			}
			// A table holds one key and one key name, so each later definition replaces the
			// earlier one.
			table.keyName = c.constraint;
			table.keyEnabled = true;
		}
	}

	public void dropColumnDefs(Table table, ArrayList defs) throws HgException {
		for (int i = 0; i < defs.size(); i++) {
			String name = ((TemplateColumn) defs.get(i)).constraint;
			// Only the table's own keyName can be dropped, and only while a key is set; the key
			// columns stay as fields and only the key is cleared.
			if (!name.equals(table.keyName) || table.key.length() == 0)
				throw new HgException(LocaleSettings.getString("obj.2", table.fullName() + "." + name));
			table.key = "";
			table.keyName = "";
		}
	}

	public void setConstraintsEnabled(Table table, String[] constraints, boolean enabled) throws HgException {
		for (int i = 0; i < constraints.length; i++) {
			// Names are trimmed before the test; the only constraint a table has is its key, so
			// each name must equal keyName, and enabled only sets keyEnabled.
			if (!constraints[i].trim().equals(table.keyName) || table.key.length() == 0)
				throw new HgException(LocaleSettings.getString("obj.2", table.fullName() + "." + constraints[i]));
			table.keyEnabled = enabled;
		}
	}

	/**
	 * Entities are Table objects in the schema's entities map, so the same column routines used
	 * for tables apply to them.
	 */
	private Table entity(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		return (Table) d.find(d.entities, "entity", name, null);
	}

	public void alterEntitySet(String schema, String name, HashMap options) throws HgException {
		entity(schema, name).options.putAll(options);
	}

	public void addEntityAttributes(String schema, String name, ArrayList columns) throws HgException {
		addColumns(entity(schema, name), columns);
	}

	public void dropEntityAttributes(String schema, String name, ArrayList columns) throws HgException {
		dropColumns(entity(schema, name), columns);
	}

	public void modifyEntityAttributes(String schema, String name, ArrayList columns) throws HgException {
		modifyColumns(entity(schema, name), columns);
	}

	/** Relates the entity to the target entity where the condition on holds */
	public void addEntityRelation(String schema, String name, String target, String on) throws HgException {
		// Both entities are looked up only to throw if either is missing; a target without a
		// schema is looked for in the relation's own schema.
		entity(schema, name);
		entity(RemotePath.schemaOf(target).length() > 0 ? RemotePath.schemaOf(target) : schema,
				RemotePath.tableOf(target));
		// The key is "NAME>TARGET" with the target as written, so "ORDERS>SALES.CUSTOMER" and
		// "ORDERS>CUSTOMER" are different keys; adding the same key again replaces the condition.
		getSchema(schema).relations.put(name + ">" + target, on);
	}

	public void dropEntityRelation(String schema, String name, String[] targets) throws HgException {
		Database d = getSchema(schema);
		for (int i = 0; i < targets.length; i++)
			d.remove(d.relations, "entity", name + ">" + targets[i].trim());
	}

	/** Drops an entity with its relations */
	public void dropEntity(String schema, String name) throws HgException {
		Database d = getSchema(schema);
		d.remove(d.entities, "entity", name);
		// Relations from this entity sit in its own schema and start with "NAME>"; Iterator.remove
		// lets them go while the keys are walked.
		for (Iterator it = d.relations.keySet().iterator(); it.hasNext();) {
			if (((String) it.next()).startsWith(name + ">"))
				it.remove();
		}
		// Relations into it may sit in any schema: each key's target is resolved against the
		// schema holding it, so "ORDERS>CUSTOMER" in schema SALES points at SALES.CUSTOMER.
		for (Iterator s = schemas.values().iterator(); s.hasNext();) {
			Database db = (Database) s.next();
			for (Iterator it = db.relations.keySet().iterator(); it.hasNext();) {
				String target = (String) it.next();
				target = target.substring(target.indexOf('>') + 1);
				String targetSchema = RemotePath.schemaOf(target).length() > 0 ? RemotePath.schemaOf(target) : db.name;
				if (targetSchema.equals(schema) && RemotePath.tableOf(target).equals(name))
					it.remove();
			}
		}
	}
}
