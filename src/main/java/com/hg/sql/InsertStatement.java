/*
 * Parses INSERT text into a target, an optional field list, and either VALUES expressions or a
 * SELECT sub-query. buildRow and buildRows then produce the data, converted to the field types.
 * With no field list in the text, fields stays null and must be set through setFields before
 * either build method runs, since both read fields.size().
 */
package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * INSERT INTO target [(fields)] VALUES (values) | SELECT ...; the target is [schema.]table,
 * :variable or //directory/item.
 */
public class InsertStatement extends SqlCommand {
	/** 1: VALUES, 2: a SELECT */
	public int insertMode = 0;
	private String tableName;
	private ArrayList fields;
	private ArrayList values = new ArrayList();
	private SubQuery select;

	public InsertStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		// substring(7) drops "INSERT ", and INTO is required.
		String s = sql.substring(7).trim();
		if (!s.startsWith("INTO "))
			throw new HgException(LocaleSettings.getString("parser.1", "INTO"));
		s = s.substring(5).trim();
		// "INSERT INTO T(A,B) VALUES (1, 'x')" gives the target T, the fields A and B, and the
		// expressions 1 and 'x'.
		int i = 0;
		while (i < s.length() && s.charAt(i) != ' ' && s.charAt(i) != '(')
			i++;
		tableName = s.substring(0, i);
		s = s.substring(i).trim();
		if (s.startsWith("(")) {
			// The field list ends at the first closing bracket.
			i = s.indexOf(')');
			String[] names = SqlUtils.splitBy(s.substring(1, i), ',');
			fields = new ArrayList();
			// no type yet: values are kept as they are, for the target to convert
			for (int j = 0; j < names.length; j++)
				fields.add(new Field(names[j], java.sql.Types.NULL));
			s = s.substring(i + 1).trim();
		}
		if (s.startsWith("VALUES")) {
			insertMode = 1;
			// The VALUES list must be in brackets; otherwise unbracket gives null and the error
			// names "(".
			String list = SqlUtils.unbracket(s.substring(6));
			if (list == null)
				throw new HgException(LocaleSettings.getString("parser.1", "("));
			String[] items = SqlUtils.splitBy(list, ',');
			for (int j = 0; j < items.length; j++) {
				SqlExpression exp = new SqlExpression(parent, items[j]);
				exp.prepare();
				values.add(exp);
			}
		} else if (s.startsWith("SELECT ") || s.startsWith("(SELECT ")) {
			insertMode = 2;
			// A SELECT in brackets has them removed before it is prepared.
			select = new SubQuery(parent, SqlUtils.unbracket(s) != null ? SqlUtils.unbracket(s) : s);
			select.prepare();
		} else {
			throw new HgException(LocaleSettings.getString("parser.1", "VALUES"));
		}
		prepared = true;
	}

	public String getSchemaName() {
		return tableName.startsWith("//") || tableName.startsWith(":") ? "" : RemotePath.schemaOf(tableName);
	}

	public String getTableName() {
		return tableName.startsWith("//") || tableName.startsWith(":") ? tableName : RemotePath.tableOf(tableName);
	}

	public ArrayList getFields() {
		return fields;
	}

	public void setFields(ArrayList fields) {
		this.fields = fields;
	}

	/** Field name to value, each value converted to its field's type */
	public HashMap buildRow(Connection2 conn) throws HgException {
		// The number of values must equal the number of fields. Each value is converted to its
		// field's type, which is Types.NULL for fields parsed here unless setFields supplied typed
		// ones.
		if (values.size() != fields.size())
			throw new HgException(LocaleSettings.getString("table.4", getTableName()));
		HashMap row = new HashMap();
		for (int i = 0; i < values.size(); i++) {
			SqlExpression exp = (SqlExpression) values.get(i);
			exp.execute(conn);
			Field f = (Field) fields.get(i);
			row.put(f.name, RowConverter.convert(exp.cachedValue, f.type));
		}
		return row;
	}

	/** The rows of the SELECT, their columns taken in order as the fields */
	public RowSet buildRows(Connection2 conn) throws HgException {
		// Columns are matched by position, not by name: "SELECT X, Y" into (A, B) fills A from X
		// and B from Y.
		select.execute(conn);
		RowSet result = RowConverter.toRowSet(select.cachedValue);
		if (result.fieldSize() != fields.size())
			throw new HgException(LocaleSettings.getString("table.4", getTableName()));
		RowSet rows = new RowSet(fields);
		for (int i = 0; i < result.size(); i++) {
			HashMap row = new HashMap();
			for (int j = 0; j < fields.size(); j++) {
				Field f = (Field) fields.get(j);
				row.put(f.name, RowConverter.convert(result.get(i).get(j), f.type));
			}
			// Each converted row is added to the new set, which takes the insert's fields.
			rows.add().setData(row);
		}
		return rows;
	}
}
