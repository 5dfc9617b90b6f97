package com.beldarex.doc;

import java.awt.Font;

/**
 * The fonts of documents. Only the members the built files use so far; the rest of the family
 * (the default font, sizes, name mapping) belongs with the document model.
 */
public class XFont {
	/** The font of titles and captions. */
	public static String titleFontName = Font.SANS_SERIF;

	public static Font createFont(String name, int style, float size) {
		return new Font(name, style, 1).deriveFont(size);
	}
}
