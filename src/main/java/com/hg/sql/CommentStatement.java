/*
 * Parses a COMMENT ON statement once in prepare and applies it in execute, storing the text in the
 * connection's catalog dictionary under the key "TYPE NAME". prepare skips the first eight
 * characters, the length of "COMMENT ", and execute checks privileges on the object before
 * changing anything.
 */
package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

/**
 * COMMENT ON type name IS 'text': the comment goes to the catalog's dictionary, where the
 * COMMENT function reads it. An empty text removes it.
 */
public class CommentStatement extends SqlCommand {
	public String objectType;
	public String objectName;
	public String comment;

	public CommentStatement(Query parent, String sql) {
		super(parent, sql);
	}

	public void prepare() throws HgException {
		if (prepared)
			return;
		String s = sql.substring(8).trim();
		int is = SqlUtils.indexOf(s, " IS ", 0);
		if (!s.startsWith("ON ") || is < 0)
			throw new HgException(LocaleSettings.getString("parser.1", s.startsWith("ON ") ? "IS" : "ON"));
		// The part between ON and IS must be exactly two words split by single spaces, so "TABLE
		// HG.T" passes and "TABLE HG . T" fails with parser.2.
		String[] object = s.substring(3, is).trim().split(" ");
		if (object.length != 2)
			throw new HgException(LocaleSettings.getString("parser.2", sql));
		objectType = object[0];
		objectName = object[1];
		comment = SqlUtils.unquote(s.substring(is + 4));
		prepared = true;
	}

	public void execute(Connection2 conn) throws HgException {
		super.execute(conn);
		Privileges.checkObject(conn, objectType, objectName);
		if (comment.length() > 0)
			conn.database.dictionary.comments.put(objectType + " " + objectName, comment);
		else
			conn.database.dictionary.comments.remove(objectType + " " + objectName);
		typeCode = 12;
		cachedValue = "";
	}
}
