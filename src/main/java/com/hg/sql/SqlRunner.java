package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.hg.data.ValueList;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Runs a select list over the rows of a RowSet. With an aggregate in the list, or with GROUP
 * BY, the list is evaluated once per group, a group being the RowSet of its rows.
 */
public class SqlRunner {
	public static RowSet run(Connection2 conn, RowSet rows, SelectList select) throws HgException {
		return run(conn, rows, select, null, null, null, false);
	}

	/**
	 * groupBy: SqlExpressions; orderBy: {SqlExpression, Boolean descending} pairs, read in the
	 * result row, then in the source row; a number n is the n-th result column.
	 */
	static RowSet run(Connection2 conn, RowSet rows, SelectList select, ArrayList groupBy, Condition having,
			ArrayList orderBy, boolean distinct) throws HgException {
		select.prepare();
		ArrayList sources = new ArrayList();
		if (groupBy != null || select.hasFunction()) {
			LinkedHashMap groups = new LinkedHashMap();
			for (int i = 0; i < rows.size(); i++) {
				Row row = rows.get(i);
				String key = "";
				for (int j = 0; groupBy != null && j < groupBy.size(); j++)
					key += RowConverter.toText(value((SqlExpression) groupBy.get(j), row, conn)) + "\u0001";
				RowSet group = (RowSet) groups.get(key);
				if (group == null) {
					group = new RowSet(rows.cloneFields());
					group.alise = rows.alise;
					groups.put(key, group);
				}
				group.add(row);
			}
			if (groups.isEmpty() && groupBy == null) {
				RowSet all = new RowSet(rows.cloneFields());
				all.alise = rows.alise;
				groups.put("", all);
			}
			for (java.util.Iterator it = groups.values().iterator(); it.hasNext();) {
				RowSet group = (RowSet) it.next();
				if (having != null) {
					having.currentRow = group;
					if (!having.evaluate(conn))
						continue;
				}
				sources.add(group);
			}
		} else {
			for (int i = 0; i < rows.size(); i++)
				sources.add(rows.get(i));
		}

		// result fields: one per item, a "*" item gives the fields of the rows
		ArrayList fields = new ArrayList();
		ArrayList values = new ArrayList();
		for (int s = 0; s < sources.size(); s++) {
			Object source = sources.get(s);
			ArrayList list = new ArrayList();
			for (int i = 0; i < select.items.size(); i++) {
				SelectItem item = (SelectItem) select.items.get(i);
				String prefix = starPrefix(item);
				if (prefix != null) {
					Row row = source instanceof RowSet ? (((RowSet) source).size() > 0 ? ((RowSet) source).get(0) : null)
							: (Row) source;
					for (int j = 0; j < rows.fieldSize(); j++) {
						if (!matchesPrefix(rows, j, prefix))
							continue;
						if (s == 0)
							fields.add(new Field(rows.fieldAt(j).name, rows.fieldAt(j).type));
						list.add(row == null ? null : row.get(j));
					}
				} else {
					Object v = value(item.expression, source, conn);
					if (s == 0)
						fields.add(new Field(columnName(item), item.expression.typeCode));
					list.add(v);
				}
			}
			values.add(list);
		}
		if (sources.isEmpty()) {
			Row template = rows.createRow();
			for (int i = 0; i < select.items.size(); i++) {
				SelectItem item = (SelectItem) select.items.get(i);
				String prefix = starPrefix(item);
				if (prefix != null) {
					for (int j = 0; j < rows.fieldSize(); j++)
						if (matchesPrefix(rows, j, prefix))
							fields.add(new Field(rows.fieldAt(j).name, rows.fieldAt(j).type));
				} else {
					item.expression.inferType(template);
					fields.add(new Field(columnName(item), item.expression.typeCode));
				}
			}
		}
		shortenNames(fields);

		RowSet result = new RowSet(fields);
		ArrayList keys = new ArrayList();
		HashSet seen = new HashSet();
		for (int s = 0; s < values.size(); s++) {
			ArrayList list = (ArrayList) values.get(s);
			if (distinct && !seen.add(rowKey(list)))
				continue;
			Row row = result.add();
			for (int i = 0; i < list.size(); i++)
				row.set(i, list.get(i));
			if (orderBy != null)
				keys.add(sortKeys(conn, orderBy, row, sources.get(s), list));
		}
		return orderBy == null ? result : sort(result, keys, orderBy);
	}

