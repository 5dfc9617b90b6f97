/*
 * Opens a named database by trying a JNDI lookup first and falling back to the optional provider;
 * close releases only the provider.
 */
package com.hg.vdb;

import com.hg.sql.ConnectionFactory;
import com.hg.sql.Database;
import com.alvotec.util.HgException;
import com.alvotec.util.JndiLookup;

import java.sql.Connection;

public class SqlConnectionFactory extends ConnectionFactory {
	public ConnectionProvider provider;

	@Override
	public Database connect(String name) throws HgException {
		Connection jdbcCn = null;
		try { 
			jdbcCn = JndiLookup.getConnection(name); 
		} catch (Exception ex) { 
		}
		// Lookup failures are swallowed, so the provider is tried whenever JNDI gives no
		// connection; with neither source, connect returns null.
		if (jdbcCn == null && provider != null) {
			jdbcCn = provider.getConnection(name);
		}
		if (jdbcCn != null) {
			return new JdbcDatabase(name, jdbcCn);
		}
		return null;
	}

	public void close() {
		if (provider != null) {
			provider.close();
		}
	}
}
