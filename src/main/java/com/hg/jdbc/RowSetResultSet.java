/*
 * Serves a RowSet as a JDBC result set through ResultSetBase.
 */
package com.hg.jdbc;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.HgSqlException;

import java.sql.SQLException;

public class RowSetResultSet extends ResultSetBase {
	public RowSetResultSet(RowSet r) {
		rowSet = r;
	}
	public void close() throws SQLException {
		// A second close does nothing. If clearing fails, the exception is wrapped and the set
		// stays open.
		if (!closed) {
			try {rowSet.clear();} catch (Exception e) {throw new HgSqlException(e.getMessage(), HgException.getStackTraceMsg(e));}
			rowSet = null;
			closed = true;
		}
	}
}
