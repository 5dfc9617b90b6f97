/*
 * Runs the same JDBC calls over `LocalConnection` on a pooled database and over `HttpConnection`
 * to an `HgSqlServer` on a free port, so both paths must give the same results. `runJob` covers
 * tables, rows, queries, prepared statements and a transaction. `runBlobs` covers `Blob` edits and
 * is run on both connections; over HTTP, the blob is then bound as a column value and read back.
 * The `http` test puts a recording server in front of `HgSqlServer` to check the request URIs and
 * the error messages.
 */
package com.hg.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.sql.LobStore;
import com.hg.stub.HgSqlServer;
import com.hg.vdb.ConnectionPool;
import com.alvotec.util.LocaleSettings;
import com.alvotec.util.SysMgr;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
		// Column lookup ignores case, as "id" and "PAY" show, while the metadata reports names in
		// upper case.
		assertEquals(1500.5, rs.getDouble("PAY"));
		assertFalse(rs.next());
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(3, md.getColumnCount());
		assertEquals("NAME", md.getColumnName(2));
		assertEquals(Types.DOUBLE, md.getColumnType(3));

		PreparedStatement ps = c.prepareStatement("insert into emp values (?, ?, ?)");
		ps.setInt(1, 2);
		// A quote inside a bound value must round-trip unchanged.
		ps.setString(2, "O'Brien");
		ps.setDouble(3, 900);
		assertEquals(1, ps.executeUpdate());
		ps = c.prepareStatement("select name from emp where pay < ?");
		// An int parameter compared with the double column matches only the 900 row.
		ps.setInt(1, 1000);
		rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("O'Brien", rs.getString(1));

		c.setAutoCommit(false);
		assertFalse(c.getAutoCommit());
		st.executeUpdate("insert into emp values (3, 'Cy', 1)");
		c.rollback();
		st.executeUpdate("insert into emp values (4, 'Di', 1)");
		c.commit();
		c.setAutoCommit(true);
		rs = st.executeQuery("select id from emp order by id");
		StringBuffer ids = new StringBuffer();
		while (rs.next()) ids.append(rs.getInt(1));
		// Rows 1 and 2 were committed under autocommit, row 3 was rolled back and row 4 committed,
		// which leaves "124".
		assertEquals("124", ids.toString());
	}

	/** Write, read, length and truncate a blob, directly and through its streams */
	static Blob runBlobs(Connection c) throws Exception {
		Blob b = c.createBlob();
		// `setBytes(0, …)` writes 3 bytes from index 0.
		assertEquals(3, b.setBytes(0, new byte[] {1, -2, 3}));
		OutputStream out = b.setBinaryStream(1);
		out.write(new byte[] {4, 5});
		out.close();
		assertEquals(5, b.length());
		// After the stream write the blob holds 1, -2, 3, 4, 5, so 3 bytes from index 1 are -2, 3,
		// 4.
		assertArrayEquals(new byte[] {-2, 3, 4}, b.getBytes(1, 3));
		b.truncate(2);
		assertEquals(2, b.length());
		// `truncate(2)` keeps the first two bytes, 1 and -2.
		assertArrayEquals(new byte[] {1, -2}, b.getBinaryStream().readAllBytes());
		return b;
	}

	@Test
	void blobs(@TempDir File dir) throws Exception {
		// Blob storage for this test lives in its temporary folder.
		SysMgr.setProperty("db.lob", dir.getPath() + File.separator);
		LobStore.initRoot();
		LocalConnection local = new LocalConnection(ConnectionPool.getInstance().getConnection("jdbcBlob", "hg", "hg"));
		runBlobs(local);
		HgSqlServer server = new HgSqlServer(0);
		try {
			HttpConnection c = new HttpConnection("127.0.0.1", server.getPort(), "jdbcBlob", "hg", "hg");
			Blob b = runBlobs(c);
			c.createStatement().executeUpdate("create table docs (id int, body varchar(40))");
			PreparedStatement ps = c.prepareStatement("insert into docs values (1, ?)");
			ps.setBlob(1, b);
			ps.executeUpdate();
			ResultSet rs = c.createStatement().executeQuery("select body from docs");
			assertTrue(rs.next());
			// Asking for 10 bytes returns only the 2 stored.
			assertArrayEquals(new byte[] {1, -2}, rs.getBlob("body").getBytes(0, 10));
			c.close();
		} finally {
			server.stop();
		}
	}

	@Test
	void local() throws Exception {
		LocalConnection c = new LocalConnection(ConnectionPool.getInstance().getConnection("jdbcLocal", "hg", "hg"));
		// A local connection reports the URL `jdbc:hg:loc:` followed by the database name.
		assertEquals("jdbc:hg:loc:jdbcLocal", c.getMetaData().getURL());
		runJob(c);
		c.close();
	}

	@Test
	void http() throws Exception {
		HgSqlServer server = new HgSqlServer(0);
		// the URLs that reach the server: the password is not among them
		HttpServer spy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		List<String> urls = new ArrayList<>();
		spy.createContext("/", ex -> {
			urls.add(ex.getRequestURI().toString());
			server.handle(ex);
		});
		spy.start();
		try {
			HttpConnection c = new HttpConnection("127.0.0.1", spy.getAddress().getPort(), "jdbcHttp", "hg", "hg");
			runJob(c);
			assertFalse(urls.toString().contains("pass"), urls.toString());
			SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("select * from nosuch"));
			// A server error comes back as a `SQLException` whose message names the table in upper
			// case.
			assertTrue(e.getMessage().contains("NOSUCH"));
			c.close();
			e = assertThrows(SQLException.class, () -> new HttpConnection("127.0.0.1", server.getPort(), "jdbcHttp", "hg", "bad"));
			// A wrong password fails at connect time with the localized `conn.1` message filled in
			// with the user name.
			assertEquals(LocaleSettings.getString("conn.1", "hg"), e.getMessage());
		} finally {
			spy.stop(0);
			server.stop();
		}
	}
}
