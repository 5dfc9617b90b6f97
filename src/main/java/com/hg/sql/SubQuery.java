package com.hg.sql;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.RowConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * A SELECT: [DISTINCT] list FROM sources [WHERE] [GROUP BY [HAVING]] [ORDER BY], or two of them
 * joined by UNION [ALL], MINUS or INTERSECT. A source is a RowSet variable (":name" or a name
 * found in the blocks), a table, a "//dir/item", a function giving rows or a sub-select in
 * brackets, with an alias; sources follow each other with "," or [INNER | LEFT [OUTER]] JOIN ...
 * ON. With several sources the fields are named "ALIAS.FIELD". execute leaves the RowSet in
 * cachedValue.
 */
public class SubQuery extends Query {
	private static final String[] CLAUSES = { " FROM ", " WHERE ", " GROUP BY ", " HAVING ", " ORDER BY " };
	private static final String[] SET_OPERATORS = { " UNION ", " MINUS ", " INTERSECT " };

	/** SELECTX: the rows are read for a change */
	public boolean lock;
	private String named;
	private String operator;
	private SubQuery left;
	private SubQuery right;
	private boolean distinct = false;
	private SelectList select;
	/** {source text, alias, join (0 ",", 1 INNER, 2 LEFT), ON Condition} */
	private ArrayList sources = new ArrayList();
	private Condition where;
	private Condition having;
	private ArrayList groupBy;
	private ArrayList orderBy;

	public SubQuery(Query parent, String sql) {
		this(parent, sql, false);
	}

	public SubQuery(Query parent, String sql, boolean selectx) {
		super(parent);
		this.sql = sql;
		this.lock = selectx;
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		String s = sql.trim();
		String inner;
		while ((inner = SqlUtils.unbracket(s)) != null)
			s = inner;
		if (s.startsWith("#")) {
			named = s.substring(1);
			prepared = true;
			return;
		}
		int at = -1;
		for (int i = 0; i < SET_OPERATORS.length; i++) {
			for (int p = SqlUtils.indexOf(s, SET_OPERATORS[i], 0); p >= 0; p = SqlUtils.indexOf(s, SET_OPERATORS[i], p + 1)) {
				if (p > at) {
					at = p;
					operator = SET_OPERATORS[i].trim();
				}
			}
		}
		if (at >= 0) {
			String rest = s.substring(at + operator.length() + 2).trim();
			if (operator.equals("UNION") && rest.startsWith("ALL ")) {
				operator = "UNION ALL";
				rest = rest.substring(4);
			}
			// an ORDER BY after the last part orders the whole result
			int order = SqlUtils.indexOf(rest, " ORDER BY ", 0);
			if (order >= 0) {
				orderBy = orderBy(rest.substring(order + 10));
				rest = rest.substring(0, order);
			}
			left = new SubQuery(parent, s.substring(0, at), lock);
			right = new SubQuery(parent, rest, lock);
			left.prepare();
			right.prepare();
			prepared = true;
			return;
		}
		if (s.startsWith("SELECTX ")) {
			lock = true;
			s = "SELECT " + s.substring(8);
		}
		if (!s.startsWith("SELECT "))
			throw new HgException(LocaleSettings.getString("parser.2", s));
		s = s.substring(7).trim();
		if (s.startsWith("DISTINCT ")) {
			distinct = true;
			s = s.substring(9);
		}
		int[] at2 = new int[CLAUSES.length];
		int end = s.length();
		for (int i = 0; i < CLAUSES.length; i++) {
			at2[i] = SqlUtils.indexOf(s, CLAUSES[i], 0);
			if (at2[i] >= 0 && at2[i] < end)
				end = at2[i];
		}
		select = new SelectList(this, s.substring(0, end));
		select.prepare();
		String text;
		if ((text = clause(s, at2, 0)) != null) {
			String[] items = SqlUtils.splitBy(text, ',');
			for (int i = 0; i < items.length; i++)
				addJoins(items[i]);
		}
		if ((text = clause(s, at2, 1)) != null)
			where = new Condition(this, text);
		if ((text = clause(s, at2, 2)) != null) {
			groupBy = new ArrayList();
			String[] items = SqlUtils.splitBy(text, ',');
			for (int i = 0; i < items.length; i++) {
				SqlExpression exp = new SqlExpression(this, items[i]);
				exp.prepare();
				groupBy.add(exp);
			}
		}
		if ((text = clause(s, at2, 3)) != null)
			having = new Condition(this, text);
		if ((text = clause(s, at2, 4)) != null)
			orderBy = orderBy(text);
		prepared = true;
	}

