package com.alvotec.util;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Typed reads from a Map. A missing or null value gives the default; so does a value that does
 * not convert (RowConverter's rules).
 */
public class MapUtil {
	/** A missing value gives "". */
	public static String getString(Map map, String key) {
		return getString(map, key, "");
	}

	public static String getString(Map map, String key, String def) {
		Object v = map.get(key);
		return v == null ? def : RowConverter.toText(v);
	}

	/** Empty text gives the default as well. */
	public static boolean getBoolean(Map map, String key, boolean def) {
		Object v = map.get(key);
		return v == null || v.toString().trim().length() == 0 ? def : RowConverter.toBoolean(v);
	}

	public static int getInt(Map map, String key, int def) {
		return RowConverter.toInt(map.get(key), def);
	}

	public static long getLong(Map map, String key, long def) {
		return RowConverter.toLong(map.get(key), def);
	}

	public static double getDouble(Map map, String key, double def) {
		return RowConverter.toDouble(map.get(key), def);
	}

	public static Date getDate(Map map, String key, Date def) {
		return RowConverter.toDate(map.get(key), def);
	}

	public static Object getObject(Map map, String key, Object def) {
		Object v = map.get(key);
		return v == null ? def : v;
	}

	/**
	 * The map's own key for a name: the name itself when present, else the first key equal to it
	 * without regard to case, else the name.
	 */
	public static Object findKey(Map map, String key) {
		if (map.containsKey(key)) return key;
		for (Iterator it = map.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			if (k != null && key.equalsIgnoreCase(k.toString())) return k;
		}
		return key;
	}
}
