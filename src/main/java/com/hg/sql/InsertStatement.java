package com.hg.sql;

import com.hg.data.RowSet;
import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.ArrayList;
import java.util.HashMap;

public class InsertStatement extends SqlCommand {
	/** 1: VALUES, 2: a SELECT */
	public int insertMode = 0;

	public InsertStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		// TODO #6
		throw new HgException(LocaleSettings.getString("parser.2", sql));
	}

	public String getSchemaName() {
		return ""; // TODO #6
	}

	public String getTableName() {
		return ""; // TODO #6
	}

	public ArrayList getFields() {
		return null; // TODO #6
	}

	public void setFields(ArrayList fields) {
		// TODO #6
	}

	public HashMap buildRow(Connection2 conn) throws HgException {
		return new HashMap(); // TODO #6
	}

	public RowSet buildRows(Connection2 conn) throws HgException {
		return new RowSet(); // TODO #6
	}
}
