package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

public class DeleteStatement extends SqlCommand {
	public DeleteStatement(Query parent, String sql) {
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
}
