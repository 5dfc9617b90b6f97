/*
 * Turns Markdown into HTML with the CommonMark parser and renderer, both given the GitHub tables
 * extension so that pipe tables become HTML tables.
 */
package com.beldarex.doc;

import java.util.Arrays;
import java.util.List;

import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Markdown, with GitHub's tables, to HTML.
 */
public class MarkdownConverter {
	private static final List EXTENSIONS = Arrays.asList(TablesExtension.create());

	public static String toHtml(String markdown) {
		// A new parser and renderer are built on each call; only the extension list is shared.
		Parser parser = Parser.builder().extensions(EXTENSIONS).build();
		return HtmlRenderer.builder().extensions(EXTENSIONS).build().render(parser.parse(markdown));
	}
}
