package com.alvotec.util;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Opens JDBC connections from a driver class name, URL and account.
 */
public class ConnectionFactory {
	public static Connection createConnection(String driver, String url, String user, String password) throws HgException {
		try {
			if (driver != null && driver.length() > 0)
				Class.forName(driver);
			return DriverManager.getConnection(url, user, password);
		} catch (Exception e) {
			throw new HgException(e);
		}
	}
}
