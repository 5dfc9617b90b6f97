package com.hg.vdb;

import com.alvotec.util.HgException;

import java.sql.Connection;

/**
 * Gives the JDBC connection of a database name, for SqlConnectionFactory.
 */
public interface ConnectionProvider {
	Connection getConnection(String name) throws HgException;

	void close();
}
