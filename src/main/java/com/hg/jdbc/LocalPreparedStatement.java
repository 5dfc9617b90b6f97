/*
 * Turns a parameterized SQL string into plain SQL text and hands it to the inherited statement
 * methods. Each setter converts its value into a SQL literal string and stores it in params under
 * its 1-based index. bind then walks the SQL once, copying characters and replacing each ? outside
 * single quotes with the literal of the next index. Every run and addBatch calls bind first, so
 * every ? must have a value by then. Values stay in place between runs until cleared or replaced,
 * and the stream, clob, array and similar setters throw SQLException.
 */
package com.hg.jdbc;

import com.alvotec.util.RowConverter;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;

/**
 * A prepared statement whose ? parameters are written into the SQL as literals before it runs:
 * text quoted with '' for a quote, numbers and booleans as they are, dates as text, a blob by
 * its id. A ? inside quotes is text.
 */
public class LocalPreparedStatement extends LocalStatement implements PreparedStatement {
	/**
	 * The SQL as given is kept unchanged; bind rebuilds the text from it on each run.
	 */
	private String sql;
	/**
	 * Literal strings keyed by Integer index; a second set on the same index replaces the first,
	 * and an index with no matching ? is stored but never read by bind.
	 */
	private HashMap params = new HashMap();

