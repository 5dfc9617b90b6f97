/*
 * Tests JdbcDatabase, which exposes an external JDBC database as a schema of a Connection2
 * session. Each test builds its own in-memory H2 database through h2. It wraps that database
 * either from a Config or from a ready Connection, registers it under a schema name, and runs
 * statements through the session or directly through the JdbcDatabase. countRows reads back
 * through an independent H2 connection, so it shows what was committed rather than what the
 * session sees. The proxy helper as lets one H2 connection pose as connections of other drivers,
 * so driver-specific function and sequence calls can be checked.
 */
package com.hg.vdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.data.Field;
import com.hg.data.RowSet;
import com.hg.sql.Connection2;
import com.hg.sql.Database;
import com.hg.sql.ExpressionContext;
import com.alvotec.util.Config;
import com.alvotec.util.HgException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JdbcDatabaseTest {
	/**
	 * Numbers each in-memory database so that every call of h2 gets a fresh one (vdb1, vdb2, ...),
	 * and no test sees another test's rows.
	 */
	static int count = 0;

	/** A fresh in-memory H2 database with a table, a view, a sequence and a function */
	static String h2(String mode) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this setup connection closes,
		// so later connections to the same URL still find the table; mode is appended as further
		// URL settings, for example ";MODE=Oracle".
		String url = "jdbc:h2:mem:vdb" + (++count) + ";DB_CLOSE_DELAY=-1" + mode;
		try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement st = c.createStatement()) {
			st.execute("create table EMP (ID int primary key, NAME varchar(20) not null)");
			st.execute("insert into EMP values (1, 'ann'), (2, 'bob')");
			st.execute("create view V_EMP as select NAME from EMP");
			st.execute("create sequence S_EMP");
			// TWICE(a, b) multiplies its two ints, so TWICE(2, 21) yields 42.
			st.execute("create alias TWICE for 'java.lang.Math.multiplyExact(int, int)'");
		}
		return url;
	}

	static Config config(String url) {
		Config cfg = new Config();
		cfg.driver = "org.h2.Driver";
		cfg.url = url;
		cfg.user = "sa";
		return cfg;
	}

	/**
	 * Opens its own connection, so rows inserted by a session with auto-commit off are counted
	 * only after that session commits; the where text is pasted into the SQL unchanged.
	 */
	static int countRows(String url, String where) throws Exception {
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from EMP where " + where)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void externalDatabaseIsASchemaOfTheSession() throws Exception {
		String url = h2("");
		JdbcDatabase db = new JdbcDatabase("JDB", config(url));
		// Loads table and view metadata from the driver; realName then carries the schema, as in
		// PUBLIC.EMP.
		db.refreshMetadata();
		JdbcTable emp = (JdbcTable) db.getTable("EMP");
		assertEquals("PUBLIC.EMP", emp.realName);
		// Field 1 is NAME, which the table declares not null.
		assertTrue(((ColumnField) emp.fields.get(1)).notnull);
		assertTrue(db.tables.containsKey("V_EMP"));

		Connection2 conn = new Connection2();
		// Registering the database as schema JDB lets session SQL name its tables as JDB.EMP.
		conn.database.schemas.put("JDB", db);
		conn.execute("insert into JDB.EMP (ID, NAME) values (3, 'cy')");
		conn.execute("update JDB.EMP set NAME = 'bo' where ID = 2");
		conn.execute("delete from JDB.EMP where ID = 1");
		RowSet rs = conn.executeQuery("select ID, NAME from JDB.EMP order by ID");
		assertEquals(2, rs.size());
		assertEquals("bo", rs.get(0).get("NAME"));
		// The int ID column comes back as a Long value.
		assertEquals(3L, rs.get(1).get("ID"));
		assertEquals(1, countRows(url, "NAME = 'cy'"));

		// On the database itself a query yields a RowSet and an update yields its update count as
		// a string, here "1" for one changed row.
		RowSet v = (RowSet) db.executeQuery(conn, "select NAME from V_EMP where NAME like 'b%'");
		assertEquals("bo", v.get(0).get("NAME"));
		assertEquals("1", db.executeQuery(conn, "update EMP set NAME = 'cyd' where ID = 3"));

		ArrayList fields = new ArrayList(List.of(new Field("CODE"), new Field("NOTE")));
		FileDataSetTest.Listener l = new FileDataSetTest.Listener();
		// The listener records which database created the table, and the new table is usable
		// through the session at once.
		db.createTable(l, "NEWT", fields);
		assertSame(db, l.db);
		conn.execute("insert into JDB.NEWT (CODE, NOTE) values ('k', 'v')");
		assertEquals("v", ((RowSet) db.executeQuery(conn, "select NOTE from NEWT")).get(0).get("NOTE"));

		RowSet tables = db.getMetaData2(conn, "TABLES");
		// At least EMP, V_EMP and NEWT are listed.
		assertTrue(tables.size() >= 3);
		assertEquals(Types.VARCHAR, tables.getField("TABLE_NAME").type);
		// An unknown metadata kind is rejected with HgException.
		assertThrows(HgException.class, () -> db.getMetaData2(conn, "NOTHING"));
	}

	@Test
	void scriptCreatesTheTableInTheJdbcDatabase() throws Exception {
		String url = h2("");
		Connection2 conn = new Connection2();
		conn.database.schemas.put("SHOP", new JdbcDatabase("SHOP", config(url)));
		// Three statements in one script, separated by semicolons; the table must reach H2 under
		// its plain name SUPPLIER, which the direct JDBC query below checks.
		conn.execute("create table SHOP.SUPPLIER (ID int, NAME varchar(20)); "
				+ "insert into SHOP.SUPPLIER values (1, 'Acme'); insert into SHOP.SUPPLIER values (2, 'Zed')");
		try (Connection c = DriverManager.getConnection(url, "sa", "");
				ResultSet rs = c.createStatement().executeQuery("select NAME from SUPPLIER order by ID")) {
			assertTrue(rs.next());
			assertEquals("Acme", rs.getString(1));
			assertTrue(rs.next());
			assertEquals("Zed", rs.getString(1));
			assertFalse(rs.next());
		}
	}

	@Test
	void transactionsCommitAndRollBack() throws Exception {
		String url = h2("");
		JdbcDatabase db = new JdbcDatabase("JDB", config(url));
		db.refreshMetadata();
		Connection2 conn = new Connection2();
		conn.database.schemas.put("JDB", db);
		// With auto-commit off the insert stays invisible to countRows before commit, and rollback
		// discards it entirely.
		conn.setAutoCommit(false);
		conn.execute("insert into JDB.EMP (ID, NAME) values (5, 'eve')");
		assertEquals(0, countRows(url, "ID = 5"));
		conn.rollback();
		assertEquals(0, countRows(url, "ID = 5"));
		conn.execute("insert into JDB.EMP (ID, NAME) values (6, 'fay')");
		Connection2 other = new Connection2();
		other.database = conn.database;
		// A second session sharing the same Database may not delete from EMP while conn holds an
		// open transaction on it; the error names the holding session by its sessionKey.
		HgException busy = assertThrows(HgException.class, () -> db.getTable("EMP").delete(other, null));
		assertTrue(busy.getMessage().contains(Connection2.sessionKey(conn, "")), busy.getMessage());
		// postTransaction and unpostTransaction move conn's transaction state between 1 and 0
		// without ending it; the commit below still writes row 6.
		db.postTransaction(conn);
		assertEquals(1, db.transactionState(conn));
		db.unpostTransaction(conn);
		assertEquals(0, db.transactionState(conn));
		conn.commit();
		assertEquals(1, countRows(url, "ID = 6"));
		db.closeConnections();
	}

	@Test
	void givenConnectionCommits() throws Exception {
		String url = h2("");
		// The database wraps this given connection rather than opening one from a Config; the
		// commit goes through it, so countRows sees the row.
		Connection2 conn = session("JDB", DriverManager.getConnection(url, "sa", ""));
		((JdbcDatabase) conn.database.schemas.get("JDB")).refreshMetadata();
		conn.setAutoCommit(false);
		conn.execute("insert into JDB.EMP (ID, NAME) values (7, 'gus')");
		conn.commit();
		assertEquals(1, countRows(url, "ID = 7"));
	}

	/** The H2 connection behind a proxy whose class lies in the package of iface */
	static Connection as(String iface, Connection h2, List<String> calls) throws Exception {
		Class c = Class.forName(iface);
		// Each prepare call (prepareStatement, prepareCall and so on) logs its SQL text in calls
		// before being forwarded to H2, so a test can read the statement built for a driver.
		return (Connection) Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c }, (p, m, args) -> {
			if (m.getName().startsWith("prepare"))
				calls.add((String) args[0]);
			try {
				return m.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	static Connection2 session(String name, Connection c) {
		Connection2 conn = new Connection2();
		conn.database.schemas.put(name, new JdbcDatabase(name, c));
		return conn;
	}

	@Test
	void functionsAndSequencesByDriver() throws Exception {
		List<String> calls = new ArrayList<>();
		Connection2 ora = session("ORA", as("oracle.DriverConnection",
				DriverManager.getConnection(h2(";MODE=Oracle"), "sa", ""), calls));
		// The sequence starts at 1; nextSequence advances it and currentSequence reads the last
		// value without advancing, hence 1, 2, then 2 again.
		assertEquals(1L, ((Number) JdbcDatabase.nextSequence(ora, "ORA.S_EMP@")).longValue());
		assertEquals(2L, ((Number) JdbcDatabase.nextSequence(ora, "ORA.S_EMP@")).longValue());
		assertEquals(2L, ((Number) JdbcDatabase.currentSequence(ora, "ORA.S_EMP@")).longValue());
		// The call fails on H2; the last recorded statement shows the begin ... end block with an
		// out parameter that was prepared for this connection.
		assertThrows(HgException.class, () -> JdbcDatabase.callFunction(ora, "ORA.TWICE@", "2, 21"));
		assertEquals("begin ? := TWICE(2, 21); end;", calls.get(calls.size() - 1));

		Connection2 mss = session("MSS", as("sqlserver.DriverConnection",
				DriverManager.getConnection(h2(""), "sa", ""), calls));
		// Here the result comes back as a RowSet whose first cell is 2 * 21 = 42.
		RowSet rs = (RowSet) JdbcDatabase.callFunction(mss, "MSS.TWICE@", "2, 21");
		assertEquals(42, ((Number) rs.get(0).get(0)).intValue());
		// Sequences are refused for this kind of connection.
		assertThrows(HgException.class, () -> JdbcDatabase.nextSequence(mss, "MSS.S_EMP@"));

		mss.database.schemas.put("MEM", new Database());
		// A plain Database is not a JdbcDatabase, so functions named in its schema are refused.
		assertThrows(HgException.class, () -> JdbcDatabase.callFunction(mss, "MEM.TWICE@", "1, 1"));
	}

	@Test
	void badStatementsAndOnDemandTables() throws Exception {
		JdbcDatabase db = new JdbcDatabase("JDB", config(h2("")));
		// Driver errors come back as HgException, both for bad SQL and for a missing table, even
		// with no session.
		assertThrows(HgException.class, () -> db.executeSql(null, "create tabel X (A int)"));
		assertThrows(HgException.class, () -> db.executeQuery(null, "select * from NOWHERE"));
		// Without refreshMetadata the table is fetched on demand; its realName stays the plain
		// EMP, and the next call returns the same instance.
		JdbcTable t = (JdbcTable) db.getTable("EMP@");
		assertEquals("EMP", t.realName);
		assertSame(t, db.getTable("EMP@"));
		assertEquals("ann", t.getRows(null).get(0).get("NAME"));
		// IFEXISTS=TRUE stops H2 from creating the missing database, so opening the connection
		// fails and surfaces as HgException.
		Config bad = config("jdbc:h2:mem:none;IFEXISTS=TRUE");
		assertThrows(HgException.class, () -> new JdbcDatabase("X", bad).getConnection(null));
	}
}
