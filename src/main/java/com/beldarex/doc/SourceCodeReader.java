package com.beldarex.doc;

import java.util.ArrayList;

/**
 * Source files as code blocks.
 */
public class SourceCodeReader {
	/** The language of a file extension, as "code:Java", or null for one that isn't source code. */
	public static String getLanguage(String ext) {
		// TODO #14: the source languages by extension
		return null;
	}

	public static ArrayList toBlocks(DragData doc, String text, String language) {
		// TODO #14: one code paragraph a line
		throw new UnsupportedOperationException("source code: TODO #14");
	}
}
