/*
 * Binds an H2 data source under two names and a plain string in an in-memory JNDI context. It then
 * checks that JndiLookup resolves short names, opens connections and lists data sources. The
 * system properties set in bind select the memory context factory with a shared root, so
 * JndiLookup's own InitialContext sees the same bindings; unbind clears them once all tests end.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JndiLookupTest {
	static JdbcDataSource ds = new JdbcDataSource();

	@BeforeAll
	static void bind() throws Exception {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
		// Shared mode lets every new InitialContext see the one tree bound here rather than an
		// empty one.
		System.setProperty("org.osjava.sj.jndi.shared", "true");
		System.setProperty("org.osjava.sj.root", "jndi-test");
		System.setProperty("org.osjava.sj.delimiter", "/");
		ds.setURL("jdbc:h2:mem:jndi");
		InitialContext ic = new InitialContext();
		// The intermediate contexts have to exist before names can be bound under
		// java:comp/env/jdbc.
		ic.createSubcontext("java:comp").createSubcontext("env").createSubcontext("jdbc");
		ic.bind("java:comp/env/jdbc/reports", ds);
		ic.bind("java:comp/env/jdbc/archive", ds);
		ic.bind("plain", "a plain value");
	}

	@AfterAll
	static void unbind() {
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		System.clearProperty("org.osjava.sj.jndi.shared");
		System.clearProperty("org.osjava.sj.root");
		System.clearProperty("org.osjava.sj.delimiter");
	}

	@Test
	void looksUpConnectsAndListsDataSources() throws Exception {
		assertEquals("a plain value", JndiLookup.lookup("plain"));
		// "jdbc/reports" resolves to the object bound under java:comp/env/jdbc/reports, while
		// "plain" is found at the root.
		assertSame(ds, JndiLookup.lookup("jdbc/reports"));
		try (Connection c = JndiLookup.getConnection("jdbc/reports"); ResultSet rs = c.createStatement().executeQuery("select 6*7")) {
			rs.next();
			assertEquals(42, rs.getInt(1));
		}
		// The names are compared as sets because the order of the comma-joined list is not fixed;
		// "plain" is left out because it is not a data source.
		assertEquals(java.util.Set.of("jdbc/reports", "jdbc/archive"), java.util.Set.of(JndiLookup.listDataSourceNames().split(",")));
		assertThrows(HgException.class, () -> JndiLookup.lookup("jdbc/none"));
		// A bound name that is not a data source fails with HgException, just as an unbound name
		// does.
		assertThrows(HgException.class, () -> JndiLookup.getConnection("plain"));
	}
}
