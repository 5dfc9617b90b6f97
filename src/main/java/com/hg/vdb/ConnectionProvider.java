package com.hg.vdb;

import com.alvotec.util.HgException;

import java.sql.Connection;

/**
 * Gives JDBC connections by name to SqlConnectionFactory when JNDI has none.
 */
public interface ConnectionProvider {
	/** The connection of the name, or null if it has none */
	Connection getConnection(String name) throws HgException;

	void close();
}
