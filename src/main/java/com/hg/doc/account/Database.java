package com.hg.doc.account;

import com.alvotec.util.SysMgr;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/**
 * The account database, reached by the JDBC URL doc.accDbUrl with doc.accDbUser and
 * doc.accDbPassword. Each call opens its own connection; errors are thrown unchecked. Rows are
 * maps keyed by lower-case column names.
 */
public class Database {
	private Connection connect() throws SQLException {
		return DriverManager.getConnection(SysMgr.getProperty("doc.accDbUrl"), SysMgr.getProperty("doc.accDbUser"),
				SysMgr.getProperty("doc.accDbPassword"));
	}

	/**
	 * The first row, or null when there is none.
	 */
	public Map queryRow(String sql) {
		RowCollector rows = new RowCollector();
		query(sql, 0, 1, rows);
		return rows.isEmpty() ? null : (Map) rows.get(0);
	}

	public void execute(String sql) {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			st.execute(sql);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands rows offset to offset+limit-1 to the consumer, all rows from offset on when limit is
	 * 0 or less.
	 */
	public void query(String sql, int offset, int limit, MapConsumer consumer) {
		try (Connection conn = connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 0; (limit <= 0 || i < offset + limit) && rs.next(); i++) {
				if (i < offset)
					continue;
				Map row = new HashMap();
				for (int c = 1; c <= meta.getColumnCount(); c++)
					row.put(meta.getColumnLabel(c).toLowerCase(), rs.getObject(c));
				consumer.consume(row);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
