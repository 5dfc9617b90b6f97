/*
 * Parses a condition's text once, in prepare, into a tree: OR, AND and NOT nodes hold child
 * Conditions in parts, and predicate nodes hold prepared SqlExpressions for their operands.
 * evaluate walks the tree, passing the current row or group to each child through currentRow
 * before running it, then compares operand values under a type chosen by commonType. evaluate
 * calls prepare itself when it has not run. Keywords are found in their spaced forms, such as " OR
 * " and " LIKE ", through SqlUtils.indexOf.
 */
package com.hg.sql;

import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.RowConverter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A SQL condition: OR, AND, NOT and brackets over comparisons (= != <> < <= > >=), [NOT] LIKE,
 * [NOT] IN (list or sub-select), [NOT] BETWEEN, IS [NOT] NULL, EXISTS (sub-select) or a value
 * read as a boolean. NULL is "", so IS NULL holds for null and "". Columns come from currentRow,
 * else from row; with a RowSet (a group) an aggregate is taken over its rows.
 */
public class Condition extends SqlCommand {
	private static final int OR = 1, AND = 2, NOT = 3, COMPARE = 4, LIKE = 5, IN = 6, BETWEEN = 7,
			IS_NULL = 8, EXISTS = 9, VALUE = 10;
	/**
	 * Two-character operators come first, so "A<=B" is not cut at "<" leaving "=B"; the first
	 * operator in this order that occurs past position 0 is taken.
	 */
	private static final String[] COMPARISONS = { "<=", ">=", "<>", "!=", "=", "<", ">" };

	/** Variables of the condition, when there is no current row */
	public Row row;

	private int kind;
	private boolean negated = false;
	private String operator;
	/**
	 * Child Conditions for OR, AND and NOT; otherwise SqlExpressions, the left operand at 0 and
	 * the right side, range ends or list items after it.
	 */
	private ArrayList parts = new ArrayList();

	public Condition(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		// Only the first statement of the text is used; outer brackets are peeled repeatedly, but
		// a bracketed SELECT is kept whole so it stays a sub-select.
		String s = SqlUtils.split(sql)[0];
		String inner;
		while ((inner = SqlUtils.unbracket(s)) != null && !inner.startsWith("SELECT "))
			s = inner;
		// OR is split before AND, so AND binds tighter: "A OR B AND C" becomes OR over "A" and "B
		// AND C".
		ArrayList list = splitAt(s, " OR ");
		if (list.size() > 1) {
			kind = OR;
			addConditions(list);
		} else if ((list = splitAnd(s)).size() > 1) {
			kind = AND;
			addConditions(list);
		} else if (s.startsWith("NOT ")) {
			kind = NOT;
			ArrayList one = new ArrayList();
			one.add(s.substring(4));
			addConditions(one);
		} else if (s.startsWith("EXISTS ") || s.startsWith("EXISTS(")) {
			kind = EXISTS;
			// substring(6) keeps the bracket and the SELECT for both "EXISTS (" and "EXISTS(".
			addRowSet(s.substring(6));
		} else {
			preparePredicate(s);
		}
		prepared = true;
	}

	private void preparePredicate(String s) throws HgException {
		int i;
		// lastIndexOf(" IS ") then cuts off either " IS NULL" or " IS NOT NULL", leaving the
		// operand.
		if (s.endsWith(" IS NULL") || s.endsWith(" IS NOT NULL")) {
			kind = IS_NULL;
			negated = s.endsWith(" IS NOT NULL");
			addExpression(s.substring(0, s.lastIndexOf(" IS ")));
		} else if ((i = SqlUtils.indexOf(s, " LIKE ", 0)) > 0) {
			kind = LIKE;
			addExpressions(s, i, " LIKE ");
		} else if ((i = SqlUtils.indexOf(s, " IN ", 0)) > 0 || (i = SqlUtils.indexOf(s, " IN(", 0)) > 0) {
			kind = IN;
			addExpression(leftOf(s, i));
			// i + 3 skips " IN" and keeps the bracket. Example: "X IN (1,2,3)" gives parts X, 1, 2
			// and 3, while a bracketed SELECT becomes a single RowSet part.
			String list = s.substring(i + 3).trim();
			if (SqlUtils.unbracket(list) != null && SqlUtils.unbracket(list).startsWith("SELECT "))
				addRowSet(list);
			else {
				String[] items = SqlUtils.splitBy(SqlUtils.unbracket(list) != null ? SqlUtils.unbracket(list) : list, ',');
				for (int j = 0; j < items.length; j++)
					addExpression(items[j]);
			}
		} else if ((i = SqlUtils.indexOf(s, " BETWEEN ", 0)) > 0) {
			kind = BETWEEN;
			addExpression(leftOf(s, i));
			// i + 9 skips " BETWEEN "; the first AND in the range splits the two ends, so "X
			// BETWEEN 1 AND 5" gives parts X, 1 and 5.
			String range = s.substring(i + 9);
			int and = SqlUtils.indexOf(range, " AND ", 0);
			addExpression(range.substring(0, and));
			addExpression(range.substring(and + 5));
		} else {
			for (int j = 0; j < COMPARISONS.length; j++) {
				if ((i = SqlUtils.indexOf(s, COMPARISONS[j], 0)) > 0) {
					kind = COMPARE;
					operator = COMPARISONS[j];
					addExpression(s.substring(0, i));
					addExpression(s.substring(i + operator.length()));
					return;
				}
			}
			// No operator was found, so the whole text is one value, read as a boolean.
			kind = VALUE;
			addExpression(s);
		}
	}

