package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

import java.util.HashMap;

public class UpdateStatement extends SqlCommand {
	public UpdateStatement(Query parent, String sql) {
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

	public String getWhere() {
		return ""; // TODO #6
	}

	/** Field name to the SqlExpression of its new value */
	public HashMap getAssignments() {
		return new HashMap(); // TODO #6
	}
}
