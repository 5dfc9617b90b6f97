package com.beldarex.doc;

import com.alvotec.util.CharsetUtil;

public class DocUtils {
	/**
	 * Makes the configured charset (sys.charset) the one that text decoding reads from the
	 * file.encoding property.
	 */
	public static void applyCharset() {
		if (CharsetUtil.charset != null && CharsetUtil.charset.length() > 0)
			System.setProperty("file.encoding", CharsetUtil.charset);
	}
}
