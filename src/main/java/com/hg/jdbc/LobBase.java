package com.hg.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A large object of the engine, known by its id. Its operations are function calls, such as
 * blob_length('id'), run as queries on the connection.
 */
public class LobBase {
	protected Connection connection;
	public String lobId;

	public LobBase(Connection c, String id) {
		connection = c;
		lobId = id;
	}
	/** Runs the function call: its value, the first column of the first row */
	protected Object executeCommand(String cmd) throws SQLException {
		Statement st = connection.createStatement();
		try {
			ResultSet rs = st.executeQuery(cmd);
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			st.close();
		}
	}
}
