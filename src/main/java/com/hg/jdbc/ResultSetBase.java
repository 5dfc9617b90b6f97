/*
 * Presents the rows of a RowSet through the ResultSet interface, with an int cursor that moves
 * both ways but no way to change data. Every getter reads through value, which checks the closed
 * flag, the cursor and the column index and records wasNull. Numeric getters go through number and
 * date getters through date, and both also treat blank text as SQL null. Name-based getters
 * resolve the column with findColumn on each call and then use the index form. Every update,
 * insert and delete method throws, and MetaData describes the same RowSet's fields.
 */
package com.hg.jdbc;

import com.hg.data.Field;
import com.hg.data.Row;
import com.hg.data.RowSet;
import com.alvotec.util.RowConverter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.JDBCType;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * A read-only, scrollable ResultSet over the rows of a RowSet. Values are converted to the
 * asked type; a value that does not convert gives an SQLException.
 */
public abstract class ResultSetBase implements ResultSet {
	/**
	 * Supplied by the subclass; its size() and fieldSize() bound the cursor and the column checks
	 * below.
	 */
	protected RowSet rowSet;
	/**
	 * Once true, rows() throws, so every move, read and getMetaData call fails after close.
	 */
	protected boolean closed = false;
	/** The current row, 0-based: -1 before the first, rowSet.size() after the last */
	protected int cursor = -1;
	/**
	 * Set by each read through value, and set to true again by number and date for blank text, so
	 * wasNull reports on the last column read.
	 */
	private boolean wasNull = false;
	/**
	 * Fetch direction and size are only stored and returned; nothing here reads them when moving
	 * or reading.
	 */
	private int fetchDirection = FETCH_FORWARD;
	private int fetchSize = 100;

	/**
	 * Gate for the closed state; methods that read rowSet directly call this first in the same
	 * statement.
	 */
	private RowSet rows() throws SQLException {
		if (closed) throw new SQLException("数据集已关闭");
		return rowSet;
	}
	/** The value of the current row's column, 1-based */
	protected Object value(int col) throws SQLException {
		// Checks run in the order closed, cursor, column: on a three-row, two-column set with
		// cursor 1, value(2) returns the second entry of the second row, value(3) throws, and
		// cursor -1 or 3 throws for no current row.
		RowSet rs = rows();
		if (cursor < 0 || cursor >= rs.size()) throw new SQLException("没有当前行");
		if (col < 1 || col > rs.fieldSize()) throw new SQLException("列序号越界: " + col);
		Object v = rs.get(cursor).get(col - 1);
		wasNull = v == null;
		return v;
	}
	/**
	 * Numbers pass as they are and booleans become 1 or 0; anything else is read as trimmed text
	 * and parsed with BigDecimal, so " 12.5 " gives 12.5, blank text counts as null with wasNull
	 * set, and other text throws SQLException.
	 */
	private Number number(int col) throws SQLException {
		Object v = value(col);
		if (v instanceof Number) return (Number)v;
		if (v instanceof Boolean) return new Integer(((Boolean)v).booleanValue() ? 1 : 0);
		String s = RowConverter.toText(v).trim();
		if (s.length() == 0) {wasNull = true; return null;}
		try {return new BigDecimal(s);} catch (NumberFormatException e) {throw new SQLException("不是数值: " + s);}
	}
	/**
	 * Null or blank text gives null with wasNull set; otherwise RowConverter.toDate with a null
	 * second argument must give a date, and a null result throws SQLException carrying the value.
	 */
	private java.util.Date date(int col) throws SQLException {
		Object v = value(col);
		if (v == null || RowConverter.toText(v).trim().length() == 0) {wasNull = true; return null;}
		java.util.Date d = RowConverter.toDate(v, null);
		if (d == null) throw new SQLException("不是日期: " + v);
		return d;
	}
	/**
	 * Built fresh for each call, so every update method throws its own exception.
	 */
	private SQLException readOnly() {
		return new SQLException("数据集只读");
	}

