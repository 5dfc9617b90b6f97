/*
 * Adapts an in-process Connection2 session to JDBC. Queries and statements run directly on the
 * session, their HgException failures are rethrown as HgSqlException, and statements and metadata
 * objects are built around this connection.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.alvotec.util.HgException;
import com.alvotec.util.HgSqlException;
import com.alvotec.util.RowConverter;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class LocalConnection extends BaseConnection {
	public Connection2 session;
	public LocalConnection(Connection2 s) throws SQLException {
		session = s;
		// The URL ends with the session's configured name, and user is taken from the session's
		// user.
		url = new StringBuffer("jdbc:hg:loc:").append(s.config.name).toString();
		user = s.user.name;
	}
	/**
	 * Leaves session unset; the public field must be assigned before any other method is called.
	 */
	public LocalConnection() throws SQLException {}
	public void close() throws SQLException {
		try {session.close();} catch (HgException e) {throw new HgSqlException(e.getMessage(), e.getStackTraceMsg());}
	}
	/**
	 * Relies on executeStatement returning the count when the status is -5; that value is
	 * converted with RowConverter.toInt.
	 */
	public int executeCount(String sql) throws SQLException {
		return RowConverter.toInt(executeStatement(sql));
	}
	public Object executeStatement(String sql) throws SQLException {
		try {
			// After execute, status tells the kind of result. Any status other than -5 or 9001
			// gives an empty string rather than null.
			session.execute(sql); 
			// -5: the value is a count; 9001: the value is a row set
			if (session.status == -5) return session.result;
			else if (session.status == 9001) return (RowSet)session.result;
			else return "";
		} catch (HgException e) {throw new HgSqlException(e.getMessage(), e.getStackTraceMsg());}
	}
	public ResultSet executeQuery(String sql) throws SQLException {
		try {
			RowSet rs = session.executeQuery(sql);
			// The session's row set is wrapped as it is, and closing the result set clears it.
			return new RowSetResultSet(rs);
		} catch (HgException e) {throw new HgSqlException(e.getMessage(), e.getStackTraceMsg());}		
	}
	public Statement createStatement() throws SQLException {
		return new LocalStatement(this);
	}
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new LocalPreparedStatement(this, sql);
	}
	public DatabaseMetaData getMetaData() throws SQLException {
		return new LocalMetaData(this);
	}
	/**
	 * The type, concurrency, holdability and key arguments of these overloads are not used. Each
	 * overload builds the same statement as its plain form.
	 */
	public java.sql.Statement createStatement(int arg0, int arg1) throws SQLException {
		return new LocalStatement(this);
	}
	public java.sql.Statement createStatement(int arg0, int arg1, int arg2) throws SQLException {
		return new LocalStatement(this);
	}
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException {
		return new LocalPreparedStatement(this, arg0);
	}
	public java.sql.PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException {
		return new LocalPreparedStatement(this, arg0);
	}
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException {
		return new LocalPreparedStatement(this, arg0);
	}
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException {
		return new LocalPreparedStatement(this, arg0);			
	}
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException {
		return new LocalPreparedStatement(this, arg0);			
	}	
}