	/** The left side of " [NOT] KEYWORD " at i; NOT sets negated */
	private String leftOf(String s, int i) {
		String left = s.substring(0, i);
		// Example: "X NOT LIKE 'A%'" cut at " LIKE " gives "X NOT", which becomes "X" with negated
		// set.
		if (left.endsWith(" NOT")) {
			negated = true;
			left = left.substring(0, left.length() - 4);
		}
		return left;
	}

	private void addExpressions(String s, int i, String keyword) throws HgException {
		addExpression(leftOf(s, i));
		addExpression(s.substring(i + keyword.length()));
	}

	private void addExpression(String text) throws HgException {
		SqlExpression exp = new SqlExpression(parent, text.trim());
		exp.prepare();
		parts.add(exp);
	}

	/** A sub-select whose whole RowSet is the value */
	private void addRowSet(String text) throws HgException {
		SqlExpression exp = new SqlExpression(parent, text.trim());
		// 9001 is the type code the sessions use for a RowSet result.
		exp.typeCode = 9001;
		exp.prepare();
		parts.add(exp);
	}

	private void addConditions(ArrayList list) throws HgException {
		for (int i = 0; i < list.size(); i++) {
			Condition c = new Condition(parent, (String) list.get(i));
			c.prepare();
			parts.add(c);
		}
	}

	/**
	 * Example: "A OR B OR C" gives "A", "B" and "C"; text without the word gives a one-element
	 * list, which prepare reads as no split.
	 */
	private static ArrayList splitAt(String s, String word) {
		ArrayList list = new ArrayList();
		int from = 0;
		int i;
		while ((i = SqlUtils.indexOf(s, word, from)) >= 0) {
			list.add(s.substring(from, i));
			from = i + word.length();
		}
		list.add(s.substring(from));
		return list;
	}

	/** Splits at AND, leaving the AND of "x BETWEEN a AND b" in its part */
	private static ArrayList splitAnd(String s) {
		ArrayList list = new ArrayList();
		int start = 0;
		int from = 0;
		int i;
		while ((i = SqlUtils.indexOf(s, " AND ", from)) >= 0) {
			String part = s.substring(start, i);
			from = i + 5;
			int between = SqlUtils.indexOf(part, " BETWEEN ", 0);
			// Example: in "X BETWEEN 1 AND 5 AND Y=2" the first AND ends a part with BETWEEN but
			// no AND after it, so start stays put; the second AND yields "X BETWEEN 1 AND 5" and
			// then "Y=2".
			if (between >= 0 && SqlUtils.indexOf(part, " AND ", between) < 0)
				continue;
			list.add(part);
			start = from;
		}
		list.add(s.substring(start));
		return list;
	}

