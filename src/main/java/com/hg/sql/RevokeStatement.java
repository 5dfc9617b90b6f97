package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

public class RevokeStatement extends SqlCommand {
	public RevokeStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		// TODO #6
		throw new HgException(LocaleSettings.getString("parser.2", sql));
	}
}
