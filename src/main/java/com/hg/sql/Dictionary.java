package com.hg.sql;

import java.util.HashMap;

/**
 * Comments on the objects of a catalog, by object type and name (both upper case).
 */
public class Dictionary {
	public HashMap comments = new HashMap();

	/** The comment, or "" for an object without one */
	public Object getComment(Connection2 conn, String type, String name) {
		Object comment = comments.get(type + " " + name);
		return comment == null ? "" : comment;
	}
}
