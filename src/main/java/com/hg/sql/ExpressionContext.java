package com.hg.sql;

/**
 * What expressions of a session see beside their rows: the directory of remote items.
 */
public class ExpressionContext {
	public Directory directory = new Directory();
}
