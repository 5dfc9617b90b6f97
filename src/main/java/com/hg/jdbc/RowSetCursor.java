package com.hg.jdbc;

import com.hg.data.RowSet;

import java.sql.Blob;
import java.sql.SQLException;

/**
 * The rows a remote connection received. A blob column holds the blob's id, read through the
 * connection.
 */
public class RowSetCursor extends ResultSetBase {
	private ConnectionBase connection;

	public RowSetCursor(ConnectionBase c, RowSet r) {
		connection = c;
		rowSet = r;
	}
	public Blob getBlob(int col) throws SQLException {
		String id = getString(col);
		return id == null ? null : new HgBlob(connection, id);
	}
}
