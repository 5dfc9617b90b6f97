package com.beldarex.doc;

import com.alvotec.util.HgLogger;
import com.alvotec.util.SysMgr;
import com.hg.xdoc.NamableFormat;
import com.hg.xdoc.PaintableFormat;
import com.hg.xdoc.ReadableFormat;
import com.hg.xdoc.WriteableFormat;

import java.util.HashMap;

/**
 * The plug-in formats named in doc.xFormat: class names separated by commas, each of a
 * NamableFormat that reads (ReadableFormat), writes (WriteableFormat) or paints (PaintableFormat)
 * the format of its name. The setting is read again whenever it changes.
 */
public class FormatRegistry {
	private static String loaded;
	private static HashMap formats = new HashMap();

	/** Registers the formats of the class names; a class that can't be made is left out. */
	public static synchronized void load(String classNames) {
		loaded = classNames == null ? "" : classNames;
		formats = new HashMap();
		String[] names = loaded.split(",");
		for (int i = 0; i < names.length; i++) {
			if (names[i].trim().length() == 0)
				continue;
			try {
				NamableFormat format = (NamableFormat) Class.forName(names[i].trim()).getDeclaredConstructor().newInstance();
				formats.put(format.getName().toLowerCase(), format);
			} catch (Exception e) {
				HgLogger.error("doc.xFormat: " + names[i].trim(), e);
			}
		}
	}

	private static synchronized Object get(String format) {
		String setting = SysMgr.getProperty("doc.xFormat");
		if (loaded == null || !setting.equals(loaded))
			load(setting);
		return format == null ? null : formats.get(format.toLowerCase());
	}

	public static ReadableFormat getReadableFormat(String format) {
		Object f = get(format);
		return f instanceof ReadableFormat ? (ReadableFormat) f : null;
	}

	public static WriteableFormat getWriteableFormat(String format) {
		Object f = get(format);
		return f instanceof WriteableFormat ? (WriteableFormat) f : null;
	}

	public static PaintableFormat getPaintableFormat(String format) {
		Object f = get(format);
		return f instanceof PaintableFormat ? (PaintableFormat) f : null;
	}

	/**
	 * The names of the plug-in formats that write documents, which the save dialog offers beside
	 * its own.
	 */
	public static synchronized String[] getWriteableNames() {
		get(null);
		java.util.ArrayList names = new java.util.ArrayList();
		for (java.util.Iterator it = formats.values().iterator(); it.hasNext();) {
			Object f = it.next();
			if (f instanceof WriteableFormat)
				names.add(((NamableFormat) f).getName());
		}
		java.util.Collections.sort(names);
		return (String[]) names.toArray(new String[names.size()]);
	}
}
