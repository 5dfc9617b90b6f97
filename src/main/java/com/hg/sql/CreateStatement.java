/*
 * Parses and runs a CREATE statement for any of the object kinds listed below. prepare splits the
 * text into the object type, the object name and the remaining text. For kinds other than SCHEMA,
 * USER, ROLE and DIRECTORY it also splits the name into schema and object. execute checks the
 * privilege for the kind and builds the object from the remaining text. It then adds the object to
 * the catalog or to the named schema, where Database.add rejects a name its kind already uses.
 * prepare must run first, because execute reads objectType, objectName and rest.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CREATE SCHEMA name | USER name IDENTIFIED BY password | ROLE name | DIRECTORY path |
 * TABLE [schema.]name (columns) | VIEW name AS select | INDEX name ON table (columns) |
 * SEQUENCE name [START WITH n] [INCREMENT BY n] | PROCEDURE name AS (script) |
 * TRIGGER name [AFTER] INSERT|UPDATE|DELETE ON table AS (script) | SYNONYM name FOR object |
 * DICTIONARY name [SET] options | ENTITY name (attributes).
 */
public class CreateStatement extends SqlCommand {
	public String objectType;
	public String schemaName = "";
	public String objectName;
	/** What follows the name */
	private String rest = "";

	public CreateStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		// substring(6) drops the six letters of CREATE, so the text must start with that keyword;
		// for example "CREATE TABLE S.T (A INT)" leaves "TABLE S.T (A INT)", which gives type
		// "TABLE", name "S.T" and rest "(A INT)".
		String s = sql.substring(6).trim();
		int i = s.indexOf(' ');
		// A type with nothing after it, such as "CREATE TABLE", has no name to read and is
		// rejected.
		if (i < 0)
			throw new HgException(LocaleSettings.getString("parser.2", sql));
		objectType = s.substring(0, i);
		s = s.substring(i + 1).trim();
		i = 0;
		// The name stops at a space or an opening bracket, so "T(A INT)" and "T (A INT)" both give
		// the name T.
		while (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '(')
			i++;
		objectName = s.substring(0, i);
		rest = s.substring(i).trim();
		// These four kinds belong to the catalog, so their names are kept whole; a directory path
		// such as "A/B" is not split.
		if (!objectType.equals("SCHEMA") && !objectType.equals("USER") && !objectType.equals("ROLE")
				&& !objectType.equals("DIRECTORY")) {
			schemaName = RemotePath.schemaOf(objectName);
			objectName = RemotePath.tableOf(objectName);
		}
		prepared = true;
	}

	/** The text after the keyword word, which must come first in rest */
	private String after(String word) throws HgException {
		// The word must be followed by a space or a bracket, so "AS(" is read as well as "AS (";
		// with rest "IDENTIFIED BY 'pw'", after("IDENTIFIED BY") gives "'pw'".
		if (!rest.startsWith(word + " ") && !rest.startsWith(word + "("))
			throw new HgException(LocaleSettings.getString("parser.1", word));
		return rest.substring(word.length()).trim();
	}

	/** A script in brackets or quotes, as it is kept */
	private static String body(String text) {
		// Text in brackets is unbracketed; when unbracket gives null the text is read as a quoted
		// string instead.
		return SqlUtils.unbracket(text) != null ? SqlUtils.unbracket(text) : SqlUtils.unquote(text);
	}

	/** The table "[schema.]name", by default in schema d */
	private static Table table(Connection2 conn, Database d, String name) throws HgException {
		String schema = RemotePath.schemaOf(name);
		// A schema prefix is looked up through the connection; without one the table is taken from
		// d, where getTable also finds views and synonyms.
		return (schema.length() > 0 ? conn.getSchema(schema) : d).getTable(RemotePath.tableOf(name));
	}

	public void execute(Connection2 conn) throws HgException {
		super.execute(conn);
		Catalog catalog = conn.database;
		// Every CREATE that succeeds gives an empty string with type code 12 as its result.
		typeCode = 12;
		cachedValue = "";
		if (objectType.equals("SCHEMA")) {
			Privileges.checkNamed(conn, Privileges.CREATE_SCHEMA, objectName);
			catalog.createSchema(objectName);
			return;
		} else if (objectType.equals("USER")) {
			Privileges.checkNamed(conn, Privileges.CREATE_USER, objectName);
			catalog.createUser(objectName, SqlUtils.unquote(after("IDENTIFIED BY")));
			return;
		} else if (objectType.equals("ROLE")) {
			Privileges.checkNamed(conn, Privileges.CREATE_ROLE, objectName);
			catalog.createRole(objectName);
			return;
		} else if (objectType.equals("DIRECTORY")) {
			catalog.directories.create(conn, objectName);
			return;
		}
		// schemaName comes from the prefix parsed in prepare and is "" when the name had none.
		Database d = conn.getSchema(schemaName);
		if (objectType.equals("TABLE") || objectType.equals("ENTITY")) {
			ArrayList columns = SqlUtils.toColumnList(rest);
			ArrayList fields = new ArrayList();
			// Entries that carry a constraint are left out of the fields; the full list,
			// constraints included, still goes to addColumnDefs below.
			for (int i = 0; i < columns.size(); i++) {
				if (((TemplateColumn) columns.get(i)).constraint == null)
					fields.add(columns.get(i));
			}
			// An entity is stored as a Table in d.entities only, without createTable, a key or
			// column definitions.
			if (objectType.equals("ENTITY")) {
				Privileges.checkEntity(conn, Privileges.ENTITY_1, d.name, objectName);
				d.add(d.entities, "entity", objectName, new Table(objectName, d, fields));
				return;
			}
			Privileges.checkSchema(conn, Privileges.CREATE_TABLE, d);
			d.createTable(null, objectName, fields);
			Table table = d.getTable(objectName);
			// Key columns are joined with commas in column order; for example, keys on A and C
			// give "A,C". This needs table.key to be non-null to start with.
			for (int i = 0; i < fields.size(); i++) {
				TemplateColumn c = (TemplateColumn) fields.get(i);
				if (c.key != null)
					table.key = table.key.length() > 0 ? table.key + "," + c.name : c.name;
			}
			catalog.addColumnDefs(table, SqlUtils.toList(columns));
		} else if (objectType.equals("VIEW")) {
			Privileges.checkSchema(conn, Privileges.CREATE_VIEW, d);
			d.add(d.views, "view", objectName, new View(objectName, d, after("AS")));
		} else if (objectType.equals("INDEX")) {
			Privileges.checkSchema(conn, Privileges.CREATE_INDEX, d);
			// For "ON S.T (A, B+1)" the table is S.T and each of "A" and "B+1" is prepared as its
			// own expression.
			String on = after("ON");
			int i = on.indexOf('(');
			if (i < 0)
				throw new HgException(LocaleSettings.getString("parser.1", "("));
			Table table = table(conn, d, on.substring(0, i).trim());
			String[] columns = SqlUtils.splitBy(SqlUtils.unbracket(on.substring(i)), ',');
			ArrayList filters = new ArrayList();
			for (int j = 0; j < columns.length; j++) {
				SqlExpression exp = new SqlExpression(parent, columns[j]);
				exp.prepare();
				filters.add(exp);
			}
			TableIndex index = new TableIndex(objectName, table, filters);
			// The index records the schema and name of the indexed table, which can differ from d
			// when the ON clause names another schema, yet it is kept in d.indexes.
			index.schema = table.schema.name;
			index.tableName = table.name;
			d.add(d.indexes, "index", objectName, index);
		} else if (objectType.equals("SEQUENCE")) {
			Privileges.checkSchema(conn, Privileges.CREATE_SEQUENCE, d);
			// Words are read in threes: keyword, connecting word, value. "START WITH 5 INCREMENT
			// BY 2" gives START=5 and INCREMENT=2, and a trailing group shorter than three words
			// is ignored.
			String[] words = rest.split(" ");
			HashMap options = new HashMap();
			for (int i = 0; i + 2 < words.length; i += 3)
				options.put(words[i], words[i + 2]);
			// Each option is read by RowConverter.toLong with 1 as its second argument.
			d.add(d.sequences, "sequence", objectName, new Sequence(objectName, d,
					RowConverter.toLong(options.get("START"), 1), RowConverter.toLong(options.get("INCREMENT"), 1)));
		} else if (objectType.equals("PROCEDURE")) {
			Privileges.checkSchema(conn, Privileges.CREATE_PROCEDURE, d);
			d.add(d.procedures, "procedure", objectName, new Procedure(objectName, d, body(after("AS"))));
		} else if (objectType.equals("TRIGGER")) {
			Privileges.checkSchema(conn, Privileges.CREATE_TRIGGER, d);
			// The optional AFTER is dropped, so "AFTER INSERT ON T AS (...)" gives the event
			// "INSERT", the table T and the script.
			if (rest.startsWith("AFTER "))
				rest = rest.substring(6);
			int on = rest.indexOf(" ON "), as = SqlUtils.indexOf(rest, " AS ", 0);
			// ON must come before AS; the error names ON when it is missing, otherwise AS.
			if (on < 0 || as < on)
				throw new HgException(LocaleSettings.getString("parser.1", on < 0 ? "ON" : "AS"));
			Table table = table(conn, d, rest.substring(on + 4, as).trim());
			d.add(d.triggers, "trigger", objectName, new Trigger(objectName, table.schema.name, table.name,
					rest.substring(0, on).trim(), body(rest.substring(as + 4))));
		} else if (objectType.equals("SYNONYM")) {
			Privileges.checkSchema(conn, Privileges.CREATE_SYNONYM, d);
			d.add(d.synonyms, "synonym", objectName, new Synonym(objectName, d.name, after("FOR")));
		} else if (objectType.equals("DICTIONARY")) {
			Privileges.checkDictionary(conn, Privileges.CREATE_DICTIONARY, d.name, objectName);
			// Options are read in pairs of name and value after an optional SET; a name left
			// without a value gets "".
			String[] options = SqlUtils.splitOptions(rest.startsWith("SET ") ? rest.substring(4) : rest);
			HashMap dictionary = new HashMap();
			for (int i = 0; i < options.length; i += 2)
				dictionary.put(options[i], i + 1 < options.length ? options[i + 1] : "");
			d.add(d.dictionaries, "dictionary", objectName, dictionary);
		} else {
			// Any other type is rejected, but only after the schema has been looked up.
			throw new HgException(LocaleSettings.getString("parser.2", sql));
		}
	}
}
