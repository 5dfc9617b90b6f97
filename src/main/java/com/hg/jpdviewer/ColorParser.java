package com.hg.jpdviewer;

import java.awt.Color;

/**
 * Reads the colours of item attributes: "#rrggbb", "#aarrggbb", "r,g,b" or "r,g,b,a", and the
 * names of java.awt.Color such as red or lightGray. Empty or unreadable text gives the default.
 */
public class ColorParser {
	public static Color parseColor(String s, Color dflt) {
		if (s == null || (s = s.trim()).length() == 0) {
			return dflt;
		}
		try {
			if (s.startsWith("#")) {
				long v = Long.parseLong(s.substring(1), 16);
				return s.length() > 7 ? new Color((int) v, true) : new Color((int) v);
			}
			if (s.indexOf(',') > 0) {
				String[] a = s.split(",");
				return new Color(Integer.parseInt(a[0].trim()), Integer.parseInt(a[1].trim()), Integer.parseInt(a[2].trim()), a.length > 3 ? Integer.parseInt(a[3].trim()) : 255);
			}
			return (Color) Color.class.getField(s).get(null);
		} catch (Exception e) {
			return dflt;
		}
	}
}
