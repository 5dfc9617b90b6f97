package com.beldarex.doc;

/**
 * Markdown to HTML.
 */
public class MarkdownConverter {
	public static String toHtml(String markdown) {
		// TODO #14: a Markdown library from Maven Central
		throw new UnsupportedOperationException("markdown: TODO #14");
	}
}
