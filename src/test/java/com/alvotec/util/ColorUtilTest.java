/*
 * Checks hex conversion and the text forms that parseColor accepts.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class ColorUtilTest {
	@Test
	void hexRoundTripsWithAndWithoutAlpha() {
		Color c = new Color(0x33, 0x66, 0xff, 0x80);
		assertEquals("#3366ff", ColorUtil.toHex(c, false));
		assertEquals("#803366ff", ColorUtil.toHex(c, true));
		assertEquals(c, ColorUtil.parseColor(ColorUtil.toHex(c, true), null));
		assertEquals(new Color(0x3366ff), ColorUtil.parseColor(ColorUtil.toHex(c, false), null));
		// A fully opaque color drops the alpha prefix even when alpha is asked for.
		assertEquals("#000000", ColorUtil.toHex(Color.BLACK, true));
		assertEquals("", ColorUtil.toHex(null, true));
	}

	@Test
	void parseReadsOtherFormsAndFallsBack() {
		// Three hex digits expand by doubling each one: abc reads as aabbcc.
		assertEquals(new Color(0xaabbcc), ColorUtil.parseColor("#abc", null));
		assertEquals(new Color(0x3366ff), ColorUtil.parseColor("0x3366FF", null));
		assertEquals(new Color(1, 2, 3, 4), ColorUtil.parseColor("1, 2, 3, 4", null));
		assertEquals(Color.red, ColorUtil.parseColor("red", null));
		// Names match Color constants regardless of case, underscores included.
		assertEquals(Color.darkGray, ColorUtil.parseColor("DARK_GRAY", null));
		assertEquals(Color.white, ColorUtil.parseColor("nonsense", Color.white));
		assertNull(ColorUtil.parseColor("", null));
		// Each color channel becomes 255 minus itself while alpha is kept: 0, 255, 128 turn into
		// 255, 0, 127.
		assertEquals(new Color(255, 0, 127, 9), ColorUtil.invert(new Color(0, 255, 128, 9)));
	}
}
