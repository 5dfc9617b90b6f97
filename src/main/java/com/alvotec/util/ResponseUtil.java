package com.alvotec.util;

import java.net.HttpURLConnection;

/**
 * What an HTTP answer says about its body.
 */
public class ResponseUtil {
	private HttpURLConnection con;

	public ResponseUtil(HttpURLConnection con) {
		this.con = con;
	}

	/**
	 * The body's format as the document readers take it: the extension of the Content-Type
	 * (MimeTypes), followed by ",charset" when the type names one, e.g. "csv,gbk". Without a
	 * Content-Type, "*" (detect from the content).
	 */
	public String getEncoding() {
		String type = con.getContentType();
		if (type == null || type.trim().length() == 0) return "*";
		String[] parts = type.split(";");
		String format = MimeTypes.getMimeTypeByName(parts[0].trim().toLowerCase());
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.toLowerCase().startsWith("charset=")) return format + "," + p.substring(8).replace("\"", "").trim();
		}
		return format;
	}
}
