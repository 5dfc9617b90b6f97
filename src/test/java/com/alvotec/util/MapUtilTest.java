/*
 * Checks MapUtil's typed getters on a raw map. A missing key, or text that does not parse, gives
 * the default; a present empty string stays empty for getString; non-string values are turned into
 * text. findKey returns the stored key that matches without regard to case, or the argument itself
 * when none does.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class MapUtilTest {
	@Test
	void missingOrUnreadableValuesGiveTheDefault() {
		HashMap m = new HashMap();
		m.put("n", "12");
		m.put("bad", "twelve");
		m.put("flag", "true");
		m.put("empty", "");
		m.put("num", Long.valueOf(3));
		assertEquals("", MapUtil.getString(m, "none"));
		assertEquals("d", MapUtil.getString(m, "none", "d"));
		// A present empty string comes back as it is, not replaced by the default.
		assertEquals("", MapUtil.getString(m, "empty", "d"));
		assertEquals("3", MapUtil.getString(m, "num", "d"));
		assertEquals(12, MapUtil.getInt(m, "n", 5));
		assertEquals(5, MapUtil.getInt(m, "bad", 5));
		assertEquals(-1L, MapUtil.getLong(m, "none", -1L));
		assertEquals(0.5, MapUtil.getDouble(m, "bad", 0.5), 0);
		assertTrue(MapUtil.getBoolean(m, "flag", false));
		// For getBoolean an empty value counts as missing, so the default true is returned.
		assertTrue(MapUtil.getBoolean(m, "empty", true));
		assertFalse(MapUtil.getBoolean(m, "none", false));
		Date d = new Date();
		assertSame(d, MapUtil.getDate(m, "bad", d));
		assertSame(d, MapUtil.getObject(m, "none", d));
	}

	@Test
	void findKeyMatchesWithoutRegardToCase() {
		HashMap m = new HashMap();
		m.put("fontSize", "9");
		assertEquals("fontSize", MapUtil.findKey(m, "FONTSIZE"));
		// With no match, the key passed in is returned.
		assertEquals("other", MapUtil.findKey(m, "other"));
	}
}
