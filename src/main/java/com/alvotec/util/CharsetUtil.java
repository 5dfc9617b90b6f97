package com.alvotec.util;

public class CharsetUtil {
	/** The program's text charset: sys.charset, else the platform's file.encoding. */
	public static String charset = System.getProperty("file.encoding", "UTF-8");
}
