package com.beldarex.doc;

import com.alvotec.util.HgLogger;
import com.alvotec.util.ResourceLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The user's own settings (look and feel, recent files, mail address and format...), kept between
 * runs in options.properties under the user's .xdoc folder. They are read on first use; save
 * writes them back.
 */
public class UserOptions {
	private static Properties options;

	private static File getFile() {
		return new File(ResourceLocator.withSeparator(System.getProperty("user.home")) + ".xdoc", "options.properties");
	}

	private static synchronized Properties options() {
		if (options == null) {
			options = new Properties();
			File file = getFile();
			if (file.exists()) {
				try (InputStream in = new FileInputStream(file)) {
					options.load(in);
				} catch (Exception e) {
					HgLogger.error(e);
				}
			}
		}
		return options;
	}

	/**
	 * The value, or "" when there is none.
	 */
	public static String get(String key) {
		return get(key, "");
	}

	public static String get(String key, String defaultValue) {
		return options().getProperty(key, defaultValue);
	}

	/**
	 * A null value removes the key.
	 */
	public static void put(String key, String value) {
		if (value == null)
			options().remove(key);
		else
			options().setProperty(key, value);
	}

	/**
	 * Writes the settings to the file; an error is logged, since the settings are only a
	 * convenience.
	 */
	public static synchronized void save() {
		File file = getFile();
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			options().store(out, "xdoc");
		} catch (Exception e) {
			HgLogger.error(e);
		}
	}
}
