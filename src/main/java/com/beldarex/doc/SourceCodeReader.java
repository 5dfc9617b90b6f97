/*
 * Splits source text into code paragraphs, one per line, and cuts each line into runs in a
 * fixed-width font. Comments, strings and keywords are coloured and keywords made bold; other text
 * stays plain. LANGUAGES gives each language its extensions, syntax style, line comment marker,
 * block-comment flag and keywords. find looks a row up by style or extension, getLanguage returns
 * its style, and toBlocks scans with it. The block-comment state carries from one line to the
 * next, so a comment can span lines.
 */
package com.beldarex.doc;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Source files as code blocks: a paragraph a line in a fixed-width font, keywords, strings and
 * comments coloured. A language is named by its syntax style, such as "text/java".
 */
public class SourceCodeReader {
	/** file extensions, syntax style, line comment, whether block comments exist, keywords */
	private static final String[][] LANGUAGES = {
		{ "java", "text/java", "//", "true", "abstract assert boolean break byte case catch char class continue default do double else enum extends final finally float for if implements import instanceof int interface long native new null package private protected public return short static super switch synchronized this throw throws transient true false try var void volatile while" },
		{ "js,ts", "text/javascript", "//", "true", "async await break case catch class const continue default delete do else export extends false finally for function if import in instanceof let new null return super switch this throw true try typeof undefined var void while yield" },
		{ "sql", "text/sql", "--", "true", "add all alter and as asc between by case create delete desc distinct drop else end exists from group having in index insert into is join left like limit not null on or order outer primary key right select set table then union update values when where" },
		{ "c,h", "text/c", "//", "true", "auto break case char const continue default do double else enum extern float for goto if int long register return short signed sizeof static struct switch typedef union unsigned void volatile while" },
		{ "cpp,cc,hpp", "text/cpp", "//", "true", "auto bool break case catch char class const continue default delete do double else enum false float for if int long namespace new nullptr private protected public return short static struct switch template this throw true try typedef using virtual void while" },
		{ "cs", "text/cs", "//", "true", "abstract bool break case catch class const continue default do double else enum false finally float for foreach if int interface internal long namespace new null override private protected public return static string struct switch this throw true try using var virtual void while" },
		{ "py", "text/python", "#", "false", "and as assert break class continue def del elif else except False finally for from global if import in is lambda None not or pass raise return True try while with yield" },
		{ "sh", "text/unix", "#", "false", "case do done elif else esac export fi for function if in local return then until while" },
		{ "php", "text/php", "//", "true", "array as break case class const continue default do echo else elseif extends false for foreach function if include new null private protected public require return static switch this true use var while" },
		{ "css", "text/css", "", "true", "" },
		{ "properties,ini", "text/properties", "#", "false", "" },
	};

	static final String FONT = "Courier New";
	private static final Color KEYWORD = new Color(0x00, 0x00, 0x99), STRING = new Color(0x00, 0x80, 0x00), COMMENT = Color.GRAY;

	/** The syntax style of a file extension, or null for one that isn't source code. */
	public static String getLanguage(String ext) {
		String[] lang = find(ext);
		return lang == null ? null : lang[1];
	}

	private static String[] find(String extOrStyle) {
		if (extOrStyle == null)
			return null;
		// A style must match exactly, while an extension is lowercased before the comma list is
		// searched, so "JS" finds the text/javascript row.
		for (int i = 0; i < LANGUAGES.length; i++)
			if (LANGUAGES[i][1].equals(extOrStyle) || Arrays.asList(LANGUAGES[i][0].split(",")).contains(extOrStyle.toLowerCase()))
				return LANGUAGES[i];
		return null;
	}

	/**
	 * One paragraph a line, tabs as four spaces. With a known language the runs are coloured; SQL
	 * keywords are found in any case.
	 */
	public static ArrayList toBlocks(DragData doc, String text, String language) {
		String[] lang = find(language);
		Set keywords = new HashSet(lang == null ? new ArrayList() : Arrays.asList(lang[4].split(" ")));
		// Only SQL lowercases words before the lookup, and its keywords are listed in lower case,
		// so SELECT and select both match.
		boolean ignoreCase = lang != null && lang[1].equals("text/sql");
		String lineComment = lang == null ? "" : lang[2];
		boolean blockComments = lang != null && lang[3].equals("true");
		ArrayList blocks = new ArrayList();
		// Line ends are unified first, and the limit -1 keeps trailing empty strings, so "a\n"
		// gives ["a", ""].
		String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').replace("\t", "    ").split("\n", -1);
		boolean inComment = false;
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n];
			// The empty string after a final line break makes no paragraph, so "a\n" yields one;
			// an empty text still yields one empty paragraph.
			if (n == lines.length - 1 && line.length() == 0 && n > 0)
				break;
			BlockElement block = new BlockElement(doc);
			block.styleType = 4;
			blocks.add(block);
			int i = 0;
			while (i < line.length()) {
				int end;
				Color color = null;
				boolean bold = false;
				char c = line.charAt(i);
				if (inComment || (blockComments && line.startsWith("/*", i))) {
					end = line.indexOf("*/", inComment ? i : i + 2);
					inComment = end < 0;
					end = end < 0 ? line.length() : end + 2;
					color = COMMENT;
				} else if (lineComment.length() > 0 && line.startsWith(lineComment, i)) {
					end = line.length();
					color = COMMENT;
				} else if (lang != null && (c == '"' || c == '\'')) {
					end = i + 1;
					while (end < line.length() && line.charAt(end) != c)
						end += line.charAt(end) == '\\' ? 2 : 1;
					end = Math.min(end + 1, line.length());
					color = STRING;
				} else if (Character.isJavaIdentifierStart(c)) {
					end = i + 1;
					while (end < line.length() && Character.isJavaIdentifierPart(line.charAt(end)))
						end++;
					String word = line.substring(i, end);
					if (keywords.contains(ignoreCase ? word.toLowerCase() : word)) {
						color = KEYWORD;
						bold = true;
					}
				} else {
					end = i + 1;
					// Plain text stops before any identifier start or any char that can open a
					// string or comment. Each branch takes at least one char, so a lone / or - is
					// plain and the loop always moves on.
					while (end < line.length() && !Character.isJavaIdentifierStart(line.charAt(end)) && "\"'/-#".indexOf(line.charAt(end)) < 0)
						end++;
				}
				// plain text joins the plain run before it
				TextAttributeCollector last = block.children.size() > 0 ? (TextAttributeCollector) block.children.get(block.children.size() - 1) : null;
				// The colour is compared by reference, so only a run whose fontColor is the
				// Color.BLACK object takes more text; runs given KEYWORD, STRING or COMMENT never
				// do.
				if (color == null && last != null && last.fontColor == Color.BLACK)
					last.text += line.substring(i, end);
				else {
					TextAttributeCollector run = block.createText();
					run.setText(line.substring(i, end));
					run.fontName = FONT;
					run.bold = bold;
					if (color != null)
						run.fontColor = color;
				}
				i = end;
			}
			// An empty line still gets one run in the code font.
			if (block.children.size() == 0)
				block.createText().fontName = FONT;
		}
		return blocks;
	}
}
