package com.alvotec.util;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;

import java.sql.Types;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Conversions between the values of rows: numbers, text, dates and the Java type of a
 * java.sql.Types code. Text that is no number gives the default (0 unless one is given).
 */
public class RowConverter {
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
			"yyyyMMddHHmmss", "yyyyMMdd", "HH:mm:ss" };

	/** A Number, a Boolean (1 or 0), or text holding an integer or a decimal; else null. */
	private static Number toNumber(Object value) {
		if (value instanceof Number) return (Number) value;
		if (value instanceof Boolean) return new Long(((Boolean) value).booleanValue() ? 1 : 0);
		if (value == null) return null;
		String s = value.toString().trim();
		if (s.length() == 0) return null;
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException e) {
		}
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int toInt(Object value) {
		return toInt(value, 0);
	}

	public static int toInt(Object value, int def) {
		Number n = toNumber(value);
		return n == null ? def : n.intValue();
	}

	public static long toLong(Object value) {
		return toLong(value, 0);
	}

	public static long toLong(Object value, long def) {
		Number n = toNumber(value);
		return n == null ? def : n.longValue();
	}

	public static double toDouble(Object value) {
		return toDouble(value, 0);
	}

	public static double toDouble(Object value, double def) {
		Number n = toNumber(value);
		return n == null ? def : n.doubleValue();
	}

	/** true, yes, y, on, or a number other than 0. */
	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		String s = toText(value).trim();
		return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("y")
				|| s.equalsIgnoreCase("on") || toDouble(s) != 0;
	}

	/** null gives ""; a date is written as DateUtil.format writes it. */
	public static String toText(Object value) {
		if (value == null) return "";
		if (value instanceof Date) return DateUtil.format((Date) value);
		return value.toString();
	}

	/**
	 * A Date, a number of milliseconds, or text in one of the date patterns (year first); else
	 * def.
	 */
	public static Date toDate(Object value, Date def) {
		if (value instanceof Date) return (Date) value;
		if (value instanceof Number) return new Date(((Number) value).longValue());
		String s = toText(value).trim();
		for (int i = 0; i < DATE_PATTERNS.length; i++) {
			SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERNS[i]);
			f.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = f.parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) return d;
		}
		return def;
	}

	/**
	 * The value as the Java type of a java.sql.Types code: String, Integer, Long, Double, Boolean
	 * or Date. Empty text is null for the types other than text; other codes (rows, row sets,
	 * lists) keep the value as it is.
	 */
	public static Object convert(Object value, int type) {
		if (value == null) return null;
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
			return toText(value);
		}
		if (value instanceof String && ((String) value).trim().length() == 0) {
			switch (type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
			case Types.BIT: case Types.BOOLEAN: case Types.DATE: case Types.TIME: case Types.TIMESTAMP:
				return null;
			}
		}
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return new Integer(toInt(value));
		case Types.BIGINT:
			return new Long(toLong(value));
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new Double(toDouble(value));
		case Types.BIT:
		case Types.BOOLEAN:
			return Boolean.valueOf(toBoolean(value));
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return toDate(value, null);
		}
		return value;
	}

	/** The java.sql.Types code of a value; 9000 for a Row, 9001 for a RowSet. */
	public static int typeOf(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return Types.INTEGER;
		if (value instanceof Long) return Types.BIGINT;
		if (value instanceof Number) return Types.DOUBLE;
		if (value instanceof Boolean) return Types.BOOLEAN;
		if (value instanceof Date) return Types.DATE;
		if (value instanceof Row) return 9000;
		if (value instanceof RowSet) return 9001;
		return Types.VARCHAR;
	}

	/**
	 * A RowSet as it is; a Row as a set of that one row; null as an empty set; any other value as
	 * a set of one row with one field F1.
	 */
	public static RowSet toRowSet(Object value) {
		if (value instanceof RowSet) return (RowSet) value;
		ArrayList fields = new ArrayList();
		RowSet rs = new RowSet(fields);
		if (value instanceof Row) {
			Row row = (Row) value;
			for (int i = 0; i < row.fieldSize(); i++) fields.add(row.fieldAt(i));
			rs.add(row);
		} else if (value != null) {
			fields.add(new Field("F1", typeOf(value)));
			rs.add().set(0, value);
		}
		return rs;
	}
}