	public LocalPreparedStatement(BaseConnection c, String sql) {
		super(c);
		this.sql = sql;
	}
	/** The SQL with the parameters in place of the ? */
	String bind() throws SQLException {
		StringBuffer buf = new StringBuffer();
		// quoted flips on every single quote, so an escaped '' flips twice and leaves the state as
		// before; in where a = ? and b = 'x?' only the first ? is replaced, by parameter 1.
		boolean quoted = false;
		int n = 0;
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'') quoted = !quoted;
			if (c != '?' || quoted) {buf.append(c); continue;}
			// n counts only unquoted ?, so the k-th placeholder always takes index k whatever
			// order the setters ran in; a missing index throws SQLException carrying that number.
			String v = (String)params.get(new Integer(++n));
			if (v == null) throw new SQLException("参数" + n + "未设置");
			buf.append(v);
		}
		return buf.toString();
	}
	/**
	 * Only indexes below 1 are rejected here; an index above the number of ? is stored and
	 * ignored.
	 */
	private void set(int index, String literal) throws SQLException {
		if (index < 1) throw new SQLException("参数序号越界: " + index);
		params.put(new Integer(index), literal);
	}
	/**
	 * Null becomes the bare null keyword; otherwise the text from RowConverter.toText is wrapped
	 * in quotes with each quote doubled, so O'Brien becomes 'O''Brien'.
	 */
	private void setText(int index, Object x) throws SQLException {
		set(index, x == null ? "null" : "'" + RowConverter.toText(x).replace("'", "''") + "'");
	}

	/**
	 * Each run binds first, so an unset parameter throws before anything reaches the connection.
	 */
	public ResultSet executeQuery() throws SQLException {return executeQuery(bind());}
	public int executeUpdate() throws SQLException {return executeUpdate(bind());}
	public boolean execute() throws SQLException {return execute(bind());}
	/**
	 * The batch gets the SQL as bound at this moment; later setter calls do not change it.
	 */
	public void addBatch() throws SQLException {addBatch(bind());}
	/**
	 * Empties the map, so every ? must be set again before the next run.
	 */
	public void clearParameters() throws SQLException {params.clear();}
	/**
	 * Reads the resultSet inherited from the statement; null until one has been produced.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {return resultSet == null ? null : resultSet.getMetaData();}
	public ParameterMetaData getParameterMetaData() throws SQLException {throw new SQLException("方法未实现");}

	/**
	 * The SQL type and type name are ignored; every null is written as the null keyword.
	 */
	public void setNull(int index, int sqlType) throws SQLException {set(index, "null");}
	public void setNull(int index, int sqlType, String typeName) throws SQLException {set(index, "null");}
	public void setBoolean(int index, boolean x) throws SQLException {set(index, String.valueOf(x));}
	public void setByte(int index, byte x) throws SQLException {set(index, String.valueOf(x));}
	public void setShort(int index, short x) throws SQLException {set(index, String.valueOf(x));}
	public void setInt(int index, int x) throws SQLException {set(index, String.valueOf(x));}
	public void setLong(int index, long x) throws SQLException {set(index, String.valueOf(x));}
	/**
	 * Goes through String.valueOf so the float's short decimal form is kept: 0.1f gives 0.1, where
	 * new BigDecimal(0.1f) would give its full binary expansion. NaN and infinities make
	 * BigDecimal throw NumberFormatException.
	 */
	public void setFloat(int index, float x) throws SQLException {setBigDecimal(index, new BigDecimal(String.valueOf(x)));}
	/**
	 * BigDecimal.valueOf uses Double.toString, so 0.1 is written as 0.1.
	 */
	public void setDouble(int index, double x) throws SQLException {setBigDecimal(index, BigDecimal.valueOf(x));}
	/**
	 * toPlainString avoids exponent notation: a value of 1E+3 is written as 1000.
	 */
	public void setBigDecimal(int index, BigDecimal x) throws SQLException {set(index, x == null ? "null" : x.toPlainString());}
	public void setString(int index, String x) throws SQLException {setText(index, x);}
	public void setNString(int index, String x) throws SQLException {setText(index, x);}
	/**
	 * Dates, times and timestamps go in as quoted text; the Calendar overloads below ignore the
	 * Calendar.
	 */
	public void setDate(int index, Date x) throws SQLException {setText(index, x);}
	public void setTime(int index, Time x) throws SQLException {setText(index, x);}
	public void setTimestamp(int index, Timestamp x) throws SQLException {setText(index, x);}
	public void setDate(int index, Date x, Calendar cal) throws SQLException {setText(index, x);}
	public void setTime(int index, Time x, Calendar cal) throws SQLException {setText(index, x);}
	public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException {setText(index, x);}
	/**
	 * BigDecimal, Float and Double are tested before the general Number case so they take the
	 * plain-decimal path; other numbers and booleans go in unquoted via toString, a Blob by its
	 * id, and anything else, null included, through setText.
	 */
	public void setObject(int index, Object x) throws SQLException {
		if (x instanceof BigDecimal) setBigDecimal(index, (BigDecimal)x);
		else if (x instanceof Float) setFloat(index, ((Float)x).floatValue());
		else if (x instanceof Double) setDouble(index, ((Double)x).doubleValue());
		else if (x instanceof Number || x instanceof Boolean) set(index, x.toString());
		else if (x instanceof Blob) setBlob(index, (Blob)x);
		else setText(index, x);
	}
	/**
	 * RowConverter.convert turns the value toward the SQL type first; the overload with scale
	 * ignores the scale.
	 */
	public void setObject(int index, Object x, int targetSqlType) throws SQLException {
		setObject(index, RowConverter.convert(x, targetSqlType));
	}
	public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException {
		setObject(index, x, targetSqlType);
	}
	/**
	 * Only an HgBlob is accepted, written as its lobId in quotes; null gives the null keyword and
	 * any other Blob throws.
	 */
	public void setBlob(int index, Blob x) throws SQLException {
		if (x == null) set(index, "null");
		else if (x instanceof HgBlob) setText(index, ((HgBlob)x).lobId);
		else throw new SQLException("方法未实现");
	}
	/**
	 * These stream, byte-array, clob, array, ref, rowid and XML setters all throw SQLException.
	 */
	public void setBlob(int index, InputStream x) throws SQLException {throw new SQLException("方法未实现");}
	public void setBlob(int index, InputStream x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setBytes(int index, byte[] x) throws SQLException {throw new SQLException("方法未实现");}
	public void setAsciiStream(int index, InputStream x) throws SQLException {throw new SQLException("方法未实现");}
	public void setAsciiStream(int index, InputStream x, int length) throws SQLException {throw new SQLException("方法未实现");}
	public void setAsciiStream(int index, InputStream x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {throw new SQLException("方法未实现");}
	public void setBinaryStream(int index, InputStream x) throws SQLException {throw new SQLException("方法未实现");}
	public void setBinaryStream(int index, InputStream x, int length) throws SQLException {throw new SQLException("方法未实现");}
	public void setBinaryStream(int index, InputStream x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setCharacterStream(int index, Reader x) throws SQLException {throw new SQLException("方法未实现");}
	public void setCharacterStream(int index, Reader x, int length) throws SQLException {throw new SQLException("方法未实现");}
	public void setCharacterStream(int index, Reader x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setNCharacterStream(int index, Reader x) throws SQLException {throw new SQLException("方法未实现");}
	public void setNCharacterStream(int index, Reader x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setClob(int index, Clob x) throws SQLException {throw new SQLException("方法未实现");}
	public void setClob(int index, Reader x) throws SQLException {throw new SQLException("方法未实现");}
	public void setClob(int index, Reader x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setNClob(int index, NClob x) throws SQLException {throw new SQLException("方法未实现");}
	public void setNClob(int index, Reader x) throws SQLException {throw new SQLException("方法未实现");}
	public void setNClob(int index, Reader x, long length) throws SQLException {throw new SQLException("方法未实现");}
	public void setArray(int index, Array x) throws SQLException {throw new SQLException("方法未实现");}
	public void setRef(int index, Ref x) throws SQLException {throw new SQLException("方法未实现");}
	public void setRowId(int index, RowId x) throws SQLException {throw new SQLException("方法未实现");}
	public void setSQLXML(int index, SQLXML x) throws SQLException {throw new SQLException("方法未实现");}
	/**
	 * A URL goes in as quoted text, the same as a string.
	 */
	public void setURL(int index, URL x) throws SQLException {setText(index, x);}
}
