package com.hg.sql;

import com.alvotec.util.HgException;
import com.alvotec.util.LocaleSettings;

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

	/**
	 * "NAME=value" options separated by commas or spaces, as name, value, name, value...; a
	 * quoted value loses its quotes, and a name without "=" is given alone.
	 */
	public static String[] splitOptions(String text) {
		ArrayList words = new ArrayList();
		String[] parts = splitBy(text, ',');
		for (int i = 0; i < parts.length; i++) {
			String[] w = splitBy(parts[i], ' ');
			for (int j = 0; j < w.length; j++) {
				if (w[j].length() > 0)
					words.add(w[j]);
			}
		}
		ArrayList list = new ArrayList();
		for (int i = 0; i < words.size(); i++) {
			String w = (String) words.get(i);
			int eq = indexOf(w, "=", 0);
			if (eq < 0 && i + 2 < words.size() && words.get(i + 1).equals("=")) {
				list.add(w);
				list.add(unquote((String) words.get(i + 2)));
				i += 2;
			} else if (eq < 0) {
				list.add(w);
			} else {
				list.add(w.substring(0, eq).trim());
				list.add(unquote(w.substring(eq + 1)));
			}
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Column definitions separated by commas: "NAME TYPE[(length[,decimal])] [NOT NULL]
	 * [DEFAULT value] [PRIMARY KEY] [SEQUENCE name]", or a constraint "[CONSTRAINT name]
	 * PRIMARY KEY (fields)". A definition may be a bare name, as DROP gives.
	 */
	public static ArrayList toColumnList(String text) throws HgException {
		String s = unbracket(text) != null ? unbracket(text) : text;
		String[] defs = splitBy(s, ',');
		ArrayList list = new ArrayList();
		for (int i = 0; i < defs.length; i++)
			list.add(parseColumnDef(defs[i]));
		return list;
	}

	/** The constraints among the definitions */
	public static ArrayList toList(ArrayList columns) {
		ArrayList list = new ArrayList();
		for (int i = 0; i < columns.size(); i++) {
			if (((TemplateColumn) columns.get(i)).constraint != null)
				list.add(columns.get(i));
		}
		return list;
	}

	public static TemplateColumn parseColumnDef(String text) throws HgException {
		TemplateColumn c = new TemplateColumn();
		String s = text.trim();
		if (s.startsWith("CONSTRAINT ") || s.startsWith("PRIMARY KEY")) {
			c.constraint = "";
			if (s.startsWith("CONSTRAINT ")) {
				s = s.substring(11).trim() + " ";
				c.constraint = s.substring(0, s.indexOf(' '));
				s = s.substring(s.indexOf(' ')).trim();
			}
			if (s.startsWith("PRIMARY KEY")) {
				String cols = s.substring(11).trim();
				c.key = (unbracket(cols) != null ? unbracket(cols) : cols).replaceAll(" ", "");
			}
			c.name = c.constraint;
			return c;
		}
		String[] words = splitBy(s, ' ');
		c.name = words[0];
		int i = 1;
		if (i < words.length && !isColumnOption(words[i])) {
			String type = words[i++];
			if (type.indexOf('(') < 0 && i < words.length && words[i].startsWith("("))
				type += words[i++];
			String size = type.indexOf('(') > 0 ? unbracket(type.substring(type.indexOf('('))) : null;
			type = type.indexOf('(') > 0 ? type.substring(0, type.indexOf('(')) : type;
			c.type = typeCode(type);
			if (size != null) {
				String[] sd = splitBy(size, ',');
				c.length = Integer.parseInt(sd[0]);
				c.decimal = sd.length > 1 ? Integer.parseInt(sd[1]) : 0;
			}
		}
		for (; i < words.length; i++) {
			if (words[i].equals("NOT") && i + 1 < words.length && words[i + 1].equals("NULL")) {
				c.notnull = true;
				i++;
			} else if (words[i].equals("PRIMARY") && i + 1 < words.length && words[i + 1].equals("KEY")) {
				c.key = c.name;
				c.notnull = true;
				i++;
			} else if (words[i].equals("DEFAULT") && i + 1 < words.length) {
				c.defaultValue = unquote(words[++i]);
			} else if (words[i].equals("SEQUENCE") && i + 1 < words.length) {
				c.seq = words[++i];
			} else if (!words[i].equals("NULL")) {
				throw new HgException(LocaleSettings.getString("parser.2", text));
			}
		}
		return c;
	}

	private static boolean isColumnOption(String word) {
		return word.equals("NOT") || word.equals("NULL") || word.equals("DEFAULT") || word.equals("PRIMARY")
				|| word.equals("SEQUENCE");
	}

	/** The java.sql.Types code of a type name; INT, NUMBER, TEXT, DATETIME... are taken too */
	public static int typeCode(String name) throws HgException {
		String[][] aliases = { { "INT", "INTEGER" }, { "NUMBER", "NUMERIC" }, { "VARCHAR2", "VARCHAR" },
				{ "TEXT", "LONGVARCHAR" }, { "STRING", "VARCHAR" }, { "DATETIME", "TIMESTAMP" },
				{ "LONG", "BIGINT" } };
		for (int i = 0; i < aliases.length; i++) {
			if (aliases[i][0].equals(name))
				name = aliases[i][1];
		}
		try {
			return java.sql.JDBCType.valueOf(name).getVendorTypeNumber().intValue();
		} catch (IllegalArgumentException e) {
			throw new HgException(LocaleSettings.getString("parser.2", name));
		}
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
