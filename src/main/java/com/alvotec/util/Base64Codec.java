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

public class Base64Codec {
	public static String encoding = "UTF-8";
	private static char[] markers = new char[] { 'a', 'A', '\u2160',
			'\u2170', '\u2460', '\u2474', '\u2776', '\u3220' };
	private static char[] base64Alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="
			.toCharArray();
	private static byte[] base64DecodeTable = new byte[256];
	public static final char circledOne = '\u2776';

	public static final char emptyBox = '\u2610';

	public static final char checkMark = '\u2611';

	private static final char[] base32Alphabet;
	private static final byte[] base32DecodeTable;

	static {
		// Every byte starts as 0xFF, which marks a character outside the alphabet. Only the 64
		// alphabet characters get a value below. '=' keeps 0xFF.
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
		base64DecodeTable['+'] = 62;
		base64DecodeTable['/'] = 63;
		base32Alphabet = "abcdefghijklmnopqrstuvwxyz234567".toCharArray();
		// The table covers 7-bit ASCII only, and -1 marks characters that are not in the alphabet.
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
	 * At each position the patterns are tried in array order and the first match wins. Matched
	 * text is skipped, so a replacement is never matched again. Text before offset is copied
	 * unchanged, because start begins at 0. With no match the whole source is returned.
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

		if (start < srcString.length()) {
			sb.append(srcString.substring(start));
		}
		return sb.toString();
	}

	public static boolean isBlank(String srcString) {
		return srcString == null || srcString.trim().length() == 0;
	}

	public static boolean isNotBlank(String srcString) {
		return !isBlank(srcString);
	}

	public static boolean isEmpty(String srcString) {
		return srcString == null || srcString.length() == 0;
	}

	public static boolean isNotEmpty(String srcString) {
		return !isEmpty(srcString);
	}

