package com.hg.sql;

import com.alvotec.util.HgException;

import java.util.HashMap;

/**
 * A schema: its tables by name.
 */
public class Database {
	public String id = "";
	public String name = "";
	public String type = "";
	public HashMap tables = new HashMap();

	public Table getTable(String name) throws HgException {
		return (Table) tables.get(name);
	}

	public Table findTable(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public View getView(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public Sequence getSequence(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public Procedure getProcedure(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public Trigger getTrigger(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public TableIndex getIndex(String name) throws HgException {
		throw todo(); // TODO #6
	}

	public Synonym getSynonym(String name) throws HgException {
		throw todo(); // TODO #6
	}

	/** 0 when the session has nothing posted in this database, 1 when its changes are posted. */
	public int transactionState(Connection2 conn) {
		return 0; // TODO #6: the session's transaction state
	}

	public void setTransactionState(Connection2 conn, int state) {
		// TODO #6
	}

	public boolean canPost(Connection2 conn) {
		return false; // TODO #6
	}

	public void commit2(Connection2 conn) throws HgException {
		// TODO #6: the session's changes to this database's tables are kept
	}

	public void rollback2(Connection2 conn) throws HgException {
		// TODO #6: the session's changes to this database's tables are undone
	}

	public void executeStatement(Connection2 conn, String table) throws HgException {
		throw todo(); // TODO #6
	}

	public void queryWithLock(Connection2 conn, String table) throws HgException {
		throw todo(); // TODO #6
	}

	private static HgException todo() {
		return new HgException("schema objects: TODO #6");
	}
}
