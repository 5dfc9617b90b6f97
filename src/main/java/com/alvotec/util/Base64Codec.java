/*
 * Static helpers for working with text. They cover literal multi-pattern replacement, splitting,
 * padding and trimming, LIKE-style pattern matching and '#key#' interpolation. A format-code
 * dispatcher (formatValue to applyFormat) turns values into locale numbers, dates, Chinese
 * numerals, currency amounts or mapped results through lookupMapping, inRange and inCommaList.
 * Base64 and lower-case base32 codecs use decode tables that the static initializer fills once,
 * and random tokens and UUIDs come from one SecureRandom shared through secureRandom();
 * expiringUuid appends a minute count to the UUID bytes before base32Encode, and parseTimestamp
 * reverses that with base32Decode. The rest quote and unquote SQL strings and escape or parse CSV,
 * HTML and URL text, and all state is static: the lookup tables, the marker chars and the shared
 * generator.
 */
package com.alvotec.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.security.SecureRandom;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import com.ibm.icu.text.Transliterator;

public class Base64Codec {
	public static String encoding = "UTF-8";
	/**
	 * Each marker is the first symbol of a run of consecutive code points; numeralFor adds number
	 * - 1 to a matching marker, so 'A' with 3 gives 'C'.
	 */
	private static char[] markers = new char[] { 'a', 'A', '\u2160',
			'\u2170', '\u2460', '\u2474', '\u2776', '\u3220' };
	/**
	 * Indices 0 to 63 are the 6-bit digit values; index 64 holds '=', which encodeBase64 writes in
	 * place of each missing input byte.
	 */
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
			.toCharArray();
	/**
	 * Maps a char below 256 to its 6-bit Base64 value, or to 0xFF (-1 as a byte) for anything not
	 * in the alphabet.
	 */
	private static byte[] base64DecodeTable = new byte[256];
	public static final char circledOne = '\u2776';

	public static final char emptyBox = '\u2610';

	public static final char checkMark = '\u2611';

	/**
	 * Lower-case letters followed by the digits 2 to 7, one symbol for each of the 32 values a
	 * 5-bit group can take.
	 */
	private static final char[] base32Alphabet;
	/**
	 * Indexed by char code below 128; -1 marks a char that is not a base32 digit, which
	 * base32Decode rejects.
	 */
	private static final byte[] base32DecodeTable;

	static {
		// Every entry starts invalid so that only the alphabet filled in below decodes;
		// decodeBase64 skips invalid chars, which covers whitespace and line breaks in the input.
		for (int i = 0; i < 256; i++) {
			base64DecodeTable[i] = (byte) 0xFF;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			base64DecodeTable[i] = (byte) (i - 'A');
		}
		for (int i = 'a'; i <= 'z'; i++) {
			base64DecodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (int i = '0'; i <= '9'; i++) {
			base64DecodeTable[i] = (byte) (i - '0' + 52);
		}
		// Only '+' and '/' complete the 64 values; '=' keeps the invalid marker, so decodeBase64
		// skips padding instead of decoding it.
		base64DecodeTable['+'] = 62;
		base64DecodeTable['/'] = 63;
		base32Alphabet = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();
		// Sized for ASCII only; base32Decode turns an index past 127 into the same illegal
		// character error as a -1 entry.
		base32DecodeTable = new byte[128];
		for (int i = 0; i < base32DecodeTable.length; i++) {
			base32DecodeTable[i] = -1;
		}
		for (int i = 0; i < base32Alphabet.length; i++) {
			base32DecodeTable[base32Alphabet[i]] = (byte) i;
			// letters also decode from their lower-case form
			if (i < 24) {
				base32DecodeTable[Character.toLowerCase(base32Alphabet[i])] = (byte) i;
			}
		}
	}

	public static String replace(String srcString, String oldPattern,
			String newPattern) {
		return replaceAllFrom(srcString, new String[] { oldPattern },
				new String[] { newPattern }, 0);
	}

	public static String replaceFrom(String srcString, String oldPattern,
			String newPattern, int offset) {
		return replaceAllFrom(srcString, new String[] { oldPattern },
				new String[] { newPattern }, offset);
	}

	public static String replaceAll2(String srcString, String[] oldPatterns,
			String[] newPatterns) {
		return replaceAllFrom(srcString, oldPatterns, newPatterns, 0);
	}

	/**
	 * Scans from offset and tries the patterns in array order at each position. The first match
	 * wins, its replacement is appended, and scanning resumes after the matched text, so inserted
	 * text is never rescanned. Text before offset is copied unchanged because start begins at 0.
	 * Example: patterns {"ab", "a"} with replacements {"X", "Y"} on "aab": at 0 "aa" is not "ab"
	 * but "a" matches, giving "Y"; at 1 "ab" matches, giving "YX".
	 */
	public static String replaceAllFrom(String srcString, String[] oldPatterns,
			String[] newPatterns, int offset) {
		StringBuffer sb = new StringBuffer();
		int start = 0;
		for (int i = offset; i < srcString.length();) {
			boolean match = false;
			for (int j = 0; j < oldPatterns.length; j++) {
				if (i + oldPatterns[j].length() <= srcString.length()
						&& srcString.substring(i,
								i + oldPatterns[j].length()).equals(
								oldPatterns[j])) {
					sb.append(srcString.substring(start, i));

					sb.append(newPatterns[j]);

					match = true;
					start = i + oldPatterns[j].length();
					i += oldPatterns[j].length();
					break;
				}
			}
			if (!match) {
				i++;
			}
		}

		// Copies the unmatched tail; when the last match ends the string, start equals the length
		// and nothing more is added.
		if (start < srcString.length()) {
			sb.append(srcString.substring(start));
		}
		return sb.toString();
	}

	public static boolean isBlank(String srcString) {
		// Whitespace-only counts as blank because trim strips every char up to U+0020.
		return srcString == null || srcString.trim().length() == 0;
	}

	public static boolean isNotBlank(String srcString) {
		return !isBlank(srcString);
	}

	public static boolean isEmpty(String srcString) {
		// Unlike isBlank, a string of spaces is not empty.
		return srcString == null || srcString.length() == 0;
	}

	public static boolean isNotEmpty(String srcString) {
		return !isEmpty(srcString);
	}

	public static String repeat(String srcString, int times) {
		// Zero or a negative count gives an empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; i++) {
			sb.append(srcString);
		}
		return sb.toString();
	}

	/**
	 * Pads with whole copies of ch, so the count added is (length - current) / ch.length() rounded
	 * down: padLeft("7", 3, "0") gives "007", while a two-char filler for a one-char gap adds
	 * nothing. A string already at or over length is cut to its last length chars, so
	 * padLeft("12345", 3, "0") gives "345".
	 */
	public static String padLeft(String srcString, int length, String ch) {
		if (srcString.length() < length) {
			return repeat(ch, (length - srcString.length()) / ch.length())
					+ srcString;
		} else {
			return srcString.substring(srcString.length() - length,
					srcString.length());
		}
	}

	/**
	 * Same padding rule as padLeft, but a longer string keeps its first length chars:
	 * padRight("abcd", 2, " ") gives "ab".
	 */
	public static String padRight(String srcString, int length, String ch) {
		if (srcString.length() < length) {
			return srcString
					+ repeat(ch, (length - srcString.length()) / ch.length());
		} else {
			return srcString.substring(0, length);
		}
	}

	public static String trimLeading(String srcString) {
		int start = 0;
		int end = srcString.length();
		// Every char up to and including the space is stripped, which takes in control chars such
		// as tab and newline; the same instance comes back when nothing is stripped.
		while (start < end && srcString.charAt(start) <= ' ') {
			start++;
		}
		return start > 0 ? srcString.substring(start) : srcString;
	}

