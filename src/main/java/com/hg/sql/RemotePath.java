package com.hg.sql;

/**
 * A directory item resolves to "SCHEMA.TABLE"; a name without a schema is in the current schema.
 */
public class RemotePath {
	public static String schemaOf(String uri) {
		int i = uri.lastIndexOf('.');
		return i < 0 ? "" : uri.substring(0, i);
	}

	public static String tableOf(String uri) {
		return uri.substring(uri.lastIndexOf('.') + 1);
	}
}
