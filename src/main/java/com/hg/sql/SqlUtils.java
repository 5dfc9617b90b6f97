package com.hg.sql;

import com.alvotec.util.HgException;

import java.util.ArrayList;

/**
 * Helpers for SQL text. Quotes are single quotes, with '' for a quote inside a string.
 */
public class SqlUtils {
	/**
	 * Splits script text into statements at ";" outside quotes and brackets. Outside quotes the
	 * text is upper-cased and white space becomes one space, as keywords are matched in upper
	 * case followed by a space. There is always at least one statement, maybe empty.
	 */
	public static String[] split(String text) {
		ArrayList list = new ArrayList();
		StringBuffer sb = new StringBuffer();
		boolean inStr = false;
		int brackets = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\'')
				inStr = !inStr;
			if (inStr || ch == '\'') {
				sb.append(ch);
			} else if (Character.isWhitespace(ch)) {
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ')
					sb.append(' ');
			} else if (ch == ';' && brackets == 0) {
				addStatement(list, sb);
				sb.setLength(0);
			} else {
				if (ch == '(')
					brackets++;
				else if (ch == ')')
					brackets--;
				sb.append(Character.toUpperCase(ch));
			}
		}
		addStatement(list, sb);
		if (list.isEmpty())
			list.add("");
		return (String[]) list.toArray(new String[list.size()]);
	}

	private static void addStatement(ArrayList list, StringBuffer sb) {
		String s = sb.toString().trim();
		if (s.length() > 0)
			list.add(s);
	}

	/**
	 * Splits at sep outside quotes and brackets; the parts are trimmed.
	 */
	public static String[] splitBy(String text, char sep) {
		ArrayList list = new ArrayList();
		int from = 0;
		int i;
		while ((i = indexOf(text, String.valueOf(sep), from)) >= 0) {
			list.add(text.substring(from, i).trim());
			from = i + 1;
		}
		list.add(text.substring(from).trim());
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Position of word in text at or after from, outside quotes and brackets, or -1.
	 */
	public static int indexOf(String text, String word, int from) {
		boolean inStr = false;
		int brackets = 0;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (!inStr && brackets == 0 && i >= from && text.startsWith(word, i))
				return i;
			if (ch == '\'')
				inStr = !inStr;
			else if (!inStr && ch == '(')
				brackets++;
			else if (!inStr && ch == ')')
				brackets--;
		}
		return -1;
	}

	/** Column list of ALTER TABLE ... ADD/MODIFY (...) */
	public static ArrayList toColumnList(String text) throws HgException {
		throw new HgException("column definitions: TODO #6");
	}

	public static TemplateColumn parseColumnDef(String text) throws HgException {
		throw new HgException("column definitions: TODO #6");
	}

	public static ArrayList toList(ArrayList columns) throws HgException {
		throw new HgException("column definitions: TODO #6");
	}

	/** Options "KEY value ..." as key, value pairs */
	public static String[] splitOptions(String text) throws HgException {
		throw new HgException("options: TODO #6");
	}

	/**
	 * A quoted literal without its quotes, with '' read as one quote.
	 */
	public static String unquote(String text) {
		String s = text.trim();
		if (s.length() > 1 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
			s = s.substring(1, s.length() - 1);
		return s.replaceAll("''", "'");
	}

	/**
	 * The text inside one pair of brackets that encloses all of it, else null.
	 */
	public static String unbracket(String text) {
		String s = text.trim();
		if (s.length() > 1 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')'
				&& balanced(s.substring(1, s.length() - 1)))
			return s.substring(1, s.length() - 1).trim();
		return null;
	}

	private static boolean balanced(String s) {
		boolean inStr = false;
		int brackets = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\'')
				inStr = !inStr;
			else if (!inStr && ch == '(')
				brackets++;
			else if (!inStr && ch == ')' && --brackets < 0)
				return false;
		}
		return brackets == 0;
	}
}
