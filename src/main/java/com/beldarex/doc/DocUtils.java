package com.beldarex.doc;

import com.alvotec.util.CharsetUtil;
import com.alvotec.util.RowConverter;
import com.alvotec.util.SysMgr;

public class DocUtils {
	/**
	 * Makes the configured charset (sys.charset) the one that text decoding reads from the
	 * file.encoding property.
	 */
	public static void applyCharset() {
		if (CharsetUtil.charset != null && CharsetUtil.charset.length() > 0)
			System.setProperty("file.encoding", CharsetUtil.charset);
	}

	/** The most passes that a template's loops make (setting doc.maxLoop); 0 for no limit. */
	public static int getMaxLoop() {
		return RowConverter.toInt(SysMgr.getProperty("doc.maxLoop", "0"), 0);
	}
}
