package com.hg.vdb;

import com.hg.sql.Catalog;
import com.hg.sql.Connection2;
import com.hg.sql.User;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.HashMap;

/**
 * Opens sessions on the in-memory databases of this program, by name ("$ram"); a database is
 * made when it is first named.
 */
public class ConnectionPool {
	private static ConnectionPool instance;
	private HashMap catalogs = new HashMap();

	public static synchronized ConnectionPool getInstance() {
		if (instance == null)
			instance = new ConnectionPool();
		return instance;
	}

	/**
	 * A session of the user on the database, in the user's schema; a wrong user or password
	 * gives its message.
	 */
	public synchronized Connection2 getConnection(String db, String user, String password) throws HgException {
		Catalog catalog = (Catalog) catalogs.get(db);
		if (catalog == null) {
			catalog = new Catalog();
			catalogs.put(db, catalog);
		}
		User u = (User) catalog.users.get(user.toUpperCase());
		if (u == null || !u.password.equals(password))
			throw new HgException(LocaleSettings.getString("conn.1", user));
		Connection2 conn = new Connection2();
		conn.database = catalog;
		conn.config.name = db;
		conn.user = u;
		conn.schema = u.name;
		conn.context.directory = catalog.directories;
		catalog.sessions.put(conn.id, conn);
		return conn;
	}
}
