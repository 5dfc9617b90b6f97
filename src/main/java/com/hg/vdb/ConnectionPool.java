package com.hg.vdb;

import com.alvotec.util.HgException;
import com.hg.sql.Connection2;

/**
 * Sessions on the engine's databases: "$ram" is the in-memory one.
 */
public class ConnectionPool {
	private static ConnectionPool instance = new ConnectionPool();

	public static ConnectionPool getInstance() {
		return instance;
	}

	public Connection2 getConnection(String database, String user, String password) throws HgException {
		if (!database.equals("$ram"))
			throw new HgException("database not found: " + database);
		// TODO #6: the session logs in as user on the shared in-memory catalog
		return new Connection2();
	}
}