	public boolean evaluate(Connection2 conn) throws HgException {
		if (!prepared)
			prepare();
		waitWhileBusy(conn);
		// currentRow, set by a parent node, wins over row, and the chosen object is handed on to
		// every part.
		Object current = currentRow != null ? currentRow : row;
		boolean result;
		if (kind == OR || kind == AND) {
			result = kind == AND;
			// AND starts true and stops at the first false part, OR starts false and stops at the
			// first true one, so the later parts are not evaluated.
			for (int i = 0; i < parts.size() && result == (kind == AND); i++)
				result = condition(i, current).evaluate(conn);
		} else if (kind == NOT) {
			result = !condition(0, current).evaluate(conn);
		} else if (kind == EXISTS) {
			// EXISTS holds when the sub-select returns at least one row.
			result = ((RowSet) value(0, current, conn)).size() > 0;
		} else if (kind == VALUE) {
			result = RowConverter.toBoolean(value(0, current, conn));
		} else {
			Object left = value(0, current, conn);
			if (kind == IS_NULL) {
				result = RowConverter.toText(left).length() == 0;
			} else if (kind == COMPARE) {
				int c = compare(left, 0, value(1, current, conn), 1);
				// An operator not matched by name here is "!=" or "<>", and both give c != 0.
				result = operator.equals("=") ? c == 0 : operator.equals("<") ? c < 0 : operator.equals(">") ? c > 0
						: operator.equals("<=") ? c <= 0 : operator.equals(">=") ? c >= 0 : c != 0;
			} else if (kind == LIKE) {
				result = like(RowConverter.toText(left), RowConverter.toText(value(1, current, conn)));
			} else if (kind == BETWEEN) {
				// Both ends are inclusive: X BETWEEN 1 AND 5 holds for 1 and for 5.
				result = compare(left, 0, value(1, current, conn), 1) >= 0
						&& compare(left, 0, value(2, current, conn), 2) <= 0;
			} else {
				result = false;
				// Exactly two parts may be a sub-select; left is then compared with each row's
				// first column under that column's type, or VARCHAR when the set has no fields.
				Object list = parts.size() == 2 ? value(1, current, conn) : null;
				if (list instanceof RowSet) {
					RowSet rows = (RowSet) list;
					int type = rows.fieldSize() > 0 ? rows.fieldAt(0).type : Types.VARCHAR;
					for (int i = 0; i < rows.size() && !result; i++)
						result = ValueComparator.compare(left, rows.getCellValue(i, 0),
								commonType(((SqlExpression) parts.get(0)).typeCode, type)) == 0;
				} else {
					// Otherwise each list item from index 1 on is compared for equality, stopping
					// at the first match.
					for (int i = 1; i < parts.size() && !result; i++)
						result = compare(left, 0, value(i, current, conn), i) == 0;
				}
			}
			// negated serves only the predicate kinds; NOT is a kind of its own.
			if (negated)
				result = !result;
		}
		return result;
	}

	private Condition condition(int i, Object current) {
		Condition c = (Condition) parts.get(i);
		c.currentRow = current;
		return c;
	}

	private Object value(int i, Object current, Connection2 conn) throws HgException {
		SqlExpression exp = (SqlExpression) parts.get(i);
		exp.currentRow = current;
		// startNo is 0 when the current object is a RowSet group and 1 for a single row; a result
		// at precedence 4 is reduced to a scalar before the cached value is read.
		exp.startNo = current instanceof RowSet ? 0 : 1;
		exp.execute(conn);
		if (exp.precedence == 4)
			exp.reduceToScalar();
		return exp.cachedValue;
	}

	private int compare(Object left, int i, Object right, int j) {
		return ValueComparator.compare(left, right,
				commonType(((SqlExpression) parts.get(i)).typeCode, ((SqlExpression) parts.get(j)).typeCode));
	}

	/**
	 * Numbers compare as numbers when one side is a number, dates as dates, else as text.
	 */
	private static int commonType(int a, int b) {
		// Example: INTEGER vs SMALLINT gives BIGINT, INTEGER vs VARCHAR gives DOUBLE, DATE vs
		// VARCHAR gives TIMESTAMP, and BOOLEAN vs VARCHAR gives VARCHAR.
		if (isInteger(a) && isInteger(b))
			return Types.BIGINT;
		if (isNumber(a) || isNumber(b))
			return Types.DOUBLE;
		if (a == Types.DATE || a == Types.TIMESTAMP || b == Types.DATE || b == Types.TIMESTAMP)
			return Types.TIMESTAMP;
		if (a == Types.BOOLEAN && b == Types.BOOLEAN)
			return Types.BOOLEAN;
		return Types.VARCHAR;
	}

	private static boolean isInteger(int t) {
		return t == Types.BIGINT || t == Types.INTEGER || t == Types.SMALLINT || t == Types.TINYINT;
	}

	private static boolean isNumber(int t) {
		return isInteger(t) || t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL || t == Types.NUMERIC
				|| t == Types.DECIMAL;
	}

	/** % matches any text and _ one character */
	private static boolean like(String text, String pattern) {
		// Literal runs go through Pattern.quote, so regex characters such as '.' or '*' match
		// themselves: "A_%" becomes quoted "A", then ".", then ".*". DOTALL lets % and _ match
		// line breaks, and matches() needs the whole text to match.
		StringBuffer re = new StringBuffer();
		StringBuffer literal = new StringBuffer();
		for (int i = 0; i < pattern.length(); i++) {
			char ch = pattern.charAt(i);
			if (ch == '%' || ch == '_') {
				if (literal.length() > 0)
					re.append(Pattern.quote(literal.toString()));
				literal.setLength(0);
				re.append(ch == '%' ? ".*" : ".");
			} else
				literal.append(ch);
		}
		if (literal.length() > 0)
			re.append(Pattern.quote(literal.toString()));
		return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	public ArrayList getChildren(Connection2 conn) throws HgException {
		if (!prepared)
			prepare();
		// A copy is returned, so callers cannot change the parts list.
		return new ArrayList(parts);
	}
}
