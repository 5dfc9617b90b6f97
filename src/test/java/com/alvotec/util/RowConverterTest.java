/*
 * Checks RowConverter's conversions: numbers from text or other numbers with defaults, booleans
 * from common words, dates from dash or slash text, values turned into the Java type of a
 * java.sql.Types code, and any value wrapped as a RowSet. The end of the convert test also shows
 * IntList taking text and returning it as an int.
 */
package com.alvotec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hg.data.IntList;
import com.hg.data.RowSet;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class RowConverterTest {
	@Test
	void numbersFromTextAndNumbersWithDefaults() {
		assertEquals(12, RowConverter.toInt(" 12 "));
		// Fractions are cut toward zero, so "3.9" gives 3 and 7.2 gives 7.
		assertEquals(3, RowConverter.toInt("3.9"));
		assertEquals(7, RowConverter.toInt(Double.valueOf(7.2), 1));
		assertEquals(24, RowConverter.toInt("auto", 24));
		// With the one-argument form, null gives 0 and Boolean.TRUE gives 1.
		assertEquals(0, RowConverter.toInt(null));
		assertEquals(1, RowConverter.toInt(Boolean.TRUE));
		assertEquals(-5L, RowConverter.toLong("-5"));
		assertEquals(2.5, RowConverter.toDouble("2.5"), 0);
		// The default is Double.MIN_VALUE, the smallest positive double, and it comes back
		// unchanged for text that does not parse.
		assertEquals(Double.MIN_VALUE, RowConverter.toDouble("x", Double.MIN_VALUE), 0);
	}

	@Test
	void textBooleansAndDates() throws Exception {
		assertEquals("", RowConverter.toText(null));
		assertTrue(RowConverter.toBoolean("TRUE") && RowConverter.toBoolean("1") && RowConverter.toBoolean("yes"));
		assertFalse(RowConverter.toBoolean("false") || RowConverter.toBoolean("") || RowConverter.toBoolean("0"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		assertEquals(f.parse("2024-03-05 00:00:00"), RowConverter.toDate("2024-03-05", null));
		// The slash form with hours and minutes parses too, with the seconds taken as zero.
		assertEquals(f.parse("2024-03-05 13:04:00"), RowConverter.toDate("2024/03/05 13:04", null));
		assertEquals("2024-03-05", RowConverter.toText(f.parse("2024-03-05 00:00:00")));
		// toText of a date drops the time when it is midnight and otherwise prints it to the
		// second.
		assertEquals("2024-03-05 13:04:00", RowConverter.toText(f.parse("2024-03-05 13:04:00")));
		Date def = new Date(0);
		// Month 13 and day 40 are refused rather than rolled over, so the very default object
		// given is returned.
		assertSame(def, RowConverter.toDate("2024-13-40", def));
	}

	@Test
	void convertGivesTheJavaTypeOfTheSqlType() {
		assertEquals(Integer.valueOf(4), RowConverter.convert("4", Types.INTEGER));
		assertEquals(Long.valueOf(4), RowConverter.convert(Double.valueOf(4.0), Types.BIGINT));
		assertEquals(Double.valueOf(4), RowConverter.convert("4", Types.DOUBLE));
		assertEquals("4", RowConverter.convert(Long.valueOf(4), Types.VARCHAR));
		assertEquals(Boolean.TRUE, RowConverter.convert("true", Types.BOOLEAN));
		assertTrue(RowConverter.convert("2024-01-02", Types.DATE) instanceof Date);
		// Empty text gives null for a numeric type but stays "" for VARCHAR.
		assertNull(RowConverter.convert("", Types.BIGINT));
		assertEquals("", RowConverter.convert("", Types.VARCHAR));
		IntList list = new IntList();
		list.add("8");
		assertEquals(8, list.getInt(0));
	}

	@Test
	void toRowSetWrapsRowsAndValues() {
		RowSet rs = RowConverter.toRowSet("x");
		assertEquals(1, rs.size());
		assertEquals("x", rs.getCellValue(0, 0));
		// A RowSet passes through as the same object, a single value becomes one row with one
		// cell, and null gives an empty set.
		assertSame(rs, RowConverter.toRowSet(rs));
		assertEquals(0, RowConverter.toRowSet(null).size());
	}
}