	/**
	 * The cursor moves at most one past the last row and stops there: with three rows, calls
	 * return true at 0, 1 and 2, then false with cursor 3, and further calls leave it at 3.
	 */
	public boolean next() throws SQLException {
		if (cursor < rows().size()) cursor++;
		return cursor < rowSet.size();
	}
	/**
	 * Mirror of next, stopping at -1; from after the last row it lands on the last row.
	 */
	public boolean previous() throws SQLException {
		if (cursor >= 0) cursor--;
		return cursor >= 0 && cursor < rowSet.size();
	}
	/**
	 * Positive rows are 1-based, negative ones count back from the end, and the result is clamped
	 * to -1..size. With three rows absolute(2) gives cursor 1, absolute(-1) cursor 2, absolute(0)
	 * cursor -1, absolute(5) clamps to 3 and absolute(-5) to -1; only the first two return true.
	 */
	public boolean absolute(int row) throws SQLException {
		int size = rows().size();
		cursor = row >= 0 ? row - 1 : size + row;
		if (cursor < -1) cursor = -1;
		if (cursor > size) cursor = size;
		return cursor >= 0 && cursor < size;
	}
	/**
	 * cursor + 1 is the current 1-based row; a target below zero is raised to 0 so it means before
	 * the first row rather than a count from the end. Cursor 1 with relative(-3) gives -1, raised
	 * to 0, leaving cursor -1.
	 */
	public boolean relative(int rows) throws SQLException {
		return absolute(cursor + 1 + rows < 0 ? 0 : cursor + 1 + rows);
	}
	/**
	 * first, last and beforeFirst map to absolute(1), absolute(-1) and absolute(0); on an empty
	 * set first and last return false.
	 */
	public boolean first() throws SQLException {return absolute(1);}
	public boolean last() throws SQLException {return absolute(-1);}
	public void beforeFirst() throws SQLException {absolute(0);}
	/**
	 * Places the cursor at size, the same after-last position next stops at.
	 */
	public void afterLast() throws SQLException {cursor = rows().size();}
	/**
	 * These tests are all false on an empty set; isLast needs cursor >= 0 because size - 1 is then
	 * -1, the before-first cursor.
	 */
	public boolean isBeforeFirst() throws SQLException {return cursor < 0 && rows().size() > 0;}
	public boolean isAfterLast() throws SQLException {return cursor >= rows().size() && rowSet.size() > 0;}
	public boolean isFirst() throws SQLException {return cursor == 0 && rows().size() > 0;}
	public boolean isLast() throws SQLException {return cursor == rows().size() - 1 && cursor >= 0;}
	/**
	 * 0 when the cursor is off the rows, else the 1-based row number.
	 */
	public int getRow() throws SQLException {return cursor >= 0 && cursor < rows().size() ? cursor + 1 : 0;}
	/**
	 * Only marks the set closed; the RowSet reference stays.
	 */
	public void close() throws SQLException {closed = true;}
	public boolean isClosed() throws SQLException {return closed;}
	public boolean wasNull() throws SQLException {return wasNull;}

	/**
	 * getField finds the Field by name, then the loop finds that same object's position by
	 * identity and returns it 1-based; a null Field skips the loop and throws, as does a Field
	 * held at no position.
	 */
	public int findColumn(String name) throws SQLException {
		Field f = rows().getField(name);
		for (int i = 0; f != null && i < rowSet.fieldSize(); i++) if (rowSet.fieldAt(i) == f) return i + 1;
		throw new SQLException("列不存在: " + name);
	}

