package com.hg.jdbc;

/**
 * A statement of an engine connection, local or over HTTP: BaseStatement runs its SQL through
 * the connection.
 */
public class LocalStatement extends BaseStatement {
	public LocalStatement(BaseConnection c) {
		super(c);
	}
}
