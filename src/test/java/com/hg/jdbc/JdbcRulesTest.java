/*
 * Checks the rules under the JDBC jobs, each test on its own pooled local database. `typedRows`
 * makes table t with one full row and one row holding only s, and it is the base for the type,
 * null and error checks. The types test repeats part of the check over `HttpConnection`, where
 * some columns report different JDBC types. Further tests check the scrollable cursor, how `?`
 * placeholders are found, what the catalog metadata returns, and that misuse raises
 * `SQLException`.
 */
package com.hg.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.stub.HgSqlServer;
import com.hg.vdb.ConnectionPool;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: how values map to Java types in a result set, the cursor, the
 * binding of parameters, the catalog's metadata, and the errors.
 */
class JdbcRulesTest {
	static LocalConnection local(String db) throws Exception {
		return new LocalConnection(ConnectionPool.getInstance().getConnection(db, "hg", "hg"));
	}
	static ResultSet typedRows(Connection c) throws SQLException {
		Statement st = c.createStatement();
		st.executeUpdate("create table t (i int, b bigint, d double, dt date, f boolean, s varchar(10))");
		st.executeUpdate("insert into t values (7, 8, 2.75, '2020-01-02', true, '12')");
		st.executeUpdate("insert into t (s) values ('x')");
		return st.executeQuery("select * from t");
	}