	/**
	 * Returns the stored object without conversion.
	 */
	public Object getObject(int col) throws SQLException {return value(col);}
	/**
	 * Null stays null; anything else goes through RowConverter.toText.
	 */
	public String getString(int col) throws SQLException {
		Object v = value(col);
		return v == null ? null : RowConverter.toText(v);
	}
	/**
	 * Conversion is left wholly to RowConverter.toBoolean; wasNull still reflects a null value.
	 */
	public boolean getBoolean(int col) throws SQLException {return RowConverter.toBoolean(value(col));}
	/**
	 * On null the primitive getters return 0; narrowing uses Number's own methods, so getInt on
	 * 12.5 gives 12 and a BigDecimal too large for int keeps only its low-order bits.
	 */
	public byte getByte(int col) throws SQLException {Number n = number(col); return n == null ? 0 : n.byteValue();}
	public short getShort(int col) throws SQLException {Number n = number(col); return n == null ? 0 : n.shortValue();}
	public int getInt(int col) throws SQLException {Number n = number(col); return n == null ? 0 : n.intValue();}
	public long getLong(int col) throws SQLException {Number n = number(col); return n == null ? 0 : n.longValue();}
	public float getFloat(int col) throws SQLException {Number n = number(col); return n == null ? 0 : n.floatValue();}
	public double getDouble(int col) throws SQLException {Number n = number(col); return n == null ? 0 : n.doubleValue();}
	/**
	 * A Number other than BigDecimal is rebuilt from its toString, so Integer 7 gives 7 and Double
	 * 0.1 gives 0.1.
	 */
	public BigDecimal getBigDecimal(int col) throws SQLException {
		Number n = number(col);
		return n == null ? null : n instanceof BigDecimal ? (BigDecimal)n : new BigDecimal(n.toString());
	}
	/**
	 * Rounds half up: 2.345 at scale 2 gives 2.35, and 2.344 gives 2.34.
	 */
	public BigDecimal getBigDecimal(int col, int scale) throws SQLException {
		BigDecimal n = getBigDecimal(col);
		return n == null ? null : n.setScale(scale, RoundingMode.HALF_UP);
	}
	/**
	 * byte[] values are returned as stored; anything else is its text encoded as UTF-8.
	 */
	public byte[] getBytes(int col) throws SQLException {
		Object v = value(col);
		return v == null ? null : v instanceof byte[] ? (byte[])v : RowConverter.toText(v).getBytes(StandardCharsets.UTF_8);
	}
	/**
	 * The three date getters share the millisecond value from date; only the wrapper class
	 * differs.
	 */
	public Date getDate(int col) throws SQLException {java.util.Date d = date(col); return d == null ? null : new Date(d.getTime());}
	public Time getTime(int col) throws SQLException {java.util.Date d = date(col); return d == null ? null : new Time(d.getTime());}
	public Timestamp getTimestamp(int col) throws SQLException {java.util.Date d = date(col); return d == null ? null : new Timestamp(d.getTime());}
	/**
	 * The Calendar argument is ignored.
	 */
	public Date getDate(int col, Calendar cal) throws SQLException {return getDate(col);}
	public Time getTime(int col, Calendar cal) throws SQLException {return getTime(col);}
	public Timestamp getTimestamp(int col, Calendar cal) throws SQLException {return getTimestamp(col);}
	/**
	 * ASCII and Unicode streams return the same bytes as getBinaryStream: a stored byte[] or UTF-8
	 * text.
	 */
	public InputStream getAsciiStream(int col) throws SQLException {return getBinaryStream(col);}
	public InputStream getUnicodeStream(int col) throws SQLException {return getBinaryStream(col);}
	public InputStream getBinaryStream(int col) throws SQLException {
		byte[] b = getBytes(col);
		return b == null ? null : new ByteArrayInputStream(b);
	}
	/**
	 * Null stays null; the reader covers the whole text from getString.
	 */
	public Reader getCharacterStream(int col) throws SQLException {
		String s = getString(col);
		return s == null ? null : new StringReader(s);
	}
	public String getNString(int col) throws SQLException {return getString(col);}
	public Reader getNCharacterStream(int col) throws SQLException {return getCharacterStream(col);}
	public Object getObject(int col, Map map) throws SQLException {return getObject(col);}
	/**
	 * Each listed class uses the matching typed getter; any other class takes the raw object.
	 */
	public <T> T getObject(int col, Class<T> type) throws SQLException {
		Object v;
		if (type == String.class) v = getString(col);
		else if (type == Integer.class) v = new Integer(getInt(col));
		else if (type == Long.class) v = new Long(getLong(col));
		else if (type == Short.class) v = new Short(getShort(col));
		else if (type == Byte.class) v = new Byte(getByte(col));
		else if (type == Double.class) v = new Double(getDouble(col));
		else if (type == Float.class) v = new Float(getFloat(col));
		else if (type == Boolean.class) v = Boolean.valueOf(getBoolean(col));
		else if (type == BigDecimal.class) v = getBigDecimal(col);
		else if (type == Date.class) v = getDate(col);
		else if (type == Time.class) v = getTime(col);
		else if (type == Timestamp.class || type == java.util.Date.class) v = getTimestamp(col);
		else if (type == byte[].class) v = getBytes(col);
		else v = getObject(col);
		// wasNull is checked after the getter because getInt and the like return 0 for null; this
		// turns that back into null for wrapper types.
		if (wasNull) return null;
		// A raw object of some other class fails here, so a String column asked for as Character
		// throws; java.util.Date passes because it is read as a Timestamp, a subclass.
		if (!type.isInstance(v)) throw new SQLException("不能转换为" + type.getName());
		return type.cast(v);
	}
	/**
	 * These getters throw SQLException for every column.
	 */
	public Blob getBlob(int col) throws SQLException {throw new SQLException("方法未实现");}
	public Array getArray(int col) throws SQLException {throw new SQLException("方法未实现");}
	public Clob getClob(int col) throws SQLException {throw new SQLException("方法未实现");}
	public NClob getNClob(int col) throws SQLException {throw new SQLException("方法未实现");}
	public Ref getRef(int col) throws SQLException {throw new SQLException("方法未实现");}
	public RowId getRowId(int col) throws SQLException {throw new SQLException("方法未实现");}
	public SQLXML getSQLXML(int col) throws SQLException {throw new SQLException("方法未实现");}
	public URL getURL(int col) throws SQLException {throw new SQLException("方法未实现");}

