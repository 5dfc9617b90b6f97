/*
 * Checks the static helpers of Base64Codec by their outputs on fixed inputs: value formatting by
 * pattern, Base64, Base32, URL and HTML encoding, CSV writing and parsing, and compact
 * identifiers.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class Base64CodecTest {
	@Test
	void formatValueMapsDictionariesScriptsWidthsAndLunarDates() {
		assertEquals("女", Base64Codec.formatValue("2", "dict:1=男;2=女"));
		// Each comma-separated value is mapped on its own: 90 falls in the 60~ range, and 10 only
		// matches the empty catch-all.
		assertEquals("高,低", Base64Codec.formatValue("90,10", "map:60~=高;=低"));
		assertEquals("漢字簡體", Base64Codec.formatValue("汉字简体", "繁"));
		assertEquals("汉字简体", Base64Codec.formatValue("漢字簡體", "简"));
		assertEquals("ＡＢ１２", Base64Codec.formatValue("AB12", "全"));
		assertEquals("AB12", Base64Codec.formatValue("ＡＢ１２", "半"));
		assertEquals("甲辰年正月初一", Base64Codec.formatValue("2024-02-10", "cld"));
		assertEquals("癸卯年闰二月廿九", Base64Codec.formatValue("2023-04-19", "cld"));
		assertEquals("二○二四年十二月二十五日", Base64Codec.formatValue("2024-12-25", "cd"));
		assertEquals("not a date", Base64Codec.formatValue("not a date", "cld"));
	}

	@Test
	void numberFormatsTakeTheLocaleOfTheirSuffix() {
		// The suffix after n_ picks the locale, so de_DE groups thousands with a dot and uses a
		// decimal comma.
		assertEquals("1.234,5", Base64Codec.formatValue("1234.5", "n_de_DE"));
	}

	@Test
	void encodingsRoundTrip() throws Exception {
		byte[] data = "Hello, 世界!".getBytes("UTF-8");
		assertEquals("SGVsbG8sIOS4lueVjCE=", Base64Codec.encodeBase64(data));
		assertArrayEquals(data, Base64Codec.decodeBase64(Base64Codec.encodeBase64(data)));
		assertArrayEquals(data, Base64Codec.base32Decode(Base64Codec.base32Encode(data)));
		try {
			Base64Codec.base32Decode("ab!d");
			fail("an illegal character is reported");
		} catch (Exception e) {
			assertEquals("Illegal character", e.getMessage());
		}
		assertEquals("a+b%26c%3D%E4%B8%AD", Base64Codec.urlEncode("a b&c=中"));
		assertEquals("a b&c=中", Base64Codec.urlDecode("a+b%26c%3D%E4%B8%AD"));
		// Spaces become &nbsp; and a newline becomes <br>, besides the escaping of the markup
		// characters.
		assertEquals("&lt;a&gt;&nbsp;&amp;<br>b", Base64Codec.toHtml("<a> &\nb"));
	}

	@Test
	void csvKeepsQuotedCommasNewlinesAndQuotes() {
		String line = Base64Codec.toCsvLine(new String[] { "a,b", "say \"hi\"", "x\ny", "plain" });
		// Only fields with a comma, quote or newline are quoted, and inner quotes are doubled.
		assertEquals("\"a,b\",\"say \"\"hi\"\"\",\"x\ny\",plain", line);
		List rows = Base64Codec.parseCsv(line + "\n1,2");
		assertEquals(Arrays.asList("a,b", "say \"hi\"", "x\ny", "plain"), rows.get(0));
		assertEquals(Arrays.asList("1", "2"), rows.get(1));
	}

	@Test
	void compactUuidsAreBase32OfSixteenRandomBytes() throws Exception {
		String a = Base64Codec.compactUuid(), b = Base64Codec.compactUuid();
		assertNotEquals(a, b);
		// Sixteen bytes are 128 bits, which at five bits a character need 26 characters, with no
		// padding.
		assertEquals(26, a.length(), a);
		assertEquals(16, Base64Codec.base32Decode(a).length);
	}
}