	@Test
	void typesMapLocallyAndOverHttp() throws Exception {
		ResultSet rs = typedRows(local("jdbcTypes"));
		ResultSetMetaData md = rs.getMetaData();
		// The expected types and classes are listed in t's column order, and the index is shifted
		// by one for JDBC.
		int[] types = {Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DATE, Types.BOOLEAN, Types.VARCHAR};
		Class[] classes = {Integer.class, Long.class, Double.class, java.util.Date.class, Boolean.class, String.class};
		assertTrue(rs.next());
		for (int i = 0; i < types.length; i++) {
			assertEquals(types[i], md.getColumnType(i + 1));
			assertEquals(classes[i].getName(), md.getColumnClassName(i + 1));
			assertTrue(classes[i].isInstance(rs.getObject(i + 1)));
		}
		// 2.75 read as int gives 2, an int reads as the text "7", and the text "12" reads as 12.
		assertEquals(2, rs.getInt("d"));
		assertEquals("7", rs.getString("i"));
		assertEquals(12, rs.getInt("s"));
		assertEquals(Date.valueOf("2020-01-02"), rs.getDate("dt"));
		assertEquals(Long.valueOf(7), rs.getObject("i", Long.class));
		assertTrue(rs.next());
		// The second row has only s, so i reads as 0 with `wasNull` true, and the date and typed
		// reads give null.
		assertEquals(0, rs.getInt("i"));
		assertTrue(rs.wasNull());
		assertNull(rs.getDate("dt"));
		assertNull(rs.getObject("d", Double.class));

		HgSqlServer server = new HgSqlServer(0);
		try {
			HttpConnection c = new HttpConnection("127.0.0.1", server.getPort(), "jdbcTypes2", "hg", "hg");
			rs = typedRows(c);
			assertTrue(rs.next());
			// Over HTTP the int column reports BIGINT and a `Long`, and the date column reports
			// VARCHAR, yet `getDate` still returns 2020-01-02.
			assertEquals(Types.BIGINT, rs.getMetaData().getColumnType(1));
			assertEquals(Long.valueOf(7), rs.getObject(1));
			assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(3));
			assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(4));
			assertEquals(Date.valueOf("2020-01-02"), rs.getDate(4));
			assertTrue(rs.getBoolean("f"));
			c.close();
		} finally {
			server.stop();
		}
	}

	@Test
	void cursorScrolls() throws Exception {
		Statement st = local("jdbcCursor").createStatement();
		st.executeUpdate("create table n (v int)");
		for (int i = 1; i <= 3; i++) st.executeUpdate("insert into n values (" + i + ")");
		ResultSet rs = st.executeQuery("select v from n order by v");
		assertTrue(rs.isBeforeFirst());
		assertTrue(rs.last());
		assertEquals(3, rs.getInt(1));
		// With 3 rows, `absolute(-3)` lands on the third row from the end, which is the first.
		assertTrue(rs.absolute(-3));
		assertTrue(rs.isFirst());
		assertTrue(rs.relative(1));
		assertEquals(2, rs.getRow());
		// Moving 5 on from row 2 runs past the end, returns false and leaves the cursor after the
		// last row, from which `previous` goes back to row 3.
		assertFalse(rs.relative(5));
		assertTrue(rs.isAfterLast());
		assertTrue(rs.previous());
		assertEquals(3, rs.getInt("V"));
	}

	@Test
	void statementsAndParameters() throws Exception {
		Connection c = local("jdbcParams");
		Statement st = c.createStatement();
		// `execute` returns false for statements that give no result set and true for queries.
		assertFalse(st.execute("create table p (a varchar(10), b int)"));
		PreparedStatement ps = c.prepareStatement("insert into p values (?, ?)");
		ps.setString(1, "it's ?");
		ps.setNull(2, Types.INTEGER);
		assertFalse(ps.execute());
		assertEquals(1, ps.getUpdateCount());
		// The `?` inside the quoted literal, whose quote is written doubled, is not a placeholder,
		// so only one parameter is bound.
		ps = c.prepareStatement("select b from p where a = 'it''s ?' and a = ?");
		ps.setObject(1, "it's ?");
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		rs.getInt(1);
		assertTrue(rs.wasNull());
		assertTrue(st.execute("select a from p"));
		assertTrue(st.getResultSet().next());
		// After a query, the update count is -1.
		assertEquals(-1, st.getUpdateCount());
	}

	@Test
	void metaDataListsTheCatalog() throws Exception {
		LocalConnection c = local("jdbcMeta");
		// Two statements separated by ";" run in one call.
		c.createStatement().executeUpdate("create table k (id int primary key, name varchar(10) not null); create view kv as select id from k");
		DatabaseMetaData md = c.getMetaData();
		// Both k and kv match `K%`, but only the view passes the VIEW type filter.
		ResultSet rs = md.getTables(null, "HG", "K%", new String[] {"VIEW"});
		assertTrue(rs.next());
		assertEquals("KV", rs.getString("TABLE_NAME"));
		assertFalse(rs.next());
		rs = md.getColumns(null, null, "K", "NAME");
		assertTrue(rs.next());
		assertEquals(Types.VARCHAR, rs.getInt("DATA_TYPE"));
		assertEquals("NO", rs.getString("IS_NULLABLE"));
		rs = md.getPrimaryKeys(null, "HG", "K");
		assertTrue(rs.next());
		assertEquals("ID", rs.getString("COLUMN_NAME"));
	}

	@Test
	void errorsAreSqlExceptions() throws Exception {
		Connection c = local("jdbcErrors");
		ResultSet rs = typedRows(c);
		// Reading before the first `next` throws.
		assertThrows(SQLException.class, () -> rs.getInt(1));
		rs.next();
		assertThrows(SQLException.class, () -> rs.getString("nosuch"));
		// Column 7 is past t's 6 columns.
		assertThrows(SQLException.class, () -> rs.getString(7));
		rs.next();
		// In the second row s holds "x", which is neither a number nor a date.
		assertThrows(SQLException.class, () -> rs.getInt("s"));
		assertThrows(SQLException.class, () -> rs.getDate("s"));
		rs.close();
		assertThrows(SQLException.class, () -> rs.next());
		PreparedStatement ps = c.prepareStatement("select * from t where i = ? and s = ?");
		ps.setInt(1, 7);
		// The second parameter was never bound, so the query fails.
		assertThrows(SQLException.class, () -> ps.executeQuery());
		SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("select * from nosuch"));
		assertTrue(e.getMessage().contains("NOSUCH"));
	}
}
