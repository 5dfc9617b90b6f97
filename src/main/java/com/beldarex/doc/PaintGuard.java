package com.beldarex.doc;

/**
 * Set while the table editor paints an empty cell in debug mode: the cell then shows its binding in
 * place of the text it has not got.
 */
public class PaintGuard {
	public static boolean active;
}
