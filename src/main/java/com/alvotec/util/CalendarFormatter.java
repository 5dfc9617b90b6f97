/*
 * Converts the Calendar's instant to ICU's ChineseCalendar once, in the constructor, and toString
 * then spells the cycle year, an optional leap mark, the month and the day from the lookup tables.
 */
package com.alvotec.util;

import com.ibm.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * A date in the Chinese lunar calendar, e.g. "甲辰年正月初一" or "癸卯年闰二月十五" (ICU4J's
 * ChineseCalendar).
 */
public class CalendarFormatter {
	private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
	private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
	private static final String[] MONTHS = { "正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊" };
	private static final String DIGITS = "一二三四五六七八九十";

	private ChineseCalendar lunar;

	public CalendarFormatter(Calendar calendar) {
		lunar = new ChineseCalendar(calendar.getTime());
	}

	public String toString() {
		// YEAR counts 1 to 60 within the sexagenary cycle
		int year = lunar.get(ChineseCalendar.YEAR) - 1;
		int day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
		StringBuffer sb = new StringBuffer();
		// YEAR minus one indexes both tables, with stem by mod 10 and branch by mod 12; YEAR 41
		// gives 40, which is stem 0 and branch 4.
		sb.append(STEMS.charAt(year % 10)).append(BRANCHES.charAt(year % 12)).append('年');
		if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) sb.append('闰');
		sb.append(MONTHS[lunar.get(ChineseCalendar.MONTH)]).append('月');
		// Day 15 takes DIGITS index 4 after the tens mark; day 10 stays in the first range with
		// index 9.
		if (day <= 10) sb.append('初').append(DIGITS.charAt(day - 1));
		else if (day < 20) sb.append('十').append(DIGITS.charAt(day - 11));
		else if (day == 20) sb.append("二十");
		else if (day < 30) sb.append('廿').append(DIGITS.charAt(day - 21));
		else sb.append("三十");
		return sb.toString();
	}
}
