package com.hg.sql;

import com.alvotec.util.HgException;

/**
 * Opens the databases a session names that its catalog does not hold.
 */
public abstract class ConnectionFactory {
	public abstract Database connect(String name) throws HgException;
}