	public static String trimTrailing(String srcString) {
		int end = srcString.length();
		// Same rule as trimLeading, applied from the end.
		while (end > 0 && srcString.charAt(end - 1) <= ' ') {
			end--;
		}
		return end < srcString.length() ? srcString.substring(0, end)
				: srcString;
	}

	/**
	 * Splits on the literal separator, not on a regular expression. A leading separator yields an
	 * empty first field, but a trailing one adds no final empty field: split(",a,b,", ",") gives
	 * ["", "a", "b"]. Empty input gives an empty array.
	 */
	public static String[] split(String srcString, String sep) {
		ArrayList array = new ArrayList();
		int start = 0;
		for (int i = 0; i + sep.length() <= srcString.length(); i++) {
			if (srcString.substring(i, i + sep.length()).equals(sep)) {
				array.add(srcString.substring(start, i));
				// Skips the rest of the separator; the loop's own increment supplies the last
				// step, so start then points just past it.
				i += sep.length() - 1;
				start = i + 1;
			}
		}
		if (start < srcString.length()) {
			array.add(srcString.substring(start));
		}
		String[] arr = new String[array.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = (String) array.get(i);
		}
		return arr;
	}

	public static String[] splitByLength(String str, int len) {
		// Chunks are len chars long with a shorter last chunk: ("abcde", 2) gives ["ab", "cd",
		// "e"]. A len of zero or less is treated as 1, and an empty string gives an empty array.
		if (len <= 0) {
			len = 1;
		}
		String[] result = new String[(int) Math.ceil(1.0 * str.length() / len)];
		for (int i = 0; i < result.length; i++) {
			result[i] = str.substring(i * len, Math.min(str.length(),
					(i + 1) * len));
		}
		return result;
	}

	public static void trimAll(String[] array) {
		// Trims in place; a null array is ignored, but each element must be non-null.
		if (array != null) {
			for (int i = 0; i < array.length; i++) {
				array[i] = array[i].trim();
			}
		}
	}

	public static String join(Object[] array) {
		return joinWith(array, ",");
	}