	/**
	 * Each name-based getter calls findColumn on every call, so an unknown name throws before any
	 * read.
	 */
	public Object getObject(String name) throws SQLException {return getObject(findColumn(name));}
	public String getString(String name) throws SQLException {return getString(findColumn(name));}
	public boolean getBoolean(String name) throws SQLException {return getBoolean(findColumn(name));}
	public byte getByte(String name) throws SQLException {return getByte(findColumn(name));}
	public short getShort(String name) throws SQLException {return getShort(findColumn(name));}
	public int getInt(String name) throws SQLException {return getInt(findColumn(name));}
	public long getLong(String name) throws SQLException {return getLong(findColumn(name));}
	public float getFloat(String name) throws SQLException {return getFloat(findColumn(name));}
	public double getDouble(String name) throws SQLException {return getDouble(findColumn(name));}
	public BigDecimal getBigDecimal(String name) throws SQLException {return getBigDecimal(findColumn(name));}
	public BigDecimal getBigDecimal(String name, int scale) throws SQLException {return getBigDecimal(findColumn(name), scale);}
	public byte[] getBytes(String name) throws SQLException {return getBytes(findColumn(name));}
	public Date getDate(String name) throws SQLException {return getDate(findColumn(name));}
	public Time getTime(String name) throws SQLException {return getTime(findColumn(name));}
	public Timestamp getTimestamp(String name) throws SQLException {return getTimestamp(findColumn(name));}
	public Date getDate(String name, Calendar cal) throws SQLException {return getDate(findColumn(name));}
	public Time getTime(String name, Calendar cal) throws SQLException {return getTime(findColumn(name));}
	public Timestamp getTimestamp(String name, Calendar cal) throws SQLException {return getTimestamp(findColumn(name));}
	public InputStream getAsciiStream(String name) throws SQLException {return getAsciiStream(findColumn(name));}
	public InputStream getUnicodeStream(String name) throws SQLException {return getUnicodeStream(findColumn(name));}
	public InputStream getBinaryStream(String name) throws SQLException {return getBinaryStream(findColumn(name));}
	public Reader getCharacterStream(String name) throws SQLException {return getCharacterStream(findColumn(name));}
	public String getNString(String name) throws SQLException {return getNString(findColumn(name));}
	public Reader getNCharacterStream(String name) throws SQLException {return getNCharacterStream(findColumn(name));}
	/**
	 * The type map is ignored here as in the index form.
	 */
	public Object getObject(String name, Map map) throws SQLException {return getObject(findColumn(name));}
	public <T> T getObject(String name, Class<T> type) throws SQLException {return getObject(findColumn(name), type);}
	public Blob getBlob(String name) throws SQLException {return getBlob(findColumn(name));}
	public Array getArray(String name) throws SQLException {return getArray(findColumn(name));}
	public Clob getClob(String name) throws SQLException {return getClob(findColumn(name));}
	public NClob getNClob(String name) throws SQLException {return getNClob(findColumn(name));}
	public Ref getRef(String name) throws SQLException {return getRef(findColumn(name));}
	public RowId getRowId(String name) throws SQLException {return getRowId(findColumn(name));}
	public SQLXML getSQLXML(String name) throws SQLException {return getSQLXML(findColumn(name));}
	public URL getURL(String name) throws SQLException {return getURL(findColumn(name));}