	private static String starPrefix(SelectItem item) {
		String text = item.expression.getSql().trim();
		if (text.equals("*"))
			return "";
		if (text.endsWith(".*"))
			return text.substring(0, text.length() - 1);
		return null;
	}

	private static boolean matchesPrefix(RowSet rows, int j, String prefix) {
		if (prefix.length() == 0)
			return true;
		String name = rows.fieldAt(j).name.toUpperCase();
		return name.startsWith(prefix) || prefix.equalsIgnoreCase(rows.alise + ".");
	}

	/** The alias, else the column's name, else the expression's text */
	private static String columnName(SelectItem item) {
		if (item.alias != null && item.alias.length() > 0)
			return item.alias;
		String text = item.expression.getSql().trim();
		if (item.expression.kind == SqlExpression.KIND_COLUMN) {
			if (text.charAt(0) == ':')
				text = text.substring(1);
			return text.substring(text.lastIndexOf('.') + 1);
		}
		return text;
	}

	/** "A.X" becomes "X" where no other result field has the short name X */
	private static void shortenNames(ArrayList fields) {
		for (int i = 0; i < fields.size(); i++) {
			Field f = (Field) fields.get(i);
			String s = f.getShortName();
			int n = 0;
			for (int j = 0; j < fields.size(); j++)
				if (((Field) fields.get(j)).getShortName().equalsIgnoreCase(s))
					n++;
			if (n == 1)
				f.name = s;
		}
	}

	/**
	 * An expression's value on a Row; on a group, the aggregate, or the value of its first row.
	 */
	static Object value(SqlExpression exp, Object source, Connection2 conn) throws HgException {
		exp.currentRow = source;
		exp.startNo = source instanceof RowSet ? 0 : 1;
		exp.execute(conn);
		if (exp.precedence == 4) {
			ValueList list = (ValueList) exp.cachedValue;
			return list.size() > 0 ? list.get(0) : "";
		}
		return exp.cachedValue;
	}

	private static String rowKey(ArrayList list) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++)
			sb.append(RowConverter.toText(list.get(i))).append('\u0001');
		return sb.toString();
	}

	private static Object[] sortKeys(Connection2 conn, ArrayList orderBy, Row row, Object source, ArrayList list)
			throws HgException {
		Object[] keys = new Object[orderBy.size()];
		for (int i = 0; i < orderBy.size(); i++) {
			SqlExpression exp = (SqlExpression) ((Object[]) orderBy.get(i))[0];
			if (exp.isConstant() && exp.lastValue instanceof Long) {
				keys[i] = list.get(RowConverter.toInt(exp.lastValue) - 1);
			} else {
				String name = exp.getSql();
				if (exp.kind == SqlExpression.KIND_COLUMN && row.getField(name) == null) {
					Object r = source instanceof RowSet ? (((RowSet) source).size() > 0 ? ((RowSet) source).get(0) : null)
							: source;
					keys[i] = value(exp, r, conn);
				} else
					keys[i] = value(exp, row, conn);
			}
		}
		return keys;
	}

	private static RowSet sort(RowSet result, final ArrayList keys, final ArrayList orderBy) {
		ArrayList order = new ArrayList();
		for (int i = 0; i < result.size(); i++)
			order.add(new Integer(i));
		Collections.sort(order, new Comparator() {
			public int compare(Object a, Object b) {
				Object[] ka = (Object[]) keys.get(((Integer) a).intValue());
				Object[] kb = (Object[]) keys.get(((Integer) b).intValue());
				for (int i = 0; i < ka.length; i++) {
					int type = ka[i] instanceof Number && kb[i] instanceof Number ? Types.DOUBLE
							: RowConverter.typeOf(ka[i] != null && !"".equals(ka[i]) ? ka[i] : kb[i]);
					int c = ValueComparator.compare(ka[i], kb[i], type);
					if (c != 0)
						return ((Boolean) ((Object[]) orderBy.get(i))[1]).booleanValue() ? -c : c;
				}
				return 0;
			}
		});
		RowSet sorted = new RowSet(result.cloneFields());
		for (int i = 0; i < order.size(); i++)
			sorted.add(result.get(((Integer) order.get(i)).intValue()));
		return sorted;
	}
}
