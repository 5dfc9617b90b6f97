package com.hg.sql;

import com.alvotec.util.HgException;

import java.util.HashMap;

/**
 * A schema: its tables by name.
 */
public class Database {
	public String name = "";
	public String type = "";
	public HashMap tables = new HashMap();

	public Table getTable(String name) {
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

	private static HgException todo() {
		return new HgException("schema objects: TODO #6");
	}
}
