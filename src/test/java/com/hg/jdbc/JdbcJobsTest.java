package com.hg.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.stub.HgSqlServer;
import com.hg.vdb.ConnectionPool;
import com.alvotec.util.LocaleSettings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * The jobs of the JDBC driver: the same JDBC lines over a local connection and over HTTP.
 */
class JdbcJobsTest {
	/** DDL, DML, a query by name and index, a prepared statement, commit and rollback */
	static void runJob(Connection c) throws Exception {
		Statement st = c.createStatement();
		st.executeUpdate("create table emp (id int primary key, name varchar(20), pay double)");
		assertEquals(1, st.executeUpdate("insert into emp values (1, 'Ann', 1500.5)"));
		ResultSet rs = st.executeQuery("select id, name, pay from emp");
		assertTrue(rs.next());
		assertEquals(1, rs.getInt("id"));
		assertEquals("Ann", rs.getString(2));
		assertEquals(1500.5, rs.getDouble("PAY"));
		assertFalse(rs.next());
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(3, md.getColumnCount());
		assertEquals("NAME", md.getColumnName(2));
		assertEquals(Types.DOUBLE, md.getColumnType(3));

		PreparedStatement ps = c.prepareStatement("insert into emp values (?, ?, ?)");
		ps.setInt(1, 2);
		ps.setString(2, "O'Brien");
		ps.setDouble(3, 900);
		assertEquals(1, ps.executeUpdate());
		ps = c.prepareStatement("select name from emp where pay < ?");
		ps.setInt(1, 1000);
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("O'Brien", rs.getString(1));

		c.setAutoCommit(false);
		st.executeUpdate("insert into emp values (3, 'Cy', 1)");
		c.rollback();
		st.executeUpdate("insert into emp values (4, 'Di', 1)");
		c.commit();
		c.setAutoCommit(true);
		rs = st.executeQuery("select id from emp order by id");
		StringBuffer ids = new StringBuffer();
		while (rs.next()) ids.append(rs.getInt(1));
		assertEquals("124", ids.toString());
	}

	@Test
	void local() throws Exception {
		LocalConnection c = new LocalConnection(ConnectionPool.getInstance().getConnection("jdbcLocal", "hg", "hg"));
		assertEquals("jdbc:hg:loc:jdbcLocal", c.getMetaData().getURL());
		runJob(c);
		c.close();
	}

	@Test
	void http() throws Exception {
		HgSqlServer server = new HgSqlServer(0);
		try {
			HttpConnection c = new HttpConnection("127.0.0.1", server.getPort(), "jdbcHttp", "hg", "hg");
			runJob(c);
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("select * from nosuch"));
			assertTrue(e.getMessage().contains("NOSUCH"));
			c.close();
			e = assertThrows(SQLException.class, () -> new HttpConnection("127.0.0.1", server.getPort(), "jdbcHttp", "hg", "bad"));
			assertEquals(LocaleSettings.getString("conn.1", "hg"), e.getMessage());
		} finally {
			server.stop();
		}
	}
}
