package com.alvotec.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class Base64Codec {
	private static volatile SecureRandom secureRandom = null;

	private static byte[] base64DecodeTable = new byte[256];

	// Spreadsheet-style column letters: 0 -> A, 25 -> Z, 26 -> AA, ...
	public static String toColumnName(int i) {
		String s = "";
		while (i >= 0) {
			s = new StringBuffer(String.valueOf((char) (65 + i % 26))).append(s)
					.toString();
			// Bijective base 26: the -1 makes a new letter position start at A rather than B. For
			// example, 27 emits 'B', then i becomes 0 and emits 'A', giving "AB".
			i = i / 26 - 1;
		}
		return s;
	}

	public static boolean isHttpUrl(String s) {
		// The prefix test is case-sensitive, so "HTTP:" is not matched.
		if (s.startsWith("http:") || s.startsWith("https:")
				|| s.startsWith("mailto:"))
			return true;
		return false;
	}

	public static boolean isImageUrl(String s) {
		if (s.startsWith("data:image/") || s.endsWith(".png")
				|| s.endsWith(".jpg") || s.endsWith(".gif"))
			return true;
		return false;
	}

	public static String toHtml(String s) {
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
		// Empty input yields an empty list, not a list holding one empty row.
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
					row = new ArrayList();
					((List) (result)).add(row);
				} else if (c == '"') {
					// A quote outside quoting opens quoting even in the middle of a field. The
					// quote characters themselves are never kept.
					quoted = true;
				} else if (c != '\r') {
					stringbuffer.append(c);
				}
			}

			// Only a non-empty trailing field is added, so "a,b," parses to [a, b] with no final
			// empty field. A closing newline leaves an empty last row.
			if (stringbuffer.length() > 0)
				row.add(stringbuffer.toString());
		} else {
			result = new ArrayList();
		}
		return ((List) (result));
	}

	public static String escapeCsvField(String s) {
		if (s == null)
			return "";
		boolean needsQuotes = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only comma, newline and quote force quoting, and quotes inside are doubled, which
			// matches what parseCsv accepts.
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
			// On the unlikely UnsupportedEncodingException, the input is returned unchanged.
			s1 = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException unsupportedencodingexception) {
		}
		return s1;
	}

	public static String urlDecode(String s) {
		String s1 = s;
		try {
			// Malformed escapes throw IllegalArgumentException, which is not caught here.
			s1 = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException unsupportedencodingexception) {
		}
		return s1;
	}

	public static boolean isNumeric(String s) {
		// Null and unparsable text both land in the catch and give false.
		try {
			Double.parseDouble(s);
		} catch (Exception exception) {
			return false;
		}
		return true;
	}

	// Range is written as "min~max"; either bound may be empty
	public static boolean inRange(double d, String s) {
		try {
			// Bounds are inclusive. A missing '~' or an unparsable bound yields false rather than
			// an exception.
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
		// The whole list is tried as an exact match first, so a value that itself contains commas
		// still matches.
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
		return replaceEach(s, new String[] { "<", ">", " ", "&", "\n" },
				new String[] { "&lt;", "&gt;", "&nbsp;", "&amp;", "<br/>" });
	}

	public static String formatSize(long l) {
		if (l < 1024L)
			return (new StringBuffer(String.valueOf(l))).append("B").toString();
		if (l < 0x100000L) {
			// Dividing by 10.24 gives hundredths of a KB, and rounding keeps two decimals. For
			// example, 1536 / 10.24 = 150, so the result is "1.5KB".
			double d = Math.round((double) l / 10.24D) / 100D;
			return (new StringBuffer(String.valueOf(String.valueOf(d))))
					.append("KB").toString();
		} else {
			// Same rounding as above, in MB. For example, 1572864 gives 150 / 100, so the result
			// is "1.5MB".
			double d1 = Math.round((double) l / 10.24D / 1024D) / 100D;
			return (new StringBuffer(String.valueOf(String.valueOf(d1))))
					.append("MB").toString();
		}
	}

	public static String[] parseCsvRow(String s) {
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

	private static final char[] base32Alphabet;
	private static final byte[] base32DecodeTable;

	public static String base32Encode(byte[] bytes) {
		// Output has ceil(n*8/5) characters with no padding. For example, 5 bytes give 8
		// characters and 1 byte gives 2.
		char chars[] = new char[bytes.length * 8 / 5
				+ (bytes.length % 5 != 0 ? 1 : 0)];
		int byteIndex = 0;
		int j = 0;
		for (int k = 0; k < chars.length; k++) {
			int i;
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
				// With j at 3 or less, the 5-bit group lies inside the current byte. The mask
				// strips sign bits carried in from a negative byte.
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
		char chars[] = s.toCharArray();
		// Output has floor(n*5/8) bytes, so leftover trailing bits are dropped. For example, 8
		// characters give 5 bytes.
		byte bytes[] = new byte[chars.length * 5 / 8];
		int byteIndex = 0;
		int j = 0;
		for (int k = 0; k < chars.length; k++) {
			byte value;
			try {
				// Characters past the table's end throw here and are reported as illegal.
				value = base32DecodeTable[chars[k]];
			} catch (ArrayIndexOutOfBoundsException arrayindexoutofboundsexception) {
				throw new Exception("Illegal character");
			}
			if (value == 255)
				throw new Exception("Illegal character");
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