	public static String joinWith(Object[] array, String delim) {
		// The delimiter goes only between elements; null elements are written as "null" by
		// StringBuffer.append, and an empty array gives "".
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				result.append(delim);
			}
			result.append(array[i]);
		}
		return result.toString();
	}

	public static String camelCase(String value) {
		String result = "";
		// Splits on underscores and drops the empty pieces left by doubled ones, then upper-cases
		// the first letter of each piece and lower-cases the rest: "USER__NAME" gives "UserName".
		String[] parts = value.split("_");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				result += parts[i].substring(0, 1).toUpperCase()
						+ parts[i].substring(1).toUpperCase().toLowerCase();
			}
		}
		return result;
	}

	public static String replaceDelimited(String source, String delim,
			HashMap params) {
		// The delimiter is passed to String.split, so it is read as a regular expression. Pieces
		// at odd indexes lie between a pair of delimiters and are replaced by their params value;
		// a key with no value is written back with its delimiters. With "#", "Hi #name#!" and
		// name=Bob gives "Hi Bob!".
		if (source.indexOf(delim) >= 0) {
			String[] parts = source.split(delim);
			StringBuffer cmd = new StringBuffer();
			for (int i = 0; i < parts.length; i++) {
				if (i % 2 == 1) {
					if (params.get(parts[i]) != null) {
						cmd.append(params.get(parts[i]));
					} else {
						cmd.append(delim).append(parts[i]).append(delim);
					}
				} else {
					cmd.append(parts[i]);
				}
			}
			source = cmd.toString();
		}
		return source;
	}

	public static long parseDuration(String value) {
		// Returns seconds. The suffix is case-insensitive: "2h" gives 2 * 60 * 60 = 7200, "M"
		// means minutes, and a bare "90" is taken as seconds. Any parse failure, including an
		// empty number, returns 0.
		String tmp = value.toUpperCase();
		try {
			if (tmp.endsWith("D")) {
				return Long.parseLong(tmp.substring(0, tmp.length() - 1)) * 24L
						* 60L * 60L;
			} else if (tmp.endsWith("H")) {
				return Long.parseLong(tmp.substring(0, tmp.length() - 1)) * 60L
						* 60L;
			} else if (tmp.endsWith("M")) {
				return Long.parseLong(tmp.substring(0, tmp.length() - 1)) * 60L;
			} else if (tmp.endsWith("S")) {
				return Long.parseLong(tmp.substring(0, tmp.length() - 1));
			} else {
				return Long.parseLong(tmp);
			}
		} catch (Exception e) {
			return 0L;
		}
	}

	public static HashMap parseArgs(String[] args) {
		// Each "-name" becomes a key without its dash; the next token is its value unless that
		// token also starts with "-", in which case the value is "". So {"-v", "-f", "x", "y"}
		// gives v="" and f="x"; the stray "y" is ignored, and a repeated flag keeps its last
		// value.
		HashMap result = new HashMap();

		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-")) {
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					result.put(args[i].substring(1), args[i + 1]);
					i++;
				} else {
					result.put(args[i].substring(1), "");
				}
			}
		}
		return result;
	}

	/**
	 * Matches in the manner of SQL LIKE: '%' stands for any run of chars and '_' for one char. A
	 * pattern without '%' must match in length and in every char. Otherwise a literal prefix and
	 * suffix are checked against the ends of value and removed, and then each remaining
	 * '%'-separated segment is searched for in order, each search starting after the previous hit.
	 * Example: ("abcde", "%de") strips the suffix "de", leaves nothing else to find and returns
	 * true.
	 */
	public static boolean matchPattern(String value, String pattern) {
		if (pattern.indexOf('%') < 0) {
			if (value.length() != pattern.length()) {
				return false;
			}
			return matchChars(value, pattern);
		}
		if (pattern.length() > 0 && pattern.charAt(0) != '%') {
			String prefix = pattern.substring(0, pattern.indexOf('%'));
			pattern = pattern.substring(pattern.indexOf('%') + 1);
			if (value.length() < prefix.length()) {
				return false;
			}
			if (!matchChars(value.substring(0, prefix.length()), prefix)) {
				return false;
			}
			value = value.substring(prefix.length());
		}
		if (pattern.length() > 0 && pattern.charAt(pattern.length() - 1) != '%') {
			String suffix = pattern.substring(pattern.lastIndexOf('%') + 1);
			pattern = pattern.substring(0, pattern.lastIndexOf('%'));
			if (value.length() < suffix.length()) {
				return false;
			}
			if (!matchChars(value.substring(value.length() - suffix.length()),
					suffix)) {
				return false;
			}
			value = value.substring(0, value.length() - suffix.length());
		}
		String[] parts = pattern.split(String.valueOf('%'));
		int start = 0;
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				// A segment holding '_' is broken into literal runs and null markers, one null per
				// '_'. Runs are found with indexOf, and each null moves the search start one char
				// forward without checking that char.
				if (parts[i].indexOf('_') >= 0) {
					ArrayList tmp = new ArrayList();
					StringBuffer buffer = new StringBuffer();
					for (int j = 0; j < parts[i].length(); j++) {
						if (parts[i].charAt(j) != '_') {
							buffer.append(parts[i].charAt(j));
						} else {
							if (buffer.length() > 0) {
								tmp.add(buffer.toString());
								buffer.setLength(0);
							}
							tmp.add(null);
						}
					}
					if (buffer.length() > 0) {
						tmp.add(buffer.toString());
					}
					for (int j = 0; j < tmp.size(); j++) {
						if (tmp.get(j) != null) {
							int pos = value.indexOf((String) tmp.get(j), start);
							if (pos < 0) {
								return false;
							} else {
								start = pos + ((String) tmp.get(j)).length();
							}
						} else {
							start++;
						}
					}
				} else {
					int pos = value.indexOf(parts[i], start);
					if (pos < 0) {
						return false;
					} else {
						start = pos + parts[i].length();
					}
				}
			}
		}
		return true;
	}

	/**
	 * Lengths must agree; a '_' in dest accepts any char of src at that position.
	 */
	private static boolean matchChars(String src, String dest) {
		if (src.equals(dest)) {
			return true;
		} else if (src.length() == dest.length()) {
			for (int i = 0; i < src.length(); i++) {
				if (dest.charAt(i) != '_' && src.charAt(i) != dest.charAt(i)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public static String interpolate(String value, Map params) {
		// Replaces each "#key#" with params.get(key), using the trimmed key. A key with no entry
		// appends "null" through StringBuffer.append, and "##" is dropped. A lone '#' with no
		// closing partner is removed, so "a#b" gives "ab". With a null params map the placeholders
		// simply vanish. Example: "Hi #name#!" with name=Bob gives "Hi Bob!".
		if (value.length() <= 0 || value.indexOf("#") < 0) {
			return value;
		}
		String remaining = value;
		StringBuffer result = new StringBuffer();
		int pos = remaining.indexOf("#");
		if (pos >= 0) {
			while (pos >= 0) {
				if (pos > 0) {
					result.append(remaining.substring(0, pos));
				}
				remaining = remaining.substring(pos + 1);
				int pos2 = remaining.indexOf("#");
				if (pos2 > 0) {
					String key = remaining.substring(0, pos2).trim();
					if (key.length() > 0 && params != null) {
						result.append(params.get(key));
					}
					remaining = remaining.substring(pos2 + 1);
				} else if (pos2 == 0) {
					remaining = remaining.substring(1);
				}
				pos = remaining.indexOf("#");
			}
		}
		result.append(remaining);
		return result.toString();
	}

	public static String indentParagraphs(String value) {
		// Lines are trimmed and blank ones dropped, and consecutive lines are joined with no
		// separator. After any line ending in '.', '!' or their full-width forms, a new paragraph
		// opens with a newline and four spaces. So "Hello\nworld.\nNext" gives "\n
		// Helloworld.\n    Next"; non-empty output always starts with that newline.
		char[] endings = { '.', '\u3002', '!', '\uFF01' };
		StringBuffer result = new StringBuffer();
		String[] lines = value.split("\n");
		boolean indent = true;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim();
			if (lines[i].length() > 0) {
				char last = lines[i].charAt(lines[i].length() - 1);
				if (indent) {
					result.append("\n    ").append(lines[i]);
				} else {
					result.append(lines[i]);
				}
				indent = false;
				for (int j = 0; j < endings.length; j++) {
					if (endings[j] == last) {
						indent = true;
						break;
					}
				}
			}
		}
		return result.toString();
	}

	public static String numeralFor(char symbol, int number) {
		// When symbol is one of the markers, the result is the single char number - 1 positions
		// after it, so ('a', 2) gives "b". Otherwise the decimal string of number is returned,
		// converted to plain or capital Chinese numerals for two particular symbols.
		for (int i = 0; i < markers.length; i++) {
			if (symbol == markers[i]) {
				return String.valueOf((char) (markers[i] + number - 1));
			}
		}
		String result = String.valueOf(number);
		if (symbol == '\u4E00') {
			result = toChineseNumber(result);
		} else if (symbol == '\u58F9') {
			result = toCapitalChineseNumber(result);
		}
		return result;
	}

	public static String formatValue(String value, String format) {
		// A comma-separated value is formatted piece by piece and rejoined with commas; the empty
		// pieces a trailing comma would give are lost in String.split.
		if (value.indexOf(',') >= 0) {
			String[] values = value.split(",");
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < values.length; i++) {
				if (buffer.length() > 0) {
					buffer.append(",");
				}
				buffer.append(applyFormat(values[i], format));
			}
			return buffer.toString();
		} else {
			return applyFormat(value, format);
		}
	}

	private static String applyFormat(String value, String format) {
		// Dispatches on the format code: "d:" plus a SimpleDateFormat pattern, "cd" and "cld" for
		// dates, and "n", "c", "p" or "n:" plus a DecimalFormat pattern for numbers in the current
		// locale. Further codes are "n_", "c_" and "p_" plus a locale name, case and trim codes,
		// Chinese numeral and currency codes, script and width conversions, and "dict:" or "map:"
		// mappings. An unknown code, an unparseable value or any exception returns the value
		// unchanged.
		try {
			if (format.startsWith("d:") || format.equals("cd")
					|| format.equals("cld")) {
				Date date = RowConverter.toDate((Object) value, (Date) null);
				// A value that does not convert to a date is returned as it is.
				if (date == null) {
					return value;
				}
				if (format.startsWith("d:")) {
					value = new SimpleDateFormat(format.substring(2))
							.format(date);
				} else if (format.equals("cd")) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					String[] number = { "\u25cb", "\u4e00", "\u4e8c", "\u4e09",
							"\u56db", "\u4e94", "\u516d", "\u4e03", "\u516b",
							"\u4e5d" };
					// The year is spelled digit by digit from the number table, so a four-digit
					// year becomes four separate numerals rather than a quantity.
					String year = String.valueOf(calendar.get(Calendar.YEAR));
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < year.length(); i++) {
						buffer.append(number[year.charAt(i) - '0']);
					}
					buffer.append("\u5e74");
					String tmp = toChineseNumber(String.valueOf(calendar
							.get(Calendar.MONTH) + 1));
					// toChineseNumber writes 10 to 19 with a leading 'one' before 'ten'; dropping
					// that first char gives the usual short form, so month 12 reads as ten-two.
					if (tmp.startsWith("\u4e00\u5341")) {
						tmp = tmp.substring(1);
					}
					buffer.append(tmp).append("\u6708");
					tmp = toChineseNumber(String.valueOf(calendar
							.get(Calendar.DAY_OF_MONTH)));
					if (tmp.startsWith("\u4e00\u5341")) {
						tmp = tmp.substring(1);
					}
					buffer.append(tmp).append("\u65e5");
					value = buffer.toString();
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					value = new CalendarFormatter(calendar).toString();
				}
			} else if (format.startsWith("n_") || format.startsWith("c_")
					|| format.startsWith("p_")) {
				// Double.MIN_VALUE is the fallback that marks a value that does not parse as a
				// number, and such a value stays unformatted.
				double tmp = RowConverter.toDouble(value, Double.MIN_VALUE);
				if (tmp != Double.MIN_VALUE) {
					if (format.startsWith("n_")) {
						value = NumberFormat.getNumberInstance(
								toLocale(format.substring(2))).format(
								RowConverter.toDouble(value));
					} else if (format.startsWith("c_")) {
						value = NumberFormat.getCurrencyInstance(
								toLocale(format.substring(2))).format(
								RowConverter.toDouble(value));
					} else if (format.startsWith("p_")) {
						value = NumberFormat.getPercentInstance(
								toLocale(format.substring(2))).format(
								RowConverter.toDouble(value));
					}
				}
			} else if (format.equals("n") || format.equals("c")
					|| format.equals("p") || format.startsWith("n:")) {
				double tmp = RowConverter.toDouble(value, Double.MIN_VALUE);
				if (tmp != Double.MIN_VALUE) {
					if (format.equals("n")) {
						value = NumberFormat.getNumberInstance(currentLocale())
								.format(RowConverter.toDouble(value));
					} else if (format.equals("c")) {
						value = NumberFormat.getCurrencyInstance(
								currentLocale()).format(RowConverter.toDouble(value));
					} else if (format.equals("p")) {
						value = NumberFormat.getPercentInstance(currentLocale())
								.format(RowConverter.toDouble(value));
					} else if (format.startsWith("n:")) {
						value = new DecimalFormat(format.substring(2))
								.format(RowConverter.toDouble(value));
					}
				}
			} else if (format.equals("u")) {
				value = value.toUpperCase();
			} else if (format.equals("l")) {
				value = value.toLowerCase();
			} else if (format.equals("t")) {
				value = value.trim();
			} else if (format.equals("cn")) {
				value = toChineseNumber(value);
			} else if (format.equals("cbn")) {
				value = toCapitalChineseNumber(value);
			} else if (format.equals("rmb")) {
				value = toChineseCurrency(value);
			} else if (format.equals("\u7e41")) {
				value = mapCharacters(value);
			} else if (format.equals("\u7b80")) {
				value = convert(value);
			} else if (format.equals("\u5168")) {
				value = WidthConverter.toFullWidth(value);
			} else if (format.equals("\u534a")) {
				value = WidthConverter.toHalfWidth(value);
			} else if (format.startsWith("dict:")) {
				value = lookupMapping(format.substring(5), value);
			} else if (format.startsWith("map:")) {
				value = lookupMapping(format.substring(4), value);
			}
		} catch (Exception e) {
		}
		return value;
	}

	private static Locale currentLocale() {
		return toLocale(LocaleSettings.currentLocaleName());
	}

	private static Locale toLocale(String value) {
		// Two names map to fixed constants. Any other name is split on '_' into language, country
		// and variant, with missing parts left empty: "fr_CA" gives language fr and country CA,
		// and parts past the third are ignored.
		if (value.equals("zh_CN")) {
			return Locale.CHINA;
		} else if (value.equals("en")) {
			return Locale.US;
		}
		String[] parts = value.split("_");
		String[] arr = new String[] { "", "", "" };
		for (int i = 0; i < parts.length && i < arr.length; i++) {
			arr[i] = parts[i];
		}
		return new Locale(arr[0], arr[1], arr[2]);
	}

	/** Simplified Chinese characters to traditional ones (ICU4J). */
	private static String mapCharacters(String value) {
		return Transliterator.getInstance("Hans-Hant").transliterate(value);
	}

	/** Traditional Chinese characters to simplified ones (ICU4J). */
	private static String convert(String value) {
		return Transliterator.getInstance("Hant-Hans").transliterate(value);
	}

    /** Ballot box with check mark. */
    public static final char CHECK_MARK = '\u2611';

    /**
     * Looks up a value in a semicolon separated list of "key=result" entries.
     * A key matches when it matches the value as a number or as text; an entry
     * with an empty key at the end of the list acts as the default. Returns the
     * value itself when no entry matches.
     */
    private static String lookupMapping(String mapping, String value) {
        // Example: with "1,2=low;3~5=mid;=other", the value "4" fails the comma list of the first
        // entry and falls in the range 3~5 of the second, so it returns "mid". The value "x" is
        // not numeric and reaches the empty default key, giving "other".
        String[] entries = mapping.split(";");
        boolean numeric = isNumeric(value);
        double number = 0.0;
        if (numeric) {
            number = Double.parseDouble(value);
        }
        for (int i = 0; i < entries.length; i++) {
            // 61 is the char code of '='. Text after the first '=' is the result, so a result may
            // itself contain '='; entries without '=' are skipped.
            int eq = entries[i].indexOf(61);
            if (eq >= 0) {
                String key = entries[i].substring(0, eq);
                // The range test runs only for a numeric value. The empty-key default applies only
                // in the last entry, though an empty value also equals an empty key anywhere
                // through inCommaList.
                if (numeric && inRange(number, key) || inCommaList(value, key) || i == entries.length - 1 && eq == 0) {
                    return entries[i].substring(eq + 1);
                }
            }
        }
        return value;
    }
    
    /** Converts a number to a Chinese equivalent number string. */
    public static String toChineseNumber(String number) {
        return formatChineseNumber(number, false);
    }

    /** Converts a number to a Chinese capital equivalent number string. */
    public static String toCapitalChineseNumber(String number) {
        return formatChineseNumber(number, true);
    }
    
    /** Converts a number string to a Chinese monetary string. */
    public static String toChineseCurrency(String number)
    {
        String ONE = "壹";  // One
        String TWO = "贰";  // Two
        String THREE = "叁";// Three
        String FOUR = "肆"; // Four
        String FIVE = "伍"; // Five
        String SIX = "陆";  // Six
        String SEVEN = "柒";// Seven
        String EIGHT = "捌";// Eight
        String NINE = "玖"; // Nine
        String ZERO = "零"; // Zero
        String TEN  = "拾"; // Ten
        String HUNDERD = "佰";  // Hundred    
        String THOUSAND = "仟"; // Thousand
        // Group units for each block of four digits, from the ones block upward; with at most 12
        // chars, three blocks are enough.
        String[] chain = { "", "万", "亿" };
        String[] numbs = { ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE };
        // Place units repeat every four digits. The first position of each block has an empty unit
        // because the block unit from chain is written there instead.
        String[] places = { "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND };
        final String MONETARY = "元";
        final String NEGATIVE = "负";    
        final String INTEGER = "整";
        final String PART1 = "角";
        final String PART2 = "分";
        final String PART3 = "厘";    
        String numberStr = "";
        String decimalStr = "";    
        if (number.indexOf(".") >= 0) {
            numberStr = number.substring(0, number.indexOf("."));
            decimalStr = number.substring(number.indexOf(".") + 1);
            // A fraction made only of zeros counts as none, so "5.00" is written like "5".
            if (decimalStr.replace('0', ' ').trim().length() == 0)
                decimalStr = "";
        } else
            numberStr = number;
        // Exactly "0" gives zero followed by the yuan and whole markers.
        if (numberStr.equals("0") && decimalStr.length() == 0)
            return new StringBuffer(String.valueOf(numbs[0])).append(MONETARY).append(INTEGER).toString();
        String chineseStr = "";
        // Digits are walked from the right. At every fourth position the block unit is prepended
        // first, then the digit and its place unit, and a '-' becomes the negative sign. More than
        // 12 chars before the point, sign included, gives "".
        if (numberStr.length() <= 12) {
            for (int i = numberStr.length() - 1; i > -1; i--) {
                if ((numberStr.length() - i - 1) % 4 == 0)
                    chineseStr = new StringBuffer(String.valueOf(chain[(numberStr.length() - i - 1) / 4])).append(chineseStr).toString();
                if (numberStr.charAt(i) == '-') {
                    chineseStr = new StringBuffer(String.valueOf(NEGATIVE)).append(chineseStr).toString();
                    continue;
                }
                int n = Integer.parseInt(String.valueOf(numberStr.charAt(i)));
                // Non-zero digits carry their place unit. A zero is written bare, and only once
                // some text exists, so trailing zeros add nothing. Example: "1005" builds 伍, 零伍,
                // 零零伍 and then 壹仟零零伍; the collapse below turns that into 壹仟零伍, and the ending
                // makes 壹仟零伍元整.
                if (numberStr.length() - i >= 0 && n > 0) {
                    chineseStr = new StringBuffer(String.valueOf(numbs[n])).append(places[numberStr.length() - i - 1]).append(chineseStr).toString();
                } else if (n > 0 || chineseStr.length() > 0) {
                    chineseStr = new StringBuffer(String.valueOf(numbs[n])).append(chineseStr).toString();
                }
            }    
            // Runs of zeros shrink to one; the loop repeats until no pair remains.
            for (; chineseStr.indexOf(new StringBuffer(String.valueOf(numbs[0])).append(numbs[0]).toString()) >= 0; 
                chineseStr = replace(chineseStr,
                    new StringBuffer(String.valueOf(numbs[0])).append(numbs[0]).toString(), numbs[0]));
            // A zero left at the front, or right after the sign, is dropped.
            if (chineseStr.startsWith(numbs[0]))
                chineseStr = chineseStr.substring(1);
            else if (chineseStr.startsWith(new StringBuffer(String.valueOf(NEGATIVE)).append(numbs[0]).toString()))
                chineseStr = chineseStr.substring(2);
            // With a fraction, an all-zero integer part writes nothing, so "0.5" gives 伍角 with no
            // yuan marker. Only the first three fractional digits are used, each followed by one
            // of PART1 to PART3, and zeros keep their unit: "0.05" gives 零角伍分.
            if (decimalStr.length() > 0) {
                if (chineseStr.equals(numbs[0]))
                    chineseStr = "";
                else if (chineseStr.equals(new StringBuffer(String.valueOf(NEGATIVE)).append(numbs[0]).toString()))
                    chineseStr = NEGATIVE;
                else if (chineseStr.length() > 0)
                    chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(MONETARY).toString();
                for (int i = 0; i < decimalStr.length() && i < 3; i++) {
                    int n = Integer.parseInt(String.valueOf(decimalStr.charAt(i)));
                    chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(numbs[n]).toString();
                    if (i == 0)
                        chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(PART1).toString();
                    else if (i == 1)
                        chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(PART2).toString();
                    else if (i == 2)
                        chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(PART3).toString();
                }
            } else if (chineseStr.length() == 0
              || chineseStr.equals(numbs[0])
              || chineseStr.equals(new StringBuffer(String.valueOf(NEGATIVE)).append(numbs[0]).toString()))
                chineseStr = "";
            else
                chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(MONETARY).append(INTEGER).toString();
            // The ones digit of a higher block is written right before its group unit, and a zero
            // there is removed, so "100000" ends as 壹拾万 instead of 壹拾零万.
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbs[0])).append(chain[1]).toString(), chain[1]);
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbs[0])).append(chain[2]).toString(), chain[2]);
            return chineseStr;
        } else
            return "";
    }

    /** Converts a number to a Chinese equivalent number string. */
    public static String formatChineseNumber(String number, boolean capital) {
        String BILLION = "亿";           // one hundred million
        String MILLION = "万";           // ten thousand
        String NEGATIVE = "负";
        String[] chains = { "", MILLION, BILLION };
        String[] numbers = null;
        String[] places = null;
        // capital selects the formal digit set used on money amounts; otherwise plain numerals
        // with a circle for zero are used.
        if (capital == true) {
            String ONE = "壹";    // Chinese style monetary number
            String TWO = "贰";
            String THREE = "叁";
            String FOUR = "肆";
            String FIVE = "伍";
            String SIX = "陆";
            String SEVEN = "柒";
            String EIGHT = "捌";
            String NINE = "玖";
            String ZERO = "零";
            String TEN  = "拾";
            String HUNDERD = "佰";
            String THOUSAND = "仟";
            numbers = new String[] { ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE };
            places = new String[] { "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND };
        } else {    
            String ONE = "一";    // Chinese style plain number
            String TWO = "二";
            String THREE = "三";
            String FOUR = "四";
            String FIVE = "五";
            String SIX = "六";
            String SEVEN = "七";
            String EIGHT = "八";
            String NINE = "九";
            String ZERO = "○";
            String TEN  = "十";
            String HUNDERD = "百";
            String THOUSAND = "千";
            numbers = new String[] { ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE };
            places = new String[] { "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND, "", TEN, HUNDERD, THOUSAND };
        }
        String numberStr = "";
        String decimalStr = "";
        // This uses the same digit walk as toChineseCurrency. A fraction is written after a
        // decimal-point word, digit by digit and with no limit, and nothing is appended to whole
        // numbers.
        if (number.indexOf(".") >= 0) {
            numberStr = number.substring(0, number.indexOf("."));
            decimalStr = number.substring(number.indexOf(".") + 1);
            if (decimalStr.replace('0', ' ').trim().length() == 0)
                decimalStr = "";
        }
        else {
            numberStr = number;
        }
        // Exactly "0" returns the zero numeral alone.
        if (numberStr.equals("0") && decimalStr.length() == 0) {
            return numbers[0];
        }
        String chineseStr = "";
        if (numberStr.length() <= 12) {
            for (int i = (numberStr.length() - 1); i > -1; i--) {
                if (((numberStr.length() - i - 1) % 4) == 0) {
                    chineseStr = new StringBuffer(String.valueOf(chains[(numberStr.length() - i - 1) / 4])).append(chineseStr).toString();
                }
                if (numberStr.charAt(i) == '-') {
                    chineseStr = new StringBuffer(String.valueOf(NEGATIVE)).append(chineseStr).toString();
                }
                else {
                    int n = Integer.parseInt(String.valueOf(numberStr.charAt(i)));
                    if ((numberStr.length() - i) >= 0 && n > 0) {
                        chineseStr = new StringBuffer(String.valueOf(numbers[n])).append(places[numberStr.length() - i - 1]).append(chineseStr).toString();
                    }
                    else if (n > 0 || chineseStr.length() > 0) {
                        chineseStr = new StringBuffer(String.valueOf(numbers[n])).append(chineseStr).toString();
                    }
                }
            }
            
            while (chineseStr.indexOf(new StringBuffer(String.valueOf(numbers[0])).append(numbers[0]).toString()) >= 0) {
                chineseStr = replace(chineseStr, new StringBuffer(String.valueOf(numbers[0])).append(numbers[0]).toString(), numbers[0]);
            }
        
            if (chineseStr.startsWith(numbers[0]))
                chineseStr = chineseStr.substring(1);
            else if (chineseStr.startsWith(new StringBuffer(String.valueOf(NEGATIVE)).append(numbers[0]).toString()))
                chineseStr = chineseStr.substring(2);
            // An empty or sign-only integer part gets an explicit zero before the point: "0.25"
            // gives ○点二五, and "-0.5" gives 负○点五.
            if (decimalStr.length() > 0) {
                if (chineseStr.length() == 0)
                    chineseStr = numbers[0];
                if (chineseStr.equals(NEGATIVE))
                    chineseStr = new StringBuffer(String.valueOf(NEGATIVE)).append(numbers[0]).toString();
                chineseStr = new StringBuffer(String.valueOf(chineseStr)).append("点").toString();
                for (int i = 0; i < decimalStr.length(); i++) {
                    int n = Integer.parseInt(String.valueOf(decimalStr.charAt(i)));
                    chineseStr = new StringBuffer(String.valueOf(chineseStr)).append(numbers[n]).toString();
                }
            }        
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbers[0])).append(chains[1]).toString(), chains[1]);
            chineseStr = chineseStr.replaceAll(new StringBuffer(String.valueOf(numbers[0])).append(chains[2]).toString(), chains[2]);
            return chineseStr;
        }
        else {
            return "";
        }
    }
    
    /**
     * Created on first use by secureRandom() and shared by every token and UUID method.
     */
    private static volatile SecureRandom secureRandom = null; // use secureRandom()
    
    /** Returns a random sequence of alpha-numeric characters for 15 random bytes. */
    public static String randomToken() {
        return randomBase64Token(15);
    }
    
    /**
     * Returns a string of a random sequence of alpha-numeric characters for a
     * random sequence of a given number of bytes.
     */
    public static String randomBase64Token(int bytes)
    {
        // The result is Base64 of the given number of random bytes without padding, so 15 bytes
        // give exactly 20 chars. '+' and '/' are swapped for letters taken from the low and the
        // high nibble of the first random byte ('A' to 'P' and 'a' to 'p'), leaving only letters
        // and digits. The first '=' ends the output.
        byte[] b = new byte[bytes];
        secureRandom().nextBytes(b);
        String s = encodeBase64(b);
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                c = (char)((b[0] & 0xF) + 'A');
            } else if (c == '/') {
                c = (char)(((b[0] >> 4) & 0xF) + 'a');
            } else if (c == '=') {
                break;
            }
            r.append(c);
        }
        return r.toString();
    }
    
    /** Returns a random UUID as 32 hex characters without dashes. */
    public static String randomUuid() {
        // The two halves are printed as 8, 4, 4, 4 and 12 hex digits, the usual UUID grouping
        // without dashes. toPaddedHex masks each shifted value to its width, so bits above each
        // field are dropped.
        Long[] l = generateUuidParts(); // 64-bit parts of the UUID
        long mostSignificantBits = l[0];
        long leastSignificantBits = l[1];
        return new StringBuffer(String.valueOf(toPaddedHex(mostSignificantBits >> 32, 8)))
            .append(toPaddedHex(mostSignificantBits >> 16, 4))
            .append(toPaddedHex(mostSignificantBits, 4))
            .append(toPaddedHex(leastSignificantBits >> 48, 4))
            .append(toPaddedHex(leastSignificantBits, 12))
            .toString();
    }
    
    /**
     * Gets a random UUID that consists to two parts of longs, with a secure
     * random generator used to generate the random values.
     */
    private static Long[] generateUuidParts() {
        byte[] b = new byte[16];
        secureRandom().nextBytes(b);
        // Sets the version nibble of byte 6 to 4 and the top two bits of byte 8 to 10, the layout
        // of a random (version 4) UUID.
        b[6] &= 0x0f;
        b[6] |= 0x40;
        b[8] &= 0x3f;
        b[8] |= 0x80;
        long mostSignificantBits = 0;
        long leastSignificantBits = 0;
        // Bytes are packed big-endian, with byte 0 becoming the top 8 bits of the most significant
        // half; & 0xff stops sign extension of negative bytes.
        for (int i = 0; i < 8; i++)
            mostSignificantBits = (mostSignificantBits << 8) | (b[i] & 0xff);
        for (int i = 8; i < 16; i++)
            leastSignificantBits = (leastSignificantBits << 8) | (b[i] & 0xff);
        return new Long[] { new Long(mostSignificantBits), new Long(leastSignificantBits) };
    }
    
    /**
     * Returns a compact UUID string encoded from the 16 bytes of a random
     * UUID. See expiringUuid() for a UUID that also carries its creation time.
     */
    public static String compactUuid() {
        // Unpacks both halves big-endian back into 16 bytes and base32-encodes them: 128 bits give
        // 26 chars, the last one carrying 2 zero padding bits.
        Long[] l = generateUuidParts();
        byte[] bytes = new byte[16];
        int i = 0;
        long v = l[0].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        v = l[1].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        return base32Encode(bytes);
    }
    
    /**
     * Returns an expiring UUID that can be used to auto timeout.  The resolution
     * of the timestamp is per minute; see parseTimestamp().
     */
    public static String expiringUuid()
    {
        // The 16 UUID bytes are followed by 4 big-endian bytes of whole minutes since the epoch.
        // The 20 bytes make exactly 32 base32 chars with no padding bits, and parseTimestamp reads
        // them back in the same order.
        Long[] l = generateUuidParts();
        byte[] bytes = new byte[20];
        int i = 0;
        long v = l[0].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        v = l[1].longValue();
        bytes[i++] = (byte)(v >>> 56);
        bytes[i++] = (byte)(v >>> 48);
        bytes[i++] = (byte)(v >>> 40);
        bytes[i++] = (byte)(v >>> 32);
        bytes[i++] = (byte)(v >>> 24);
        bytes[i++] = (byte)(v >>> 16);
        bytes[i++] = (byte)(v >>> 8);
        bytes[i++] = (byte)(v >>> 0);
        int minutes = (int)(System.currentTimeMillis() / (1000 * 60)); // per minute resolution
        bytes[i++] = (byte)(minutes >>> 24);
        bytes[i++] = (byte)(minutes >>> 16);
        bytes[i++] = (byte)(minutes >>> 8);
        bytes[i++] = (byte)(minutes >>> 0);
        return base32Encode(bytes);
    }
    
    /** Parses a timestamp in a printable format of the expiring UUID. */
    public static long parseTimestamp(String printable) {
        // Defaults to the current time. A string that is not valid base32, or that decodes to
        // fewer than 20 bytes (as the 26 chars of compactUuid do), makes a read fail, and the
        // default is returned. Otherwise the minute count is scaled back to milliseconds, rounded
        // down to the minute.
        long time = System.currentTimeMillis();
        try {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(base32Decode(printable)));
            d.readLong();   // ignore most significant bits of the UUID
            d.readLong();   // ignore least significant bits of the UUID
            time = 60L * 1000L * d.readInt();
        }
        catch (Exception e) {
            // not an expiring UUID: fall back to the current time
        }
        return time;
    }
    
    /** Returns secure random generator. */
    private static SecureRandom secureRandom() {
        // Creates the shared generator lazily, so no SecureRandom exists until the first call.
        if (secureRandom == null)
            secureRandom = new SecureRandom();
        return secureRandom;
    }
    
    /** Returns the padded hex number. */
    private static String toPaddedHex(long l, int n) {
        // Sets the bit just above the n hex digits and keeps only the low 4n bits of l, so the hex
        // string always has n + 1 digits; dropping the leading '1' leaves exactly n, zero-padded.
        // Example: l = 0xAB and n = 4 give b = 0x10000 and hex "100ab", so the result is "00ab". A
        // negative l works too, since the mask removes its sign bits.
        long b = 1L << n * 4;
        return Long.toHexString(b | l & b - 1L).substring(1);
    }
    
    /** Encodes raw bytes as a Base64 string with '=' padding. */
    public static String encodeBase64(byte[] data) {
        // Every 3 input bytes, or a final 1 or 2, take 4 output chars. Each group is packed into a
        // 24-bit val and read out 6 bits at a time from the last char back; when trip or quad is
        // false, the missing byte's positions get index 64, '='. Example: the single byte 0x4D
        // packs to 0x4D0000 and gives 'T', 'Q' and two '=', so "TQ==". Empty input gives "".
        char[] out = new char[((data.length + 2) / 3) * 4];
        int i = 0;
        for (int index = 0; i < data.length; i += 3) {
            boolean quad = false;
            boolean trip = false;
            int val = (0xFF & data[i]) << 8;
            if ((i + 1) < data.length) {
                val |= (0xFF & data[i + 1]);
                trip = true;
            }
            val <<= 8;
            if ((i + 2) < data.length) {
                val |= (0xFF & data[i + 2]);
                quad = true;
            }
            out[index + 3] = base64Alphabet[(quad ? (val & 0x3F) : 64)];
            val >>= 6;
            out[index + 2] = base64Alphabet[(trip ? (val & 0x3F) : 64)];
            val >>= 6;
            out[index + 1] = base64Alphabet[(val & 0x3F)];
            val >>= 6;
            out[index + 0] = base64Alphabet[(val & 0x3F)];
            index += 4;
        }
        return new String(out);
    }


    /** Decodes a string in Base64 encoding and 8-bit data as byte array. */
    public static byte[] decodeBase64(String s) {
        // characters outside the decode table are skipped
        char[] digit = s.toCharArray();
        // Chars with a table value are counted first to size the output. Each 4 digits give 3
        // bytes, a remainder of 3 gives 2 and a remainder of 2 gives 1, while a lone leftover
        // digit holds too few bits for a byte. "TQ==" has 2 valid digits and decodes to one byte.
        int valid = digit.length; // number of valid digits
        for (int i = 0; i < digit.length; i++) {
            if ((digit[i] > 255) || (base64DecodeTable[digit[i]] < 0))
                valid--;
        }
        // create array for decoded bytes (could be less bytes)
        byte[] bytes = new byte[(valid / 4 * 3) + (((valid % 4) == 3) ? 2 : 0) + ((((valid % 4) == 2) ? 1 : 0))];
        int i = 0;
        int shift = 0;
        int junk = 0;
        int n = 0;
        while (i < digit.length) {
            // A char above 255 would overflow the table index, so it is treated like an invalid
            // entry.
            byte zed = (digit[i] > 255) ? -1 : base64DecodeTable[digit[i]];
            if (zed >= 0) {
                // Bits collect in junk 6 at a time, and once 8 or more are waiting, the top 8 of
                // them form the next byte. Older bits shift out of the int, which does not matter
                // because only the lowest shift + 8 bits are read.
                junk = (junk << 6) | zed;
                shift += 6;
                if (shift >= 8) {
                    shift -= 8;
                    bytes[n++] = (byte)((junk >> shift) & 0xFF);
                }
            }
            i++;
        }
        // Checks the size formula above; a mismatch raises an Error rather than returning a short
        // or padded array.
        if (n != bytes.length)
            throw new Error("Miscalculated data length (wrote " + n + " instead of " + bytes.length + ")");
        return bytes;
    }

    /**
     * Use single quotes around a string, while escaping inner single quotes
     * within the string with a single quote, and backslashes, newlines,
     * carriage returns and tabs with a backslash.
     */
    public static String quoteSqlString(String s)
    {
        // Example: O'Neil becomes 'O''Neil', and a tab becomes a backslash and t; unquoteSqlString
        // reverses each of these escapes.
        StringBuffer q = new StringBuffer("'");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\')
                q.append("\\\\");
            else if (c == '\'')
                q.append("''");
            else if (c == '\n')
                q.append("\\n");
            else if (c == '\r')
                q.append("\\r");
            else if (c == '\t')
                q.append("\\t");
            else
                q.append(c);
        }
        q.append("'");
        return q.toString();
    }
    
    /**
     * Unquotes a single quoted string by handling two consecutive
     * single quotes that was quoted inside the string, or the
     * escaped character with a preceding backward slash
     */
    public static String unquoteSqlString(String s) {
        // A string that does not both start and end with a quote is returned trimmed but otherwise
        // untouched. A backslash in the last inner position has no following char and is kept as
        // is, and an unknown escape such as a backslash and q yields just q.
        s = s.trim();
        if (!s.startsWith("'") || !s.endsWith("'"))
            return s;
        StringBuffer u = new StringBuffer();
        for (int i = 1; i < s.length()-1; i++) {
            char c = s.charAt(i);
            if (c == '\\' && i+1 < s.length()-1) {
                char d = s.charAt(i+1);
                if (d == 'n')
                    u.append('\n');
                else if (d == 'r')
                    u.append('\r');
                else if (d == 't')
                    u.append('\t');
                else
                    u.append(d);
                ++i;
            }
            else if (c == '\'' && i+1 < s.length()-1 && s.charAt(i+1) == '\'') {
                u.append('\'');
                ++i;
            }
            else
                u.append(c);
        }
        return u.toString();
    }
    


	// Spreadsheet-style column letters: 0 -> A, 25 -> Z, 26 -> AA, ...
	public static String toColumnName(int i) {
		String s = "";
		// This is bijective base 26: each step takes the last letter from i % 26 and subtracts 1
		// after dividing, since there is no zero digit. For 27 it writes 'B', moves to 27 / 26 - 1
		// = 0 and writes 'A', giving "AB". A negative i gives "".
		while (i >= 0) {
			s = new StringBuffer(String.valueOf((char) (65 + i % 26))).append(s)
					.toString();
			i = i / 26 - 1;
		}
		return s;
	}

	public static boolean isHttpUrl(String s) {
		// Only these three scheme prefixes count, compared case-sensitively.
		if (s.startsWith("http:") || s.startsWith("https:")
				|| s.startsWith("mailto:"))
			return true;
		return false;
	}

	public static boolean isImageUrl(String s) {
		// Decided by a data URI prefix or one of three lower-case file endings alone.
		if (s.startsWith("data:image/") || s.endsWith(".png")
				|| s.endsWith(".jpg") || s.endsWith(".gif"))
			return true;
		return false;
	}

	public static String toHtml(String s) {
		// Spaces become &nbsp; so runs of spaces keep their width in HTML, and newlines become
		// <br>; quotes pass through unchanged.
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<')
				stringbuffer.append("&lt;");
			else if (c == '>')
				stringbuffer.append("&gt;");
			else if (c == '&')
				stringbuffer.append("&amp;");
			else if (c == ' ')
				stringbuffer.append("&nbsp;");
			else if (c == '\n')
				stringbuffer.append("<br>");
			else
				stringbuffer.append(c);
		}
		return stringbuffer.toString();
	}

	public static List parseCsv(String s) {
		// Returns a list of rows, each a list of field strings. Outside quotes, ',' ends a field,
		// '\n' ends a row and '\r' is dropped; inside quotes every char is kept, newlines
		// included, and a doubled quote gives one quote. A quote met mid-field also starts
		// quoting, and empty input gives an empty list.
		Object result = null;
		if (s.length() > 0) {
			result = new ArrayList();
			ArrayList row = new ArrayList();
			((List) (result)).add(row);
			boolean quoted = false;
			StringBuffer stringbuffer = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (quoted) {
					if (c == '"') {
						// A doubled quote inside a quoted field is a literal quote
						if (i + 1 < s.length()) {
							if (s.charAt(i + 1) == '"') {
								stringbuffer.append(c);
								i++;
							} else {
								quoted = false;
							}
						} else {
							quoted = false;
						}
						continue;
					}
					stringbuffer.append(c);
					continue;
				}
				if (c == ',') {
					row.add(stringbuffer.toString());
					stringbuffer.setLength(0);
				} else if (c == '\n') {
					row.add(stringbuffer.toString());
					stringbuffer.setLength(0);
					// A newline always opens a new row, so text ending in a newline leaves an
					// empty last row.
					row = new ArrayList();
					((List) (result)).add(row);
				} else if (c == '"') {
					quoted = true;
				} else if (c != '\r') {
					stringbuffer.append(c);
				}
			}

			// The final field is added only when it has text, so "a,b," yields just a and b, and a
			// row ending in an empty quoted field loses that field.
			if (stringbuffer.length() > 0)
				row.add(stringbuffer.toString());
		} else {
			result = new ArrayList();
		}
		return ((List) (result));
	}

	public static String escapeCsvField(String s) {
		// A field is quoted only when it holds a comma, newline or quote, and each inner quote is
		// doubled: He said "hi" becomes "He said ""hi""". A lone carriage return does not trigger
		// quoting, and null becomes an empty field.
		if (s == null)
			return "";
		boolean needsQuotes = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != ',' && c != '\n' && c != '"')
				continue;
			needsQuotes = true;
			break;
		}

		if (needsQuotes) {
			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append('"');
			for (int j = 0; j < s.length(); j++) {
				char c1 = s.charAt(j);
				stringbuffer.append(c1);
				if (c1 == '"')
					stringbuffer.append('"');
			}

			stringbuffer.append('"');
			return stringbuffer.toString();
		} else {
			return s;
		}
	}

	public static String urlEncode(String s) {
		String s1 = s;
		try {
			// Form-style encoding in UTF-8, so a space becomes '+'.
			s1 = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException unsupportedencodingexception) {
		}
		return s1;
	}

	public static String urlDecode(String s) {
		String s1 = s;
		try {
			// Reverses urlEncode: '+' becomes a space and %XX sequences are read as UTF-8 bytes.
			s1 = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException unsupportedencodingexception) {
		}
		return s1;
	}

	public static boolean isNumeric(String s) {
		try {
			// Accepts whatever Double.parseDouble does, including exponents such as "1e3", "NaN",
			// "Infinity" and surrounding whitespace; null gives false because the exception is
			// caught.
			Double.parseDouble(s);
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	// Range is written as "min~max"; either bound may be empty
	public static boolean inRange(double d, String s) {
		// Both bounds are inclusive and an empty side is unbounded, so "10~" accepts 10 and above
		// and "~" accepts any number. A key without '~', or with an unparseable bound, returns
		// false.
		try {
			int i = s.indexOf('~');
			if (i < 0)
				return false;
			String s1 = s.substring(0, i);
			String s2 = s.substring(i + 1);
			if (s1.length() > 0 && d < Double.parseDouble(s1))
				return false;
			if (s2.length() > 0 && d > Double.parseDouble(s2))
				return false;
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	public static boolean inCommaList(String s, String s1) {
		// Whole-string equality is tried first, so a key that itself contains commas still matches
		// exactly. Otherwise some comma-separated part must equal s with no trimming, so "1, 2"
		// does not match "2".
		if (s.equals(s1))
			return true;
		String parts[] = s1.split(",");
		for (int i = 0; i < parts.length; i++) {
			if (s.equals(parts[i]))
				return true;
		}

		return false;
	}

	public static String escapeHtmlBreaks(String s) {
		// replaceAll2 never rescans inserted text, so the '&' inside "&lt;" is not escaped again;
		// unlike toHtml this writes <br/>.
		return replaceAll2(s, new String[] { "<", ">", " ", "&", "\n" },
				new String[] { "&lt;", "&gt;", "&nbsp;", "&amp;", "<br/>" });
	}

	public static String formatSize(long l) {
		// Below 1024 the byte count is printed as is, below 0x100000 it is shown in KB, and above
		// that in MB, with no larger unit. Each is rounded to two decimals by dividing by 10.24
		// and rounding. Example: 1536 / 10.24 = 150, and 150 / 100 = 1.5, giving "1.5KB".
		if (l < 1024L)
			return (new StringBuffer(String.valueOf(l))).append("B").toString();
		if (l < 0x100000L) {
			double d = Math.round((double) l / 10.24D) / 100D;
			return (new StringBuffer(String.valueOf(String.valueOf(d))))
					.append("KB").toString();
		} else {
			double d1 = Math.round((double) l / 10.24D / 1024D) / 100D;
			return (new StringBuffer(String.valueOf(String.valueOf(d1))))
					.append("MB").toString();
		}
	}

	public static String[] parseCsvRow(String s) {
		// Parses the whole text but returns only the first row; empty text gives an empty array.
		List list = parseCsv(s);
		if (list.size() > 0) {
			list = (List) list.get(0);
			String fields[] = new String[list.size()];
			for (int i = 0; i < fields.length; i++)
				fields[i] = (String) list.get(i);

			return fields;
		} else {
			return new String[0];
		}
	}

	public static String toCsvLine(String fields[]) {
		// Escapes each field with escapeCsvField and joins them with commas; an empty array gives
		// "".
		String s = "";
		if (fields.length > 0) {
			StringBuffer stringbuffer = new StringBuffer();
			try {
				for (int i = 0; i < fields.length; i++) {
					if (i > 0)
						stringbuffer.append(",");
					stringbuffer.append(escapeCsvField(fields[i]));
				}

				s = stringbuffer.toString();
			} catch (Exception exception) {
				s = "";
			}
		}
		return s;
	}

	public static boolean isAsciiLetter(char c) {
		return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z';
	}

	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}


	public static String base32Encode(byte[] bytes) {
		// Reads the input as a bit stream, 5 bits per char from the most significant bit, using
		// the lower-case alphabet with no padding; the length works out to 8n / 5 rounded up. j is
		// the bit offset within the current byte. Example: the single byte 0xFF gives '7' from its
		// top 5 bits and '4' from its last 3 bits shifted left by 2, so "74".
		char chars[] = new char[bytes.length * 8 / 5
				+ (bytes.length % 5 != 0 ? 1 : 0)];
		int byteIndex = 0;
		int j = 0;
		for (int k = 0; k < chars.length; k++) {
			int i;
			// An offset above 3 leaves fewer than 5 bits in this byte. 255 >> j is evaluated
			// before the &, so the mask keeps those 8 - j bits; they are shifted up by the new
			// offset, and the top bits of the next byte fill the gap, or zero bits on the last
			// byte.
			if (j > 3) {
				// The 5-bit group spans two bytes
				i = bytes[byteIndex] & 255 >> j;
				j = (j + 5) % 8;
				i = (i <<= j);
				if (byteIndex < bytes.length - 1)
					i |= (bytes[byteIndex + 1] & 255) >> 8 - j;
				chars[k] = base32Alphabet[i];
				byteIndex++;
			} else {
				// Enough bits remain, so the 5-bit group is shifted down and masked; & 31 also
				// removes the sign extension of a negative byte.
				i = bytes[byteIndex] >> 8 - (j + 5);
				i &= 31;
				chars[k] = base32Alphabet[i];
				j = (j + 5) % 8;
				if (j == 0)
					byteIndex++;
			}
		}

		return new String(chars);
	}

	public static byte[] base32Decode(String s) throws Exception {
		// Reverses base32Encode: each char adds 5 bits, packed from the top of each byte. The
		// output holds chars * 5 / 8 bytes, so leftover padding bits at the end are dropped, and
		// "74" decodes back to the single byte 0xFF.
		char chars[] = s.toCharArray();
		byte bytes[] = new byte[chars.length * 5 / 8];
		int byteIndex = 0;
		int j = 0;
		for (int k = 0; k < chars.length; k++) {
			byte value;
			try {
				// Char codes past 127 overflow the table; that is turned into the same "Illegal
				// character" exception as a -1 entry.
				value = base32DecodeTable[chars[k]];
			} catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
				throw new Exception("Illegal character");
			}
			if (value == -1)
				throw new Exception("Illegal character");
			// With an offset of 3 or less, the 5 bits fit in the current byte, and at exactly 3
			// they fill it and the index moves on. Otherwise the high bits close this byte and the
			// rest start the next, unless this was the last byte, whose extra bits are dropped.
			if (j <= 3) {
				j = (j + 5) % 8;
				if (j == 0)
					bytes[byteIndex++] |= value;
				else
					bytes[byteIndex] |= value << 8 - j;
			} else {
				j = (j + 5) % 8;
				bytes[byteIndex++] |= value >> j;
				if (byteIndex < bytes.length)
					bytes[byteIndex] |= value << 8 - j;
			}
		}

		return bytes;
	}
}
