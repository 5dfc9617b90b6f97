/*
 * Maps file extensions and MIME types both ways, using a "mime" resource beside HgConfig that is
 * read once when the class initializes.
 */
package com.alvotec.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * MIME类型转换
 */
public class MimeTypes {
	private static HashMap typeByExtension = new HashMap(); // 根据mime类型获得对应的扩展名
	private static HashMap extensionByType = new HashMap(); // 根据扩展名获得对应的mime类型

	// 从HgConfig所在包读取mime资源, 每行格式为 mime类型=扩展名
	static {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					HgConfig.class.getResourceAsStream("mime")));
			String buff = null;
			while ((buff = br.readLine()) != null) {
				// Both maps come from the same line: for "application/pdf=pdf", extensionByType
				// maps pdf to application/pdf and typeByExtension maps application/pdf to pdf.
				extensionByType
						.put(buff.substring(buff.indexOf("=") + 1), buff
								.substring(0, buff.indexOf("=")));
				typeByExtension
						.put(buff.substring(0, buff.indexOf("=")), buff
								.substring(buff.indexOf("=") + 1));
			}
		} catch (IOException e) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static String getMimeType(String ext) {
		String mimetype = (String) extensionByType.get(ext);
		if (mimetype == null) {
			// Unknown extensions get a built type, so "xyz" becomes "application/xyz".
			mimetype = "application/" + ext;
		}
		return mimetype;
	}

	/**
	 * @param contentType
	 *            e.g. application/pdf
	 * @return e.g. pdf
	 */
	public static String getMimeTypeByName(String contentType) {
		String name = (String) typeByExtension.get(contentType);
		// Fallback for unlisted types keeps the part after the last slash, then after the last
		// dot, lowercased: "text/X.Foo" gives "foo". A leading dot is kept, because indexOf must
		// be above zero.
		if (name == null) {
			name = contentType;

			if (name.indexOf('/') >= 0) {
				name = name.substring(name.lastIndexOf('/') + 1);
			}
			// 取扩展名：
			if (name.indexOf('.') > 0) {
				name = name.substring(name.lastIndexOf('.') + 1);
			}
		}
		return name.toLowerCase();
	}
}
