package com.report.swing;

/**
 * A text with numbered places for values, such as the tooltip "{0}: {1}" of a row whose first
 * value is a word and whose second is its count.
 */
public class TextTemplate {

	/**
	 * Puts values[n] in place of each {n}. A place whose number has no value, or a brace that
	 * opens no place, stays as it is written.
	 */
	public static String render(String template, String[] values) {
		StringBuffer result = new StringBuffer();
		int i = 0;
		while (i < template.length()) {
			char c = template.charAt(i);
			int end = c == '{' ? template.indexOf('}', i) : -1;
			if (end > i + 1 && template.substring(i + 1, end).matches("\\d{1,9}")) {
				int n = Integer.parseInt(template.substring(i + 1, end));
				if (n < values.length) {
					result.append(values[n]);
					i = end + 1;
					continue;
				}
			}
			result.append(c);
			i++;
		}
		return result.toString();
	}
}
