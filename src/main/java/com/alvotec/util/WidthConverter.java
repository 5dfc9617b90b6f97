package com.alvotec.util;

import com.ibm.icu.text.Transliterator;

/**
 * Full-width and half-width forms of letters, digits and punctuation (ICU4J).
 */
public class WidthConverter {
	public static String toFullWidth(String s) {
		return Transliterator.getInstance("Halfwidth-Fullwidth").transliterate(s);
	}

	public static String toHalfWidth(String s) {
		return Transliterator.getInstance("Fullwidth-Halfwidth").transliterate(s);
	}
}
