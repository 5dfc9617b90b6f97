package com.alvotec.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The time stamp the console logger appends to each line.
 */
public class LogStamp {
	public static String current() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
