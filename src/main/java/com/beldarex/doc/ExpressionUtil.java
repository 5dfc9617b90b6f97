package com.beldarex.doc;

/**
 * Edits of the names that expressions refer to.
 */
public class ExpressionUtil
{
	/**
	 * The expression with each reference to the name original, from the index position on,
	 * replaced by newValue. A reference is the whole name outside quotes: the "a" of "ab", 'a' or
	 * "b.a" is not one.
	 */
	public static String replaceReference(String expr, String original, String newValue, int position)
	{
		if (expr == null || original == null || original.length() == 0)
			return expr;
		StringBuffer sb = new StringBuffer();
		char quote = 0;
		int i = 0;
		while (i < expr.length())
		{
			char ch = expr.charAt(i);
			if (quote != 0)
			{
				if (ch == quote)
					quote = 0;
			}
			else if (ch == '\'' || ch == '"')
				quote = ch;
			else if (i >= position && expr.startsWith(original, i) && !isNamePart(expr, i - 1) && !isNamePart(expr, i + original.length()))
			{
				sb.append(newValue);
				i += original.length();
				continue;
			}
			sb.append(ch);
			i++;
		}
		return sb.toString();
	}

	private static boolean isNamePart(String s, int i)
	{
		return i >= 0 && i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.');
	}
}
