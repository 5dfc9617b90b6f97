package com.alvotec.util;

import java.sql.SQLException;

/**
 * A SQLException with the server side detail (a stack trace) as its SQL state text.
 */
public class HgSqlException extends SQLException {
	public HgSqlException(String msg, String detail) {
		super(msg, detail);
	}
}