	/**
	 * A new MetaData over the same RowSet on each call; only creating it checks closed, and later
	 * calls on it do not.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return new MetaData(rows());
	}
	/**
	 * No statement is linked and no warnings are kept.
	 */
	public Statement getStatement() throws SQLException {return null;}
	public SQLWarning getWarnings() throws SQLException {return null;}
	public void clearWarnings() throws SQLException {}
	public String getCursorName() throws SQLException {throw new SQLException("方法未实现");}
	/**
	 * These report a scroll-insensitive, read-only cursor, in line with the update methods below
	 * that all throw.
	 */
	public int getType() throws SQLException {return TYPE_SCROLL_INSENSITIVE;}
	public int getConcurrency() throws SQLException {return CONCUR_READ_ONLY;}
	public int getHoldability() throws SQLException {return CLOSE_CURSORS_AT_COMMIT;}
	public int getFetchDirection() throws SQLException {return fetchDirection;}
	public void setFetchDirection(int direction) throws SQLException {fetchDirection = direction;}
	public int getFetchSize() throws SQLException {return fetchSize;}
	public void setFetchSize(int rows) throws SQLException {fetchSize = rows;}
	public boolean rowUpdated() throws SQLException {return false;}
	public boolean rowInserted() throws SQLException {return false;}
	public boolean rowDeleted() throws SQLException {return false;}
	/**
	 * Returns this when it implements iface, else throws; isWrapperFor gives the same test as a
	 * boolean.
	 */
	public Object unwrap(Class iface) throws SQLException {
		if (iface.isInstance(this)) return this;
		throw new SQLException("不是" + iface.getName());
	}
	public boolean isWrapperFor(Class<?> iface) throws SQLException {return iface.isInstance(this);}

