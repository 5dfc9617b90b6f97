/*
 * The locale name is static state, and its bundle loads lazily: setLocale drops the cached
 * Properties, and the next getString reloads them through strings(), which is synchronized like
 * setLocale.
 */
package com.alvotec.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The program's texts, by key, in the current locale. The bundles are messages_LOCALE.properties
 * beside this class (UTF-8); zh_CN is the default. An unknown key comes back as the key itself.
 */
public class LocaleSettings {
	private static String localeName = "zh_CN";
	private static Properties strings;

	public static synchronized void setLocale(String name) {
		if (name == null || name.length() == 0) return;
		localeName = name;
		strings = null;
	}

	public static String currentLocaleName() {
		return localeName;
	}

	public static boolean isChinese() {
		return localeName.startsWith("zh");
	}

	public static String getString(String key) {
		return getString(key, (String[]) null);
	}

	public static String getString(String key, String arg) {
		return getString(key, new String[] { arg });
	}

	public static String getString(String key, String[] args) {
		String res = strings().getProperty(key, key);
		// With args the text goes through MessageFormat, so quotes and braces act as format
		// syntax; without args it comes back raw.
		return args == null ? res : MessageFormat.format(res, (Object[]) args);
	}

	private static synchronized Properties strings() {
		if (strings == null) {
			Properties p = new Properties();
			// For "en_US" lang is "en", so a missing messages_en_US file falls back to
			// messages_en. If both are missing the set stays empty and each key returns itself.
			String lang = localeName.indexOf('_') > 0 ? localeName.substring(0, localeName.indexOf('_')) : localeName;
			if (!load(p, "messages_" + localeName + ".properties")) load(p, "messages_" + lang + ".properties");
			strings = p;
		}
		return strings;
	}

	private static boolean load(Properties p, String name) {
		try (InputStream in = LocaleSettings.class.getResourceAsStream(name)) {
			if (in == null) return false;
			p.load(new InputStreamReader(in, "UTF-8"));
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