	public static String repeat(String srcString, int times) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < times; i++) {
			sb.append(srcString);
		}
		return sb.toString();
	}

	public static String padLeft(String srcString, int length, String ch) {
		if (srcString.length() < length) {
			// The repeat count is rounded down, so a multi-character pad can leave the result
			// shorter than length.
			return repeat(ch, (length - srcString.length()) / ch.length())
					+ srcString;
		} else {
			// A string at least as long as length keeps its rightmost length characters, so
			// ("12345", 3) gives "345".
			return srcString.substring(srcString.length() - length,
					srcString.length());
		}
	}

	public static String padRight(String srcString, int length, String ch) {
		if (srcString.length() < length) {
			return srcString
					+ repeat(ch, (length - srcString.length()) / ch.length());
		} else {
			// A string at least as long as length is cut to its first length characters.
			return srcString.substring(0, length);
		}
	}

	public static String trimLeading(String srcString) {
		int start = 0;
		int end = srcString.length();
		// Every character at or below the space character counts as whitespace, including control
		// characters.
		while (start < end && srcString.charAt(start) <= ' ') {
			start++;
		}
		return start > 0 ? srcString.substring(start) : srcString;
	}

	public static String trimTrailing(String srcString) {
		int end = srcString.length();
		while (end > 0 && srcString.charAt(end - 1) <= ' ') {
			end--;
		}
		return end < srcString.length() ? srcString.substring(0, end)
				: srcString;
	}

	public static String[] split(String srcString, String sep) {
		ArrayList array = new ArrayList();
		int start = 0;
		// Adjacent separators give empty strings, but a trailing empty piece is dropped, because
		// only a non-empty tail is added. For example, "a,,b," gives ["a","","b"].
		for (int i = 0; i + sep.length() <= srcString.length(); i++) {
			if (srcString.substring(i, i + sep.length()).equals(sep)) {
				array.add(srcString.substring(start, i));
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
		if (len <= 0) {
			len = 1;
		}
		// The last piece may be shorter, so ("abcde", 2) gives ["ab","cd","e"]. A length of zero
		// or less is treated as 1.
		String[] result = new String[(int) Math.ceil(1.0 * str.length() / len)];
		for (int i = 0; i < result.length; i++) {
			result[i] = str.substring(i * len, Math.min(str.length(),
					(i + 1) * len));
		}
		return result;
	}

	public static void trimAll(String[] array) {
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
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			if (i > 0) {
				result.append(delim);
			}
			result.append(array[i]);
		}
		return result.toString();
	}

	/**
	 * Each '_' separated word is capitalised on its first letter and lower-cased after it, with
	 * empty words skipped. For example, "user_name" gives "UserName".
	 */
	public static String camelCase(String value) {
		String result = "";
		String[] parts = value.split("_");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() > 0) {
				result += parts[i].substring(0, 1).toUpperCase()
						+ parts[i].substring(1).toUpperCase().toLowerCase();
			}
		}
		return result;
	}

	/**
	 * Text between a pair of delimiters (the odd split indexes) is looked up in params. Keys with
	 * no value are written back with their delimiters. Note that split takes delim as a regular
	 * expression, while indexOf takes it literally.
	 */
	public static String replaceDelimited(String source, String delim,
			HashMap params) {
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

	/**
	 * The result is in seconds, and a missing suffix means seconds. "2H" gives 7200 and "3d" gives
	 * 259200. Unparsable input returns 0.
	 */
	public static long parseDuration(String value) {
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

	/**
	 * "-key value" stores value under key. A dash option followed by another dash option, or by
	 * nothing, stores "". Words without a dash that are not taken as values are ignored. A
	 * repeated key keeps its last value.
	 */
	public static HashMap parseArgs(String[] args) {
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
	 * This is an SQL LIKE style match, where '%' is any run of characters and '_' is exactly one
	 * character. A literal prefix and suffix are matched against the ends first. The remaining
	 * parts only need to appear left to right, in order.
	 */
	public static boolean matchPattern(String value, String pattern) {
		if (pattern.indexOf('%') < 0) {
			if (value.length() != pattern.length()) {
				return false;
			}
			return matchChars(value, pattern);
		}
		// The prefix is cut off here so the middle parts are searched only after it.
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
		// The suffix is cut off from the end of the value so the middle parts cannot use those
		// characters.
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
							// A '_' inside a middle part consumes exactly one position after the
							// previous match.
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
	 * Both strings must be the same length, and '_' in dest matches any single character.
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

	/**
	 * Each #key# is replaced by params.get(key) after trimming the key. "##" is dropped, and so is
	 * a lone unmatched '#'. A key with no value is appended through StringBuffer.append(Object),
	 * which writes "null".
	 */
	public static String interpolate(String value, Map params) {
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
				// pos2 > 0 means a non-empty key sits between the two '#' characters.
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

	/**
	 * A new indented paragraph starts after any line ending in '.', '!' or one of their full-width
	 * forms. Other lines are joined to the previous one with no separator, and blank lines are
	 * skipped.
	 */
	public static String indentParagraphs(String value) {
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
		for (int i = 0; i < markers.length; i++) {
			if (symbol == markers[i]) {
				// The result is the marker plus number minus one, so ('a', 3) gives 'c'. The
				// number is not range checked, so large values step past the marker's own run of
				// characters.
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

	/**
	 * Any exception leaves value as it was at that point, so unparsable input comes back
	 * unformatted.
	 */
	private static String applyFormat(String value, String format) {
		try {
			if (format.startsWith("d:") || format.equals("cd")
					|| format.equals("cld")) {
				Date date = RowConverter.toDate((Object) value, (Date) null);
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
					String year = String.valueOf(calendar.get(Calendar.YEAR));
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < year.length(); i++) {
						// Each year digit maps to its own numeral, so the year is spelled digit by
						// digit rather than as a number.
						buffer.append(number[year.charAt(i) - '0']);
					}
					buffer.append("\u5e74");
					String tmp = toChineseNumber(String.valueOf(calendar
							.get(Calendar.MONTH) + 1));
					// The leading "one" before "ten" is dropped, so 10 to 19 read as "ten",
					// "ten-one" and so on.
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
				// Double.MIN_VALUE is the default returned when the value is not numeric, and a
				// value that converts to it is left as it is.
				double tmp = RowConverter.toDouble(value, Double.MIN_VALUE);
				if (tmp != Double.MIN_VALUE) {
					if (format.startsWith("n_")) {
						value = NumberFormat.getNumberInstance(
								toLocale(format.substring(2))).format(
								RowConverter.parseDouble(value));
					} else if (format.startsWith("c_")) {
						value = NumberFormat.getCurrencyInstance(
								toLocale(format.substring(2))).format(
								RowConverter.parseDouble(value));
					} else if (format.startsWith("p_")) {
						value = NumberFormat.getPercentInstance(
								toLocale(format.substring(2))).format(
								RowConverter.parseDouble(value));
					}
				}
			} else if (format.equals("n") || format.equals("c")
					|| format.equals("p") || format.startsWith("n:")) {
				double tmp = RowConverter.toDouble(value, Double.MIN_VALUE);
				if (tmp != Double.MIN_VALUE) {
					if (format.equals("n")) {
						value = NumberFormat.getNumberInstance(currentLocale())
								.format(RowConverter.parseDouble(value));
					} else if (format.equals("c")) {
						value = NumberFormat.getCurrencyInstance(
								currentLocale()).format(RowConverter.parseDouble(value));
					} else if (format.equals("p")) {
						value = NumberFormat.getPercentInstance(currentLocale())
								.format(RowConverter.parseDouble(value));
					} else if (format.startsWith("n:")) {
						// The text after "n:" is used as a DecimalFormat pattern.
						value = new DecimalFormat(format.substring(2))
								.format(RowConverter.parseDouble(value));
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
				value = findParamValue(format.substring(5), value);
			} else if (format.startsWith("map:")) {
				value = findParamValue(format.substring(4), value);
			}
		} catch (Exception e) {
		}
		return value;
	}

	private static Locale currentLocale() {
		return toLocale(LocaleSettings.currentLocaleName());
	}

	/**
	 * "zh_CN" and "en" map to fixed locales. Any other name is split on '_' into language and
	 * country, with missing parts left as "".
	 */
	private static Locale toLocale(String value) {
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
		return new Locale(arr[0] + "_" + arr[1] + "_" + arr[2], arr[0],
				arr[1]);
	}
}
