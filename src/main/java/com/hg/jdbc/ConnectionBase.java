package com.hg.jdbc;

import com.alvotec.util.QueryResult;
import com.alvotec.util.RowConverter;

import java.sql.SQLException;
import java.util.Timer;

/**
 * A connection to an engine on another machine. The subclass sends each statement and gives
 * back its result: a result set (type 9001), or a count or value.
 */
public abstract class ConnectionBase extends BaseConnection {
	protected String host = "";
	protected int port = 0;
	protected String instance = "";
	protected String password = "";
	/** The server's id of the session; null while none is open */
	protected String connId;
	protected Timer timer;

	public ConnectionBase() throws SQLException {}
	public abstract QueryResult execute(String sql) throws SQLException;
	protected int executeCount(String sql) throws SQLException {
		return RowConverter.toInt(execute(sql).value);
	}
	public Object executeStatement(String sql) throws SQLException {
		return execute(sql).value;
	}
}