	/** {SqlExpression, Boolean descending} for each item of an ORDER BY */
	private ArrayList orderBy(String text) throws HgException {
		ArrayList list = new ArrayList();
		String[] items = SqlUtils.splitBy(text, ',');
		for (int i = 0; i < items.length; i++) {
			boolean desc = items[i].endsWith(" DESC");
			String item = desc ? items[i].substring(0, items[i].length() - 5)
					: items[i].endsWith(" ASC") ? items[i].substring(0, items[i].length() - 4) : items[i];
			SqlExpression exp = new SqlExpression(this, item.trim());
			exp.prepare();
			list.add(new Object[] { exp, Boolean.valueOf(desc) });
		}
		return list;
	}

	/** The text of clause i, up to the next clause */
	private static String clause(String s, int[] at, int i) {
		if (at[i] < 0)
			return null;
		int end = s.length();
		for (int j = 0; j < at.length; j++)
			if (at[j] > at[i] && at[j] < end)
				end = at[j];
		return s.substring(at[i] + CLAUSES[i].length(), end).trim();
	}

	private void addJoins(String item) throws HgException {
		int join = 0;
		String text = item;
		while (true) {
			int j = SqlUtils.indexOf(text, " JOIN ", 0);
			String part = j < 0 ? text : text.substring(0, j);
			int next = 1;
			if (part.endsWith(" LEFT OUTER") || part.endsWith(" LEFT")) {
				next = 2;
				part = part.substring(0, part.lastIndexOf(" LEFT"));
			} else if (part.endsWith(" INNER")) {
				part = part.substring(0, part.length() - 6);
			}
			Condition on = null;
			int o = SqlUtils.indexOf(part, " ON ", 0);
			if (o >= 0) {
				on = new Condition(this, part.substring(o + 4));
				part = part.substring(0, o);
			}
			part = part.trim();
			int sp = SqlUtils.indexOf(part, " ", 0);
			String source = sp < 0 ? part : part.substring(0, sp);
			String alias = sp < 0 ? "" : part.substring(sp + 1).trim();
			if (alias.startsWith("AS "))
				alias = alias.substring(3).trim();
			if (alias.length() == 0 && source.indexOf('(') < 0)
				alias = source.substring(source.lastIndexOf(source.startsWith("//") ? '/' : '.') + 1).replace(":", "");
			sources.add(new Object[] { source, alias, new Integer(join), on });
			if (j < 0)
				break;
			join = next;
			text = text.substring(j + 6);
		}
	}

	public void execute(Connection2 conn) throws HgException {
		super.execute(conn);
		RowSet result;
		if (named != null) {
			result = RowConverter.toRowSet(conn.executeNamed(parent, named));
		} else if (operator != null) {
			left.execute(conn);
			right.execute(conn);
			result = combine((RowSet) left.cachedValue, (RowSet) right.cachedValue);
			if (orderBy != null)
				result = SqlRunner.run(conn, result, new SelectList(this, "*"), null, null, orderBy, false);
		} else {
			result = SqlRunner.run(conn, rows(conn), select, groupBy, having, orderBy, distinct);
		}
		cachedValue = result;
		typeCode = 9001;
	}