	/**
	 * Every change method from here on throws the read-only SQLException, whatever its arguments.
	 */
	public void cancelRowUpdates() throws SQLException {throw readOnly();}
	public void deleteRow() throws SQLException {throw readOnly();}
	public void insertRow() throws SQLException {throw readOnly();}
	public void moveToCurrentRow() throws SQLException {throw readOnly();}
	public void moveToInsertRow() throws SQLException {throw readOnly();}
	public void refreshRow() throws SQLException {throw readOnly();}
	public void updateArray(String arg0, Array arg1) throws SQLException {throw readOnly();}
	public void updateArray(int arg0, Array arg1) throws SQLException {throw readOnly();}
	public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException {throw readOnly();}
	public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException {throw readOnly();}
	public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException {throw readOnly();}
	public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException {throw readOnly();}
	public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException {throw readOnly();}
	public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException {throw readOnly();}
	public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateBlob(String arg0, Blob arg1) throws SQLException {throw readOnly();}
	public void updateBlob(String arg0, InputStream arg1) throws SQLException {throw readOnly();}
	public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateBlob(int arg0, Blob arg1) throws SQLException {throw readOnly();}
	public void updateBlob(int arg0, InputStream arg1) throws SQLException {throw readOnly();}
	public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateBoolean(String arg0, boolean arg1) throws SQLException {throw readOnly();}
	public void updateBoolean(int arg0, boolean arg1) throws SQLException {throw readOnly();}
	public void updateByte(String arg0, byte arg1) throws SQLException {throw readOnly();}
	public void updateByte(int arg0, byte arg1) throws SQLException {throw readOnly();}
	public void updateBytes(String arg0, byte[] arg1) throws SQLException {throw readOnly();}
	public void updateBytes(int arg0, byte[] arg1) throws SQLException {throw readOnly();}
	public void updateCharacterStream(String arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateCharacterStream(int arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateClob(String arg0, Clob arg1) throws SQLException {throw readOnly();}
	public void updateClob(String arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateClob(int arg0, Clob arg1) throws SQLException {throw readOnly();}
	public void updateClob(int arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateDate(String arg0, Date arg1) throws SQLException {throw readOnly();}
	public void updateDate(int arg0, Date arg1) throws SQLException {throw readOnly();}
	public void updateDouble(String arg0, double arg1) throws SQLException {throw readOnly();}
	public void updateDouble(int arg0, double arg1) throws SQLException {throw readOnly();}
	public void updateFloat(String arg0, float arg1) throws SQLException {throw readOnly();}
	public void updateFloat(int arg0, float arg1) throws SQLException {throw readOnly();}
	public void updateInt(String arg0, int arg1) throws SQLException {throw readOnly();}
	public void updateInt(int arg0, int arg1) throws SQLException {throw readOnly();}
	public void updateLong(String arg0, long arg1) throws SQLException {throw readOnly();}
	public void updateLong(int arg0, long arg1) throws SQLException {throw readOnly();}
	public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateNClob(String arg0, NClob arg1) throws SQLException {throw readOnly();}
	public void updateNClob(String arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateNClob(int arg0, NClob arg1) throws SQLException {throw readOnly();}
	public void updateNClob(int arg0, Reader arg1) throws SQLException {throw readOnly();}
	public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException {throw readOnly();}
	public void updateNString(String arg0, String arg1) throws SQLException {throw readOnly();}
	public void updateNString(int arg0, String arg1) throws SQLException {throw readOnly();}
	public void updateNull(String arg0) throws SQLException {throw readOnly();}
	public void updateNull(int arg0) throws SQLException {throw readOnly();}
	public void updateObject(String arg0, Object arg1) throws SQLException {throw readOnly();}
	public void updateObject(String arg0, Object arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateObject(int arg0, Object arg1) throws SQLException {throw readOnly();}
	public void updateObject(int arg0, Object arg1, int arg2) throws SQLException {throw readOnly();}
	public void updateRef(String arg0, Ref arg1) throws SQLException {throw readOnly();}
	public void updateRef(int arg0, Ref arg1) throws SQLException {throw readOnly();}
	public void updateRow() throws SQLException {throw readOnly();}
	public void updateRowId(String arg0, RowId arg1) throws SQLException {throw readOnly();}
	public void updateRowId(int arg0, RowId arg1) throws SQLException {throw readOnly();}
	public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {throw readOnly();}
	public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {throw readOnly();}
	public void updateShort(String arg0, short arg1) throws SQLException {throw readOnly();}
	public void updateShort(int arg0, short arg1) throws SQLException {throw readOnly();}
	public void updateString(String arg0, String arg1) throws SQLException {throw readOnly();}
	public void updateString(int arg0, String arg1) throws SQLException {throw readOnly();}
	public void updateTime(String arg0, Time arg1) throws SQLException {throw readOnly();}
	public void updateTime(int arg0, Time arg1) throws SQLException {throw readOnly();}
	public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException {throw readOnly();}
	public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException {throw readOnly();}

	/** The columns of a RowSet: its fields, by 1-based index */
	static class MetaData implements ResultSetMetaData {
		/**
		 * Held directly, so metadata calls do not check whether the result set was closed.
		 */
		private RowSet rowSet;
		MetaData(RowSet r) {rowSet = r;}
		/**
		 * Bounds check shared by every column method; col must lie in 1..fieldSize().
		 */
		private Field field(int col) throws SQLException {
			if (col < 1 || col > rowSet.fieldSize()) throw new SQLException("列序号越界: " + col);
			return rowSet.fieldAt(col - 1);
		}
		public int getColumnCount() throws SQLException {return rowSet.fieldSize();}
		public String getColumnName(int col) throws SQLException {return field(col).name;}
		public String getColumnLabel(int col) throws SQLException {return field(col).name;}
		/**
		 * Returns the field's stored type code as is; typeName turns it into a name.
		 */
		public int getColumnType(int col) throws SQLException {return field(col).type;}
		public String getColumnTypeName(int col) throws SQLException {return typeName(field(col).type);}
		/**
		 * Maps the type code to a Java class name: NUMERIC and DECIMAL report Double, the three
		 * date types java.util.Date, and every code not listed here, the engine's own included,
		 * String.
		 */
		public String getColumnClassName(int col) throws SQLException {
			switch (field(col).type) {
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return Integer.class.getName();
			case Types.BIGINT: return Long.class.getName();
			case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL: return Double.class.getName();
			case Types.BIT: case Types.BOOLEAN: return Boolean.class.getName();
			case Types.DATE: case Types.TIME: case Types.TIMESTAMP: return java.util.Date.class.getName();
			default: return String.class.getName();
			}
		}
		/**
		 * Precision and display size both return the field's length, and scale its decimal count.
		 */
		public int getPrecision(int col) throws SQLException {return field(col).length;}
		public int getScale(int col) throws SQLException {return field(col).decimal;}
		public int getColumnDisplaySize(int col) throws SQLException {return field(col).length;}
		/**
		 * Only two of the three JDBC answers are used; a field is either columnNoNulls or
		 * columnNullable.
		 */
		public int isNullable(int col) throws SQLException {return field(col).notnull ? columnNoNulls : columnNullable;}
		/**
		 * True for the nine numeric codes only; isCaseSensitive is its negation.
		 */
		public boolean isSigned(int col) throws SQLException {
			int t = field(col).type;
			return t == Types.TINYINT || t == Types.SMALLINT || t == Types.INTEGER || t == Types.BIGINT || t == Types.FLOAT
					|| t == Types.REAL || t == Types.DOUBLE || t == Types.NUMERIC || t == Types.DECIMAL;
		}
		/**
		 * Schema, table and catalog are empty strings; field(col) is called only for its bounds
		 * check.
		 */
		public String getSchemaName(int col) throws SQLException {field(col); return "";}
		public String getTableName(int col) throws SQLException {field(col); return "";}
		public String getCatalogName(int col) throws SQLException {field(col); return "";}
		/**
		 * A non-empty seq string marks the column as auto-increment.
		 */
		public boolean isAutoIncrement(int col) throws SQLException {return field(col).seq.length() > 0;}
		public boolean isCaseSensitive(int col) throws SQLException {return !isSigned(col);}
		/**
		 * Fixed answers after the bounds check: searchable, not currency, read-only and not
		 * writable.
		 */
		public boolean isSearchable(int col) throws SQLException {field(col); return true;}
		public boolean isCurrency(int col) throws SQLException {field(col); return false;}
		public boolean isReadOnly(int col) throws SQLException {field(col); return true;}
		public boolean isWritable(int col) throws SQLException {field(col); return false;}
		public boolean isDefinitelyWritable(int col) throws SQLException {field(col); return false;}
		/**
		 * Same unwrap rule as the result set: this, or an SQLException.
		 */
		public Object unwrap(Class iface) throws SQLException {
			if (iface.isInstance(this)) return this;
			throw new SQLException("不是" + iface.getName());
		}
		public boolean isWrapperFor(Class<?> iface) throws SQLException {return iface.isInstance(this);}
	}

	/** The name of a java.sql.Types code; ROW, ROWSET and INTLIST for the engine's own */
	static String typeName(int type) {
		// The three engine codes are tested before JDBCType.valueOf, which throws
		// IllegalArgumentException for a code it does not know; such codes give OTHER, while
		// typeName(Types.VARCHAR) gives VARCHAR.
		if (type == 9000) return "ROW";
		if (type == 9001) return "ROWSET";
		if (type == 9002) return "INTLIST";
		try {return JDBCType.valueOf(type).getName();} catch (IllegalArgumentException e) {return "OTHER";}
	}
}
