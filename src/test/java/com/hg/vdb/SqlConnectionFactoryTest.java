/*
 * Tests how SqlConnectionFactory finds a database by name: a JNDI name is tried first, and the
 * ConnectionProvider is asked only when JNDI has nothing. Found databases are wrapped as
 * JdbcDatabase and kept by the session, and closing the factory closes the provider.
 */
package com.hg.vdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.sql.Connection2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

class SqlConnectionFactoryTest {
	/**
	 * Logs every name asked for and returns an H2 connection only for LOCAL, null for any other
	 * name.
	 */
	static class Provider implements ConnectionProvider {
		List<String> asked = new ArrayList<>();
		boolean closed;

		public Connection getConnection(String name) {
			asked.add(name);
			try {
				return name.equals("LOCAL") ? DriverManager.getConnection("jdbc:h2:mem:provided", "sa", "") : null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void close() {
			closed = true;
		}
	}

	@Test
	void providerGivesTheConnectionsJndiHasNot() throws Exception {
		Connection2 conn = new Connection2();
		SqlConnectionFactory f = new SqlConnectionFactory();
		Provider p = new Provider();
		f.provider = p;
		conn.factory = f;
		// No JNDI context is configured in this test, so the name falls through to the provider.
		JdbcDatabase db = (JdbcDatabase) conn.findDatabase("LOCAL");
		assertEquals("LOCAL", db.name);
		// DDL reports an update count of 0, returned as the string "0".
		assertEquals("0", db.executeQuery(conn, "create table T (A int)"));
		assertSame(db, conn.findDatabase("LOCAL"));
		// The second lookup is served from the session, so the provider was asked only once.
		assertEquals(List.of("LOCAL"), p.asked);
		assertNull(conn.findDatabase("NONE"));
		f.close();
		assertTrue(p.closed);
		// Without a provider, a name that JNDI does not know yields null.
		assertNull(new SqlConnectionFactory().connect("LOCAL"));
	}

	@Test
	void jndiNameComesFirst() throws Exception {
		// A Simple-JNDI in-memory context, shared so that the bind below and the factory's lookup
		// see the same names.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.delimiter", "/");
		try {
			JdbcDataSource ds = new JdbcDataSource();
			ds.setURL("jdbc:h2:mem:vdbjndi;DB_CLOSE_DELAY=-1");
			new InitialContext().bind("vdbreports", ds);
			SqlConnectionFactory f = new SqlConnectionFactory();
			Provider p = new Provider();
			f.provider = p;
			JdbcDatabase db = (JdbcDatabase) f.connect("vdbreports");
			assertEquals("0", db.executeQuery(null, "create table R (A int)"));
			// JNDI resolved the name, so the provider was never asked.
			assertTrue(p.asked.isEmpty());
			try (Connection c = ds.getConnection()) {
				// The table was created in the data source's own database.
				assertTrue(c.getMetaData().getTables(null, null, "R", null).next());
			}
		} finally {
			// Clearing the properties keeps later tests from picking up this JNDI setup.
			System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
			System.clearProperty("org.osjava.sj.jndi.shared");
			System.clearProperty("org.osjava.sj.delimiter");
		}
	}
}