	/** The rows of the sources, joined, that the WHERE condition keeps */
	private RowSet rows(Connection2 conn) throws HgException {
		RowSet work;
		if (sources.isEmpty()) {
			work = new RowSet();
			work.add();
			return work;
		}
		if (sources.size() == 1) {
			Object[] source = (Object[]) sources.get(0);
			RowSet rows = rowsOf(conn, (String) source[0]);
			work = new RowSet(rows.cloneFields());
			work.alise = (String) source[1];
			for (int i = 0; i < rows.size(); i++) {
				Row row = work.createRow();
				row.data = rows.getData(i);
				if (matches(conn, where, row))
					work.add(row);
			}
			return work;
		}
		ArrayList fields = new ArrayList();
		work = new RowSet(fields);
		ArrayList joined = new ArrayList();
		joined.add(new HashMap());
		for (int k = 0; k < sources.size(); k++) {
			Object[] source = (Object[]) sources.get(k);
			RowSet rows = rowsOf(conn, (String) source[0]);
			String prefix = ((String) source[1]).length() > 0 ? source[1] + "." : "";
			int first = fields.size();
			for (int j = 0; j < rows.fieldSize(); j++)
				fields.add(new Field(prefix + rows.fieldAt(j).getShortName(), rows.fieldAt(j).type));
			int join = ((Integer) source[2]).intValue();
			Condition on = (Condition) source[3];
			ArrayList next = new ArrayList();
			for (int l = 0; l < joined.size(); l++) {
				HashMap data = (HashMap) joined.get(l);
				boolean matched = false;
				for (int i = 0; i < rows.size(); i++) {
					Row row = work.createRow();
					row.data = new HashMap(data);
					for (int j = 0; j < rows.fieldSize(); j++)
						row.data.put(((Field) fields.get(first + j)).name, rows.get(i).get(j));
					if (matches(conn, on, row)) {
						next.add(row.data);
						matched = true;
					}
				}
				if (join == 2 && !matched)
					next.add(data);
			}
			joined = next;
		}
		for (int l = 0; l < joined.size(); l++) {
			Row row = work.createRow();
			row.data = (HashMap) joined.get(l);
			if (matches(conn, where, row))
				work.add(row);
		}
		return work;
	}

	private static boolean matches(Connection2 conn, Condition condition, Row row) throws HgException {
		if (condition == null)
			return true;
		condition.currentRow = row;
		return condition.evaluate(conn);
	}

	private RowSet rowsOf(Connection2 conn, String source) throws HgException {
		String inner = SqlUtils.unbracket(source);
		if (inner != null) {
			SubQuery query = new SubQuery(this, inner);
			query.execute(conn);
			return (RowSet) query.cachedValue;
		}
		if (source.indexOf('(') > 0) {
			FunctionCall call = new FunctionCall(this, source);
			call.execute(conn);
			return RowConverter.toRowSet(call.cachedValue);
		}
		String table = source.startsWith("//") ? conn.context.directory.resolve(conn, source) : source;
		if (source.startsWith("//")
				|| source.charAt(0) != ':' && conn.hasTable(RemotePath.schemaOf(table), RemotePath.tableOf(table)))
			return conn.getSchema(RemotePath.schemaOf(table)).getTable(RemotePath.tableOf(table)).getRows(conn);
		return getRowSet(conn, source.charAt(0) == ':' ? source.substring(1) : source);
	}

	/** UNION [ALL], MINUS or INTERSECT of two results, matching columns by position */
	private RowSet combine(RowSet a, RowSet b) {
		RowSet result = new RowSet(a.cloneFields());
		HashSet inB = new HashSet();
		for (int i = 0; i < b.size(); i++)
			inB.add(key(b.get(i)));
		HashSet seen = new HashSet();
		for (int i = 0; i < a.size(); i++) {
			String key = key(a.get(i));
			boolean keep = operator.equals("MINUS") ? !inB.contains(key)
					: operator.equals("INTERSECT") ? inB.contains(key) : true;
			if (keep && (operator.equals("UNION ALL") || seen.add(key)))
				copy(a.get(i), result);
		}
		if (operator.startsWith("UNION")) {
			for (int i = 0; i < b.size(); i++) {
				if (operator.equals("UNION ALL") || seen.add(key(b.get(i))))
					copy(b.get(i), result);
			}
		}
		return result;
	}

	private static String key(Row row) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < row.fieldSize(); i++)
			sb.append(RowConverter.toText(row.get(i))).append('\u0001');
		return sb.toString();
	}

	private static void copy(Row row, RowSet to) {
		Row r = to.add();
		for (int i = 0; i < row.fieldSize() && i < to.fieldSize(); i++)
			r.set(i, row.get(i));
	}
}
