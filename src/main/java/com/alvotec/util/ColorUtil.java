package com.alvotec.util;

import java.awt.Color;

/**
 * Colours as text: "#rrggbb", "#aarrggbb" (with alpha), "#rgb", "0xrrggbb", "r,g,b[,a]" or a
 * name of java.awt.Color's constants ("red", "darkGray", "LIGHT_GRAY"). toHex writes text that
 * parseColor reads back.
 */
public class ColorUtil {
	/** Null, empty or unreadable text gives def, which may be null. */
	public static Color parseColor(String s, Color def) {
		if (s == null) return def;
		s = s.trim();
		if (s.length() == 0) return def;
		try {
			if (s.indexOf(',') > 0) {
				String[] p = s.split(",");
				int[] v = new int[] { 0, 0, 0, 255 };
				if (p.length < 3 || p.length > 4) return def;
				for (int i = 0; i < p.length; i++) v[i] = Integer.parseInt(p[i].trim());
				return new Color(v[0], v[1], v[2], v[3]);
			}
			String hex = null;
			if (s.startsWith("#")) hex = s.substring(1);
			else if (s.startsWith("0x") || s.startsWith("0X")) hex = s.substring(2);
			if (hex == null) {
				Object c = null;
				try {
					c = Color.class.getField(s).get(null);
				} catch (NoSuchFieldException e) {
					c = Color.class.getField(s.toLowerCase()).get(null);
				}
				return c instanceof Color ? (Color) c : def;
			}
			if (hex.length() == 3) {
				hex = new StringBuffer().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1))
						.append(hex.charAt(1)).append(hex.charAt(2)).append(hex.charAt(2)).toString();
			}
			if (hex.length() == 6) return new Color(Integer.parseInt(hex, 16));
			if (hex.length() == 8) return new Color((int) Long.parseLong(hex, 16), true);
		} catch (Exception e) {
			// unreadable: the default
		}
		return def;
	}

	/**
	 * "#rrggbb" in lower case; with alpha set and a colour that is not opaque, "#aarrggbb". Null
	 * gives "".
	 */
	public static String toHex(Color c, boolean alpha) {
		if (c == null) return "";
		String s = Long.toHexString(0x100000000L | (c.getRGB() & 0xffffffffL)).substring(1);
		return "#" + (alpha && c.getAlpha() < 255 ? s : s.substring(2));
	}

	/** The RGB inverse; alpha is kept. */
	public static Color invert(Color c) {
		return new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue(), c.getAlpha());
	}
}
